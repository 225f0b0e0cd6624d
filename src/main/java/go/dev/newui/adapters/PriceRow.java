/*
 * Shows a list of Price entries as key/value rows, one row_price layout per item.
 */
package go.dev.newui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.lordetra.cheeky.R;

import go.dev.newui.models.Price;

import java.util.List;

public class PriceRow extends ArrayAdapter<Price> {

    private List<Price> priceList;
    private Context context;

    public PriceRow(Context context, List<Price> priceList) {
        super(context, R.layout.row_price, priceList);
        this.context = context;
        this.priceList = priceList;
    }

    /**
     * Inflates a new row on every call and does not reuse convertView. It then fills txtValue from
     * the entry's value and txtKey from its key.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.row_price, parent, false);
        TextView txtValue = (TextView) rowView.findViewById(R.id.txtValue);
        TextView txtKey = (TextView) rowView.findViewById(R.id.txtKey);
        txtValue.setText(priceList.get(position).value);
        txtKey.setText(priceList.get(position).key);
        return rowView;
    }
}
