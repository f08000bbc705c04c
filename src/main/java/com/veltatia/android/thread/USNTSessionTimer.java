package com.veltatia.android.thread;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.veltatia.android.cookies.USNTCookieHelper;
import com.veltatia.android.net.USNTHttpClient;
import com.veltatia.android.widgets.IUsablenettableActivity;

import java.util.Timer;

/**
 * Tracks session length.  For each session limit, a timer is set to a certain length.
 * When that length is reached, an alert is shown, the cookies are cleared and the current
 * activity is finished unless it is the home activity.
 *
 */
public class USNTSessionTimer{
	protected Context context;
	protected Timer timer;
	protected boolean expired;
	protected boolean running;
	protected USNTMsgAndActionTimerTask task;
	protected USNTMessageHandler handler;
	
	// config values
	protected static String homeId;
	protected static String expirationMessage = "Your session has expired";
	protected static String appName = "";
	/**
	 * 600000 ms = 10 min x 60 s x 1000 ms.
	 */
	protected static int sessionLength = 600000; // 10 minutes
	protected static USNTSessionTimer instance;
	
	/**
	 * Constructor
	 */
	protected USNTSessionTimer(){
		timer = new Timer();
		running = false;
		// The context field is still null here, so setContext must be called before the timer
		// fires. appName and expirationMessage are read now, so configure only affects them if it
		// runs before the first getInstance.
		handler = new USNTMessageHandler(context,
				appName,
				expirationMessage,
                new DialogInterface.OnClickListener(){
                    // Runs when the alert is confirmed, or at once when the app lacked focus.
                    public void onClick(DialogInterface dlg, int btn){
                    	expired = true;
                    	running = false;
                    	
                    	CookieSyncManager.createInstance(context);
                    	USNTHttpClient.getInstance().clearAllCookies(CookieManager.getInstance());
                        CookieSyncManager.getInstance().sync();
                        
                        // The context must be an Activity that also implements
                        // IUsablenettableActivity, or these casts throw.
                        Activity activity = (Activity) context;
                        IUsablenettableActivity usnActivity = (IUsablenettableActivity) activity;
                        
                    	// The home activity is never finished. If homeId was never configured it
                    	// is null, equals returns false, and every activity is finished.
                    	if (!usnActivity.getId().equals(homeId)){
	                        activity.finish();  // finish current activity
                    	}
                    }
                });
	}
	
	/**
	 * Make sure all timers stop and expire the session.
	 */
	public void expireAllAndStop() {
		// A cancelled Timer cannot schedule again, so startOver builds a new one.
		timer.cancel();
		timer.purge();
		expired = true;
		running = false;
		
		// Cookies are cleared here too, so expiring by hand matches expiring by timeout.
		CookieSyncManager.createInstance(context);
		USNTCookieHelper.clearAllCookies(USNTHttpClient.getInstance(), CookieManager.getInstance());
        CookieSyncManager.getInstance().sync();
		
		
		
	}
	
	
    /**
     * returns an instance of the session timer.
     * @return the session timer object.
     */  
	public static USNTSessionTimer getInstance(){
		// Created on first call and then reused.
		if ( instance== null )
			instance = new USNTSessionTimer();
		return instance;
	}
	
	/**
	 * Configure the session timer.
	 * 
	 * @param homeId the id of the home activity.
	 * @param appName the title of the application
	 * @param expirationMessage the message to display when the session expires.
	 * @param sessionLength the session length in ms.
	 */
	public static void configure(String homeId, String appName, String expirationMessage, int sessionLength){
		USNTSessionTimer.homeId = homeId;
		USNTSessionTimer.appName = appName;
		USNTSessionTimer.expirationMessage = expirationMessage;
		USNTSessionTimer.sessionLength = sessionLength;
	}
	
	/**
	 * Starts the session timer.
	 */
	public void startOver(){
		
		// Calling cancel() on the timers makes them dead, so they will have to be reinitialized:
		if (timer != null){
			timer.cancel();
			timer.purge();
		}
			this.running = true;
			this.expired = false;
		// A new task is made as well, because a TimerTask can be scheduled only once.
		this.timer = new Timer();
		this.task = new USNTMsgAndActionTimerTask(this.context,  handler);
		// Fires once, sessionLength ms from now; it does not repeat.
		timer.schedule(this.task, sessionLength);
	}
	
	/**
	 * Stops the session timer.
	 */
	public void stop() {
		if (timer != null){
			timer.cancel();
			timer.purge();
		}
		
		running = false;
		// Unlike expireAllAndStop, stopping clears the expired flag.
		this.expired = false;
	}
	
	/**
	 * Stores the current context.
	 * The context is required to show an alert box.
	 * 
	 * @param context the current context.
	 */
	public void setContext(Context context){
		// Passed down so the alert and its action use the latest activity.
		this.context = context;
		if (task != null)
			task.setContext(context);
		if (handler != null)
			handler.setContext(context);
	}
	
	/**
	 * Indicates whether the timer has expired.
	 * 
	 * @return true when the session has expired.
	 */
	public boolean isExpired(){
		return expired;
	}
	
	/**
	 * Marks or resets the expired session flag.
	 * 
	 * @param expired the expire session flag
	 */
	public void setExpired(boolean expired){
		this.expired = expired;
	}
	
	/**
	 * Indicates whether the timer is running.
	 * 
	 * @return true when the timer is running.
	 */
	public boolean isRunning(){
		return running;
	}
	
}
