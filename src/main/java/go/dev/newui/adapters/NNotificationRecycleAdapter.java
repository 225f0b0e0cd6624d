/*
 * Binds a list of notifications into swipeable RecyclerView rows, with ad rows built through
 * getAdmobView. Each notification row shows the sender's name, text, date and photo, and
 * highlights unread items. A tap either shows the item's lockedMessage with a route to the
 * purchase screen, opens a gift dialog filled from the local gift database, or opens the sender's
 * profile. A delete is confirmed in a dialog and then passed to the owner through
 * onRemoveNotifyCallBack with the bound position. The adapter never removes the item from its list
 * itself.
 */
package go.dev.newui.adapters;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lordetra.cheeky.R;

import go.dev.newui.BaseActivity;
import go.dev.newui.NProfileActivity;
import go.dev.newui.NPurchaseActivity;
import go.dev.newui.callback.CallBack;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.db.DBModel;
import go.dev.newui.db.MatDB;
import go.dev.newui.models.NNotification;
import go.dev.newui.objects.HFSwipeRecyclerView;
import go.dev.newui.objects.NDialog;
import go.dev.newui.utility.AppControl;
import go.dev.newui.utility.AppParameters;
import go.dev.newui.utility.AppUtil;

import java.util.List;

public class NNotificationRecycleAdapter extends HFSwipeRecyclerView<NNotification> {
    public Context mContext;
    /**
     * The caller's list reference is kept here, and getItemCount and onBindViewHolder read it
     * directly.
     */
    private List<NNotification> mDataset;
    /**
     * Receives the adapter position of a row once the user confirms deleting it.
     */
    private CallBackWithArgument<Integer> onRemoveNotifyCallBack;
    /**
     * Invoked with false on every bind of a notification row, and also handed to shakeTrashOnOpen
     * for each created row.
     */
    private CallBackWithArgument<Boolean> onAllClearNotifyCallBack;

    public NNotificationRecycleAdapter(Context context, List<NNotification> mDataset, CallBackWithArgument<Integer> onRemoveNotifyCallBack, CallBackWithArgument<Boolean> onAllClearNotifyCallBack) {
        super(mDataset);
        this.mContext = context;
        this.mDataset = mDataset;
        this.onRemoveNotifyCallBack = onRemoveNotifyCallBack;
        this.onAllClearNotifyCallBack = onAllClearNotifyCallBack;
    }

    /**
     * Only the callback given for the YesCancel choice acts. It closes open swipe rows, reports
     * the position to the owner, then closes rows again through the item manager.
     */
    private void notifyDeleteMessage(SwipeLayout swipeLayout, final int position) {

        NDialog.show( BaseActivity.instance.getString(R.string.NotifyDeleteConfirm), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
            @Override
            public void Invoke() {
                closeAllItems();
                onRemoveNotifyCallBack.Invoke(position);
                mItemManger.closeAllItems();
            }
        });


    }

    /**
     * Inflates the notification row from the parent's context. shakeTrashOnOpen is wired here, so
     * it runs once per created holder and not on each bind.
     */
    @Override
    protected RecyclerView.ViewHolder getItemView(LayoutInflater inflater, ViewGroup parent) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_notification_list, parent, false);
        SimpleViewHolder holder = new SimpleViewHolder(view);
        shakeTrashOnOpen(holder.swipeLayout, onAllClearNotifyCallBack);
        return holder;
    }

    /**
     * The AdmobViewHolder constructor starts its own ad request, so one request is made per
     * created ad holder, not per bind.
     */
    @Override
    protected RecyclerView.ViewHolder getAdmobView(LayoutInflater inflater, ViewGroup parent) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_admob_layout, parent, false);
        return new AdmobViewHolder(itemView);
    }

    /**
     * Only notification rows are filled in here. Ad rows need no binding because their ad is
     * requested when the holder is built.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof SimpleViewHolder) {
            final SimpleViewHolder simpleViewHolder = (SimpleViewHolder) holder;
            final NNotification notification = mDataset.get(position);
            onAllClearNotifyCallBack.Invoke(false);

            simpleViewHolder.txtContent.setText(notification.text);
            simpleViewHolder.txtUserName.setText(notification.userName);
            simpleViewHolder.txtDate.setText(notification.date);
            Glide.with(this.mContext).load(notification.photoUrl).into(simpleViewHolder.imgProfile);
            // Both branches set the colour and typeface because holders are recycled. Without the
            // else branch, a row once bound as unread would keep its highlight and bold name for a
            // read item.
            if (notification.isNew) {
                simpleViewHolder.front.setBackgroundColor(mContext.getResources().getColor(R.color.list_not_read_bgcolor));
                simpleViewHolder.txtUserName.setTypeface(null, Typeface.BOLD);
            } else {
                simpleViewHolder.front.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
                simpleViewHolder.txtUserName.setTypeface(null, Typeface.NORMAL);
            }

            // Listeners are created anew on each bind and capture this notification, so a recycled
            // holder always acts on the item it currently shows.
            simpleViewHolder.llGiftContent.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    // When unlocked is true, the lockedMessage is shown and OK opens the purchase
                    // screen. The item is not marked read on this path.
                    if (notification.unlocked) {
                        NDialog.show(notification.lockedMessage, NDialog.DialogTypeMultiOptions.OkeyCancel, new CallBack() {
                            @Override
                            public void Invoke() {
                                BaseActivity.instance.startActivity(NPurchaseActivity.class);
                            }
                        });
                    } else {
                        // Gift notifications open the gift dialog, and every other type opens the
                        // sender's profile with the "userID" extra.
                        if (notification.type == AppParameters.RecordStatusType.gift) {
                            openGift(notification);
                        }else{
                            Intent intent = new Intent(BaseActivity.instance, NProfileActivity.class);
                            intent.putExtra("userID", notification.userID);
                            BaseActivity.instance.startActivity(intent);
                        }
                        // Marks the shared model object read, then redraws the whole list, so the
                        // next bind paints it with the white background and normal typeface.
                        if (notification.isNew) {
                            notification.isNew = false;
                            notifyDataSetChanged();
                        }
                    }

                }
            });
            // Same lock check as the content area, but this path opens the profile even for gift
            // notifications.
            simpleViewHolder.imgProfile.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                    if (notification.unlocked) {
                        NDialog.show(notification.lockedMessage, NDialog.DialogTypeMultiOptions.OkeyCancel, new CallBack() {
                            @Override
                            public void Invoke() {
                                BaseActivity.instance.startActivity(NPurchaseActivity.class);
                            }
                        });
                    } else {
                        Intent intent = new Intent(BaseActivity.instance, NProfileActivity.class);
                        intent.putExtra("userID", notification.userID);
                        BaseActivity.instance.startActivity(intent);
                        if (notification.isNew) {
                            notification.isNew = false;
                            notifyDataSetChanged();
                        }
                    }

                }
            });

            simpleViewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
            // The position captured at bind time is what reaches onRemoveNotifyCallBack after
            // confirmation.
            simpleViewHolder.trash.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    notifyDeleteMessage(simpleViewHolder.swipeLayout, position);
                }
            });


            // Registers this row's swipe layout with the item manager under the position, so the
            // open or closed state follows the position and not the recycled view.
            mItemManger.bindView(simpleViewHolder.itemView, position);
        }else if(holder instanceof AdmobViewHolder){

        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * Every row uses the same id, so the item manager finds the SwipeLayout inside any row by
     * R.id.swipe.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }


    /**
     * Looks up the row's child views once per inflation so binds only set values.
     */
    public static class SimpleViewHolder extends RecyclerView.ViewHolder {
        SwipeLayout swipeLayout;
        public TextView txtUserName;
        public TextView txtContent;
        public TextView txtDate;
        public ImageView imgProfile;
        public ImageView imgType;
        public LinearLayout front;
        public LinearLayout trash;
        public LinearLayout llGiftContent;

        public SimpleViewHolder(View itemView) {
            super(itemView);
            swipeLayout = (SwipeLayout) itemView.findViewById(R.id.swipe);
            txtUserName = (TextView) itemView.findViewById(R.id.txtUserName);
            txtContent = (TextView) itemView.findViewById(R.id.txtContent);
            txtDate = (TextView) itemView.findViewById(R.id.txtDate);
            imgProfile = (ImageView) itemView.findViewById(R.id.imgProfile);
            imgType = (ImageView) itemView.findViewById(R.id.imgType);
            front = (LinearLayout) itemView.findViewById(R.id.front);
            trash = (LinearLayout) itemView.findViewById(R.id.trash);
            llGiftContent = (LinearLayout) itemView.findViewById(R.id.llGiftContent);

            // Makes the whole row clickable. Taps outside the children that have their own
            // listeners do nothing.
            itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {

                }
            });
        }
    }

    /**
     * Holds an ad row. The ad is requested as soon as the holder is constructed.
     */
    public static class AdmobViewHolder extends RecyclerView.ViewHolder {
        View divider;
        AdView adView;
        AdRequest adRequest;

        AdmobViewHolder(View itemView) {
            super(itemView);

            divider = itemView.findViewById(R.id.divider);
            adView = (AdView) itemView.findViewById(R.id.adView);
            // A fresh default request is built for each holder.
            adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);

            adView.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    System.out.println("");
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    System.out.println("");
                }

                @Override
                public void onAdOpened() {
                    System.out.println("");
                }

                @Override
                public void onAdLeftApplication() {
                    System.out.println("");
                }

                @Override
                public void onAdClosed() {
                    System.out.println("");
                }
            });
        }
    }

    /**
     * Shows a full-width gift dialog on AppControl.ActiveActivity. If no gift matches giftID, it
     * returns before show(), so nothing appears. Any exception is passed to AppUtil.printError and
     * no dialog is shown.
     */
    private void openGift(NNotification notification) {
        try {
            final Dialog dialog = new Dialog(AppControl.ActiveActivity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.custom_giftdialog);

            // The window's current attributes are copied first so only width and height change;
            // the dialog spans the screen width and wraps its height.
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
            DBModel.Gift gift = MatDB.getInstance(mContext).getGiftByID(notification.giftID);

            if(gift == null){
                return;
            }

            txtGift.setText(gift.name);
            // For a gift with price 50, the price line reads 50 followed by a space and the coin
            // string.
            txtGiftPrice.setText(gift.price + " " + BaseActivity.instance.getString(R.string.coin));
            txtGiftContent.setText(notification.text);
            // The drawable is looked up by name, so gift id 7 loads the drawable named gift_7.
            imgGift.setImageResource(AppUtil.getDrawableByName(mContext, "gift_" + gift.id));

            // The button only dismisses the dialog.
            btnUpdate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                }
            });

            dialog.show();
        } catch (Exception e) {
            AppUtil.printError(e);
        }
    }
}
