package zzscratch;

import static org.junit.Assert.*;

import android.app.Activity;
import android.content.ContentProviderOperation;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.maps.*;
import com.veltatia.android.TestActivity3;
import com.veltatia.android.maps.USNTItemizedOverlay;
import com.veltatia.coned.view.components.HtmlContentItem;
import com.veltatia.coned.view.components.widgets.wheel.NumericWheelAdapter;
import com.veltatia.coned.view.components.widgets.wheel.WheelView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(application = android.app.Application.class)
public class ScratchCheckTest {
    private static void touch(View v, int action, float x, float y, long t) {
        MotionEvent e = MotionEvent.obtain(0, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    @Test
    public void wheel() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(a);
        WheelView w = new WheelView(a);
        root.addView(w, new FrameLayout.LayoutParams(100, 300));
        a.setContentView(root);
        w.setCyclic(true);
        w.setViewAdapter(new NumericWheelAdapter(a, 0, 9));
        root.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 100, 300);
        assertEquals(0, w.getCurrentItem());
        long t = SystemClock.uptimeMillis();
        touch(w, MotionEvent.ACTION_DOWN, 50, 200, t);
        for (int i = 1; i <= 10; i++) touch(w, MotionEvent.ACTION_MOVE, 50, 200 - 10 * i, t + 50 * i);
        touch(w, MotionEvent.ACTION_UP, 50, 100, t + 600);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(1, w.getCurrentItem());
        // drag down twice: wraps to 9
        t = SystemClock.uptimeMillis();
        touch(w, MotionEvent.ACTION_DOWN, 50, 50, t);
        for (int i = 1; i <= 20; i++) touch(w, MotionEvent.ACTION_MOVE, 50, 50 + 10 * i, t + 50 * i);
        touch(w, MotionEvent.ACTION_UP, 50, 250, t + 1100);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(9, w.getCurrentItem());
        // small drag of 60px snaps to next
        t = SystemClock.uptimeMillis();
        touch(w, MotionEvent.ACTION_DOWN, 50, 200, t);
        for (int i = 1; i <= 6; i++) touch(w, MotionEvent.ACTION_MOVE, 50, 200 - 10 * i, t + 100 * i);
        touch(w, MotionEvent.ACTION_UP, 50, 140, t + 700);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals(0, w.getCurrentItem());
        // fling
        t = SystemClock.uptimeMillis();
        touch(w, MotionEvent.ACTION_DOWN, 50, 280, t);
        for (int i = 1; i <= 5; i++) touch(w, MotionEvent.ACTION_MOVE, 50, 280 - 50 * i, t + 10 * i);
        touch(w, MotionEvent.ACTION_UP, 50, 30, t + 60);
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        System.out.println("after fling " + w.getCurrentItem());
        w.setCurrentItem(12);
        assertEquals(2, w.getCurrentItem());
        root.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 100, 300);
        View mid = w.getChildAt(2);
        assertEquals("2", ((android.widget.TextView) mid).getText().toString());
        assertEquals(100, mid.getTop());
    }

    @Test
    public void html() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        HtmlContentItem item = (HtmlContentItem) a.getLayoutInflater().inflate(com.veltatia.coned.R.layout.html_content, null);
        final List<String> got = new ArrayList<String>();
        item.setContent("No record. <a href=\"conedapp:nativeReportOutage\">Start again</a>");
        item.setOnLinkClickListener(new HtmlContentItem.OnLinkClickListener() {
            public void onLinkClicked(String url) { got.add(url); }
        });
        URLSpan[] spans = ((Spanned) item.getText()).getSpans(0, item.getText().length(), URLSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(item);
        assertEquals("conedapp:nativeReportOutage", got.get(0));
    }

    @Test
    public void contacts() {
        Activity a = Robolectric.buildActivity(TestActivity3.class).setup().get();
        List<ContentProviderOperation> ops = Shadows.shadowOf(a.getContentResolver()).getContentProviderOperations(ContactsContract.AUTHORITY);
        for (ContentProviderOperation op : ops) System.out.println(op);
        assertEquals(4, ops.size());
    }

    @Test
    public void map() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        MapView map = new MapView(a, null);
        a.setContentView(map);
        map.getController().setZoom(15);
        map.getController().animateTo(new GeoPoint(40000000, -74000000));
        map.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        map.layout(0, 0, 400, 600);
        Point p = map.getProjection().toPixels(new GeoPoint(40000000, -74000000), null);
        assertEquals(200, p.x); assertEquals(300, p.y);
        ShapeDrawable d = new ShapeDrawable(); d.setIntrinsicWidth(20); d.setIntrinsicHeight(30);
        final List<String> tapped = new ArrayList<String>();
        USNTItemizedOverlay o = new USNTItemizedOverlay(d, a) {
            public void onActionTap(OverlayItem item) { tapped.add(item.getSnippet()); }
        };
        o.addOverlay(new OverlayItem(new GeoPoint(40001000, -74000000), "t", "addr"));
        map.getOverlays().add(o);
        Point q = map.getProjection().toPixels(new GeoPoint(40001000, -74000000), null);
        System.out.println("pin at " + q);
        long t = SystemClock.uptimeMillis();
        touch(map, MotionEvent.ACTION_DOWN, q.x, q.y - 10, t);
        touch(map, MotionEvent.ACTION_UP, q.x, q.y - 10, t + 50);
        assertEquals(1, tapped.size());
        touch(map, MotionEvent.ACTION_DOWN, q.x + 50, q.y - 10, t);
        touch(map, MotionEvent.ACTION_UP, q.x + 50, q.y - 10, t + 50);
        assertEquals(1, tapped.size());
        android.graphics.Bitmap bm = android.graphics.Bitmap.createBitmap(400, 600, android.graphics.Bitmap.Config.ARGB_8888);
        map.draw(new android.graphics.Canvas(bm));
    }
}
