/*
 * A plain stand-in for the Google Maps add-on library (com.google.android.maps), which a device
 * supplies and no registry serves. It holds only what this project calls.
 */
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A map without tiles: it has a centre and a zoom level, draws its overlays, hands them its
 * touches and taps, and lays out its child views at their points. A drag moves the map; a tap that
 * no overlay takes is a click on the view.
 */
public class MapView extends ViewGroup {
	/** Pixels of the whole world's width at zoom level 0. */
	private static final double WORLD_SIZE = 256;

	/**
	 * Places a child view at a point of the map, its alignment (Gravity bits) telling which part
	 * of the view sits on the point.
	 */
	public static class LayoutParams extends ViewGroup.LayoutParams {
		public static final int BOTTOM_CENTER = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;

		public GeoPoint point;
		public int alignment;

		public LayoutParams(int width, int height, GeoPoint point, int alignment) {
			super(width, height);
			this.point = point;
			this.alignment = alignment;
		}
	}

	private final List<Overlay> overlays = new ArrayList<Overlay>();
	private final MapController controller = new MapController(this);
	private GeoPoint center = new GeoPoint(0, 0);
	private int zoomLevel = 1;

	private final int touchSlop;
	private float downX, downY, lastX, lastY;
	private boolean isMoved;

	/**
	 * Maps a point linearly around the centre of the view, at 256 * 2^zoom pixels per 360
	 * degrees.
	 */
	private final Projection projection = new Projection() {
		@Override
		public Point toPixels(GeoPoint in, Point out) {
			if (out == null) {
				out = new Point();
			}
			double pixelsPerDegree = getPixelsPerDegree();
			out.x = (int) Math.round(getWidth() / 2.0 + (in.getLongitudeE6() - center.getLongitudeE6()) / 1E6 * pixelsPerDegree);
			out.y = (int) Math.round(getHeight() / 2.0 - (in.getLatitudeE6() - center.getLatitudeE6()) / 1E6 * pixelsPerDegree);
			return out;
		}

		@Override
		public GeoPoint fromPixels(int x, int y) {
			double pixelsPerDegree = getPixelsPerDegree();
			double latitude = center.getLatitudeE6() + (getHeight() / 2.0 - y) / pixelsPerDegree * 1E6;
			double longitude = center.getLongitudeE6() + (x - getWidth() / 2.0) / pixelsPerDegree * 1E6;
			return new GeoPoint((int) Math.round(latitude), (int) Math.round(longitude));
		}
	};

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public MapController getController() {
		return controller;
	}

	public List<Overlay> getOverlays() {
		return overlays;
	}

	public Projection getProjection() {
		return projection;
	}

	// There are no tiles and no zoom controls, so these settings change nothing.

	public void displayZoomControls(boolean takeFocus) {
	}

	public void setSatellite(boolean on) {
	}

	public void setBuiltInZoomControls(boolean on) {
	}

	int setZoom(int zoomLevel) {
		this.zoomLevel = zoomLevel;
		mapMoved();
		return zoomLevel;
	}

	void setCenter(GeoPoint center) {
		this.center = center;
		mapMoved();
	}

	private void mapMoved() {
		// the children sit at their points, so they move with the map
		requestLayout();
		invalidate();
	}

	private double getPixelsPerDegree() {
		return WORLD_SIZE * Math.pow(2, zoomLevel) / 360;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
		measureChildren(widthMeasureSpec, heightMeasureSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		Point point = new Point();
		Rect frame = new Rect();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			int width = child.getMeasuredWidth();
			int height = child.getMeasuredHeight();
			ViewGroup.LayoutParams params = child.getLayoutParams();
			if (params instanceof LayoutParams && ((LayoutParams) params).point != null) {
				projection.toPixels(((LayoutParams) params).point, point);
				Gravity.apply(((LayoutParams) params).alignment, width, height, new Rect(point.x, point.y, point.x, point.y), frame);
			} else {
				frame.set(0, 0, width, height);
			}
			child.layout(frame.left, frame.top, frame.right, frame.bottom);
		}
	}

	/**
	 * Draws every overlay's shadow layer, then every overlay, in the order of the list; the child
	 * views come on top.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		long when = SystemClock.uptimeMillis();
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, true, when);
		}
		for (Overlay overlay : overlays) {
			overlay.draw(canvas, this, false, when);
		}
	}

	/**
	 * The overlays see the event first, the last added first; one that takes it ends it. A tap (no
	 * move beyond the touch slop) then goes to the overlays' onTap the same way.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// a copy, since an overlay may add overlays while it handles the event
		List<Overlay> current = new ArrayList<Overlay>(overlays);
		for (int i = current.size() - 1; i >= 0; i--) {
			if (current.get(i).onTouchEvent(event, this)) {
				return true;
			}
		}

		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downX = lastX = x;
			downY = lastY = y;
			isMoved = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (!isMoved && Math.hypot(x - downX, y - downY) > touchSlop) {
				isMoved = true;
			}
			if (isMoved) {
				// the map follows the finger
				setCenter(projection.fromPixels(Math.round(getWidth() / 2f - (x - lastX)), Math.round(getHeight() / 2f - (y - lastY))));
				lastX = x;
				lastY = y;
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!isMoved) {
				GeoPoint point = projection.fromPixels((int) x, (int) y);
				boolean isHandled = false;
				for (int i = current.size() - 1; i >= 0 && !isHandled; i--) {
					isHandled = current.get(i).onTap(point, this);
				}
				if (!isHandled) {
					performClick();
				}
			}
			break;
		default:
			break;
		}
		return true;
	}
}
