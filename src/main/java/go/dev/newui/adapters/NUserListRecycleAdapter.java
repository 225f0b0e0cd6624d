/*
 * Binds a list of NUser records to cards in a RecyclerView, one row_nuser_list row per entry.
 * onCreateViewHolder inflates a card and ViewHolder caches its child views. onBindViewHolder then
 * copies a user's text, picks button icons from the user's flags and status values, and wires
 * click listeners. Like, favorite and notify-me clicks report the bound row position through the
 * caller's callbacks, and gift and card clicks report the user id. Message, camera and microphone
 * clicks act directly through BaseActivity.instance.
 */
package go.dev.newui.adapters;

import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.lordetra.cheeky.R;

import go.dev.newui.BaseActivity;
import go.dev.newui.NMessageActivity;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.models.NMessageSession;
import go.dev.newui.models.NUser;
import go.dev.newui.objects.NLiveLayout;
import go.dev.newui.utility.AppUtil;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class NUserListRecycleAdapter extends RecyclerView.Adapter<NUserListRecycleAdapter.ViewHolder> {

    /**
     * Held by reference, not copied: getItemCount and every bind read the caller's current list.
     */
    List<NUser> userList;
    /**
     * The position-based callbacks (like, favorite, notify-me) receive the row index, while the
     * id-based ones (profile, gift) receive user.id.
     */
    CallBackWithArgument<Integer> onLikeCallBack;
    CallBackWithArgument<Integer> onFavoriteCallBack;
    CallBackWithArgument<String> onClickUserProfile;
    CallBackWithArgument<String> onClickToGift;
    CallBackWithArgument<Integer> onNotifyMeCallBack;

    /**
     * Parameter order differs from field order: the profile-click callback comes second, ahead of
     * the like callback, and callers must pass them in that order.
     */
    public NUserListRecycleAdapter(List<NUser> userList, CallBackWithArgument<String> onClickUserProfile,
                                   CallBackWithArgument<Integer> onLikeCallBack, CallBackWithArgument<Integer> onFavoriteCallBack,
                                   CallBackWithArgument<String> onClickToGift, CallBackWithArgument<Integer> onNotifyMeCallBack)
    {
        this.userList = userList;
        this.onLikeCallBack = onLikeCallBack;
        this.onFavoriteCallBack = onFavoriteCallBack;
        this.onClickUserProfile = onClickUserProfile;
        this.onClickToGift = onClickToGift;
        this.onNotifyMeCallBack = onNotifyMeCallBack;
    }

    @Override
    public NUserListRecycleAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; passing the parent
        // still lets the row's XML layout params apply.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_nuser_list, parent, false);
        return new NUserListRecycleAdapter.ViewHolder(v);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{

        public CardView cardView;
        public ImageView imgProfile;
        public CheckBox checkNotifyMe;
        public TextView txtName;
        public TextView txtAge;
        public TextView txtLocation;
        public ImageButton btnGift;
        public ImageButton btnFavorite;
        public ImageButton btnLike;
        public ImageButton btnMessage;
        public ImageButton btnMicrophone;
        public ImageButton btnCamera;
        public LinearLayout layoutLocation;
        public NLiveLayout liveLayout;

        /**
         * Looks up every child view once, so binds do not repeat findViewById.
         */
        public ViewHolder(View v){
            super(v);
            cardView = (CardView) v.findViewById(R.id.card_view);
            imgProfile = (ImageView) v.findViewById(R.id.imgProfile);
            checkNotifyMe = (CheckBox) v.findViewById(R.id.checkNotifyMe);
            txtName = (TextView) v.findViewById(R.id.txtName);
            txtAge = (TextView) v.findViewById(R.id.txtAge);
            txtLocation = (TextView) v.findViewById(R.id.txtLocation);
            btnGift = (ImageButton) v.findViewById(R.id.btnGift);
            btnFavorite = (ImageButton) v.findViewById(R.id.btnFavorite);
            btnLike = (ImageButton) v.findViewById(R.id.btnLike);
            btnMessage = (ImageButton) v.findViewById(R.id.btnMessage);
            btnMicrophone = (ImageButton) v.findViewById(R.id.btnMicrophone);
            btnCamera = (ImageButton) v.findViewById(R.id.btnCamera);
            layoutLocation = (LinearLayout) v.findViewById(R.id.layoutLocation);
            liveLayout = (NLiveLayout) v.findViewById(R.id.liveLayout);
            // The photo starts empty until a bind's Glide load fills it, and zero elevation gives
            // the card a flat look.
            imgProfile.setImageBitmap(null);
            cardView.setCardElevation(0);
        }
    }

    @Override
    public void onBindViewHolder(final NUserListRecycleAdapter.ViewHolder holder, final int position) {
        // Skips binding when the position is past the list end or the entry is null, and a reused
        // holder then keeps whatever its previous bind set.
        if(position < userList.size() && userList.get(position) != null){
            final NUser user = userList.get(position);
            holder.txtName.setText(user.name);
            holder.txtAge.setText(user.age);
            holder.txtLocation.setText(user.location);
            // Hides the location row for an empty value and for the literal text "null": location
            // "null" gives GONE, while "Berlin" gives VISIBLE.
            if(StringUtils.isEmpty(user.location) || user.location.equals("null")) {
                holder.layoutLocation.setVisibility(View.GONE);
            }else{
                holder.layoutLocation.setVisibility(View.VISIBLE);
            }
            // Every flag or status branch below sets an icon, so a reused holder never keeps a
            // previous user's icon.
            if(user.isMessageOpen) {
                holder.btnMessage.setImageResource(R.mipmap.ic_message_full);
            }
            else {
                holder.btnMessage.setImageResource(R.mipmap.ic_message_off);
            }
            // Only online and offline have their own icons; any other status value, busy included,
            // gets the busy icon.
            if(user.cameraStatus == NUser.LiveStatus.online) {
                holder.btnCamera.setImageResource(R.mipmap.ic_camera);
            }
            else if(user.cameraStatus == NUser.LiveStatus.offline) {
                holder.btnCamera.setImageResource(R.mipmap.ic_camera_off);
            }
            else {
                holder.btnCamera.setImageResource(R.mipmap.ic_camera_busy);
            }

            if(user.microphoneStatus == NUser.LiveStatus.online) {
                holder.btnMicrophone.setImageResource(R.mipmap.ic_microphone);
            }
            else if(user.microphoneStatus == NUser.LiveStatus.offline) {
                holder.btnMicrophone.setImageResource(R.mipmap.ic_microphone_off);
            }
            else {
                holder.btnMicrophone.setImageResource(R.mipmap.ic_microphone_busy);
            }

            if(user.isFavorite) {
                holder.btnFavorite.setImageResource(R.mipmap.ic_favorite_full);
            }
            else {
                holder.btnFavorite.setImageResource(R.mipmap.ic_favorite);
            }

            if(user.isLike) {
                holder.btnLike.setImageResource(R.mipmap.ic_like_full);
            }
            else {
                holder.btnLike.setImageResource(R.mipmap.ic_like);
            }

            // Listeners are replaced on each bind and capture this bind's user and position, so a
            // click reports the row as it was last bound.
            holder.btnLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The like callback fires only for a user not yet liked; a liked user's button
                    // ignores clicks, so this path never unlikes.
                    if(!user.isLike) {
                        onLikeCallBack.Invoke(position);
                    }
                }
            });

            holder.btnMessage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens the chat screen only while messaging is open for this user. It passes
                    // a Serializable NMessageSession holding the user's id, name and photo URL
                    // under the key "message_session".
                    if(user.isMessageOpen) {
                        NMessageSession session = new NMessageSession();
                        session.userID = user.id;
                        session.userName = user.name;
                        session.photoUrl = user.photoUrl;
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("message_session", session);
                        BaseActivity.instance.startActivity(NMessageActivity.class, bundle);
                    }
                }
            });

            holder.btnFavorite.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the position whatever the current isFavorite value is; the callback
                    // decides what to do with it.
                    onFavoriteCallBack.Invoke(position);
                }
            });

            holder.btnGift.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickToGift.Invoke(user.id);
                }
            });

            // A click anywhere on the card opens the profile through the callback, keyed by user
            // id rather than position.
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickUserProfile.Invoke(user.id);
                }
            });
            holder.btnCamera.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Camera and microphone start a call through BaseActivity.instance with type
                    // "video" or "voice", whatever their icons show.
                    BaseActivity.instance.callToUser(user,"video");
                }
            });
            holder.btnMicrophone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    BaseActivity.instance.callToUser(user,"voice");
                }
            });

            holder.checkNotifyMe.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The notify-me callback is optional here; when it is null the checkbox still
                    // toggles on screen, but nothing is reported.
                    if(onNotifyMeCallBack != null) {
                        onNotifyMeCallBack.Invoke(position);
                    }
                }
            });

            // Offline users get the notify-me checkbox, set from isNotifyMe, in place of the live
            // indicator. Any other status hides the checkbox and hands the status to NLiveLayout.
            if(user.liveStatus == NUser.LiveStatus.offline){
                holder.liveLayout.setVisibility(View.GONE);
                holder.checkNotifyMe.setVisibility(View.VISIBLE);
                holder.checkNotifyMe.setChecked(user.isNotifyMe);
            }
            else{
                holder.checkNotifyMe.setVisibility(View.GONE);
                holder.liveLayout.setVisibility(View.VISIBLE);
                holder.liveLayout.setLiveStatus(user.liveStatus);
            }

            // Any exception from the Glide load is logged through AppUtil.printError and the bind
            // still completes, with the image view keeping its earlier content.
            try {
                Glide.with(BaseActivity.instance).load(user.photoUrl).into(holder.imgProfile);
            }
            catch (Exception ex){
                AppUtil.printError(ex);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Null entries are counted too; those rows bind as no-ops under the guard in
        // onBindViewHolder.
        return this.userList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
