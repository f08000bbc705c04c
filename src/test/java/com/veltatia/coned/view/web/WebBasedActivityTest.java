/*
 * Tests WebBasedActivity, the screen that shows a configured page in a WebView: deep links
 * followed from the page, file downloads, the session-expired dialog and the options menu. setUp
 * starts the backend on a fresh file and runs the launcher until its next screen, so the URL
 * configuration is in preferences, then uses the contact-us URL as the page. pageScreen opens that
 * page through Home's startWebBasedActivity with or without the session listener. deepLink passes
 * a URL to the web view client and starts the activity that the package manager resolves for the
 * intent the app sends. The session manager field lets tests start a session first or check that
 * it has ended.
 */
package com.veltatia.coned.view.web;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.Menu;
import android.webkit.DownloadListener;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;

import com.veltatia.coned.R;
import com.veltatia.coned.Robo;
import com.veltatia.coned.core.ConEdApplication;
import com.veltatia.coned.core.session.SessionManager;
import com.veltatia.coned.core.utils.ConEdUrlKeys;
import com.veltatia.coned.core.utils.PreferencesHelper;
import com.veltatia.coned.model.ElectricServiceProblemInitializationResponse;
import com.veltatia.coned.view.HomeActivity;
import com.veltatia.coned.view.outage.ElectricServiceProblemStartActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

/**
 * Which behaviour a test sees depends on the session listener flag and on whether a session was
 * started beforehand.
 */
@RunWith(RobolectricTestRunner.class)
public class WebBasedActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private BackendServer backend;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Taken from the application object, so it is the same manager the screens use.
     */
    private final SessionManager session = ((ConEdApplication) context).getSessionManager();
    private String page;

    @Before
    public void setUp() throws Exception {
        backend = Robo.startBackend(tmp.newFile());
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Only the loading matters here: the next started intent is discarded.
        Robo.nextStarted(Robo.start(launcher)); // the configuration is loaded
        page = PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.CONTACT_US_MW_URL);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** A page screen as the app opens one (BaseActivity.startWebBasedActivity), with or without the session listener. */
    private WebBasedActivity pageScreen(boolean sessionListener) throws Exception {
        HomeActivity home = Robo.start(new Intent(context, HomeActivity.class));
        // sessionListener is passed as given; the tests show a dialog without a session when it is
        // true, and a visible logout item when a session exists.
        home.startWebBasedActivity(page, sessionListener);
        return Robo.start(Robo.nextStarted(home));
    }

    private static WebView webView(WebBasedActivity screen) {
        return screen.findViewById(R.id.webview);
    }

    /** Follows a page's link to a deep link and starts the screen Android picks for the intent the app sends. */
    private WebBasedActivity deepLink(String link) throws Exception {
        WebBasedActivity screen = pageScreen(false);
        // Calls the client as the WebView would when the page follows a link; the app answers by
        // starting an intent.
        shadowOf(webView(screen)).getWebViewClient().shouldOverrideUrlLoading(webView(screen), link);
        Intent intent = Robo.nextStarted(screen);
        // Resolves the intent against the app's intent filters, then sets the component so
        // Robo.start builds that class.
        ActivityInfo target = context.getPackageManager().resolveActivity(intent, 0).activityInfo;
        return Robo.start(intent.setComponent(new ComponentName(target.packageName, target.name)));
    }

    @Test
    public void deepLinksOpenPagesTheReportFlowOrEmail() throws Exception {
        // The account deep links are followed with a user session in place.
        session.startUserSession();
        // Each account deep link opens a new page screen loading the configured URL for its key.
        assertEquals(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.CURRENT_BALANCE_WS_URL),
                shadowOf(webView(deepLink("com.veltatia.coned://current_acc_balance"))).getLastLoadedUrl());
        assertEquals(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.UPDATE_ACCOUNT_WS_URL),
                shadowOf(webView(deepLink("com.veltatia.coned://update_acc_info"))).getLastLoadedUrl());

        // Both the report and status actions lead to the report start screen, with an
        // initialization response under HomeActivity.RESPONSE.
        for (String action : new String[] { "report_problem", "check_status" }) {
            Intent flow = Robo.nextStarted(deepLink("com.veltatia.coned://" + action));
            assertEquals(ElectricServiceProblemStartActivity.class.getName(), flow.getComponent().getClassName());
            assertTrue(flow.getSerializableExtra(HomeActivity.RESPONSE) instanceof ElectricServiceProblemInitializationResponse);
        }

        // A link holding an email address finishes the page screen and offers a chooser for an
        // ACTION_SEND addressed to it.
        WebBasedActivity screen = deepLink("com.veltatia.coned://help@example.com");
        assertTrue(screen.isFinishing());
        Intent chooser = Robo.nextStarted(screen);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { "help@example.com" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void downloadIsSavedAndHandedToAViewer() throws Exception {
        WebBasedActivity screen = pageScreen(false);
        // Registers pdf as application/pdf with MimeTypeMap for any lookup by extension.
        shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("pdf", "application/pdf");
        DownloadListener listener = shadowOf(webView(screen)).getDownloadListener();
        // The file is fetched from the configured server.
        String file = context.getString(R.string.current_server) + "files/sample.pdf";

        listener.onDownloadStart(file, "agent", "attachment", "application/pdf", 0);
        Intent chooser = Robo.nextStarted(screen);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // With no app registered as a viewer, the view intent is wrapped in a chooser.
        assertEquals("application/pdf", view.getType());
        // kept private to the app: the viewer may read it through the file provider alone
        assertEquals("content", view.getData().getScheme());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The content URI's path is resolved under the cache directory, where the saved file must
        // start with the PDF header.
        File saved = new File(context.getCacheDir(), view.getData().getPath());
        assertTrue(new String(Files.readAllBytes(saved.toPath())).startsWith("%PDF"));

        ResolveInfo viewer = new ResolveInfo();
        viewer.activityInfo = new ActivityInfo();
        viewer.activityInfo.packageName = "org.example.viewer";
        viewer.activityInfo.name = "org.example.viewer.PdfViewer";
        // Once a viewer is registered for the view intent, the next download is started directly
        // with the same URI instead of through a chooser.
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(view, viewer);
        listener.onDownloadStart(file, "agent", "attachment", "application/pdf", 0);
        assertEquals(view.getData(), Robo.nextStarted(screen).getData());

        // A file that the server cannot provide ends in the download-failed toast.
        listener.onDownloadStart(file.replace("sample", "missing"), "agent", "attachment", "application/pdf", 0);
        Robo.waitUntil(() -> context.getString(R.string.file_download_failed_msg).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void withoutSessionTheSessionExpiredDialogLeadsHome() throws Exception {
        // With the listener on and no session, the session-expired dialog appears as soon as the
        // screen starts.
        WebBasedActivity screen = pageScreen(true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(context.getString(R.string.session_expired_dialog), shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        // Idling the main looper runs the work that the click posted before the next started
        // intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(HomeActivity.class.getName(), Robo.nextStarted(screen).getComponent().getClassName());
    }

    @Test
    public void menuGoesHomeAndLogoutEndsSession() throws Exception {
        session.startUserSession();
        Menu menu = new RoboMenu(context);
        // Without the listener, the logout item stays hidden even with a session.
        pageScreen(false).onCreateOptionsMenu(menu);
        assertFalse(menu.findItem(R.id.logout_item).isVisible());

        WebBasedActivity screen = pageScreen(true);
        // With the listener on and a session in place, no expiry dialog is shown.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        menu = new RoboMenu(context);
        screen.onCreateOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.logout_item).isVisible());
        screen.onOptionsItemSelected(menu.findItem(R.id.home_item));
        assertEquals(HomeActivity.class.getName(), Robo.nextStarted(screen).getComponent().getClassName());
        // Logout ends the session and returns to Home.
        screen.onOptionsItemSelected(menu.findItem(R.id.logout_item));
        assertFalse(session.hasSession());
        assertEquals(HomeActivity.class.getName(), Robo.nextStarted(screen).getComponent().getClassName());
    }
}
