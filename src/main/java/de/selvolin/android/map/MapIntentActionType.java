package de.selvolin.android.map;

/**
 * Type of the actions a map intent can carry (see MapIntentAction).
 */
public interface MapIntentActionType {
}
