/*
 * Drives MapViewActivity in Robolectric for one signed-in user's saved tag whose last location is
 * stored in LocalSettings. Geocoder lookups are answered from AddressService.found, and one test
 * swaps in TwoStepRoute for the directions request. Each test opens the map through openMap, which
 * also captures the GoogleMap once it is ready. Tests then feed phone locations with userAt and
 * read markers, circles, polylines, toasts, dialogs and Firebase records. Static state in the
 * shadow and in CurrentXupoHolder is reset in setup so tests do not see each other's values.
 */
package com.calratra.xupo_android_app.home;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.TextView;

import com.akexorcist.googledirection.DirectionCallback;
import com.akexorcist.googledirection.GoogleDirection;
import com.akexorcist.googledirection.model.Direction;
import com.akexorcist.googledirection.model.Leg;
import com.akexorcist.googledirection.model.Route;
import com.akexorcist.googledirection.model.Step;
import com.calratra.xupo_android_app.CurrentXupoHolder;
import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.SplashActivity;
import com.calroren.sdk.FakeXupoTag;
import com.calroren.sdk.LupoDevice;
import com.calroren.sdk.LupoManager;
import com.calroren.sdk.SdkHost;
import com.calroren.sdk.callback.ScanListener;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** Map It: the tag's saved place, the user's location, directions, the last-seen address, mark lost. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MapItJobsTest.AddressService.class)
public class MapItJobsTest {
    static final String ID = "0A0B0C0D0E24";
    /**
     * The tag's saved place; userAt places the phone at latitude offsets from it.
     */
    static final double LAT = 51.5007, LNG = -0.1246;
    final Application app = RuntimeEnvironment.getApplication();
    LupoDevice xupo;
    /**
     * Set by openMap's ready callback; marker and the polyline checks read it, and it still refers
     * to the first map after the activity is destroyed.
     */
    GoogleMap map;
    ActivityController<MapViewActivity> controller;

    /** The address service the app's Geocoder asks: answers with the addresses a test sets. */
    @Implements(Geocoder.class)
    public static class AddressService {
        /**
         * Static so a test can set it before the activity does its lookup; setup resets it to an
         * empty list, which the app treats as no address found.
         */
        static List<Address> found = new ArrayList<>();

        /**
         * Returns found whatever the coordinates or maxResults.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return found;
        }
    }

    /** The directions server answering with a route of two steps: a walk to a stop, then a ride on to the tag. */
    @Implements(GoogleDirection.class)
    public static class TwoStepRoute {
        /**
         * The request being executed; its origin and destination are read from its fields by
         * reflection.
         */
        @RealObject GoogleDirection request;

        @Implementation
        protected void execute(DirectionCallback callback) {
            LatLng from = ReflectionHelpers.getField(request, "origin"), to = ReflectionHelpers.getField(request, "destination");
            // The stop shares the tag's latitude and lies 0.001 degrees east of the user's
            // longitude, giving a walking step followed by a transit step, which the app draws as
            // two polylines.
            LatLng stop = new LatLng(to.latitude, from.longitude + 0.001);
            callback.onDirectionSuccess(new Direction("OK", Collections.singletonList(new Route(Collections.singletonList(new Leg(
                    Arrays.asList(new Step(from, stop, Step.WALKING), new Step(stop, to, Step.TRANSIT))))))), "");
        }
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** A signed-in user's saved tag, seen last at LAT/LNG as the service saves it when the tag drops. */
    @Before public void savedTagWithItsLocation() {
        SdkHost.prepare(app);
        // sdkReady is static and kept between tests, so it is cleared before initSdk.
        ReflectionHelpers.setStaticField(SplashActivity.class, "sdkReady", false);
        SplashActivity.initSdk();
        idle(0);
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("ann@mail.example", "secret1");
        FirebaseAuth.getInstance().signInWithEmailAndPassword("ann@mail.example", "secret1");
        new FakeXupoTag("AA:00:00:00:00:24", ID, 0x14).inRange();
        // Takes whatever device the scan reports; only the fake created above is expected.
        LupoManager.getInstance().startScan(new ScanListener() {
            @Override public void onDeviceFound(LupoDevice device) { xupo = device; }
            @Override public void onScanStopped() { }
        });
        idle(0);
        LupoManager.getInstance().stopScan();
        LocalSettings.saveSettings(ID, "Keys", "blue", 0, true, true, true);
        LupoManager.getInstance().addDevice(xupo);
        // The time is in seconds: mapShowsTheTagAndTheUserAndTheWayBetween expects 1500000000L to
        // be shown as the date of 1500000000000 ms.
        LocalSettings.saveCoordinates(ID, LAT, LNG, 1500000000L);
        LocalSettings.setLocationSaved(ID, true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // GPS is enabled so that locations simulated by userAt reach the activity.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Reset for every test: found to no address, and CurrentXupoHolder to no tag, which
        // aMissingTagReturnsHome relies on.
        AddressService.found = new ArrayList<>();
        CurrentXupoHolder.setXupo(null);
    }

    static Address address(String line, String city) {
        Address address = new Address(Locale.UK);
        address.setAddressLine(0, line);
        address.setLocality(city);
        return address;
    }

    /** Opens Map It for the tag as home does and takes the map once it is ready. */
    MapViewActivity openMap(Intent open) {
        // setup runs the activity from create through resume, and idle(0) runs its posted work;
        // the second idle delivers getMapAsync's callback so that map is set before this method
        // returns.
        controller = Robolectric.buildActivity(MapViewActivity.class, open).setup();
        MapViewActivity activity = controller.get();
        idle(0);
        ((MapFragment) activity.getFragmentManager().findFragmentById(R.id.mapFragment)).getMapAsync(new OnMapReadyCallback() {
            @Override public void onMapReady(GoogleMap googleMap) { map = googleMap; }
        });
        idle(0);
        return activity;
    }

    MapViewActivity openMap() {
        // Opening with no intent means the activity finds the tag only through the holder.
        CurrentXupoHolder.setXupo(xupo);
        return openMap(null);
    }

    /** The user's phone reports a location dLat degrees north of the tag's saved place. */
    void userAt(double dLat) {
        // One degree of latitude is about 111 km, so 0.009 puts the phone about 1 km away, beyond
        // the 30 m check, and 0.00018 about 20 m away, within it. Time and elapsed realtime are
        // set to now, and idle(1000) lets the listeners handle the fix.
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(LAT + dLat);
        location.setLongitude(LNG);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle(1000);
    }

    /**
     * Finds a marker by its title, such as Keys or Me; returns null if the map has none.
     */
    Marker marker(String title) {
        for (Marker marker : map.getMarkers()) {
            if (title.equals(marker.getTitle())) return marker;
        }
        return null;
    }

    String text(MapViewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Reads path/ID once and returns the keys of records that have a child field equal to value,
     * for example locationHistory records where lost is true. idle(0) lets the listener fire
     * before the list is returned; if it has not fired, the list is empty.
     */
    List<Object> records(String path, String field, Object value) {
        final List<Object> matching = new ArrayList<>();
        FirebaseDatabase.getInstance().getReference(path).child(ID).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override public void onDataChange(DataSnapshot snapshot) {
                for (DataSnapshot record : snapshot.getChildren()) {
                    for (DataSnapshot data : record.getChildren()) {
                        if (data.getKey().equals(field) && value.equals(data.getValue())) matching.add(record.getKey());
                    }
                }
            }
            @Override public void onCancelled(DatabaseError error) { }
        });
        idle(0);
        return matching;
    }

    @Test public void mapShowsTheTagAndTheUserAndTheWayBetween() {
        // home.openMapView starts the map intent, which openMap then launches.
        LocalSettings.saveLastSeen(ID, "Near High Street ", "London", 1500000000L);
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        idle(0);
        home.openMapView();
        MapViewActivity activity = openMap(shadowOf(home).getNextStartedActivity());
        // At about 1 km the app warns that the tag is more than 30 m away and draws one line whose
        // second point is the tag.
        userAt(0.009);

        assertEquals(LAT, marker("Keys").getPosition().latitude, 0);
        assertFalse(map.getCircles().isEmpty());
        assertEquals(LAT + 0.009, marker("Me").getPosition().latitude, 0);
        assertTrue(ShadowToast.showedToast("Xupo is further than 30m away."));
        assertEquals(1, map.getPolylines().size());
        assertEquals(LAT, map.getPolylines().get(0).getPoints().get(1).latitude, 0);
        assertEquals("Near High Street ", text(activity, R.id.txtLastSeenAddressL1));
        assertEquals("London", text(activity, R.id.txtLastSeenAddressL2));
        // The default date-time format of the saved seconds multiplied by 1000.
        assertEquals(DateFormat.getDateTimeInstance().format(new Date(1500000000000L)), text(activity, R.id.txtLastSeenTime));

        // Refresh redraws without adding anything: there are still two markers and one line.
        activity.findViewById(R.id.btnRefreshMap).performClick();
        idle(0);
        assertEquals(2, map.getMarkers().size());
        assertEquals(1, map.getPolylines().size());
    }

    @Test public void withinThirtyMetresNoDirectionsAreDrawn() {
        openMap();
        // About 20 m away: a within-30 m toast shows, with no Me marker and no lines.
        userAt(0.00018);
        assertTrue(ShadowToast.showedToast("Xupo is within 30m!"));
        assertNull(marker("Me"));
        assertTrue(map.getPolylines().isEmpty());
    }

    @Test public void anAddressNotSavedIsLookedUpAndSavedNearItsStreet() {
        // The looked-up 12 High Street is stored and shown as Near High Street, with the number
        // dropped and a trailing space, and London on the second line.
        AddressService.found = Collections.singletonList(address("12 High Street", "London"));
        MapViewActivity activity = openMap();
        idle(1000);
        assertEquals("Near High Street ", LocalSettings.loadAddress(ID));
        assertEquals("Near High Street ", text(activity, R.id.txtLastSeenAddressL1));
        assertEquals("London", text(activity, R.id.txtLastSeenAddressL2));
    }

    @Test public void anAddressTheLookupCannotFindShowsNotFound() {
        // The empty list from setup means no address was found, so the not-found text shows and
        // nothing is saved.
        MapViewActivity activity = openMap();
        idle(1000);
        assertEquals(activity.getString(R.string.address_not_found), text(activity, R.id.txtLastSeenAddressL1));
        assertEquals("", LocalSettings.loadAddress(ID));
    }

    @Test public void withoutNetworkTheAlertShowsAndRefreshAsksForIt() {
        // With no active network, opening shows the location alert, and refresh asks for an
        // internet connection instead of loading.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MapViewActivity activity = openMap();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().startsWith("Location could not be found"));
        activity.findViewById(R.id.btnRefreshMap).performClick();
        assertEquals("Internet connection required.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void markLostSavesOneLostRecordAndEvent() {
        MapViewActivity activity = openMap();
        // Marks the tag lost twice, confirming each time; only one lost record and one MARKED LOST
        // event are saved, and the second try shows a toast saying it was already marked.
        for (int time = 0; time < 2; time++) {
            activity.findViewById(R.id.btnLost).performClick();
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            idle(0);
        }
        assertTrue(LocalSettings.isLost(ID));
        assertEquals(1, records("locationHistory", "lost", true).size());
        assertEquals(1, records("eventRecords", "event", "MARKED LOST").size());
        assertEquals("Xupo has already been marked as lost.", ShadowToast.getTextOfLatestToast());
    }

    @Test public void aTagWithNoSavedLocationShowsTheWarning() {
        // With no saved location, opening the map shows the inaccuracy warning.
        LocalSettings.setLocationSaved(ID, false);
        openMap();
        AlertDialog alert = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(alert).getMessage().toString().contains("currently saved location may be inaccurate"));
    }

    @Test public void aMissingTagReturnsHome() {
        // With no intent and nothing in CurrentXupoHolder, the activity finishes, returns to home
        // and shows a toast.
        MapViewActivity activity = Robolectric.buildActivity(MapViewActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(HomeActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(ShadowToast.showedToast("Xupo not found, please try again."));
    }

    @Test public void refreshOnceTheNetworkIsBackLoadsTheMapAndStays() {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The default network is kept so it can be restored after opening offline.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MapViewActivity activity = openMap();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        activity.findViewById(R.id.btnRefreshMap).performClick();
        idle(1000);
        assertFalse(activity.isFinishing());
        assertEquals(LAT, marker("Keys").getPosition().latitude, 0);
    }

    @Test public void locationGrantedAtThePromptShowsTheUser() {
        // With location denied, the activity asks for it with request code 1; a granted result for
        // that code starts showing the user's position.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MapViewActivity activity = openMap();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, new int[] {PackageManager.PERMISSION_GRANTED});
        userAt(0.009);
        assertEquals(LAT + 0.009, marker("Me").getPosition().latitude, 0);
    }

    @Test public void aMapScreenClosedOtherwiseTakesNoMoreLocations() {
        openMap();
        idle(1000);
        // After destroy, a new location must not add a Me marker to the map captured earlier.
        controller.pause().stop().destroy();
        userAt(0.009);
        assertNull(marker("Me"));
    }

    @Test @Config(shadows = TwoStepRoute.class, instrumentedPackages = "com.akexorcist.googledirection")
    public void aNewRouteReplacesEveryLineOfTheLastOne() {
        // GoogleDirection is library code, so its package is instrumented for the TwoStepRoute
        // shadow to take effect; each route draws two lines, and a refresh replaces both rather
        // than adding two more.
        MapViewActivity activity = openMap();
        userAt(0.009);
        assertEquals(2, map.getPolylines().size());
        activity.findViewById(R.id.btnRefreshMap).performClick();
        idle(0);
        assertEquals(2, map.getPolylines().size());
    }
}
