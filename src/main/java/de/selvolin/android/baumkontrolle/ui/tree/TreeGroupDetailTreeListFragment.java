/*
 * Shows the species rows of one tree group in a list and lets the user add, edit, delete and step
 * up or down the count or percent share of each row. onCreateView builds the toolbar and list, and
 * setVisualData loads the rows from V_BaumgruppenArten on a background thread, then attaches the
 * adapter on the main thread and stores an MD5 of the rows as a baseline. dependingDataChanged
 * compares a fresh hash against that baseline, and doExternalSave writes rows to
 * D_InventoryItemGroupSpecies only when they differ. Adding and editing go through
 * TreeTypeDialogFragment, which returns the row through onTreeTypeDialogFinished.
 * GeneralUtils.useTreeNumberInTreeGroupAsPercent decides whether rows are handled as counts or
 * shares.
 */
package de.selvolin.android.baumkontrolle.ui.tree;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.ui.general.KennungslistenActivity;
import de.selvolin.android.baumkontrolle.ui.helper.CommonListItemsBtnClickHandler;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.baumkontrolle.ui.widget.ToggleImageButton;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.feature.provider.QueryData;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.codec.digest.DigestUtils;

public class TreeGroupDetailTreeListFragment extends TreeFragment implements TreeTypeDialogFragment.TreeTypeDialogListener, AdapterView.OnItemClickListener, CommonListItemsBtnClickHandler {
    /**
     * Created only in setVisualData. The hash, save and percentage methods use it without a check,
     * so they assume the load has been started.
     */
    TreeListAdapter mAdapter;
    ListView mTreeList;
    /**
     * Hash of the rows as loaded or as last saved. Until the posted load step sets it, it matches
     * no computed hash, so dependingDataChanged reports a change.
     */
    String mOrigHash = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_treegroup_detail_treelist_page, container, false);
        // Add toolbar to the standard view

        GeneralUtils.inflateToolbar(mRootView, R.id.treegroup_detail_treelist_top_toolbar, R.layout.treegroup_detail_treelist_toolbar_top, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Add passes null so the dialog creates a new row. Delete only asks for
                // confirmation, and the removal runs in processDeleteWarning.
                if (v.getId() == R.id.treegroup_add_new_tree) {
                    showSelectDialog(null);
                } else if (v.getId() == R.id.treegroup_delete_tree) {
                    showDeleteWarning(REQUEST_CODE_DELETE, mAdapter.getSelectedItemsCount());
                } else if (v.getId() == R.id.treegroup_edit_tree) {
                    ArrayList<TreeGroupTreeData> tds = mAdapter.getSelectedItems();
                    // Edit acts only when exactly one row is checked, which is the same condition
                    // updateToolbarIcons uses to enable the button.
                    if (tds.size() != 1) return;
                    showSelectDialog(tds.get(0));
                }
                // This is a separate check rather than another else-branch. It opens
                // KennungslistenActivity in group mode with a slide-in animation.
                if (v.getId() == R.id.generic_toolbar_action_list) {
                    Intent i = new Intent(getActivity(), KennungslistenActivity.class);
                    i.putExtra("EXTRA_KEY_KENNUNGSLISTE_TYPE", 0);
                    i.putExtra("EXTRA_KEY_KENNUNGSLISTE_GROUP_MODE", true);
                    getActivity().startActivity(i);
                    getActivity().overridePendingTransition(R.anim.activity_move_in_right, R.anim.activity_move_out_left);
                }
            }
        });
         mTreeList = (ListView) mRootView.findViewById(R.id.treegroup_detail_treelist_list);
        mTreeList.setOnItemClickListener(this);

        // Without a tree feature nothing is loaded, and mAdapter stays null.
        if (mTreeFeature != null) {
            setVisualData(mRootView);
        }

        updateToolbarIcons();
        return mRootView;
    }

    /**
     * A null td means a new row. Otherwise the dialog changes td in place and hands the same
     * object back to onTreeTypeDialogFinished.
     */
    private void showSelectDialog(TreeGroupTreeData td) {

        TreeTypeDialogFragment filterDialog = new TreeTypeDialogFragment();
        filterDialog.mListener = this;
        filterDialog.mTreeData = td;
        // The share still free: 100 minus the other rows, so an edited row keeps its own share.
        // Example: rows at 30 and 50, editing the 30 row gives 100 - 80 + 30 = 50.
        filterDialog.mRemainingPercentage = 100 - getTreeTotalPercentage() + (td != null ? td.mAnteil : 0);
        // Keeps the dialog's upper bound for the share from dropping below zero.
        if (filterDialog.mRemainingPercentage < 0) filterDialog.mRemainingPercentage = 0;

        // The fragment's context is cast to reach the activity's support fragment manager.
        filterDialog.show(((FragmentActivity) this.getContext()).getSupportFragmentManager(), TreeTypeDialogFragment.TREETYPE_DIALOG_TAG_NAME);
    }

    private void setVisualData(View root) {
        mAdapter = new TreeListAdapter();
        mAdapter.setCommonListItemClickListener(this);
        // The query runs off the main thread. The adapter is attached to the list only in the step
        // posted to the main looper, after every row has been added.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        Handler handler = new Handler(Looper.getMainLooper());
        executor.execute(() -> {
            LocalFeatureProvider featureProvider = new LocalFeatureProvider();
            QueryData qd = new QueryData();
            qd.setTable("V_BaumgruppenArten");
            qd.setAttributes(new String[]{"Guid", "RecordState", "LastChange", "InventoryItemGuid", "PlantSpeciesGuid", "Count", "Anteil"});
            // Restricts the rows to those belonging to the group being shown.
            qd.setFilter(NLSearchSupport.Is("InventoryItemGuid", mTreeFeature.getID()));
            FeatureIterator results = featureProvider.queryFeatures(getContext(), qd);
            // A null result adds no rows, so the empty view appears once the adapter is attached.
            if (results != null) {
                while (results.hasNext()) {
                    Feature f = results.next();
                    mAdapter.addTree(f);
                }
            }
            handler.post(() -> {
                mTreeList.setAdapter(mAdapter);
                mTreeList.setEmptyView(mRootView.findViewById(R.id.treegroup_detail_treelist_emptyelement));
                // The baseline is taken after all rows are in, so it reflects the stored state.
                mOrigHash = getForeignMD5FeatureHash();
            });
        });
    }

    @Override
    public boolean dependingDataChanged() {
        String newHash = getForeignMD5FeatureHash();
        return (!mOrigHash.equals(newHash));
    }

    /**
     * Builds one string from the rows in list order, with a "newtree" marker for unsaved rows,
     * then the type id, count and share, and returns its MD5 as hex. For example, a saved row with
     * type id abc, count 3 and share 25.0 adds "abc325.0". The check state is not part of the
     * string, so checking a row does not count as a change, but reordering or removing rows does.
     */
    private String getForeignMD5FeatureHash() {
        StringBuilder hash = new StringBuilder();
        TreeGroupTreeData td;
        for (int i = 0; i < mAdapter.getCount(); i++) {
            td = mAdapter.getItem(i);
            if (td.mFeature == null) hash.append("newtree");
            hash.append(td.mTreeTypeId);
            hash.append(td.mAnzahl);
            hash.append(td.mAnteil);
        }
        return new String(Hex.encodeHex(DigestUtils.md5(hash.toString())));
    }

    @Override
    public void doExternalSave() {
        // Skips the save when the row contents hash to the baseline.
        if (!dependingDataChanged()) return;
        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        TreeGroupTreeData td;
        Date today = new Date();
        // Rows deleted by the user are not handled here, because deleteTrees already removed them
        // from storage.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // Foreign model Handling
            td = mAdapter.getItem(i);
            // A row without a feature was added through the dialog and has not been stored yet, so
            // it is inserted rather than updated.
            if (td.mFeature == null) {
                Map<String, Object> values = new HashMap<String, Object>();
                values.put("RecordState", 0);
                values.put("PlantSpeciesGuid", td.mTreeTypeId);
                values.put("InventoryItemGuid", mTreeFeature.getID());
                // Only one of Anteil or Count is written, depending on the current mode. The other
                // column is left as it is.
                if (GeneralUtils.useTreeNumberInTreeGroupAsPercent(this.getContext()))
                    values.put("Anteil", td.mAnteil);
                else
                    values.put("Count", td.mAnzahl);
                featureProvider.insert(this.getContext(), "D_InventoryItemGroupSpecies", values);
            } else {
                Map<String, Object> values = new HashMap<String, Object>();
                values.put("RecordState", 0);
                values.put("PlantSpeciesGuid", td.mTreeTypeId);
                values.put("InventoryItemGuid", mTreeFeature.getID());
                if (GeneralUtils.useTreeNumberInTreeGroupAsPercent(this.getContext()))
                    values.put("Anteil", td.mAnteil);
                else
                    values.put("Count", td.mAnzahl);

                featureProvider.updateFeature(this.getContext(), "D_InventoryItemGroupSpecies", td.mFeature.getID(), values, true);
            }

        }
        // Resets the baseline so that an unchanged list is not saved again.
        mOrigHash = getForeignMD5FeatureHash();
    }

    @Override
    protected void processDeleteWarning(int requestcode) {
        deleteTrees();
    }

    /**
     * Stored rows are deleted from storage at once, without waiting for doExternalSave. Rows that
     * were never stored are only dropped from the list.
     */
    private void deleteTrees() {
        ArrayList<TreeGroupTreeData> treesToDelete = mAdapter.getSelectedItems();
        LocalFeatureProvider featureProvider = new LocalFeatureProvider();
        TreeGroupTreeData td;
        for (int i = 0; i < treesToDelete.size(); i++) {
            td = treesToDelete.get(i);
            if (td.mFeature != null) { // New items have no feature
                featureProvider.delete(this.getContext(), "D_InventoryItemGroupSpecies", td.mFeature.getID());
            }
            // ArrayList.remove matches by equals, which TreeGroupTreeData does not override, so it
            // removes this exact object.
            mAdapter.mData.remove(td);
        }

        if (treesToDelete.size() > 0) mAdapter.notifyDataSetChanged();
        // Deleting rows shrinks the selection, so the toolbar states are refreshed.
        updateToolbarIcons();
    }


    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the dialog on the row object itself, so the dialog edits it in place.
        showSelectDialog(mAdapter.getItem(position));
    }


    @Override
    public void onTreeTypeDialogFinished(TreeGroupTreeData treeData) {
        // Hides the soft keyboard the dialog may have left open and keeps it hidden for the
        // window.
        View view = getActivity().getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }

        // An object that is not yet in the list is a new row and gets appended. An existing row
        // was already changed in place and only needs a redraw.
        if (!mAdapter.hasTreeData(treeData)) {
            mAdapter.addTreeData(treeData);
        } else {
            mAdapter.notifyDataSetChanged();
        }

    }


    /**
     * Each row checkbox toggle reports here, with its position as buttonId and a null feature.
     * Only the toolbar states are updated.
     */
    @Override
    public void CommonListItemBtnClicked(int buttonId, Feature feature) {
        updateToolbarIcons();
    }

    /**
     * Delete is enabled when at least one row is checked, edit when exactly one is. Buttons that
     * are not found are skipped, and nothing happens before the adapter exists.
     */
    private void updateToolbarIcons() {
        if (mAdapter == null) return;
        int nofSelection = mAdapter.getSelectedItemsCount();
        View v = mRootView.findViewById(R.id.treegroup_delete_tree);
        if (v != null) v.setEnabled(nofSelection > 0);
        v = mRootView.findViewById(R.id.treegroup_edit_tree);
        if (v != null) v.setEnabled(nofSelection == 1);
    }


    /**
     * Backs the list with mData in insertion order. A row's position doubles as its id, so ids
     * shift after a deletion.
     */
    private class TreeListAdapter extends BaseAdapter {
        ArrayList<TreeGroupTreeData> mData = new ArrayList<>();
        private CommonListItemsBtnClickHandler mDelegate;

        public TreeListAdapter() {
        }

        /**
         * Turns one queried feature into a row. Attributes that are absent keep the row's defaults
         * of 0, 0.0 and "". The casts expect Count as Integer, Anteil as Double and
         * PlantSpeciesGuid as String.
         */
        public void addTree(Feature feature) {
            TreeGroupTreeData newData = new TreeGroupTreeData();
            newData.mValue = TreeViewDao.getTreeTypeName(TreeGroupDetailTreeListFragment.this.getContext(), feature, false);
            newData.mFeature = feature;

            if (feature.getAttribute("Count") != null)
                newData.mAnzahl = (Integer) feature.getAttribute("Count");

            if (feature.getAttribute("Anteil") != null)
                newData.mAnteil = (Double) feature.getAttribute("Anteil");

            if (feature.getAttribute("PlantSpeciesGuid") != null)
                newData.mTreeTypeId = (String) feature.getAttribute("PlantSpeciesGuid");

            addTreeData(newData);
        }

        public void addTreeData(TreeGroupTreeData td) {
            mData.add(td);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mData.size();
        }

        @Override
        public TreeGroupTreeData getItem(int position) {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row views are recycled, so every listener below is set again on each bind and
            // captures the row and position currently shown.
            View view = convertView;
            if (view == null) {
                view = getActivity().getLayoutInflater().inflate(R.layout.treegroup_treetype_list_item, parent, false);
            }

            TreeGroupTreeData td = getItem(position);

            TextView baumartTV = (TextView) view.findViewById(R.id.treegroup_tree_type);
            TextView anzahlTV = (TextView) view.findViewById(R.id.treegroup_tree_anzahl);

            final ToggleImageButton checkBtn = (ToggleImageButton) view.findViewById(R.id.treegroup_tree_checkbox_button);
            if (checkBtn != null) {
                // Toggling writes the check state into the row shown and tells the delegate, which
                // is the fragment, to refresh the toolbar.
                checkBtn.setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked) {
                        td.mChecked = isChecked;
                        if (mDelegate != null) mDelegate.CommonListItemBtnClicked(position, null);
                    }
                });
                checkBtn.setChecked(td.mChecked, true);
            }

            Button btn = (Button) view.findViewById(R.id.buttonPlus);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // In share mode the step stops when this row or the capped total is at 100.
                    // For example, rows at 60 and 40 total 100, so neither can rise. Counts have
                    // no upper limit.
                    if (GeneralUtils.useTreeNumberInTreeGroupAsPercent(TreeGroupDetailTreeListFragment.this.getContext())) {
                        if ((td.mAnteil >= 100) || (getTreeTotalPercentage() >= 100))
                            return;
                        td.mAnteil++;
                    } else {
                        td.mAnzahl++;
                    }
                    notifyDataSetChanged();
                }
            });

            btn = (Button) view.findViewById(R.id.buttonMinus);
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (GeneralUtils.useTreeNumberInTreeGroupAsPercent(TreeGroupDetailTreeListFragment.this.getContext())) {
                        // Neither mode steps below 1. A row already at 0 stays at 0, because the
                        // check is <= 1.
                        if (td.mAnteil <= 1)
                            return;
                        td.mAnteil--;
                    } else {
                        if (td.mAnzahl <= 1)
                            return;
                        td.mAnzahl--;
                    }
                    notifyDataSetChanged();
                }
            });

            if (baumartTV != null) baumartTV.setText(td.mValue);
            if (anzahlTV != null) {
                if (GeneralUtils.useTreeNumberInTreeGroupAsPercent(TreeGroupDetailTreeListFragment.this.getContext())) {
                    // The share is cast to int for display, so 33.5 shows as 33.
                    anzahlTV.setText(getActivity().getResources().getString(R.string.tree_group_detail_item_tree_label_percent, (int) td.mAnteil));
                } else {
                    anzahlTV.setText(getActivity().getResources().getString(R.string.tree_group_detail_item_tree_label_absolute, (int) td.mAnzahl));
                }
            }

            return view;
        }

        /**
         * Matches stored rows by feature id, ignoring case and skipping unsaved rows. Returns null
         * when there is no match.
         */
        public TreeGroupTreeData getFeatureWithId(String id) {
            for (int i = 0; i < mData.size(); i++) {
                if (mData.get(i).mFeature == null) continue;
                if (mData.get(i).mFeature.getID().equalsIgnoreCase(id))
                    return mData.get(i);
            }
            return null;
        }

        public ArrayList<TreeGroupTreeData> getSelectedItems() {
            ArrayList<TreeGroupTreeData> result = new ArrayList<>();
            TreeGroupTreeData td;

            for (int i = 0; i < getCount(); i++) {
                // Reads through the outer mAdapter field, which is this same adapter once
                // setVisualData has assigned it.
                td = mAdapter.getItem(i);
                if (td.mChecked) result.add(td);
            }
            return result;
        }

        public void setCommonListItemClickListener(CommonListItemsBtnClickHandler mDelegate) {
            this.mDelegate = mDelegate;
        }

        public int getSelectedItemsCount() {
            TreeGroupTreeData td;
            int result = 0;
            for (int i = 0; i < getCount(); i++) {
                td = mAdapter.getItem(i);
                if (td.mChecked) result++;
            }
            return result;
        }

        /**
         * Compares by reference, so a separate object with equal values counts as absent.
         */
        public boolean hasTreeData(TreeGroupTreeData treeData) {
            for (int i = 0; i < getCount(); i++) {
                if (mAdapter.getItem(i) == treeData) return true;
            }
            return false;
        }
    }


    /**
     * Sums the shares of all rows and caps the result at 100. For example, rows at 60 and 50 give
     * 100, not 110.
     */
    private double getTreeTotalPercentage() {
        double perc = 0;
        ArrayList<TreeGroupTreeData> tds = mAdapter.mData;

        for (TreeGroupTreeData td : tds) {
            perc += td.mAnteil;
        }
        if (perc > 100) perc = 100;
        return perc;
    }



}
