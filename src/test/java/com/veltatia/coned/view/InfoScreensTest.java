/*
 * Builds each information screen and registration step 2 straight from an explicit intent, with no
 * backend and no launch, then checks spans, section toggles and form validation on the views. Link
 * styling is read by letting each CustomUrlSpan update a fresh TextPaint, and links are tapped by
 * calling the span's onClick rather than by touch. The registration form is filled through FIELDS
 * in a fixed order, shared by the case table and the helpers, so the first five values of a row
 * always go to the same fields.
 */
package com.veltatia.coned.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.veltatia.coned.R;
import com.veltatia.coned.Robo;
import com.veltatia.coned.view.components.CustomUrlSpan;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/** The information screens and registration step 2, each started by its intent. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Test
    public void coSafetyColoursItemsRestylesLinksAndTogglesTheDetectorsSection() throws Exception {
        Activity screen = start(CoSafetyActivity.class);
        int blue = screen.getColor(R.color.link_blue);
        Spanned item3 = (Spanned) text(screen, R.id.co_safety_item3).getText();
        assertTrue(item3.toString().startsWith("Install detectors. Put a CO detector"));
        // Only the first colour span is checked: it must be link blue and end right after the
        // 18-character heading phrase, so the colour stops after that phrase.
        ForegroundColorSpan colour = item3.getSpans(0, item3.length(), ForegroundColorSpan.class)[0];
        assertEquals(blue, colour.getForegroundColor());
        assertEquals("Install detectors.".length(), item3.getSpanEnd(colour));
        Spanned item6 = (Spanned) text(screen, R.id.co_safety_item6).getText();
        // Item 6, by contrast, is coloured up to its last character.
        assertEquals(item6.length(), item6.getSpanEnd(item6.getSpans(0, item6.length(), ForegroundColorSpan.class)[0]));

        // Item 13's link is drawn in link blue, bold and without underline, and tapping it starts
        // a view intent for the page URL.
        assertLink(screen, R.id.co_safety_item13, blue, false, true);
        clickLink(screen, R.id.co_safety_item13);
        assertEquals("http://localhost:8765/co-safety", shadowOf(screen).getNextStartedActivity().getDataString());

        // The detectors section starts hidden, and each click of its button flips it.
        View section = screen.findViewById(R.id.install_co_detectors_section);
        assertEquals(View.GONE, section.getVisibility());
        screen.findViewById(R.id.btn_install_co_detectors).performClick();
        assertEquals(View.VISIBLE, section.getVisibility());
        screen.findViewById(R.id.btn_install_co_detectors).performClick();
        assertEquals(View.GONE, section.getVisibility());
    }

    @Test
    public void electricGasSteamTogglesEachOwnSectionAndRestylesLinks() throws Exception {
        Activity screen = start(ElectricGasSteamActivity.class);
        // Each row pairs a button with the section it opens.
        int[][] pairs = { { R.id.btn_gas, R.id.gas_section }, { R.id.btn_electrical, R.id.electrical_section },
                { R.id.btn_report_problem, R.id.report_problem_section }, { R.id.btn_steam, R.id.steam_section },
                { R.id.btn_email, R.id.email_section }, { R.id.btn_questions, R.id.questions_section },
                { R.id.btn_customer_service, R.id.customer_service_section },
                { R.id.btn_in_writing, R.id.in_writing_section }, { R.id.btn_deaf, R.id.deaf_section } };
        // Each round starts with every section hidden, because the second click at the end of the
        // previous round closes the one it opened.
        for (int[] pair : pairs) {
            screen.findViewById(pair[0]).performClick();
            for (int[] other : pairs) {
                // A reference comparison picks out the current row, since each row is a distinct
                // array; only that row's section may be visible, and all others stay hidden.
                assertEquals(other == pair ? View.VISIBLE : View.GONE, screen.findViewById(other[1]).getVisibility());
            }
            screen.findViewById(pair[0]).performClick();
            assertEquals(View.GONE, screen.findViewById(pair[1]).getVisibility());
        }

        // Links on this screen keep the body text colour instead of a link colour.
        int colour = screen.getColor(R.color.body_text);
        // These links are underlined and not bold; the footer is bold without underline, and the
        // report-problem and e-mail descriptions are both bold and underlined.
        int[] underlined = { R.id.gas_list_item6, R.id.elecrical_description, R.id.steam_description,
                R.id.questions_description, R.id.in_writing_item3, R.id.deaf_description };
        for (int id : underlined) {
            assertLink(screen, id, colour, true, false);
        }
        assertLink(screen, R.id.gas_list_footer, colour, false, true);
        assertLink(screen, R.id.report_problem_description, colour, true, true);
        assertLink(screen, R.id.email_description, colour, true, true);
        // Tapping the deaf-service link starts a view intent with a tel URI.
        clickLink(screen, R.id.deaf_description);
        assertEquals("tel:18005550102", shadowOf(screen).getNextStartedActivity().getDataString());
    }

    @Test
    public void howToReadMeterShowsItsText() throws Exception {
        Activity screen = start(HowToReadMeterActivity.class);
        List<String> texts = new ArrayList<>();
        // The how-to text must be among the texts Robo.visibleTexts collects from the window's
        // view tree.
        Robo.visibleTexts(screen.getWindow().getDecorView(), texts);
        assertTrue(texts.contains(screen.getString(R.string.how_to_read_meter_text)));
    }

    @Test
    public void registrationChecksItsRulesInOrderThenOpensStep3() throws Exception {
        Activity screen = start(UserRegistrationStep2Activity.class);
        // user name, password, confirmation, e-mail, answer -> the message shown
        Object[][] cases = {
                { "jane123", "x", "y", "z", "", R.string.incorrect_username_msg },
                { "jane_1234", "Passw0rd", "Passw0rd", "jane@example.com", "Rex", R.string.incorrect_username_msg },
                { "janesample12345X", "Passw0rd", "Passw0rd", "jane@example.com", "Rex", R.string.incorrect_username_msg },
                { "janesample12345", "password1", "y", "z", "", R.string.incorrect_password_msg },
                { "janesample", "PASSWORDX", "PASSWORDX", "jane@example.com", "Rex", R.string.incorrect_password_msg },
                { "janesample", "Pass1", "Pass1", "jane@example.com", "Rex", R.string.incorrect_password_msg },
                { "janesample", "Passw0rd1234567X", "Passw0rd1234567X", "jane@example.com", "Rex", R.string.incorrect_password_msg },
                { "janesample", "Passw0rd", "Passw0rd!", "z", "", R.string.passwords_not_match_msg },
                { "janesample", "Passw0rd", "Passw0rd", "jane@example", "", R.string.incorrect_email_msg },
                { "janesample", "Passw0rd", "Passw0rd", "jane.sample@mail.example.com", "", R.string.empty_security_answer } };
        // Several rows break more than one rule, and the message expected is for the first rule
        // broken, in the order user name, password, confirmation, e-mail, answer. For example, the
        // first row also has a mismatched confirmation but gets the user name message. Lengths sit
        // at the edges: a 16-character user name or password fails, while the same text one
        // character shorter passes, and the 5-character password fails.
        for (Object[] c : cases) {
            fill(screen, c);
            screen.findViewById(R.id.btn_submit).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(screen.getString((Integer) c[5]), String.valueOf(shadowOf(dialog).getMessage()));
            // The neutral button closes each message, and the looper is idled so that the
            // dismissal runs before the next row is submitted.
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
            ShadowLooper.idleMainLooper();
        }
        // No row got past validation, so nothing was started.
        assertEquals(null, shadowOf(screen).getNextStartedActivity());

        // A form that passes every rule, with an 8-character user name and a 15-character
        // password, opens step 3.
        fill(screen, new Object[] { "Passw0rd", "Passw0rd1234567", "Passw0rd1234567", "jane@example.com", "Rex" });
        screen.findViewById(R.id.btn_submit).performClick();
        Activity step3 = Robo.start(shadowOf(screen).getNextStartedActivity());
        assertTrue(step3 instanceof UserRegistrationStep3Activity);
        List<String> texts = new ArrayList<>();
        Robo.visibleTexts(step3.getWindow().getDecorView(), texts);
        assertTrue(texts.contains(step3.getString(R.string.registration_step3_msg)));
    }

    @Test
    public void registrationResetEmptiesTheFieldsAndKeepsTheQuestion() throws Exception {
        Activity screen = start(UserRegistrationStep2Activity.class);
        fill(screen, new Object[] { "janesample", "Passw0rd", "Passw0rd", "jane@example.com", "Rex" });
        Spinner question = screen.findViewById(R.id.security_question);
        // A non-zero position, so the check below shows that reset leaves the question alone
        // rather than sending it back to the first item.
        question.setSelection(2);
        screen.findViewById(R.id.btn_reset).performClick();
        for (int id : FIELDS) {
            assertEquals("", text(screen, id).getText().toString());
        }
        assertEquals(2, question.getSelectedItemPosition());
    }

    /**
     * The order matches the columns of the case rows and the values passed to fill.
     */
    private static final int[] FIELDS = { R.id.username, R.id.password, R.id.confirm_password, R.id.email_address,
            R.id.security_answer };

    /**
     * Sets the first five values into FIELDS in order. Any extra entry, such as a case row's
     * expected message, is ignored, and each of the five must be a String.
     */
    private static void fill(Activity screen, Object[] values) {
        for (int i = 0; i < FIELDS.length; i++) {
            text(screen, FIELDS[i]).setText((String) values[i]);
        }
    }

    private static Activity start(Class<? extends Activity> type) throws Exception {
        return Robo.start(new Intent(RuntimeEnvironment.getApplication(), type));
    }

    private static TextView text(Activity screen, int id) {
        return screen.findViewById(id);
    }

    /** The view's links are restyled spans, drawn in the colour, underline and weight given, and tappable. */
    private static void assertLink(Activity screen, int id, int colour, boolean underlined, boolean bold) {
        TextView view = text(screen, id);
        assertTrue(view.getMovementMethod() instanceof LinkMovementMethod);
        // At least one restyled span must exist, or the loop below would pass on a view with no
        // links.
        CustomUrlSpan[] spans = ((Spanned) view.getText()).getSpans(0, view.length(), CustomUrlSpan.class);
        assertTrue(spans.length > 0);
        for (CustomUrlSpan span : spans) {
            // Each span draws into a fresh paint, so one span's settings cannot leak into the next
            // check.
            TextPaint paint = new TextPaint();
            span.updateDrawState(paint);
            assertEquals(colour, paint.getColor());
            assertEquals(underlined, paint.isUnderlineText());
            // Bold means the exact DEFAULT_BOLD typeface; any other typeface counts as not bold.
            assertEquals(bold, paint.getTypeface() == Typeface.DEFAULT_BOLD);
        }
    }

    private static void clickLink(Activity screen, int id) {
        // Taps only the first restyled span; a view with none throws an index error.
        TextView view = text(screen, id);
        ((Spanned) view.getText()).getSpans(0, view.length(), CustomUrlSpan.class)[0].onClick(view);
    }
}
