/*
 * Holds fixed text, icon and id plus a changeable enabled flag for one list entry; toString
 * returns the text, so a default ArrayAdapter displays it.
 */
package de.selvolin.android.baumkontrolle.ui.helper;

public class AlertViewListItem {
	public final String text;
	public boolean enabled;
	public final int icon;
	public final int id;
	public AlertViewListItem(String text, int icon, int id) {
		this(text, icon, id,true);
	}
	public AlertViewListItem(String text, int icon, int id, boolean enabled) {
		super();
		this.text = text;
		this.icon = icon;
		this.id = id;
		this.enabled = enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	@Override
	public String toString() {
		return this.text;
	}
}
