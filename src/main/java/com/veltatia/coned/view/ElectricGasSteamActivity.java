/*
 * Builds an information screen of nine collapsible sections, each paired with a toggle button
 * whose checked state shows or hides it. The screen also renders nine HTML string resources into
 * text views with tappable links. All section and button fields are assigned in onCreate, before
 * any toggle change can reach the shared onCheckedChanged callback, which reads those fields
 * directly. The callback dispatches on the button's view id. Link appearance is handed to the
 * inherited updateLinkStyles, which gets the body text colour and two per-text flags.
 */
package com.veltatia.coned.view;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.veltatia.coned.R;
import com.veltatia.coned.view.base.BaseActivity;

public class ElectricGasSteamActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    /**
     * Collapsible sections, each shown or hidden in onCheckedChanged by the toggle of the same
     * name.
     */
    private View gasSection;
    private View electricalSection;
    private View reportProblemSection;
    private View steamSection;
    private View emailSection;
    private View questionsSection;
    private View customerServiceSection;
    private View inWritingSection;
    private View deafSection;

    /**
     * Toggles whose checked state drives the visibility of the matching section; a section's
     * starting visibility comes from the layout, not from these buttons.
     */
    private ToggleButton btnGas;
    private ToggleButton btnElectrical;
    private ToggleButton btnReportProblem;
    private ToggleButton btnSteam;
    private ToggleButton btnEmail;
    private ToggleButton btnQuestions;
    private ToggleButton btnCustomerServie;
    private ToggleButton btnInWriting;
    private ToggleButton btnDeaf;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must contain every id looked up below: findViewById returns null for a
        // missing id, and the listener registration that follows would then fail.
        setContentView(R.layout.electric_gas_steam_screen);

        // Gas section
        gasSection = findViewById(R.id.gas_section);
        // Every section follows the same pattern: bind the section view, bind its toggle, then
        // register this activity as the toggle's checked listener. A new section needs all three
        // steps plus a case in onCheckedChanged.
        btnGas = findViewById(R.id.btn_gas);
        btnGas.setOnCheckedChangeListener(this);

        // Electrical section
        electricalSection = findViewById(R.id.electrical_section);
        btnElectrical = findViewById(R.id.btn_electrical);
        btnElectrical.setOnCheckedChangeListener(this);

        // Report problem section
        reportProblemSection = findViewById(R.id.report_problem_section);
        btnReportProblem = findViewById(R.id.btn_report_problem);
        btnReportProblem.setOnCheckedChangeListener(this);


        // Steam section
        steamSection = findViewById(R.id.steam_section);
        btnSteam = findViewById(R.id.btn_steam);
        btnSteam.setOnCheckedChangeListener(this);


        // Email section
        emailSection = findViewById(R.id.email_section);
        btnEmail = findViewById(R.id.btn_email);
        btnEmail.setOnCheckedChangeListener(this);


        // Questions and issues
        questionsSection = findViewById(R.id.questions_section);
        btnQuestions = findViewById(R.id.btn_questions);
        btnQuestions.setOnCheckedChangeListener(this);


        // Customer service
        customerServiceSection = findViewById(R.id.customer_service_section);
        btnCustomerServie = findViewById(R.id.btn_customer_service);
        btnCustomerServie.setOnCheckedChangeListener(this);
        findViewById(R.id.btn_customer_service_walk_in).setOnClickListener(this);

        // In writing
        inWritingSection = findViewById(R.id.in_writing_section);
        btnInWriting = findViewById(R.id.btn_in_writing);
        btnInWriting.setOnCheckedChangeListener(this);

        // Deaf
        deafSection = findViewById(R.id.deaf_section);
        btnDeaf = findViewById(R.id.btn_deaf);
        btnDeaf.setOnCheckedChangeListener(this);


        // Links on this screen use the body text colour rather than a separate link colour, and
        // this value is passed to every updateLinkStyles call below.
        int linkColor = getResources().getColor(R.color.body_text);


        // style the links in the html texts

        // Gas list item 6
        TextView gasListItem6 = findViewById(R.id.gas_list_item6);
        // Html.fromHtml turns the resource's markup into spans, including URL spans for its
        // anchors, which updateLinkStyles then restyles.
        Spanned gasListItem6Html = Html.fromHtml(getString(R.string.gas_list_item6));
        // The two boolean flags differ between texts: true,false here, false,true for the footer,
        // and true,true for the report-problem and email descriptions. What each flag changes is
        // decided inside the inherited updateLinkStyles.
        gasListItem6.setText(updateLinkStyles(gasListItem6Html, linkColor, true, false));
        // Needed on every text so that taps on its link spans are dispatched; styling alone does
        // not make them clickable.
        gasListItem6.setMovementMethod(LinkMovementMethod.getInstance());

        // Gas list footer
        TextView gasListFooter = findViewById(R.id.gas_list_footer);
        Spanned gasListFooterHtml = Html.fromHtml(getString(R.string.gas_list_footer));
        gasListFooter.setText(updateLinkStyles(gasListFooterHtml, linkColor, false, true));
        gasListFooter.setMovementMethod(LinkMovementMethod.getInstance());


        // electrical_description
        TextView elecrocalDescription = findViewById(R.id.elecrical_description);
        Spanned electricalDescriptionHtml = Html.fromHtml(getString(R.string.electrical_description));
        elecrocalDescription.setText(updateLinkStyles(electricalDescriptionHtml, linkColor, true, false));
        elecrocalDescription.setMovementMethod(LinkMovementMethod.getInstance());

        // report_problem_description
        TextView reportProblemDescription = findViewById(R.id.report_problem_description);
        Spanned reportProblemDescriptionHtml = Html.fromHtml(getString(R.string.report_problem_description));
        // One of the two texts styled with both flags set, like the email description below.
        reportProblemDescription.setText(updateLinkStyles(reportProblemDescriptionHtml, linkColor, true, true));
        reportProblemDescription.setMovementMethod(LinkMovementMethod.getInstance());

        // steam description
        TextView steamdescription = findViewById(R.id.steam_description);
        Spanned steamDescriptionHtml = Html.fromHtml(getString(R.string.steam_description));
        steamdescription.setText(updateLinkStyles(steamDescriptionHtml, linkColor, true, false));
        steamdescription.setMovementMethod(LinkMovementMethod.getInstance());

        // email description
        TextView emailDescription = findViewById(R.id.email_description);
        Spanned emailDescriptionHtml = Html.fromHtml(getString(R.string.email_description));
        emailDescription.setText(updateLinkStyles(emailDescriptionHtml, linkColor, true, true));
        emailDescription.setMovementMethod(LinkMovementMethod.getInstance());

        // questions description
        TextView questionsDescription = findViewById(R.id.questions_description);
        Spanned questionsDescriptionHtml = Html.fromHtml(getString(R.string.questions_description));
        questionsDescription.setText(updateLinkStyles(questionsDescriptionHtml, linkColor, true, false));
        questionsDescription.setMovementMethod(LinkMovementMethod.getInstance());

        // in writing description
        TextView inWritingDescription = findViewById(R.id.in_writing_item3);
        Spanned inWritingDescriptionHtml = Html.fromHtml(getString(R.string.in_writing_item3));
        inWritingDescription.setText(updateLinkStyles(inWritingDescriptionHtml, linkColor, true, false));
        inWritingDescription.setMovementMethod(LinkMovementMethod.getInstance());

        // deaf description
        TextView deafDescription = findViewById(R.id.deaf_description);
        Spanned deafDescriptionHtml = Html.fromHtml(getString(R.string.deaf_description));
        deafDescription.setText(updateLinkStyles(deafDescriptionHtml, linkColor, true, false));
        deafDescription.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
        }
    }

    /**
     * One callback is shared by all nine toggles and dispatches on view id. Checking a toggle sets
     * its section VISIBLE and unchecking sets it GONE, so a hidden section takes no space.
     * Sections react independently, so several can be open at once.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // A toggle whose id is missing from this switch is ignored, so its section would never
        // change visibility.
        switch (buttonView.getId()) {
            case R.id.btn_gas:
                if (isChecked) {
                    gasSection.setVisibility(View.VISIBLE);
                } else {
                    gasSection.setVisibility(View.GONE);
                }
                // Each break keeps one toggle from also falling through and changing the next
                // section's visibility.
                break;
            case R.id.btn_electrical:
                if (isChecked) {
                    electricalSection.setVisibility(View.VISIBLE);
                } else {
                    electricalSection.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_report_problem:
                if (isChecked) {
                    reportProblemSection.setVisibility(View.VISIBLE);
                } else {
                    reportProblemSection.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_steam:
                if (isChecked) {
                    steamSection.setVisibility(View.VISIBLE);
                } else {
                    steamSection.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_email:
                if (isChecked) {
                    emailSection.setVisibility(View.VISIBLE);
                } else {
                    emailSection.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_questions:
                if (isChecked) {
                    questionsSection.setVisibility(View.VISIBLE);
                } else {
                    questionsSection.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_customer_service:
                if (isChecked) {
                    customerServiceSection.setVisibility(View.VISIBLE);
                } else {
                    customerServiceSection.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_in_writing:
                if (isChecked) {
                    inWritingSection.setVisibility(View.VISIBLE);
                } else {
                    inWritingSection.setVisibility(View.GONE);
                }
                break;
            case R.id.btn_deaf:
                if (isChecked) {
                    deafSection.setVisibility(View.VISIBLE);
                } else {
                    deafSection.setVisibility(View.GONE);
                }
                break;
        }
    }
}
