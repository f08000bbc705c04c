/*
 * Robolectric tests for two example activities. The first starts TestActivity2, feeds a fake GPS
 * fix through the shadow LocationManager while System.out is captured, and checks the printed
 * lines and the listeners left registered. The second registers a recording contacts provider
 * before TestActivity3 starts, so every insert the activity makes lands in lists the test can read
 * back in order.
 */
package com.veltatia.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.veltatia.android.location.USNTLocationProvider;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivitiesTest {

    @Test
    public void testActivity2PrintsBothListenersThenStartsAFreshProvider() {
        // Taken from the application context, so its shadow holds the listeners the activity
        // registers.
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        Robolectric.buildActivity(TestActivity2.class).setup();
        // Only the latitude is set; the longitude stays 0.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.5);
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush is on, so each println reaches the buffer at once.
        System.setOut(new PrintStream(printed, true));
        try {
            shadowOf(manager).simulateLocation(location);
            // Runs whatever the listeners posted to the main looper before System.out is restored.
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restored in finally, so a failing step does not leave later tests printing into the
            // buffer.
            System.setOut(out);
        }
        // Carriage returns are dropped so that a platform line separator of \r\n still compares
        // equal to \n.
        assertEquals("got position\ngot position 2\n", printed.toString().replace("\r", ""));
        // the second listener destroyed its provider, whose updates stopped, and started a fresh one
        assertEquals(1, shadowOf(manager).getLocationUpdateListeners().size());
        // Destroys the instance getLatestInstance returns, so its location updates end with this
        // test.
        USNTLocationProvider.getLatestInstance(RuntimeEnvironment.getApplication()).destroy();
    }

    /** The contacts provider's part: keeps each row inserted, in order. */
    public static class ContactsProvider extends ContentProvider {
        final List<Uri> uris = new ArrayList<>();
        final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            uris.add(uri);
            rows.add(values);
            // Ids count from 101, so the first insert, the raw contact, gets 101 and the next rows
            // get 102, 103 and 104.
            return ContentUris.withAppendedId(uri, 100 + rows.size());
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Only insert records anything; the other operations answer null or 0 because the test
         * checks inserts alone.
         */
        @Override
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Test
    public void testActivity3AddsJaneSampleWithPhoneAndAddressButNoEmail() {
        // Registered before the activity is built, so its inserts under the contacts authority
        // reach this provider.
        ContactsProvider contacts = Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        Robolectric.buildActivity(TestActivity3.class).setup();

        // One raw contact followed by exactly three data rows; a fourth data row, such as an
        // email, would break this list.
        assertEquals(List.of(RawContacts.CONTENT_URI, Data.CONTENT_URI, Data.CONTENT_URI, Data.CONTENT_URI), contacts.uris);
        // The raw contact is inserted with no account type.
        assertNull(contacts.rows.get(0).getAsString(RawContacts.ACCOUNT_TYPE));
        // Each row gives the mimetype, the column to read and the value that column must hold.
        String[][] expected = { { StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, "Jane Sample" },
                { Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, "12345" },
                { StructuredPostal.CONTENT_ITEM_TYPE, StructuredPostal.FORMATTED_ADDRESS, "Sample Street 1, Sampletown" } };
        for (int i = 0; i < expected.length; i++) {
            // i + 1 skips the raw contact row at index 0.
            ContentValues row = contacts.rows.get(i + 1);
            // 101 is the id the provider returned for the raw contact, so every data row must
            // point back to it.
            assertEquals(101L, (long) row.getAsLong(Data.RAW_CONTACT_ID));
            assertEquals(expected[i][0], row.getAsString(Data.MIMETYPE));
            assertEquals(expected[i][2], row.getAsString(expected[i][1]));
        }
    }
}
