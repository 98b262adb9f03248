/*
 * Provides the "anonymous" sign-in: an identity built from the stored player id and a password
 * that is generated once and kept in shared preferences. The identity can also carry the device
 * owner's contacts profile name and photo. authorize and getAuthResultNoUI build the same
 * AuthResult. When a picture is wanted, authorize hands the result to a headless
 * AnonymousAuthFragment, which asks for READ_CONTACTS, reads the profile and passes the result to
 * the host activity's AuthProviderListener. tryLaunchProfileEditor reuses that fragment with
 * another request code to open the profile contact in an editor. Both paths rely on the host being
 * a PermissionsDelegator that forwards permission results to the fragment.
 */
package com.prilarex.cards.app.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.common.base.Strings;
import com.prilarex.android.util.toast.Toaster;
import com.prilarex.cards.R;
import com.prilarex.cards.app.PermissionsDelegator;
import com.prilarex.cards.app.Prefs;
import com.prilarex.cards.app.analytics.Action;
import com.prilarex.cards.app.analytics.Category;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.utils.analytics.Analytics;

import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import static android.Manifest.permission.READ_CONTACTS;

/**
 * Holds no instance state; every call reads or writes the default shared preferences.
 */
public class AnonymousAuthProvider implements ClientAuthProvider {
    private static final Logger log = Logger.getLogger(AnonymousAuthProvider.class.getName());
    /**
     * Each request code is used both as the permission request code and as the fragment's mode:
     * 1000 reads the profile for sign-in, 1001 opens the profile editor.
     */
    private static final int REQUEST_AUTH_RESULT = 1000;
    private static final int REQUEST_PROFILE_EDIT = 1001;

    /**
     * Needs no setup, though ClientAuthenticationActivity calls it before authorize or
     * createAndAddAuthButton.
     */
    @Override
    public void init() {

    }

    /**
     * Writes name and, when the profile row has a thumbnail URI, profileImage into the given
     * result and returns that same object. With no profile row the result comes back unchanged;
     * when the query yields no cursor the method returns null instead.
     */
    private static AuthResult fetchProfileInfo(Context activity, AuthResult result) {
        Cursor results = activity.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, new String[] { ContactsContract.Profile.DISPLAY_NAME, ContactsContract.Profile.PHOTO_THUMBNAIL_URI}, null, null, null);
        if (results != null) {
            // Only the first profile row is read.
            if (results.moveToNext()) {
                log.info("Got a profile entry");
                result.name = results.getString(0);
                String thumbnail = results.getString(1);
                if (!Strings.isNullOrEmpty(thumbnail)) {
                    Uri thumbnailUri = Uri.parse(thumbnail);
                    result.profileImage = fetchThumbnail(activity, thumbnailUri);
                }
            }
            results.close();
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Reads the PHOTO blob behind the thumbnail URI and passes it through
     * CropProfilePhoto.cropToSizeAndAspect. With no row it returns an empty array rather than
     * null, and the finally block closes the cursor on every path.
     */
    private static byte[] fetchThumbnail(Context activity, Uri thumbnailUri) {
        Cursor results = activity.getContentResolver().query(thumbnailUri, new String[]{ContactsContract.CommonDataKinds.Photo.PHOTO}, null, null, null);
        try {
            if (results != null && results.moveToNext()) {
                byte[] imageData = results.getBlob(0);
                byte[] croppedImg = CropProfilePhoto.cropToSizeAndAspect(imageData);
                return croppedImg;
            } else {
                return new byte[0];
            }
        } finally {
            if (results != null) {
                results.close();
            }
        }
    }

    @Override
    public View createAndAddAuthButton(Activity activity, ViewGroup viewGroup) {
        LayoutInflater inflater = (LayoutInflater) viewGroup.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with viewGroup as root attaches the layout and returns the root, so the button
        // is then found by id inside it.
        Button button = (Button) inflater.inflate(R.layout.anonymous_auth_provider_button, viewGroup).findViewById(R.id.anonymous_auth_button);
        // The tag is how ClientAuthenticationActivity's click listener finds out which provider
        // was pressed.
        button.setTag(this);
        return button;
    }

    @Override
    public void authorize(Activity activity, Bundle state, boolean needProfilePic) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        AuthResult result = new AuthResult();
        result.authType = getName();
        // The realm id equals the player id, so AuthResult.isSuccessful holds whenever that id
        // string is non-empty.
        result.userId = Prefs.getPlayerId(prefs).toString();
        result.authRealmId = result.userId;
        String password = Prefs.getPlayerPassword(prefs);
        // The password is created once as a random UUID and saved, so later calls reuse the same
        // value; the same string also serves as the authorization token.
        if (password == null) {
            password = UUID.randomUUID().toString();
            Prefs.setPlayerPassword(prefs, password);
        }
        result.authorizationToken = password;
        result.password = password;
        // This check runs after a new password may already have been saved. The fragment below
        // registers for permission results only through a PermissionsDelegator host.
        if (!(activity instanceof PermissionsDelegator)) {
            throw new IllegalArgumentException();
        }
        // With needProfilePic the result is parked in a headless fragment under request code 1000.
        // Without it, the bare result goes straight to the activity if it is a listener, and
        // nothing is delivered otherwise.
        if (needProfilePic) {
            AnonymousAuthFragment frag = new AnonymousAuthFragment();
            Bundle args = new Bundle();
            args.putSerializable(AnonymousAuthFragment.ARG_AUTH_RESULT, result);
            args.putSerializable(AnonymousAuthFragment.ARG_REQUEST_CODE, REQUEST_AUTH_RESULT);
            frag.setArguments(args);
            activity.getFragmentManager().beginTransaction().add(frag, null).commit();
        } else if (activity instanceof AuthProviderListener) {
            ((AuthProviderListener)activity).onAuthResult(result);
        }
    }

    @Override
    public String getName() {
        // Must match a name in ClientAuthenticationActivity's provider extra, and it is the value
        // saved under auth_provider.
        return "anonymous";
    }

    /**
     * Headless fragment that obtains READ_CONTACTS, then carries out the one request chosen by the
     * request code in its arguments, and then removes itself.
     */
    public static class AnonymousAuthFragment extends Fragment implements PermissionsDelegator.PermissionsDelegate {
        static final String ARG_AUTH_RESULT = "authResult";
        static final String ARG_REQUEST_CODE = "requestCode";

        /**
         * Saved state and arguments merged together; it holds the pending AuthResult and the
         * request code, and onSaveInstanceState writes it back out.
         */
        private final Bundle state = new Bundle();
        private Activity activity;
        /**
         * Limits the permission check to one run per fragment instance.
         */
        private boolean firstResume = true;

        public AnonymousAuthFragment() {
            log.info("Constructing fragment");
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            log.log(Level.INFO, "onCreate {0}", savedInstanceState);
            Bundle args = getArguments();
            // Saved state goes in first and arguments second, so on a recreate the arguments
            // overwrite any entries with the same key.
            if (savedInstanceState != null) {
                state.putAll(savedInstanceState);
            }
            if (args != null) {
                state.putAll(args);
            }
            activity = getActivity();
            // Registering is what routes the activity's permission results here; onDestroy undoes
            // it.
            if (activity instanceof PermissionsDelegator) {
                ((PermissionsDelegator)activity).addPermissionsCallback(this);
            }
        }

        @Override
        public void onDestroy() {
            log.log(Level.INFO, "onDestroy");
            if (activity instanceof PermissionsDelegator) {
                ((PermissionsDelegator)activity).removePermissionsCallback(this);
            }
            super.onDestroy();
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            log.log(Level.INFO, "onSaveInstanceState");
            super.onSaveInstanceState(outState);
            outState.putAll(state);
        }

        @Override
        public void onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
            log.log(Level.INFO, "onRequestPermissionsResult");
            // A grant is acted on only for this fragment's two codes, and only if READ_CONTACTS
            // appears in permissions with PERMISSION_GRANTED at the same index. Every other case
            // falls through to the denied handling below.
            if (requestCode == REQUEST_AUTH_RESULT || requestCode == REQUEST_PROFILE_EDIT) {
                for (int i = 0; i < permissions.length; i++) {
                    if (READ_CONTACTS.equals(permissions[i])) {
                        if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                            CardsApplication.getAnalytics().sendEvent(new Analytics.Event(Category.PERMISSION, Action.GRANTED, 1).setLabel("contactPermissions"));
                            fulfilRequest(activity, requestCode);
                            return;
                        }
                    }
                }
            }
            CardsApplication.getAnalytics().sendEvent(new Analytics.Event(Category.PERMISSION, Action.DENIED, 1).setLabel("contactPermissions"));
            // On denial a sign-in still completes, with a result that lacks name and photo, while
            // a profile edit only shows a toast; the fragment removes itself either way.
            if (requestCode == REQUEST_AUTH_RESULT && activity instanceof AuthProviderListener) {
                AuthResult result = (AuthResult) state.getSerializable(ARG_AUTH_RESULT);
                ((AuthProviderListener) activity).onAuthResult(result);
            } else if (requestCode == REQUEST_PROFILE_EDIT) {
                new Toaster().toast(activity, R.string.permission_denied);
            }
            getFragmentManager().beginTransaction().remove(this).commit();
        }

        @Override
        public void onResume() {
            log.log(Level.INFO, "onResume");
            super.onResume();
            if (firstResume) {
                firstResume = false;
                int hasPermission = ContextCompat.checkSelfPermission(activity, READ_CONTACTS);
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
                // getInt returns 0 when the key is missing; 0 matches neither code, so
                // fulfilRequest would only remove the fragment.
                final int requestCode = state.getInt(ARG_REQUEST_CODE);
                if (hasPermission == PackageManager.PERMISSION_GRANTED) {
                    fulfilRequest(activity, requestCode);
                } else if (!prefs.getBoolean("contacts_perm_first_request", true) && !ActivityCompat.shouldShowRequestPermissionRationale(activity, READ_CONTACTS)) {
                    requestPermissions(activity, requestCode);
                } else {
                    // Yes starts the system request. No and cancel both remove the fragment and,
                    // for sign-in, deliver the result without profile data.
                    final AlertDialog dlg = new AlertDialog.Builder(activity)
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    requestPermissions(activity, requestCode);
                                    CardsApplication.getAnalytics().sendEvent(new Analytics.Event(Category.DIALOG, Action.OK, 1).setLabel("contactPermissionsRationale"));
                                }
                            }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    getFragmentManager().beginTransaction().remove(AnonymousAuthFragment.this).commit();
                                    if (requestCode == REQUEST_AUTH_RESULT && activity instanceof AuthProviderListener) {
                                        AuthResult result = (AuthResult) state.getSerializable(ARG_AUTH_RESULT);
                                        ((AuthProviderListener) activity).onAuthResult(result);
                                    }
                                    CardsApplication.getAnalytics().sendEvent(new Analytics.Event(Category.DIALOG, Action.CANCEL, 1).setLabel("contactPermissionsRationale"));
                                }
                            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                                @Override
                                public void onCancel(DialogInterface dialogInterface) {
                                    getFragmentManager().beginTransaction().remove(AnonymousAuthFragment.this).commit();
                                    if (requestCode == REQUEST_AUTH_RESULT && activity instanceof AuthProviderListener) {
                                        AuthResult result = (AuthResult) state.getSerializable(ARG_AUTH_RESULT);
                                        ((AuthProviderListener) activity).onAuthResult(result);
                                    }
                                    CardsApplication.getAnalytics().sendEvent(new Analytics.Event(Category.DIALOG, Action.CANCEL, 1).setLabel("contactPermissionsRationale"));
                                }
                            }).setTitle(R.string.request_contacts_perm_title)
                            .setMessage(R.string.request_contacts_perm_message).create();
                    log.info("Showing dialog..");
                    // Records that the rationale was shown, so later attempts can go straight to
                    // the request.
                    prefs.edit().putBoolean("contacts_perm_first_request", false).apply();
                    dlg.show();
                    CardsApplication.getAnalytics().sendEvent(new Analytics.Event(Category.DIALOG, Action.SHOWN, 1).setLabel("contactPermissionsRationale"));
                }
            }
            log.info("onResume completed");
        }

        /**
         * Runs only once the permission is held; the fragment is removed whatever the request
         * code.
         */
        private void fulfilRequest(Activity activity, int requestCode) {
            if (requestCode == REQUEST_AUTH_RESULT) {
                fetchProfileInfo(activity);
            } else if (requestCode == REQUEST_PROFILE_EDIT) {
                launchProfileEditor(activity);
            }
            getFragmentManager().beginTransaction().remove(this).commit();
        }

        /**
         * If the contacts query yields no cursor, the static helper returns null and no result
         * reaches the activity.
         */
        private void fetchProfileInfo(Activity activity) {
            AuthResult resultIn = (AuthResult) state.getSerializable(ARG_AUTH_RESULT);
            AuthResult resultOut = AnonymousAuthProvider.fetchProfileInfo(activity, resultIn);
            if (resultOut != null && activity instanceof AuthProviderListener) {
                ((AuthProviderListener) activity).onAuthResult(resultOut);
            }
        }

        private void requestPermissions(Activity activity, int requestCode) {
            log.info("Requesting permissions...");
            // The outcome arrives at the activity's onRequestPermissionsResult, which forwards it
            // here through the registered callback.
            ActivityCompat.requestPermissions(activity, new String[]{READ_CONTACTS}, requestCode);
        }
    }

    /**
     * Builds the same identity as authorize, but with no UI. Profile name and photo are added only
     * if READ_CONTACTS is already granted, and null is returned when that profile query yields no
     * cursor.
     */
    public AuthResult getAuthResultNoUI(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        AuthResult result = new AuthResult();
        result.authType = getName();
        result.userId = Prefs.getPlayerId(prefs).toString();
        result.authRealmId = result.userId;
        String password = Prefs.getPlayerPassword(prefs);
        if (password == null) {
            password = UUID.randomUUID().toString();
            Prefs.setPlayerPassword(prefs, password);
        }
        result.authorizationToken = password;
        result.password = password;
        int hasPermission = ContextCompat.checkSelfPermission(context, READ_CONTACTS);
        if (hasPermission == PackageManager.PERMISSION_GRANTED) {
            result = fetchProfileInfo(context, result);
        }
        return result;
    }

    /**
     * Uses the application context, so it can be called without an activity.
     */
    public void setProfileName(String name) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(CardsApplication.getContext());
        Prefs.setPlayerName(prefs, name);
    }

    /**
     * Only a request code is passed, so a denial here ends in a toast and no AuthResult is
     * delivered.
     */
    public void tryLaunchProfileEditor(Activity activity) {
        AnonymousAuthFragment frag = new AnonymousAuthFragment();
        Bundle args = new Bundle();
        args.putSerializable(AnonymousAuthFragment.ARG_REQUEST_CODE, REQUEST_PROFILE_EDIT);
        frag.setArguments(args);
        activity.getFragmentManager().beginTransaction().add(frag, null).commit();
    }

    /**
     * Looks up the profile's id and lookup key, builds a contact lookup URI and starts an
     * ACTION_EDIT activity for it. With no profile row nothing is launched.
     */
    private static void launchProfileEditor(Context context) {
        Cursor results = context.getContentResolver().query(ContactsContract.Profile.CONTENT_URI, new String[] { ContactsContract.Profile._ID, ContactsContract.Profile.LOOKUP_KEY}, null, null, null);
        if (results != null) {
            if (results.moveToNext()) {
                log.info("Got a profile entry");
                long id = results.getLong(0);
                String key = results.getString(1);
                Uri contactUri = ContactsContract.Contacts.getLookupUri(id, key);
                Intent intent = new Intent(Intent.ACTION_EDIT).setDataAndType(contactUri, ContactsContract.Contacts.CONTENT_ITEM_TYPE);
                context.startActivity(intent);
            }
            results.close();
        }
    }

    public boolean hasPermission(Context context) {
        int hasPermission = ContextCompat.checkSelfPermission(context, READ_CONTACTS);
        return hasPermission == PackageManager.PERMISSION_GRANTED;
    }
}
