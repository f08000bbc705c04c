/*
 * Splash screen that turns phrases inside two layout texts into tappable spans that open the phone
 * dialer, and offers two actions that open web pages: one in the in-app web activity and one
 * outside the app. onCreate reads each TextView's current text, finds the phrases with indexOf and
 * replaces the text with a SpannableString carrying ClickableSpans. LinkMovementMethod is set on
 * both views so that taps reach those spans.
 */
package com.veltatia.coned.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.veltatia.coned.R;
import com.veltatia.coned.view.web.WebBasedActivity;

public class ConedSplash extends Activity {
    /**
     * Loaded in the in-app web activity by createNewAccount.
     */
    private final String REGISTER_URL_STRING = "https://www.utility.example/en/register/pre-register";
    /**
     * Handed to an outside app by goToPlayStore.
     */
    private final String PLAY_STORE_URL = "https://play.google.com/store/apps/details?id=com.example.app";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coned_splash);

        TextView gasLeak = findViewById(R.id.text_gas_leak);
        // The phrase must appear in the layout text with the same case: indexOf returns -1
        // otherwise, and setSpan rejects a negative start.
        Spannable span = getModifiedTextWithColor(gasLeak.getText().toString(), "call 911");
        gasLeak.setText(span);
        gasLeak.setMovementMethod(LinkMovementMethod.getInstance());
        TextView powerLlineRepair = findViewById(R.id.text_power_line);
        // Each of the two phrases gets its own dialer span within the same text.
        Spannable span2 = getEmergencyModifiedText(powerLlineRepair.getText().toString(), "call 911", "call 1-800-555-0100");
        powerLlineRepair.setText(span2);
        powerLlineRepair.setMovementMethod(LinkMovementMethod.getInstance());
    }

    /**
     * Only the first occurrence of the phrase is made tappable, and it always gets the span from
     * getCall911Click, whatever phrase is passed.
     */
    private SpannableString getModifiedTextWithColor(String text, String modifiedString) {
        SpannableString spannable = new SpannableString(text);
        spannable.setSpan(
                getCall911Click(),
                text.indexOf(modifiedString),
                text.indexOf(modifiedString) + modifiedString.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        return spannable;
    }


    /**
     * The two spans are independent, so the phrases must not overlap for each tap to reach the
     * intended span; each phrase must also be present, as in getModifiedTextWithColor.
     */
    private SpannableString getEmergencyModifiedText(String text, String call911, String callEmergency) {
        SpannableString spannable = new SpannableString(text);

        spannable.setSpan(
                getCall911Click(),
                text.indexOf(call911),
                text.indexOf(call911) + call911.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        spannable.setSpan(
                getCallEmergencyClick(),
                text.indexOf(callEmergency),
                text.indexOf(callEmergency) + callEmergency.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannable;
    }

    /**
     * ACTION_DIAL only opens the dialer with the number filled in; the user still places the call,
     * so no call permission is needed.
     */
    private ClickableSpan getCallEmergencyClick() {
        return new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Uri callUri = Uri.parse("tel://18005550100");
                Intent callIntent = new Intent(Intent.ACTION_DIAL, callUri);
                startActivity(callIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
    }

    private ClickableSpan getCall911Click() {
        return new ClickableSpan() {
            @Override
            public void onClick(View textView) {
                Uri callUri = Uri.parse("tel://911");
                Intent callIntent = new Intent(Intent.ACTION_DIAL, callUri);
                startActivity(callIntent);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
    }

    /**
     * Public and taking a View, which fits the signature of a layout onClick handler; the
     * registration page is opened with the session listener disabled.
     */
    public void createNewAccount(View view){
        startWebBasedActivity(REGISTER_URL_STRING, false);
    }

    public void goToPlayStore(View view) {
        startWebBasedActivityOutside(PLAY_STORE_URL);
    }

    /**
     * Open activity in web view
     */
    private void startWebBasedActivity(String urlString, boolean needSession) {
        Intent webBasedActivity = new Intent(getApplicationContext(), WebBasedActivity.class);

        // The extra is the inverse of needSession, so passing false sets disable_session_listener
        // to true.
        webBasedActivity.putExtra("disable_session_listener", !needSession);

        webBasedActivity.putExtra("load_url", urlString);

        startActivity(webBasedActivity);
    }

    /**
     * Open activity outside the application
     */
    private void startWebBasedActivityOutside(String urlString) {
        // ACTION_VIEW lets the system pick the app that handles the URL, so the page opens outside
        // this application's own web view.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(urlString));
        startActivity(browserIntent);
    }

}
