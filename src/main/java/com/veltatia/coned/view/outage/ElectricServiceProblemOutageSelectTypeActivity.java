/*
 * Reuses the select-type screen of ElectricServiceProblemSelectTypeActivity and only swaps its
 * header text for the outage confirmation string once the parent's onCreate has run.
 */
package com.veltatia.coned.view.outage;

import android.os.Bundle;
import android.widget.TextView;

import com.veltatia.coned.R;

public class ElectricServiceProblemOutageSelectTypeActivity extends ElectricServiceProblemSelectTypeActivity {

	private TextView headerTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		headerTextView = findViewById(R.id.header_text);
		headerTextView.setText(R.string.electric_service_outage_confirm_header);
	}
}
