/*
 * Lists the purchase tariffs that the caller passes in as a serialized List of Price under the
 * data extra, shown through a PriceRow adapter under a titled toolbar.
 */
package go.dev.newui;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.widget.ListView;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.adapters.PriceRow;
import go.dev.newui.models.Price;
import go.dev.newui.utility.AppControl;

import java.util.List;

public class NPriceListActivity extends BaseActivity {
    private ListView lstPrice;
    List<Price> priceList;
    public PriceRow priceRowAdapter;
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_price_list);
        setCurrentBackButton(findViewById(R.id.btnBack));
        toolbar = (Toolbar) findViewById(R.id.tool_bar);
        setSupportActionBar(toolbar);
        TextView txtHeader = (TextView) findViewById(R.id.txtHeader);
        txtHeader.setText(getString(R.string.purchase_tariffs));
//        init variables
        lstPrice = (ListView) findViewById(R.id.lstPrice);
        // Relies on the caller putting a List of Price under data; the generic cast is not checked
        // at run time.
        priceList = (List<Price>) getIntent().getExtras().getSerializable("data");
        // A missing or empty list leaves nothing to show, so the screen is closed.
        if (priceList == null || priceList.size()==0){
            finish();
        }
        // The adapter gets the application context of the activity held in
        // AppControl.ActiveActivity.
        priceRowAdapter = new PriceRow(AppControl.ActiveActivity.getApplicationContext(), priceList);
        lstPrice.setAdapter(priceRowAdapter);
        priceRowAdapter.notifyDataSetChanged();
    }

}
