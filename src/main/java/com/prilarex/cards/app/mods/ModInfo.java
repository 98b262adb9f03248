/*
 * Parcelable value holding a mod's folder name and display title, so lists of mods can travel in
 * intent extras.
 */
package com.prilarex.cards.app.mods;

import android.os.Parcel;
import android.os.Parcelable;

public class ModInfo implements Parcelable {
    public final String name;
    public final String title;

    public ModInfo(String name, String title) {
        this.name = name;
        this.title = title;
    }

    @Override
    public int describeContents() {
        // 0 because no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes name then title, and createFromParcel must read them back in the same order.
        dest.writeString(name);
        dest.writeString(title);
    }

    public static final Creator<ModInfo> CREATOR = new Creator<ModInfo>() {
        @Override
        public ModInfo createFromParcel(Parcel source) {
            String name = source.readString();
            String title = source.readString();
            ModInfo info = new ModInfo(name, title);
            return info;
        }

        @Override
        public ModInfo[] newArray(int size) {
            return new ModInfo[size];
        }
    };
}
