/*
 * Static helpers that turn URLs into Android intents. mailto links become send-email intents,
 * other URLs become ACTION_VIEW intents, and conedapp links trigger in-app actions. Each launcher
 * catches any failure to start an activity and shows a toast. openDefaultActivity(Activity,
 * String) builds that toast message from the URL's scheme.
 */
package com.veltatia.coned.core.web;

import android.app.Activity;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.veltatia.coned.R;
import com.veltatia.coned.core.utils.ConEdUrlKeys;
import com.veltatia.coned.core.utils.L;
import com.veltatia.coned.core.utils.PreferencesHelper;
import com.veltatia.coned.view.HomeActivity;
import com.veltatia.coned.view.base.BaseDataReceivingActivity;

public class UrlHandler {

	private static final String TAG = UrlHandler.class.getSimpleName();

	private static final String SCHEME_CONEDAPP = "conedapp:";
	private static final String ACTION_NATIVE_REPORT_OUTAGE = "nativeReportOutage";
	private static final String EMAIL_TYPE = "message/rfc822";
	private static final String INTERNAL_QR_CODE_HOST = "qr.internal.example";

	private UrlHandler() {
	}

	private static Intent newEmailIntent(String address, String subject, String body, String cc) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { address });
		intent.putExtra(Intent.EXTRA_TEXT, body);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		// EXTRA_CC is put as null when the mailto link has no cc.
		intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[] { cc });
		// The email MIME type limits the handlers to apps that accept email messages.
		intent.setType(EMAIL_TYPE);
		return intent;
	}

	public static void openMailActivity(Activity activity, String url) {
		// Any exception, whether from parsing or from no app handling the intent, ends in a toast
		// and a log entry.
		try {
			MailTo mt = MailTo.parse(url);
			Intent i = newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
			activity.startActivity(i);
		} catch (Exception e) {
			Toast.makeText(activity.getApplicationContext(), R.string.sending_email_error, Toast.LENGTH_LONG).show();
			L.e(TAG, "Mail failed", e);
		}
	}

	public static void openDefaultActivity(Activity activity, String url, String errorMsg) {
		try {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setData(Uri.parse(url));
			activity.startActivity(i);
		} catch (Exception e) {
			Toast.makeText(activity.getApplicationContext(), errorMsg, Toast.LENGTH_LONG).show();
			L.e(TAG, errorMsg, e);
		}
	}

	public static void openDefaultActivity(Activity activity, String url) {
		String scheme = Uri.parse(url).getScheme();
		String message;
		// A URL without a scheme, such as plain text, gets a generic message; otherwise the scheme
		// is inserted, for example geo for geo:0,0.
		if (TextUtils.isEmpty(scheme)) {
			message = activity.getString(R.string.open_default_not_url_error);
		} else {
			message = String.format(activity.getString(R.string.open_default_error), scheme);
		}
		openDefaultActivity(activity, url, message);
	}

	public static void call(Activity activity, String callTo) {
		openDefaultActivity(activity, callTo, activity.getString(R.string.call_error));
	}

	public static boolean isInternalQrCodeUrl(String url) {
		// Compares the parsed host exactly; a URL with no host returns false.
		return INTERNAL_QR_CODE_HOST.equals(Uri.parse(url).getHost());
	}

	public static void openConedAppActivity(BaseDataReceivingActivity activity, String url) {
		// Only conedapp: URLs are handled natively, and among them only those containing
		// nativeReportOutage act; other conedapp URLs are ignored, and all non-conedapp URLs open
		// in a web-based activity.
		if (url.startsWith(SCHEME_CONEDAPP)) {
			if (url.contains(ACTION_NATIVE_REPORT_OUTAGE)) {
				HomeActivity.ReportOutageInitializationTask asyncTask = new HomeActivity.ReportOutageInitializationTask(R.id.progress_dialog, activity);
				// The stored report-outage URL is a format string whose placeholder is filled with
				// the env resource.
				asyncTask.execute(String.format(PreferencesHelper.getInstance().getUrl(ConEdUrlKeys.REPORT_OUTAGE_WS_URL), activity.getString(R.string.env)));
			}
		} else {
			activity.startWebBasedActivity(url, false);
		}

	}

}
