/*
 * Shows the message from the additional-info response passed in the launching intent's "response"
 * extra in a single text view.
 */
package com.veltatia.coned.view.outage;

import android.os.Bundle;
import android.widget.TextView;

import com.veltatia.coned.R;
import com.veltatia.coned.model.ElectricServiceProblemAdditionalInfoResponse;

public class ElectricServiceProblemThankYouActivity extends ElectricServiceProblemBaseActivity {	
	private TextView container;
	private ElectricServiceProblemAdditionalInfoResponse response;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.electric_service_problem_thank_you_screen);

		// getExtras returns null when the intent carries no extras, so launching without the
		// "response" extra fails here.
		Bundle extras = getIntent().getExtras();
		container = findViewById(R.id.container);

		response = (ElectricServiceProblemAdditionalInfoResponse) extras.get("response");
		
		init(response);
	}
	
	private void init(ElectricServiceProblemAdditionalInfoResponse response) {
		this.response = response;
		container.setText(response.getMessage());
	}
}
