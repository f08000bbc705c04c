/*
 * Base class for the app's map screens: it tracks whether the network is available, supplies a
 * shared options menu, and builds the common error and warning dialogs. onCreate records the
 * current availability, attaches the activity to the application and registers a listener with the
 * network observer. Each change notification runs handleNetworkStateChanging, which compares
 * against the stored state and calls one of two empty hooks that subclasses override. The listener
 * is removed in onDestroy, while detach happens in onRetainNonConfigurationInstance. Dialogs are
 * created by id through the managed-dialog callbacks, and their buttons remove them so the next
 * show builds them again.
 */
package com.veltatia.coned.view.base;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.maps.MapActivity;
import com.veltatia.coned.R;
import com.veltatia.coned.core.ConEdApplication;
import com.veltatia.coned.core.api.IConnectivityHandler;
import com.veltatia.coned.core.network.NetworkObserver;
import com.veltatia.coned.view.HomeActivity;
import com.veltatia.coned.view.web.SessionBasedActivity;
import com.veltatia.coned.view.web.WebBasedActivity;

public abstract class BaseMapActivity extends MapActivity implements IConnectivityHandler{

	protected static final String DIALOG_MESSAGE_KEY = "dialog_message";
	protected static final String DIALOG_TITLE_KEY = "dialog_title";

	/**
	 * Availability seen at the last check; handleNetworkStateChanging compares against it so the
	 * hooks fire only on a real transition, not on every notification.
	 */
	private boolean wasNetworkAvailable;
	
	/**
	 * Held in a field so that onDestroy removes the very instance that onCreate registered.
	 */
	private NetworkObserver.NetworkListener networkListener = new NetworkObserver.NetworkListener() {
		
		@Override
		public void networkChanged() {
			handleNetworkStateChanging();
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Seeded before the listener is registered, so the first notification is compared with the
		// state at creation time.
		wasNetworkAvailable = ((ConEdApplication) getApplication()).isNetworkAvailable().get();
		
		((ConEdApplication) getApplication()).attach(this);
		((ConEdApplication) getApplication()).getNetworkObserver().addListener(networkListener);
	}
	
	/**
	 * Runs when the activity is torn down for a configuration change; the activity detaches from
	 * the application here, and onDestroy does not detach it.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		((ConEdApplication) getApplication()).detach(this);
		
		return super.onRetainNonConfigurationInstance();
	}
	
	@Override
	protected void onDestroy() {
		((ConEdApplication) getApplication()).getNetworkObserver().removeListener(networkListener);
		
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.base_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		
		switch (item.getItemId()) {
			case R.id.home_item: {
				Intent intent = new Intent(this, HomeActivity.class);
				// CLEAR_TOP together with SINGLE_TOP returns to an existing HomeActivity and
				// finishes the activities above it, instead of stacking a new instance.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				startActivity(intent);
				
				result = true;
				break;
			}
			// Terms and privacy are reported as handled but start nothing here.
			case R.id.terms_item:
			case R.id.privacy_item: {
				result = true;
				break;
			}
			default: {
				result = super.onOptionsItemSelected(item);
				break;
			}
		}
		
		return result;
	}

	/**
	 * Empty hooks for subclasses; handleNetworkStateChanging calls them only on an
	 * available-to-unavailable or unavailable-to-available transition.
	 */
	@Override
	public void handleNetworkDisappeared() {
	}

	@Override
	public void handleNetworkAppeared() {
	}
	
	/**
	 * Example: stored true and current false calls handleNetworkDisappeared, while stored true and
	 * current true calls neither hook. The stored value is updated after the hook, so a hook that
	 * reads wasNetworkAvailable still sees the old state.
	 */
	protected void handleNetworkStateChanging(){
		boolean currentNetworkAvailabilityState = ((ConEdApplication) getApplication()).isNetworkAvailable().get();
		
		if(wasNetworkAvailable && !currentNetworkAvailabilityState){
			handleNetworkDisappeared();
		}else if(!wasNetworkAvailable && currentNetworkAvailabilityState){
			handleNetworkAppeared();
		}
		
		wasNetworkAvailable = currentNetworkAvailabilityState;
	}

	protected void startWebBasedActivity(String url, boolean isSessionBased) {
		Intent intent = new Intent(getApplicationContext(), isSessionBased ? SessionBasedActivity.class : WebBasedActivity.class);
		// The address travels in the load_url extra; the flag only chooses which activity class is
		// started.
		intent.putExtra("load_url", url);
		startActivity(intent);
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			// Both the Close button and Back finish the activity, not just the dialog; returning
			// true for the Search key consumes it so it does nothing while the dialog is up.
			case R.id.connection_failure_dialog: {
				AlertDialog.Builder builder = new AlertDialog.Builder(BaseMapActivity.this);
				builder.setMessage(R.string.error_occured_cause_network_disconnected_dialog_body);
				builder.setTitle(R.string.error_occured_cause_network_disconnected_dialog_title);
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						boolean result;
						
						switch (keyCode) {
							case KeyEvent.KEYCODE_SEARCH: {
								result = true;
								break;
							}
							case KeyEvent.KEYCODE_BACK: {
								finish();
								result = true;
								break;
							}
							default: {
								result = false;
								break;
							}
						}
						
						return result;
					}
				});
				builder.setCancelable(true);
				builder.setNegativeButton(R.string.btn_close, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// removeDialog drops the cached dialog instance, so a later showDialog
						// with this id builds a new one.
						removeDialog(R.id.connection_failure_dialog);
						finish();
					}
				});
				
				dialog = builder.create();
				break;
			}
			// Same key handling as the connection dialog; its OK button also finishes the
			// activity.
			case R.id.server_error_dialog: {
				AlertDialog.Builder builder = new AlertDialog.Builder(BaseMapActivity.this);
				builder.setMessage(R.string.server_error_occured_dialog_body);
				builder.setTitle(R.string.server_error_occured_dialog_title);
				builder.setCancelable(true);
				builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
					
					@Override
					public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
						boolean result;
						
						switch (keyCode) {
							case KeyEvent.KEYCODE_SEARCH: {
								result = true;
								break;
							}
							case KeyEvent.KEYCODE_BACK: {
								finish();
								result = true;
								break;
							}
							default: {
								result = false;
								break;
							}
						}
						
						return result;
					}
				});
				builder.setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						removeDialog(R.id.server_error_dialog);
						finish();
					}
				});
				
				dialog = builder.create();
				
				break;
			}
			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		
		return dialog;
	}
	
	/**
	 * For warning_dialog, args must be non-null, because the message and title are read from it
	 * without a check; callers pass them under DIALOG_MESSAGE_KEY and DIALOG_TITLE_KEY.
	 */
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		Dialog dialog; 
		
		switch (id) {
			case R.id.warning_dialog: {
				AlertDialog.Builder builder = new AlertDialog.Builder(BaseMapActivity.this);
				builder.setMessage(args.getString(DIALOG_MESSAGE_KEY));
				
				String dialogTitle = args.getString(DIALOG_TITLE_KEY);
				// A missing title falls back to the generic warning label.
				if(dialogTitle == null){
					dialogTitle = getString(R.string.warning_label);
				}
				builder.setTitle(dialogTitle);
				builder.setCancelable(true);
				builder.setNeutralButton(R.string.btn_ok, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only the dialog goes away and the activity stays. Removing it makes the
						// next showDialog call rebuild the dialog with the new args instead of
						// reusing the first message.
						removeDialog(R.id.warning_dialog);
					}
				});
				
				dialog = builder.create();
				
				break;
			}
			default: {
				dialog = super.onCreateDialog(id, args);
				break;
			}
		}
		
		return dialog;
	}
	
}
