/*
 * Shows a tree's damage assessment as one sectioned list and keeps its derived ratings and
 * pathogen records in step. onCreateView builds a DamageCategoryAdapter whose setData fills rows
 * from the tree feature's integer attributes and from D_TreePathogen records queried by the tree's
 * ID. Each row has a type: 4 is a pinned header, 0 a scored damage row, 2 the crown-condition row
 * and 1 a pathogen row. Edits call back into damageChanged, which recomputes the DamageDegree and
 * TotalResult rows as maxima and refreshes the two toolbar texts. save writes each row into the
 * feature; doExternalSave deletes and reinserts all of the tree's pathogen records.
 */
package de.selvolin.android.baumkontrolle.ui.tree;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import de.obdalia.pinnedsectionlistview.PinnedSectionListView;
import de.selvolin.android.NLSearchSupport;
import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.tree.TreeTypedDamage;
import de.selvolin.android.baumkontrolle.ui.general.KennungslistenActivity;
import de.selvolin.android.baumkontrolle.ui.helper.CommonListItemsBtnClickHandler;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.baumkontrolle.ui.widget.DamageCategoryDetailKonenZustandListControl;
import de.selvolin.android.baumkontrolle.ui.widget.DamageCategoryDetailListControl;
import de.selvolin.android.baumkontrolle.ui.widget.DetailListBaseControl;
import de.selvolin.android.baumkontrolle.ui.widget.SchaderregerDetailListControl;
import de.selvolin.android.feature.Feature;
import de.selvolin.android.feature.FeatureIterator;
import de.selvolin.android.feature.provider.LocalFeatureProvider;
import de.selvolin.android.feature.provider.QueryData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class TreeDetailDamageFragment extends TreeFragment implements CommonListItemsBtnClickHandler,
		DamagerDialogFragment.DamagerDialogListener {

	/**
	 * Sectioned list view; header rows are pinned because isItemViewTypePinned returns true for
	 * type 4.
	 */
	private PinnedSectionListView mList = null;
	/**
	 * Adapter holding every row; most methods below read or change its rows, so it must exist, as
	 * onCreateView creates it, before they run.
	 */
	private DamageCategoryAdapter mAdapter;
	/**
	 * Toolbar texts for the total and damage-degree values; they stay null until onCreateView
	 * finds them, so updateDamagesText checks them, but damageChanged(TreeTypedDamage) does not.
	 */
	TextView mTVGesamt = null;
	TextView mTVSchad = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mRootView = (ViewGroup) inflater.inflate(R.layout.fragment_tree_detail_damage_page, container, false);
		mList = mRootView.findViewById(R.id.fragment_tree_detail_damage_list);
		mAdapter = new DamageCategoryAdapter(getContext(), this);
		// Must be set before setData, because every add method copies mFragment into the new row's
		// mTreeFragment.
		mAdapter.mFragment = this;
		mAdapter.setData();
		mList.setAdapter(mAdapter);
		GeneralUtils.inflateToolbar(mRootView, R.id.tree_detail_damage_top_toolbar,
				R.layout.tree_detail_damage_toolbar_top, new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (v.getId() == R.id.generic_toolbar_action_list) {
							Intent intent = new Intent(getActivity(), KennungslistenActivity.class);
							intent.putExtra("EXTRA_KEY_KENNUNGSLISTE_TYPE", 1);
							startActivity(intent);
						} else if (v.getId() == R.id.damage_detail_toolbar_damagetext_container) {
							// Fixed list position: with no pathogen rows, the order setData builds
							// puts the DamageDegree row at 32. The header and region rows take 0
							// to 25, the pathogen header is 26, the rating header is 27, and its
							// rows run from 28.
							mList.setSelection(32);
						} else if (v.getId() == R.id.generic_toolbar_action_damager) {
							addDamager();
						}
					}
				});
		mTVGesamt = mRootView
				.findViewById(R.id.tree_detail_damage_top_toolbar)
				.findViewById(R.id.damage_detail_toolbar_tv_gesamt);
		mTVSchad = mRootView
				.findViewById(R.id.tree_detail_damage_top_toolbar)
				.findViewById(R.id.damage_detail_toolbar_tv_schad);
		// Fills both toolbar texts from the rows that setData has just created.
		updateDamagesText();
		return mRootView;
	}

	/**
	 * Opens the pathogen picker with this fragment as listener, so the user's choice comes back
	 * through onDamagerDialogFinished; the context must be a FragmentActivity for the cast to
	 * succeed.
	 */
	private void addDamager() {
		DamagerDialogFragment filterDialog = new DamagerDialogFragment();
		filterDialog.mListener = this;
		filterDialog.show(((FragmentActivity) getContext())
				.getSupportFragmentManager(), "DAMAGER_DIALOG_TAG_NAME");

	}

	/**
	 * Holds the rows in display order in mData; a row's list position is its index there, and
	 * getItemId simply returns that position.
	 */
	public class DamageCategoryAdapter extends BaseAdapter implements PinnedSectionListView.PinnedSectionListAdapter,
			SchaderregerDetailListControl.SchaderregerDeleteHandler {

		/**
		 * Back reference copied into scored and pathogen rows; it is null until the fragment
		 * assigns it.
		 */
		TreeDetailDamageFragment mFragment = null;
		private final ArrayList<TreeTypedDamage> mData = new ArrayList<TreeTypedDamage>();

		private final Context mContext;

		protected CommonListItemsBtnClickHandler mDelegate;

		/**
		 * init already sets mDelegate and the inflater from ctx, so the field assignments after it
		 * repeat mDelegate and add only mContext.
		 */
		public DamageCategoryAdapter(Context ctx, CommonListItemsBtnClickHandler delegate) {
			init(delegate, ctx);
			mContext = ctx;
			mDelegate = delegate;
		}

		/**
		 * Appends a type-4 header and returns the new row count, that is, the header's position
		 * plus one.
		 */
		public int addHeader(String title) {
			TreeTypedDamage newElem = new TreeTypedDamage();
			newElem.mType = 4;
			newElem.mTitle = title;
			mData.add(newElem);
			return mData.size();
		}

		/**
		 * Scored rows are always type 0; their value comes from the named integer attribute of the
		 * feature.
		 */
		public void addDamageItem(Feature feature, int dtype, int subtype, String attr) {
			addDamagedItem(feature, dtype, subtype, attr, 0);
		}

		/**
		 * Pathogen rows are type 1 and are inserted at index when it is a valid existing position,
		 * otherwise appended.
		 */
		public void addSchaderregerItem(Feature feature, String pathoid, String dirid, String impid, String locid,
																		String treepathogenId, int index) {
			addDamagedItem(feature, pathoid, dirid, impid, locid, treepathogenId, 1, index);
		}

		private void addDamagedItem(Feature feature, String pathoid, String dirid, String impid, String locid, String treePathogenId, int typ) {
			addDamagedItem(feature, pathoid, dirid, impid, locid, treePathogenId, typ, -1);
		}

		/**
		 * A null feature adds nothing. mIndex records the list size at creation time, not the
		 * insert position, so an inserted row's mIndex can differ from where it ends up. pathoid
		 * is stored both as mAttribute and as mValueId, and doExternalSave writes mValueId back as
		 * PathogenGuid.
		 */
		private void addDamagedItem(Feature feature, String pathoid, String dirid, String impid, String locid,
			String treepathogenId, int typ, int index) {
			if (feature == null) {
				return;
			}
			TreeTypedDamage newElem = new TreeTypedDamage();
			newElem.mType = typ;
			newElem.mFeature = feature;
			newElem.mIndex = mData.size();
			newElem.m_dmgLocation = locid;
			newElem.m_dmgDirection = dirid;
			newElem.mAttribute = pathoid;
			newElem.m_dmgImpact = impid;
			newElem.mTreeFragment = mFragment;
			newElem.mValueId = pathoid;
			newElem.mTreePatId = treepathogenId;
			if (index != -1 && index < mData.size()) {
				mData.add(index, newElem);
			} else {
				mData.add(newElem);
			}
		}

		/**
		 * The stored attribute value must be an Integer for the cast to unbox. A missing attribute
		 * gives mValue 0 but mOrigValue null, so the row can still tell "never set" apart from an
		 * explicit 0.
		 */
		private void addDamagedItem(Feature feature, int dtype, int subtype, String attr, int typ) {

			if (feature == null) {
				return;
			}
			TreeTypedDamage newElem = new TreeTypedDamage();
			newElem.mType = typ;
			newElem.mDamageType = dtype;
			newElem.mDamageSubType = subtype;
			newElem.mFeature = feature;
			newElem.mIndex = mData.size();
			newElem.mAttribute = attr;
			newElem.mTreeFragment = mFragment;
			Object obj = feature.getAttribute(newElem.mAttribute);
			if (obj != null) {
				newElem.mValue = (int) obj;
				newElem.mOrigValue = (int) obj;
			} else {
				newElem.mValue = 0;
				newElem.mOrigValue = null;
			}
			mData.add(newElem);
		}

		/**
		 * The crown-condition row has no damage type, subtype or attribute, all -1 or null, so the
		 * type and subtype lookups never match it; it loads its own data through readData.
		 */
		private void addKronenzustandItem(Feature feature) {
			TreeTypedDamage newElem = new TreeTypedDamage();
			newElem.mType = 2;
			newElem.mDamageType = -1 ;
			newElem.mDamageSubType = -1;
			newElem.mFeature = feature;
			newElem.mIndex = -1;
			newElem.mAttribute = null;
			newElem.readData();
			mData.add(newElem);
		}

		private void init(CommonListItemsBtnClickHandler delegate, Context ctx) {

			mDelegate = delegate;
			mInflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		}

		private LayoutInflater mInflater;

		/**
		 * Returns the position just after the last pathogen row, or just after the pest header
		 * when there is none. It returns 0 if that header is missing. Example: with the header at
		 * 26 and pathogen rows at 27 and 28, it returns 29, before the rating header.
		 */
		int getNextSchaderregerIndex() {
			int index = -1;
			int headerIndex = -1;
			for (int i = 0; i < mData.size(); i++) {
				if (mData.get(i).mType == 4 && mData.get(i).mTitle
						.equals(mContext.getString(R.string.tree_damage_category_title_schaedlinge))) {
					headerIndex = i;
				} else if (mData.get(i).mType == 1) {
					index = i;
				}
			}
			if (index == -1) {
				return headerIndex + 1;
			} else {
				return index + 1;
			}
		}

		/**
		 * Rebuilds every row from scratch. The section order and the five subtypes per body region
		 * set the fixed positions that other code relies on, for example the toolbar's
		 * setSelection.
		 */
		public void setData() {
			mData.clear();

			addHeader(mContext.getString(R.string.tree_damage_category_title_crown));
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_KRONE, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_ASTUNG, "CrownWounds");
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_KRONE, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_RINDE, "CrownBarkDamage");
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_KRONE, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_FAEULE, "CrownDecay");
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_KRONE, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_RISSE, "CrownCracks");
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_KRONE, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_WACHSTUM, "CrownGrowthDeficits");
			addHeader(mContext.getString(R.string.tree_damage_category_title_crownansatz));
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_KRONENANSATZ, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_ASTUNG, "CrownbaseWounds");
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_KRONENANSATZ, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_RINDE, "CrownbaseBarkDamage");
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_KRONENANSATZ, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_FAEULE, "CrownbaseDecay");
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_KRONENANSATZ, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_RISSE, "CrownbaseCracks");
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_KRONENANSATZ, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_WACHSTUM, "CrownbaseGrowthDeficits");
			addHeader(mContext.getString(R.string.tree_damage_category_title_stamm));
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_STAMM, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_ASTUNG, "StemWounds");
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_STAMM, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_RINDE, "StemBarkDamage");
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_STAMM, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_FAEULE, "StemDecay");
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_STAMM, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_RISSE, "StemCracks");
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_STAMM, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_WACHSTUM, "StemGrowthDeficits");
			addHeader(mContext.getString(R.string.tree_damage_category_title_stammfuss));
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_STAMMFUSS, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_ASTUNG, "RootWounds");
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_STAMMFUSS, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_RINDE, "RootBarkDamage");
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_STAMMFUSS, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_FAEULE, "RootDecay");
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_STAMMFUSS, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_RISSE, "RootCracks");
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_STAMMFUSS, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_WACHSTUM, "RootGrowthDeficits");
			addHeader(mContext.getString(R.string.tree_damage_category_title_kronenzustand));
			addKronenzustandItem(mTreeFeature);
			addHeader(mContext.getString(R.string.tree_damage_category_title_schaedlinge));
			// Reads the tree's pathogen records ordered by Index, so the order doExternalSave
			// writes comes back unchanged on the next load.
			LocalFeatureProvider featureProvider = new LocalFeatureProvider();
			QueryData qd = new QueryData();
			qd.setTable("D_TreePathogen");
			qd.setAttributes(new String[]{"Guid", "PathogenGuid", "PathogenDirectionGuid", "PathogenImpactGuid", "PathogenLocationGuid"});
			qd.setFilter(NLSearchSupport.Is("InventoryItemGuid", mTreeFeature.getID()));
			qd.setOrderBy("\"Index\" asc, LastChange desc");
			FeatureIterator results = featureProvider.queryFeatures(getContext(), qd);
			while(results.hasNext()) {
				// This local shadows the tree feature field; inside the loop it is the pathogen
				// record, and its ID becomes the row's mTreePatId.
				Feature mTreeFeature = results.next();
				String pathoid = mTreeFeature.getString("PathogenGuid");
				String dirid = mTreeFeature.getString("PathogenDirectionGuid");
				String impid = mTreeFeature.getString("PathogenImpactGuid");
				String locid = mTreeFeature.getString("PathogenLocationGuid");
				// During loading the computed index equals the current size, so each record is in
				// effect appended in query order after the pest header.
				addSchaderregerItem(mTreeFeature, pathoid, dirid, impid, locid, mTreeFeature.getID(), getNextSchaderregerIndex());
			}
			addHeader(mContext.getString(R.string.tree_damage_category_title_bewertung));
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_BEWERTUNG, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_STANDSICHT, "ReducedStability");
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_BEWERTUNG, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_TOTHOLZ, "Deadwood");
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_BEWERTUNG, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_ZWIESEL, "Codominants");
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_BEWERTUNG, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_VITALITAET, "Vitality");
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_BEWERTUNG, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_SCHAEDIGUNGSGRAD, "DamageDegree");
			addDamageItem(mTreeFeature, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_BEWERTUNG, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_GESAMT, "TotalResult");
		}

		@Override
		public int getCount() {

			return mData.size();
		}

		@Override
		public TreeTypedDamage getItem(int position) {

			return mData.get(position);
		}

		/**
		 * ListView needs each type below this count; types 0, 1, 2 and 4 are produced, so the
		 * count must stay 5 while headers use 4.
		 */
		@Override
		public int getViewTypeCount() {

			return 5;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getItemViewType(int position) {
			return getItem(position).mType;
		}

		/**
		 * A recycled convertView arrives with the same view type, so only a new view gets a
		 * control created and tagged; every call then rebinds the current row through setData or
		 * setText.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view = convertView;

			int rowType = getItemViewType(position);

			TreeTypedDamage f = getItem(position);

			switch (rowType) {
			case 2:
				if (convertView == null) {
					view = new DamageCategoryDetailKonenZustandListControl(mContext);
					view.setTag("Kronenzustand: " + position);
				}
				DetailListBaseControl catView = (DetailListBaseControl) view;
				catView.setClickable(true);
				catView.setData(f);
				break;

			case 0:
				if (convertView == null) {
					view = new DamageCategoryDetailListControl(mContext);
					view.setTag("Item");
				}
				DetailListBaseControl catInputView = (DetailListBaseControl) view;
				catInputView.setClickable(true);
				catInputView.setData(f);
				break;

			case 1:
				if (convertView == null) {
					view = new SchaderregerDetailListControl(mContext, this);
					view.setTag("Schaderreger: " + position);
				}
				DetailListBaseControl speciesView = (DetailListBaseControl) view;
				speciesView.setClickable(true);
				speciesView.setData(f);
				break;

			case 4:
				if (convertView == null) {
					// Inflated without a parent, so the header layout's own root layout parameters
					// are not applied.
					view = mInflater.inflate(R.layout.tree_detail_damage_header, null);
					view.setTag("Separator");
				}
				view.setClickable(true);
				TextView tv = (TextView) view.findViewById(R.id.tree_damage_category_header);
				tv.setText(f.mTitle);
				break;
			}

			return view;
		}

		@Override
		public boolean isItemViewTypePinned(int viewType) {
			return viewType == 4;
		}

		/**
		 * Collects mValue only from scored (type 0) rows of the given damage category; an empty
		 * result leads getMaxValueByType to return -1.
		 */
		public ArrayList<Integer> getValuesByType(int type) {
			ArrayList<Integer> res = new ArrayList<Integer>();
			for (int i = 0; i < mData.size(); i++) {
				TreeTypedDamage item = mData.get(i);
				if (item.mDamageType == type) {
					if (item.mType == 0) {
						res.add(mData.get(i).mValue);
					}
				}
			}
			return res;
		}

		/**
		 * Linear search returning the first matching row, or null. Callers always pass type 0
		 * together with a rating subtype to find a single fixed row.
		 */
		public TreeTypedDamage getItemByTypeDTypeAndSubType(int typ, int dtype, int dstype) {
			for (int i = 0; i < mData.size(); i++) {
				TreeTypedDamage item = mData.get(i);

				if (item.mType == typ && item.mDamageType == dtype && item.mDamageSubType == dstype) {
						return item;
				}
			}
			return null;
		}

		/**
		 * Asks for confirmation and then removes the control's row object from the list. The
		 * stored record is not touched here; it disappears because doExternalSave rewrites the
		 * full set from the remaining rows.
		 */
		@Override
		public void deleteSchaderregerControl(SchaderregerDetailListControl item) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
			builder.setMessage(getContext().getString(R.string.tree_detail_damager_delete_confirm));
			builder.setPositiveButton(getContext().getString(R.string.yes), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					mData.remove(item.mDamage);
					notifyDataSetChanged();
					dialog.dismiss();
				}
			});
			builder.setNegativeButton(getContext().getString(R.string.no), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public void CommonListItemBtnClicked(int buttonId, Feature feature) {

	}

	/**
	 * Asks every row, headers included, to write its value into the feature, and always reports
	 * success.
	 */
	@Override
	public boolean save() {
		for(int i = 0; i < mAdapter.getCount(); i++) {
			mAdapter.getItem(i).saveToFeature();
		}
		return true;
	}

	/**
	 * Replaces rather than updates: all of the tree's D_TreePathogen records are deleted first,
	 * then one is inserted per type-1 row in list order. Index therefore runs 0, 1, 2… with no
	 * gaps, and the list order becomes the stored order.
	 */
	@Override
	public void doExternalSave() {
		LocalFeatureProvider featureProvider = new LocalFeatureProvider();
		featureProvider.doDelete(getContext(), "D_TreePathogen", NLSearchSupport.Is("InventoryItemGuid", mTreeFeature.getID()));
		int dagamerCounter = 0;
		for(int i = 0; i < mAdapter.getCount(); i++) {
			if (mAdapter.getItem(i).mType == 1) {
				Map<String, Object> val = new HashMap<>();
				TreeTypedDamage damage = mAdapter.getItem(i);
				val.put("InventoryItemGuid", mTreeFeature.getID());
				val.put("PathogenGuid", damage.mValueId);
				val.put("PathogenDirectionGuid", damage.m_dmgDirection);
				val.put("PathogenImpactGuid", damage.m_dmgImpact);
				val.put("PathogenLocationGuid", damage.m_dmgLocation);
				// The column name is quoted in the key, matching the quoted "Index" used in
				// setData's ORDER BY.
				val.put("\"Index\"", dagamerCounter);
				dagamerCounter++;
				// Rows added from the dialog may lack an ID; one generated here is kept on the
				// row, so the next save reuses it.
				if (TextUtils.isEmpty(damage.mTreePatId)) {
					damage.mTreePatId = UUID.randomUUID().toString();
				}
				val.put("Guid", damage.mTreePatId);
				featureProvider.insert(getContext(), "D_TreePathogen", val);
			}
		}
	}

	/**
	 * Beyond the base checks, each rating that the project settings mark as required must be
	 * nonzero. A missing row does not fail the check; only a row whose value is 0 does.
	 */
	@Override
	public boolean checkAllPflichtfelderFilled() {
		if (!super.checkAllPflichtfelderFilled()) {
			return false;
		}
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
		if (sharedPref.getBoolean(getString(R.string.project_settings_preference_gesamtbewertung_key), false)) {
			TreeTypedDamage dmg = mAdapter.getItemByTypeDTypeAndSubType(0, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_BEWERTUNG, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_GESAMT);
			if (dmg != null) {
				if (dmg.mValue == 0) {
					return false;
				}
			}
		}
		if (sharedPref.getBoolean(getString(R.string.project_settings_preference_vitalitaet_key), false)) {
			TreeTypedDamage dmg = mAdapter.getItemByTypeDTypeAndSubType(0, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_BEWERTUNG, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_VITALITAET);
			if (dmg != null) {
				if (dmg.mValue == 0) {
					return false;
				}
			}
		}
		if (sharedPref.getBoolean(getString(R.string.project_settings_preference_schaedigung_key), false)) {
			TreeTypedDamage dmg = mAdapter.getItemByTypeDTypeAndSubType(0, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_BEWERTUNG, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_SCHAEDIGUNGSGRAD);
			if (dmg != null) {
				if (dmg.mValue == 0) {
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Only a TotalResult change updates a row. The adapter is notified only when the value really
	 * differs, which stops a feedback round trip from redrawing again. The toolbar texts are
	 * refreshed for any attribute.
	 */
	@Override
	public void featureChanged(String attr, int val) {
		if (attr.equalsIgnoreCase("TotalResult")) {
			if (TextUtils.isEmpty(attr)) {
				return;
			}
			TreeTypedDamage dmg = mAdapter.getItemByTypeDTypeAndSubType(0, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_BEWERTUNG, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_GESAMT);
			if (dmg == null) {
				return;
			}
			if (dmg.mValue == val) {
				return;
			}
			dmg.mValue = val;
			mAdapter.notifyDataSetChanged();
		}
		updateDamagesText();
	}

	/**
	 * Toolbar values come straight from the DamageDegree and TotalResult rows; a row or view that
	 * does not exist yet is skipped.
	 */
	public void updateDamagesText() {
		TreeTypedDamage dmg = mAdapter.getItemByTypeDTypeAndSubType(0, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_BEWERTUNG, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_SCHAEDIGUNGSGRAD);
		if (mTVSchad != null && dmg != null) {
			mTVSchad.setText(getActivity().getResources()
					.getString(R.string.tree_detail_damage_schad_title, dmg.mValue));
		}
		dmg = mAdapter.getItemByTypeDTypeAndSubType(0, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_BEWERTUNG, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_GESAMT);
		if (mTVGesamt != null && dmg != null) {
			mTVGesamt.setText(getActivity().getResources()
					.getString(R.string.tree_detail_damage_gesamt_title, dmg.mValue));
		}
	}

	/**
	 * Maximum of a category's scored values, -1 when it has none; example: values 2, 0, 3 give 3.
	 */
	private int getMaxValueByType(int type) {
		ArrayList<Integer> values = mAdapter.getValuesByType(type);
		int maxval = -1;
		for (int i = 0; i < values.size(); i++) {
			maxval = Math.max(maxval, (int) values.get(i));
		}
		return maxval;
	}

	/**
	 * Damage degree comes from the four body regions only (crown, crown base, stem, stem base); it
	 * is -1 if none has rows.
	 */
	public int getMaxValSchaedigung() {
		int maxVal = -1;
		maxVal = Math.max(maxVal, getMaxValueByType(DetailListBaseControl.DAMAGE_CATEGORY_TYPE_KRONE));
		maxVal = Math.max(maxVal, getMaxValueByType(DetailListBaseControl.DAMAGE_CATEGORY_TYPE_KRONENANSATZ));
		maxVal = Math.max(maxVal, getMaxValueByType(DetailListBaseControl.DAMAGE_CATEGORY_TYPE_STAMM));
		maxVal = Math.max(maxVal, getMaxValueByType(DetailListBaseControl.DAMAGE_CATEGORY_TYPE_STAMMFUSS));
		return maxVal;
	}

	/**
	 * Maximum of stability, deadwood, codominants and vitality. DamageDegree and TotalResult are
	 * left out, so callers combine them separately.
	 */
	public int getMaxValBewertung() {
		int maxVal = -1;
		TreeTypedDamage dmg = mAdapter.getItemByTypeDTypeAndSubType(0, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_BEWERTUNG, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_STANDSICHT);
		if (dmg != null) {
			maxVal = Math.max(maxVal, dmg.mValue);
		}
		dmg = mAdapter.getItemByTypeDTypeAndSubType(0, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_BEWERTUNG, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_TOTHOLZ);
		if (dmg != null) {
			maxVal = Math.max(maxVal, dmg.mValue);
		}
		dmg = mAdapter.getItemByTypeDTypeAndSubType(0, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_BEWERTUNG, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_ZWIESEL);
		if (dmg != null) {
			maxVal = Math.max(maxVal, dmg.mValue);
		}
		dmg = mAdapter.getItemByTypeDTypeAndSubType(0, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_BEWERTUNG, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_VITALITAET);
		if (dmg != null) {
			maxVal = Math.max(maxVal, dmg.mValue);
		}
		return maxVal;
	}

	/**
	 * Full recompute: DamageDegree becomes the maximum of the region values, and TotalResult
	 * becomes the maximum of that and the four ratings. Example: region maximum 2 and rating
	 * maximum 1 give DamageDegree 2 and TotalResult 2. The total is then passed to the activity,
	 * and the toolbar and list are refreshed.
	 */
	public void damageChanged() {
		int maxValSchad = getMaxValSchaedigung();
		TreeTypedDamage dmg = mAdapter.getItemByTypeDTypeAndSubType(0, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_BEWERTUNG, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_SCHAEDIGUNGSGRAD);
		if (dmg != null) {
			dmg.mValue = maxValSchad;
		}
		int maxValBewertung = getMaxValBewertung();
		maxValBewertung = Math.max(maxValBewertung, maxValSchad);
		dmg = mAdapter.getItemByTypeDTypeAndSubType(0, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_BEWERTUNG, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_GESAMT);
		if (dmg != null) {
			dmg.mValue = maxValBewertung;
		}
		getBaseActivity().featureChanged("TotalResult", maxValBewertung);
		updateDamagesText();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Incremental update after a single row changes. Changing the total only updates its text.
	 * Changing the damage degree proposes the maximum of it and the ratings. Any other change
	 * proposes the maximum of the ratings, the regions, the current degree and the changed value.
	 * The total thus never falls below the edited value.
	 */
	public void damageChanged(TreeTypedDamage damage) {
		if (damage == null) {
			return;
		}
		if (damage.mDamageSubType == DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_GESAMT) {
			// Writes to the toolbar view without a null check, so this must run only after
			// onCreateView.
			mTVGesamt.setText(getActivity().getResources()
				.getString(R.string.tree_detail_damage_gesamt_title, damage.mValue));
		} else if (damage.mDamageSubType == DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_SCHAEDIGUNGSGRAD) {
			mTVSchad.setText(getActivity().getResources()
					.getString(R.string.tree_detail_damage_schad_title, damage.mValue));
			// check if schaden > bewertung
			int maxBewertung = getMaxValBewertung();
			// The row is fetched only to confirm that a TotalResult row exists before the new
			// total is proposed to the activity.
			TreeTypedDamage dmg = mAdapter.getItemByTypeDTypeAndSubType(0, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_BEWERTUNG, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_GESAMT);
			if (dmg != null) {
				getBaseActivity().featureChanged("TotalResult",
						Math.max(maxBewertung, damage.mValue));
			}
		} else {
			int maxBewertung = getMaxValBewertung();
			int maxSchad = getMaxValSchaedigung();
			maxBewertung = Math.max(maxBewertung, maxSchad);
			TreeTypedDamage dmg = mAdapter.getItemByTypeDTypeAndSubType(0, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_BEWERTUNG, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_SCHAEDIGUNGSGRAD);
			if (dmg != null) {
				maxBewertung = Math.max(maxBewertung, dmg.mValue);
			}
			TreeTypedDamage total = mAdapter.getItemByTypeDTypeAndSubType(0, DetailListBaseControl.DAMAGE_CATEGORY_TYPE_BEWERTUNG, DetailListBaseControl.DAMAGE_CATEGORY_SUBTYPE_GESAMT);
			if (total != null) {

				getBaseActivity().featureChanged("TotalResult",
						Math.max(maxBewertung, damage.mValue));
			}
		}
	}

	/**
	 * The selected pathogen row goes after the existing ones and before the rating header; its
	 * feature is the tree feature, and its IDs come from the dialog selection.
	 */
	@Override
	public void onDamagerDialogFinished(DamagerDialogSelection selection) {
		mAdapter.addSchaderregerItem(mTreeFeature, selection.mDamagerId, selection.mDirectionId,
			selection.mImpactId, selection.mLocationId, selection.mTreePatId, mAdapter.getNextSchaderregerIndex());
		mAdapter.notifyDataSetChanged();
	}
}
