package de.selvolin.android.permission;

/**
 * Request codes of the permission requests that the Permission*Activity bases answer.
 */
public class PermissionConstants {

	/**
	 * 4 = fine location (LocationManager.queryPermission). Kept sorted, because the activities look
	 * codes up with Arrays.binarySearch.
	 */
	public static final int[] ALL_RESULT_CODES = { 4 };
}
