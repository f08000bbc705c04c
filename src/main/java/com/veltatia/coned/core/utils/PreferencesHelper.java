/*
 * Persists app state in one private SharedPreferences file: session access time and login flag,
 * remembered credentials, last known location, cached login JSON, maintenance and version-control
 * flags, and URL settings. The process-wide singleton must have init called with a Context before
 * any getter or setter, because prefs and editor stay null until then. Most setters write through
 * the shared editor and commit synchronously, while the maintenance, version, URL-path and
 * service-mode setters open a fresh editor from prefs instead. Login responses are stored as raw
 * strings and parsed into Login objects only when read.
 */
package com.veltatia.coned.core.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;

import com.veltatia.app_upgrade_lib.ServiceKey;
import com.veltatia.app_upgrade_lib.VersionControlItem;
import com.veltatia.coned.R;
import com.veltatia.coned.core.exceptions.ParserException;
import com.veltatia.coned.core.parser.IParser;
import com.veltatia.coned.core.parser.JsonParser;
import com.veltatia.coned.model.Login;

public class PreferencesHelper {

    private static final String CONED_PREFS = "coned_prefs";
    private static final String LAST_ACCESS_TIME_KEY = "last_access_time";
    private static final String IS_LOGGED_IN_KEY = "logged_in";
    private static final String LOGIN_KEY = "login";
    private static final String REMEMBER_ME_KEY = "remember_me";
    private static final String PASS_KEY = "pass";
    private static final String LONGITUDE = "longitude";
    private static final String LATITUDE = "latitude";
    private static final String TIME = "time";
    private static final String PROVIDER = "provider";
    /**
     * Sentinel default for missing coordinates; -361 lies outside both the latitude range of ±90
     * and the longitude range of ±180, so it cannot equal a stored coordinate.
     */
    private static final float UNKNOWN = -361;
    private static final String LOGIN_RESPONSE_KEY = "login_response";
    private static final String LOGIN_RESPONSE_ACCOUNTS_KEY = "login_response_accs";
    private static final String VERSION_CONTROL = "version_control";
    private static final String CURRENT_URLS = "current_urls";
    public static final String ELECTRIC_SERVICE_MODE = "ElectricServiceMode";
    public static final String NATIVE_MODE = "native";
    /**
     * Created eagerly at class load, but it holds no storage until init runs.
     */
    private static PreferencesHelper instance = new PreferencesHelper();

    private PreferencesHelper() {
    }

    public static PreferencesHelper getInstance() {
        return instance;
    }

    private SharedPreferences prefs;
    /**
     * Shared by every setter that does not call prefs.edit(); each such setter commits right after
     * its puts.
     */
    private SharedPreferences.Editor editor;

    /**
     * Must run before any other instance method; calling it again rebinds prefs and editor to the
     * given Context's file.
     */
    public void init(Context context) {
        prefs = context.getSharedPreferences(CONED_PREFS, Context.MODE_PRIVATE);
        editor = prefs.edit();
    }

    public void setUrl(ConEdUrlKeys key, String value) {
        putValue(key.getKey(), value);
    }

    public String getUrl(ConEdUrlKeys key) {
        L.d("KEY", key.getKey());
        // Returns null when the key was never set.
        return prefs.getString(key.getKey(), null);
    }

    /**
     * Returns 0 when no access time has been stored.
     */
    public synchronized long getLastSessionAccessTime() {
        return prefs.getLong(LAST_ACCESS_TIME_KEY, 0);
    }

    public synchronized void setLastSessionAccessTime(long lastAccessTime) {
        editor.putLong(LAST_ACCESS_TIME_KEY, lastAccessTime);
        editor.commit();
    }

    public synchronized void setLoggedIn(boolean loggedIn) {
        editor.putBoolean(IS_LOGGED_IN_KEY, loggedIn);
        editor.commit();
    }

    public synchronized boolean isLoggedIn() {
        return prefs.getBoolean(IS_LOGGED_IN_KEY, false);
    }

    /**
     * Each putValue commits on its own, so login and pass are written in separate commits, with
     * remember_me set in a third.
     */
    public void saveCredentials(String login, String pass) {
        putValue(LOGIN_KEY, login);
        putValue(PASS_KEY, pass);
        editor.putBoolean(REMEMBER_ME_KEY, true);
        editor.commit();
    }

    public String getLogin() {
        return getValue(LOGIN_KEY);
    }

    public String getPass() {
        return getValue(PASS_KEY);
    }

    public boolean isRemembered() {
        return prefs.getBoolean(REMEMBER_ME_KEY, false);
    }

    /**
     * Putting null through putString removes the key, so getLogin and getPass then return null.
     */
    public void removeCredentials() {
        putValue(LOGIN_KEY, null);
        putValue(PASS_KEY, null);
        editor.putBoolean(REMEMBER_ME_KEY, false);
        editor.commit();
    }

    /**
     * Coordinates are narrowed to float because SharedPreferences has no double type; a null
     * location throws NullPointerException.
     */
    public void setLocation(Location location) {
        editor.putFloat(LONGITUDE, (float) location.getLongitude());
        editor.putFloat(LATITUDE, (float) location.getLatitude());
        editor.putLong(TIME, location.getTime());
        editor.putString(PROVIDER, location.getProvider());
        editor.commit();
    }

    public Location getLocation() {
        float longitude = prefs.getFloat(LONGITUDE, UNKNOWN);
        float latitude = prefs.getFloat(LATITUDE, UNKNOWN);
        Location location = null;
        // Both coordinates must be stored or the method returns null; the provider falls back to
        // the passive provider and the time to 0.
        if ((longitude != UNKNOWN) && (latitude != UNKNOWN)) {
            location = new Location(prefs.getString(PROVIDER, LocationManager.PASSIVE_PROVIDER));
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setTime(prefs.getLong(TIME, 0));
        }
        return location;
    }

    public synchronized void setLoginResponse(String response) {
        editor.putString(LOGIN_RESPONSE_KEY, response);
        editor.commit();
    }

    /**
     * Parses the stored JSON on every call and returns null if nothing is stored or parsing throws
     * ParserException.
     */
    public synchronized Login getLoginResponse() {
        Login response = null;
        String serialized = prefs.getString(LOGIN_RESPONSE_KEY, null);
        IParser parser = new JsonParser();
        if (serialized != null) {
            try {
                response = parser.getLoginResponse(serialized);
            } catch (ParserException e) {
            }
        }
        return response;
    }

    public synchronized void setLoginResponseAccts(String response) {
        editor.putString(LOGIN_RESPONSE_ACCOUNTS_KEY, response);
        editor.commit();
    }

    /**
     * Same parsing as getLoginResponse, but reading the accounts key.
     */
    public synchronized Login getLoginResponseAccts() {
        Login response = null;
        String serialized = prefs.getString(LOGIN_RESPONSE_ACCOUNTS_KEY, null);
        IParser parser = new JsonParser();
        if (serialized != null) {
            try {
                response = parser.getLoginResponse(serialized);
            } catch (ParserException e) {
            }
        }
        return response;
    }

    private void putValue(String key, String value) {
        editor.putString(key, value);
        editor.commit();
    }

    private String getValue(String key) {
        return prefs.getString(key, null);
    }

    /**
     * Uses a fresh editor rather than the shared one, writing the flag and message in a single
     * commit.
     */
    public synchronized void setMaintenance(boolean isOn, String msg) {
        prefs.edit().putBoolean(ServiceKey.MAINTENANCE.getKey(), isOn).putString(ServiceKey.MAINTENANCE_MSG.getKey(), msg)
                .commit();
    }

    public synchronized boolean isMaintenance() {
        return prefs.getBoolean(ServiceKey.MAINTENANCE.getKey(), false);
    }

    public synchronized String getMaintenanceMsg() {
        // Returns an empty string, not null, when no message is stored.
        return prefs.getString(ServiceKey.MAINTENANCE_MSG.getKey(), "");
    }

    public synchronized void setAppVersion(String version) {
        prefs.edit().putString(ServiceKey.VERSION.getKey(), version).commit();
    }

    public synchronized String getAppVersion() {
        return prefs.getString(ServiceKey.VERSION.getKey(), null);
    }

    public synchronized void setVersionControl(VersionControlItem versionControlItem) {
        // Each key is VERSION_CONTROL prefixed to the ServiceKey key, keeping these entries apart
        // from the unprefixed ServiceKey entries used for maintenance and version.
        prefs.edit()
                .putBoolean(VERSION_CONTROL + ServiceKey.SHOW_MESSAGE.getKey(), versionControlItem.isShowMessage())
                .putString(VERSION_CONTROL + ServiceKey.MESSAGE.getKey(), versionControlItem.getMessage())
                .putBoolean(VERSION_CONTROL + ServiceKey.FORCE_TO_UPGRADE.getKey(), versionControlItem.isForceToUpgrade())
                .putString(VERSION_CONTROL + ServiceKey.URL.getKey(), versionControlItem.getUrl())
                .commit();
    }

    public synchronized VersionControlItem getVersionControl() {
        // Always returns a non-null item; missing fields default to false or null.
        VersionControlItem versionControlItem = new VersionControlItem();
        versionControlItem.setShowMessage(prefs.getBoolean(VERSION_CONTROL + ServiceKey.SHOW_MESSAGE.getKey(), false));
        versionControlItem.setMessage(prefs.getString(VERSION_CONTROL + ServiceKey.MESSAGE.getKey(), null));
        versionControlItem.setForceToUpgrade(prefs.getBoolean(VERSION_CONTROL + ServiceKey.FORCE_TO_UPGRADE.getKey(), false));
        versionControlItem.setUrl(prefs.getString(VERSION_CONTROL + ServiceKey.URL.getKey(), null));
        return versionControlItem;
    }

    public synchronized void setCurrentUrls(String urlPath) {
        prefs.edit().putString(CURRENT_URLS, urlPath).commit();
    }

    public synchronized String getCurrentUrls(Context context) {
        // Falls back to the prod_nat_urls_path string resource when no path is stored.
        return prefs.getString(CURRENT_URLS, context.getString(R.string.prod_nat_urls_path));
    }

    public synchronized void setElectricServiceMode(String mode) {
        prefs.edit().putString(ELECTRIC_SERVICE_MODE, mode).commit();
    }

    public synchronized String getElectricServiceMode(Context context) {
        // Defaults to NATIVE_MODE when no mode is stored.
        return prefs.getString(ELECTRIC_SERVICE_MODE, NATIVE_MODE);
    }
}
