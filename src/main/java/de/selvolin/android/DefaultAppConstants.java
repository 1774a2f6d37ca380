/*
 * Holds nine app-specific values in final fields set once at construction: module and component
 * keys, minimum provider and map version codes, a map scale, short name, app id, namespace and
 * main activity class.
 */
package de.selvolin.android;

/**
 * AppConstants built from the app's constant values.
 */
public class DefaultAppConstants implements AppConstants {

	private final int moduleKey;
	private final int minProviderVersionCode;
	private final int mapMinScale;
	private final int minMapVersionCode;
	private final String appShortName;
	private final int componentKey;
	private final String appId;
	private final String namespace;
	private final Class<?> mainActivityClass;

	/**
	 * Stores each argument in its field unchecked, so null strings or a null class are kept as
	 * given.
	 */
	public DefaultAppConstants(int moduleKey, int minProviderVersionCode, int mapMinScale, int minMapVersionCode,
			String appShortName, int componentKey, String appId, String namespace, Class<?> mainActivityClass) {
		this.moduleKey = moduleKey;
		this.minProviderVersionCode = minProviderVersionCode;
		this.mapMinScale = mapMinScale;
		this.minMapVersionCode = minMapVersionCode;
		this.appShortName = appShortName;
		this.componentKey = componentKey;
		this.appId = appId;
		this.namespace = namespace;
		this.mainActivityClass = mainActivityClass;
	}
}
