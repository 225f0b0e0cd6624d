/*
 * Runs a string-producing callback on a new thread and delivers its result to another callback
 * through a Handler created on the calling thread. Run and RunInBackground must therefore be
 * called from a thread with a Looper, normally the UI thread. Run also shows a MyProgress dialog
 * and dismisses it on the handler side, while RunInBackground shows nothing. Both require
 * AppControl.ActiveActivity and only log when it is null, calling no callback.
 */
package go.dev.newui.utility;

import android.app.Dialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import go.dev.newui.callback.CallBack;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.callback.CallBackWithResult;

public class ThreadOperator {
    /**
     * BeforeEvent runs synchronously on the caller's thread before the dialog appears.
     */
    public static void Run(CallBack BeforeEvent, final CallBackWithResult<String> PostEvent, final CallBackWithArgument<String> AfterEvent, final String Title, final String Message) {
        try {
            if (AppControl.ActiveActivity != null) {
                if (BeforeEvent != null)
                    BeforeEvent.Invoke();

                final Dialog dialog = new MyProgress(AppControl.ActiveActivity, false);
                dialog.show();

                new Thread(new Runnable() {
                    // The handler is built when the Runnable is constructed, on the thread calling
                    // Run, so handleMessage runs there and not on the worker.
                    private final Handler handler = new Handler() {
                        public void handleMessage(Message msg) {
                            // process incoming messages here
                            String message = msg.getData().getString("message");

                            try{
                                // A failed dismissal is only logged, so AfterEvent still runs.
                                dialog.dismiss();
                            }catch (Exception ex){
                                Log.e("dia", ex.getMessage());
                            }

                            if (message != null)
                                AfterEvent.Invoke(message);
                        }
                    };

                    @Override
                    public void run() {
                        String text;

                        // Any Throwable from the worker, errors included, becomes "0", so a
                        // message is still sent and the dialog still closes; callers see "0" as
                        // the result.
                        try {
                            text = PostEvent.Result();
                        } catch (Throwable ex) {
                            Log.i("Hata oldu", "Thread  exception " + ex);
                            text = "0";
                        }

                        threadMsg(text);
                    }

                    private void threadMsg(String msg) {
                        // A null or empty result only closes the dialog, so AfterEvent never runs
                        // for it.
                        if (msg != null && !msg.equals("")) {
                            Message msgObj = handler.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putString("message", msg);
                            msgObj.setData(bundle);
                            handler.sendMessage(msgObj);
                        } else
                            handler.sendEmptyMessage(0);
                    }
                }).start();
            } else {
                Log.i("Hata", "ActiveActivity yok.");
            }
        } catch (Exception ex) {
            Log.i("Hata", String.valueOf(ex.getMessage()));
            MessageBox.Show(ex);
        }
    }

    /**
     * Same threading as Run but without a dialog. A null or empty result posts no message at all,
     * so AfterEvent is skipped and the caller gets no signal that the work finished.
     */
    public static void RunInBackground(CallBack BeforeEvent, final CallBackWithResult<String> PostEvent, final CallBackWithArgument<String> AfterEvent) {
        try {
            if (AppControl.ActiveActivity != null) {
                if (BeforeEvent != null)
                    BeforeEvent.Invoke();

                new Thread(new Runnable() {
                    private final Handler handler = new Handler() {
                        public void handleMessage(Message msg) {
                            // process incoming messages here
                            String message = msg.getData().getString("message");
                            // Only non-empty results are ever sent, so message is never null here.
                            AfterEvent.Invoke(message);
                        }
                    };

                    @Override
                    public void run() {
                        String text;

                        try {
                            // As in Run, a thrown worker is reported as "0" rather than dropped.
                            text = PostEvent.Result();
                        } catch (Throwable ex) {
                            Log.i("Hata oldu", "Thread  exception " + ex);
                            text = "0";
                        }

                        threadMsg(text);
                    }

                    private void threadMsg(String msg) {
                        if (msg != null && !msg.equals("")) {
                            Message msgObj = handler.obtainMessage();
                            Bundle bundle = new Bundle();
                            bundle.putString("message", msg);
                            msgObj.setData(bundle);
                            handler.sendMessage(msgObj);
                        }
                    }
                }).start();
            } else {
                Log.i("Hata", "ActiveActivity yok.");
            }
        } catch (Exception ex) {
            Log.i("Hata", String.valueOf(ex.getMessage()));
            MessageBox.Show(ex);
        }
    }
}
