/*
 * Reads and writes single values in the app's persisted settings through App.getPreferences(),
 * each under its own Constants key. Every setter opens a fresh editor and commits one value at
 * once, with no batching across calls. Getters fall back to null or false when a key has never
 * been written. The class holds no state of its own and is used only through its static methods.
 */
package ee.lanlerel.find.service;

import ee.lanlerel.find.App;
import ee.lanlerel.find.util.Constants;

/**
 * The app's persistent settings, kept in App.getPreferences() under the keys in Constants.
 */
public final class PropertiesService {

    /**
     * Private so the class is never instantiated.
     */
    private PropertiesService() {}

    /**
     * Null until a call token has been saved.
     */
    public static String getCallAccessToken() {
        return App.getPreferences().getString(Constants.CALL_ACCESS_TOKEN_KEY, null);
    }

    /**
     * Null removes the token.
     */
    public static void saveCallAccessToken(String token) {
        App.getPreferences().edit().putString(Constants.CALL_ACCESS_TOKEN_KEY, token).commit();
    }

    public static void saveAppVersionCode(int versionCode) {
        App.getPreferences().edit().putInt(Constants.APP_VERSION_CODE_KEY, versionCode).commit();
    }

    public static void setGcmRegistrationId(String registrationId) {
        App.getPreferences().edit().putString(Constants.GCM_REGISTRATION_ID_KEY, registrationId).commit();
    }

    public static void saveLastLocationRequestMsisdn(String msisdn) {
        App.getPreferences().edit().putString(Constants.LAST_LOCATION_REQUEST_MSISDN_KEY, msisdn).commit();
    }

    /**
     * The number the user last asked to locate, or null after a full refresh.
     */
    public static String getLastLocationRequestMsisdn() {
        return App.getPreferences().getString(Constants.LAST_LOCATION_REQUEST_MSISDN_KEY, null);
    }

    /**
     * False until setShouldForceUpdatePermissions(true) has been stored.
     */
    public static boolean shouldForceUpdatePermissions() {
        return App.getPreferences().getBoolean(Constants.SHOULD_FORCE_UPDATE_PERMISSIONS_KEY, false);
    }

    public static void setShouldForceUpdatePermissions(boolean shouldForceUpdate) {
        App.getPreferences().edit().putBoolean(Constants.SHOULD_FORCE_UPDATE_PERMISSIONS_KEY, shouldForceUpdate).commit();
    }
}
