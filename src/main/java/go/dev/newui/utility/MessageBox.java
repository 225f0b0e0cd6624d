/*
 * Shows blocking alert dialogs on whatever activity AppControl.ActiveActivity holds at call time,
 * with the title and button labels taken from NWarningMessages. The one-callback overloads lead to
 * a single-button dialog, and the two-callback overloads lead to a dialog with positive and
 * negative buttons; the Exception overloads pass ex.getMessage() as the text. When no activity is
 * set, or building the dialog throws, no dialog appears and only a log line is written.
 */
package go.dev.newui.utility;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;

import go.dev.newui.callback.CallBack;

@Deprecated
public class MessageBox {


    public static void Show(String errMessage) {
        Show(errMessage, null);
    }

    /**
     * The dialog is not cancelable, so back presses and outside taps leave it open and it closes
     * through its button; PostEvent may be null, in which case the click just dismisses.
     */
    public static void Show(String errMessage, final CallBack PostEvent) {
        try {
            if (AppControl.ActiveActivity != null) {
                new AlertDialog.Builder(AppControl.ActiveActivity)
                        .setMessage(errMessage)
                        .setTitle(NWarningMessages.getMessageTitle())
                        .setCancelable(false)
                        .setPositiveButton(NWarningMessages.getInputOkay(), (DialogInterface dialog, int id) -> {
                            if(PostEvent!=null)
                            PostEvent.Invoke();
                        }).show();
            } else {
                // No dialog can be built without an activity context, so the message is dropped
                // here and the callback never runs.
                Log.i("Hata", "ActiveActivity yok.");
            }

        } catch (Exception e) {
            Log.i("Hata", e.getMessage());
        }
    }


    public static void Show(Exception ex) {
        Show(ex.getMessage(), null);
    }


    public static void Show(Exception ex, final CallBack PostEvent) {
        Show(ex.getMessage(), PostEvent);
    }

    public static void Show(Exception ex, final CallBack PositivePostEvent, final CallBack NegativePostEvent) {
        Show(ex.getMessage(), PositivePostEvent, NegativePostEvent);
    }

    /**
     * The positive button runs PositivePostEvent and the negative button runs NegativePostEvent;
     * either callback may be null and is then skipped.
     */
    public static void Show(String errMessage, final CallBack PositivePostEvent, final CallBack NegativePostEvent) {
        try {

            if (AppControl.ActiveActivity != null) {
                new AlertDialog.Builder(AppControl.ActiveActivity).setMessage(errMessage).setCancelable(false)
                        .setTitle(NWarningMessages.getMessageTitle()).setPositiveButton(NWarningMessages.getInputYes(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (PositivePostEvent != null)
                            PositivePostEvent.Invoke();
                    }
                }).setNegativeButton(NWarningMessages.getInputNo(), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        if (NegativePostEvent != null)
                            NegativePostEvent.Invoke();
                        // Cancel runs after the negative callback, so the callback still sees the
                        // dialog open.
                        dialog.cancel();
                    }
                }).show();
            } else {
                Log.i("Hata", "ActiveActivity yok.");
            }

        } catch (Exception e) {
            Log.i("Hata", e.getMessage());
        }
    }
}
