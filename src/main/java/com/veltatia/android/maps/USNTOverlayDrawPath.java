/*
 * Draws a route on a MapView as straight segments between consecutive GeoPoints. The points are
 * given once, at construction, and are projected to screen pixels on each draw.
 */
package com.veltatia.android.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.google.android.maps.Projection;

import java.util.ArrayList;

/**
 * How to use<pre>
 * List&lt;Overlay&gt; listOfOverlays = mapView.getOverlays();
 * USNTOverlayDrawPath overlay = new USNTOverlayDrawPath(points);
 * listOfOverlays.clear();
 * listOfOverlays.add(overlay);
 * mapView.invalidate();
 * 
 * </pre>
 *
 */
public class USNTOverlayDrawPath extends Overlay {
	
	private ArrayList<GeoPoint> pathPoints;
	
	public USNTOverlayDrawPath(ArrayList<GeoPoint> pathPoints) {
		this.pathPoints = pathPoints;
	}
	
	@Override
	public boolean draw(Canvas canvas, MapView mapView, boolean shadow,
			long when) {
		super.draw(canvas, mapView, shadow);
		
		Projection projection = mapView.getProjection();
		
		if (projection == null) {
			// Without a projection, points cannot be turned into pixels, so nothing is drawn.
			return false;
		}

		Paint paint = new Paint();
		
		paint.setColor(Color.BLUE);
		paint.setAntiAlias(false);
		paint.setStrokeWidth(5);
		// Alpha is set after the colour because setColor replaces the alpha too. 120 out of 255
		// leaves the line see-through.
		paint.setAlpha(120);
		
		if (pathPoints != null)
		{
			// n points give n-1 segments, and a list with fewer than two points draws nothing.
			for (int i = 0;i < pathPoints.size() - 1;i++)
			{
				GeoPoint srcGeo = pathPoints.get(i);
				GeoPoint dstGeo = pathPoints.get(i + 1);
				
				Point srcPoint = new Point();
				projection.toPixels(srcGeo, srcPoint);
				
				Point dstPoint = new Point();
				projection.toPixels(dstGeo, dstPoint);
				
				canvas.drawLine(srcPoint.x, srcPoint.y, dstPoint.x, dstPoint.y, paint);
			}
		}
		
		return true;
	}
}
