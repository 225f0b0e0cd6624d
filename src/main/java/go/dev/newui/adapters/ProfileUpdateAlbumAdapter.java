/*
 * Shows a profile's NPhoto list as square image cells, each a quarter of the RecyclerView's
 * measured width, loading each URL with Glide. The RecyclerView is captured in
 * onAttachedToRecyclerView and read by each bind. A photo click is forwarded to the caller's
 * AdapterView.OnItemClickListener with only the position filled in.
 */
package go.dev.newui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.lordetra.cheeky.R;

import go.dev.newui.BaseActivity;
import go.dev.newui.models.NPhoto;

import java.util.List;

public class ProfileUpdateAlbumAdapter extends RecyclerView.Adapter<ProfileUpdateAlbumAdapter.PhotoListHolder> {

    /**
     * Set in onAttachedToRecyclerView and read for its width by onBindViewHolder, so binding
     * depends on the adapter having been attached first.
     */
    RecyclerView recyclerView;
    List<NPhoto> photoList;
    AdapterView.OnItemClickListener clickListener;

    public ProfileUpdateAlbumAdapter(List<NPhoto> photoList, AdapterView.OnItemClickListener clickListener) {
        this.photoList = photoList;
        this.clickListener = clickListener;
    }

    @Override
    public PhotoListHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Inflated with no parent, so the XML root's layout params are not applied, and the bind
        // sizes the image itself.
        return new PhotoListHolder(LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.row_update_profile_photo, null));
    }

    @Override
    public void onBindViewHolder(PhotoListHolder albumListHolder, final int position) {
        NPhoto photo = photoList.get(position);
        // A quarter of the list's measured width: 1080 px gives 270 px square cells, and before
        // measurement this is 0.
        float width = recyclerView.getMeasuredWidth() / 4f;
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams((int)width, (int)width);
        albumListHolder.imgPhoto.setLayoutParams(layoutParams);
        if (position + 1 != 0) {
            albumListHolder.imgPhoto.setPadding(0, 0, 10, 10);
        }
        Glide.with(BaseActivity.instance).load(photo.url).into(albumListHolder.imgPhoto);
        albumListHolder.imgPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Parent and view are passed as null and the id as 0, so the listener can rely
                // only on the position.
                clickListener.onItemClick(null, null, position, 0);
            }
        });
    }

    @Override
    public int getItemCount() {
        return photoList.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    public class PhotoListHolder extends RecyclerView.ViewHolder {
        public ImageView imgPhoto;

        public PhotoListHolder(View v) {
            super(v);
            imgPhoto = (ImageView) v.findViewById(R.id.imgProfile);
        }
    }
}
