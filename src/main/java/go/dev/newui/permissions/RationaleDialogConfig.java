/*
 * Writes itself to a Bundle and reads itself back, so a dialog fragment rebuilt from its arguments
 * gets the same text, code and permissions. createDialog wires one listener to both buttons, and
 * callbacksOf picks which host receives a denial.
 */
package go.dev.newui.permissions;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

/**
 * What the rationale dialog shows and requests; it travels in the dialog fragment's arguments.
 */
class RationaleDialogConfig {

    /**
     * toBundle and the Bundle constructor share these keys; changing one without the other breaks
     * reading saved arguments.
     */
    private static final String KEY_RATIONALE = "rationale";
    private static final String KEY_REQUEST_CODE = "requestCode";
    private static final String KEY_PERMISSIONS = "permissions";

    String rationale;
    int requestCode;
    String[] permissions;

    RationaleDialogConfig(String rationale, int requestCode, String[] permissions) {
        this.rationale = rationale;
        this.requestCode = requestCode;
        this.permissions = permissions;
    }

    RationaleDialogConfig(Bundle bundle) {
        // A missing key reads as null for the strings and 0 for the request code.
        this(bundle.getString(KEY_RATIONALE), bundle.getInt(KEY_REQUEST_CODE), bundle.getStringArray(KEY_PERMISSIONS));
    }

    Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_RATIONALE, rationale);
        bundle.putInt(KEY_REQUEST_CODE, requestCode);
        bundle.putStringArray(KEY_PERMISSIONS, permissions);
        return bundle;
    }

    /**
     * The host that hears a denial: the parent fragment if it listens, else the activity.
     */
    static EasyPermissions.PermissionCallbacks callbacksOf(Object parentFragment, Context context) {
        if (parentFragment instanceof EasyPermissions.PermissionCallbacks)
            return (EasyPermissions.PermissionCallbacks) parentFragment;
        // Null when neither the parent fragment nor the context implements the callbacks.
        return context instanceof EasyPermissions.PermissionCallbacks ? (EasyPermissions.PermissionCallbacks) context : null;
    }

    AlertDialog createDialog(Context context, DialogInterface.OnClickListener listener) {
        // Both buttons share one listener, which must tell them apart by the which argument
        // (BUTTON_POSITIVE or BUTTON_NEGATIVE).
        return new AlertDialog.Builder(context)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .create();
    }
}
