/*
 * Describes one symbol store by a name and a URL, both starting as empty strings, and reports each
 * change through the inherited fireModelChanged. Instances sort by name.
 */
package de.garverex.riwajump.model.symbol;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import de.garverex.riwajump.model.JumpModel;

import java.io.Serializable;

@XStreamAlias("smd")
public class SymbolstoreMetadataModel extends JumpModel implements Serializable , Comparable<SymbolstoreMetadataModel> {

	/**
	 * Default Serial Version UID.
	 */
	private static final long serialVersionUID = 1L;

	/*
	 * FIELDS
	 */
	@XStreamAlias("name")
	private String strName = "";

	@XStreamAlias("url")
	private String strURL  = "";


	/*
	 * CONSTRUCTORS
	 */
	/**
	 * Default constructor.
	 */
	public SymbolstoreMetadataModel() {
	}


	/*
	 * GETTERS & SETTERS
	 */
	public String getStrName() {
		return this.strName;
	}

	public void setStrName(String strName) {
		this.strName = strName;
		// The event fires after the field is assigned, so a listener that calls the getter already
		// sees the new value.
		this.fireModelChanged("strName", strName);
	}

	public String getStrURL() {
		return this.strURL;
	}

	public void setStrURL(String strURL) {
		this.strURL = strURL;
		this.fireModelChanged("strURL", strURL);
	}

	@Override
	public final int compareTo(SymbolstoreMetadataModel obj) {
		// Uses String.compareTo, so the order is lexicographic and case-sensitive, e.g. "Zeta"
		// sorts before "alpha". A null name on this side, a null argument or a null name on the
		// argument throws NullPointerException.
		return this.getStrName().compareTo(obj.getStrName());
	}

	@Override
	public SymbolstoreMetadataModel clone() throws CloneNotSupportedException {
		return (SymbolstoreMetadataModel) super.clone();
	}


}
