package de.selvolin.android.baumkontrolle.ui.general;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import de.selvolin.android.selectionlist.SelectionListAdapter;
import de.selvolin.android.selectionlist.SelectionListItem;

import java.util.List;

/**
 * Base of the pages of the code list screen (KennungslistenActivity): input fields for a new
 * entry above the list of the existing entries, which is filtered by the typed name.
 */
public abstract class KLFragment extends Fragment {

    protected SelectionListAdapter mAdapter;

    /**
     * Appends the list of the entries to the page's root view.
     */
    protected void baseInit(ViewGroup rootView, List<SelectionListItem> items) {
        mAdapter = new SelectionListAdapter(getContext(), android.R.layout.simple_list_item_2);
        ListView listView = new ListView(getContext());
        listView.setAdapter(mAdapter);
        rootView.addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        initDataAdapter(items);
    }

    protected void initDataAdapter(List<SelectionListItem> items) {
        mAdapter.clear();
        mAdapter.addAll(items);
    }

    /**
     * Vertical root of the pages built in code, holding the given input fields.
     */
    protected ViewGroup createInputView(EditText... inputs) {
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        for (EditText input : inputs) {
            input.setSingleLine();
            root.addView(input);
        }
        return root;
    }

    /**
     * Filters the list by the text typed into the given field.
     */
    protected void setTextWatcherTextView(EditText textView) {
        textView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mAdapter.getFilter().filter(s);
            }
        });
    }

    /**
     * Stores the entry given in the input fields.
     *
     * @return true if an entry was added
     */
    protected abstract boolean insertNewData();
}
