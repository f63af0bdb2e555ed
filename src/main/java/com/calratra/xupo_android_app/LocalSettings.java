/*
 * Wraps one private SharedPreferences file. Per-Xupo values sit under keys prefixed with the
 * device id, while app-wide flags, feature unlocks and usage counters use fixed keys. Every method
 * reaches the preferences through the application context, so XupoApplication.onCreate must have
 * run before any call. Writes go through apply(), which updates the in-memory values at once and
 * saves to disk in the background, so a load right after a save already sees the new value. Each
 * getter supplies its own default, which is what a Xupo or an install that never saved the value
 * reads.
 */
package com.calratra.xupo_android_app;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's stored settings, kept in SharedPreferences. Per-Xupo values are keyed by the Xupo's
 * device id; the rest are global to the app.
 */
public class LocalSettings {

    private static final String PREFS_NAME = "XupoSettings";

    /**
     * Looked up on every call rather than held in a field; Android hands back the same cached
     * instance for a given name, so this is a lookup, not a file read.
     */
    private static SharedPreferences prefs() {
        return XupoApplication.getAppContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Joins id and setting name with an underscore, e.g. device "0A1B2C" and "lastBat" give
     * "0A1B2C_lastBat". Every per-Xupo getter and setter builds its key here, so reads and writes
     * match.
     */
    private static String key(String deviceId, String name) {
        return deviceId + "_" + name;
    }

    //region Per Xupo settings
    /**
     * Saves the settings chosen when a Xupo is added or edited. lastBat is the last battery
     * reading, 0 for a new Xupo so that its next battery report starts a new record.
     */
    public static void saveSettings(String deviceId, String name, String colour, int lastBat,
                                    boolean findIt, boolean callIt, boolean mapIt) {
        // All six values go into one editor and one apply(), so they are stored together rather
        // than one at a time.
        prefs().edit()
                .putString(key(deviceId, "name"), name)
                .putString(key(deviceId, "colour"), colour)
                .putInt(key(deviceId, "lastBat"), lastBat)
                .putBoolean(key(deviceId, "findIt"), findIt)
                .putBoolean(key(deviceId, "callIt"), callIt)
                .putBoolean(key(deviceId, "mapIt"), mapIt)
                .apply();
    }

    public static String loadName(String deviceId) {
        // A Xupo whose name was never saved reads as "Xupo".
        return prefs().getString(key(deviceId, "name"), "Xupo");
    }

    /**
     * @return "blue", "orange", "green" or "black"
     */
    public static String loadColour(String deviceId) {
        // A Xupo whose colour was never saved reads as black, the same colour SettingsActivity
        // shows for any unknown value.
        return prefs().getString(key(deviceId, "colour"), "black");
    }

    public static boolean loadFindIt(String deviceId) {
        // Find It, Call It and Map It all default to on for a Xupo whose settings were never
        // saved.
        return prefs().getBoolean(key(deviceId, "findIt"), true);
    }

    public static boolean loadCallIt(String deviceId) {
        return prefs().getBoolean(key(deviceId, "callIt"), true);
    }

    public static boolean loadMapIt(String deviceId) {
        return prefs().getBoolean(key(deviceId, "mapIt"), true);
    }

    /**
     * Name and id of the Xupo for log lines, e.g. "( Keys - 0A1B2C )".
     */
    public static String getXupoDetails(String deviceId) {
        return "( " + loadName(deviceId) + " - " + deviceId + " )";
    }

    /**
     * Stores where the Xupo was last seen. The time, in seconds, is the one loadTime returns.
     */
    public static void saveCoordinates(String deviceId, double latitude, double longitude, long time) {
        // SharedPreferences has no double type, so each coordinate is stored as the 64 bits of the
        // double inside a long. loadLat and loadLng turn the bits back with no loss of precision.
        prefs().edit()
                .putLong(key(deviceId, "lat"), Double.doubleToRawLongBits(latitude))
                .putLong(key(deviceId, "lng"), Double.doubleToRawLongBits(longitude))
                .putLong(key(deviceId, "time"), time)
                .apply();
    }

    public static double loadLat(String deviceId) {
        // With nothing saved, the default is the bit pattern of 0.0, so an unknown location reads
        // as latitude 0 and longitude 0.
        return Double.longBitsToDouble(prefs().getLong(key(deviceId, "lat"), Double.doubleToRawLongBits(0)));
    }

    public static double loadLng(String deviceId) {
        return Double.longBitsToDouble(prefs().getLong(key(deviceId, "lng"), Double.doubleToRawLongBits(0)));
    }

    public static long loadTime(String deviceId) {
        // The key is shared with saveLastSeen, so this returns whichever of saveCoordinates and
        // saveLastSeen wrote last.
        return prefs().getLong(key(deviceId, "time"), 0);
    }

    /**
     * Writes the same time key as saveCoordinates, replacing the time stored with the coordinates.
     */
    public static void saveLastSeen(String deviceId, String address, String city, long time) {
        prefs().edit()
                .putString(key(deviceId, "address"), address)
                .putString(key(deviceId, "city"), city)
                .putLong(key(deviceId, "time"), time)
                .apply();
    }

    public static String loadAddress(String deviceId) {
        // Empty until saveLastSeen has run for this Xupo; the same holds for the city.
        return prefs().getString(key(deviceId, "address"), "");
    }

    public static String loadCity(String deviceId) {
        return prefs().getString(key(deviceId, "city"), "");
    }

    public static boolean isLost(String deviceId) {
        return prefs().getBoolean(key(deviceId, "lost"), false);
    }

    public static void setLost(String deviceId, boolean lost) {
        prefs().edit().putBoolean(key(deviceId, "lost"), lost).apply();
    }

    public static boolean isLocationSaved(String deviceId) {
        return prefs().getBoolean(key(deviceId, "locationSaved"), false);
    }

    public static void setLocationSaved(String deviceId, boolean saved) {
        prefs().edit().putBoolean(key(deviceId, "locationSaved"), saved).apply();
    }

    public static int loadLastBat(String deviceId) {
        // 0 when nothing is stored, the same value saveSettings receives for a new Xupo.
        return prefs().getInt(key(deviceId, "lastBat"), 0);
    }

    public static void saveLastBat(String deviceId, int battery) {
        prefs().edit().putInt(key(deviceId, "lastBat"), battery).apply();
    }

    public static long loadLastBatTime(String deviceId) {
        return prefs().getLong(key(deviceId, "lastBatTime"), 0);
    }

    public static void saveLastBatTime(String deviceId, long time) {
        prefs().edit().putLong(key(deviceId, "lastBatTime"), time).apply();
    }

    public static boolean getBatteryWarned(String deviceId) {
        // False until setBatteryWarned(true) is called for this Xupo.
        return prefs().getBoolean(key(deviceId, "batteryWarned"), false);
    }

    public static void setBatteryWarned(String deviceId, boolean warned) {
        prefs().edit().putBoolean(key(deviceId, "batteryWarned"), warned).apply();
    }
    //endregion

    //region App settings
    /**
     * True until the first-run tutorial is done or skipped.
     */
    public static boolean isFirstRun() {
        // App-wide keys carry no device prefix. A fresh install reads true here until
        // setFirstRun(false).
        return prefs().getBoolean("firstRun", true);
    }

    public static void setFirstRun(boolean firstRun) {
        prefs().edit().putBoolean("firstRun", firstRun).apply();
    }

    public static boolean isRated() {
        return prefs().getBoolean("rated", false);
    }

    public static void setRated() {
        prefs().edit().putBoolean("rated", true).apply();
    }

    public static int getPointCount() {
        return prefs().getInt("points", 0);
    }

    public static void setPointCount(int points) {
        prefs().edit().putInt("points", points).apply();
    }

    public static boolean isSnapItUnlocked() {
        return prefs().getBoolean("snapItUnlocked", false);
    }

    public static void setSnapItUnlocked(boolean unlocked) {
        prefs().edit().putBoolean("snapItUnlocked", unlocked).apply();
    }

    public static boolean isTrackItUnlocked() {
        return prefs().getBoolean("trackItUnlocked", false);
    }

    public static void setTrackItUnlocked(boolean unlocked) {
        prefs().edit().putBoolean("trackItUnlocked", unlocked).apply();
    }

    public static boolean isSayItUnlocked() {
        return prefs().getBoolean("sayItUnlocked", false);
    }

    public static void setSayItUnlocked(boolean unlocked) {
        prefs().edit().putBoolean("sayItUnlocked", unlocked).apply();
    }

    /**
     * Keep It: the updater service keeps running in foreground mode when the app is closed.
     */
    public static boolean isServiceEnabled() {
        // Defaults to true, so a fresh install has Keep It on.
        return prefs().getBoolean("serviceEnabled", true);
    }

    public static void setServiceEnabled(boolean enabled) {
        prefs().edit().putBoolean("serviceEnabled", enabled).apply();
    }

    /**
     * Scanning for other users' lost Xupos.
     */
    public static boolean isCommunityTracking() {
        // Defaults to true, while the Bluetooth refresh below defaults to false.
        return prefs().getBoolean("communityTracking", true);
    }

    /**
     * Automatic Bluetooth refresh when all Xupos hang.
     */
    public static boolean isBtRefreshEnabled() {
        return prefs().getBoolean("btRefresh", false);
    }
    //endregion

    //region Counters
    public static int getFindItcounter() {
        return prefs().getInt("findItCount", 0);
    }

    public static void incrementFindItCounter() {
        // Reads the current count and writes count plus one, e.g. a stored 4 becomes 5, and a
        // missing count is read as 0 and becomes 1.
        prefs().edit().putInt("findItCount", getFindItcounter() + 1).apply();
    }

    public static int getCallItcounter() {
        return prefs().getInt("callItCount", 0);
    }

    public static void incrementCallItCounter() {
        prefs().edit().putInt("callItCount", getCallItcounter() + 1).apply();
    }

    public static int getMapItcounter() {
        return prefs().getInt("mapItCount", 0);
    }

    public static void incrementMapItCounter() {
        prefs().edit().putInt("mapItCount", getMapItcounter() + 1).apply();
    }

    public static int getPhotocounter() {
        return prefs().getInt("photoCount", 0);
    }

    public static void incrementPhotoCounter() {
        prefs().edit().putInt("photoCount", getPhotocounter() + 1).apply();
    }
    //endregion
}
