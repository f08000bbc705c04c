/*
 * Drives the locations map screen under Robolectric. Each test builds the activity, waits until
 * its map holds two overlays, then feeds touch gestures to the map or to a single overlay and
 * checks the info bubble and the intents that follow. Both tests share tapPin, bubble and gesture.
 * gesture sends one down, optional moves and one up to any Predicate target, then idles the main
 * looper so each check sees the posted work finished.
 */
package com.veltatia.coned.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;
import com.veltatia.coned.R;
import com.veltatia.coned.Robo;

import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LocationsMapActivityTest {

    /** The first of the locations the screen's task builds, in microdegrees. */
    private static final GeoPoint FIRST = new GeoPoint(123000000, 34000000);

    private LocationsMapActivity activity;
    private MapView map;

    @Before
    public void startScreen() {
        activity = Robolectric.buildActivity(LocationsMapActivity.class).setup().get();
        map = activity.findViewById(R.id.mainMap);
        // The overlay count reaches two only after setup returns, so the tests wait for it before
        // reading or touching the map.
        Robo.waitUntil(() -> map.getOverlays().size() == 2);
    }

    @Test
    public void showsPinsThenTheTappedAddressAskingForDirections() {
        // the stand-in keeps what the app's MapController calls set
        assertEquals(15, (int) ReflectionHelpers.getField(map, "zoomLevel"));
        // Latitude and longitude are compared as E6 integers, so the center must match FIRST to
        // the microdegree.
        GeoPoint center = ReflectionHelpers.getField(map, "center");
        assertEquals(FIRST.getLatitudeE6(), center.getLatitudeE6());
        assertEquals(FIRST.getLongitudeE6(), center.getLongitudeE6());
        // A bitmap of the map's own size gives draw a real canvas, and its shadow records each
        // drawing call as text.
        Canvas canvas = new Canvas(Bitmap.createBitmap(map.getWidth(), map.getHeight(), Bitmap.Config.ARGB_8888));
        map.draw(canvas);
        // Splitting that text on the pin drawable's name gives one more part than there are pin
        // draws, so 3 means two pins were drawn.
        assertEquals(3, shadowOf(canvas).getDescription().split("drawable/map_pin").length);

        Point pin = tapPin();
        View bubble = bubble();
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals("alskdfalkjf", ((TextView) bubble.findViewById(R.id.dialog_title)).getText().toString());
        // The bubble's bottom edge must sit on the pin's y and its horizontal middle on the pin's
        // x; integer halving of left plus right has to equal pin.x exactly.
        assertEquals(pin.y, bubble.getBottom());
        assertEquals(pin.x, (bubble.getLeft() + bubble.getRight()) / 2);

        // A tap 2 pixels above the bubble's bottom, at its middle, lands inside it and asks for
        // directions to the shown title, carried as the daddr query parameter.
        gesture(map::dispatchTouchEvent, (bubble.getLeft() + bubble.getRight()) / 2, bubble.getBottom() - 2, 0);
        Intent directions = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, directions.getAction());
        assertEquals("alskdfalkjf", directions.getData().getQueryParameter("daddr"));

        // The home menu item must bring back HomeActivity with the FLAG_ACTIVITY_CLEAR_TOP bit
        // set.
        shadowOf(activity).clickMenuItem(R.id.home_item);
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void aTapHidesTheBubbleAndADragOfTenPixelsKeepsIt() {
        tapPin();
        // the screen's tap rule, the overlay it adds with the bubble, on its own
        Overlay rule = map.getOverlays().get(map.getOverlays().size() - 1);
        // Wrapping the overlay's onTouchEvent as a Predicate lets gesture drive it without the
        // map's own touch dispatch in between.
        Predicate<MotionEvent> toRule = e -> rule.onTouchEvent(e, map);
        // A drag of 10 pixels still counts as a move and leaves the bubble shown, while 9 pixels
        // counts as a tap and hides it, so the line between them lies at 10.
        gesture(toRule, 20, 20, 10);
        assertEquals(View.VISIBLE, bubble().getVisibility());
        gesture(toRule, 20, 20, 9);
        assertEquals(View.GONE, bubble().getVisibility());
        // on the map: a drag keeps the bubble, a tap away from the pins hides it
        tapPin();
        gesture(map::dispatchTouchEvent, 20, 20, 40);
        assertEquals(View.VISIBLE, bubble().getVisibility());
        gesture(map::dispatchTouchEvent, 20, 20, 0);
        assertEquals(View.GONE, bubble().getVisibility());
    }

    /** Taps just above the first pin's point and returns that point. */
    private Point tapPin() {
        // Passing null to toPixels makes the projection return a new Point for FIRST's screen
        // position.
        Point pin = map.getProjection().toPixels(FIRST, null);
        // The tap lands 5 pixels above the point itself, while the unshifted point is returned so
        // callers can compare the bubble's position with it.
        gesture(map::dispatchTouchEvent, pin.x, pin.y - 5, 0);
        Robo.waitUntil(() -> true);
        return pin;
    }

    private View bubble() {
        // The bubble is taken as the map's last child, the view added most recently.
        return map.getChildAt(map.getChildCount() - 1);
    }

    /** Puts a finger down, moves it right by dx in two steps (none for 0) and lifts it. */
    private static void gesture(Predicate<MotionEvent> target, float x, float y, float dx) {
        long t = SystemClock.uptimeMillis();
        // Every event carries the same down time and event time t; only the action and the
        // position change.
        target.test(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        if (dx > 0) {
            // With dx = 10 from x = 20, the finger goes down at 20, moves to 25 and 30, and lifts
            // at 30; with dx = 0 it goes down and up at the same spot.
            target.test(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx / 2, y, 0));
            target.test(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y, 0));
        }
        target.test(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y, 0));
        // Idling the main looper runs whatever the touch handling posted, so callers can check
        // visibility right after the call.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
