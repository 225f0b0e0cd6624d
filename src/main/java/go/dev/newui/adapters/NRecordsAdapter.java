/*
 * Fills ListView rows for records from an ArrayAdapter, each in a SwipeLayout that reveals a trash
 * button. The SwipeItemMangerInterface calls are delegated to a SwipeItemAdapterMangerImpl, and
 * this adapter also listens to every row's swipe events. It tracks the open row in
 * currentActiveSwipe, isSwipeOpen and currentOpenPosition, and reports open and closed changes to
 * onAllClearRecordCallBack. A delete is confirmed in a dialog and handed to
 * onRemoveRecordCallBack. Any notifyDataSetChanged closes all rows and resets the tracking.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.implments.SwipeItemAdapterMangerImpl;
import com.daimajia.swipe.interfaces.SwipeAdapterInterface;
import com.daimajia.swipe.interfaces.SwipeItemMangerInterface;
import com.daimajia.swipe.util.Attributes;
import com.lordetra.cheeky.R;

import go.dev.newui.BaseActivity;
import go.dev.newui.NProfileActivity;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.models.NRecord;
import go.dev.newui.objects.NDialog;
import go.dev.newui.utility.AppUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NRecordsAdapter extends ArrayAdapter<NRecord> implements SwipeItemMangerInterface, SwipeAdapterInterface,
        SwipeLayout.SwipeListener {

    /**
     * The layout inflated for each new row; it must contain every id looked up in getView.
     */
    private int resourceId;
    private CallBackWithArgument<Integer> onRemoveRecordCallBack;
    private CallBackWithArgument<Boolean> onAllClearRecordCallBack;
    private SwipeItemAdapterMangerImpl mItemManger;
    /**
     * The layout last reported by onStartOpen or onOpen; closeSwipeItem clears it.
     */
    SwipeLayout currentActiveSwipe;
    /**
     * Makes the owner hear true once when a row opens and false once when it closes, not on every
     * event.
     */
    boolean isSwipeOpen = false;
    /**
     * -1 means no row is open; getView closes every row bound to any other position.
     */
    int currentOpenPosition;


    public NRecordsAdapter(Context context, int resource, List<NRecord> objects,
                           CallBackWithArgument<Integer> onRemoveRecordCallBack, CallBackWithArgument<Boolean> onAllClearRecordCallBack) {
        super(context, resource, objects);
        this.resourceId = resource;
        this.onRemoveRecordCallBack = onRemoveRecordCallBack;
        this.onAllClearRecordCallBack = onAllClearRecordCallBack;
        // The manager is built with this adapter so its open-state tracking can refer back to the
        // adapter's items.
        mItemManger = new SwipeItemAdapterMangerImpl(this);
        currentOpenPosition = -1;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        RecordHolder holder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(resourceId, parent, false);
            // The item manager and the swipe listener are set up only when a view is first
            // inflated. A recycled view already has them, so each layout gets this adapter as a
            // listener once; the manager is only told its new position.
            mItemManger.initialize(convertView, position);
            holder = new RecordHolder();
            holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
            holder.imgIconType = (ImageView) convertView.findViewById(R.id.imgIconType);
            holder.imgType = (ImageView) convertView.findViewById(R.id.imgType);

            holder.txtUsername = (TextView) convertView.findViewById(R.id.txtUsername);
            holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
            holder.txtUnit = (TextView) convertView.findViewById(R.id.txtUnit);
            holder.txtDuration = (TextView) convertView.findViewById(R.id.txtDuration);
            holder.layoutRecordInfo = (LinearLayout) convertView.findViewById(R.id.layoutRecordInfo);
            holder.trash = (LinearLayout) convertView.findViewById(R.id.trash);
            holder.txtTitleTimeStamp = (TextView) convertView.findViewById(R.id.txtTitleTimeStamp);
            holder.txtTitleDuration = (TextView) convertView.findViewById(R.id.txtTitleDuration);
            holder.txtTitleAmount = (TextView) convertView.findViewById(R.id.txtTitleAmount);

            holder.swipe = (SwipeLayout) convertView.findViewById(R.id.swipe);
            holder.swipe.addSwipeListener(this);
            convertView.setTag(holder);
        } else {
            // A recycled view keeps its swipe listener and holder; the manager only learns the new
            // position.
            mItemManger.updateConvertView(convertView, position);
            holder = (RecordHolder) convertView.getTag();
        }

        // Binding is skipped for a null item.
        if (getItem(position) != null && position < getCount()) {
            final NRecord record = getItem(position);
            holder.txtUsername.setText(record.username);
            holder.txtDate.setText(record.date);
            holder.txtDuration.setText(record.duration);
            // For total 3 and unit 10, the text reads 3 / 10.
            holder.txtUnit.setText(record.total + " / " + record.unit);

            holder.txtTitleDuration.setText(record.titleDuration);
            holder.txtTitleAmount.setText(record.titleAmount);
            holder.txtTitleTimeStamp.setText(record.titleTimestamp);


            // An empty giftID or the literal text "null" means no gift, so the status enum's value
            // is used as the icon resource. Otherwise giftID 12 loads the drawable named gift_12.
            if (StringUtils.isEmpty(record.giftID) || record.giftID.equals("null")) {
                holder.imgIconType.setImageResource(record.recordStatus.getValue());
            } else {
                holder.imgIconType.setImageResource(AppUtil.getDrawableByName(BaseActivity.instance, "gift_" + record.giftID));
            }


            // The direction arrow is chosen from the status enum's name: any name containing
            // incoming gets the income icon.
            if (record.recordStatus.toString().contains("incoming")) {
                holder.imgType.setImageResource(R.mipmap.ic_record_income);
            } else {
                holder.imgType.setImageResource(R.mipmap.ic_record_outcome);
            }

            // The photo and the info area both open the profile with the record's userID in a
            // Bundle.
            holder.imgProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("userID", record.userID);
                    BaseActivity.instance.startActivity(NProfileActivity.class, bundle);
                }
            });
            holder.layoutRecordInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    bundle.putString("userID", record.userID);
                    BaseActivity.instance.startActivity(NProfileActivity.class, bundle);
                }
            });

            Glide.with(getContext()).load(record.photo).into(holder.imgProfile);

            // A recycled view may still be swiped open from another item, so every row except the
            // recorded open one is closed. The open row stays open across rebinds.
            if (currentOpenPosition != position) {
                holder.swipe.close();
            }
            // onOpen reads this tag back as the row's position, so it must be refreshed on every
            // bind of a reused view.
            holder.swipe.setTag(position);

            holder.trash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    deleteRecord(position);
                }
            });
        }
        return convertView;
    }

    /**
     * Resets all open-row tracking and always reports false, even when no row was open. Every
     * close method and notifyDataSetChanged run it.
     */
    private void closeSwipeItem() {
        currentActiveSwipe = null;
        onAllClearRecordCallBack.Invoke(false);
        isSwipeOpen = false;
        currentOpenPosition = -1;

    }

    /**
     * On Yes, all rows are closed, which also resets tracking, before the owner receives the bound
     * position.
     */
    private void deleteRecord(final int position) {
        NDialog.show(BaseActivity.instance.getString(R.string.record_session_delete_ask), NDialog.DialogTypeMultiOptions.YesCancel, () -> {
            NRecordsAdapter.this.closeAllItems();
            onRemoveRecordCallBack.Invoke(position);
        });
    }

    /**
     * Any data change closes open rows and sends false to the owner after the list redraws.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        mItemManger.closeAllItems();
        closeSwipeItem();
    }

    /**
     * Stored as the row view's tag so recycled rows skip the view lookups.
     */
    static class RecordHolder {
        public TextView txtUsername;
        public TextView txtUnit;
        public TextView txtDate;
        public TextView txtDuration;
        public TextView txtTitleDuration;
        public TextView txtTitleAmount;
        public TextView txtTitleTimeStamp;
        public ImageView imgType;
        public ImageView imgIconType;
        public ImageView imgProfile;
        public LinearLayout layoutRecordInfo;
        public LinearLayout trash;
        public SwipeLayout swipe;
    }

    /**
     * Only delegates; the tracking fields change when onOpen fires.
     */
    @Override
    public void openItem(int position) {
        mItemManger.openItem(position);

    }

    /**
     * Tracking is reset before the manager closes the item, and the close methods below follow the
     * same order.
     */
    @Override
    public void closeItem(int position) {
        closeSwipeItem();
        mItemManger.closeItem(position);
    }

    @Override
    public void closeAllExcept(SwipeLayout layout) {
        closeSwipeItem();
        mItemManger.closeAllExcept(layout);
    }

    @Override
    public void closeAllItems() {
        closeSwipeItem();
        mItemManger.closeAllItems();
    }

    @Override
    public List<Integer> getOpenItems() {
        return mItemManger.getOpenItems();
    }

    @Override
    public List<SwipeLayout> getOpenLayouts() {
        return mItemManger.getOpenLayouts();
    }

    @Override
    public void removeShownLayouts(SwipeLayout layout) {
        closeSwipeItem();
        mItemManger.removeShownLayouts(layout);
    }

    @Override
    public boolean isOpen(int position) {
        return mItemManger.isOpen(position);
    }

    @Override
    public Attributes.Mode getMode() {
        return mItemManger.getMode();
    }

    @Override
    public void setMode(Attributes.Mode mode) {
        mItemManger.setMode(mode);
    }

    /**
     * Records the layout as soon as a swipe starts opening, before it settles.
     */
    @Override
    public void onStartOpen(SwipeLayout layout) {
        currentActiveSwipe = layout;
    }

    /**
     * The owner hears true only when no row was flagged open. Opening row 2 while row 5 is flagged
     * changes currentOpenPosition to 2 without another call.
     */
    @Override
    public void onOpen(SwipeLayout layout) {
        currentActiveSwipe = layout;
        currentOpenPosition = (Integer) layout.getTag();

        if (currentActiveSwipe != null && !isSwipeOpen) {
            onAllClearRecordCallBack.Invoke(true);
            isSwipeOpen = true;
        }
    }

    @Override
    public void onStartClose(SwipeLayout layout) {

    }

    /**
     * False is sent only when the closing layout is the recorded active one. When another row's
     * opening closes row 5, row 5's close sends nothing because the active layout has already
     * changed.
     */
    @Override
    public void onClose(SwipeLayout layout) {

        if (currentActiveSwipe != null && currentActiveSwipe == layout && isSwipeOpen) {
            onAllClearRecordCallBack.Invoke(false);
            isSwipeOpen = false;
        }
    }


    @Override
    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

    }

    @Override
    public void onHandRelease(SwipeLayout layout, float xVelocity, float yVelocity) {

    }

    /**
     * Every row uses the same SwipeLayout id.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }
}
