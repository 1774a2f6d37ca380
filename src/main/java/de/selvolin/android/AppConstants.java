package de.selvolin.android;

/**
 * The constants an app hands to the shared library code (see Konstanten.getAppConstants()).
 */
public interface AppConstants {
}
