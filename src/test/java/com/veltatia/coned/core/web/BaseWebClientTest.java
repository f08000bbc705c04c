/*
 * Drives the WebViewClient set on the app's web page screens by calling its callbacks directly
 * instead of loading real pages, then reads the intents, toasts and dialogs that follow. Each test
 * starts a backend on a new temporary file and launches the app, so the configured URLs are loaded
 * before any test reads them. Screens are reached the way a user reaches them: a Home button is
 * clicked and the intent Home sent is started. The backend is stopped after every test.
 */
package com.veltatia.coned.core.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.veltatia.coned.R;
import com.veltatia.coned.Robo;
import com.veltatia.coned.core.ConEdApplication;
import com.veltatia.coned.core.session.SessionManager;
import com.veltatia.coned.core.utils.ConEdUrlKeys;
import com.veltatia.coned.core.utils.PreferencesHelper;
import com.veltatia.coned.view.HomeActivity;
import com.veltatia.coned.view.MyAccountHomeActivity;
import com.veltatia.coned.view.SignInActivity;
import com.veltatia.coned.view.web.WebBasedActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BaseWebClientTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer backend;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * The app's own SessionManager, cast from the Robolectric application; its state decides, as
     * the assertions below show, where account links lead.
     */
    private final SessionManager session = ((ConEdApplication) context).getSessionManager();
    /**
     * The configured contact-us URL, used both as the page that loads in place and as the base for
     * the query-marked links the tests follow.
     */
    private String page;

    @Before
    public void setUp() throws Exception {
        // The rule hands out a new file for each test and deletes it afterwards, so backend data
        // never carries over between tests.
        backend = Robo.startBackend(tmp.newFile());
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Robo.nextStarted(Robo.start(launcher)); // the configuration is loaded
        // Read only after the launch, which loads the configuration this URL comes from.
        page = PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.CONTACT_US_MW_URL);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** A web page screen as Home opens it. */
    private WebBasedActivity pageScreen() throws Exception {
        Activity home = Robo.start(new Intent(context, HomeActivity.class));
        home.findViewById(R.id.btn_contact_us).performClick();
        // Starts whatever Home sent for the contact-us click; the result is used as a
        // WebBasedActivity because that button opens the web page screen.
        return Robo.start(Robo.nextStarted(home));
    }

    private static WebViewClient client(Activity activity) {
        // Robolectric's WebView shadow keeps the client the screen set, so its callbacks can be
        // called with no network or rendering.
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getWebViewClient();
    }

    /** Follows a link in the screen's web view and returns the intent it started. */
    private static Intent follow(Activity activity, String url) {
        // True means the client handled the URL itself instead of letting the WebView load it, so
        // a link that would load in place fails this assertion.
        assertTrue(client(activity).shouldOverrideUrlLoading((WebView) activity.findViewById(R.id.webview), url));
        return Robo.nextStarted(activity);
    }

    private static String className(Intent intent) {
        // Only for explicit intents, because getComponent is null for an implicit one such as a
        // browser view.
        return intent.getComponent().getClassName();
    }

    @Test
    public void linksRouteByScheme() throws Exception {
        WebBasedActivity screen = pageScreen();
        WebView view = screen.findViewById(R.id.webview);
        // The page's own URL is not taken over, so it loads inside the web view.
        assertFalse(client(screen).shouldOverrideUrlLoading(view, page));

        // A mailto link becomes a send intent: the address goes into the recipient array and the
        // subject query value into the subject extra.
        Intent mail = follow(screen, "mailto:help@example.com?subject=Bill");
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { "help@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Bill", mail.getStringExtra(Intent.EXTRA_SUBJECT));

        Intent call = follow(screen, "tel:18005550100");
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:18005550100", call.getDataString());

        // A link carrying the jumphome query returns to Home and clears the screens above it.
        Intent home = follow(screen, page + "?jumphome=true");
        assertEquals(HomeActivity.class.getName(), className(home));
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);

        // From here on, Robolectric throws when no activity resolves a started intent, so the
        // app's own scheme link has to resolve, while the market link, which nothing handles, has
        // to end in a toast rather than a crash.
        shadowOf((android.app.Application) context).checkActivities(true);
        Intent app = follow(screen, "com.veltatia.coned://current_acc_balance");
        assertEquals("com.veltatia.coned://current_acc_balance", app.getDataString());
        assertTrue(client(screen).shouldOverrideUrlLoading(view, "market://details?id=none"));
        assertEquals("No app can open market links.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nativeUrlsGoHomeOrToMyAccount() throws Exception {
        WebBasedActivity screen = pageScreen();
        String account = PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.ACCOUNT_NATIVE_URL);

        // Without a session, the account URL goes to sign-in and names My Account as the screen to
        // open next.
        Intent signIn = follow(screen, account);
        assertEquals(SignInActivity.class.getName(), className(signIn));
        assertEquals(MyAccountHomeActivity.class, signIn.getSerializableExtra(SignInActivity.NEXT_ACTIVITY_EXTRA));

        session.startUserSession();
        assertEquals(MyAccountHomeActivity.class.getName(), className(follow(screen, account)));
        // An accNum query value is passed on as the account-number extra.
        Intent chosen = follow(screen, account + "?accNum=400012345678");
        assertEquals(MyAccountHomeActivity.class.getName(), className(chosen));
        assertEquals("400012345678", chosen.getStringExtra(MyAccountHomeActivity.ACCTNUM_EXTRA));

        // The home native URL opens Home and also ends the session begun above.
        Intent home = follow(screen, PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.HOME_NATIVE_URL));
        assertEquals(HomeActivity.class.getName(), className(home));
        assertFalse(session.hasSession());
    }

    @Test
    public void externalLinksAskBeforeOpeningInBrowser() throws Exception {
        // This Home's My Account click comes first, so nextStarted(home) still reads that intent
        // after pageScreen starts a second Home; the two screens give two clients to check.
        Activity home = Robo.start(new Intent(context, HomeActivity.class));
        home.findViewById(R.id.btn_my_account).performClick();
        Activity[] screens = { pageScreen(), Robo.start(Robo.nextStarted(home)) };
        // Each screen is paired with one out-of-app marker, stopMobi=Y or target=_blank, at the
        // same index.
        String[] links = { page + "?stopMobi=Y", page + "?target=_blank" };
        for (int i = 0; i < screens.length; i++) {
            WebView view = screens[i].findViewById(R.id.webview);
            assertTrue(client(screens[i]).shouldOverrideUrlLoading(view, links[i]));
            // The question dialog may appear only after the tap returns, so the test waits for it.
            Robo.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(context.getString(R.string.open_external_browser_question), shadowOf(dialog).getMessage().toString());
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Runs what the positive click posted, so the browser intent has been started before
            // it is read.
            shadowOf(Looper.getMainLooper()).idle();
            Intent browser = Robo.nextStarted(screens[i]);
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertEquals(links[i], browser.getDataString());
            // With no component set, the view intent is implicit and left for the system to
            // resolve.
            assertNull(browser.getComponent());
            // Cleared so that the next round's wait does not find this dialog.
            ShadowAlertDialog.reset();
        }
    }

    @Test
    public void failedPageShowsErrorDialog() throws Exception {
        Activity home = Robo.start(new Intent(context, HomeActivity.class));
        home.findViewById(R.id.btn_my_account).performClick();
        Activity[] screens = { pageScreen(), Robo.start(Robo.nextStarted(home)) };
        for (Activity screen : screens) {
            // Cleared first, so the dialog read below can only come from this screen's error.
            ShadowAlertDialog.reset();
            client(screen).onReceivedError(screen.findViewById(R.id.webview), WebViewClient.ERROR_HOST_LOOKUP, "failed", page);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals(context.getString(R.string.unable_to_load_web_page_dialog_body), shadowOf(dialog).getMessage().toString());
        }
    }
}
