package go.dev.newui.permissions;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;

/**
 * Rationale dialog for hosts that use the support library fragments.
 */
public class RationaleDialogFragmentCompat extends AppCompatDialogFragment {

    private EasyPermissions.PermissionCallbacks mPermissionCallbacks;

    static RationaleDialogFragmentCompat newInstance(RationaleDialogConfig config) {
        RationaleDialogFragmentCompat dialogFragment = new RationaleDialogFragmentCompat();
        dialogFragment.setArguments(config.toBundle());
        return dialogFragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mPermissionCallbacks = RationaleDialogConfig.callbacksOf(getParentFragment(), context);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Only the buttons close it, so a request is either made or reported as denied.
        setCancelable(false);
        RationaleDialogConfig config = new RationaleDialogConfig(getArguments());
        return config.createDialog(getActivity(), new RationaleDialogClickListener(this, config, mPermissionCallbacks));
    }
}
