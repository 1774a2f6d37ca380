/*
 * Holds the list of symbol store metadata entries as one model, which XStream writes as smdcol
 * with the list as smdlist. Each replacement of the list is reported through the inherited
 * fireModelChanged.
 */
package de.garverex.riwajump.model.symbol;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.JumpModel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@XStreamAlias("smdcol")
public class SMDCollectionModel extends JumpModel implements Serializable {

	/**
	 * Default Serial Version UID.
	 */
	private static final long serialVersionUID = 1L;

	/*
	 * FIELDS
	 */
	@XStreamAlias("smdlist")
	private List<SymbolstoreMetadataModel> lstSymbolstoreMD;


	/*
	 * CONSTRUCTORS
	 */
	/**
	 * Default constructor.
	 */
	public SMDCollectionModel() {
	}


	/*
	 * GETTERS & SETTERS
	 */
	public List<SymbolstoreMetadataModel> getLstSymbolstoreMD() {
		// Returns the stored list itself, which is the ArrayList copy after a set. It is null
		// until a set or deserialization fills it.
		return this.lstSymbolstoreMD;
	}

	public void setLstSymbolstoreMD(List<SymbolstoreMetadataModel> lstSymbolstoreMD) {
		// The input is copied into a new ArrayList before it is stored, so later changes to the
		// caller's list do not reach this model, and listeners receive a read-only view of that
		// copy. A null argument makes the ArrayList constructor throw before the field changes.
		this.fireModelChanged("lstSymbolstoreMD", Collections.unmodifiableList(this.lstSymbolstoreMD = new ArrayList<>(lstSymbolstoreMD)));
	}

}
