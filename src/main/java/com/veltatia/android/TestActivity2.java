/*
 * Test screen that shows the accounts layout, registers two listeners on the shared location
 * provider and then starts it. On each fix, the listeners run in the order they were added. The
 * second listener stops and destroys the provider, then starts the next shared instance.
 */
package com.veltatia.android;

import android.app.Activity;
import android.location.Location;
import android.os.Bundle;

import com.veltatia.android.location.USNTLocationListener;
import com.veltatia.android.location.USNTLocationProvider;
import com.veltatia.coned.R;

public class TestActivity2 extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.accounts_dialog);
		final USNTLocationProvider provider = USNTLocationProvider.getLatestInstance(this);
		
		provider.addListener(new USNTLocationListener() {
			
			@Override
			public void onChange(Location newLocation) {
				System.out.println("got position");
				
			}
		});
		provider.addListener(new USNTLocationListener() {
			
			@Override
			public void onChange(Location newLocation) {
				System.out.println("got position 2");
				// Stopping first makes the stop call inside destroy return false, since the
				// provider is already off and not yet disposed.
				provider.stop();
				provider.destroy();
				// A destroyed provider cannot start again; this starts the next shared one.
				USNTLocationProvider.getLatestInstance(TestActivity2.this).start();
			}
		});
		provider.start();
	}
	

}
