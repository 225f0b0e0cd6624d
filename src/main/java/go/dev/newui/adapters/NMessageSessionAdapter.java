/*
 * Backs a list of message sessions in which each row can be swiped open to show a delete control.
 * getView binds session fields into a recycled row holder and leaves swipe bookkeeping to a
 * SwipeItemAdapterMangerImpl, with the adapter registered as each row's SwipeListener. Three
 * fields, currentActiveSwipe, isSwipeOpen and currentOpenPosition, track the open row, and
 * onAllClearMessageCallBack is told true when a row opens and false when it closes or swipe state
 * is reset. A delete needs confirmation, then closes every row and hands the position to
 * onRemoveMessageCallBack, and every data change also closes all rows.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import go.dev.newui.NMessageActivity;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.models.NMessageSession;
import go.dev.newui.objects.NDialog;

import java.util.List;

public class NMessageSessionAdapter extends ArrayAdapter<NMessageSession>
        implements SwipeItemMangerInterface, SwipeAdapterInterface, SwipeLayout.SwipeListener {

    private int resourceId;
    /**
     * Receives the adapter position of a row whose deletion the user confirmed; the adapter does
     * not remove the item from its list itself.
     */
    private CallBackWithArgument<Integer> onRemoveMessageCallBack;
    /**
     * Told true when a row opens while none is marked open, and false when the active row closes
     * or closeSwipeItem resets the state.
     */
    private CallBackWithArgument<Boolean> onAllClearMessageCallBack;

    /**
     * The layout that last started or finished opening; onClose reports a close only for this
     * layout.
     */
    SwipeLayout currentActiveSwipe;
    /**
     * Keeps onOpen from sending true again while a row is already marked open.
     */
    boolean isSwipeOpen = false;

    public NMessageSessionAdapter(Context context, int resource, List<NMessageSession> objects,
                                  CallBackWithArgument<Integer> onRemoveMessageCallBack, CallBackWithArgument<Boolean> onAllClearMessageCallBack) {
        super(context, resource, objects);
        this.resourceId = resource;
        this.onRemoveMessageCallBack = onRemoveMessageCallBack;
        this.onAllClearMessageCallBack = onAllClearMessageCallBack;
        // The manager takes this adapter as its SwipeAdapterInterface, through which it finds
        // R.id.swipe in each row.
        mItemManger = new SwipeItemAdapterMangerImpl(this);
        currentOpenPosition = -1;
    }

    /**
     * Set from the tag of the layout passed to onOpen; getView closes a recycled row's swipe
     * unless that row is bound to this position, so an open row stays open when it is scrolled
     * away and rebound. -1 means no row is open.
     */
    int currentOpenPosition;
    private SwipeItemAdapterMangerImpl mItemManger;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        MessageHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(this.resourceId, parent, false);
            // A row is registered with the swipe manager once, when its view is first inflated.
            // Recycled views are not registered again; the manager is only told their new position.
            mItemManger.initialize(convertView, position);
            holder = new MessageHolder();
            holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgItemProfile);
            holder.imgType = (ImageView) convertView.findViewById(R.id.imgType);
            holder.trash = (LinearLayout) convertView.findViewById(R.id.trash);
            holder.txtUserName = (TextView) convertView.findViewById(R.id.txtUserName);
            holder.txtContent = (TextView) convertView.findViewById(R.id.txtContent);
            holder.txtDateTime = (TextView) convertView.findViewById(R.id.txtDateTime);
            holder.llSelect = (LinearLayout) convertView.findViewById(R.id.front);
            holder.swipe = convertView.findViewById(R.id.swipe);
            holder.swipe.addSwipeListener(this);
            convertView.setTag(holder);
        }
        else {
            mItemManger.updateConvertView(convertView, position);
            holder = (MessageHolder) convertView.getTag();
        }
        if (getItem(position) != null && position < getCount()) {
            NMessageSession data = getItem(position);
            holder.txtUserName.setText(data.userName);
            holder.txtContent.setText(data.content);
            holder.txtDateTime.setText(data.date);
            // Both branches set both background and typeface, because a recycled row may still
            // carry the other style.
            if(data.isNew) {
                holder.llSelect.setBackgroundColor(getContext().getResources().getColor(R.color.list_not_read_bgcolor));
                holder.txtUserName.setTypeface(null, Typeface.BOLD);
            }
            else {
                holder.llSelect.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
                holder.txtUserName.setTypeface(null, Typeface.NORMAL);
            }
            // type true selects the income icon and false the outcome icon.
            if(data.type) {
                holder.imgType.setImageResource(R.mipmap.ic_record_income);
            }
            else {
                holder.imgType.setImageResource(R.mipmap.ic_record_outcome);
            }
            Glide.with(getContext()).load(data.photoUrl).into(holder.imgProfile);

            if(currentOpenPosition != position) {
                holder.swipe.close();
            }
            // onOpen reads this tag back to set currentOpenPosition, so it must be refreshed on
            // every bind, not only when the view is inflated.
            holder.swipe.setTag(position);
            // Listeners are replaced on each bind so they capture this bind's position instead of
            // the one the recycled view was first built for.
            holder.trash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeMessage(position);
                }
            });
            // Returning true for every event consumes the touches on the row front; only ACTION_UP
            // opens NMessageActivity with the session under "message_session".
            holder.llSelect.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if(event.getAction() == MotionEvent.ACTION_UP) {
                        NMessageSession messageSession = getItem(position);
                        Bundle param = new Bundle();
                        param.putSerializable("message_session", messageSession);
                        BaseActivity.instance.startActivity(NMessageActivity.class, param);
                    }
                    return true;
                }
            });
        }
        return convertView;
    }

    /**
     * Clears all three tracking fields and sends false without checking isSwipeOpen, so false is
     * sent even if nothing was open. It closes no layout itself; every caller pairs it with a
     * manager call.
     */
    private void closeSwipeItem() {
        currentActiveSwipe = null;
        onAllClearMessageCallBack.Invoke(false);
        isSwipeOpen = false;
        currentOpenPosition = -1;
    }

    static class MessageHolder {
        public ImageView imgProfile, imgType;
        public LinearLayout trash;
        public LinearLayout llSelect;
        public TextView txtUserName, txtContent, txtDateTime;
        public SwipeLayout swipe;
    }

    private void removeMessage(final int position) {
        // Nothing changes until the user confirms; on confirm all rows are closed first, resetting
        // the tracking fields, and only then is the position passed on.
        NDialog.show(BaseActivity.instance.getString(R.string.MessageDeleteConfirm), NDialog.DialogTypeMultiOptions.YesCancel, () -> {
            closeAllItems();
            onRemoveMessageCallBack.Invoke(position);
        });
    }

    /**
     * Overridden so any data change, including the one that follows a removal, leaves no row open
     * and the tracking fields reset.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        mItemManger.closeAllItems();
        closeSwipeItem();
    }

    @Override
    public void openItem(int position) {
        // Opening through the manager leaves the tracking fields to be set by onOpen.
        mItemManger.openItem(position);
    }

    @Override
    public void closeItem(int position) {
        // Resets tracking for the whole list even though only one position is closed.
        closeSwipeItem();
        mItemManger.closeItem(position);
    }

    @Override
    public void closeAllExcept(SwipeLayout swipeLayout) {
        closeSwipeItem();
        mItemManger.closeAllExcept(swipeLayout);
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

    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

    @Override
    public void onStartOpen(SwipeLayout layout) {
        currentActiveSwipe = layout;
    }

    /**
     * Example: swiping the row tagged 3 open sets currentOpenPosition to 3, so the next getView
     * for position 3 skips close(); true is sent only if isSwipeOpen was false.
     */
    @Override
    public void onOpen(SwipeLayout layout) {
        currentActiveSwipe = layout;
        currentOpenPosition = (Integer) layout.getTag();
        if(currentActiveSwipe != null) {
            if(!isSwipeOpen) {
                onAllClearMessageCallBack.Invoke(true);
                isSwipeOpen = true;
            }
        }
    }

    @Override
    public void onStartClose(SwipeLayout layout) {
    }

    @Override
    public void onClose(SwipeLayout layout) {
        // A close of any layout other than currentActiveSwipe is ignored, and currentOpenPosition
        // is left as it was.
        if(currentActiveSwipe != null) {
            if(currentActiveSwipe == layout) {
                if(isSwipeOpen) {
                    onAllClearMessageCallBack.Invoke(false);
                    isSwipeOpen = false;
                }
            }
        }
    }

    /**
     * Offset and release events are not used; only open and close events change the tracking
     * fields.
     */
    @Override
    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

    }

    @Override
    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

    }
}
