// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): event of a camera change (carries nothing here).
package com.mapbox.maps.extension.observable.eventdata;

public class CameraChangedEventData {
}
