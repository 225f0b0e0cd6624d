/*
 * Binds NUser records to compact cards in a list built on HFRecyclerView, which is given the user
 * list and two holder factories: getItemView for user rows and getNativeAdView for AdMob banner
 * rows. onBindViewHolder first reports each bound position to the OnChangeUserListener. It then
 * leaves banner holders alone and fills user holders with name and age, a status icon, button
 * icons and click handlers. Like, favorite and notify-me clicks report the row position, and
 * profile and gift clicks report user.id. Message and camera clicks act through
 * BaseActivity.instance, and addOnChangeUserListener must run before the first bind.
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
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.lordetra.cheeky.R;

import go.dev.newui.BaseActivity;
import go.dev.newui.NMessageActivity;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.models.NMessageSession;
import go.dev.newui.models.NUser;
import go.dev.newui.objects.HFRecyclerView;

import java.util.List;

public class NUserListRecycleAdapter2 extends HFRecyclerView<NUser> {

    List<NUser> userList;
    CallBackWithArgument<Integer> onLikeCallBack;
    CallBackWithArgument<Integer> onFavoriteCallBack;
    CallBackWithArgument<String> onClickUserProfile;
    CallBackWithArgument<String> onClickToGift;
    CallBackWithArgument<Integer> onNotifyMeCallBack;
    /**
     * Set only through addOnChangeUserListener and called without a check from onBindViewHolder,
     * so it must be set before any binding.
     */
    OnChangeUserListener onChangeUserListener;

    /**
     * Parameter order matches NUserListRecycleAdapter, with the profile callback second. The list
     * goes to the base class and is also kept here for binding and counting.
     */
    public NUserListRecycleAdapter2(List<NUser> userList, CallBackWithArgument<String> onClickUserProfile,
                                    CallBackWithArgument<Integer> onLikeCallBack, CallBackWithArgument<Integer> onFavoriteCallBack,
                                    CallBackWithArgument<String> onClickToGift, CallBackWithArgument<Integer> onNotifyMeCallBack)
    {
        super(userList);
        this.userList = userList;
        this.onLikeCallBack = onLikeCallBack;
        this.onFavoriteCallBack = onFavoriteCallBack;
        this.onClickUserProfile = onClickUserProfile;
        this.onClickToGift = onClickToGift;
        this.onNotifyMeCallBack = onNotifyMeCallBack;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder{

        public CardView cardView;
        public ImageView imgProfile;
        public TextView txtName;
        public ImageButton btnLike;
        public ImageButton btnCamera;
        public ImageButton btnMessage;
        public ImageButton btnFavorite;
        public ImageButton btnGift;
        public View layoutNotifyMe;
        public CheckBox checkNotifyMe;
        public ImageView liveLayout;

        public ViewHolder(View v){
            super(v);
            cardView = (CardView) v.findViewById(R.id.card_view);
            imgProfile = (ImageView) v.findViewById(R.id.imgProfile);
            txtName = (TextView) v.findViewById(R.id.txtName);
            liveLayout = (ImageView) v.findViewById(R.id.liveLayout);
            layoutNotifyMe = v.findViewById(R.id.layoutNotifyMe);
            btnLike = (ImageButton) v.findViewById(R.id.btnLike);
            btnCamera = (ImageButton) v.findViewById(R.id.btnCamera);
            btnMessage = (ImageButton) v.findViewById(R.id.btnMessage);
            btnFavorite = (ImageButton) v.findViewById(R.id.btnFavorite);
            btnGift = (ImageButton) v.findViewById(R.id.btnGift);
            checkNotifyMe = (CheckBox) v.findViewById(R.id.checkNotifyMe);
            imgProfile.setImageBitmap(null);
            // RecyclerView will not put these user holders back into its pool for reuse at other
            // positions.
            setIsRecyclable(false);
        }
    }
    /**
     * Banner row holder: it builds an AdRequest and starts loading the banner as soon as it is
     * constructed, so each new holder issues its own request, and binding does nothing more with
     * it.
     */
    public static class ViewHolderNativeAd extends RecyclerView.ViewHolder{

        AdView adView;
        AdRequest adRequest;
        public ViewHolderNativeAd(View itemView){
            super(itemView);
            adView = (AdView) itemView.findViewById(R.id.adView);
            // Load an ad into the AdMob banner view.
            adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
        }
    }

    @Override
    protected ViewHolder getItemView(LayoutInflater inflater, ViewGroup viewGroup) {
        // Inflates through the parent's context and does not use the inflater argument;
        // attachToRoot is false because RecyclerView attaches the row.
        View rowItem = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.row_nuser_list2, viewGroup, false);
        return new ViewHolder(rowItem);
    }

    @Override
    protected ViewHolderNativeAd getNativeAdView(LayoutInflater inflater, ViewGroup viewGroup) {
        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.list_admob_rectangle_layout, viewGroup, false);
        return new ViewHolderNativeAd(v);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        // Fires for banner and user rows alike, before the type check, with the raw adapter
        // position.
        onChangeUserListener.onUserChanged(position);
        // Banner holders need no binding, and every other holder is cast to the user ViewHolder,
        // so getItemView's holder must be the only other type.
        if(!(holder instanceof ViewHolderNativeAd)) {
            final ViewHolder viewHolder = (ViewHolder) holder;
            // The position is used directly as the userList index, and out-of-range positions and
            // null entries are skipped.
            if (position < userList.size() && userList.get(position) != null) {
                final NUser user = userList.get(position);
                // Name and age share one text view: name "Sam" with age 24 shows as "Sam, 24".
                viewHolder.txtName.setText(user.name + ", " + user.age);

                viewHolder.cardView.setOnClickListener((view) -> onClickUserProfile.Invoke(user.id));

                // Hidden by default and shown again only in the camera-offline branch below, so
                // the notify-me row follows the camera status, not liveStatus.
                viewHolder.layoutNotifyMe.setVisibility(View.GONE);

                // Three status icons: online, busy, and any other value shown as offline.
                if(user.liveStatus == NUser.LiveStatus.online){
                    viewHolder.liveLayout.setImageResource(R.mipmap.ic_list_online);
                } else if(user.liveStatus == NUser.LiveStatus.busy){
                    viewHolder.liveLayout.setImageResource(R.mipmap.ic_list_busy);
                } else {
                    viewHolder.liveLayout.setImageResource(R.mipmap.ic_list_offline);
                }

                if(user.cameraStatus == NUser.LiveStatus.online) {
                    viewHolder.btnCamera.setImageResource(R.mipmap.ic_camera);
                }
                else if(user.cameraStatus == NUser.LiveStatus.offline) {
                    // An offline camera also reveals the notify-me row, with its checkbox set from
                    // isNotifyMe.
                    viewHolder.layoutNotifyMe.setVisibility(View.VISIBLE);
                    viewHolder.checkNotifyMe.setChecked(user.isNotifyMe);
                    viewHolder.btnCamera.setImageResource(R.mipmap.ic_camera_off);
                }
                else {
                    viewHolder.btnCamera.setImageResource(R.mipmap.ic_camera_busy);
                }

                if (user.isFavorite) {
                    viewHolder.btnFavorite.setImageResource(R.mipmap.ic_list_fav_active);
                } else {
                    viewHolder.btnFavorite.setImageResource(R.mipmap.ic_list_fav_empty);
                }
                // Favorite clicks always report the position, while like clicks report it only
                // while the user is not yet liked.
                viewHolder.btnFavorite.setOnClickListener((view) ->  onFavoriteCallBack.Invoke(position));

                if (user.isLike) {
                    viewHolder.btnLike.setImageResource(R.mipmap.ic_like_full);
                } else {
                    viewHolder.btnLike.setImageResource(R.mipmap.ic_like);
                }

                viewHolder.btnLike.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!user.isLike) {
                            onLikeCallBack.Invoke(position);
                        }
                    }
                });

                if (user.isMessageOpen) {
                    viewHolder.btnMessage.setImageResource(R.mipmap.ic_message_full);
                } else {
                    viewHolder.btnMessage.setImageResource(R.mipmap.ic_message_off);
                }

                // The camera button starts a "video" call through BaseActivity.instance whatever
                // its icon shows; this card has no microphone button.
                viewHolder.btnCamera.setOnClickListener((view) -> BaseActivity.instance.callToUser(user,"video"));
                viewHolder.btnGift.setOnClickListener((view) -> onClickToGift.Invoke(user.id));

                // Invoked without a null check, so a non-null onNotifyMeCallBack is required
                // whenever the checkbox can be clicked.
                viewHolder.checkNotifyMe.setOnClickListener((view) -> onNotifyMeCallBack.Invoke(position));

                // Opens the chat screen only while messaging is open, passing a NMessageSession
                // with id, name and photo URL under "message_session".
                viewHolder.btnMessage.setOnClickListener((view) -> {
                    if (user.isMessageOpen) {
                        NMessageSession session = new NMessageSession();
                        session.userID = user.id;
                        session.userName = user.name;
                        session.photoUrl = user.photoUrl;
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("message_session", session);
                        BaseActivity.instance.startActivity(NMessageActivity.class, bundle);
                    }
                });

                // thumbnail(0.1f) makes Glide show a tenth-size version of the image while the
                // full image loads.
                Glide.with(BaseActivity.instance).load(user.photoUrl)
                        .thumbnail(0.1f)
                        .into(viewHolder.imgProfile);
            }
        }
    }

    @Override
    public int getItemCount() {
        // The count is userList's size alone; this method adds no rows for banners.
        return this.userList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }

    /**
     * Replaces any earlier listener, since only one is held.
     */
    public void addOnChangeUserListener(OnChangeUserListener onChangeUserListener){
        this.onChangeUserListener = onChangeUserListener;
    }

    /**
     * Receives each position as it is bound, banner rows included.
     */
    public interface OnChangeUserListener{
        void onUserChanged(int position);
    }
}
