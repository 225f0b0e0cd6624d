/*
 * Binds gift records into rows that show a price and an icon chosen by the resource name "gift_"
 * plus the gift's id. GiftHolder is stored as the row's tag, so the child lookups happen once per
 * inflated row and are reused when the row is recycled.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.db.DBModel;
import go.dev.newui.utility.AppUtil;

import java.util.List;

public class NGiftAdapter extends ArrayAdapter<DBModel.Gift>  {

    private int resourceId;

	public NGiftAdapter(Context context, int resource, List<DBModel.Gift> objects) {
		super(context, resource, objects);
		// Kept so getView can inflate the same layout the adapter was built with.
		resourceId = resource;
	}

	@SuppressWarnings("ConstantConditions")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        GiftHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resourceId, parent, false);

            viewHolder = new GiftHolder();
            viewHolder.txtPrice = (TextView) convertView.findViewById(R.id.txtPrice);
            viewHolder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (GiftHolder) convertView.getTag();
        }

        // Positions beyond the data return the row without binding anything.
        if (position >= getCount()) return convertView;

        final DBModel.Gift gift = getItem(position);
        // A null item returns the row unbound, so a recycled row keeps the text and icon of the
        // item it showed before.
        if (gift == null) return convertView;
        viewHolder.txtPrice.setText(gift.price);
        // The icon comes from the name alone: a gift with id 7 shows the drawable named "gift_7",
        // as found by AppUtil.getDrawableByName.
        viewHolder.imgIcon.setImageResource(AppUtil.getDrawableByName(getContext(), "gift_" + gift.id));

        return convertView;
	}

    /**
     * Static so that holders keep no reference to the adapter.
     */
    static class GiftHolder {
        public TextView txtPrice;
        public ImageView imgIcon;
    }
}
