/*
 * Binds interest records into rows that show a name and an icon chosen by the resource name
 * "interest_" plus the interest's id. InterestHolder is stored as the row's tag, so the child
 * lookups happen once per inflated row and are reused after that. Icons are loaded through Glide
 * rather than set directly.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lordetra.cheeky.R;

import go.dev.newui.BaseActivity;
import go.dev.newui.db.DBModel;
import go.dev.newui.utility.AppUtil;

import java.util.List;

public class NInterestAdapter extends ArrayAdapter<DBModel.Interest>  {

    /**
     * Kept so getView can inflate the same layout the adapter was built with.
     */
    private int resourceId;

	public NInterestAdapter(Context context, int resource, List<DBModel.Interest> objects) {
		super(context, resource, objects);
		resourceId = resource;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        InterestHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resourceId, parent, false);

            viewHolder = new InterestHolder();
            viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            viewHolder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (InterestHolder) convertView.getTag();
        }
        // Positions beyond the data return the row without binding anything.
        if (position >= getCount()) return convertView;
        
        DBModel.Interest interest = getItem(position);
        // A null item returns the row unbound, so a recycled row keeps the name and icon of the
        // item it showed before.
        if (interest == null) return convertView;

        viewHolder.txtName.setText(interest.name);
        // Glide is tied to BaseActivity.instance rather than the adapter's context, so the load
        // follows that activity's lifecycle; an interest with id 12 loads the drawable named
        // "interest_12".
        Glide.with(BaseActivity.instance).load(AppUtil.getDrawableByName(getContext(), "interest_" + interest.id)).into(viewHolder.imgIcon);

        return convertView;
	}

    /**
     * Static so that holders keep no reference to the adapter.
     */
    static class InterestHolder {
        public TextView txtName;
        public ImageView imgIcon;
    }
}
