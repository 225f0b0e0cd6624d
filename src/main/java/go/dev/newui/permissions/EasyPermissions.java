package go.dev.newui.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission requests: checks, the rationale dialog before a repeated request, and the
 * hand-over of the results to the callbacks and to methods marked with AfterPermissionGranted.
 */
public class EasyPermissions {

    private static final String DIALOG_TAG = "RationaleDialogFragment";

    public interface PermissionCallbacks extends ActivityCompat.OnRequestPermissionsResultCallback {
        void onPermissionsGranted(int requestCode, List<String> perms);

        void onPermissionsDenied(int requestCode, List<String> perms);
    }

    public static boolean hasPermissions(Context context, String... perms) {
        for (String perm : perms) {
            if (ContextCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED)
                return false;
        }
        return true;
    }

    /**
     * Requests the permissions. When the system advises explaining any of them first, the
     * rationale dialog is shown, and its positive button makes the request.
     */
    public static void requestPermissions(Activity host, String rationale, int requestCode, String... perms) {
        boolean showRationale = false;
        for (String perm : perms) {
            showRationale = showRationale || ActivityCompat.shouldShowRequestPermissionRationale(host, perm);
        }
        if (!showRationale) {
            executePermissionsRequest(host, perms, requestCode);
            return;
        }

        RationaleDialogConfig config = new RationaleDialogConfig(rationale, requestCode, perms);
        if (host instanceof FragmentActivity)
            RationaleDialogFragmentCompat.newInstance(config).show(((FragmentActivity) host).getSupportFragmentManager(), DIALOG_TAG);
        else
            RationaleDialogFragment.newInstance(config).show(host.getFragmentManager(), DIALOG_TAG);
    }

    /**
     * The host is an Activity, a support Fragment or a framework Fragment.
     */
    static void executePermissionsRequest(Object host, String[] perms, int requestCode) {
        if (host instanceof Activity)
            ActivityCompat.requestPermissions((Activity) host, perms, requestCode);
        else if (host instanceof Fragment)
            ((Fragment) host).requestPermissions(perms, requestCode);
        else if (host instanceof android.app.Fragment)
            ((android.app.Fragment) host).requestPermissions(perms, requestCode);
    }

    /**
     * Reports the granted and the denied permissions to each receiver that implements
     * PermissionCallbacks. When all were granted, each receiver's methods marked with
     * AfterPermissionGranted for this request code run as well.
     */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults, Object... receivers) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] == PackageManager.PERMISSION_GRANTED)
                granted.add(permissions[i]);
            else
                denied.add(permissions[i]);
        }

        for (Object receiver : receivers) {
            if (receiver instanceof PermissionCallbacks) {
                if (!granted.isEmpty())
                    ((PermissionCallbacks) receiver).onPermissionsGranted(requestCode, granted);
                if (!denied.isEmpty())
                    ((PermissionCallbacks) receiver).onPermissionsDenied(requestCode, denied);
            }
            if (!granted.isEmpty() && denied.isEmpty())
                runAnnotatedMethods(receiver, requestCode);
        }
    }

    /**
     * A permission is taken as permanently denied when it is denied and the system no longer
     * advises showing a rationale for it ("never ask again").
     */
    public static boolean somePermissionPermanentlyDenied(Activity host, List<String> perms) {
        for (String perm : perms) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(host, perm))
                return true;
        }
        return false;
    }

    private static void runAnnotatedMethods(Object receiver, int requestCode) {
        for (Method method : receiver.getClass().getDeclaredMethods()) {
            AfterPermissionGranted annotation = method.getAnnotation(AfterPermissionGranted.class);
            if (annotation == null || annotation.value() != requestCode)
                continue;
            if (method.getParameterTypes().length > 0)
                throw new RuntimeException("Method " + method.getName() + " annotated with AfterPermissionGranted must take no arguments");
            try {
                method.setAccessible(true);
                method.invoke(receiver);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
    }
}
