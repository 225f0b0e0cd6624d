/*
 * Lists message sessions in a swipeable RecyclerView built on HFSwipeRecyclerView, which calls
 * getItemView for session rows and getAdmobView for AdMob banner rows. Binding a session row shows
 * its name, text, date, photo and direction, and styles unread sessions. Touching the row opens
 * NMessageActivity with the session in a Bundle. Swiping reveals a trash button whose confirmed
 * dialog closes the open swipe rows and passes the position to the owner's removal callback. The
 * adapter never removes items itself; the owner changes the shared list and refreshes.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lordetra.cheeky.R;

import go.dev.newui.BaseActivity;
import go.dev.newui.NMessageActivity;
import go.dev.newui.callback.CallBack;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.models.NMessageSession;
import go.dev.newui.objects.HFSwipeRecyclerView;
import go.dev.newui.objects.NDialog;

import java.util.List;

public class NMessageRecycleAdapter extends HFSwipeRecyclerView<NMessageSession> {

    public Context mContext;
    /**
     * The same list is given to the superclass, so a change the owner makes to it is seen by both.
     */
    private List<NMessageSession> mDataset;
    /**
     * Receives the bound position of a session whose deletion the user confirmed; the owner does
     * the actual removal.
     */
    private CallBackWithArgument<Integer> onRemoveMessageCallBack;
    /**
     * Called with false on every session-row bind and also handed to shakeTrashOnOpen for each new
     * session row.
     */
    private CallBackWithArgument<Boolean> onAllClearMessageCallBack;

    public NMessageRecycleAdapter(Context context, List<NMessageSession> objects, CallBackWithArgument<Integer> onRemove, CallBackWithArgument<Boolean> onAllClear) {
        super(objects);
        mContext = context;
        mDataset = objects;
        this.onRemoveMessageCallBack = onRemove;
        this.onAllClearMessageCallBack = onAllClear;
    }

    /**
     * The ad is requested once, when the holder is built; onBindViewHolder does nothing for these
     * rows, so a recycled ad row keeps the ad it already loaded.
     */
    public static class AdmobViewHolder extends RecyclerView.ViewHolder {
        View divider;
        AdView adView;
        AdRequest adRequest;

        /**
         * The layout must contain an AdView with id adView, because loadAd is called on it
         * straight away.
         */
        AdmobViewHolder(View view) {
            super(view);
            divider = view.findViewById(R.id.divider);
            adView = (AdView) view.findViewById(R.id.adView);
            adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    public static class SimpleViewHolder extends RecyclerView.ViewHolder {

        public SwipeLayout swipeLayout;
        public LinearLayout llSelect, trash;
        public TextView txtUserName, txtContent, txtDateTime;
        public ImageView imgProfile;
        public ImageView imgType;

        /**
         * These lookups run once per inflated row, and each later bind only reuses the stored
         * views.
         */
        public SimpleViewHolder(View convertView) {
            super(convertView);
            swipeLayout = (SwipeLayout) convertView.findViewById(R.id.swipe);
            llSelect = (LinearLayout) convertView.findViewById(R.id.front);
            txtUserName = (TextView) convertView.findViewById(R.id.txtUserName);
            txtContent = (TextView) convertView.findViewById(R.id.txtContent);
            txtDateTime = (TextView) convertView.findViewById(R.id.txtDateTime);
            imgProfile = (ImageView) convertView.findViewById(R.id.imgItemProfile);
            imgType = (ImageView) convertView.findViewById(R.id.imgType);
            trash = (LinearLayout) convertView.findViewById(R.id.trash);

        }
    }

    @Override
    protected RecyclerView.ViewHolder getItemView(LayoutInflater inflater, ViewGroup parent) {
        // The row is inflated with the parent's context, and the supplied inflater is not used.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_mymessage, parent, false);
        SimpleViewHolder holder = new SimpleViewHolder(v);
        // The trash behaviour is attached once per created holder, not on every bind.
        shakeTrashOnOpen(holder.swipeLayout, onAllClearMessageCallBack);
        return holder;
    }

    @Override
    protected RecyclerView.ViewHolder getAdmobView(LayoutInflater inflater, ViewGroup parent) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.message_list_admob_layout, parent, false);
        return new AdmobViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof SimpleViewHolder) {
            final SimpleViewHolder simpleViewHolder = (SimpleViewHolder) holder;
            // The adapter position is used directly as the list index.
            final NMessageSession session = mDataset.get(position);

            onAllClearMessageCallBack.Invoke(false);

            simpleViewHolder.txtContent.setText(session.content);
            simpleViewHolder.txtUserName.setText(session.userName);
            simpleViewHolder.txtDateTime.setText(session.date);

            Glide.with(mContext).load(session.photoUrl).into(simpleViewHolder.imgProfile);


            // Both the background and the typeface are set in each branch, because a recycled row
            // may still carry the unread styling of an earlier session.
            if (session.isNew) {
                simpleViewHolder.llSelect.setBackgroundColor(mContext.getResources().getColor(R.color.list_not_read_bgcolor));
                simpleViewHolder.txtUserName.setTypeface(null, Typeface.BOLD);
            } else {
                simpleViewHolder.llSelect.setBackgroundColor(mContext.getResources().getColor(android.R.color.white));
                simpleViewHolder.txtUserName.setTypeface(null, Typeface.NORMAL);
            }


            //type - true: IN, false: OUT
            if (session.type) simpleViewHolder.imgType.setImageResource(R.mipmap.ic_record_income);
            else simpleViewHolder.imgType.setImageResource(R.mipmap.ic_record_outcome);

            // A session opens on ACTION_UP of any touch sequence on the front view, and returning
            // true consumes every touch event there, the initial down included.
            simpleViewHolder.llSelect.setOnTouchListener((v, event) -> {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("message_session", session);
                    // Uses BaseActivity's startActivity overload that takes a class and a Bundle;
                    // NMessageSession has to be Serializable to fit into that Bundle.
                    BaseActivity.instance.startActivity(NMessageActivity.class, bundle);
                }
                return true;
            });

            // In LayDown mode the trash view stays still underneath while the front view slides
            // away from it.
            simpleViewHolder.swipeLayout.setShowMode(SwipeLayout.ShowMode.LayDown);
    
            // The position is captured when the row is bound, and that is the value later passed
            // to the removal callback.
            simpleViewHolder.trash.setOnClickListener(v -> notifyDeleteMessage(simpleViewHolder.swipeLayout, position));

            // The swipe library's item manager records this row's open or closed state by
            // position, so a recycled row does not keep another row's swipe state.
            mItemManger.bindView(simpleViewHolder.itemView, position);

        } else if (holder instanceof AdmobViewHolder) {
        }

    }

    /**
     * Counts only the session list, so the count is the number of sessions and includes no extra
     * ad rows.
     */
    @Override
    public int getItemCount() {
        return mDataset.size();
    }

    /**
     * The removal runs only inside the CallBack given to NDialog, that is, when the user picks the
     * confirming option of the Yes/Cancel dialog.
     */
    private void notifyDeleteMessage(SwipeLayout swipeLayout, int pos) {
        NDialog.show(BaseActivity.instance.getString(R.string.NotifyDeleteConfirm), NDialog.DialogTypeMultiOptions.YesCancel, new CallBack() {
            @Override
            public void Invoke() {
                // Open rows are closed before the owner is told to remove the session and closed
                // again through the item manager afterwards, so no swipe layout is left open once
                // the list changes.
                NMessageRecycleAdapter.this.closeAllItems();
                onRemoveMessageCallBack.Invoke(pos);
                mItemManger.closeAllItems();
            }
        });
    }

    /**
     * Every row uses the same SwipeLayout id, and it must match the id looked up in
     * SimpleViewHolder.
     */
    @Override
    public int getSwipeLayoutResourceId(int position) {
        return R.id.swipe;
    }

}
