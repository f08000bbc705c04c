/*
 * Builds custom widgets from hand-compiled attribute sets and checks them in a test Screen
 * activity. Launcher buttons start activities or load URLs, bar buttons switch looks,
 * VeltatiaWebView loads its URL and shows a loading dialog, the bottom bar shares its width, and
 * USNTWidgetHelper launches activities, resolves ids and marks labels. attrs writes a binary XML
 * chunk with Robolectric's resource-type writers and opens it through XmlBlock, so the widgets
 * read attributes the way they would from an inflated layout.
 */
package com.veltatia.android.widgets;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.XmlBlock;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veltatia.android.R;
import com.veltatia.android.activities.VeltatiaActivityTest;
import com.veltatia.android.activities.VeltatiaActivityTest.Screen;
import com.veltatia.coned.Robo;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.res.android.ResourceTypes.ResStringPool_header;
import org.robolectric.res.android.ResourceTypes.ResXMLTree_attrExt;
import org.robolectric.res.android.ResourceTypes.ResXMLTree_endElementExt;
import org.robolectric.res.android.ResourceTypes.ResXMLTree_header;
import org.robolectric.res.android.ResourceTypes.ResXMLTree_node;
import org.robolectric.res.android.ResourceTypes.Res_value;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private static final String URL = "http://localhost/bill";
    /**
     * Each test method gets a new instance, so each test also gets its own activity.
     */
    private final Screen activity = VeltatiaActivityTest.screen("s").get();

    /** A layout element's compiled attributes, without namespace as the widgets read them; values String or {type, data}. */
    static AttributeSet attrs(Object... nameValue) {
        // 4 KB bounds the size of the whole chunk, and the buffer is little-endian like compiled
        // resources.
        ByteBuffer buf = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        ResStringPool_header.Writer strings = new ResStringPool_header.Writer();
        ResXMLTree_attrExt.Writer start = new ResXMLTree_attrExt.Writer(buf, strings, null, "view");
        for (int i = 0; i < nameValue.length; i += 2) {
            String name = (String) nameValue[i];
            Object v = nameValue[i + 1];
            // A String value is added to the pool and its index kept as the raw value. Any other
            // value must be an int[] of {type, data} and gets no raw string (-1).
            int raw = v instanceof String ? strings.string((String) v) : -1;
            int[] typed = raw < 0 ? (int[]) v : new int[] {TypedValue.TYPE_STRING, raw};
            // The typed Res_value carries the data for non-string values, and the attribute name
            // is stored through its pool index.
            start.attr(-1, strings.string(name), raw, new Res_value((byte) typed[0], typed[1]), name);
        }
        ResXMLTree_endElementExt.Writer end = new ResXMLTree_endElementExt.Writer(buf, strings, null, "view");
        // The header wraps the string pool, then a start-element node (0x102) holding the
        // attributes, then the matching end-element node (0x103).
        ResXMLTree_header.write(buf, strings, () -> {
            ResXMLTree_node.write(buf, 0x102, start::write);
            ResXMLTree_node.write(buf, 0x103, end::write);
        });
        // The array is trimmed to the bytes actually written.
        byte[] bytes = java.util.Arrays.copyOf(buf.array(), buf.position());
        // XmlBlock's byte-array constructor and newParser are reached by reflection.
        XmlBlock block = ReflectionHelpers.callConstructor(XmlBlock.class, ClassParameter.from(byte[].class, bytes));
        AttributeSet set = ReflectionHelpers.callInstanceMethod(block, "newParser");
        // Two next calls move from the document start to the start tag, where the attributes
        // become readable.
        ReflectionHelpers.callInstanceMethod(set, "next");
        ReflectionHelpers.callInstanceMethod(set, "next");
        return set;
    }

    @Test
    public void activityLauncherStartsItsActivityAndButtonsShowOneLoadingDialog() {
        VeltatiaActivityLauncherButton button = new VeltatiaActivityLauncherButton(activity,
                attrs("activity", Screen.class.getName()));
        // A click starts the activity whose class name the activity attribute holds.
        button.performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Screen.class.getName(), next.getComponent().getClassName());

        // Only one loading dialog shows at a time: a second display while it shows returns false
        // and keeps the same dialog. hideLoading returns false once nothing is showing, and after
        // that a new display succeeds.
        assertTrue(button.displayLoading("Loading"));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(button.displayLoading("Again"));
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(button.hideLoading());
        assertFalse(dialog.isShowing());
        assertFalse(button.hideLoading());
        assertTrue(button.displayLoading("Again"));
    }

    @Test
    public void webLauncherLoadsItsUrlIntoTheNamedWebView() {
        WebView webView = new WebView(activity);
        // The view gets the id that the button's webView attribute names, so the button can find
        // it in the content.
        webView.setId(R.id.webview);
        activity.setContentView(webView);
        new VeltatiaWebLauncherButton(activity, attrs("url", URL, "webView", "webview")).performClick();
        assertEquals(URL, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void barButtonSwitchesBetweenSelectedAndUnselectedLooks() {
        // selected is false, so the unselected looks built from the references and the ARGB colour
        // apply at construction.
        VeltatiaBarButton button = new VeltatiaBarButton(activity, attrs(
                "unselectedBackground", new int[] {TypedValue.TYPE_REFERENCE, R.color.divider},
                "unselectedTextColor", new int[] {TypedValue.TYPE_INT_COLOR_ARGB8, Color.RED},
                "unselectedIcon", new int[] {TypedValue.TYPE_REFERENCE, R.drawable.map_pin},
                "selected", new int[] {TypedValue.TYPE_INT_BOOLEAN, 0}));
        assertEquals(Color.RED, button.getCurrentTextColor());
        assertNotNull(button.getCompoundDrawables()[1]);
        // The divider colour resource resolves to opaque grey 0xFFCCCCCC here.
        assertEquals(0xFFCCCCCC, ((ColorDrawable) button.getBackground()).getColor());
        // enable switches to the selected look: white text, no top icon, and a background that is
        // no longer a ColorDrawable.
        button.enable();
        assertEquals(Color.WHITE, button.getCurrentTextColor());
        assertNull(button.getCompoundDrawables()[1]);
        assertFalse(button.getBackground() instanceof ColorDrawable);
        button.disable();
        assertEquals(Color.RED, button.getCurrentTextColor());
        // With no attributes, the button starts with white text.
        assertEquals(Color.WHITE, new VeltatiaBarButton(activity, attrs()).getCurrentTextColor());
    }

    @Test
    public void barButtonUnselectedWithoutItsBackgroundHasNone() {
        // When a button is unselected but has no unselectedBackground attribute, its background is
        // null.
        assertNull(new VeltatiaBarButton(activity, attrs("selected", new int[] {TypedValue.TYPE_INT_BOOLEAN, 0})).getBackground());
    }

    @Test
    public void webViewLoadsItsUrlOnTheThreadThatBuildsIt() {
        Thread[] loader = new Thread[1];
        // loadUrl is overridden to record the calling thread, which shows that the constructor
        // calls it on the thread that builds the view.
        new VeltatiaWebView(activity, attrs("url", URL)) {
            @Override
            public void loadUrl(String url) {
                loader[0] = Thread.currentThread();
            }
        };
        assertSame(Thread.currentThread(), loader[0]);
    }

    @Test
    public void webViewLoadsItsUrlAndShowsLoadingWhilePagesLoad() {
        VeltatiaWebView webView = new VeltatiaWebView(activity, attrs("url", URL));
        Robo.waitUntil(() -> URL.equals(shadowOf(webView).getLastLoadedUrl()));
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // The client keeps navigation inside this view: it returns true and loads the new URL
        // itself.
        assertTrue(client.shouldOverrideUrlLoading(webView, URL + "/2"));
        assertEquals(URL + "/2", shadowOf(webView).getLastLoadedUrl());

        // onPageStarted shows a loading dialog. While it shows, another displayLoading returns
        // false, and onPageFinished hides it.
        client.onPageStarted(webView, URL, null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(webView.displayLoading("Again"));
        client.onPageFinished(webView, URL);
        assertFalse(dialog.isShowing());

        // Cancelling the dialog while the view can go back leaves the activity open. With no
        // history, the same cancel finishes the activity.
        shadowOf(webView).setCanGoBack(true);
        client.onPageStarted(webView, URL, null);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(activity.isFinishing());
        client.onPageFinished(webView, URL);
        shadowOf(webView).setCanGoBack(false);
        client.onPageStarted(webView, URL, null);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void bottomBarLaysOutItsButtons() {
        VeltatiaBottomBar bar = new VeltatiaBottomBar(activity, Robolectric.buildAttributeSet().build());
        View first = new VeltatiaBarButton(activity, attrs());
        View second = new VeltatiaBarButton(activity, attrs());
        bar.addView(first, new LinearLayout.LayoutParams(0, 80, 1));
        bar.addView(second, new LinearLayout.LayoutParams(0, 80, 1));
        int exactly = View.MeasureSpec.EXACTLY;
        bar.measure(View.MeasureSpec.makeMeasureSpec(400, exactly), View.MeasureSpec.makeMeasureSpec(80, exactly));
        bar.layout(0, 0, 400, 80);
        // Two equal-weight children of zero width split the 400 px bar at 200.
        assertEquals("0-200 200-400", first.getLeft() + "-" + first.getRight() + " " + second.getLeft() + "-" + second.getRight());
    }

    @Test
    public void widgetHelperLaunchesFindsIdsAndMarksRequiredLabels() {
        Bundle extras = new Bundle();
        extras.putString("account", "400012345678");
        // The extras are placed on the intent that is started.
        USNTWidgetHelper.launchActivity(Screen.class, activity, extras);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Screen.class.getName(), next.getComponent().getClassName());
        assertEquals("400012345678", next.getStringExtra("account"));
        USNTWidgetHelper.launchActivity(Screen.class, activity);
        // Without extras, the started intent carries none.
        assertNull(shadowOf(activity).getNextStartedActivity().getExtras());

        // With true, a found id comes back as "@" followed by its value. An unknown name gives
        // null.
        assertEquals("@" + R.id.webview, USNTWidgetHelper.getIdByLiteral("webview", true, R.id.class));
        assertNull(USNTWidgetHelper.getIdByLiteral("no_such_id", false, R.id.class));

        LinearLayout form = new LinearLayout(activity);
        LinearLayout row = new LinearLayout(activity);
        TextView required = new TextView(activity);
        TextView optional = new TextView(activity);
        required.setText("Name");
        required.setTag("required");
        optional.setText("Phone");
        row.addView(required);
        form.addView(row);
        form.addView(optional);
        // markAsRequired walks nested layouts. Only the TextView tagged "required" gets a leading
        // * coloured red over its single character, and the untagged label is unchanged.
        USNTWidgetHelper.markAsRequired(form);
        Spanned text = (Spanned) required.getText();
        ForegroundColorSpan red = text.getSpans(0, 1, ForegroundColorSpan.class)[0];
        assertEquals("*Name|" + Color.RED + "|1|Phone", text + "|" + red.getForegroundColor() + "|"
                + text.getSpanEnd(red) + "|" + optional.getText());
    }
}
