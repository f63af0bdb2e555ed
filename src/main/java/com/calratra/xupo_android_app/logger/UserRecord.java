/*
 * Holds one user's stored data as a Firebase bean: usage counts, perk points, three unlock flags
 * and a photo count. Firebase fills it through the empty constructor and setters when reading, and
 * reads it through the getters when saving. Each getter name therefore becomes a database key, so
 * renaming an accessor changes where the value is stored.
 */
package com.calratra.xupo_android_app.logger;

import android.support.annotation.Keep;

/**
 * Creates the user data object class for firebase
 */
@Keep
public class UserRecord {
    //Fields
    private String userID;

    private int findCount;
    private int callCount;
    private int mapcount;

    private int perkPoints;
    private boolean snapItUnlocked;
    private boolean trackItUnlocked;
    private boolean sayItUnlocked;

    private int xupoPhotos;

    public UserRecord() { } //Needs an empty constructor for firebase to retrieve.

    /**
     * Creates a new user record and populates with default values.
     * Sets Perk points to 0, all perks to not be unlocked etc...
     * @param id the user id
     */
    public UserRecord(String id) {
        // Only the id, points and unlock flags are set here. findCount, callCount, mapcount and
        // xupoPhotos keep Java's default of 0.
        setUserID(id);
        setPerkPoints(0);
        setSnapItUnlocked(false);
        setTrackItUnlocked(false);
        setSayItUnlocked(false);
    }

    public String getUserID() {
        return userID;
    }
    public void setUserID(String userID) {
        this.userID = userID;
    }

    public int getFindCount() {
        return findCount;
    }
    public void setFindCount(int findCount) {
        this.findCount = findCount;
    }

    public int getCallCount() {
        return callCount;
    }
    public void setCallCount(int callcount) {
        this.callCount = callcount;
    }

    /**
     * The lower-case c carries into the key, so this is stored as mapcount, unlike findCount and
     * callCount.
     */
    public int getMapcount() {
        return mapcount;
    }
    public void setMapcount(int mapcount) {
        this.mapcount = mapcount;
    }

    public int getPerkPoints() {
        return perkPoints;
    }
    public void setPerkPoints(int perkPoints) {
        this.perkPoints = perkPoints;
    }

    /**
     * These boolean getters use the get prefix rather than is, and Firebase derives the keys
     * snapItUnlocked, trackItUnlocked and sayItUnlocked from them.
     */
    public boolean getSnapItUnlocked() {
        return snapItUnlocked;
    }
    public void setSnapItUnlocked(boolean snapItUnlocked) {
        this.snapItUnlocked = snapItUnlocked;
    }

    public boolean getTrackItUnlocked() {
        return trackItUnlocked;
    }
    public void setTrackItUnlocked(boolean trackItUnlocked) {
        this.trackItUnlocked = trackItUnlocked;
    }


    public void setSayItUnlocked (boolean sayItUnlocked) {
        this.sayItUnlocked = sayItUnlocked;
    }
    public boolean getSayItUnlocked() {
        return sayItUnlocked;
    }

    public int getXupoPhotos() {
        return xupoPhotos;
    }
    public void setXupoPhotos(int xupoPhotos) {
        this.xupoPhotos = xupoPhotos;
    }
}
