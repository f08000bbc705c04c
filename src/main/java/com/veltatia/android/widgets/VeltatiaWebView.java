package com.veltatia.android.widgets;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.webkit.WebView;

public class VeltatiaWebView extends WebView implements IUsablenettable {
	public static final String KIND = "WebView";
	protected ProgressDialog loadingDialog;

	/**
	 * @param context
	 * @param attrs
	 * @param defStyle
	 */
	public VeltatiaWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.init(context, attrs);
	}

	/**
	 * @param context
	 * @param attrs
	 */
	public VeltatiaWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.init(context, attrs);
	}

	/**
	 * @param context
	 */
	public VeltatiaWebView(Context context) {
		// This constructor skips init, so no InternalLoadClient is set and no url attribute is
		// loaded.
		super(context);
	}
	
	/**
	 * Initializes the widget's state.
	 * 
	 * @param context
	 * @param attrs
	 */
	protected void init(Context context, AttributeSet attrs){
		this.setWebViewClient(new InternalLoadClient());
		
		// attrs must be non-null; only the attribute constructors call init.
		if (attrs.getAttributeValue(null, "url") != null){
			// Loaded on the thread that builds the view, as WebView methods must be.
			loadUrl(attrs.getAttributeValue(null, "url"));
		}
	}
	
	/**
	 * Returns the kind of the widget.
	 * 
	 * @return the widget a kind.
	 */
	@Override
	public String getKind(){
		// Returns the runtime class name, so subclasses report their own name and KIND is not
		// used.
		return this.getClass().getSimpleName();
	}

	/**
	 * Displays the loading dialog.
	 * 
	 * @param text the loading message.
	 * 
	 * @return true when the dialog has been displayed.
	 */
	@Override
	public boolean displayLoading(String text) {
		boolean result = false;
		// The context must be an Activity.
		final Activity parentActivity = (Activity) this.getContext();
		
		// No dialog is shown on a finishing activity, and only one is shown at a time.
		if (!parentActivity.isFinishing() && this.loadingDialog == null){
			this.loadingDialog = ProgressDialog.show(parentActivity, "",text, true);
			// Cancelling stops the load, and leaves the activity when there is no page history to
			// go back to.
			this.loadingDialog.setCancelable(true);
			this.loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				
				@Override
				public void onCancel(DialogInterface dialog) {
					stopLoading();
					
					if (!VeltatiaWebView.this.canGoBack()) // nowhere to go, go away
						parentActivity.finish();
				}
			});
			
			result = true;
		}
		
		return result;
	}

	/**
	 * Hides the loading dialog.
	 * 
	 * @return true when the dialog has been hidden.
	 */
	@Override
	public boolean hideLoading() {
		boolean result = false;
		
		 // if we previously activated a loading event, then this must be where we stop it!
		 if (this.loadingDialog != null && !((Activity)this.getContext()).isFinishing()){
			 this.loadingDialog.hide();
			 this.loadingDialog.dismiss();
			 this.loadingDialog = null;
			 result = true;
		 }
		
		return result;
	}
}
