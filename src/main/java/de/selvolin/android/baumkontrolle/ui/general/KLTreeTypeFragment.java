package de.selvolin.android.baumkontrolle.ui.general;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.CommonDao;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.ui.GUISupport;

import java.util.HashMap;
import java.util.Map;

/**
 * Code list page of the tree species (read through V_TreeTypes, stored in L_PlantSpecies).
 */
public class KLTreeTypeFragment extends KLFragment {

    private EditText mName;
    private EditText mBotName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mName = new EditText(getContext());
        mName.setHint("Deutscher Name");
        mBotName = new EditText(getContext());
        mBotName.setHint("Botanischer Name");
        ViewGroup rootView = createInputView(mName, mBotName);
        baseInit(rootView, TreeViewDao.getTreeTypes(getContext()));
        setTextWatcherTextView(mName);
        return rootView;
    }

    @Override
    protected boolean insertNewData() {
        if (TextUtils.isEmpty(mName.getText()) || TextUtils.isEmpty(mBotName.getText())) {
            GUISupport.notifyError(getContext(), getString(R.string.kennungslisten_data_not_complete));
            return false;
        }
        Map<String, Object> values = new HashMap<String, Object>();
        values.put("LocalizedName", mName.getText().toString());
        values.put("BotanicalName", mBotName.getText().toString());
        values.put("ProjectGuid", CommonDao.sProjectId);
        values.put("RecordState", 0);
        String newId = new LocalFeatureProvider().insert(getContext(), "L_PlantSpecies", values);
        TreeViewDao.resetCachedLists();
        initDataAdapter(TreeViewDao.getTreeTypes(getContext()));
        mName.setText("");
        mBotName.setText("");
        return newId != null;
    }
}
