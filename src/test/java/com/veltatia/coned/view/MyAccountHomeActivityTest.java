/*
 * Checks the My Account screen reached after sign-in, with a backend server that reads a temporary
 * data file the tests rewrite mid-run. Sign-in goes through SignInActivityTest's helpers. Each
 * test then starts the intent those helpers return and clicks menu items, links or page URLs,
 * checking which web page or account screen follows. firstMessage and page pull out the first
 * information entry and the URL passed to WebBasedActivity, so the assertions compare against the
 * configured URLs from SignInActivityTest.url.
 */
package com.veltatia.coned.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.veltatia.coned.R;
import com.veltatia.coned.Robo;
import com.veltatia.coned.core.utils.ConEdUrlKeys;
import com.veltatia.coned.view.web.WebBasedActivity;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.backend.BackendServer;

/** My Account as the app opens it once signed in, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountHomeActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private File data;
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // The backend reads this file, and the last test edits it to change the account list and
        // the session idle time.
        data = tmp.newFile();
        backend = Robo.startBackend(data);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private static String firstMessage(Activity activity) {
        LinearLayout info = activity.findViewById(R.id.information_view);
        // In these tests the first entry's content text is the signed-in account's number.
        return ((TextView) info.getChildAt(0).findViewById(R.id.content)).getText().toString();
    }

    /** The page an intent opens in WebBasedActivity, checking the session listener is on. */
    private static String page(Intent intent) {
        assertEquals(WebBasedActivity.class.getName(), intent.getComponent().getClassName());
        // Because the default given is true, only an intent that carries the extra as false
        // passes.
        assertFalse(intent.getBooleanExtra("disable_session_listener", true));
        return intent.getStringExtra(WebBasedActivity.LOAD_URL_EXTRA);
    }

    @Test
    public void showsMessagesAndMenuOfTheSignedInAccount() throws Exception {
        Activity activity = Robo.start(SignInActivityTest.signIn("janesample", "Sample123"));
        // janesample's account has four information entries and a seven-item menu, whose items 0
        // and 6 are the first and the last.
        assertEquals(4, ((LinearLayout) activity.findViewById(R.id.information_view)).getChildCount());
        assertEquals("400012345678", firstMessage(activity));
        LinearLayout menu = activity.findViewById(R.id.menu_account);
        assertEquals(7, menu.getChildCount());
        String[] labels = { "View my bill", "Change password" };
        for (int i = 0; i < 2; i++) {
            View item = menu.getChildAt(i * 6);
            assertEquals(labels[i], ((TextView) item.findViewById(R.id.account_btn_lbl)).getText().toString());
            // The bottom line is shown under the first item and hidden on the last one.
            assertEquals(i == 0 ? View.VISIBLE : View.GONE, item.findViewById(R.id.account_bottom_line).getVisibility());
        }
        // The last item's icon is set after the screen opens, so the test waits for its drawable
        // before clicking.
        Robo.waitUntil(() -> ((ImageView) menu.getChildAt(6).findViewById(R.id.account_btn_image_view)).getDrawable() != null);
        menu.getChildAt(0).findViewById(R.id.account_btn).performClick();
        assertEquals(SignInActivityTest.url(ConEdUrlKeys.VIEW_BILLING_MW_URL), page(shadowOf(activity).getNextStartedActivity()));
        activity.findViewById(R.id.btn_sign_up_for_e_bill).performClick();
        assertEquals(SignInActivityTest.url(ConEdUrlKeys.EBILLING_WS_URL), page(shadowOf(activity).getNextStartedActivity()));
    }

    @Test
    public void balanceAndUpdateLinksOpenTheirPages() throws Exception {
        Activity activity = Robo.start(SignInActivityTest.signIn("janesample", "Sample123"));
        TextView links = activity.findViewById(R.id.links);
        // The links text carries URLSpans: span 0 must open the current balance page and span 1
        // the update account page.
        URLSpan[] spans = ((Spanned) links.getText()).getSpans(0, links.length(), URLSpan.class);
        ConEdUrlKeys[] pages = { ConEdUrlKeys.CURRENT_BALANCE_WS_URL, ConEdUrlKeys.UPDATE_ACCOUNT_WS_URL };
        for (int i = 0; i < 2; i++) {
            spans[i].onClick(links);
            Intent view = shadowOf(activity).getNextStartedActivity();
            // The intent a URLSpan starts has no component, so it is resolved through the package
            // manager to the activity that handles it before that activity is started.
            view.setComponent(activity.getPackageManager().resolveActivity(view, 0).activityInfo.getComponentName());
            WebView webView = Robo.start(view).findViewById(R.id.webview);
            // The WebView's last loaded URL must equal the configured page, which shows the
            // started activity loaded it.
            assertEquals(SignInActivityTest.url(pages[i]), shadowOf(webView).getLastLoadedUrl());
        }
    }

    @Test
    public void accountNumberFromAPageSignsIntoThatAccountOrWarns() throws Exception {
        SignInActivity signIn = SignInActivityTest.openSignIn();
        SignInActivityTest.submit(signIn, "samexample", "Example123");
        ListView list = SignInActivityTest.dialogFragment(signIn).getDialog().findViewById(R.id.items_list);
        shadowOf(list).performItemClick(0);
        Activity account = Robo.start(Robo.nextStarted(signIn));
        LinearLayout menu = account.findViewById(R.id.menu_account);
        // The last menu item opens the accounts web page, whose WebViewClient then receives the
        // accNum links.
        menu.getChildAt(menu.getChildCount() - 1).findViewById(R.id.account_btn).performClick();
        Activity accounts = Robo.start(shadowOf(account).getNextStartedActivity());
        WebView webView = accounts.findViewById(R.id.webview);
        String link = SignInActivityTest.url(ConEdUrlKeys.ACCOUNT_NATIVE_URL) + "?accNum=";

        // the backend now lists one account for the user, whose menu has no "My accounts" button
        String one = new String(Files.readAllBytes(data.toPath())).replace("\"400023456789\", \"400034567890\", ", "");
        Files.write(data.toPath(), one.getBytes());
        // Calling shouldOverrideUrlLoading directly acts as the page following an account link;
        // the client answers by starting another activity, which the next line opens.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link + "400045678901");
        Activity other = Robo.start(shadowOf(accounts).getNextStartedActivity());
        // The new screen's first entry must show the number taken from the link.
        Robo.waitUntil(() -> "400045678901".equals(firstMessage(other)));
        assertEquals(7, ((LinearLayout) other.findViewById(R.id.menu_account)).getChildCount());

        String json = new String(Files.readAllBytes(data.toPath()));
        // The idle minutes go from 20 to 0, so the next account link finds the session gone and
        // the session-expired alert appears.
        Files.write(data.toPath(), json.replace("\"sessionIdleMinutes\": 20", "\"sessionIdleMinutes\": 0").getBytes());
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link + "400034567890");
        Robo.start(shadowOf(accounts).getNextStartedActivity());
        Robo.waitUntil(() -> "Your session has expired. Please sign in again.".equals(SignInActivityTest.alertMessage()));
    }
}
