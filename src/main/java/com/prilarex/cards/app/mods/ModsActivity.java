/*
 * Shows the list of installed mods and drives the storage-permission flow that comes before the
 * sample mod is deployed. onCreate attaches a ModsAdapter, which loads the list itself, and then
 * checks WRITE_EXTERNAL_STORAGE. Once the permission is held, either at once or after the system
 * prompt, it asks ModsService to deploy the sample mod. It also opens the mods info dialog until
 * that dialog has been dismissed once. The activity acts as controller for both dialog fragments:
 * closing the rationale dialog leads to the system prompt, and closing the info dialog records a
 * shared-preferences flag.
 */
package com.prilarex.cards.app.mods;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;

import com.prilarex.android.util.recyclerview.DividerItemDecoration;
import com.prilarex.cards.R;
import com.prilarex.cards.app.application.CardsApplication;
import com.prilarex.utils.MoreArrays;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;

/**
 * Show the mods in the mods folder, which is found via {@link CardsApplication#getLocalModsFolder()}.
 */
public class ModsActivity extends AppCompatActivity implements ModsInfoDialogFragment.ModsInfoDialogFragmentController, RequestPermissionDialogFragment.RequestPermissionDialogFragmentController {

    /**
     * Kept as a field so onDestroy can detach the adapter from the same view.
     */
    private RecyclerView modsRecyclerView;

    /**
     * This is the only permission request the activity makes, so onRequestPermissionsResult
     * handles just this code.
     */
    private final static int REQUEST_CODE_PERMISSIONS_REQUEST = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mods);
        modsRecyclerView = (RecyclerView)findViewById(R.id.mods_recyclerview);
        // Attaching the adapter registers its broadcast receiver and sends the first
        // installed-mods query.
        modsRecyclerView.setAdapter(new ModsAdapter());
        Drawable dividerLine = ResourcesCompat.getDrawable(getResources(),
                                                           R.drawable.list_divider,
                                                           getTheme());
        modsRecyclerView.addItemDecoration(new DividerItemDecoration(dividerLine));
        // This runs on every onCreate, including recreation, so the permission check and the
        // deploy request repeat each time.
        checkPermissionsAndMaybeDeploySampleMod();
    }

    @Override
    protected void onDestroy() {
        // Setting the adapter to null detaches it, which triggers
        // ModsAdapter.onDetachedFromRecyclerView, where the receiver is unregistered.
        modsRecyclerView.setAdapter(null); // stop leaking the BroadcastReceiver.
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mods_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled;
        switch (item.getItemId()) {
            case R.id.action_help:
                showHelpDialog();
                isHandled = true;
                break;
            default:
                isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case REQUEST_CODE_PERMISSIONS_REQUEST:
            {
                // permissions and grantResults are parallel arrays. indexOf gives -1 when the
                // permission is absent, for example when an interrupted request returns empty
                // arrays. A denial does nothing further until the next onCreate.
                int wesIdx = MoreArrays.indexOf(permissions, WRITE_EXTERNAL_STORAGE);
                if (wesIdx != -1 && grantResults[wesIdx] == PERMISSION_GRANTED) {
                    tryDeploySampleMod();
                }
            }
        }
    }

    private void tryDeploySampleMod() {
        // The deploy request is sent on each successful check. Completion comes back to the
        // adapter as ACTION_RESPONSE_SAMPLE_MOD_DEPLOYED, which makes it re-query the list.
        startService(new Intent(CardsApplication.get(), ModsService.class).setAction(ModsService.ACTION_DEPLOY_SAMPLE_MOD));
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Only onDismiss writes this flag, so the info dialog opens automatically until the user
        // closes it once.
        boolean modsDialogShown = sharedPreferences.getBoolean("mods_info_dialog_shown", false);
        if (!modsDialogShown) {
            this.showHelpDialog();
        }
    }

    private void showHelpDialog() {
        ModsInfoDialogFragment.showDialog(getFragmentManager());
    }

    private void checkPermissionsAndMaybeDeploySampleMod() {
        int permissionStatus = ContextCompat.checkSelfPermission(this, WRITE_EXTERNAL_STORAGE);
        if (permissionStatus == PERMISSION_GRANTED) {
            tryDeploySampleMod();
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, WRITE_EXTERNAL_STORAGE)) {
            showPermissionRationaleDialog();
        } else {
            requestPermissions();
        }
    }

    private void requestPermissions() {
        ActivityCompat.requestPermissions(this,
                                          new String[] { WRITE_EXTERNAL_STORAGE },
                                          REQUEST_CODE_PERMISSIONS_REQUEST);
    }

    private void showPermissionRationaleDialog() {
        RequestPermissionDialogFragment.showDialog(getFragmentManager());
    }

    @Override
    public void onDismissed(RequestPermissionDialogFragment sourceFragment) {
        // The rationale dialog calls this for both OK and cancel, so the system prompt always
        // follows it.
        requestPermissions();
    }

    @Override
    public void onDismiss(ModsInfoDialogFragment sourceFragment) {
        // This also runs when the dialog was opened from the help menu, so viewing help that way
        // suppresses the automatic display too.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        preferences.edit().putBoolean("mods_info_dialog_shown", true).apply();
    }
}
