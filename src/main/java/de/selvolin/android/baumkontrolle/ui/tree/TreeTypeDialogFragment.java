/*
 * Shows an alert dialog for picking a tree species from an autocomplete list and entering a count
 * or percent share, then hands the row to a listener. Before showing it, the caller sets
 * mListener, mTreeData and mRemainingPercentage. A non-null mTreeData is prefilled and changed in
 * place, and a null one is replaced by a new row only when OK is pressed. The OK button is enabled
 * only while the adapter holds a selected species, checked when the dialog appears and after every
 * text change. GeneralUtils.useTreeNumberInTreeGroupAsPercent decides whether the number field
 * means a count or a share.
 */
package de.selvolin.android.baumkontrolle.ui.tree;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.tree.TreeTypeAdapter;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;

public class TreeTypeDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
	public static final String ARGUMENT_BUNDLE_SELECTION_OBJECT = "de.selvolin.android.baumkontrolle.ui.tree.TreeTypeDialogFragment.selection";

    public interface TreeTypeDialogListener {
		/**
		 * Called only when OK is pressed with a species selected. When editing, it receives the
		 * same object that was passed in as mTreeData.
		 */
		public void onTreeTypeDialogFinished(TreeGroupTreeData position);
	}

	public static final String TREETYPE_DIALOG_TAG_NAME = "TREETYPE_DIALOG_TAG_NAME";
	
	private AlertDialog mDialog;
	/**
	 * Set by the caller before showing. onClick calls it without a null check.
	 */
	public TreeTypeDialogListener mListener = null;
    TreeGroupTreeData mTreeData = null;
	private TreeTypeAdapter mAdapter;
	private EditText mAnzahlEditText;
    /**
     * Upper bound applied to the entered share when OK is pressed.
     */
    public double mRemainingPercentage;

    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		builder.setTitle(R.string.treelist_filter_dialog_title2)
				.setPositiveButton(R.string.common_dialog_ok, this)
				.setNegativeButton(R.string.common_dialog_cancel, this);

		ViewGroup contentView = (ViewGroup) ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.fragment_tree_type_dialog_view, null);
		builder.setView(contentView);

        final AutoCompleteTextView mAutoCompleteText = (AutoCompleteTextView) contentView.findViewById(R.id.fragment_tree_type_dialog_autocomplete);
        mAnzahlEditText = (EditText) contentView.findViewById(R.id.fragment_tree_type_dialog_edit_anzahl);
		mAdapter = new TreeTypeAdapter(getContext(), R.layout.tree_type_list_item, TreeViewDao.getTreeTypes(getContext()), mAutoCompleteText);

		final TextView label = (TextView) contentView.findViewById(R.id.fragment_tree_type_dialog_label_anzahl);

		mAutoCompleteText.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}

			@Override
			public void afterTextChanged(Editable s) {
                if (mAdapter == null) return;
                Button btn;
                btn = mDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                // The button is null until the dialog has been shown. Whether it is enabled
                // follows the adapter's selected item, not the typed text.
                if (btn == null) return;
                btn.setEnabled(mAdapter.mSelectedItem != null);
			}
		});

		mAutoCompleteText.setAdapter(mAdapter);

		mDialog = builder.create();
		
		mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			  @Override
			  public void onShow(DialogInterface dialog) {
			    // Sets the starting state of the button here, because AlertDialog creates its
			    // buttons only once the dialog is shown.
			    mDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(mAdapter.mSelectedItem != null);
			  }
			});

        // A new row starts with empty text. An edited row gets its number prefilled, its species
        // selected in the adapter, and focus on the number field.
        if (mTreeData == null) {
            mAutoCompleteText.setText("");
        } else {
            // A share is shown in double form, for example 25.0.
            if (GeneralUtils.useTreeNumberInTreeGroupAsPercent(getContext()))
                mAnzahlEditText.setText(mTreeData.mAnteil + "");
            else
                mAnzahlEditText.setText(mTreeData.mAnzahl + "");

            mAdapter.setSelection(mAdapter.getItemById(mTreeData.mTreeTypeId), null);

            contentView.setFocusableInTouchMode(true);
            mAnzahlEditText.requestFocus();

        }

        if (GeneralUtils.useTreeNumberInTreeGroupAsPercent(getContext()))
            label.setText(getResources().getString(R.string.tree_group_detail_select_tree_label_percent));
        else
            label.setText(getResources().getString(R.string.tree_group_detail_select_tree_label_absolute));

        return mDialog;
	}

    @Override
	public void onClick(DialogInterface dialog, int which) {
		// Cancel does nothing. OK without a selected species also neither changes nor reports
		// anything.
		if (which == DialogInterface.BUTTON_POSITIVE) {
			if (mAdapter.mSelectedItem != null) {
                // The new row is created only here, so cancelling never adds a row.
                if (mTreeData == null) mTreeData = new TreeGroupTreeData();
				mTreeData.mTreeTypeId = mAdapter.mSelectedItem.getGuid();
                if (GeneralUtils.useTreeNumberInTreeGroupAsPercent(this.getContext())) {
                    double anteil;
                    if (TextUtils.isEmpty(mAnzahlEditText.getText())) {
                        anteil=0;
                    } else {
                        // Non-numeric input is treated like an empty field, here and likewise in
                        // the Integer.parseInt for counts.
                        try {
                            anteil = Double.parseDouble(mAnzahlEditText.getText().toString());
                        } catch (NumberFormatException e) {
                            anteil = 0;
                        }
                    }
                    // Caps at 100 and then at the remaining share. For example, with 50 remaining,
                    // an entry of 80 becomes 50, and 150 becomes 100 and then 50. Negative values
                    // are not raised.
                    if (anteil > 100) anteil = 100;
                    if (anteil > mRemainingPercentage) anteil = mRemainingPercentage;
                    mTreeData.mAnteil = anteil;
                }
                else {
                    try {
                        // Counts are not bounded. An empty or non-numeric entry becomes 0.
                        mTreeData.mAnzahl = TextUtils.isEmpty(mAnzahlEditText.getText()) ? 0 : Integer.parseInt(mAnzahlEditText.getText().toString());
                    } catch (NumberFormatException e) {
                        mTreeData.mAnzahl = 0;
                    }
                }
				// Looks the name up again by id, so the list shows the species that was chosen.
				mTreeData.mValue = TreeViewDao.getTreeTypeName(this.getContext(), "" + mTreeData.mTreeTypeId, false);
				mListener.onTreeTypeDialogFinished(mTreeData);
			}
		}
	}
}
