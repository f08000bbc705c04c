/*
 * Abstract Thread that gathers String, boolean and int response items in one Bundle and posts them
 * to a USNTHandler as a single Message. Subclasses implement run, set items, then call sendMessage
 * so the handler gets the data on its own thread.
 */
package com.veltatia.android.thread;

import android.os.Bundle;
import android.os.Message;

/**
 * Abstract class for a Thread Safe class
 *
 */
public abstract class USNTThread extends Thread implements IUSNTThreadSafe {
		 
	protected USNTHandler handler;
    protected Bundle bundle;

    public USNTThread(USNTHandler handler){
       this.handler = handler;
       this.bundle = new Bundle();
       // Set in the constructor, so it applies before the thread starts.
       setPriority(MAX_PRIORITY);
    }

        
    public USNTHandler getHandler(){
        return this.handler;
    }
    
    public void setResponseItem(String key, String data){
        bundle.putString(key, data);
    }
    
    public void setResponseItem(String key, boolean data){
        bundle.putBoolean(key, data);
    }
    
    public void setResponseItem(String key, int data){
       bundle.putInt(key, data);
    }

    public void sendMessage(){
        // obtainMessage takes a pooled Message already targeted at this handler.
        Message msg = handler.obtainMessage();
        msg.setData(bundle);
        handler.sendMessage(msg);
    }
    	
	public abstract void run();
}
