/*
 * Drives a form for creating or editing one measure record in the D_Work table, either for one
 * tree or group or, on insert, for many trees at once. onCreate looks up the views, builds the
 * type, priority and executor adapters, and then either fills defaults or loads the stored record
 * through fillMeasureData. Each code field and its list are kept in step by a text watcher on the
 * field and a selection listener on the list, and each side skips the update when the other
 * already matches. The three date fields keep their value in Calendar fields that only the set*
 * helpers change. On save, getDataMap turns the form into a column map, which saveData inserts or
 * updates, or insertMultiTreeMeasures queues once per filtered tree id.
 */
package de.selvolin.android.baumkontrolle.ui.measure;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.measure.MeasureDataAdapter;
import de.selvolin.android.baumkontrolle.dao.measure.MeasureDao;
import de.selvolin.android.baumkontrolle.ui.helper.ActionAlwaysMenuInflater;
import de.selvolin.android.baumkontrolle.ui.helper.AsyncUpdateFeatureManager;
import de.selvolin.android.baumkontrolle.ui.helper.CameraActivity;
import de.selvolin.android.baumkontrolle.ui.helper.CommonListItemsBtnClickHandler;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.baumkontrolle.ui.helper.MeasureTextWatcher;
import de.selvolin.android.baumkontrolle.ui.media.MediaViewerActivity;
import de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFragment;
import de.selvolin.android.baumkontrolle.ui.widget.InstantAutoComplete;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.ui.GUISupport;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class MeasureActivity extends CameraActivity implements DatePickerDialogFragment.DatePickerDialogListener, CommonListItemsBtnClickHandler

{
    /**
     * Intent extra keys read by this screen; the string values are the keys the caller must use,
     * and the measure-id key's value differs from its constant name.
     */
    public static final String EXTRA_KEY_MEASURE_TREE_IS_GROUP = "EXTRA_KEY_MEASURE_TREE_IS_GROUP";
    public static final String EXTRA_KEY_MEASURE_TREE_ID_STR = "EXTRA_KEY_MEASURE_TREE_ID_STR";
    public static final String EXTRA_KEY_MEASURE_TREE_IDS_ARRAY = "EXTRA_KEY_MEASURE_TREE_IDS_ARRAY";
    public static final String EXTRA_KEY_MEASURE_DATA_MEASURE_ID_STR = "EXTRA_KEY_MEASURE_DATA_MEASURE_ID";
    public static final String EXTRA_KEY_MEASURE_SHOW_MEDIA = "EXTRA_KEY_MEASURE_SHOW_MEDIA";
    public static final String EXTRA_KEY_MEASURE_COMBINE_TREE_AND_GROUP = "EXTRA_KEY_MEASURE_COMBINE_TREE_AND_GROUP";
    public static final String EXTRA_KEY_TASK_MEASURE_DATA_PLAKETTENCODE_STR = "EXTRA_KEY_TASK_MEASURE_DATA_PLAKETTENCODE_STR";
    public static final String EXTRA_KEY_TASK_MEASURE_DATA_TREE_LAUFNUMMER = "EXTRA_KEY_TASK_MEASURE_DATA_TREE_LAUFNUMMER";
    public static final String EXTRA_KEY_MEASURE_DATA_TASKNUMER_STR = "EXTRA_KEY_MEASURE_DATA_TASKNUMER_STR";
    /**
     * Priority code preset for a new measure, used only when the priority list contains an item
     * with this code.
     */
    public static final String DEFAULT_PRORITY = "3";


    /**
     * Request code handed to startCamera for photos of the current tree.
     */
    public static final int CAMERA_REQUEST_CODE = 58;
    /**
     * Request code for the identification-list screen; onActivityResult reloads the type list when
     * a result with this code arrives.
     */
    public static final int KENNUNGSLISTEN_REQUEST_CODE = 2811;

    private TextView mTVAngeordnetDate;
    private EditText mTVAngeordnetVon;


    private TextView mTVAbgenommenDate;
    private EditText mEdAbgenommenVon;
    private EditText mEdComment;
    private TextView mTVRepeat;

    private TextView mTVZeit;
    private TextView mTVMaterial;

    private TextView mEdPerformedAt;
    private AutoCompleteTextView mATVDurchgefuehrtVon;

    ViewGroup mTopToolbar;
    Toolbar mBottomToolbar;


    EditText mMeasureTypeCode;
    EditText mMeasurePrioCode;
    InstantAutoComplete mMeasureTypeSpinner;
    Spinner mMeasurePrioSpinner;

    /**
     * The three Calendar fields hold the date values that getDataMap saves; the text views only
     * show them, and null means the date is empty and is saved as null.
     */
    Calendar mAngeordnetDate;
    Calendar mPerformedDate;
    Calendar mAbnahmeDate;


    MeasureDataAdapter mAdapterTypes;
    MeasureDataAdapter mAdapterPrios;

    /**
     * Null means a new measure is being created; after a single insert, saveData sets it to the id
     * returned by the provider.
     */
    String mMeasureId;
    Map<String, String> mOrigDatas;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call below.
        setContentView(R.layout.activity_measure);

        // The presence of this id decides both the edit-or-insert path at the end of onCreate and
        // the update-or-insert choice on save.
        mMeasureId = getIntent().getStringExtra(EXTRA_KEY_MEASURE_DATA_MEASURE_ID_STR);


        Toolbar myActionbar = findViewById(R.id.activity_measure_toolbar_actionbar);
        setSupportActionBar(myActionbar);

        mBottomToolbar = findViewById(R.id.activity_measure_bottom_toolbar);
        // Menu clicks on the bottom toolbar are routed to onBottomToolbarMenuItemClick, which
        // handles cancel and save.
        mBottomToolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem item)
            {
                return onBottomToolbarMenuItemClick(item);
            }
        });

        inflateBottomToolbarMenu(R.menu.common_dialog_cancel_savemeasure, true);

        // This must run before the media block below, because that block reads mTopToolbar, which
        // is only set when the stub is inflated.
        inflateTopToolbarMenu(R.layout.measure_toolbar_top);

        // The extra defaults to true, so camera and gallery stay visible unless the caller passes
        // false; when they are hidden, the identification-list switch is pinned to the right edge
        // of its RelativeLayout parent.
        if (!getIntent().getBooleanExtra(EXTRA_KEY_MEASURE_SHOW_MEDIA, true))
        {
            View v;
            v = mTopToolbar.findViewById(R.id.generic_toolbar_action_gallery);
            if (v != null)
                v.setVisibility(View.GONE);

            v = mTopToolbar.findViewById(R.id.generic_toolbar_action_camera);
            if (v != null)
                v.setVisibility(View.GONE);

            v = mTopToolbar.findViewById(R.id.generic_toolbar_switch_kennlist);
            if (v != null)
            {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

                v.setLayoutParams(layoutParams);
            }
        }

        mMeasureTypeCode = findViewById(R.id.measure_measure_code_edit);
        // Typing a measure code selects the matching type; unknown codes leave the selection
        // unchanged.
        mMeasureTypeCode.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // mMeasureTypeSpinner is still null until it is assigned further down, and the
                // helper returns early in that case.
                setInstantAutoCompleteSelectionByCode(mMeasureTypeSpinner, mAdapterTypes, mMeasureTypeCode, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        mMeasurePrioCode = findViewById(R.id.measure_measure_prio_num_edit);
        mMeasurePrioCode.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // The helper returns when the code is unknown or its item is already selected,
                // which stops this watcher and the spinner listener from triggering each other
                // endlessly.
                setSpinnerSelectionByCode(mMeasurePrioSpinner, mAdapterPrios, mMeasurePrioCode, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s)
            {
            }
        });

        // The view must be looked up before initializeMeasureDataAdapter, which passes it into
        // each type adapter it builds.
        mMeasureTypeSpinner = findViewById(R.id.measure_measure_spinner);


        mMeasurePrioSpinner = findViewById(R.id.measure_measure_prio_txt_spinner);
        mMeasurePrioSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
                // The new text is written only when it differs, ignoring case, so a selection made
                // by the code watcher does not rewrite the field it came from.
                String newText = "" + mAdapterPrios.getItem(position).mCode;
                if (!mMeasurePrioCode.getText().toString().equalsIgnoreCase(newText))
                {
                    mMeasurePrioCode.setText("");
                    mMeasurePrioCode.append(newText);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
                mMeasurePrioCode.setText("");
            }
        });


        mTVAngeordnetDate = findViewById(R.id.measure_measure_angeordnet_edit);
        mTVAngeordnetVon = findViewById(R.id.measure_measure_angeordnetvon_edit);

        mTVAbgenommenDate = findViewById(R.id.measure_measure_abnahme_edit);
        mTVZeit = findViewById(R.id.measure_measure_time_edit);
        mTVRepeat = findViewById(R.id.measure_measure_repeat_edit);
        mTVMaterial = findViewById(R.id.measure_measure_material_edit);
        mEdComment = findViewById(R.id.measure_measure_bemerkung_edit);
        mEdPerformedAt = findViewById(R.id.measure_measure_performed_at_edit);
        mEdAbgenommenVon = findViewById(R.id.measure_measure_abnahmevon_edit);
        mATVDurchgefuehrtVon = findViewById(R.id.measure_measure_durchgefuehrt_von_edit);

        // The map is created here; nothing in this class reads it.
        mOrigDatas = new HashMap<String, String>();


        updateEditTextContent();



        // The type adapter must exist before its listener is set on the next statement and before
        // the spinner gets its adapter.
        initializeMeasureDataAdapter();

        mAdapterTypes.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id)
            {
               // The code is read from the adapter's own selected item, not from position, so an
               // adapter with no selection clears the code field.
               String newText;

               if (mAdapterTypes.mSelectedItem == null)
                    newText = "";
                else
                    newText = "" + mAdapterTypes.mSelectedItem.mCode;
                if (!mMeasureTypeCode.getText().toString().equalsIgnoreCase(newText))
                {
                    mMeasureTypeCode.setText("");
                    mMeasureTypeCode.append(newText);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parentView)
            {
                mMeasureTypeCode.setText("");
            }
        });

        // The priority adapter must exist before any code is written into mMeasurePrioCode,
        // because that field's watcher reads mAdapterPrios.
        mAdapterPrios = new MeasureDataAdapter(this, R.layout.measure_type_list_item, this, MeasureDao.getMeasurePriorityList(this));

        mMeasureTypeSpinner.setAdapter(mAdapterTypes);

        mMeasurePrioSpinner.setAdapter(mAdapterPrios);

        ArrayAdapter<String> mAdapterExecutors = new ArrayAdapter<String>(this, R.layout.measure_executor_list_item, MeasureDao.getMeasureExecutorArray(this));
        mATVDurchgefuehrtVon.setAdapter(mAdapterExecutors);
        // A threshold of 1 plus showDropDown on focus makes the executor names appear as soon as
        // the field is entered, before any typing.
        mATVDurchgefuehrtVon.setThreshold(1);
        mATVDurchgefuehrtVon.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    mATVDurchgefuehrtVon.showDropDown();
                }
            }
        });


        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
        {
            // The title is built from the tree number and plakette code extras, and the subtitle
            // shows the task number; either may be absent in the intent.
            String title = GeneralUtils.getTreeNrArboString(this,
                    getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_DATA_TREE_LAUFNUMMER),
                    getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_DATA_PLAKETTENCODE_STR));
            actionBar.setTitle(title);
            actionBar.setSubtitle(getIntent().getStringExtra(EXTRA_KEY_MEASURE_DATA_TASKNUMER_STR));
        }

        // A non-null id list means several trees were chosen, so per-tree media actions are hidden
        // and the title switches to the multi-selection text.
        if (getIntent().getStringArrayListExtra(EXTRA_KEY_MEASURE_TREE_IDS_ARRAY) != null)
        {
            mTopToolbar.findViewById(R.id.generic_toolbar_action_gallery).setVisibility(View.GONE);
            mTopToolbar.findViewById(R.id.generic_toolbar_action_camera).setVisibility(View.GONE);
            if (actionBar != null)
            {
                actionBar.setTitle(getResources().getString(R.string.measure_title_multi_selected));
                actionBar.setSubtitle(null);
            }
        }

        // For a new measure: first type, priority 3 if listed (set through the code field, whose
        // watcher selects the spinner) or else the first priority, today as the ordered date, the
        // current user as orderer, and material 1.
        if (mMeasureId == null)
        {
            mMeasureTypeSpinner.setSelection(0);

            if (mAdapterPrios.getItemByCode(DEFAULT_PRORITY) != null)
                mMeasurePrioCode.setText(DEFAULT_PRORITY);
            else
                mMeasurePrioSpinner.setSelection(0);

            setAngeordnetDate(GregorianCalendar.getInstance());
            mTVAngeordnetVon.setText(GeneralUtils.getCurrentuser(this));
            mTVMaterial.setText("1");
        } else
        {
            fillMeasureData();
        }


    }

    /**
     * Builds mAdapterTypes from the list that fits the caller; the combined flag is checked before
     * the group flag, so it wins when both are set.
     */
    private void initializeMeasureDataAdapter()
    {
        // Groups and single trees offer different measure type lists; a selection of levels with
        // trees and groups offers both.
        if (getIntent().getBooleanExtra(EXTRA_KEY_MEASURE_COMBINE_TREE_AND_GROUP, false))
        {
            mAdapterTypes = new MeasureDataAdapter(this, R.layout.measure_type_list_item, this, MeasureDao.getFullGroupList(this, true), mMeasureTypeSpinner);
        } else if (getIntent().getBooleanExtra(EXTRA_KEY_MEASURE_TREE_IS_GROUP, false))
        {
            mAdapterTypes = new MeasureDataAdapter(this, R.layout.measure_type_list_item, this, MeasureDao.getMeasureGroupTypeList(this, true), mMeasureTypeSpinner);
        } else
        {
            mAdapterTypes = new MeasureDataAdapter(this, R.layout.measure_type_list_item, this, MeasureDao.getMeasureTypeList(this, true), mMeasureTypeSpinner);
        }

        // When editing, the stored type may not be in the offered list; in that case the adapter
        // is rebuilt from getMeasureListPlusOne so the stored type can still be shown and
        // selected. The rebuild uses only the group flag, not the combined one.
        Feature measureFeature = MeasureDao.getMeasureById(this, mMeasureId);
        if (measureFeature != null)
        {
            String massnahme_id;

            massnahme_id = measureFeature.getString("id_massnahmetyp");
            MeasureDao.MeasureData mdata = mAdapterTypes.getItemById(massnahme_id);

            // the stored measure type is not in the list, so add it
            if (massnahme_id != null && mdata == null)
                mAdapterTypes = new MeasureDataAdapter(this, R.layout.measure_type_list_item, this, MeasureDao.getMeasureListPlusOne(this,
                        getIntent().getBooleanExtra(EXTRA_KEY_MEASURE_TREE_IS_GROUP, false), massnahme_id), mMeasureTypeSpinner);
        }

    }


    @Override
    public boolean dispatchTouchEvent(MotionEvent event)
    {
        // a touch outside the focused EditText removes its focus and hides the keyboard
        if (event.getAction() == MotionEvent.ACTION_DOWN)
        {
            View v = getCurrentFocus();
            if (v instanceof EditText)
            {
                // While an EditText has focus, every down event moves focus to the bottom toolbar;
                // only a touch outside the field's on-screen rectangle also clears its focus and
                // hides the keyboard.
                mBottomToolbar.requestFocus();
                Rect outRect = new Rect();
                v.getGlobalVisibleRect(outRect);

                if (!outRect.contains((int)event.getRawX(), (int)event.getRawY()))
                {
                    v.clearFocus();
                    mBottomToolbar.requestFocus();
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
            }
        }

        // The event is always passed on, so the touched view still receives it.
        return super.dispatchTouchEvent(event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // After the identification list returns, the type list is reloaded into the existing
        // adapter, so the spinner and listener set up in onCreate stay attached. Unlike in
        // initializeMeasureDataAdapter, null is passed as the second argument.
        if (requestCode == KENNUNGSLISTEN_REQUEST_CODE)
        {
            if (getIntent().getBooleanExtra(EXTRA_KEY_MEASURE_COMBINE_TREE_AND_GROUP, false))
                mAdapterTypes.setOriginalValues( MeasureDao.getFullGroupList(this, null));
            else if (getIntent().getBooleanExtra(EXTRA_KEY_MEASURE_TREE_IS_GROUP, false))
                mAdapterTypes.setOriginalValues( MeasureDao.getMeasureGroupTypeList(this, null));
            else
                mAdapterTypes.setOriginalValues( MeasureDao.getMeasureTypeList(this, null));
        }
    }

    /**
     * Copies the stored record into the form. It returns without change if the record is not
     * found. Fields whose attribute is null keep their empty or default content.
     */
    private void fillMeasureData()
    {
        Feature measureFeature = MeasureDao.getMeasureById(this, mMeasureId);
        if (measureFeature == null)
            return;

        String massnahme_id;

        // 1. Maßnahmetyp
        massnahme_id = measureFeature.getString("id_massnahmetyp");
        MeasureDao.MeasureData mdata = mAdapterTypes.getItemById(massnahme_id);

        // mdata is null when the stored type id is missing or unknown; it is passed on as is.
        mAdapterTypes.setSelection(mdata, null);

        // 1a. Priorität: the code field's watcher selects it in the spinner
        if (measureFeature.getAttribute("code_massn_prio") != null)
            mMeasurePrioCode.setText(measureFeature.getString("code_massn_prio"));

        // 2. Angeordnet am
        Calendar default_cal = new GregorianCalendar();
        Object d_obj;
        Date d = null;
        try
        {
            // Each date attribute is first cast to Date. If the cast throws because the value is
            // text, the catch block parses it as yyyy-MM-dd. If that also fails, the date stays
            // empty.
            d_obj = measureFeature.getAttribute("massn_angeordnet");
            if (d_obj != null)
            {
                d = (Date) d_obj;
                default_cal.setTime(d);
                setAngeordnetDate(default_cal);
            }
        } catch (Exception e)
        {
            // the value may be stored as text
            try
            {
                String date_angeordnet = (String) measureFeature.getAttribute("massn_angeordnet");
                if (date_angeordnet != null)
                {
                    d = convertToDate(date_angeordnet);
                }

                if (d != null)
                {
                    default_cal.setTime(d);
                    setAngeordnetDate(default_cal);
                }
            } catch (Exception ex)
            {

            }
        }

        // 3. Durchgeführt am
        default_cal = new GregorianCalendar();
        // d is reset before each date, so a value parsed for an earlier field can never fill this
        // one.
        d = null;
        try
        {
            d_obj = measureFeature.getAttribute("dat_erledigt");
            if (d_obj != null)
            {
                d = (Date) d_obj;
                default_cal.setTime(d);
                setPerformedAt(default_cal);
            }
        } catch (Exception e)
        {
            try
            {
                String date_done = (String) measureFeature.getAttribute("dat_erledigt");
                if (date_done != null)
                {
                    d = convertToDate(date_done);
                }

                if (d != null)
                {
                    default_cal.setTime(d);
                    setPerformedAt(default_cal);
                }
            } catch (Exception ex)
            {

            }
        }

        // 4. Am abgenommen
        default_cal = new GregorianCalendar();
        d = null;
        try
        {
            d_obj = measureFeature.getAttribute("AcceptanceDate");
            if (d_obj != null)
            {
                d = (Date) d_obj;
                default_cal.setTime(d);
                setAbgenommenData(default_cal);
            }
        } catch (Exception e)
        {
            try
            {
                String date_finished = (String) measureFeature.getAttribute("AcceptanceDate");
                if (date_finished != null)
                {
                    d = convertToDate(date_finished);
                }

                if (d != null)
                {
                    default_cal.setTime(d);
                    setAbgenommenData(default_cal);
                }

            } catch (Exception ex)
            {

            }
        }

        // 5. Angeordnet von
        if (measureFeature.getAttribute("angeordnet_von") != null)
            mTVAngeordnetVon.setText(measureFeature.getString("angeordnet_von"));

        // 6. Durchgeführt von
        if (measureFeature.getAttribute("durchgefuehrt_von") != null)
            mATVDurchgefuehrtVon.setText(measureFeature.getString("durchgefuehrt_von"));

        // 7. Abgenommen  von
        if (measureFeature.getAttribute("abnahme_von") != null)
            mEdAbgenommenVon.setText(measureFeature.getString("abnahme_von"));

        // 8. Zeitbedarf
        if (measureFeature.getAttribute("zeitbedarf") != null)
            mTVZeit.setText(measureFeature.getString("zeitbedarf"));

        // 9. Wiederholung
        if (measureFeature.getAttribute("wiederholung") != null)
            mTVRepeat.setText(measureFeature.getString("wiederholung"));

        // 10. Material
        if (measureFeature.getAttribute("material") != null)
            mTVMaterial.setText(measureFeature.getString("material"));

        if (measureFeature.getAttribute("Comments") != null)
            mEdComment.setText(measureFeature.getString("Comments"));


        // The three watchers are attached only after all fields are filled, so the values loaded
        // above do not reach them. Each watcher pairs a date field with its person field and gets
        // the stored person value.
        mTVAngeordnetDate.addTextChangedListener(new MeasureTextWatcher(mTVAngeordnetVon, mTVAngeordnetDate,  measureFeature.getAttribute("angeordnet_von")));
        mEdPerformedAt.addTextChangedListener(new MeasureTextWatcher(mATVDurchgefuehrtVon, mEdPerformedAt,  measureFeature.getAttribute("durchgefuehrt_von")));
        mTVAbgenommenDate.addTextChangedListener(new MeasureTextWatcher(mEdAbgenommenVon, mTVAbgenommenDate,  measureFeature.getAttribute("abnahme_von")));
    }

    /**
     * Parses text that starts with yyyy-MM-dd in the default time zone. Parsing stops after the
     * day, so trailing text such as a time part is ignored and the result is midnight. It returns
     * null when the text does not start with that pattern.
     */
    private Date convertToDate(String date_angeordnet)
    {
        Date dParse = null;
        SimpleDateFormat fmt;

        fmt = new SimpleDateFormat("yyyy-MM-dd");

        try
        {
            dParse = fmt.parse(date_angeordnet);

        } catch (Exception e)
        {

        }

        return dParse;
    }

    /**
     * Selects the adapter item whose code equals s. It returns early when the view is not yet
     * assigned, no item has that code, or the item is already the selection.
     */
    private void setInstantAutoCompleteSelectionByCode(InstantAutoComplete instantTv, MeasureDataAdapter adapter,
                                                      EditText measureCode, String s)
    {
        if (instantTv  == null)
            return;

        MeasureDao.MeasureData item = adapter.getItemByCode(s);
        if (item == null)
            return;

        if (item == adapter.mSelectedItem && adapter.mSelectedItem != null)
            return;

        adapter.setSelection(item, null);

    }


    /**
     * getIndexByCode gives -1 for an unknown code. Skipping the current position avoids a
     * setSelection that would fire the item listener again.
     */
    private void setSpinnerSelectionByCode(Spinner typeSpinner, MeasureDataAdapter adapter, EditText measureCode, String s)
    {
        if (typeSpinner == null)
            return;

        int iCurrentPos;

        iCurrentPos = adapter.getIndexByCode(s);
        if (iCurrentPos == typeSpinner.getSelectedItemPosition() || iCurrentPos == -1)
            return;

        typeSpinner.setSelection(iCurrentPos);

    }

    private void updateEditTextContent()
    {
    }



    /**
     * Opens the date picker for one of the three date fields. The view id is stored in the
     * fragment so onDialogDateSet can route the result. The dialog starts at the stored date, or
     * today if none is stored. Clicks from any other view return without a dialog.
     */
    public void onDateClick(View button)
    {
        Bundle args = new Bundle();
        Calendar dateToDisplay = null;
        DatePickerDialogFragment newFragment = new DatePickerDialogFragment();

        newFragment.mCallingResId = button.getId();

        if (button.getId() == R.id.measure_measure_abnahme_edit)
        {
            newFragment.setDeleteButton((TextView)button);
            if (mAbnahmeDate == null)
            {
                dateToDisplay = new GregorianCalendar();
            }
            else
                dateToDisplay = mAbnahmeDate;
        }
        else if (button.getId() == R.id.measure_measure_angeordnet_edit)
        {
            newFragment.setDeleteButton((TextView)button);
            if (mAngeordnetDate == null)
            {
                dateToDisplay = new GregorianCalendar();
            }
            else
                dateToDisplay = mAngeordnetDate;
        }
        else if (button.getId() == R.id.measure_measure_performed_at_edit)
        {
            newFragment.setDeleteButton((TextView)button);
            if (mPerformedDate == null)
            {
                dateToDisplay = new GregorianCalendar();
            }
            else
                dateToDisplay = mPerformedDate;
        }
        else
            return;

        // The month is the zero-based Calendar.MONTH value, the same one the dialog hands back.
        args.putInt("de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFragment.year", dateToDisplay.get(Calendar.YEAR));
        args.putInt("de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFragment.month", dateToDisplay.get(Calendar.MONTH));
        args.putInt("de.selvolin.android.baumkontrolle.ui.widget.DatePickerDialogFragment.day", dateToDisplay.get(Calendar.DAY_OF_MONTH));

        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), "datePicker");
    }

    @Override
    public void onDialogDateSet(DatePickerDialogFragment picker, int year, int month, int day, String[] idArray)
    {
        Calendar cl = null;
        // A -1 in any part means no date, and the null calendar clears the target field. A real
        // date is set to 12:00:00 on that day.
        if (year != -1 && month != -1 && day != -1)
        {
            cl = new GregorianCalendar();
            cl.set(year, month, day, 12, 00, 00);
        }

        if (picker.mCallingResId == R.id.measure_measure_abnahme_edit)
            setAbgenommenData(cl);
        else
            if (picker.mCallingResId == R.id.measure_measure_angeordnet_edit)
                setAngeordnetDate(cl);
            else
                if (picker.mCallingResId == R.id.measure_measure_performed_at_edit)
                    setPerformedAt(cl);

    }

    /**
     * Shows the date as day.month.year with zero-padded day and month. For example, DAY_OF_MONTH 5
     * with MONTH 2 begins with 05.03. The Calendar is stored as given, so the caller must not
     * reuse it for another field.
     */
    private void setAngeordnetDate( Calendar cl)
    {
        if (cl != null)
        {
            String datestr = String.format("%02d.%02d.%d", cl.get(Calendar.DAY_OF_MONTH),
                    cl.get(Calendar.MONTH) + 1, cl.get(Calendar.YEAR));
            mTVAngeordnetDate.setText(datestr);

        } else
        {
            mTVAngeordnetDate.setText(null);
        }
        mAngeordnetDate = cl;
    }

    /**
     * Same formatting and storage as setAngeordnetDate, for the performed date.
     */
    private void setPerformedAt( Calendar cl)
    {
        if (cl != null)
        {
            String datestr = String.format("%02d.%02d.%d", cl.get(Calendar.DAY_OF_MONTH),
                    cl.get(Calendar.MONTH) + 1, cl.get(Calendar.YEAR));
            mEdPerformedAt.setText(datestr);
        }
        else
        {
            mEdPerformedAt.setText(null);
        }
        mPerformedDate = cl;
    }

    /**
     * Same formatting and storage as setAngeordnetDate, for the acceptance date.
     */
    private void setAbgenommenData( Calendar cl)
    {
        if (cl != null)
        {
            String datestr = String.format("%02d.%02d.%d", cl.get(Calendar.DAY_OF_MONTH),
                    cl.get(Calendar.MONTH) + 1, cl.get(Calendar.YEAR));
            mTVAbgenommenDate.setText(datestr);
        } else
        {
            mTVAbgenommenDate.setText(null);
        }
        mAbnahmeDate = cl;
    }

    /**
     * Cancel returns RESULT_CANCELED. Save requires a selected type and shows an error without
     * closing otherwise.
     */
    private boolean onBottomToolbarMenuItemClick(MenuItem bottoMenuItem)
    {
        Intent returnIntent;
        switch (bottoMenuItem.getItemId())
        {
            case R.id.common_dialog_cancel:
                returnIntent = new Intent();
                setResult(RESULT_CANCELED, returnIntent);
                this.finish();
                overridePendingTransition(R.anim.activity_move_in_left, R.anim.activity_move_out_right);
                return true;
            case R.id.common_dialog_save:
                if (mAdapterTypes.mSelectedItem == null)
                {
                    GUISupport.notifyError(this, R.string.control_zone_create_measure_not_complete);
                    return false;
                }

                returnIntent = new Intent();
                setResult(RESULT_OK, returnIntent);
                if (mMeasureId == null)
                {
                    // The multi-tree path breaks out without finishing; the async listener in
                    // insertMultiTreeMeasures sets the result and closes the screen when the
                    // inserts are done.
                    if (getIntent().getStringArrayListExtra(EXTRA_KEY_MEASURE_TREE_IDS_ARRAY) != null)
                    {
                        insertMultiTreeMeasures();
                        break;
                    }
                    else
                    {
                        saveData(false);
                        // The id was just set by saveData(false) from the insert, and it is
                        // returned to the caller under RESULT_STRING.
                        returnIntent.putExtra("RESULT_STRING", mMeasureId);
                    }
                }
                else
                {
                    saveData(true);
                }

                setResult(RESULT_OK, returnIntent);
                this.finish();
                overridePendingTransition(R.anim.activity_move_in_left, R.anim.activity_move_out_right);
                return true;


            default:
                return false;
        }

        return true;
    }



    private void insertMultiTreeMeasures()
    {
        if (mAdapterTypes.mSelectedItem == null)
        {
            GUISupport.notifyError(this, R.string.control_zone_create_measure_not_complete);
                    return;
        }

        // A type code starting with 88 is applied only to chosen ids that are groups, and any
        // other code only to ids that are single trees.
        boolean goupMessage = mAdapterTypes.mSelectedItem.mCode.startsWith("88");

        AsyncUpdateFeatureManager mDBUpdater = new AsyncUpdateFeatureManager(this);
        ArrayList<String> treeIds = getIntent().getStringArrayListExtra(EXTRA_KEY_MEASURE_TREE_IDS_ARRAY);
        treeIds = clearUnwantedIds(treeIds, goupMessage);

        // The count after filtering is captured for the listener. It selects the toast: a none
        // message for 0, otherwise a plural message for trees or groups.
        final int nofFinalIds = treeIds.size();
        mDBUpdater.delegate = new AsyncUpdateFeatureManager.AsyncUpdateFeatureManagerFinishedListener()
        {
            @Override
            public void AsyncUpdateFeatureManagerFinished(boolean success)
            {
                Intent returnIntent;
                returnIntent = new Intent();

                if (nofFinalIds == 0)
                {
                    GUISupport.toast(MeasureActivity.this, getString(R.string.control_zone_create_measure_none));
                }
                else if (goupMessage)
                {
                    GUISupport.toast(MeasureActivity.this,
                            getResources().getQuantityString(
                                    R.plurals.control_zone_create_measure_tree_group, nofFinalIds));
                }
                else
                {
                    GUISupport.toast(MeasureActivity.this,
                            getResources().getQuantityString(
                                    R.plurals.control_zone_create_measure_tree, nofFinalIds));
                }

                setResult(RESULT_OK, returnIntent);
                MeasureActivity.this.finish();
                overridePendingTransition(R.anim.activity_move_in_left, R.anim.activity_move_out_right);
            }
        };


        if (treeIds == null)
            return;

        // Each remaining id gets one D_Work insert entry whose map comes from getDataMap(treeId).
        // All entries are written by a single execute call, and the listener above runs when the
        // manager finishes.
        for (int i = 0; i < treeIds.size(); i++)
        {
            String treeId = treeIds.get(i);
            AsyncUpdateFeatureManager.UpdateQueryFeatureData qud = mDBUpdater.createDataInstance(null,
                    "D_Work", 1);

            qud.addMap(getDataMap(treeId));

        }
        mDBUpdater.execute();

    }

    // keeps only the ids of groups or of single trees, as wanted
    private ArrayList<String> clearUnwantedIds(ArrayList<String> treeIds, boolean groupWanted)
    {
        // Queries V_TreeDetail for the Guids among treeIds whose Type matches: 0 for single trees,
        // non-null and above 0 for groups. The result follows the query's order. If the query
        // returns null, the unfiltered list is returned.
        ArrayList<String> resultIds = new ArrayList<>(treeIds.size());
        LocalFeatureProvider featureProvider = new LocalFeatureProvider();

        String filter = "Guid" + NLSearchSupport.createInFilter(treeIds);

        if (groupWanted)
            filter += " and (Type is not null and Type > 0 )";
        else
            filter +=  " and (Type = 0 )";

        FeatureIterator results = featureProvider.queryFeatures(this, "V_TreeDetail", new String[]{"Guid"}, filter, null);

        if (results == null)
            return treeIds;

        while (results.hasNext())
        {
            Feature feature = results.next();

            if (feature == null)
                continue;

            resultIds.add(feature.getID());
        }

        return resultIds;
    }

    /**
     * Writes the form to D_Work for the single-tree case. An update targets mMeasureId, and an
     * insert stores the new id back into mMeasureId.
     */
    private void saveData(boolean update)
    {
        LocalFeatureProvider featureProvider =  new LocalFeatureProvider();

        String tablename = "D_Work";

        Map<String, Object> data = getDataMap(null);

        if (update)
            featureProvider.updateFeature(this, tablename, mMeasureId, data, true);
        else
            mMeasureId = featureProvider.insert(this, tablename, data);

    }

    /**
     * Builds the column map from the form. A null objKatID means the single tree from the intent;
     * otherwise it is one id of a multi-tree insert. The CreatedDate put in the first branch is
     * always replaced further down by the ordered date or by null.
     */
    Map<String, Object> getDataMap(String objKatID)
    {
        NumberFormat numberFormat = NumberFormat.getInstance(Locale.GERMANY);
        Map<String, Object> data =  new HashMap<>();



        if (objKatID == null)
        {
            data.put("CreatedDate", Calendar.getInstance().getTime());
            objKatID = getIntent().getStringExtra(MeasureActivity.EXTRA_KEY_MEASURE_TREE_ID_STR);
            data.put("InventoryItemGuid ", objKatID);
        }
        else
        {
            data.put("InventoryItemGuid ", objKatID);
        }

        if (mAdapterTypes.mSelectedItem != null)
        {
            data.put("TechnologyGuid", mAdapterTypes.mSelectedItem.mID);
        }
        else
        {
            data.put("TechnologyGuid", null);

        }

        // Priority is taken from the spinner position, not from the code field; the two match only
        // through the listener and watcher in onCreate.
        if (mAdapterPrios.getItem(mMeasurePrioSpinner.getSelectedItemPosition()) != null)
        {
            MeasureDao.MeasureData prio = mAdapterPrios.getItem(mMeasurePrioSpinner.getSelectedItemPosition());
            data.put("PriorityGuid", prio.mID);
        }
        else
        {
            data.put("PriorityGuid", null);
        }


        if (!TextUtils.isEmpty(mEdComment.getText()))
            data.put("Comments", mEdComment.getText().toString());
        else
            data.put("Comments", mEdComment.getText().toString());

        try
        {
            // A dot becomes a comma and is parsed with German rules, so both 1.5 and 1,5 give 1.5.
            // Empty or non-numeric text throws and stores null. Parsing stops at the first invalid
            // character, so 2,5h gives 2.5.
            String txtval = mTVZeit.getText().toString().replace('.', ',');
            Number number = numberFormat.parse(txtval);
            data.put("TimeRequirements", number.doubleValue());
        }
        catch (Exception e)
        {
            data.put("TimeRequirements", null);
        }


        try
        {
            String txtval = mTVRepeat.getText().toString().replace('.', ',');
            Number number = numberFormat.parse(txtval);
            // intValue truncates, so an entry of 2,7 is stored as 2.
            data.put("Repetition", number.intValue());
        }
        catch (Exception e)
        {
            data.put("Repetition", null);
        }


        try
        {
            String txtval = mTVMaterial.getText().toString().replace('.', ',');
            Number number = numberFormat.parse(txtval);
            data.put("Quantity", number.doubleValue());
        }
        catch (Exception e)
        {
            data.put("Quantity", null);
        }

        if (mAngeordnetDate != null)
        {
            data.put("CreatedDate", mAngeordnetDate.getTime());
        }
        else
        {
            data.put("CreatedDate", null);
        }

        if (mPerformedDate != null)
        {
            data.put("DoneDate", mPerformedDate.getTime());
        }
        else
        {
            data.put("DoneDate", null);
        }

        if (mAbnahmeDate != null)
        {
            data.put("AcceptanceDate", mAbnahmeDate.getTime());
        }
        else
        {
            data.put("AcceptanceDate", null);
        }

        // The person fields are stored as plain text, so an empty field is saved as an empty
        // string rather than null.
        data.put("Author", mTVAngeordnetVon.getText().toString());
        data.put("Acceptor", mEdAbgenommenVon.getText().toString());
        data.put("Worker", mATVDurchgefuehrtVon.getText().toString());

        return data;
    }


    /**
     * showText is passed on to ActionAlwaysMenuInflater together with the toolbar's own menu.
     */
    public void inflateBottomToolbarMenu(int layoutResId, boolean showText)
    {
        ActionAlwaysMenuInflater.inflate(getMenuInflater(), layoutResId, mBottomToolbar.getMenu(), showText);
    }

    /**
     * ViewStub.inflate replaces the stub in the layout, so a second call would find no stub; this
     * method must run only once per activity. Each direct child of the inflated bar sends clicks
     * to onTopToolbarMenuItemClick by view id.
     */
    public void inflateTopToolbarMenu(int layoutResId)
    {
        ViewStub viewStub = (ViewStub) findViewById(R.id.activity_measure_top_toolbar);
        viewStub.setLayoutResource(layoutResId);

        View v = viewStub.inflate();
        if (v instanceof ViewGroup)
        {
            mTopToolbar = (ViewGroup) v;
            for (int i = 0; i < mTopToolbar.getChildCount(); i++)
            {
                mTopToolbar.getChildAt(i).setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        onTopToolbarMenuItemClick(v.getId());

                    }
                });

                mTopToolbar.getChildAt(i).setOnLongClickListener(new View.OnLongClickListener()
                {
                    @Override
                    public boolean onLongClick(View v)
                    {
                        // The tooltip text is the view's tag, or an empty string when no tag is
                        // set.
                        String description = "";
                        Object vTag = v.getTag();
                        if (vTag != null)
                        {
                            description = vTag.toString();
                        }
                        GeneralUtils.showTooltipToast(MeasureActivity.this, v.getId(), description);

                        return true;
                    }
                });
            }
        }


    }

    /**
     * Ids not listed here are ignored. The identification-list result comes back through
     * onActivityResult with KENNUNGSLISTEN_REQUEST_CODE.
     */
    private void onTopToolbarMenuItemClick(int menuItemId)
    {
        switch (menuItemId)
        {
            case R.id.generic_toolbar_action_camera:
                startCamera(CAMERA_REQUEST_CODE, getIntent().getStringExtra(MeasureActivity.EXTRA_KEY_MEASURE_TREE_ID_STR));
                break;
            case R.id.generic_toolbar_action_gallery:
                startMediaViewer();
                break;
            case R.id.generic_toolbar_switch_kennlist:
                GeneralUtils.startKennlisteWithResult(this, 2, KENNUNGSLISTEN_REQUEST_CODE);
                break;
        }
    }

    /**
     * Opens the media viewer for the tree from this screen's intent, passing its id, plakette code
     * and number, with an empty name.
     */
    private void startMediaViewer()
    {

        Intent intent = new Intent(this, MediaViewerActivity.class);
        intent.putExtra("EXTRA_KEY_TREE_ID_STR", "" + getIntent().getStringExtra(EXTRA_KEY_MEASURE_TREE_ID_STR));
        intent.putExtra("EXTRA_KEY_TREE_ARBO_STR", getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_DATA_PLAKETTENCODE_STR));
        intent.putExtra("EXTRA_KEY_TREE_NR_STR", getIntent().getStringExtra(EXTRA_KEY_TASK_MEASURE_DATA_TREE_LAUFNUMMER));
        intent.putExtra("EXTRA_KEY_TREE_NAME_STR", "");

        startActivity(intent);
        overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);

    }

    /**
     * Required by CommonListItemsBtnClickHandler; this screen takes no action on it.
     */
    @Override
    public void CommonListItemBtnClicked(int btnID, Feature selectedFeature)
    {

    }
}
