/*
 * Shows ItemPack images through an ArrayAdapter for list-style views. Each getView call inflates a
 * fresh row and sets the image height from imageHeight. It then loads the image URL with Glide and
 * sends the pack's id to the callback when the image is tapped.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.bumptech.glide.Glide;
import com.lordetra.cheeky.R;

import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.models.ItemPack;

import java.util.List;

public class PurchaseListAdapterEski extends ArrayAdapter<ItemPack> {

    int resource, parentHeight;
    /**
     * Height in pixels for every image; 0 until setImageHeight is called.
     */
    private int imageHeight;

    CallBackWithArgument<String> callBackWithArgument;

    public PurchaseListAdapterEski(Context mcontext, int resource, List<ItemPack> list, int parentHeight,
                                   CallBackWithArgument<String> callBackWithArgument) {
        super(mcontext, resource, list);
        this.resource = resource;
        this.parentHeight = parentHeight;
        this.callBackWithArgument = callBackWithArgument;
        imageHeight = 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A new row is inflated on every call and the recycled convertView is discarded, so no
        // image or listener from an earlier row carries over.
        convertView = layoutInflater.inflate(resource, parent, false);

        ImageView imgItem = convertView.findViewById(R.id.imgItem);

        LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) imgItem.getLayoutParams();
        // Only the height is set; the width stays as the row layout defines it.
        param.height = imageHeight;
        imgItem.setLayoutParams(param);

        String url = getItem(position).getImageUrl();
        Glide.with(getContext()).load(url).into(imgItem);
        imgItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBackWithArgument.Invoke(getItem(position).getId());
            }
        });
        return convertView;
    }

    /**
     * Applies only to rows built after this call, since the adapter is not notified.
     */
    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }
}
