/*
 * Backs a notification list whose rows can be swiped to show a delete control, and whose gift area
 * and profile picture lead to a gift dialog, a profile screen or a purchase prompt. getView binds
 * each notification into a recycled NotifyHolder and leaves swipe bookkeeping to a
 * SwipeItemAdapterMangerImpl, with the adapter registered as each row's SwipeListener.
 * currentActiveSwipe, isSwipeOpen and currentOpenPosition track the open row, and
 * onAllClearNotifyCallBack is told true on open and false on close or reset. A confirmed delete
 * closes all rows and passes the position to onRemoveNotifyCallBack; every data change also closes
 * all rows.
 */
package go.dev.newui.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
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
import go.dev.newui.NPurchaseActivity;
import go.dev.newui.callback.CallBack;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.models.NNotification;
import go.dev.newui.objects.NDialog;
import go.dev.newui.utility.AppControl;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;

import java.util.List;

public class NNotificationAdapter extends ArrayAdapter<NNotification>
        implements SwipeItemMangerInterface, SwipeAdapterInterface, SwipeLayout.SwipeListener {

    private int resourceId;
    /**
     * Receives the position of a row whose deletion was confirmed; removing the item is left to
     * the receiver.
     */
    private CallBackWithArgument<Integer> onRemoveNotifyCallBack;
    /**
     * Told true when a row opens while none is marked open, and false on the active row's close or
     * on any reset through closeSwipeItem.
     */
    private CallBackWithArgument<Boolean> onAllClearNotifyCallBack;

    /**
     * Layout that last started or finished opening; onClose compares against it before reporting a
     * close.
     */
    SwipeLayout currentActiveSwipe;
    /**
     * Stops onOpen from sending true a second time while a row is already marked open.
     */
    boolean isSwipeOpen = false;

    public NNotificationAdapter(Context context, int resource, List<NNotification> objects,
                                CallBackWithArgument<Integer> onRemoveNotifyCallBack,
                                CallBackWithArgument<Boolean> onAllClearNotifyCallBack) {
        super(context, resource, objects);
        this.resourceId = resource;
        this.onRemoveNotifyCallBack = onRemoveNotifyCallBack;
        this.onAllClearNotifyCallBack = onAllClearNotifyCallBack;
        // The manager uses this adapter as its SwipeAdapterInterface to find R.id.swipe in each
        // row.
        mItemManger = new SwipeItemAdapterMangerImpl(this);
        currentOpenPosition = -1;
    }

    /**
     * Taken from the tag of the layout passed to onOpen, -1 when no row is open; getView closes
     * every rebound row except the one at this position, so an open row survives scrolling.
     */
    int currentOpenPosition;
    private SwipeItemAdapterMangerImpl mItemManger;

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        NotifyHolder holder;

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(this.resourceId, parent, false);
            // Registered once per inflated view; on recycle the manager is only told the new
            // position.
            mItemManger.initialize(convertView, position);
            holder = new NotifyHolder();
            holder.imgProfile = (ImageView) convertView.findViewById(R.id.imgProfile);
            holder.imgType = (ImageView) convertView.findViewById(R.id.imgType);
            holder.trash = (LinearLayout) convertView.findViewById(R.id.trash);
            holder.front = (LinearLayout) convertView.findViewById(R.id.front);
            holder.llGiftContent = (LinearLayout) convertView.findViewById(R.id.llGiftContent);
            holder.txtUserName = (TextView) convertView.findViewById(R.id.txtUserName);
            holder.txtContent = (TextView) convertView.findViewById(R.id.txtContent);
            holder.txtDate = (TextView) convertView.findViewById(R.id.txtDate);
            holder.swipe = convertView.findViewById(R.id.swipe);
            holder.swipe.addSwipeListener(this);
            convertView.setTag(holder);
        }
        else {
            mItemManger.updateConvertView(convertView, position);
            holder = (NotifyHolder) convertView.getTag();
        }
        if (getItem(position) != null && position < getCount()) {
            // Declared final so the listeners below can capture it; they change isNew on this same
            // object from the adapter's list, so the next bind sees the change.
            final NNotification data = getItem(position);
            holder.txtContent.setText(data.text);
            holder.txtUserName.setText(data.userName);
            holder.txtDate.setText(data.date);
            // Both branches set background and typeface, since a recycled row may carry the other
            // style.
            if(data.isNew) {
                holder.front.setBackgroundColor(getContext().getResources().getColor(R.color.list_not_read_bgcolor));
                holder.txtUserName.setTypeface(null, Typeface.BOLD);
            }
            else {
                holder.front.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
                holder.txtUserName.setTypeface(null, Typeface.NORMAL);
            }
            Glide.with(getContext()).load(data.photoUrl).into(holder.imgProfile);

            if(currentOpenPosition != position) {
                holder.swipe.close();
            }
            // onOpen reads this tag back as the open position, so it is refreshed on every bind.
            holder.swipe.setTag(position);
            // When unlocked is set, the only action is a dialog with lockedMessage whose confirm
            // opens NPurchaseActivity; otherwise a gift notification opens the gift dialog and
            // other types open NProfileActivity with userID.
            holder.llGiftContent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(data.unlocked) {
                        NDialog.show(data.lockedMessage, NDialog.DialogTypeMultiOptions.OkeyCancel, () -> {
                            BaseActivity.instance.startActivity(NPurchaseActivity.class);
                        });
                    }
                    else {
                        if(data.type == AppParameters.RecordStatusType.gift) {
                            openGift(data);
                        }
                        else {
                            Intent intent = new Intent(BaseActivity.instance, NProfileActivity.class);
                            intent.putExtra("userID", data.userID);
                            BaseActivity.instance.startActivity(intent);
                        }
                        // Marking the item read and calling notifyDataSetChanged redraws it in the
                        // normal style, but the override also closes all swiped rows and sends
                        // false to onAllClearNotifyCallBack.
                        if(data.isNew) {
                            data.isNew = false;
                            notifyDataSetChanged();
                        }
                    }
                }
            });
            // Same unlocked check as the gift area, but with no gift branch: when unlocked is not
            // set, it goes straight to the profile screen.
            holder.imgProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(data.unlocked) {
                        // An anonymous CallBack here does the same as the lambda used for the gift
                        // area.
                        NDialog.show(data.lockedMessage, NDialog.DialogTypeMultiOptions.OkeyCancel, new CallBack() {
                            @Override
                            public void Invoke() {
                                BaseActivity.instance.startActivity(NPurchaseActivity.class);
                            }
                        });
                    }
                    else {
                        Intent intent = new Intent(BaseActivity.instance, NProfileActivity.class);
                        intent.putExtra("userID", data.userID);
                        BaseActivity.instance.startActivity(intent);
                        if(data.isNew) {
                            data.isNew = false;
                            notifyDataSetChanged();
                        }
                    }
                }
            });
            // The listener is replaced on each bind so it captures this bind's position, not the
            // position the recycled view was built for.
            holder.trash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    removeNotify(position);
                }
            });
        }
        return convertView;
    }

    /**
     * Builds a gift dialog on AppControl.ActiveActivity and shows it; any exception thrown while
     * building it is passed to AppUtil.printError, and the dialog is then not shown.
     */
    public void openGift(final NNotification data) {
        try {
            final Dialog dialog = new Dialog(AppControl.ActiveActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_giftdialog);

            // Copies the window's current attributes and overrides only width and height, so the
            // dialog spans the screen width and takes the height its content needs.
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            Window window = dialog.getWindow();
            layoutParams.copyFrom(window.getAttributes());
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(layoutParams);

            ImageView imgGift = (ImageView) dialog.findViewById(R.id.imgGift);
            TextView txtGift = (TextView) dialog.findViewById(R.id.txtGift);
            TextView txtGiftPrice = (TextView) dialog.findViewById(R.id.txtGiftPrice);
            TextView txtGiftContent = (TextView) dialog.findViewById(R.id.txtGiftContent);
            Button btnUpdate = (Button) dialog.findViewById(R.id.btnUpdate);

            // The gift is looked up by giftID; when none is found the method returns before
            // show(), so the built dialog never appears.
            DBModel.Gift gift = MatDB.getInstance(getContext()).getGiftByID(data.giftID);
            if(gift == null) return;

            txtGift.setText(gift.name);
            // Example: a price of 50 shows "50 " followed by the coin string.
            txtGiftPrice.setText(gift.price + " " + BaseActivity.instance.getString(R.string.coin));
            txtGiftContent.setText(data.text);

            // The image is chosen by resource name: a gift with id 7 resolves "gift_7".
            imgGift.setImageResource(AppUtil.getDrawableByName(getContext(), "gift_" + gift.id));

            // The button only dismisses the dialog; nothing else is changed.
            btnUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }catch (Exception e) {AppUtil.printError(e);}
    }

    /**
     * Clears all three tracking fields and sends false without checking isSwipeOpen. It closes no
     * layout itself; every caller pairs it with a manager call.
     */
    private void closeSwipeItem() {
        currentActiveSwipe = null;
        onAllClearNotifyCallBack.Invoke(false);
        isSwipeOpen = false;
        currentOpenPosition = -1;
    }

    static class NotifyHolder {
        public ImageView imgProfile, imgType;
        public LinearLayout trash;
        public LinearLayout front, llGiftContent;
        public TextView txtUserName, txtContent, txtDate;
        public SwipeLayout swipe;
    }

    private void removeNotify(final int position) {
        // Nothing happens until the user confirms; on confirm every row is closed first, resetting
        // tracking, and then the position goes to the callback.
        NDialog.show(BaseActivity.instance.getString(R.string.NotifyDeleteConfirm), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
            @Override
            public void Invoke() {
                closeAllItems();
                onRemoveNotifyCallBack.Invoke(position);
            }
        });
    }

    /**
     * Overridden so any data change, including those from marking an item read or from removal,
     * leaves no row open and tracking reset.
     */
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        mItemManger.closeAllItems();
        closeSwipeItem();
    }

    @Override
    public void openItem(int position) {
        // The tracking fields are not touched here; onOpen sets them once the layout opens.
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
        // Also resets tracking before the manager drops the layout.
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
        // Every row's swipe layout uses this same id.
        return R.id.swipe;
    }

    @Override
    public void onStartOpen(SwipeLayout layout) {
        currentActiveSwipe = layout;
    }

    @Override
    public void onOpen(SwipeLayout layout) {
        // Example: opening the row tagged 5 sets currentOpenPosition to 5, so getView for position
        // 5 skips close(); true is sent only if isSwipeOpen was false.
        currentActiveSwipe = layout;
        currentOpenPosition = (Integer) layout.getTag();
        if(currentActiveSwipe != null) {
            if(!isSwipeOpen) {
                onAllClearNotifyCallBack.Invoke(true);
                isSwipeOpen = true;
            }
        }
    }

    @Override
    public void onStartClose(SwipeLayout layout) {
    }

    @Override
    public void onClose(SwipeLayout layout) {
        // Closes of layouts other than currentActiveSwipe are ignored, and currentOpenPosition is
        // not reset here.
        if(currentActiveSwipe != null) {
            if(currentActiveSwipe == layout) {
                if(isSwipeOpen) {
                    onAllClearNotifyCallBack.Invoke(false);
                    isSwipeOpen = false;
                }
            }
        }
    }

    /**
     * Offset and release events are unused; only open and close events drive the tracking fields.
     */
    @Override
    public void onUpdate(SwipeLayout layout, int leftOffset, int topOffset) {

    }

    @Override
    public void onHandRelease(SwipeLayout layout, float xvel, float yvel) {

    }
}
