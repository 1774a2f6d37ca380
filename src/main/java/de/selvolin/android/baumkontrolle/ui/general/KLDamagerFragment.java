/*
 * A list fragment for damager types. It loads the entries through TreeViewDao into the base
 * class's adapter and takes a new name in a text field. insertNewData checks that the name is set
 * and inserts an active row into L_Pathogen for the current project. The name is used as both its
 * description and its localized name. The dao's cached lists are then reset, the adapter is
 * re-initialised from a fresh query, and the input fields are cleared.
 */
package de.selvolin.android.baumkontrolle.ui.general;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.selectionlist.SelectionListItem;
import de.selvolin.android.ui.GUISupport;

import java.util.HashMap;
import java.util.Map;

public class KLDamagerFragment extends KLFragment {


    EditText mTvName;
    EditText mTvBotName;
    TextView mCodeName;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        ViewGroup rootView = (ViewGroup)inflater.inflate(
                R.layout.fragment_kl_damager, container, false);
        // The adapter field is used only after baseInit has run with the damager list.
        super.baseInit(rootView,TreeViewDao.getTreeDamagerTypes(getContext()));
        mAdapter.mReverseTextViews = true;
        mTvName = (EditText) rootView.findViewById(R.id.kl_damager_name);
        mCodeName =  (TextView) rootView.findViewById(R.id.kl_damager_code);
        // The name field is the only input registered for text watching.
        setTextWatcherTextView(mTvName);
        return rootView;
    }


    /**
     * Selecting an item does nothing in this fragment.
     */
    protected void OnItemSelected(SelectionListItem item)
    {

    }


    @Override
    protected boolean insertNewData() {
        Map<String, Object> values = new HashMap<String, Object>();
        // An empty name shows an error and returns false, and no row is inserted.
        if(TextUtils.isEmpty(mTvName.getText())){
            GUISupport.notifyError(getContext(), getContext().getString(R.string.kennungslisten_data_not_complete));
            return false;
        }

        values.put("Description", mTvName.getText().toString());
        // active is stored as a byte value of 1.
        values.put("active",(byte)1);
        values.put("LocalizedName", mTvName.getText().toString());
        values.put("ProjectGuid", TreeViewDao.sProjectId);
        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        featureProvider.insert(getContext(),"L_Pathogen", values);
        // The cached lists are reset before the damager list is fetched again for the adapter.
        TreeViewDao.resetCachedLists();
        initDataAdapter(TreeViewDao.getTreeDamagerTypes(getContext()));
        // Both fields are cleared only after a successful insert, so a refused input stays in
        // place for editing.
        mTvName.setText("");
        mCodeName.setText("");

        return true;
    }

}
