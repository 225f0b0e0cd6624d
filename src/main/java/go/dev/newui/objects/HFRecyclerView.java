/*
 * Abstract RecyclerView adapter that decides per position whether a row is a normal item or a
 * native ad slot. Subclasses build both kinds of holder, and items are read from the list that is
 * passed in.
 */
package go.dev.newui.objects;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import go.dev.newui.models.NUser;

import java.util.List;

public abstract class HFRecyclerView <T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private List<T> data;
    private static final int TYPE_ITEM = 0;
    private static final int TYPE_NATIVE_AD = 1;

    public HFRecyclerView(List<T> data){
        this.data = data;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_ITEM:
                viewHolder = getItemView(inflater, parent);
                break;
            case TYPE_NATIVE_AD:
                viewHolder = getNativeAdView(inflater, parent);
                break;
            default:
                // getItemViewType only produces 0 or 1, so this throws only if a subclass
                // overrides it with another type.
                throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
        return viewHolder;
    }

    protected abstract RecyclerView.ViewHolder getItemView(LayoutInflater inflater, ViewGroup parent);
    protected abstract RecyclerView.ViewHolder getNativeAdView(LayoutInflater inflater, ViewGroup parent);

    @Override
    public int getItemCount() {
        // Uses the live size of the caller's list; changes to that list must be followed by the
        // usual notify calls.
        return data.size();
    }

    @Override
    public int getItemViewType(int position) {

        // Every element is cast to NUser, whatever T is, so the list must hold NUser items with
        // non-null names. A user named exactly "adplace" marks an ad slot.
        if (((NUser)data.get(position)).name.equals("adplace"))
            return TYPE_NATIVE_AD;

        return TYPE_ITEM;

    }

    protected T getItem(int position){
        return data.get(position);
    }
}
