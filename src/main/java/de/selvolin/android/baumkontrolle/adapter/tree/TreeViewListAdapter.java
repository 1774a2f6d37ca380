/*
 * Binds Feature records to list rows, inflating either a default or an extended row layout
 * according to the selected template id, and filling title, information text, a check toggle, an
 * optional filter value and, for extended rows only, status icons. The two setters for the
 * template and the filter attribute trigger a full rebind so visible rows update at once. Clicks
 * on the info button and the check toggle are forwarded to the delegate with the clicked view's id
 * and the row's feature. A stored feature id lets the caller scroll back to the last clicked item.
 */
package de.selvolin.android.baumkontrolle.adapter.tree;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import de.selvolin.android.baumkontrolle.R;
import de.selvolin.android.baumkontrolle.adapter.CommonFeatureAdapter;
import de.selvolin.android.baumkontrolle.dao.CommonDao;
import de.selvolin.android.baumkontrolle.dao.tree.TreeViewDao;
import de.selvolin.android.baumkontrolle.ui.helper.CommonListItemsBtnClickHandler;
import de.selvolin.android.baumkontrolle.ui.helper.GeneralUtils;
import de.selvolin.android.baumkontrolle.ui.widget.ToggleImageButton;
import de.selvolin.android.feature.Feature;

/**
 * ListAdapter für die Baumliste
 */
public class TreeViewListAdapter extends CommonFeatureAdapter {

	/**
	 * Selected row template, compared against tree_list_item_type_extended and
	 * tree_list_item_type_default; any other value falls back to the default layout when a new row
	 * is inflated.
	 */
	private int mListItemTypeId;
	/**
	 * Receives button events; may be null, in which case clicks still update the feature but
	 * notify nobody.
	 */
	protected CommonListItemsBtnClickHandler mDelegate;
	/**
	 * Attribute name whose value is shown in parentheses on each row; null or empty hides that
	 * value.
	 */
	private String mFilterAttribute;
    private Resources mResources;
    /**
     * Guid of the last clicked feature, resolved to a list position only on request.
     */
    private String clickedScrollToId = null;


    /**
	 * Konstruktor
	 *
	 * @param ctx
	 * @param delegate
	 */
	public TreeViewListAdapter(Context ctx, CommonListItemsBtnClickHandler delegate) {
		super(ctx, 0);
		mDelegate = delegate;
		mListItemTypeId = R.id.tree_list_item_type_default;
        // Stays null without a context; checkItemIcons then returns early.
        mResources = null;
        if (ctx != null) {
            mResources = ctx.getResources();
        }
	}

	/**
	 * Methode setzt das Item-Template für den Adapter. Evtl. notwendige Änderungen werden
	 * sofort angezeigt.
	 *
	 * @param id
	 */
	public void setItemTypeId(int id) {
		// Skips the rebind when the template is unchanged, avoiding a needless redraw of all rows.
		if(mListItemTypeId == id) {
			return;
		}
		mListItemTypeId = id;
		notifyDataSetChanged();
	}

	/**
	 * Methode teilt dem Adapter mit, welche Attribute-Id verwendet wird
	 *
	 *
	 * @param filterAttribute
	 * {@link Feature#getAttribute(String)}
	 */
	public void setFilterAttribute(String filterAttribute) {
		// Rebinds unconditionally, even when the same attribute is set again.
		mFilterAttribute = filterAttribute;
		notifyDataSetChanged();
	}

    /**
     * Methode übergibt aktuelle Template-Id für das angezeigte Layout
     *
     * @return int mListItemTypeId mit gewählten Layout (Default oder Extended)
     */
    public int getListItemId() {
        return mListItemTypeId;
    }

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View view = null;
		final Feature f = getItem(position);

        if (convertView == null) {
            if(mListItemTypeId == R.id.tree_list_item_type_extended) {
                view = getLayoutInflater().inflate(R.layout.tree_list_item_extended, parent, false);
            } else {
                view = getLayoutInflater().inflate(R.layout.tree_list_item_default, parent, false);
            }
		} else {
            // A recycled row is reused only if its root id matches the selected template;
            // otherwise a fresh row is inflated, so switching templates never shows stale layouts.
            // If the template id is neither known value, the recycled row is kept as is.
            if (convertView.getId() != R.id.tree_list_item_type_extended && mListItemTypeId == R.id.tree_list_item_type_extended) {
                view = getLayoutInflater().inflate(R.layout.tree_list_item_extended, parent, false);
            } else if (convertView.getId() != R.id.tree_list_item_type_default && mListItemTypeId == R.id.tree_list_item_type_default) {
                view = getLayoutInflater().inflate(R.layout.tree_list_item_default, parent, false);
            } else {
                view = convertView;
            }
        }
					
		String title = getTitle(f);
		String bemerkung = getInformation(f);
		
				
		final TextView textViewTitle = view.findViewById(R.id.tree_list_item_title);
		final TextView textViewInformation = view.findViewById(R.id.tree_list_item_information);
        final TextView filterValue = view.findViewById(R.id.tree_list_item_filtervalue);
        final ToggleImageButton checkBtn = view.findViewById(R.id.tree_list_item_checkbox_button);

		// Element: ImageBtn
		View infoBtn = view.findViewById(R.id.tree_list_item_right_button);

		// Element nur sichtbar, wenn Baum-Status "Aktiv" ist!
        if (f.getAttribute(CommonDao.COMMON_DAO_ATTR_RECORD_STATE) != null) {
            Object treeStatus = f.getAttribute(CommonDao.COMMON_DAO_ATTR_RECORD_STATE);
            if (treeStatus != null && (int)treeStatus == CommonDao.COMMON_DAO_RECORD_STATE_ACTIVE) {
                infoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mDelegate != null) {
                            mDelegate.CommonListItemBtnClicked(v.getId(), f);
                        }
                    }
                });
                infoBtn.setVisibility(View.VISIBLE);
            } else {
                infoBtn.setVisibility(View.GONE);
            }
        }else {
            infoBtn.setVisibility(View.GONE);
        }
		

		// Element:  Baum-ID/Arbonummer
		if(textViewTitle != null) {
			textViewTitle.setText(title);
			if(!TextUtils.isEmpty(title)) {
				textViewTitle.setVisibility(View.VISIBLE);	
			} else {
				textViewTitle.setVisibility(View.GONE);
			}
		}
		// Element: Baumart
		if(textViewInformation != null) {
			textViewInformation.setText(bemerkung);	
			if(!TextUtils.isEmpty(bemerkung)) {
				textViewInformation.setVisibility(View.VISIBLE);			
			} else {
				textViewInformation.setVisibility(View.GONE);
			}
		}
		
		// Element: Checkbox
		if(checkBtn != null) {

			// The checked state lives on the feature as an extra attribute rather than in the
			// view, so a recycled row is restored from the feature it now shows; absent means
			// unchecked.
			Boolean checked = (Boolean)f.getExtraAttribute(CommonDao.COMMON_DAO_EXTRA_ATTR_CHECKED_STATE);
			if (checked == null) {
				checked = false;
			}
			checkBtn.setOnCheckedChangeListener(new ToggleImageButton.OnCheckedChangeListener() {

				@Override
				public void onCheckedChanged(ToggleImageButton buttonView, boolean isChecked) {
					// Writes the new state back to the feature before notifying the delegate, so
					// the delegate already sees the updated value.
					f.setExtraAttribute(CommonDao.COMMON_DAO_EXTRA_ATTR_CHECKED_STATE, isChecked);
					if (mDelegate != null) {
						mDelegate.CommonListItemBtnClicked(buttonView.getId(), f);
					}
				}
			});
            checkBtn.setChecked(checked, true);
            Object treeStatus = f.getAttribute(CommonDao.COMMON_DAO_ATTR_RECORD_STATE);
            // A feature without a RecordState attribute is treated as active.
            int treeState = treeStatus != null ? (int)treeStatus : CommonDao.COMMON_DAO_RECORD_STATE_ACTIVE;
            // Chooses the label from the state: 1 (DELETED) or 3 (PARENT_FELLED) gives the deleted
            // text, 2 gives the felled text, and 0 or no attribute gives the present text.
            if( treeState != CommonDao.COMMON_DAO_RECORD_STATE_ACTIVE && treeState != CommonDao.COMMON_DAO_RECORD_STATE_FELLED) {
                checkBtn.setText(mResources.getString(R.string.treelist_listitem_checkbox_deleted_text));
            } else {
                if (treeStatus != null && (int)treeStatus == CommonDao.COMMON_DAO_RECORD_STATE_FELLED) {
                    checkBtn.setText(mResources.getString(R.string.treelist_listitem_checkbox_felled_text));
                } else {
                    checkBtn.setText(mResources.getString(R.string.treelist_listitem_checkbox_vorhanden_text));
                }
            }
		}

		// Element: Filter-Value
        if(filterValue != null) {
        	// INVISIBLE rather than GONE keeps the space reserved, so row layout does not shift
        	// when filtering is turned off.
        	if(TextUtils.isEmpty(mFilterAttribute)) {
        		filterValue.setVisibility(View.INVISIBLE);        		
        	} else {
        		Object attribute = f.getAttribute(mFilterAttribute);
                String text = "";

                filterValue.setVisibility(View.VISIBLE);

                // Names are matched case-insensitively; only InspectionDate is reformatted from
                // its database string, while the other known attributes show their raw value. A
                // null value shows the not_available text, e.g. "(" + that text + ")".
                if (mFilterAttribute.equalsIgnoreCase("InspectionDate")) {
                    if (attribute == null) {
                        text = getContext().getResources().getString(R.string.not_available);
                    } else {
                        text = GeneralUtils.getDateStringFromDBString(getContext(), attribute.toString());
                    }
                } else if (mFilterAttribute.equalsIgnoreCase("Height")) {
                    if (attribute == null) {
                        text = getContext().getResources().getString(R.string.not_available);
                    } else {
                        text = attribute.toString();
                    }
                } else if (mFilterAttribute.equalsIgnoreCase("StemDiam1")) {
                    if (attribute == null) {
                        text = getContext().getResources().getString(R.string.not_available);
                    } else {
                        text = attribute.toString();
                    }
                } else if (mFilterAttribute.equalsIgnoreCase("InspectionCycleGuid")) {
                    if (attribute == null) {
                        text = getContext().getResources().getString(R.string.not_available);
                    } else {
                        text = attribute.toString();
                    }
                } else if (mFilterAttribute.equalsIgnoreCase("TotalResult")) {
                    if (attribute == null) {
                        text = getContext().getResources().getString(R.string.not_available);
                    } else {
                        text = attribute.toString();
                    }
        		} else {
                    // For any other attribute the view is hidden and the text stays empty, so it
                    // is set to "()".
                    filterValue.setVisibility(View.INVISIBLE);
                }

        		filterValue.setText("(" + text + ")");
        	}
        }

        setLastClickedBackgroundColor(f, view);

        // Extended detection uses the inflated root's id, not mListItemTypeId, so the icons follow
        // the layout actually bound.
        if (view.getId() == R.id.tree_list_item_type_extended) {
            checkItemIcons(view, f);
        }

		return view;
	}


    /**
     * Sets visibility of the extended row's indicator views from feature attributes; each branch
     * sets both the visible and the hidden case, so recycled rows are reset. Views missing from
     * the layout are skipped individually.
     */
    private void checkItemIcons(View view, Feature feature) {

        if (view == null) {
            return;
        }

        if (getContext() == null) {
            return;
        }

        if (mResources == null) {
            return;
        }

        TextView itemTotalRating = view.findViewById(R.id.tree_list_item_container_total_rating_item);
        View itemGeom = view.findViewById(R.id.tree_list_item_container_item_geom);
        View itemChkCrown = view.findViewById(R.id.tree_list_item_container_item_kronensicherung);
        View itemMedia = view.findViewById(R.id.tree_list_item_container_item_media);
        TextView itemMaxMassnPrio = view.findViewById(R.id.tree_list_item_container_item_max_massn_prio);
        View controlDateColorView = view.findViewById(R.id.tree_list_item_controldate_colorview);

        // Total-rating groesser gleich 4 - Icon darf angezeigt werden
        if (itemTotalRating != null) {

            int rating = 0;
            Object obj = feature.getAttribute("TotalResult");

            // Only Integer values count; anything else is treated as rating 0.
            if (obj instanceof Integer) {
                rating = (int)obj;
            }

            // E.g. rating 4 shows the badge with "4"; rating 3 hides it.
            if (rating >= 4) {
                itemTotalRating.setVisibility(View.VISIBLE);
                itemTotalRating.setText(Integer.toString(rating));
            } else {
                itemTotalRating.setVisibility(View.GONE);
            }
        }

        // Bäume mit Geometrie markieren wir mit dem Icon!
        if (itemGeom != null) {

            if (feature.hasGeometry()) {
                itemGeom.setVisibility(View.VISIBLE);

            } else {
                itemGeom.setVisibility(View.GONE);
            }
        }

        // Kronensicherung vorhanden, wenn das Feld "Verkabelung" einen Wert besitzt, der größer null ist
        if (itemChkCrown != null) {

            Object obj = feature.getAttribute("Cabling");
            if (obj != null) {
                // The value is cast to int, so Cabling is expected to be an Integer; 0 or negative
                // hides the icon.
                itemChkCrown.setVisibility((int)obj > 0 ? View.VISIBLE : View.GONE);
            } else {
                itemChkCrown.setVisibility(View.GONE);
            }

        }


        // Medien-Icon nur anzeigen, wenn Medien vorhanden sind
        if (itemMedia != null) {
            int numMedia = 0;
            Object obj = feature.getAttribute("numofmedia");
            // The media count arrives as a String and is parsed, e.g. "2" shows the icon; a
            // non-String value counts as 0.
            if (obj instanceof String) {
                numMedia = Integer.parseInt((String)obj);
            }

            if (numMedia > 0) {
                itemMedia.setVisibility(View.VISIBLE);
            } else {
                itemMedia.setVisibility(View.GONE);
            }
        }

        if (itemMaxMassnPrio != null) {
            int maxMassnPrio = 0;
            Object obj = feature.getAttribute("maxmassnprio");
            if (obj instanceof String) {
                // Like the media count, the priority is parsed from a String.
                maxMassnPrio = Integer.parseInt((String)obj);
            }

            // Hidden and cleared when the attribute is absent or parses to 0; any other value is
            // shown as its decimal text.
            if (obj == null || maxMassnPrio == 0) {
                itemMaxMassnPrio.setVisibility(View.GONE);
                itemMaxMassnPrio.setText(null);
            } else {
                itemMaxMassnPrio.setVisibility(View.VISIBLE);
                if (maxMassnPrio == 9) {
                    itemMaxMassnPrio.setText("9");
                } else {
                    itemMaxMassnPrio.setText(Integer.toString(maxMassnPrio));
                }
            }
        }

        // behandelt das farbliche visualisieren für: Kontrolldatum
        if (controlDateColorView != null) {

            // transparenten Farbton als Standard festlegen
            int color = ContextCompat.getColor(getContext(), R.color.transparent);
            // Aktuell wird der Farbton anhand der offenen Maßnahmen ermittelt
            if (feature.getInteger("numofopenmeasures") > 0) {
                color = ContextCompat.getColor(getContext(), R.color.control_date_invalid);
            }
            controlDateColorView.setBackgroundColor(color);
        }
    }

	
	/**
	 * Methode Ermittelt aus dem Feature eine Listen-Item Bezeichnung
	 * 
	 * @param feature
	 * {@link Feature#getAttribute(String)}
	 * 
	 * @return title String
	 */
	@Override
	public String getTitle(Feature feature) {
		// Row title is the tree number/Arbo number text built by GeneralUtils from the feature.
		String val = GeneralUtils.getTreeNrArboString(getContext(), feature);
		return val; 
	}

	/**
	 * Methode Ermittelt aus dem Feature eine Listen-Item Information
	 * 
	 * @param feature
	 * 
	 * @return Gruppen-Bezeichnung oder Baumart
	 */
	@Override
	public String getInformation(Feature feature) {
		// A Type value above 0 marks a group; e.g. Type 1 returns the group label, while Type 0 or
		// no Type attribute returns the tree species name from TreeViewDao.
		boolean isGruppe = false;
		Object attrGr = feature.getAttribute("Type");
		Resources res = getContext().getResources();
		
		if (attrGr != null) {
			// Cast assumes Type is stored as an Integer.
			isGruppe = ((int)attrGr > 0);
		}
		
		if(isGruppe) {
			return res.getString(R.string.treelist_listitem_title_gruppe);
		}
		return TreeViewDao.getTreeTypeName(getContext(), feature, true);
	}

    /**
     * This method returns the position - used to scroll the last clicked item into visibility
     *
     * @return
     */
    public int getClickedScrollToPosition() {

        // Without a stored id the list scrolls to the top (0); otherwise the feature is looked up
        // by id and its adapter position returned.
        return TextUtils.isEmpty(clickedScrollToId) ? 0 : getPosition(getFeature(clickedScrollToId));
    }

    /**
     * This method sets the id of the last clicked list item
     *
     * @param lastClickedId
     */
    public void setClickedScrollToPosition(String lastClickedId) {

        // Only stored here; resolved to a position later by getClickedScrollToPosition, so the
        // list may have changed in between.
        clickedScrollToId = lastClickedId;
    }
}
