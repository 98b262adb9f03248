// Stand-in for the Facebook SDK, which is not available here: only the members the app calls.
package com.facebook;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in: nobody is ever signed in, so there is no current token.
 */
public final class AccessToken implements Parcelable {
    private final String token;
    private final String userId;
    private final Set<String> permissions;
    private final boolean expired;

    /**
     * Private here, where the SDK's constructors are public, so a token can only come from a
     * parcel.
     */
    private AccessToken(String token, String userId, Set<String> permissions, boolean expired) {
        this.token = token;
        this.userId = userId;
        this.permissions = permissions;
        this.expired = expired;
    }

    public static AccessToken getCurrentAccessToken() {
        return null;
    }

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public Set<String> getPermissions() {
        return Collections.unmodifiableSet(permissions);
    }

    /**
     * A stored flag; the SDK works this out from the token's expiry date.
     */
    public boolean isExpired() {
        return expired;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeString(userId);
        dest.writeStringList(new java.util.ArrayList<>(permissions));
        dest.writeInt(expired ? 1 : 0);
    }

    public static final Creator<AccessToken> CREATOR = new Creator<AccessToken>() {
        @Override
        public AccessToken createFromParcel(Parcel source) {
            String token = source.readString();
            String userId = source.readString();
            java.util.List<String> permissions = source.createStringArrayList();
            boolean expired = source.readInt() != 0;
            return new AccessToken(token, userId, new HashSet<>(permissions), expired);
        }

        @Override
        public AccessToken[] newArray(int size) {
            return new AccessToken[size];
        }
    };
}
