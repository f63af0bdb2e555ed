package com.calratra.xupo_android_app.home;

import android.location.Address;
import android.location.Geocoder;

import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.NetworkUtils;
import com.calratra.xupo_android_app.XupoApplication;
import com.calratra.xupo_android_app.logger.EventRecord;
import timber.log.Timber;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Static address lookup class, for reverse looking up the address of a Xupo's stored location
 */
@SuppressWarnings("ConstantConditions")
public class AddressLookup {
    /**
     * These three fields are static and shared by every lookup. They hold the values from the most
     * recent loadSettings call.
     */
    private static double latitude;
    private static double longitude;
    private static long lastSeenTime;

    private static void loadSettings(String xupoID) {
        latitude = LocalSettings.loadLat(xupoID);
        longitude = LocalSettings.loadLng(xupoID);
        lastSeenTime = LocalSettings.loadTime(xupoID);
    }

    /**
     * Looks up the address of the Xupo's stored location and saves it as its last seen address.
     * The lookup only runs while a network connection is available.
     */
    public static void resolveAddress(String xupoID) {

        loadSettings(xupoID);

        // The geocoder uses the device's default locale, so the returned address text follows the
        // phone's language settings.
        Geocoder coder = new Geocoder(XupoApplication.getAppContext(), Locale.getDefault());

        // With no connection the method returns without saving anything, not even the fallback.
        if (NetworkUtils.isNetworkConnected()) {
            List<Address> addresses;

            // Look up the address for the stored coordinates
            try {
                // At most one result is asked for. An empty list reaches get(0) below and is
                // handled by the IndexOutOfBoundsException branch.
                addresses = coder.getFromLocation(latitude, longitude, 1);
            } catch (IOException e) {
                XupoDataManager.saveEvent(new EventRecord(xupoID, "ERROR: Failed to get address, " + e.getMessage()));
                Timber.e("home.MapUtil: Failed to get address. Error: " + e.getMessage());
                saveFallbackAddress(xupoID);
                return;
            }

            try {
                String addressString = addresses.get(0).getAddressLine(0);
                String cityString = addresses.get(0).getLocality();

                // Example: "12 High Street" splits into "12", "High" and "Street". Every word
                // equal to the first is dropped, giving "High Street " with a trailing space.
                String[] tempAddressString = addressString.split("\\s");
                tempAddressString[0] = tempAddressString[0].trim();

                // Keep every word that differs from the first word of the address line
                StringBuilder finalAddressString = new StringBuilder();
                for (String anAddressString : tempAddressString) {
                    if (!tempAddressString[0].equals(anAddressString)) {
                        finalAddressString.append(anAddressString).append(" ");
                    }
                }

                String streetString = finalAddressString.toString();

                // The saved time is the stored time read in loadSettings, not the time of this
                // lookup.
                LocalSettings.saveLastSeen(xupoID, "Near " + streetString, cityString, lastSeenTime);
            } catch (IndexOutOfBoundsException | NullPointerException e) {
                XupoDataManager.saveEvent(new EventRecord(xupoID, "ERROR: Failed to get address, " + e.getMessage()));
                Timber.e("home.MapUtil: Address not found, Index out of bounds. Error:" + e.getMessage());
                saveFallbackAddress(xupoID);
            }
        }
    }

    /**
     * Saves the stored last seen details again, but only when no address is stored
     */
    private static void saveFallbackAddress(String xupoID) {
        // These values are read again from settings rather than taken from the static fields.
        String fallbackAddress = LocalSettings.loadAddress(xupoID);
        String fallbackCity = LocalSettings.loadCity(xupoID);
        long fallbackTimestamp = LocalSettings.loadTime(xupoID);

        if (fallbackAddress.isEmpty()) {
            LocalSettings.saveLastSeen(xupoID, fallbackAddress, fallbackCity, fallbackTimestamp);
        }
    }
}
