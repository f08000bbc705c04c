package com.veltatia.android.contacts;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;

public final class USNTContactsHelper {

	private USNTContactsHelper() {
	}

	/**
	 * Adds one contact to the contacts provider, in one batch: a raw contact with no account and
	 * one data row for each detail. Empty details get no row.
	 * @param name The display name
	 * @param phone The phone number
	 * @param email The e-mail address
	 * @param address The postal address, as one line
	 * @param context A Context
	 */
	public static void setContactsEntry(String name, String phone, String email, String address, Context context) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.build());

		if (!TextUtils.isEmpty(name)) {
			ops.add(newDataRow(StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.DISPLAY_NAME, name)
					.build());
		}
		if (!TextUtils.isEmpty(phone)) {
			ops.add(newDataRow(Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, phone)
					.withValue(Phone.TYPE, Phone.TYPE_HOME)
					.build());
		}
		if (!TextUtils.isEmpty(email)) {
			ops.add(newDataRow(Email.CONTENT_ITEM_TYPE)
					.withValue(Email.ADDRESS, email)
					.withValue(Email.TYPE, Email.TYPE_HOME)
					.build());
		}
		if (!TextUtils.isEmpty(address)) {
			ops.add(newDataRow(StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(StructuredPostal.FORMATTED_ADDRESS, address)
					.withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_HOME)
					.build());
		}

		try {
			context.getContentResolver().applyBatch(ContactsContract.AUTHORITY, ops);
		} catch (RemoteException e) {
			Log.e("VeltatiaDroid", "Could not add the contact", e);
		} catch (OperationApplicationException e) {
			Log.e("VeltatiaDroid", "Could not add the contact", e);
		}
	}

	/**
	 * A data row of the given kind that belongs to the raw contact inserted first in the batch.
	 */
	private static ContentProviderOperation.Builder newDataRow(String mimeType) {
		return ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, mimeType);
	}
}
