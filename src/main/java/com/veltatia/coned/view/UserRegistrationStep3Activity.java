package com.veltatia.coned.view;

import android.os.Bundle;

import com.veltatia.coned.R;
import com.veltatia.coned.view.base.BaseActivity;

/**
 * Last step of the user registration: a static screen saying that the registration is under way.
 */
public class UserRegistrationStep3Activity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.user_registration_step3_screen);
	}
}
