package de.selvolin.android.baumkontrolle.ui.general;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.CommonDao;
import de.selvolin.android.baumkontrolle.dao.measure.MeasureDao;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.ui.GUISupport;

import java.util.HashMap;
import java.util.Map;

/**
 * Code list page of the measure types (L_Technology); in group mode new types are for tree groups,
 * otherwise for single trees.
 */
public class KLMeasureFragment extends KLFragment {

    private EditText mCode;
    private EditText mShortText;
    private EditText mLongText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mCode = new EditText(getContext());
        mCode.setHint("Code");
        mShortText = new EditText(getContext());
        mShortText.setHint("Kurztext");
        mLongText = new EditText(getContext());
        mLongText.setHint("Leistungstext");
        ViewGroup rootView = createInputView(mCode, mShortText, mLongText);
        baseInit(rootView, MeasureDao.getMeasureTypeSelectionList(getContext(), false));
        setTextWatcherTextView(mShortText);
        return rootView;
    }

    @Override
    protected boolean insertNewData() {
        if (TextUtils.isEmpty(mCode.getText()) || TextUtils.isEmpty(mShortText.getText()) || TextUtils.isEmpty(mLongText.getText())) {
            GUISupport.notifyError(getContext(), getString(R.string.kennungslisten_data_not_complete));
            return false;
        }
        if (MeasureDao.doesMeasureCodeExist(getContext(), mCode.getText().toString())) {
            GUISupport.notifyError(getContext(), "Der Code " + mCode.getText() + " ist bereits vergeben.");
            return false;
        }
        boolean groupMode = getActivity().getIntent().getBooleanExtra("EXTRA_KEY_KENNUNGSLISTE_GROUP_MODE", false);
        Map<String, Object> values = new HashMap<String, Object>();
        values.put(MeasureDao.MEASURE_ATTR_MASSNAHME_CODE, mCode.getText().toString());
        values.put(MeasureDao.MEASURE_ATTR_MASSNAHME_SHORT_TEXT, mShortText.getText().toString());
        values.put(MeasureDao.MEASURE_ATTR_MASSNAHME_TEXT, mLongText.getText().toString());
        values.put(MeasureDao.MEASURE_ATTR_MASSNAHME_FOR_TREE, groupMode ? 0 : 1);
        values.put(MeasureDao.MEASURE_ATTR_MASSNAHME_FOR_TREE_GROUP, groupMode ? 1 : 0);
        values.put("ProjectGuid", CommonDao.sProjectId);
        values.put("RecordState", 0);
        String newId = new LocalFeatureProvider().insert(getContext(), MeasureDao.MEASURE_TYPES_TABLE, values);
        MeasureDao.resetCacheListe();
        initDataAdapter(MeasureDao.getMeasureTypeSelectionList(getContext(), false));
        mCode.setText("");
        mShortText.setText("");
        mLongText.setText("");
        return newId != null;
    }
}
