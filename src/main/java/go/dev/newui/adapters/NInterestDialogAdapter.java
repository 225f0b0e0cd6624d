/*
 * Shows interests as checkable rows and keeps each selection on the Interest item itself through
 * setChecked, so whoever owns the list reads the choices back from its objects. Tapping a row's
 * root layout toggles it, and unchecking is always allowed. A new check is refused with a toast
 * once 10 items across the whole list are already checked. Each bind restores the checkbox from
 * the item, so rows stay correct when they are recycled.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.BaseActivity;
import go.dev.newui.db.DBModel;
import go.dev.newui.utility.AppUtil;

import java.util.List;

public class NInterestDialogAdapter extends ArrayAdapter<DBModel.Interest>  {

    private int resourceId;
    /**
     * Rebuilt from scratch on every isMaxSelected call, so its starting value of 0 never affects
     * the result.
     */
    private int countSelected;

	public NInterestDialogAdapter(Context context, int resource, List<DBModel.Interest> objects) {
		super(context, resource, objects);
		resourceId = resource;
        countSelected = 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
        final InterestHolder viewHolder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resourceId, parent, false);

            viewHolder = new InterestHolder();
            viewHolder.txtName = (TextView) convertView.findViewById(R.id.txtName);
            viewHolder.imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.checkBox);
            viewHolder.root = (LinearLayout) convertView.findViewById(R.id.root);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (InterestHolder) convertView.getTag();
        }
        // A null item or an out-of-range position returns the row without binding anything.
        if (getItem(position) == null || position >= getCount()) return convertView;

        final DBModel.Interest interest = getItem(position);

        viewHolder.txtName.setText(interest.name);
        viewHolder.imgIcon.setImageResource(AppUtil.getDrawableByName(getContext(), "interest_" + interest.id));
        // The checkbox is restored from the model on every bind, because a recycled row would
        // otherwise show the state of its previous item.
        viewHolder.checkBox.setChecked(interest.isChecked());

        // The listener is replaced on each bind so it captures this position's interest and
        // holder, not those of an item the row showed earlier.
        viewHolder.root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checkbox is used as the current state; it matches the model because of the
                // sync on each bind above.
                if (viewHolder.checkBox.isChecked()) {
                    viewHolder.checkBox.setChecked(false);
                    interest.setChecked(false);
                } else {
                    // The limit is checked only when adding a selection, so a user at the cap can
                    // still uncheck items and then pick others.
                    if (!isMaxSelected()) {
                        viewHolder.checkBox.setChecked(true);
                        interest.setChecked(true);
                    } else {
                        BaseActivity.instance.toast(BaseActivity.instance.getString(R.string.profile_update_max_interest));
                    }
                }
            }
        });
        
        return convertView;
    }

    /**
     * Counts checked items over the whole list, not only the visible rows: with 9 checked it
     * returns false and the tap checks a tenth item; with 10 checked it returns true and the tap
     * shows the toast.
     */
    private boolean isMaxSelected() {
        countSelected = 0;
        for (int i = 0; i < getCount(); i++) {
            if (getItem(i).isChecked()) countSelected++;
        }
        if (countSelected >= 10) return true;
        return false;
    }
    
    static class InterestHolder {
        public TextView txtName;
        public ImageView imgIcon;
        public CheckBox checkBox;
        public LinearLayout root;
    }
}
