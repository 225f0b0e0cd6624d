/*
 * Shows one page of the gift picker as a grid and reports which gift is tapped. The owner must
 * call setFragment with the gift list and a callback before the view is created. Each tap reads
 * the gift back from the grid's adapter and passes it to that callback.
 */
package go.dev.newui.fragments.slider;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.lordetra.cheeky.R;

import go.dev.newui.adapters.NGiftAdapter;
import go.dev.newui.callback.CallBackWithArgument;
import go.dev.newui.db.DBModel;
import go.dev.newui.utility.AppUtil;

import java.util.List;

public class GiftPartPageFragment extends Fragment {

    private List<DBModel.Gift> giftList;

    private NGiftAdapter adapter;

    private CallBackWithArgument<DBModel.Gift> onSelectedGiftCallBack;

    /**
     * Only stores references, so it has to run before onCreateView; calling it later has no effect
     * on a grid that is already built.
     */
    public void setFragment(List<DBModel.Gift> list, CallBackWithArgument<DBModel.Gift> callBack){
        this.giftList = list;
        this.onSelectedGiftCallBack = callBack;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate a new layout from our resources
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_gift_slide_page,
                container, false);

        GridView gridView = (GridView) rootView.findViewById(R.id.gridView);

        // Without a list no adapter or click listener is attached, so the page shows an empty
        // grid.
        if(giftList == null)
            return rootView;

        adapter = new NGiftAdapter(getContext(), R.layout.row_gift_slider_item, giftList);

        gridView.setAdapter(adapter);

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                try {
                    // Any failure here is logged rather than thrown, including a callback that was
                    // never set.
                    DBModel.Gift gift = (DBModel.Gift) parent.getAdapter().getItem(position);
                    onSelectedGiftCallBack.Invoke(gift);
                } catch (Exception ex){
                    AppUtil.printError(ex);
                }
            }
        });

        return rootView;
    }

}
