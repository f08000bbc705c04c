/*
 * Tests the native electric service problem flow under Robolectric, from Home's button through the
 * start screen with its captcha, address confirmation, open-report checks, problem types, status
 * and thank-you screens, against the local backend. setUp turns on real spinner selection, starts
 * the backend on data.json, fixes the captcha code at ABCDEF and loads the URL configuration
 * directly. start, click and find chain the screens: each presses a button and starts the next
 * intent, so a test reads as a path through the flow. Screens are compared as one string of their
 * visible texts joined with "|", and captcha rewrites the backend's JSON so that the code to type
 * is known.
 */
package com.veltatia.coned.view.outage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.veltatia.coned.R;
import com.veltatia.coned.Robo;
import com.veltatia.coned.core.client.HttpDataClient;
import com.veltatia.coned.core.parser.JsonParser;
import com.veltatia.coned.core.utils.CurrentServerChecker;
import com.veltatia.coned.model.ElectricServiceProblemAccountPhoneResponse;
import com.veltatia.coned.model.ElectricServiceProblemAddressConfiramationResponse;
import com.veltatia.coned.model.InputGroup;
import com.veltatia.coned.view.HomeActivity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.backend.BackendServer;

/** The native electric service problem report, from Home's button against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ElectricServiceProblemTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Reassigned by refreshErrorSendsHome after a restart, so tearDown stops the live server.
     */
    private BackendServer backend;
    /**
     * Both captcha and the backend use this file; captcha edits it during a test to change the
     * next code.
     */
    private File data;

    @Before
    public void setUp() throws Exception {
        // As on a device, a spinner tells its listener of a selection at layout, not at once.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
        // Named data.json. captcha reads and rewrites this same file.
        data = tmp.newFile("data.json");
        backend = Robo.startBackend(data);
        // ABCDEF is the code that find types into the captcha field.
        captcha("ABCDEF");
        // The configuration, as the splash screen loads it.
        new JsonParser().parseUrls(new HttpDataClient().getData(
                CurrentServerChecker.getCurrentWsUrl(RuntimeEnvironment.getApplication())));
    }

    @After
    public void tearDown() {
        // Cleared so that the system property does not carry over into other test classes in the
        // same JVM.
        System.clearProperty("robolectric.useRealSpinnerSelection");
        backend.stop();
    }

    @Test
    public void reportGoesFromHomeToThankYou() throws Exception {
        // find searches by account number; the confirm screen lists the account, its holder, the
        // question and the service address in order.
        Activity confirm = find(start(), "400012345678", R.id.btn_report_problem);
        assertEquals("Account 400012345678|Jane Sample|Is this the address of the problem?|12 Main Street|"
                + "Zip code 10001|Yes|No", texts(confirm));
        // Yes leads to the problem type screen, whose header asks to confirm the outage.
        Activity types = click(confirm, R.id.btn_yes);
        assertEquals("Confirm the outage at this address", text(types, R.id.header_text));
        choose(types, "No power");
        name(types).setText("Jane");
        phone(types).setText("2125550101");
        // The phone field formats ten digits as groups of 3, 3 and 4 joined by hyphens.
        assertEquals("212-555-0101", phone(types).getText().toString());
        // The thank-you text uses the name typed and the report number from the backend.
        Activity thanks = click(types, R.id.btn_submit);
        assertEquals("Thank you, Jane. Your report number is 500001. We will work to restore your service as soon "
                + "as possible.", text(thanks, R.id.container));
    }

    @Test
    public void startScreenFieldsAndReload() throws Exception {
        ElectricServiceProblemStartActivity start = start();
        assertEquals("Account number|or|Phone number|Service address|Reload|Enter the code in the picture|"
                + "Report a problem|Check status", texts(start));
        // fields collects the EditTexts in layout order: account, phone, house number, street,
        // captcha.
        List<EditText> f = fields(start);
        assertEquals(5, f.size());
        assertEquals(InputType.TYPE_CLASS_NUMBER, f.get(0).getInputType());
        // Each typed value is paired with what the field then shows. 17 digits become 15, ten
        // digits gain hyphens, 12 digits become 10, 45 letters become 40, and eight letters become
        // six upper-case ones.
        String[] typed = { "40001234567890123", "2125550101", "123456789012", "x".repeat(45), "abcdefgh" };
        String[] shown = { "400012345678901", "212-555-0101", "1234567890", "x".repeat(40), "ABCDEF" };
        for (int i = 0; i < typed.length; i++) {
            f.get(i).setText(typed[i]);
            assertEquals(shown[i], f.get(i).getText().toString());
        }
        // Passing null accepts any image; the Drawable returned is the one that must change after
        // reload.
        Drawable first = captchaImage(start, null);
        // The backend's code is changed before reload, so the next image carries GHJKLM.
        captcha("GHJKLM");
        start.findViewById(R.id.captcha_reload).performClick();
        // The wait ends only when the view holds a Drawable object other than the first one.
        captchaImage(start, first);
        // The account field is emptied, so the search relies on the phone and address left from
        // the loop. The lower-case code is upper-cased by the field and matches GHJKLM.
        f.get(0).setText("");
        f.get(4).setText("ghjklm");
        assertEquals("Account 400012345678", texts(click(start, R.id.btn_report_problem)).split("\\|")[0]);
    }

    @Test
    public void checkStatusListsOpenReportsWithPhoneFooter() throws Exception {
        // The status screen lists the account's open reports and ends with a footer offering a
        // phone number.
        Activity status = find(start(), "400034567890", R.id.btn_check_status);
        assertEquals("Account 400034567890|Sam Example|Open reports|Report 480112|No power, reported 08/01/2025: "
                + "A crew is on the way|Questions?|Call us at 1-800-555-0100|OK|Call", texts(status));
        // Call opens the footer's number as a tel: URI with ACTION_VIEW.
        status.findViewById(R.id.btn_call).performClick();
        Intent call = Robo.nextStarted(status);
        assertEquals(Intent.ACTION_VIEW, call.getAction());
        assertEquals("tel:1-800-555-0100", call.getDataString());
        // OK returns to Home.
        status.findViewById(R.id.btn_ok).performClick();
        assertEquals(HomeActivity.class.getName(), Robo.nextStarted(status).getComponent().getClassName());
    }

    @Test
    public void failedSearchShowsErrorWhoseOkFetchesNewCaptcha() throws Exception {
        ElectricServiceProblemStartActivity start = start();
        Drawable first = captchaImage(start, null);
        // Field 4 is the captcha field; the code typed here differs from the one set in setUp.
        EditText captchaField = fields(start).get(4);
        captchaField.setText("ZZZZZZ");
        start.findViewById(R.id.btn_report_problem).performClick();
        AlertDialog error = dialog();
        assertEquals("The code you entered does not match the picture.",
                shadowOf(error).getMessage().toString());
        // OK on the error clears the captcha field and loads a new image, so both are awaited.
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Robo.waitUntil(() -> captchaField.length() == 0);
        captchaImage(start, first);
    }

    @Test
    public void noReturnsToClearedStartWithNewCaptcha() throws Exception {
        ElectricServiceProblemStartActivity start = start();
        Drawable first = captchaImage(start, null);
        Activity confirm = find(start, "400012345678", R.id.btn_report_problem);
        // No finishes the confirm screen with a result code.
        confirm.findViewById(R.id.btn_no).performClick();
        assertTrue(confirm.isFinishing());
        // Hands that result to the start screen as the framework would on return; the start screen
        // then clears every field and loads a new captcha.
        shadowOf(start).receiveResult(confirm.getIntent(), shadowOf(confirm).getResultCode(), null);
        for (EditText field : fields(start)) {
            assertEquals("", field.getText().toString());
        }
        captchaImage(start, first);
        // A phone number typed and then deleted counts as empty: with no account, phone or address
        // the search is refused.
        fields(start).get(1).setText("2125550199");
        fields(start).get(1).setText("");
        fields(start).get(4).setText("ABCDEF");
        start.findViewById(R.id.btn_report_problem).performClick();
        assertEquals("Please enter your account number, phone number or address.",
                shadowOf(dialog()).getMessage().toString());
    }

    @Test
    public void openReportAsksClickToReportFirst() throws Exception {
        // An account with an open report gets an extra question after Yes, showing that report
        // before another can be filed.
        Activity ask = click(find(start(), "400034567890", R.id.btn_report_problem), R.id.btn_yes);
        assertEquals("Report an electric service problem|Open report 480112|No power, reported 08/01/2025: "
                + "A crew is on the way|This address already has an open report. Do you want to report another "
                + "problem?|Yes|No", texts(ask));
        // Yes on that question continues to the usual problem type screen.
        Activity types = click(ask, R.id.btn_yes);
        assertEquals(ElectricServiceProblemSelectTypeActivity.class, types.getClass());
        assertTrue(texts(types).contains("What is the problem?|No power"));
    }

    @Test
    public void locationNotServedShowsNoRecordWhoseLinkStartsAgain() throws Exception {
        Activity confirm = find(start(), "400045678901", R.id.btn_report_problem);
        // The confirm screen stays open and its content is replaced when the reply arrives, so the
        // test waits on its text.
        confirm.findViewById(R.id.btn_yes).performClick();
        Robo.waitUntil(() -> texts(confirm).contains("no record"));
        assertEquals("Report an electric service problem|7 River Road|Zip code 07001|We have no record of electric "
                + "service at this location.\n\nReport a problem at another address\n\n", texts(confirm));
        ViewGroup container = confirm.findViewById(R.id.container);
        // The no-record message is the container's last child, an HTML text view whose link is a
        // ClickableSpan.
        TextView html = (TextView) container.getChildAt(container.getChildCount() - 1);
        Spanned link = (Spanned) html.getText();
        // Calling the span's onClick does what a tap on the link would, and starts the start
        // screen again.
        link.getSpans(0, link.length(), ClickableSpan.class)[0].onClick(html);
        assertEquals(ElectricServiceProblemStartActivity.class, Robo.start(Robo.nextStarted(confirm)).getClass());
    }

    @Test
    public void problemTypesUpdateCheckPhoneAndReset() throws Exception {
        Activity types = click(find(start(), "400012345678", R.id.btn_report_problem), R.id.btn_yes);
        choose(types, "No power");
        // Choosing No power reveals follow-up questions, including one about the neighbours'
        // lights and one asking when it started.
        assertTrue(texts(types).contains("Are your neighbors' lights on?|Yes|No|Don't know|When did it start?"));
        Spinner since = spinner(types.findViewById(R.id.problem_type));
        // Selecting item 2 rebuilds the question area, so the wait ends when a different Spinner
        // object is found, and that new spinner keeps position 2.
        since.setSelection(2);
        Robo.waitUntil(() -> spinner(types.findViewById(R.id.problem_type)) != since);
        assertEquals(2, spinner(types.findViewById(R.id.problem_type)).getSelectedItemPosition());
        name(types).setText("Jane");
        // Six digits are formatted as 212-555 but are refused on submit as an incorrect phone
        // number.
        phone(types).setText("212555");
        assertEquals("212-555", phone(types).getText().toString());
        types.findViewById(R.id.btn_submit).performClick();
        assertEquals("Enter a correct phone number.", shadowOf(dialog()).getMessage().toString());
        dialog().dismiss();
        // Reset empties the name and phone fields, hides the follow-up questions and unchecks the
        // chosen type.
        types.findViewById(R.id.btn_reset).performClick();
        assertEquals("", name(types).getText().toString() + phone(types).getText());
        Robo.waitUntil(() -> !texts(types).contains("neighbors"));
        assertFalse(radio(types, "No power").isChecked());

        // a group without inputs, which the screen skips, reset skips too
        Intent intent = types.getIntent();
        ((ElectricServiceProblemAddressConfiramationResponse) intent.getSerializableExtra("response")).getOptions().add(new InputGroup());
        // The test passes if reset runs without throwing; nothing more is asserted.
        Robo.start(intent).findViewById(R.id.btn_reset).performClick();
    }

    @Test
    public void yesAnsweredWithErrorMessagesShowsThemUnderTheAccount() throws Exception {
        // A reply with status error and one message; the screen shows that message's content.
        byte[] reply = "{\"status\": \"error\", \"messages\": [{\"content\": \"No reports here today.\"}]}".getBytes();
        // Port 0 makes the system pick a free port, which is read back for the URL.
        HttpServer server = HttpServer.create(new InetSocketAddress(0), 0);
        server.createContext("/", ex -> {
            // The content length is the byte count of the reply, which is sent in full before the
            // exchange is closed.
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
            ex.close();
        });
        server.start();
        Intent intent = find(start(), "400012345678", R.id.btn_report_problem).getIntent();
        ((ElectricServiceProblemAccountPhoneResponse) intent.getSerializableExtra("response"))
                .setYesWsUrl("http://localhost:" + server.getAddress().getPort() + "/");
        Activity confirm = Robo.start(intent);
        confirm.findViewById(R.id.btn_yes).performClick();
        Robo.waitUntil(() -> texts(confirm).equals("Account 400012345678|Jane Sample|No reports here today."));
        // stop(0) shuts the server down without waiting for open exchanges.
        server.stop(0);
    }

    @Test
    public void refreshErrorSendsHome() throws Exception {
        Activity confirm = find(start(), "400012345678", R.id.btn_report_problem);
        // Restarting the backend between the search and Yes makes the Yes request fail with the
        // timed-out message.
        backend.stop();
        backend = Robo.startBackend(data);
        confirm.findViewById(R.id.btn_yes).performClick();
        AlertDialog error = dialog();
        assertEquals("Your report has timed out. Please start again.", shadowOf(error).getMessage().toString());
        error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent home = Robo.nextStarted(confirm);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        // CLEAR_TOP makes Home remove the flow's screens above it instead of adding a new Home on
        // top.
        assertTrue((home.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    /** Fixes the code of the backend's next captchas. */
    private void captcha(String code) throws Exception {
        // Removes any existing "captchaCode": "…", entry, then inserts a new one after the first
        // "{". For example, captcha("GHJKLM") turns {"captchaCode": "ABCDEF", … into
        // {"captchaCode": "GHJKLM", …. The pattern needs the trailing ", " exactly as written
        // here.
        String json = Files.readString(data.toPath()).replaceAll("\"captchaCode\": \"\\w*\", ", "");
        Files.writeString(data.toPath(), json.replaceFirst("\\{", "{\"captchaCode\": \"" + code + "\", "));
    }

    private static ElectricServiceProblemStartActivity start() throws Exception {
        // Home is built and set up with Robolectric before its button is pressed.
        return click(Robolectric.buildActivity(HomeActivity.class).setup().get(), R.id.btn_electric_service_problem);
    }

    /**
     * T is taken from the caller's target type, so a screen of another class fails with
     * ClassCastException at the caller's assignment.
     */
    private static <T extends Activity> T click(Activity activity, int button) throws Exception {
        activity.findViewById(button).performClick();
        return Robo.start(Robo.nextStarted(activity));
    }

    /** Enters the account and the right code and presses the button. */
    private static Activity find(Activity start, String account, int button) throws Exception {
        List<EditText> f = fields(start);
        f.get(0).setText(account);
        // ABCDEF matches the code fixed in setUp, unless a test changed it with captcha.
        f.get(4).setText("ABCDEF");
        return click(start, button);
    }

    /** Waits for the captcha image to be shown, other than the one given. */
    private static Drawable captchaImage(Activity start, Drawable other) {
        ImageView image = start.findViewById(R.id.captcha_image);
        // The comparison is by identity, so only a new Drawable object counts as a reload.
        Robo.waitUntil(() -> image.getDrawable() != null && image.getDrawable() != other);
        return image.getDrawable();
    }

    private static void choose(Activity types, String label) {
        radio(types, label).performClick();
        // The wait looks for the neighbours question, which only No power brings up in these
        // tests.
        Robo.waitUntil(() -> texts(types).contains("neighbors"));
    }

    private static CompoundButton radio(Activity types, String label) {
        ArrayList<View> titles = new ArrayList<>();
        types.findViewById(R.id.problem_type).findViewsWithText(titles, label, View.FIND_VIEWS_WITH_TEXT);
        // The radio button is taken as the first child of the group that holds the matched label.
        return (CompoundButton) ((ViewGroup) titles.get(0).getParent()).getChildAt(0);
    }

    /** Waits for an alert other than the progress dialog. */
    private static AlertDialog dialog() {
        AlertDialog[] shown = new AlertDialog[1];
        // The progress dialog is an AlertDialog too, so it is skipped, as are dialogs that are no
        // longer showing.
        Robo.waitUntil(() -> (shown[0] = ShadowAlertDialog.getLatestAlertDialog()) != null && shown[0].isShowing()
                && !(shown[0] instanceof ProgressDialog));
        return shown[0];
    }

    private static EditText name(Activity types) {
        return types.findViewById(R.id.name);
    }

    private static EditText phone(Activity types) {
        return types.findViewById(R.id.phone);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The visible texts of the screen's content, joined with "|". */
    private static String texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        // Robo.visibleTexts fills the list from the content view.
        Robo.visibleTexts(activity.findViewById(android.R.id.content), texts);
        return String.join("|", texts);
    }

    /** The start screen's fields: account, phone, house number, street, captcha. */
    private static List<EditText> fields(Activity start) {
        return fields(start.findViewById(R.id.container), new ArrayList<>());
    }

    /**
     * Walks depth-first in child order, so the indexes follow the layout: 0 is the account field
     * and 4 is the captcha field.
     */
    private static List<EditText> fields(View view, List<EditText> out) {
        if (view instanceof EditText) {
            out.add((EditText) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                fields(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static Spinner spinner(View view) {
        if (view instanceof Spinner) {
            return (Spinner) view;
        }
        // The loop condition checks instanceof on every pass, so a view that is neither a Spinner
        // nor a group yields null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Spinner found = spinner(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
