/*
 * Holds the names of the project level table, view and level table, and their column names, as
 * constants for code that queries project levels.
 */
package de.selvolin.android.baumkontrolle.dao.project;

public class ProjectLevelsDao {
	public static final String PROJECT_LEVELS_TABLE = "V_ProjectLevels";	
	public static final String PROJECT_LEVELS_VIEW 	= "nsba1046_1046_v_m_district";
	public static final String PROJECT_LEVEL_TABLE 	= "D_Level";
	
	// Ebenenfelder
	public static final String PROJECT_LEVELS_ATTR_NAME = "Name";
	public static final String PROJECT_LEVELS_ATTR_COMMENT = "Comments";
	public static final String PROJECT_LEVELS_ATTR_FK_PROJECT = "fk_project";
	public static final String PROJECT_LEVELS_ATTR_FK_PARENT = "ParentGuid";
	public static final String PROJECT_LEVELS_ATTR_FK_PROJECTLEVELS = "LevelSettingsGuid";
	public static final String PROJECT_LEVELS_ATTR_MIN_CONTROL_DATE = "min_control_date";

	/**
	 * Contains Guid and LastChange plus every column constant above except
	 * PROJECT_LEVELS_ATTR_MIN_CONTROL_DATE, so that column is never part of a selection built from
	 * this list.
	 */
	public static final String[] PROJECT_LEVELS_ATTRS = {
		"Guid","LastChange",PROJECT_LEVELS_ATTR_NAME,
		PROJECT_LEVELS_ATTR_COMMENT,PROJECT_LEVELS_ATTR_FK_PROJECT, PROJECT_LEVELS_ATTR_FK_PARENT,
		PROJECT_LEVELS_ATTR_FK_PROJECTLEVELS };
}
