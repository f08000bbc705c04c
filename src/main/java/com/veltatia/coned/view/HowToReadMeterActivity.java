/*
 * Shows the static meter-reading instructions layout.
 */
package com.veltatia.coned.view;

import android.os.Bundle;

import com.veltatia.coned.R;
import com.veltatia.coned.view.base.BaseActivity;

public class HowToReadMeterActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.how_to_read_meter_screen);
    }
	
    
}
