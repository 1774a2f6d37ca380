package de.selvolin.android.map;

import android.content.Intent;

/**
 * This class is used to list all possible action for intent communication with
 * the ISI Map. Additionally it provides conversion support which helps when
 * action are listed as text.
 */
public enum MapIntentAction implements MapIntentActionType {
	/**
	 * Show the map.
	 */
	SHOW("de.selvolin.intent.action.map.show") ,
	/**
	 * Show the map and select features.
	 */
	SELECT("de.selvolin.intent.action.map.select") ,
	/**
	 * Show the map and select multiple features.
	 */
	MULTISELECT("de.selvolin.intent.action.map.multiselect") ,
	/**
	 * Get geometry of given feature.
	 */
	GEOM("de.selvolin.intent.action.map.geom") ,
	/**
	 * Sent as the intent action text for this value; actionByText only finds values whose text
	 * matches exactly.
	 */
	ENVELOPE("de.selvolin.intent.action.map.env") ,
	ZOOM_FEATURE("de.selvolin.intent.action.map.zoomfeature");
	
	/**
	 * Serialized string used in intent actions and extra.
	 */
	private final String actionText;
	
	/**
	 * Default constructor.
	 * @param actionText Serialized string for this action.
	 */
	private MapIntentAction(String actionText) {
		this.actionText = actionText; 
	}
	
	/**
	 * Returns the serialized string for this e-num.
	 */
	public String getActionText() {
		return actionText;
	}
	
	public String toString() {
		return getActionText();
	} 
	
	/**
	 * Overload taking a String, not an override of Object.equals, so collections never call it.
	 */
	public boolean equals(String s) {
		return (getActionText().equals(s));
	} 

	/**
	 * Compares with the action of the intent; an intent without action gives false.
	 */
	public boolean equals(Intent intent) {
		return (getActionText().equals(intent.getAction()));
	} 
	
	/**
	 * Returns null when no action text matches, including for a null text.
	 */
	public static MapIntentActionType actionByText(String text) {
		for (MapIntentAction action : MapIntentAction.values()) {
			if (action.getActionText().equals(text))
				return action;
		}
		return null;
	}
	
}
