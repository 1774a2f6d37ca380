package de.selvolin.android.baumkontrolle.dao.task;

/**
 * Felder der Kontrollbereiche eines Auftrags, gefiltert nach "auftragid" und "controlzone".
 */
public class TaskControlZoneDao {
	public static final String[] TASK_CONTROL_ZONE_ATTRS = {
		"Guid", "auftragid", "controlzone" };
}
