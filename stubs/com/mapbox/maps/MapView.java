// Stand-in for the Mapbox Maps SDK v10 (com.mapbox.maps): the map view. Not a renderer: it keeps the style
// (images, sources, layers) and the annotations in memory, draws each point annotation as a plain marker at
// its projected position with its text and a scale bar, turns a tap into the click listeners of the nearest
// marker (else the map click listeners) and a drag of a draggable marker into its drag listeners.
package com.mapbox.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Point;
import com.mapbox.maps.plugin.annotation.AnnotationPlugin;
import com.mapbox.maps.plugin.annotation.generated.OnPointAnnotationClickListener;
import com.mapbox.maps.plugin.annotation.generated.OnPointAnnotationDragListener;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotation;
import com.mapbox.maps.plugin.annotation.generated.PointAnnotationManager;
import com.mapbox.maps.plugin.gestures.GesturesPlugin;
import com.mapbox.maps.plugin.gestures.OnMapClickListener;
import com.mapbox.maps.plugin.scalebar.ScaleBarPlugin;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
	/**
	 * A marker is hit within 24 dp of its circle's centre, not on the bounds of a drawn icon as in
	 * the SDK.
	 */
	private static final float MARKER_RADIUS_DP = 8;
	private static final float HIT_RADIUS_DP = 24;

	private final float mDensity = getResources().getDisplayMetrics().density;
	private final int mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
	private final MapboxMap mMapboxMap = new MapboxMap(this);
	private final List<PointAnnotationManager> mAnnotationManagers = new ArrayList<>();
	private final List<OnMapClickListener> mMapClickListeners = new ArrayList<>();
	private final ScaleBar mScaleBar = new ScaleBar();
	private final Paint mMarkerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final AnnotationPlugin mAnnotationPlugin = (type, annotationConfig) -> {
		PointAnnotationManager manager = new PointAnnotationManager(this);
		mAnnotationManagers.add(manager);
		return manager;
	};
	private final GesturesPlugin mGesturesPlugin = mMapClickListeners::add;

	// the marker under the finger since the last ACTION_DOWN, and the drag state
	private PointAnnotation mTouched;
	private PointAnnotationManager mTouchedManager;
	private float mDownX;
	private float mDownY;
	private float mGrabDx;
	private float mGrabDy;
	private boolean mMoved;
	private boolean mDragging;

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		mMarkerPaint.setColor(Color.RED);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	public MapboxMap getMapboxMap() {
		return mMapboxMap;
	}

	/** The plugins by their SDK ids: annotation, gestures and scale bar; null for any other id. */
	@SuppressWarnings("unchecked")
	public <T> T getPlugin(String id) {
		switch (id) {
			case "MAPBOX_ANNOTATION_PLUGIN_ID":
				return (T) mAnnotationPlugin;
			case "MAPBOX_GESTURES_PLUGIN_ID":
				return (T) mGesturesPlugin;
			case "MAPBOX_SCALEBAR_PLUGIN_ID":
				return (T) mScaleBar;
			default:
				return null;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		for (PointAnnotationManager manager : mAnnotationManagers) {
			for (PointAnnotation annotation : manager.getAnnotations()) {
				drawMarker(canvas, annotation);
			}
		}
		mScaleBar.draw(canvas);
	}

	/**
	 * Each marker is drawn as a red circle and icon-image and icon-rotate are ignored, unlike the
	 * SDK, which draws the named style image turned by the rotation.
	 */
	private void drawMarker(Canvas canvas, PointAnnotation annotation) {
		JsonObject properties = annotation.getJsonObject();
		PointF center = markerCenter(annotation);
		mMarkerPaint.setAlpha((int) (255 * number(properties, "icon-opacity", 1)));
		canvas.drawCircle(center.x, center.y, MARKER_RADIUS_DP * mDensity, mMarkerPaint);
		double textOpacity = number(properties, "text-opacity", 1);
		if (!properties.has("text-field") || textOpacity <= 0) {
			return;
		}
		mTextPaint.setTextSize((float) number(properties, "text-size", 16) * mDensity);
		float y = center.y + MARKER_RADIUS_DP * mDensity + mTextPaint.getTextSize();
		for (String line : properties.get("text-field").getAsString().split("\\r?\\n")) {
			mTextPaint.setStyle(Paint.Style.STROKE);
			mTextPaint.setStrokeWidth((float) number(properties, "text-halo-width", 0) * 2 * mDensity);
			mTextPaint.setColor((int) number(properties, "text-halo-color", Color.TRANSPARENT));
			mTextPaint.setAlpha((int) (mTextPaint.getAlpha() * textOpacity));
			canvas.drawText(line, center.x, y, mTextPaint);
			mTextPaint.setStyle(Paint.Style.FILL);
			mTextPaint.setColor((int) number(properties, "text-color", Color.BLACK));
			mTextPaint.setAlpha((int) (mTextPaint.getAlpha() * textOpacity));
			canvas.drawText(line, center.x, y, mTextPaint);
			y += mTextPaint.getTextSize();
		}
	}

	/** The marker's circle sits on the point, or above it for the BOTTOM anchor. */
	private PointF markerCenter(PointAnnotation annotation) {
		PointF center = mMapboxMap.toScreen(annotation.getPoint());
		JsonObject properties = annotation.getJsonObject();
		if (properties.has("icon-anchor") && properties.get("icon-anchor").getAsString().equals("BOTTOM")) {
			center.y -= MARKER_RADIUS_DP * mDensity;
		}
		return center;
	}

	private static double number(JsonObject properties, String name, double fallback) {
		return properties.has(name) ? properties.get(name).getAsDouble() : fallback;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				mDownX = x;
				mDownY = y;
				mMoved = false;
				mDragging = false;
				findTouched(x, y);
				return true;
			// Moving the finger never pans, zooms or rotates the map here; only a draggable marker
			// moves, whereas the SDK's gestures move the camera.
			case MotionEvent.ACTION_MOVE:
				mMoved |= Math.hypot(x - mDownX, y - mDownY) > mTouchSlop;
				if (mMoved && mTouched != null && mTouched.isDraggable()) {
					if (!mDragging) {
						mDragging = true;
						for (OnPointAnnotationDragListener listener : mTouchedManager.getDragListeners()) {
							listener.onAnnotationDragStarted(mTouched);
						}
					}
					mTouched.setGeometry(mMapboxMap.toCoordinate(x + mGrabDx, y + mGrabDy));
					for (OnPointAnnotationDragListener listener : mTouchedManager.getDragListeners()) {
						listener.onAnnotationDrag(mTouched);
					}
					invalidate();
				}
				return true;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				if (mDragging) {
					for (OnPointAnnotationDragListener listener : mTouchedManager.getDragListeners()) {
						listener.onAnnotationDragFinished(mTouched);
					}
				} else if (!mMoved && event.getActionMasked() == MotionEvent.ACTION_UP) {
					click(x, y);
				}
				mTouched = null;
				mTouchedManager = null;
				return true;
			default:
				return super.onTouchEvent(event);
		}
	}

	/** The nearest marker within the touch radius. */
	private void findTouched(float x, float y) {
		mTouched = null;
		mTouchedManager = null;
		double best = HIT_RADIUS_DP * mDensity;
		for (PointAnnotationManager manager : mAnnotationManagers) {
			for (PointAnnotation annotation : manager.getAnnotations()) {
				PointF center = markerCenter(annotation);
				double distance = Math.hypot(center.x - x, center.y - y);
				if (distance <= best) {
					best = distance;
					mTouched = annotation;
					mTouchedManager = manager;
					PointF point = mMapboxMap.toScreen(annotation.getPoint());
					mGrabDx = point.x - x;
					mGrabDy = point.y - y;
				}
			}
		}
	}

	/** Marker click listeners first; the map click listeners get the coordinate unless one consumed it. */
	private void click(float x, float y) {
		if (mTouched != null) {
			for (OnPointAnnotationClickListener listener : mTouchedManager.getClickListeners()) {
				if (listener.onAnnotationClick(mTouched)) {
					return;
				}
			}
		}
		Point point = mMapboxMap.toCoordinate(x, y);
		for (OnMapClickListener listener : new ArrayList<>(mMapClickListeners)) {
			if (listener.onMapClick(point)) {
				return;
			}
		}
	}

	/** Scale bar in the top left corner: a round distance of at most a third of the view width. */
	private class ScaleBar implements ScaleBarPlugin {
		private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		private boolean mMetricUnits = true;
		private float mTextBarMargin = 2 * mDensity;

		ScaleBar() {
			mPaint.setColor(Color.BLACK);
			mPaint.setTextSize(8 * mDensity);
		}

		@Override
		public void setTextColor(int textColor) {
			mPaint.setColor(textColor);
		}

		@Override
		public void setTextSize(float textSize) {
			mPaint.setTextSize(textSize);
		}

		@Override
		public void setMetricUnits(boolean metricUnits) {
			mMetricUnits = metricUnits;
		}

		@Override
		public void setTextBarMargin(float textBarMargin) {
			mTextBarMargin = textBarMargin;
		}

		void draw(Canvas canvas) {
			double unitMeters = mMetricUnits ? 1 : 0.3048;
			double maxLength = getWidth() / 3.0 * mMapboxMap.metersPerPixel() / unitMeters;
			double length = Math.pow(10, Math.floor(Math.log10(maxLength)));
			if (length * 5 <= maxLength) {
				length *= 5;
			} else if (length * 2 <= maxLength) {
				length *= 2;
			}
			String text = mMetricUnits && length >= 1000 ? Math.round(length / 1000) + " km" : Math.round(length) + (mMetricUnits ? " m" : " ft");
			float barLength = (float) (length * unitMeters / mMapboxMap.metersPerPixel());
			float textBottom = mTextBarMargin + mPaint.getTextSize();
			canvas.drawText(text, mTextBarMargin, textBottom, mPaint);
			canvas.drawRect(mTextBarMargin, textBottom + mTextBarMargin, mTextBarMargin + barLength, textBottom + mTextBarMargin + 2 * mDensity, mPaint);
		}
	}
}
