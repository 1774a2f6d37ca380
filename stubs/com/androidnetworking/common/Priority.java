// Stand-in for Fast Android Networking (com.androidnetworking): request priority.
package com.androidnetworking.common;

public enum Priority {
	/**
	 * The library also has LOW, MEDIUM and IMMEDIATE; only HIGH exists here.
	 */
	HIGH
}
