/*
 * Drives the sign-in screen under Robolectric, reached from Home's My Account button, against the
 * local backend server that each test starts on its own temporary data file. The tests cover input
 * rejected before any request, backend errors, a successful sign-in, choosing among several
 * accounts, an expired password, an unreachable server, the register web view, the info links, the
 * location permission prompt and the cleanup of the progress dialog. openSignIn, submit and signIn
 * are static and not private, so other tests can call them to reach the sign-in screen or a
 * signed-in state. Session state is read from the application's session manager, and URLs from the
 * PreferencesHelper singleton.
 */
package com.veltatia.coned.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.veltatia.coned.R;
import com.veltatia.coned.Robo;
import com.veltatia.coned.core.ConEdApplication;
import com.veltatia.coned.core.async.AsyncTaskResult;
import com.veltatia.coned.core.async.DialogSafeAsyncTask;
import com.veltatia.coned.core.session.SessionExpireService;
import com.veltatia.coned.core.utils.ConEdUrlKeys;
import com.veltatia.coned.core.utils.PreferencesHelper;
import com.veltatia.coned.view.web.WebBasedActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.backend.BackendServer;

/** Sign-in as Home opens it for My Account, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SignInActivityTest {

    /**
     * Gives each test a fresh folder, so the data file one test edits never reaches the next test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Kept so that a test can rewrite the backend's JSON or restart the backend on the same data.
     */
    private File data;
    /**
     * The noBackend test reassigns this field, so tearDown stops whichever server is current.
     */
    private BackendServer backend;

    @Before
    public void setUp() throws Exception {
        // newFile creates an empty file. The severalAccounts test later reads account JSON back
        // from it, so after startBackend it holds the backend's data.
        data = tmp.newFile();
        backend = Robo.startBackend(data);
    }

    @After
    public void tearDown() {
        // Stops the current server so that the next test's setUp can start its own.
        backend.stop();
    }

    /** Home, configured as on the app's start, opens sign-in for My Account. */
    public static SignInActivity openSignIn() throws Exception {
        // Home is started from a plain intent, as on a cold start.
        Activity home = Robo.start(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        // Clicks only once the login URL key has a value in preferences, so the sign-in screen
        // opens with its configuration in place.
        Robo.waitUntil(() -> url(ConEdUrlKeys.LOGIN_ALT_WS_URL) != null);
        home.findViewById(R.id.btn_my_account).performClick();
        // The click only queues the sign-in intent; the activity is built and started here.
        return Robo.start(shadowOf(home).getNextStartedActivity());
    }

    /**
     * Makes no wait after the click: each caller waits for the dialog or the next screen it
     * expects.
     */
    public static void submit(SignInActivity activity, String user, String password) {
        ((EditText) activity.findViewById(R.id.username)).setText(user);
        ((EditText) activity.findViewById(R.id.password)).setText(password);
        activity.findViewById(R.id.btn_sign_in).performClick();
    }

    /** Signs in with a one-account user and returns the intent of the next screen. */
    public static Intent signIn(String user, String password) throws Exception {
        SignInActivity activity = openSignIn();
        submit(activity, user, password);
        // Returns the intent that sign-in starts after success, without starting that screen, so
        // the caller can start it as needed.
        return Robo.nextStarted(activity);
    }

    static String url(ConEdUrlKeys key) {
        // These are the values the configuration loaded by Home stored in the preferences
        // singleton.
        return PreferencesHelper.getInstance().getUrl(key);
    }

    static boolean hasSession() {
        // The session lives on the application object, so it can be checked after any screen has
        // finished.
        return ((ConEdApplication) RuntimeEnvironment.getApplication()).getSessionManager().hasSession();
    }

    static String alertMessage() {
        // Returns the most recent alert shown during the test, or null if none has been shown yet.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    static DialogFragment dialogFragment(SignInActivity activity) {
        // A one-element array carries the found fragment out of the lambda, because the lambda
        // cannot assign a local variable.
        DialogFragment[] found = new DialogFragment[1];
        // Polls the support fragment manager until a fragment tagged "dialog" exists, because that
        // fragment is added after an asynchronous reply.
        Robo.waitUntil(() -> (found[0] = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("dialog")) != null);
        return found[0];
    }

    @Test
    public void badInputShowsItsDialogAndSendsNothing() throws Exception {
        SignInActivity activity = openSignIn();
        String empty = activity.getString(R.string.empty_credentials_dialog);
        String incorrect = activity.getString(R.string.incorrect_username_dialog);
        // Each row holds a username, a password and the expected message. An empty username or
        // password gives the empty-credentials message; the last two usernames are rejected with
        // the incorrect-username message.
        String[][] cases = { { "", "Sample123", empty }, { "janesample", "", empty },
                { "jane123", "Sample123", incorrect }, { "jane_sample", "Sample123", incorrect } };
        for (String[] c : cases) {
            // One activity is reused for every case. Each submit shows a new alert, so the latest
            // alert belongs to the case just sent.
            submit(activity, c[0], c[1]);
            // a request would show its progress dialog at once instead
            assertEquals(c[0], c[2], alertMessage());
        }
    }

    @Test
    public void wrongPairShowsBackendErrorAndEmptiesPassword() throws Exception {
        SignInActivity activity = openSignIn();
        submit(activity, "janesample", "Wrong1234");
        // This message comes from the backend's reply, which arrives asynchronously, so the test
        // waits for it.
        Robo.waitUntil(() -> "The user name or password you entered is incorrect.".equals(alertMessage()));
        // After the failure only the password field is cleared, and no session is started.
        assertEquals("", ((EditText) activity.findViewById(R.id.password)).getText().toString());
        assertFalse(hasSession());
    }

    @Test
    public void rightPairStartsSessionAndOpensNextScreen() throws Exception {
        SignInActivity activity = openSignIn();
        submit(activity, "janesample", "Sample123");
        // Success starts the My Account home screen and finishes sign-in, so Back cannot return to
        // it.
        Intent next = Robo.nextStarted(activity);
        assertEquals(MyAccountHomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertTrue(hasSession());
        // The application's next started service shows that signing in also starts the session
        // expiry service.
        assertEquals(SessionExpireService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void severalAccountsListThoseWithNextStepAndSignIntoThePickedOne() throws Exception {
        String json = new String(Files.readAllBytes(data.toPath()));
        // Inserts "closed": true as the first key of that account's object. The picker then lists
        // two accounts, so the closed one is not offered.
        Files.write(data.toPath(), json.replace("\"400023456789\": {", "\"400023456789\": { \"closed\": true,").getBytes());
        SignInActivity activity = openSignIn();
        submit(activity, "samexample", "Example123");
        // The picker is the dialog fragment's dialog, and its rows are read from the adapter of
        // items_list.
        ListView list = dialogFragment(activity).getDialog().findViewById(R.id.items_list);
        assertEquals(2, list.getAdapter().getCount());
        String row = ((TextView) list.getAdapter().getView(0, null, list)).getText().toString();
        // Row 0 must show the account number, the holder's name and the service address together
        // in one text.
        assertTrue(row, row.contains("400034567890") && row.contains("Sam Example") && row.contains("230 Park Place"));
        // With several accounts, no session exists until one is picked.
        assertFalse(hasSession());
        // Picking row 1 signs into that account: the first information entry of the stored login
        // response then holds its number.
        shadowOf(list).performItemClick(1);
        Intent next = Robo.nextStarted(activity);
        assertEquals(MyAccountHomeActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(hasSession());
        assertEquals("400045678901", PreferencesHelper.getInstance().getLoginResponse().getInformationNew().get(0).getValue());
    }

    @Test
    public void resetUserDialogButtonOpensBackendUrl() throws Exception {
        SignInActivity activity = openSignIn();
        submit(activity, "resetuser1", "Reset1234");
        // An expired password produces an AlertDialog fragment with the backend's message and a
        // positive button labelled for reset.
        AlertDialog dialog = (AlertDialog) dialogFragment(activity).getDialog();
        assertEquals("Your password has expired. Please choose a new one.", shadowOf(dialog).getMessage().toString());
        assertEquals("Reset password", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button opens the configured forgot-password URL with ACTION_VIEW and starts
        // no session.
        Intent open = Robo.nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(url(ConEdUrlKeys.FORGOT_PASSWORD_MW_URL), open.getDataString());
        assertFalse(hasSession());
    }

    @Test
    public void noBackendShowsCouldNotContactServer() throws Exception {
        SignInActivity activity = openSignIn();
        // The backend is stopped after the sign-in screen has opened, so the configuration is
        // already loaded but the sign-in request fails.
        backend.stop();
        submit(activity, "janesample", "Sample123");
        Robo.waitUntil(() -> activity.getString(R.string.server_error_occured_dialog_body).equals(alertMessage()));
        // Restarted on the same data so that tearDown has a running server to stop.
        backend = Robo.startBackend(data);
    }

    @Test
    public void registerShowsNewUserPageAndBackGoesBackThenLeaves() throws Exception {
        SignInActivity activity = openSignIn();
        activity.findViewById(R.id.register).performClick();
        WebView webView = activity.findViewById(R.id.webview);
        // Register switches the ViewSwitcher to child 1, the web view, and loads the new-user
        // page.
        assertEquals(1, ((ViewSwitcher) activity.findViewById(R.id.switcher)).getDisplayedChild());
        assertEquals(url(ConEdUrlKeys.NEW_USER_MW_URL), shadowOf(webView).getLastLoadedUrl());
        // Two history entries let Back go back once inside the web view. The second Back finds no
        // earlier entry, so the activity finishes.
        shadowOf(webView).pushEntryToHistory(url(ConEdUrlKeys.NEW_USER_MW_URL));
        shadowOf(webView).pushEntryToHistory(url(ConEdUrlKeys.WHY_REGISTER_MW_URL));
        activity.onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void eachLinkOpensItsPage() throws Exception {
        SignInActivity activity = openSignIn();
        // These two arrays run in parallel: link i must open the page for URL key i.
        int[] links = { R.id.link_forgot_password, R.id.link_forgot_username, R.id.link_why_register,
                R.id.link_level_payment_information, R.id.link_special_services_information, R.id.link_contact_us };
        ConEdUrlKeys[] pages = { ConEdUrlKeys.FORGOT_PASSWORD_MW_URL, ConEdUrlKeys.FORGOT_USER_MW_URL,
                ConEdUrlKeys.WHY_REGISTER_MW_URL, ConEdUrlKeys.LEVEL_PAYMENT_MW_URL,
                ConEdUrlKeys.SPECIAL_SERVICES_MW_URL, ConEdUrlKeys.CONTACT_US_MW_URL };
        for (int i = 0; i < links.length; i++) {
            activity.findViewById(links[i]).performClick();
            // Taking the next started intent removes it from the queue, so each loop pass sees
            // only its own link's intent.
            Intent page = shadowOf(activity).getNextStartedActivity();
            assertEquals(WebBasedActivity.class.getName(), page.getComponent().getClassName());
            assertEquals(url(pages[i]), page.getStringExtra(WebBasedActivity.LOAD_URL_EXTRA));
        }
    }

    @Test
    public void pageAskingForLocationGetsThePermissionAnswer() throws Exception {
        SignInActivity activity = openSignIn();
        activity.findViewById(R.id.register).performClick();
        WebView webView = activity.findViewById(R.id.webview);
        List<Boolean> answers = new ArrayList<>();
        String origin = url(ConEdUrlKeys.NEW_USER_MW_URL);
        // The callback records each allow answer. Without the permission no answer is given yet;
        // the activity asks for fine location instead.
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(allow));
        assertTrue(answers.isEmpty());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, asked[0]);
        // Delivering a denied result answers the pending prompt with false.
        activity.onRequestPermissionsResult(201, asked, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(List.of(false), answers);

        // Once the permission is granted, a new prompt is answered with true at once, and no new
        // request is made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(webView).getWebChromeClient().onGeolocationPermissionsShowPrompt(origin, (o, allow, retain) -> answers.add(allow));
        assertEquals(List.of(false, true), answers);
    }

    @Test
    public void cancelledTaskTakesItsDialogAway() throws Exception {
        SignInActivity activity = openSignIn();
        // The task does nothing in the background. It is bound to the auth progress dialog id, and
        // execute shows that dialog before the work runs.
        DialogSafeAsyncTask<Void, Void, Void> task = new DialogSafeAsyncTask<Void, Void, Void>(R.id.auth_progress_dialog, activity) {
            @Override
            protected AsyncTaskResult<Void> doInBackground(Void... params) {
                return null;
            }
        };
        task.execute();
        assertTrue(shadowOf(activity).getDialogById(R.id.auth_progress_dialog).isShowing());
        // After a cancelled task finishes, the dialog is removed from the activity, not only
        // hidden, so getDialogById returns null.
        task.cancel(true);
        Robo.waitUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(shadowOf(activity).getDialogById(R.id.auth_progress_dialog));
    }
}
