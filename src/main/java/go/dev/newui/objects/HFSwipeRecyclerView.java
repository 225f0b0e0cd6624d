/*
 * Abstract swipe adapter from the daimajia swipe library that renders a list of notifications or
 * message sessions. Rows whose userName is "adplace" become AdMob rows and all others become plain
 * rows. Subclasses build both kinds of holder, and shakeTrashOnOpen hooks a listener to a row that
 * reports the open and shakes its trash icon.
 */
package go.dev.newui.objects;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.daimajia.swipe.SimpleSwipeListener;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.lordetra.cheeky.R;

import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.models.NMessageSession;
import go.dev.newui.models.NNotification;

import java.util.List;

public abstract class HFSwipeRecyclerView <T> extends RecyclerSwipeAdapter<RecyclerView.ViewHolder> {

    private List<T> data;

    private static final int TYPE_ITEM = 0;
    private static final int TYPE_FACEBOOK = 1;
    private static final int TYPE_ADMOB = 2;

    public HFSwipeRecyclerView(List<T> data){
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
            case TYPE_ADMOB:
                viewHolder = getAdmobView(inflater, parent);
                break;
            default:
                // getItemViewType only returns 0 or 2, so this throws only if a subclass returns
                // another type.
                throw new RuntimeException("there is no type that matches the type " + viewType + " + make sure your using types correctly");
        }
        return viewHolder;
    }

    protected abstract RecyclerView.ViewHolder getItemView(LayoutInflater inflater, ViewGroup parent);
    protected abstract RecyclerView.ViewHolder getAdmobView(LayoutInflater inflater, ViewGroup parent);

    /**
     * Opening the row reports true to onOpen and shakes its trash icon for 500 ms after a 100 ms
     * delay. Called once for each new holder, as a holder is bound again and again.
     */
    protected static void shakeTrashOnOpen(SwipeLayout row, final CallBackWithArgument<Boolean> onOpen) {
        // The listener is added rather than replaced, so hooking the same row twice would report
        // and shake twice on each open.
        row.addSwipeListener(new SimpleSwipeListener() {
            @Override
            public void onOpen(SwipeLayout layout) {
                onOpen.Invoke(true);
                YoYo.with(Techniques.Tada)
                        .duration(500)
                        .delay(100)
                        .playOn(layout.findViewById(R.id.trashIcon));
            }
        });
    }

    @Override
    public int getItemCount() {
        // Counts the caller's live list, ad placeholders included.
        return data.size();
    }



    @Override
    public int getItemViewType(int position) {


        // Stays "" for elements of any other type, which then count as plain items.
        String userName = "";

        // Items are either notifications or message sessions; anything else counts as a plain item
        try {
            // The cast fails for an NMessageSession, for example, and the next cast is tried.
            // userName must be non-null, because the equals check below runs outside the try.
            userName = ((NNotification) data.get(position)).userName;
        } catch (Exception e) {
            try {
                userName = ((NMessageSession) data.get(position)).userName;
            }
            catch (Exception exx) {
                userName = "";
            }
        }

        // The match is exact and case-sensitive.
        if (userName.equals("adplace"))
            return TYPE_ADMOB;

        return TYPE_ITEM;

    }

    protected T getItem(int position){
        return data.get(position);
    }
}
