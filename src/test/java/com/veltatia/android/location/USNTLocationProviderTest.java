/*
 * Checks, under Robolectric's shadow LocationManager, how USNTLocationProvider registers for
 * updates, relays simulated locations to its listeners and keeps its start, stop and destroy
 * rules. It also checks how USNTLocationHelper picks an enabled provider and converts degrees to
 * and from millionths. Every test shares the application context and its shadowed LocationManager
 * from the fields. Locations are built with the at helper and reach listeners only after the main
 * looper is idled.
 */
package com.veltatia.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.maps.GeoPoint;
import com.veltatia.android.exceptions.USNTComponentDisposedException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class USNTLocationProviderTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    /**
     * The shadow lets the tests enable or disable providers, inspect registered update listeners
     * and inject locations.
     */
    private final ShadowLocationManager shadowManager = shadowOf(manager);

    /**
     * Builds a location with only its provider and coordinates set, so time and accuracy stay at
     * their defaults.
     */
    private static Location at(String provider, double latitude, double longitude) {
        Location location = new Location(provider);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        return location;
    }

    @Test
    public void passesEachLocationToItsListenersInOrderOnTheFineProvider() {
        // GPS is already enabled in the shadow, and network is enabled too, so the listener count
        // below shows that start() registers on GPS when both are available.
        shadowManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        List<String> heard = new ArrayList<>();
        // first is passed to the constructor and then added again. The expected list hears it
        // once, ahead of the listener added later, so a duplicate add does not cause a second
        // delivery.
        USNTLocationListener first = l -> heard.add("first " + l.getLatitude());
        USNTLocationProvider provider = new USNTLocationProvider(context, first);
        provider.addListener(l -> heard.add("second " + l.getLatitude()));
        provider.addListener(first);
        assertTrue(provider.start());
        assertEquals(1, shadowManager.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        Location location = at(LocationManager.GPS_PROVIDER, 40.5, -73.5);
        shadowManager.simulateLocation(location);
        // Delivery goes through the main looper, so the looper is drained before heard is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("first 40.5", "second 40.5"), heard);
        // getCurrentLocation keeps the last delivered location.
        assertEquals(40.5, provider.getCurrentLocation().getLatitude(), 0);
        provider.destroy();
    }

    @Test
    public void startStopAndDestroyFollowTheirRules() {
        USNTLocationProvider provider = new USNTLocationProvider(context);
        // Constructing a provider makes it the instance that getLatestInstance returns for this
        // context.
        assertSame(provider, USNTLocationProvider.getLatestInstance(context));
        // stop on a provider that never started reports false.
        assertFalse(provider.stop());
        assertTrue(provider.start(LocationManager.GPS_PROVIDER));
        // A second start while running reports false instead of registering again.
        assertFalse(provider.start());
        assertTrue(provider.stop());
        // stop removes every update listener from the manager, so a later start registers from
        // scratch.
        assertTrue(shadowManager.getLocationUpdateListeners().isEmpty());
        assertFalse(provider.stop());
        // no provider: not started, and not on
        assertFalse(provider.start(null));
        assertFalse(provider.isOn());
        assertTrue(provider.start(LocationManager.GPS_PROVIDER));
        assertTrue(provider.stop());

        // After destroy, start and stop both throw, and getLatestInstance builds a fresh provider
        // instead of returning the disposed one.
        provider.destroy();
        assertThrows(USNTComponentDisposedException.class, provider::start);
        assertThrows(USNTComponentDisposedException.class, provider::stop);
        USNTLocationProvider next = USNTLocationProvider.getLatestInstance(context);
        assertNotSame(provider, next);
        next.destroy();
    }

    @Test
    public void helperPicksAnEnabledProviderAndConvertsTo1E6() {
        shadowManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // With both gps and network enabled, both lookups prefer gps.
        assertEquals("gps", USNTLocationHelper.getGPSProviderOrWorse(manager));
        assertEquals("gps", USNTLocationHelper.getCoarseProvider(manager));
        shadowManager.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // With gps off, both lookups fall back to network.
        assertEquals("network", USNTLocationHelper.getGPSProviderOrWorse(manager));
        assertEquals("network", USNTLocationHelper.getCoarseProvider(manager));
        assertTrue(USNTLocationHelper.isLocationProviderAvailable(context));
        shadowManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With gps and network both off, no location provider counts as available.
        assertFalse(USNTLocationHelper.isLocationProviderAvailable(context));
        // Passive is switched off as well before both lookups are expected to return null.
        shadowManager.setProviderEnabled(LocationManager.PASSIVE_PROVIDER, false);
        assertNull(USNTLocationHelper.getGPSProviderOrWorse(manager));
        assertNull(USNTLocationHelper.getCoarseProvider(manager));

        // truncated toward zero
        GeoPoint point = USNTLocationHelper.locationToGepoint(at("gps", 40.5000005, -73.2500005));
        // 40.5000005 times 1E6 is 40500000.5, which is cut to 40500000. -73.2500005 gives
        // -73250000.5, which is cut to -73250000 and not rounded down to -73250001.
        assertEquals(40500000, point.getLatitudeE6());
        assertEquals(-73250000, point.getLongitudeE6());
        Address address = new Address(Locale.US);
        address.setLatitude(40.5);
        address.setLongitude(-73.25);
        // Address coordinates come back as doubles scaled by 1E6, so 40.5 becomes 40500000.0.
        assertEquals(40500000.0, USNTLocationHelper.get1E6Latitude(address), 0);
        assertEquals(-73250000.0, USNTLocationHelper.get1E6Longitude(address), 0);
        // from1E6 divides back: -73250000 gives -73.25.
        assertEquals(-73.25, USNTLocationHelper.from1E6(-73250000), 0);
    }
}
