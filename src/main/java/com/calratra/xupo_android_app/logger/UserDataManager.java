package com.calratra.xupo_android_app.logger;

import com.calratra.xupo_android_app.LocalSettings;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.LupoManager;

import timber.log.Timber;

/**
 * Sorts through the user data and works with data base and local settings, storing, saving and applying user information.
 */
public class UserDataManager {

    /**
     * Static state shared by all callers. userRecord holds the last loaded record. dbReference is
     * created on first use by either load or save.
     */
    private static UserRecord userRecord;
    private static DatabaseReference dbReference;

    /**
     * Initialises the DBReference on the firebase
     */
    private static void initDbReference() {
        Timber.d("home.XupoDataManager: Initialising firebaseDBRef.");
        dbReference = FirebaseDatabase.getInstance().getReference("userData");

    }

    /**
     * Loads the user data from the user details on firebase.
     * @param xupoId the id of the user.
     */
    public static void loadUserData(final String xupoId) {

        if (dbReference == null) {
            initDbReference();
        }

        // Load user data
        dbReference.child(xupoId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataReference) {
                userRecord = dataReference.getValue(UserRecord.class);
                Timber.i("home.XupoDataManager:  Setting up local settings from loaded user data.");

                // If userRecord is null, the getter in the log line throws before any setter runs.
                // The catch logs it, and no LocalSettings value changes.
                try {
                    Timber.i("home.XupoDataManager: User Record: Points - "+userRecord.getPerkPoints()+
                            " Unlocked: SnapIt:"+userRecord.getSnapItUnlocked()+" TrackIt:"+userRecord.getTrackItUnlocked());
                    LocalSettings.setPointCount(userRecord.getPerkPoints());
                    LocalSettings.setSnapItUnlocked(userRecord.getSnapItUnlocked());
                    LocalSettings.setTrackItUnlocked(userRecord.getTrackItUnlocked());
                    LocalSettings.setSayItUnlocked(userRecord.getSayItUnlocked());
                }
                catch (NullPointerException e) {
                    Timber.w("home.XupoDataManager:  data is null, may be first run, Error: " + e.getMessage());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Timber.w("home.XupoDataManager:  Failed to load user, Error:" + databaseError.getMessage(), databaseError.getDetails());

            }
        });

        //Load data of saved xupo devices, only logged
        dbReference.child(xupoId).child("SavedXupo").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataReference) {
                // Saved device entries are only logged and never copied into LocalSettings. Read
                // errors for this list are ignored.
                for (DataSnapshot dataItem: dataReference.getChildren()) {
                    Timber.i("home.XupoDataManager:  Loaded Xupo: " + dataItem.getKey());
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });

    }


    /**
     * Grabs user data from the local settings and saves it to the firebase server.
     */
    public static void saveLocalUserData() {

        //Get user ID
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        String xupoId;
        xupoId = mAuth.getCurrentUser().getUid();

        //Create a record
        UserRecord record = new UserRecord(xupoId);
        // Only perk points and the three unlock flags are taken from LocalSettings. Everything
        // else goes out at its default.
        record.setPerkPoints(LocalSettings.getPointCount());
        record.setSnapItUnlocked(LocalSettings.isSnapItUnlocked());
        record.setTrackItUnlocked(LocalSettings.isTrackItUnlocked());
        record.setSayItUnlocked(LocalSettings.isSayItUnlocked());

        //Call save method.
        saveUserRecord(xupoId, record);

    }

    /**
     * Saves the user record to the firebase data base
     *
     * @param xupoId the id of the user to be updated
     * @param record the user record to be saved
     */
    public static void saveUserRecord(String xupoId, UserRecord record) {

        //Object is null
        if (dbReference == null) {
            initDbReference();
        }

        //Record is null
        if (record == null) {
            // A null record is only logged, and no device list is written either.
            Timber.e("home.XupoDataManager:  Record was null!");

        } else {

            //Try saving to firebase, error handling
            try {
                // The record is written first, then SavedXupo is rebuilt from the devices the SDK
                // knows right now.
                dbReference.child(xupoId).setValue(record);
                dbReference.child(xupoId).child("SavedXupo").removeValue();

                //The saved devices are the devices known to the SDK.
                if (LupoManager.getInstance().getDevices().isEmpty()) {
                    // An empty device list is stored as one entry, None with value N/A, in place
                    // of device ids.
                    dbReference.child(xupoId).child("SavedXupo").child("None").setValue("N/A"); //No devices
                }
                else {
                    for (LupoDevice device : LupoManager.getInstance().getDevices()) {
                        // Entries are keyed by device id, so two devices sharing an id keep only
                        // the last name written.
                        dbReference.child(xupoId).child("SavedXupo").child(device.getDeviceId()).setValue(device.getName()); //Known devices
                    }
                }
                Timber.d("home.XupoDataManager: Sending record for: " + xupoId);

            } catch (NullPointerException e) {
                Timber.e("home.XupoDataManager: DBReference was null, Error: " + e.getMessage());
            }
        }
    }

}
