package go.dev.newui.permissions;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;

/**
 * Rationale dialog for hosts that use the framework fragments.
 */
public class RationaleDialogFragment extends DialogFragment {

    private EasyPermissions.PermissionCallbacks mPermissionCallbacks;

    static RationaleDialogFragment newInstance(RationaleDialogConfig config) {
        RationaleDialogFragment dialogFragment = new RationaleDialogFragment();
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
