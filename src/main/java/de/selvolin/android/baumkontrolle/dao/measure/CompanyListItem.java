package de.selvolin.android.baumkontrolle.dao.measure;

/**
 * Eintrag der Firmen-/Ausfuehrendenliste: Guid des L_Worker-Eintrags (null = keine Firma) und Name.
 */
public class CompanyListItem {
	/**
	 * Null for the entry meaning no company, so callers test it before using it as a Guid.
	 */
	public String mId;
	public String mName;
}
