/*
 * Gates storage and media access behind runtime permissions, choosing which permission to ask for
 * by OS version. Each check method goes through requestPermissionIfNeeded, which either reports
 * the permission as already held or sends a system request and stores the caller's code in
 * pendingRequestCode. The system request code is derived from the permission name.
 * onRequestPermissionsResult maps that system code back to a permission. handlePermissionResult
 * then passes pendingRequestCode to the grant or deny hook, and on denial shows a dialog that
 * retries or opens app settings. The class also tracks resumed state across onResume and onPause
 * and offers fragment and dialog helpers.
 */
package com.velvitia.face.follow;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import android.content.Context;
import androidx.annotation.IdRes;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import app.consent.DialogHelper;

public abstract class BaseActivity extends AppCompatActivity {

    /**
     * System request codes are offsets from this base: write storage 110, read storage 111, media
     * images 112, media audio 113. Only these four are handled in onRequestPermissionsResult, and
     * any other code is passed to super.
     */
    public static final int REQUEST_CODE_FIRST = 108;

    public static final int REQUEST_WRITE_STORAGE = REQUEST_CODE_FIRST + 2;
    public static final int REQUEST_READ_STORAGE = REQUEST_CODE_FIRST + 3;
    public static final int REQUEST_READ_MEDIA_IMAGES = REQUEST_CODE_FIRST + 4;
    public static final int REQUEST_READ_MEDIA_AUDIO = REQUEST_CODE_FIRST + 5;
    public static final Companion Companion = new Companion();

    public boolean resumed;
    /**
     * The caller's code from the last check, or -1 when nothing is pending; the grant and deny
     * hooks receive this value, not the system request code.
     */
    public int pendingRequestCode = -1;

    /**
     * Registered as a field initializer so registration happens before the activity reaches
     * STARTED, as registerForActivityResult requires.
     */
    public final ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> handleSettingsResult(result));

    /**
     * Subclass hooks; both receive pendingRequestCode, i.e. the code the caller passed to a check
     * method.
     */
    public void onPermissionDenied(int requestCode) {}

    public void onPermissionGranted(int requestCode) {}

    /**
     * With neverAskAgain the system will no longer show a prompt, so the positive button leads to
     * app settings instead of a retry. On Q and later the negative button only closes the dialog;
     * earlier it finishes the activity. Not cancelable, so one of the two buttons must be chosen.
     */
    public final void showPermissionDialog(final String permission, boolean neverAskAgain) {
        int messageResId;
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            messageResId = R.string.need_permission_29;
        } else {
            messageResId = R.string.need_permission;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.AppCompatAlertDialogStyle);
        builder.setMessage(messageResId);
        if (neverAskAgain) {
            builder.setPositiveButton(R.string.setting, (dialog, which) -> openAppSettings(this, dialog, which));
        } else {
            builder.setPositiveButton(R.string.try_again, (dialog, which) -> retryPermissionRequest(this, permission, dialog, which));
        }

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setNegativeButton(R.string.close, null);
        } else {
            builder.setNegativeButton(R.string.exit, (dialog, which) -> closeOnExit(this, dialog, which));
        }

        builder.setCancelable(false);
        builder.show();
    }

    public static final void handleSettingsResult(ActivityResult result) {
        result.getResultCode();
    }

    private void handlePermissionResult(int[] grantResults, String permission) {

        // An empty grantResults, which happens when the request is interrupted, is treated as a
        // denial.
        if (!(grantResults.length == 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            onPermissionGranted(pendingRequestCode);
        } else {
            // After a denial, a false rationale flag means the system will not prompt again, so
            // the settings variant of the dialog is shown; the dialog appears before
            // onPermissionDenied runs.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)) {
                showPermissionDialog(permission, true);
            } else {
                showPermissionDialog(permission, false);
            }
            onPermissionDenied(pendingRequestCode);
        }
    }

    /**
     * Switches on the string's hash code, and equals then confirms the match; any unrecognized
     * permission, or a hash collision, falls back to REQUEST_WRITE_STORAGE.
     */
    private int getRequestCodeForPermission(String str) {
        int type = REQUEST_WRITE_STORAGE;
        switch (str.hashCode()) {
            case -406040016:
                if (str.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                    type = REQUEST_READ_STORAGE;
                }
                break;
            case 175802396:
                if (str.equals(Manifest.permission.READ_MEDIA_IMAGES)) {
                     type = REQUEST_READ_MEDIA_IMAGES;
                }
                break;
            case 691260818:
                if (str.equals(Manifest.permission.READ_MEDIA_AUDIO)) {
                     type = REQUEST_READ_MEDIA_AUDIO;
                }
                break;
            case 1365911975:
                if (str.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    type = REQUEST_WRITE_STORAGE;
                }
                break;
        }
        return type;
    }

    public final boolean getResumed() {
        return this.resumed;
    }

    public final ActivityResultLauncher<Intent> getSettingsLauncher() {
        return this.settingsLauncher;
    }

    @TargetApi(Build.VERSION_CODES.M)
    private boolean requestPermissionIfNeeded(String str, int i) {
        // Returns true only when the permission is already granted; false means a request is in
        // flight and the outcome arrives later through onRequestPermissionsResult. Callers reach
        // this only on M and later.
        if (checkSelfPermission(str) != PackageManager.PERMISSION_GRANTED) {
             shouldShowRequestPermissionRationale(str);
            int requestCodeForPermission = getRequestCodeForPermission(str);
            requestPermissions(new String[]{str}, requestCodeForPermission);
            // Saved so the asynchronous result can be forwarded to the hooks under the caller's
            // own code.
            this.pendingRequestCode = i;
            return false;
        }
        this.pendingRequestCode = -1;
        return true;
    }

    public static final void openAppSettings(BaseActivity this$0, DialogInterface dialog, int which) {
        try {
            // Opens this app's details page; if no activity handles that intent, falls back to the
            // general list of applications.
            this$0.settingsLauncher.launch(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                    .setData(Uri.parse("package:" + this$0.getPackageName()) ));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            this$0.settingsLauncher.launch(new Intent(Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS));
        }
    }

    /**
     * Reuses the same mapped request code, so the result flows through onRequestPermissionsResult
     * again; pendingRequestCode is left untouched, so the hooks still get the original caller
     * code.
     */
    public static final void retryPermissionRequest(BaseActivity this$0, String permission, DialogInterface dialog, int which) {
        int requestCodeForPermission = this$0.getRequestCodeForPermission(permission);
        ActivityCompat.requestPermissions(this$0, new String[]{permission}, requestCodeForPermission);
    }

    public final void setResumed(boolean z) {
        this.resumed = z;
    }

    @Override
    public void onPause() {
        this.resumed = false;
        super.onPause();
    }

    public static final void closeOnExit(BaseActivity this$0, DialogInterface dialog, int which) {
        this$0.finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Maps the system request code back to the permission that produced it, so the rationale
        // check in handlePermissionResult asks about the right permission.
        switch (requestCode) {
            case REQUEST_WRITE_STORAGE:
                handlePermissionResult(grantResults, Manifest.permission.WRITE_EXTERNAL_STORAGE);
                return;
            case REQUEST_READ_STORAGE:
                handlePermissionResult(grantResults, Manifest.permission.READ_EXTERNAL_STORAGE);
                return;
            case REQUEST_READ_MEDIA_IMAGES:
                handlePermissionResult(grantResults, Manifest.permission.READ_MEDIA_IMAGES);
                return;
            case REQUEST_READ_MEDIA_AUDIO:
                handlePermissionResult(grantResults, Manifest.permission.READ_MEDIA_AUDIO);
                return;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        resumed = true;
        super.onResume();
    }

    public static final class Companion {
        public Companion() {
        }
    }

    public final boolean checkPermission(int requestCode) {
        // Write storage is requested only on API 23–28; outside that range no runtime request is
        // made and the method reports access as available.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return requestPermissionIfNeeded(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
        }
        pendingRequestCode = -1;
        return true;
    }



    public final boolean checkMediaImagePermission(int requestCode) {

        // Images: API 33 and later returns true without a request; 29–32 asks for
        // READ_EXTERNAL_STORAGE; 23–28 asks for WRITE_EXTERNAL_STORAGE; below 23 returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pendingRequestCode = -1;
            return true;
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return requestPermissionIfNeeded(
                    Manifest.permission.READ_EXTERNAL_STORAGE, requestCode);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return requestPermissionIfNeeded(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
        } else {
            pendingRequestCode = -1;
            return true;
        }
    }

    public final boolean checkMediaAudioPermission(int requestCode) {

        // Audio differs from images only on API 33 and later, where READ_MEDIA_AUDIO is actually
        // requested.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            return requestPermissionIfNeeded(Manifest.permission.READ_MEDIA_AUDIO, requestCode);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return requestPermissionIfNeeded(
                    Manifest.permission.READ_EXTERNAL_STORAGE, requestCode);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return requestPermissionIfNeeded(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE, requestCode);
        } else {
            pendingRequestCode = -1;
            return true;
        }
    }

    /**
     * The no-argument variants pass 0 as the caller code, so the hooks receive 0.
     */
    public final boolean checkPermission() {
        return checkPermission(0);
    }

    public final boolean checkPermissions() {
        return checkMediaImagePermission(0);
    }

    public final boolean checkRequiredAccess() {
        return checkPermission(0);
    }

    public final void replaceFragment(FragmentActivity activity, @IdRes int containerId, Fragment fragment) {
        // commitAllowingStateLoss lets the replace proceed even after state has been saved, at the
        // cost that the change may be lost if the activity is restored.
        activity.getSupportFragmentManager().beginTransaction().replace(containerId, fragment).commitAllowingStateLoss();
    }

    public final void showErrorDialog(Context context, int titleResId, int messageResId) {
        DialogHelper.INSTANCE.showResAlert(context, titleResId, messageResId);
    }

    public final void showMessage(Context context, String message) {
        DialogHelper.INSTANCE.showBrandMessage(context, message);
    }
}
