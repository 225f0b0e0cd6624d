/*
 * Turns a click on the permission rationale dialog into either a new permission request or a
 * denial report. Each constructor resolves the host once: the dialog's parent fragment if it has
 * one, otherwise its activity. The config and optional callbacks are also stored, and onClick
 * reads all three on every click.
 */
package go.dev.newui.permissions;

import android.content.DialogInterface;
import android.os.Build;

import java.util.Arrays;

/**
 * Click listener for the permission rationale dialog.
 */
class RationaleDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * Either a Fragment or an Activity, typed Object so one field holds both; it is passed
     * unchanged to EasyPermissions.executePermissionsRequest.
     */
    private Object mHost;
    private RationaleDialogConfig mConfig;
    private EasyPermissions.PermissionCallbacks mCallbacks;

    RationaleDialogClickListener(RationaleDialogFragmentCompat compatDialogFragment,
                                 RationaleDialogConfig config,
                                 EasyPermissions.PermissionCallbacks callbacks) {
        mHost = compatDialogFragment.getParentFragment() != null
                ? compatDialogFragment.getParentFragment()
                : compatDialogFragment.getActivity();
        mConfig = config;
        mCallbacks = callbacks;
    }

    RationaleDialogClickListener(RationaleDialogFragment dialogFragment,
                                 RationaleDialogConfig config,
                                 EasyPermissions.PermissionCallbacks callbacks) {
        // The framework Fragment only has getParentFragment from API 17, so older devices always
        // use the activity as host.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mHost = dialogFragment.getParentFragment() != null
                    ? dialogFragment.getParentFragment()
                    : dialogFragment.getActivity();
        } else {
            mHost = dialogFragment.getActivity();
        }
        mConfig = config;
        mCallbacks = callbacks;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The positive button requests the permissions again; any other button reports them as denied.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            EasyPermissions.executePermissionsRequest(mHost, mConfig.permissions, mConfig.requestCode);
        } else {
            notifyPermissionDenied();
        }
    }

    /**
     * Notifies the receiving callback that the permission request was cancelled.
     */
    private void notifyPermissionDenied() {
        // With no callbacks registered, a denial is dropped without notice; Arrays.asList gives a
        // fixed-size list view over the config's permission array.
        if (mCallbacks != null) {
            mCallbacks.onPermissionsDenied(mConfig.requestCode, Arrays.asList(mConfig.permissions));
        }
    }
}
