/*
 * Sets up a static safety information screen: texts come from HTML string resources, the lead part
 * of several items is tinted with the link colour, and a toggle button shows or hides one
 * collapsible section. onCreate does all the text setup once. onCheckedChanged only changes that
 * section's visibility, whose starting state comes from the layout.
 */
package com.veltatia.coned.view;

import android.os.Bundle;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.veltatia.coned.R;
import com.veltatia.coned.view.base.BaseActivity;

public class CoSafetyActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {

    private ToggleButton btnInstallCoDetectors;

    private View installCoDetectorsSection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.co_sefety_screen);

        // Read once and shared by every coloured item and by the link styling of item 13.
        int linkColor = getResources().getColor(R.color.link_blue);

        TextView coSafetyItem3 = findViewById(R.id.co_safety_item3);
        // For two-part items only the first resource is coloured: changeColor's span end is
        // exclusive, so text appended after it keeps the default colour.
        coSafetyItem3.setText(changeColor(R.string.co_safety_item3_1, linkColor).append(getString(R.string.co_safety_item3_2)));

        TextView coSafetyItem4 = findViewById(R.id.co_safety_item4);
        coSafetyItem4.setText(changeColor(R.string.co_safety_item4_1, linkColor).append(getString(R.string.co_safety_item4_2)));

        TextView coSafetyItem5 = findViewById(R.id.co_safety_item5);
        coSafetyItem5.setText(changeColor(R.string.co_safety_item5_1, linkColor).append(getString(R.string.co_safety_item5_2)));

        TextView coSafetyItem6 = findViewById(R.id.co_safety_item6);
        // Single-part items are coloured over their whole length.
        coSafetyItem6.setText(changeColor(R.string.co_safety_item6, linkColor));

        TextView coSafetyItem7 = findViewById(R.id.co_safety_item7);
        coSafetyItem7.setText(changeColor(R.string.co_safety_item7, linkColor));

        TextView coSafetyItem8 = findViewById(R.id.co_safety_item8);
        coSafetyItem8.setText(changeColor(R.string.co_safety_item8_1, linkColor).append(getString(R.string.co_safety_item8_2)));

        TextView coSafetyItem9 = findViewById(R.id.co_safety_item9);
        coSafetyItem9.setText(changeColor(R.string.co_safety_item9_1, linkColor).append(getString(R.string.co_safety_item9_2)));

        TextView coSafetyItem10 = findViewById(R.id.co_safety_item10);
        coSafetyItem10.setText(changeColor(R.string.co_safety_item10, linkColor));

        TextView coSafetyItem11 = findViewById(R.id.co_safety_item11);
        coSafetyItem11.setText(changeColor(R.string.co_safety_item11, linkColor));

        ((ToggleButton) findViewById(R.id.btn_install_co_detectors)).setOnCheckedChangeListener(this);
        installCoDetectorsSection = findViewById(R.id.install_co_detectors_section);

        TextView deafDescription = findViewById(R.id.co_safety_item13);
        Spanned deafDescriptionHtml = Html.fromHtml(getString(R.string.co_safety_item13));
        deafDescription.setText(updateLinkStyles(deafDescriptionHtml, linkColor, false, true));
        // Without LinkMovementMethod the links parsed from the HTML would be styled but would not
        // respond to taps.
        deafDescription.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Parses the HTML resource and covers the whole result with one colour span. With
     * INCLUSIVE_EXCLUSIVE, text inserted at the start takes the colour and text appended at the
     * end does not; e.g. a 10-character first part followed by a 20-character appended part leaves
     * characters 10 to 29 uncoloured.
     */
    private SpannableStringBuilder changeColor(int textId, int color) {
        Spanned str = Html.fromHtml(getString(textId));
        SpannableStringBuilder builder = new SpannableStringBuilder(str);
        builder.setSpan(new ForegroundColorSpan(color), 0, builder.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return builder;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the install-detectors button is handled, and any other id leaves the view
        // unchanged; GONE rather than INVISIBLE frees the section's space while it is hidden.
        switch (buttonView.getId()) {
            case R.id.btn_install_co_detectors:
                if (isChecked) {
                    installCoDetectorsSection.setVisibility(View.VISIBLE);
                } else {
                    installCoDetectorsSection.setVisibility(View.GONE);
                }
                break;
        }
    }
}
