/*
 * Holds the name of the D_Attachment table and the names of its columns as constants, so that code
 * building queries on attachment records uses the same strings.
 */
package de.selvolin.android.baumkontrolle.dao.media;

public class MediaDao {
	public static final String MEDIA_TABLE = "D_Attachment";
	
	// Medienfelder
	public static final String MEDIA_ATTR_NAME = "Name";
	public static final String MEDIA_ATTR_EXTENSION = "Extension";
	public static final String MEDIA_ATTR_DATA = "Data";
	public static final String MEDIA_ATTR_THUMBNAIL = "Thumbnail";
	public static final String MEDIA_ATTR_DATATYPE = "DataType";
	public static final String MEDIA_ATTR_NOTICE = "Comments";
	public static final String MEDIA_ATTR_TYPE = "Type";
	public static final String MEDIA_ATTR_TREE_ID = "InventoryItemGuid"; // Bezug auf den Baum
	
	/**
	 * Order matters here. MEDIA_ATTRS_DATA below picks entries 0, 1, 6, 7 and 8, which are Guid,
	 * RecordState, Type, DataType and Data. Inserting or moving an entry here silently changes
	 * that subset.
	 */
	public static final String[] MEDIA_ATTRS = {
		"Guid","RecordState","LastChange",MEDIA_ATTR_NAME,
		MEDIA_ATTR_TREE_ID, MEDIA_ATTR_NOTICE,MEDIA_ATTR_TYPE,MEDIA_ATTR_DATATYPE,MEDIA_ATTR_DATA };
	
	// nur die Felder fuer die Mediendaten
	public static final String[] MEDIA_ATTRS_DATA = { 
		MediaDao.MEDIA_ATTRS[0], MediaDao.MEDIA_ATTRS[1],
		MediaDao.MEDIA_ATTRS[6],MediaDao.MEDIA_ATTRS[7],MediaDao.MEDIA_ATTRS[8]
	};
}
