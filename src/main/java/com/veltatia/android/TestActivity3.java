/*
 * Test screen that, when created, passes a name, a numeric string, an empty string and an address,
 * with itself as context, to USNTContactsHelper.setContactsEntry.
 */
package com.veltatia.android;

import android.app.Activity;
import android.os.Bundle;

import com.veltatia.android.contacts.USNTContactsHelper;

public class TestActivity3 extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		USNTContactsHelper.setContactsEntry("Jane Sample", "12345", "", "Sample Street 1, Sampletown", this);
	}
}
