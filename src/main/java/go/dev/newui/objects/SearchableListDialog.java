package go.dev.newui.objects;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * A list of items shown by their toString(), with a search box that filters the list as the user
 * types. A click hands the original item to the listener and closes the dialog. The same instance
 * can be shown again; each show starts with an empty search.
 */
public class SearchableListDialog extends DialogFragment {

    private List<?> items = new ArrayList<>();
    private String title;
    private String positiveButton;
    private SearchableItem onSearchableItemClickListener;

    public interface SearchableItem {
        void onSearchableItemClicked(Object item, int position);
    }

    public static SearchableListDialog newInstance(List<?> items) {
        SearchableListDialog dialog = new SearchableListDialog();
        dialog.items = items;
        return dialog;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Label of the only button, which just closes the dialog.
     */
    public void setPositiveButton(String positiveButton) {
        this.positiveButton = positiveButton;
    }

    public void setOnSearchableItemClickListener(SearchableItem listener) {
        this.onSearchableItemClickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Context context = getActivity();
        final ArrayAdapter<Object> adapter = new ArrayAdapter<Object>(context, android.R.layout.simple_list_item_1, new ArrayList<Object>(items));

        EditText editSearch = new EditText(context);
        editSearch.setSingleLine(true);
        editSearch.setHint(android.R.string.search_go);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.getFilter().filter(s);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ListView listView = new ListView(context);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position given is the item's place in the full list, not in the filtered one.
                Object item = adapter.getItem(position);
                if (onSearchableItemClickListener != null)
                    onSearchableItemClickListener.onSearchableItemClicked(item, items.indexOf(item));
                dismiss();
            }
        });

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(editSearch);
        layout.addView(listView);

        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setView(layout)
                .setPositiveButton(positiveButton, null)
                .create();
    }
}
