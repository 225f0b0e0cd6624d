/*
 * Shows ItemPack images in a RecyclerView. Each row inflates the given layout and sizes its
 * imgItem view to a square of the size passed to setSize. It then loads the pack's image URL with
 * Glide and reports the pack's id to the supplied callback when the image is tapped. The adapter
 * reads the caller's list directly, so the item count and the bound data follow whatever that list
 * holds at bind time.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.lordetra.cheeky.R;

import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.models.ItemPack;
import go.dev.newui.objects.NUserData;

import java.util.List;

public class PurchaseListAdapter extends RecyclerView.Adapter<PurchaseListAdapter.MyViewHolder> {

    Context context;
    int resource, parentHeight;
    private List<ItemPack> objects;
    /**
     * Side length in pixels applied to every image; stays 0 until setSize is called, and with 0
     * the images take no space.
     */
    private int size;

    CallBackWithArgument<String> callBackWithArgument;
    private final boolean isSubscription;

    public PurchaseListAdapter(Context context, int resource, List<ItemPack> objects, int parentHeight,
                               CallBackWithArgument<String> callBackWithArgument) {
        this.context = context;
        this.objects = objects;
        this.resource = resource;
        this.parentHeight = parentHeight;
        this.callBackWithArgument = callBackWithArgument;
        // Read once at construction from the shared user data, so later changes to the
        // subscription state are not seen by this adapter.
        this.isSubscription =  NUserData.getInstance().getFinance().isSubscription();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; parent is still
        // passed so the row's root gets proper layout params.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(resource, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // The cast requires imgItem to sit directly inside a LinearLayout in the row layout; any
        // other parent throws ClassCastException here.
        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) holder.imgItem.getLayoutParams();
        // Width and height both take size, so every image is drawn square, e.g. size 240 gives a
        // 240 by 240 pixel image.
        param.width = size;
        param.height = size;

        holder.imgItem.setLayoutParams(param);

        String url = objects.get(position).getImageUrl();
        Glide.with(context)
                .load(url)
                .into(holder.imgItem);
        // Tapping the image passes that pack's id string to the callback.
        holder.imgItem.setOnClickListener(v -> callBackWithArgument.Invoke(objects.get(position).getId()));
    }

    /**
     * Does not notify the adapter, so it only affects rows bound afterwards; call it before the
     * list is laid out or refresh the adapter after.
     */
    public void setSize(int size) {
        this.size = size;
    }

    @Override
    public int getItemCount() {
        return objects.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView imgItem;

        public MyViewHolder(View v) {
            super(v);
            imgItem = v.findViewById(R.id.imgItem);
        }

    }
}
