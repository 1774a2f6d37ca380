// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): camera change callback.
package com.mapbox.maps.plugin.delegates.listeners;

import com.mapbox.maps.extension.observable.eventdata.CameraChangedEventData;

public interface OnCameraChangeListener {
	void onCameraChanged(CameraChangedEventData eventData);
}
