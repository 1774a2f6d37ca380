package de.selvolin.android.baumkontrolle.dao.project;

import de.selvolin.android.baumkontrolle.dao.CommonDao;

/**
 * Projektfelder; das aktuelle Projekt ist das geerbte {@link CommonDao#sProjectId}.
 */
public class ProjectDao extends CommonDao {
	/**
	 * Guid is the key column that the content provider fills in on insert.
	 */
	public static final String[] PROJECT_ATTRS = {
		"Guid", "LastChange", "Name", "Comments" };
}
