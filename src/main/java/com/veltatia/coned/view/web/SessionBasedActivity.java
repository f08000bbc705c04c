/*
 * Ties an activity to the application's shared SessionManager for as long as it is in the
 * foreground. onCreate reads the disable flag from the intent and builds a Handler that shows the
 * session-expired dialog when it receives message 100. onResume registers that Handler, or shows
 * the dialog at once when no session exists, and onPause unregisters it. Logout ends the session
 * and goes home, and the dialog's only button also goes home.
 */
package com.veltatia.coned.view.web;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.veltatia.coned.R;
import com.veltatia.coned.core.ConEdApplication;
import com.veltatia.coned.core.session.SessionManager;
import com.veltatia.coned.view.base.BaseDataReceivingActivity;

/**
 * This activity is basis for all other activities, which are based on session.
 * If session is inactive, user is forced to go to less restricted side of
 * application. It also contains menu item Logout.
 */
public class SessionBasedActivity extends BaseDataReceivingActivity {

	public static final String EXTRA_DISABLE_SESSION_LISTENER = "disable_session_listener";

	/**
	 * This flag allows to disable dealing with session for this instance of
	 * activity. Value of this flag is taken from intent.
	 */
	protected boolean disableListener;
	private Handler sessionListener;
	protected SessionManager sessionManager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Flag, manager and Handler are all set before super.onCreate, so they are ready if code
		// run from the base class calls back into this one.
		disableListener = getIntent().getBooleanExtra(
				EXTRA_DISABLE_SESSION_LISTENER, false);

		sessionManager = ((ConEdApplication) this.getApplication())
				.getSessionManager();
		sessionListener = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// session expired message
				if (msg.what == 100) {
					showDialog(R.id.session_expired_dialog);
				}
			}
		};
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!disableListener) {
			if (sessionManager.hasSession()) {
				// Registration on every resume is paired with unregistration in onPause, so the
				// Handler is never left registered while the activity is paused.
				this.sessionManager.registerListener(sessionListener);
			} else {
				// Without a session nothing is registered; the dialog cannot be cancelled, so its
				// OK button, which calls navigateToHome, is the only way on.
				showDialog(R.id.session_expired_dialog);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (!disableListener) {
			this.sessionManager.unregisterListener(sessionListener);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		disableListener = getIntent().getBooleanExtra(
				EXTRA_DISABLE_SESSION_LISTENER, false);
	};

	@Override
	public void loadData() {

	}

	// Menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.session_based_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.logout_item:
			// The session is ended before navigating so the home screen starts without it.
			sessionManager.endUserSession();
			navigateToHome();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Lets subclasses extend the session on user activity; WebBasedActivity's page client calls it
	 * on each page start unless the listener is disabled.
	 */
	protected void touchSession() {
		sessionManager.touchSession();
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog;
		switch (id) {
		case R.id.session_expired_dialog:
			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
			dialogBuilder.setTitle(R.string.warning_label);
			dialogBuilder.setMessage(R.string.session_expired_dialog);
			// Not cancelable, so Back cannot close the dialog and leave the user on a screen whose
			// session has gone.
			dialogBuilder.setCancelable(false);
			dialogBuilder.setNeutralButton(R.string.btn_ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							navigateToHome();
						}
					});
			dialog = dialogBuilder.create();
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
}
