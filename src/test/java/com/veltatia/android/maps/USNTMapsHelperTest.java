/*
 * Exercises USNTMapsHelper's route download, geocoding and Street View launch, plus the path and
 * itemized overlays drawn on a MapView. Route tests point the JVM's HTTP proxy properties at a
 * local server, so the helper's plain-HTTP request is routed there. They clear those properties in
 * finally, so later tests connect directly. Geocoding tests replace the platform Geocoder with the
 * Gazetteer shadow, which answers from two fixed places. Overlay tests lay out a 320×480 MapView,
 * so its projection maps GeoPoints to pixels the assertions can compare.
 */
package com.veltatia.android.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.ShapeDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.view.View;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCanvas.LinePaintHistoryEvent;

import stub.directions.DirectionsServer;

@RunWith(RobolectricTestRunner.class)
public class USNTMapsHelperTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Builds an address with one address line and coordinates. It is used both for the shadow's
     * places and for the Street View launch.
     */
    private static Address place(String line, double latitude, double longitude) {
        Address address = new Address(Locale.US);
        address.setAddressLine(0, line);
        address.setLatitude(latitude);
        address.setLongitude(longitude);
        return address;
    }

    /** The host's geocoder, answering from two places (Robolectric's own has no data to answer from). */
    @Implements(Geocoder.class)
    public static class Gazetteer {
        /**
         * Lookups only filter this list, so any query that matches neither place returns an empty
         * list.
         */
        private static final List<Address> PLACES = List.of(place("1 Sample Street, Sampletown", 40.7128, -74.006),
                place("2 Example Avenue, Sampletown", 40.758, -73.9855));

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // A place matches when its first address line contains the query as a substring:
            // "Example Avenue" hits only the second place, and "Nowhere" hits neither. max caps
            // how many are returned.
            return PLACES.stream().filter(a -> a.getAddressLine(0).contains(name)).limit(max).collect(Collectors.toList());
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // Reverse lookup accepts only near-exact coordinates: the latitude difference plus the
            // longitude difference must be under 1E-9 degrees, so (0, 0) finds nothing.
            return PLACES.stream().filter(a -> Math.abs(a.getLatitude() - latitude) + Math.abs(a.getLongitude() - longitude) < 1E-9)
                    .limit(max).collect(Collectors.toList());
        }
    }

    @Test
    public void getPathReadsTheRouteTheDirectionsServiceSends() throws Exception {
        // Port 0 lets the stub server take any free port, which getPort then reads back.
        DirectionsServer server = DirectionsServer.start(0);
        // The proxy properties send the helper's outgoing HTTP to the local stub, whatever host
        // the request names.
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        try {
            USNTPathInfo path = USNTMapsHelper.getPath(context, 40.7128, -74.006, 40.758, -73.9855);
            // The stub's route has 11 points. The first and last equal the requested start and end
            // scaled by 1E6, for example 40.7128 becomes 40712800.
            assertEquals(11, path.getPoints().size());
            assertEquals(40712800, path.getPoints().get(0).getLatitudeE6());
            assertEquals(-74006000, path.getPoints().get(0).getLongitudeE6());
            assertEquals(40758000, path.getPoints().get(10).getLatitudeE6());
            assertEquals(-73985500, path.getPoints().get(10).getLongitudeE6());
            assertEquals("Distance: 5.3 km", path.getDescription());
        } finally {
            // These are cleared even when an assertion fails, so other tests do not send HTTP
            // through a stopped server.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop();
        }
    }

    @Test
    public void getPathGivesAnEmptyPathForARouteWithoutGeometry() throws Exception {
        // A bare server answers every path with a KML document that has a name but no route
        // geometry.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            byte[] kml = "<kml><Document><name>No route</name></Document></kml>".getBytes();
            exchange.sendResponseHeaders(200, kml.length);
            exchange.getResponseBody().write(kml);
            exchange.close();
        });
        server.start();
        System.setProperty("http.proxyHost", "localhost");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        try {
            USNTPathInfo path = USNTMapsHelper.getPath(context, 40.7128, -74.006, 40.758, -73.9855);
            // Without geometry the helper returns an empty point list and no description instead
            // of failing.
            assertTrue(path.getPoints().isEmpty());
            assertNull(path.getDescription());
        } finally {
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
            server.stop(0);
        }
    }

    @Test
    @Config(shadows = Gazetteer.class)
    public void coordinatesWithoutAnAddressGiveNull() throws Exception {
        // (0, 0) is farther than 1E-9 from both places, so the shadow returns an empty list and
        // the helper turns that into null.
        assertNull(USNTMapsHelper.coordinatesToAddress(0, 0, context));
    }

    @Test
    @Config(shadows = Gazetteer.class)
    public void geocodingHelpersAnswerFromTheGeocoder() throws Exception {
        // Forward lookup returns the matching place. An unmatched query, as below, yields null.
        Address avenue = USNTMapsHelper.getAddress("Example Avenue", context);
        assertEquals("2 Example Avenue, Sampletown", avenue.getAddressLine(0));
        assertNull(USNTMapsHelper.getAddress("Nowhere", context));
        GeoPoint point = USNTMapsHelper.addressToGeopoint(avenue);
        assertEquals(40758000, point.getLatitudeE6());
        assertEquals(-73985500, point.getLongitudeE6());
        // In this round trip the GeoPoint is divided back from 1E6 and reverse-geocoded, relying
        // on the shadow's 1E-9 tolerance to absorb the rounding from the division.
        assertEquals("2 Example Avenue, Sampletown", USNTMapsHelper.geopointToAddress(point, context).getAddressLine(0));
    }

    @Test
    public void launchStreetViewActivitySendsTheStreetViewUri() {
        // The activity is fully set up so that its shadow records the intent the helper starts.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        USNTMapsHelper.launchStreetViewActivity(place("1 Sample Street", 40.7128, -74.006), activity);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The scheme-specific part carries the coordinates after cbll= and fixed view parameters
        // after cbp=. Only the ending of the scheme is checked.
        assertEquals("cbll=40.7128,-74.006&cbp=1,180,,0,2.0", intent.getData().getSchemeSpecificPart());
        assertTrue(intent.getData().getScheme().endsWith(".streetview"));
    }

    /**
     * The map is measured and laid out at exactly 320×480, so the projection works against a fixed
     * viewport.
     */
    private MapView map() {
        MapView map = new MapView(context, null);
        map.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 320, 480);
        return map;
    }

    @Test
    public void drawPathDrawsALineBetweenEachPairOfPoints() {
        MapView map = map();
        // Three points give two segments.
        ArrayList<GeoPoint> points = new ArrayList<>(List.of(new GeoPoint(0, 0), new GeoPoint(10000000, 20000000),
                new GeoPoint(-5000000, 30000000)));
        map.getOverlays().add(new USNTOverlayDrawPath(points));
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 480, Bitmap.Config.ARGB_8888));
        map.draw(canvas);
        // drawn once as the shadow layer and once on top
        assertEquals(4, shadowOf(canvas).getLinePaintHistoryCount());
        for (int i = 0; i < 2; i++) {
            LinePaintHistoryEvent line = shadowOf(canvas).getDrawnLine(2 + i);
            Point from = map.getProjection().toPixels(points.get(i), null);
            Point to = map.getProjection().toPixels(points.get(i + 1), null);
            // toPixels gives int coordinates, which are compared as the floats the canvas
            // recorded.
            assertEquals(List.of((float) from.x, (float) from.y, (float) to.x, (float) to.y),
                    List.of(line.startX, line.startY, line.stopX, line.stopY));
        }
    }

    @Test
    public void itemizedOverlayKeepsItsItemsAndPassesATapToOnActionTap() {
        MapView map = map();
        ShapeDrawable marker = new ShapeDrawable();
        // The marker's intrinsic size gives each item its hit box. The taps below show that the
        // box reaches above the pin's point but not below it.
        marker.setIntrinsicWidth(20);
        marker.setIntrinsicHeight(30);
        List<OverlayItem> tapped = new ArrayList<>();
        USNTItemizedOverlay overlay = new USNTItemizedOverlay(marker, context) {
            @Override
            public void onActionTap(OverlayItem item) {
                tapped.add(item);
            }
        };
        OverlayItem first = new OverlayItem(new GeoPoint(0, 0), "first", "1");
        OverlayItem second = new OverlayItem(new GeoPoint(10000000, 10000000), "second", "2");
        overlay.addOverlay(first);
        // The null item is ignored, so size counts only the two real items.
        overlay.addOverlay(null);
        overlay.addOverlay(second);
        assertEquals(2, overlay.size());

        Point pin = map.getProjection().toPixels(second.getPoint(), null);
        // A tap 5 px above the pin lands inside the marker and reaches onActionTap with that item.
        // A tap 5 px below lands outside, returns false and adds nothing.
        assertTrue(overlay.onTap(map.getProjection().fromPixels(pin.x, pin.y - 5), map));
        assertFalse(overlay.onTap(map.getProjection().fromPixels(pin.x, pin.y + 5), map));
        assertEquals(List.of(second), tapped);
    }
}
