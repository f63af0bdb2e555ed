package com.calratra.xupo_android_app.home;

import android.location.Location;

import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.backgroundService.XupoUpdaterService;
import com.calratra.xupo_android_app.logger.BatteryRecord;
import com.calratra.xupo_android_app.logger.EventRecord;
import com.calratra.xupo_android_app.logger.LocationRecord;
import com.calratra.xupo_android_app.logger.SignalRecord;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.calroren.sdk.LupoDevice;
import timber.log.Timber;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Static store that writes records under a per-device child of each Firebase path. It also keeps
 * in-memory signal history and queued lost records.
 */
@SuppressWarnings("ConstantConditions")
public class XupoDataManager {

    /**
     * The currently selected database reference
     */
    private static DatabaseReference database;
    /**
     * These are assigned from asynchronous listener callbacks.
     */
    private static LocationRecord lastLocation;
    private static BatteryRecord lastBattery;

    /**
     * Entries are removed only when saveLocation finds the device again. Until then, once a device
     * is queued as lost, loadLostRecord never queries it again.
     */
    private static ArrayList<String> lostDeviceIds = new ArrayList<>();
    private static ArrayList<LocationRecord> pendingLocations = new ArrayList<>();
    /**
     * One list per device, identified by the device ID of its first element. Every list is created
     * holding one record, which is why the get(0) lookups below rely on lists never being empty.
     */
    private static ArrayList<ArrayList<SignalRecord>> signalHistory = new ArrayList<>();

    /**
     * Conditionally select the {@link #database} reference, changing it if necessary
     *
     * @param reference The path to reference e.g. "batteryRecords"
     */
    private static void selectReference(String reference) {
        // Change the database reference if necessary
        if (database == null || !database.getKey().toString().equals(reference)) {
            database = FirebaseDatabase.getInstance().getReference(reference);
        }
    }

    /**
     * Builds a locationRecord from the location data and sends it to the database
     *
     * @param xupo The {@link LupoDevice} that the record is being written for
     * @param data The {@link LocationData} to be saved
     */
    public static void saveLocation(LupoDevice xupo, LocationData data) {

        // Nothing can be saved without a device
        if (xupo == null) {
            Timber.e("home.XupoDataManager:  Xupo was null, cannot save!");
            return;
        }

        String deviceID = xupo.getDeviceId();
        LocationRecord locationRecord = new LocationRecord(deviceID);
        locationRecord.setFirmwareVersion(xupo.getVersion());
        locationRecord.sethAccuracy(data.getAccuracy());
        locationRecord.setLatitude(data.getLatitude());
        locationRecord.setLongitude(data.getLongitude());
        locationRecord.setTimestamp(data.getTimestamp());
        try {
            // If this lookup throws NullPointerException, the user ID is left unset and the record
            // is still saved.
            locationRecord.setUserId(FirebaseAuth.getInstance().getCurrentUser().getUid());
        } catch (NullPointerException e) {
            Timber.e("home.XupoDataManager: User ID not found, Error: " + e.getMessage());
        }

        // If the device was recorded as lost, and this is a live update, set it back
        if (LocalSettings.isLost(deviceID)) {
            LocalSettings.setLost(deviceID, false);
            locationRecord.setLost(false);
            lostDeviceIds.remove(deviceID);
        }

        saveLocationRecord(deviceID, locationRecord);
    }

    /**
     * Save a location record with the lost values set
     *
     * @param xupo The {@link LupoDevice} to save the record for
     */
    static void saveLostLocation(LupoDevice xupo) {
        String deviceID = xupo.getDeviceId();
        LocationRecord locationRecord = new LocationRecord(deviceID);
        // Accuracy is fixed at 20. Coordinates and time come from the last stored settings; a
        // stored time of 0 becomes the current time in seconds through LocationData.
        LocationData latestData = new LocationData(LocalSettings.loadName(deviceID),
                LocalSettings.loadLat(deviceID),
                LocalSettings.loadLng(deviceID),
                20,
                LocalSettings.loadTime(deviceID));
        locationRecord.setFirmwareVersion(xupo.getVersion());
        locationRecord.sethAccuracy(latestData.getAccuracy());
        locationRecord.setLatitude(latestData.getLatitude());
        locationRecord.setLongitude(latestData.getLongitude());
        locationRecord.setTimestamp(latestData.getTimestamp());
        try {
            locationRecord.setUserId(FirebaseAuth.getInstance().getCurrentUser().getUid());
        } catch (NullPointerException e) {
            Timber.e("home.XupoDataManager: User ID not found, Error: " + e.getMessage());
        }

        // State as lost
        locationRecord.setLost(true);
        // The local lost flag is set here so that the next live saveLocation sees it and clears
        // it.
        LocalSettings.setLost(deviceID, true);
        saveLocationRecord(deviceID, locationRecord);

        Timber.d("home.XupoDataManager: Xupo: " + deviceID + " set as lost");
    }

    /**
     * Queues a lost record for the Xupo if its latest record in the database is marked as lost
     * @param deviceID The Xupo's ID
     * @param lostTimestamp The time the device was recorded as lost
     */
    public static void loadLostRecord(final String deviceID, final long lostTimestamp) {
        // Only the local list is checked. A device already queued is skipped even if its database
        // record has changed since.
        if (lostDeviceIds.contains(deviceID)) { return; }// The device is already recorded locally as lost

        selectReference("locationHistory");
        Query query = database.child(deviceID).limitToLast(1);
        query.keepSynced(true);

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only the first child of the query result is read.
                Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                // Only the first record is read; won't run if dataSnapshot is empty
                if (iterator.hasNext()) {
                    DataSnapshot candidate = iterator.next();
                    LocationRecord record = new LocationRecord();

                    // Iterate through the record's fields, assigning values to it
                    for (DataSnapshot data : candidate.getChildren()) {
                        if (data.getKey().equals("deviceId")) {
                            // A "deviceId" field replaces the whole record, discarding any fields
                            // read before it in iteration order. Field names not listed here are
                            // ignored.
                            record = new LocationRecord(data.getValue().toString());
                        }
                        if (data.getKey().equals("firmware")) {
                            record.setFirmwareVersion(Integer.valueOf(data.getValue().toString()));
                        }
                        if (data.getKey().equals("lost")) {
                            // A lost record takes the phone's current location, not the stored
                            // one. If that location is null, the coordinates stay unset but the
                            // timestamp is still lostTimestamp.
                            if ((boolean) data.getValue()) {
                                Location lostLocation = XupoUpdaterService.getCurrentLocation();
                                record.setLost(true);
                                if (lostLocation != null) {
                                    record.sethAccuracy(lostLocation.getAccuracy());
                                    record.setLatitude(lostLocation.getLatitude());
                                    record.setLongitude(lostLocation.getLongitude());
                                }
                                record.setTimestamp(lostTimestamp);
                            } else {
                                record.setLost(false);
                            }
                        }
                        if (data.getKey().equals("userId")) {
                            record.setUserId(data.getValue().toString());
                        }
                    }

                    // Remove older records from pending Arraylists
                    int oldLocation = -1;
                    // If several pending entries share the ID, the index of the last match is
                    // kept.
                    for (LocationRecord pending : pendingLocations) {
                        if (pending.getDeviceId().equals(record.getDeviceId())) {
                            oldLocation = pendingLocations.indexOf(pending);
                        }
                    }

                    // A record that is not lost leaves both pendingLocations and lostDeviceIds
                    // unchanged.
                    if (record.isLost()) {
                        Timber.d("home.XupoDataManager: Lost Xupo found! Updating data for " + record.getDeviceId());
                        if (oldLocation >= 0) {
                            pendingLocations.remove(oldLocation);
                        }
                        // The ID added here is the method argument, which may differ from the ID
                        // read from the record.
                        lostDeviceIds.add(deviceID);
                        pendingLocations.add(record);
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // Discard record
            }
        });
    }

    /**
     * Compares the latest location in the database with locally cached data. Updates if this data is newer, and is set as lost
     *
     * @param id The device ID to query
     */
    public static void loadLastLocation(String id) {

        selectReference("locationHistory");
        Query query = database.child(id).limitToLast(1);
        query.keepSynced(true);

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                Iterator<DataSnapshot> iterator = dataSnapshot.getChildren().iterator();
                // Only the first record is read; won't run if dataSnapshot is empty
                if (iterator.hasNext()) {
                    DataSnapshot candidate = iterator.next();
                    // Iterate through the record's fields, assigning values to it
                    lastLocation = new LocationRecord();
                    for (DataSnapshot data : candidate.getChildren()) {
                        if (data.getKey().equals("deviceId")) {
                            lastLocation = new LocationRecord(data.getValue().toString());
                        }
                        if (data.getKey().equals("latitude")) {
                            try {
                                lastLocation.setLatitude((double) data.getValue());
                            } catch (ClassCastException e) { // Records from iOS may hold whole numbers as Long values
                                Timber.w("home.XupoDataManager:  Converting Location latitude " +
                                        "from IOS records, Error: " + e.getMessage());
                                // Whole-number values arrive as Long, for example 51L, which is
                                // converted to 51.0.
                                long value = (long) data.getValue();
                                lastLocation.setLatitude(Long.valueOf(value).doubleValue());
                            }
                        }
                        if (data.getKey().equals("longitude")) {
                            try {
                                lastLocation.setLongitude((double) data.getValue());
                            } catch (ClassCastException e) { // Records from iOS may hold whole numbers as Long values
                                Timber.w("home.XupoDataManager:  Converting Location longitude " +
                                        "from IOS records, Error: " + e.getMessage());
                                long value = (long) data.getValue();
                                lastLocation.setLongitude(Long.valueOf(value).doubleValue());
                            }
                        }
                        if (data.getKey().equals("lost")) {
                            lastLocation.setLost((boolean) data.getValue());
                        }
                        if (data.getKey().equals("timestamp")) {
                            // The timestamp is cast straight to long, with no fallback like the
                            // one for coordinates.
                            lastLocation.setTimestamp((long) data.getValue());

                        }
                    }
                    // If the most recent update is the lost state, and this timestamp is newer than what is locally stored for lost record, overwrite
                    if (lastLocation.isLost() && lastLocation.getTimestamp() > LocalSettings.loadTime(lastLocation.getDeviceId())) {
                        Timber.d("home.XupoDataManager: , Newer record found, updating data.");
                        XupoUpdaterService.notifyXupoUpdated(lastLocation.getDeviceId());
                        LocalSettings.saveCoordinates(lastLocation.getDeviceId(),
                                lastLocation.getLatitude(), lastLocation.getLongitude(), lastLocation.getTimestamp());
                        AddressLookup.resolveAddress(lastLocation.getDeviceId());
                    }
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                // On cancel, any earlier result is cleared.
                lastLocation = null;
            }
        });
    }

    /**
     * Update the database with the entered battery level and timestamp
     */
    public static void saveBatteryRecord(String deviceId, BatteryRecord record) {
        selectReference("batteryRecords");
        try {
            database.child(deviceId).push().setValue(record);
        } catch (NullPointerException e) {
            Timber.e("home.XupoDataManager: DBReference was null, Error: " + e.getMessage());
        }
    }

    /**
     * Receives the timestamp that {@link #loadBatteryTimestamp} loaded
     */
    interface TimestampCallback {
        void onTimestampLoaded(long timestamp);
    }

    /**
     * Load the battery record from the database and hand its timestamp to the callback
     */
    static void loadBatteryTimestamp(final String deviceID, final TimestampCallback callback) {
        selectReference("batteryRecords");
        Query query = database.child(deviceID).limitToFirst(1);
        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Only a snapshot whose key equals deviceID is used. Among its children, the last
                // non-null record wins.
                lastBattery = null;
                if (dataSnapshot.getKey().equals(deviceID)) {
                    for (DataSnapshot candidate : dataSnapshot.getChildren()) {
                        BatteryRecord batteryRecord = candidate.getValue(BatteryRecord.class);
                        if (batteryRecord != null) {
                            lastBattery = batteryRecord;
                        }
                    }
                }
                // The callback gets 0 when no record was loaded for this device.
                if (lastBattery != null) {
                    callback.onTimestampLoaded(lastBattery.getTimestamp());
                } else {
                    callback.onTimestampLoaded(0);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }


    /**
     * Writes the {@link #pendingLocations} list to the database
     */
    public static void flushPendingLocations() {
        // Each record is written under its own device ID, and the list is cleared once all writes
        // are issued. lostDeviceIds is left as is.
        if (!pendingLocations.isEmpty()) {
            for (LocationRecord record : pendingLocations) {
                saveLocationRecord(record.getDeviceId(), record);
            }
            pendingLocations.clear();
        }
    }

    /**
     * Adds the entered record to firebase's locationHistory
     */
    private static void saveLocationRecord(String deviceID, LocationRecord locationRecord) {
        selectReference("locationHistory");

        try {
            database.child(deviceID).push().setValue(locationRecord);
        } catch (NullPointerException e) {
            Timber.e("home.XupoDataManager: DBReference was null, Error: " + e.getMessage());
        }
    }

    /**
     * Add a new signal strength to the history, removing old results
     *
     * @param record The {@link SignalRecord} to be saved
     */
    public static void saveSignal(SignalRecord record) {
        // If no state is set, assume a state is connected if above a certain signal, disconnected if below
        if (record.getState() == null) {
            // A state is inferred only when none is set. Strictly above -100 counts as connected:
            // -99 is CONNECTED, while -100 is DISCONNECTED.
            if (record.getSignal() > -100) {
                record.setState("CONNECTED");
            } else {
                record.setState("DISCONNECTED");
            }
        }

        ArrayList<SignalRecord> tempArray = null;

        for (ArrayList<SignalRecord> history : signalHistory) {
            if (history.get(0).getDeviceId().equals(record.getDeviceId())) { // Assuming a full list is being kept for each device, then if the ID matches, it is the right list
                // Ignore duplicate results, do not add
                if (history.get(history.size() - 1).getTimestamp() == record.getTimestamp()) {
                    Timber.i("home.XupoDataManager:  Duplicate signal!");
                    return;
                }
                tempArray = history;
                break;
            }
        }

        // If a list exists for this device, it was found above and passed into tempArray
        if (tempArray != null) {
            // The list is removed and re-added at the end, so the most recently updated device's
            // list is last.
            signalHistory.remove(tempArray);

            // Trim the oldest entries from the list
            int toRemove = tempArray.size() - 6;
            if (toRemove > 0) {
                for (int i = 0; i < toRemove; i++) {
                    tempArray.remove(i);
                }
            }

            tempArray.add(record);

            signalHistory.add(tempArray);
        } else { // Handle this being the first ever sent signal
            ArrayList<SignalRecord> newArray = new ArrayList<>(); // Instantiate a new ArrayList
            newArray.add(record); // Add the record to the ArrayList
            signalHistory.add(newArray); // Add the ArrayList to the list of Arraylists
        }
    }

    /**
     * Writes recent signal strengths to the database
     *
     * @param deviceId The {@link LupoDevice} ID to be written for
     */
    public static void sendSignals(String deviceId) {
        for (ArrayList<SignalRecord> history : signalHistory) {
            // Every entry in the list is written again on each call. Entries sent earlier are not
            // cleared from the history.
            if (history.get(0).getDeviceId().equals(deviceId)) { // If the ID matches, it is the right list
                selectReference("signalRecords");
                for (SignalRecord signalUpdate : history) {
                    try {
                        database.child(deviceId).push().setValue(signalUpdate);
                        Timber.d("home.XupoDataManager: Sending signal record for: " + deviceId +
                                " Signal: " + signalUpdate.getSignal() +
                                " State: " + signalUpdate.getState());
                    } catch (NullPointerException e) {
                        Timber.e("home.XupoDataManager: DBReference was null, Error: " + e.getMessage());
                    }
                }
            }
        }
    }

    /**
     * Removes every list for the xupo from the {@link #signalHistory} arraylist
     *
     * @param id The xupo's ID
     */
    public static void removeSignals(String id) {
        Iterator<ArrayList<SignalRecord>> iterator = signalHistory.iterator();
        while (iterator.hasNext()) {
            ArrayList<SignalRecord> history = iterator.next();
            // Every list matching the ID is removed, not just the first.
            if (history.get(0).getDeviceId().equals(id)) { // If the ID matches, it is the right list
                iterator.remove();
            }
        }
    }

    /**
     * Checks the length of the list for the {@link LupoDevice}
     *
     * @param id The Xupo's ID
     * @return int length of the xupo's signalHistory list, 0 if no records exist
     */
    public static int getSignalCount(String id) {
        int length = 0;
        for (ArrayList<SignalRecord> history : signalHistory) {
            if (history.get(0).getDeviceId().equals(id)) { // If the ID matches, it is the right list
                // If several lists match, the size of the last one is returned.
                length = history.size();
            }
        }
        return length;
    }

    /**
     * Iterates through the {@link #signalHistory} list and finds the list for the specified device.
     *
     * @param id The {@link LupoDevice} ID to search for
     * @return the queried {@link ArrayList}, null if the device is not found
     */
    private static ArrayList<SignalRecord> findSignalList(String id) {
        for (ArrayList<SignalRecord> history : signalHistory) {
            if (history.get(0).getDeviceId().equals(id)) { // Assuming a full list is being kept for each device, then if the ID matches, it is the right list
                return history;
            }
        }
        return null;
    }

    /**
     * Check if the xupo's current state is as the entered state
     *
     * @param deviceID The ID of the {@link LupoDevice} to check
     * @param state    The state to compare against
     * @return True if the value has changed, false if not
     */
    public static boolean isStateChanged(String deviceID, String state) {
        ArrayList<SignalRecord> signalList = findSignalList(deviceID);
        // With no list the result is true, so the first state reported for a device always counts
        // as a change.
        if (signalList == null) { // No list exists, so no state is recorded. Return true
            return true;
        }

        // Lists are never empty, so size() - 1 is a valid index. Records added through saveSignal
        // always have a non-null state.
        SignalRecord latestRecord = signalList.get(signalList.size() - 1);
        return latestRecord == null || !latestRecord.getState().equals(state);
    }

    /**
     * Saves the {@link EventRecord} to the database
     *
     * @param eventRecord The record to be saved
     */
    public static void saveEvent(EventRecord eventRecord) {
        selectReference("eventRecords");
        try {
            // Events are stored under the event's own device ID.
            database.child(eventRecord.getDeviceId()).push().setValue(eventRecord);
        } catch (NullPointerException e) {
            Timber.e("home.XupoDataManager: DBReference was null, Error: " + e.getMessage());
        }
    }
}
