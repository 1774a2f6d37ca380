/*
 * Carries the five ids of one damager entry between the dialog and its caller; Serializable so it
 * can be stored in a fragment argument Bundle. Every field defaults to "", and an empty mTreePatId
 * marks a new entry.
 */
package de.selvolin.android.baumkontrolle.ui.tree;

import java.io.Serializable;

/**
 * Damager dialog selection object
 */
public class DamagerDialogSelection implements Serializable {

	public String mDamagerId = "";
	public String mLocationId = "";
	public String mImpactId = "";
	public String mDirectionId = "";
	public String mTreePatId = "";

	public DamagerDialogSelection() {
	}
	
	/**
	 * The parameter order (damager, impact, direction, location, treePatId) differs from the field
	 * order, so callers must follow this signature.
	 */
	public DamagerDialogSelection(String damagerId, String impactId, String directionId, String locationId, String treePatId) {
		mDamagerId = damagerId;
		mImpactId = impactId;
		mDirectionId = directionId;
		mLocationId = locationId;
		mTreePatId = treePatId;
	}
}
