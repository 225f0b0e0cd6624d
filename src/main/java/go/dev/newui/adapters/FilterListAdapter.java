/*
 * Shows filter options as text rows and highlights the row whose key equals the "filter_key" value
 * saved in MyPreference. The highlight is turned off entirely for an adapter built in search mode.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.BaseActivity;
import go.dev.newui.models.FilterListModel;
import go.dev.newui.utility.AppControl;
import go.dev.newui.utility.MyPreference;

import java.util.List;

public class FilterListAdapter extends ArrayAdapter<FilterListModel> {

    int resource;
    LayoutInflater inflater;
    /**
     * Fixed at construction; when true, no row is ever highlighted.
     */
    boolean isSearchActive;

    public FilterListAdapter(Context context, int resource, List<FilterListModel> objects, boolean isSearchActive) {
        super(context, resource, objects);
        this.resource = resource;
        this.isSearchActive = isSearchActive;
        inflater = LayoutInflater.from(AppControl.ActiveActivity);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null) {
            // A new row is inflated only when the list offers no recycled view to reuse.
            v = LayoutInflater.from(getContext()).inflate(resource, parent, false);
        }

        TextView txtTitle = (TextView) v.findViewById(R.id.txtFilterTitle);
        // String.valueOf lets values of any type be shown, and a null value is shown as the text
        // "null".
        txtTitle.setText(String.valueOf(getItem(position).getValue()));


        //set Background Color
        String key = MyPreference.getInstance().getString(BaseActivity.instance, "filter_key");

        // Both branches set a background, because a recycled row may still carry the highlight
        // from the position it showed before.
        if (key.equals(getItem(position).getKey()) && !isSearchActive) {
            txtTitle.setBackgroundColor(getContext().getResources().getColor(R.color.listNameBgColor));
        } else {
            txtTitle.setBackgroundColor(Color.TRANSPARENT);
        }
        return v;
    }
}
