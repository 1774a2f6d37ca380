/*
 * Holds one selectable entry: an identifier string, a code, a display value, an optional short
 * value, an active flag and an optional external id. toString returns the display value, so array
 * adapters show it directly.
 */
package de.selvolin.android.selectionlist;

public class SelectionListItem {

	private final String guid;
	private final String value;
	private final String shortValue;
	private final boolean active;
  private final String code;
  /**
   * Stays null unless the six-argument constructor is used, so getExternalId can return null.
   */
  private Integer external_id;

	public SelectionListItem(String guid, String code, String value,
	    boolean active) {
		// Passes a null short value, so getShortValue returns null for items built this way.
		this(guid, code, value, null, active);
	}

	public SelectionListItem(String guid, String code, String value,
	    String shortValue, boolean active) {
		this.guid = guid;
		this.code = code;
		this.value = value;
		this.shortValue = shortValue;
		this.active = active;
	}

  public SelectionListItem(String guid, String code, String value,
      String shortValue, boolean active, int external_id) {
    this.guid = guid;
    this.code = code;
    this.value = value;
    this.shortValue = shortValue;
    this.active = active;
    this.external_id = external_id;
  }
	
	public String getCode() {
	  return this.code;
	}

	public String getGuid() {
		return guid;
	}

	public String getValue() {
		return value;
	}

	public String getShortValue() {
		return shortValue;
	}

  public Integer getExternalId() {
    return external_id;
  }


	@Override
	public String toString() {
		return value;
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Whether guid for this item is present
	 * 
	 * @return <code>true</code> if the guid is not null
	 */
	public boolean hasId() {
		return this.guid != null;
	}

}
