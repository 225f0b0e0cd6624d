/*
 * A shared singleton that holds a string array and an item-click listener and shows them as a list
 * in a full-width dialog anchored to the bottom of the screen. Callers set both values with
 * addList and addOnClickItemListener, may check isShowReady, and then call show. Because there is
 * one instance, the stored values carry over to later shows.
 */
package go.dev.newui.objects;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lordetra.cheeky.R;

public class NDialogBottom {
    private String[] list;
    private AdapterView.OnItemClickListener listener;


    private static NDialogBottom ourInstance = new NDialogBottom();

    public static NDialogBottom getInstance() {
        return ourInstance;
    }

    private NDialogBottom() {
    }

    public void addList(String[] list) {
        this.list = list;
    }

    public void addOnClickItemListener(AdapterView.OnItemClickListener listener) {
        this.listener = listener;
    }

    public void show(Context context) {
        final Dialog dialog = new Dialog(context, R.style.DialogSlideAnim);
        dialog.setContentView(R.layout.layout_bottom_dialog);
        dialog.setCancelable(false);

        // Uses a transparent background, bottom gravity, full width and wrap-content height, so
        // the list sits at the screen edge with the DialogSlideAnim style.
        Window window = dialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        wlp.gravity = Gravity.BOTTOM;
        window.setAttributes(wlp);
        window.setLayout(WindowManager.LayoutParams.FILL_PARENT ,ViewGroup.LayoutParams.WRAP_CONTENT);

        ListView listView = (ListView) dialog.findViewById(R.id.listView);
        // Each row uses row_bottom_dialog with the array stored by addList.
        listView.setAdapter(new ArrayAdapter<>(context, R.layout.row_bottom_dialog, list));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dismisses first, then passes the original parent, view, position and id to the
                // stored listener.
                dialog.dismiss();
               listener.onItemClick(parent, view, position, id);
            }
        });

        dialog.show();
    }

    /**
     * True only when both the list and the listener have been set.
     */
    public boolean isShowReady(){
        if(list != null && listener != null){
            return true;
        }
        return false;
    }


}
