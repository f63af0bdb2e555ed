/*
 * Shows a map for the Xupo held by CurrentXupoHolder. It draws a pin with a 40 m circle at the
 * Xupo's saved coordinates from LocalSettings, a "Me" marker at the user's fused location, and a
 * transit route between the two when they are more than 0.03 km apart. onCreate reads the device
 * and wires the buttons, then asks for the map only when the network and Play Services are both
 * available. onMapReady stores the map, connects a GoogleApiClient and schedules refreshMap one
 * second later; onConnected then requests location updates, which arrive at onLocationChanged. The
 * markers, circle, polylines, saved coordinates and the two flags are shared by these paths, and
 * returnToHome leaves the screen by clearing the holder, disconnecting, opening HomeActivity and
 * finishing.
 */
package com.calratra.xupo_android_app.home;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.akexorcist.googledirection.DirectionCallback;
import com.akexorcist.googledirection.GoogleDirection;
import com.akexorcist.googledirection.model.Direction;
import com.akexorcist.googledirection.model.Leg;
import com.akexorcist.googledirection.model.Route;
import com.akexorcist.googledirection.model.Step;
import com.akexorcist.googledirection.util.DirectionConverter;
import com.calratra.xupo_android_app.CurrentXupoHolder;
import com.calratra.xupo_android_app.LocalSettings;
import com.calratra.xupo_android_app.NetworkUtils;
import com.calratra.xupo_android_app.R;
import com.calratra.xupo_android_app.logger.EventRecord;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.firebase.perf.metrics.AppStartTrace;
import com.calroren.sdk.LupoDevice;
import logging.core.AppLogger;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Displays a map with a marker for the user and one for the Xupo, with directions between them
 * when they are further apart, to help the user move closer to their Xupo.
 * <p>
 * It is also used to display the last known address (and time seen at that location) of the Xupo.
 */
public class MapViewActivity extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener, OnMapReadyCallback {

    /**
     * Device taken from CurrentXupoHolder in onCreate; used for its id and passed to
     * XupoDataManager when marking it lost.
     */
    private LupoDevice xupo;
    /**
     * Key for every LocalSettings lookup here (colour, coordinates, name, address, time, lost
     * state); stays null when the holder had no device.
     */
    private String xupoId;

    /**
     * Each marker is replaced rather than moved: the update methods remove the old one before
     * adding a new one. Both are null until first plotted, which refreshMap, the refresh button
     * and requestDirections check.
     */
    private Marker userMarker, xupoMarker;
    /**
     * Kept so drawAccuracyCircle can remove the previous circle before drawing the next, leaving
     * one circle on the map.
     */
    private Circle accuracyCircle;
    /**
     * Polylines from the last successful directions response; requestDirections removes and clears
     * them first, so routes never pile up.
     */
    private final List<Polyline> directionsPolylines = new ArrayList<>();

    /**
     * Xupo coordinates as last read from LocalSettings by updateXupoMarker or onLocationChanged;
     * refreshMap measures the user marker against them.
     */
    private double savedLatitude, savedLongitude;

    /**
     * Limits the two distance toasts in onLocationChanged to one per screen, whichever branch runs
     * first.
     */
    private boolean distanceAlertShown;

    /**
     * Once true, later marker updates leave the camera where the user has panned it.
     */
    private boolean initialCameraMoved;

    private ImageView xupoImage;
    private TextView addressLine1View, addressLine2View, lastSeenTimeView;

    /**
     * Null until onMapReady; refreshMap uses that null to decide whether to request the map again.
     */
    private GoogleMap map;
    /**
     * Built only in onMapReady, hence the null checks in onDestroy, returnToHome and
     * onRequestPermissionsResult.
     */
    private GoogleApiClient googleApiClient;

    /**
     * Created while the activity is constructed on the main thread, so the delayed refresh posted
     * in onMapReady runs where views and the map can be changed.
     */
    private final Handler handler = new Handler();

    @Override
    protected void onResume() {
        // Reports the resume time for this activity to the Firebase Performance start trace before
        // the normal lifecycle call.
        AppStartTrace.setLauncherActivityOnResumeTime("com.calratra.xupo_android_app.home.MapViewActivity");
        super.onResume();
    }

    @Override
    protected void onStart() {
        // Same start-trace reporting as onResume, for the start step.
        AppStartTrace.setLauncherActivityOnStartTime("com.calratra.xupo_android_app.home.MapViewActivity");
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        // returnToHome disconnects too. This covers an activity destroyed otherwise, e.g. on
        // rotation.
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        /* Trace for Firebase performance */
        AppStartTrace.setLauncherActivityOnCreateTime("com.calratra.xupo_android_app.home.MapViewActivity");
        super.onCreate(savedInstanceState);

        // Set variables to default.
        initialCameraMoved = false;
        distanceAlertShown = false;

        setContentView(R.layout.activity_map_view);

        // May be null when no device was selected; the try block below catches the resulting
        // NullPointerException.
        xupo = CurrentXupoHolder.getXupo();

        // ID used to reference the Xupo in LocalSettings. Exceptions thrown if Xupo is null.
        try {
            // An empty holder throws here, and the catch logs it, shows a toast and sends the user
            // home.
            xupoId = xupo.getDeviceId();
        } catch (NullPointerException e) {
            AppLogger.error("home.MapViewActivity: Xupo is null! Error: " + e.getMessage());
            showToast("Xupo not found, please try again.");
            returnToHome();
        }

        // Counts each opening of this map screen in LocalSettings.
        LocalSettings.incrementMapItCounter();

        // Load and cast custom action bar.
        Toolbar toolbar = findViewById(R.id.mapView_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // Clears the default title; the null check covers an activity without an action bar.
            getSupportActionBar().setTitle((CharSequence) null);
        }

        ImageView btnReturn = findViewById(R.id.btnReturnFromMap);
        btnReturn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnToHome();
            }
        });

        // Manually refresh the map.
        ImageView btnRefresh = findViewById(R.id.btnRefreshMap);
        btnRefresh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Recentres on the pin after every press, unlike the one-time move in
                // updateXupoMarker; nothing moves while the marker is still null.
                refreshMap();
                if (xupoMarker != null)
                    moveCamera(xupoMarker.getPosition().latitude, xupoMarker.getPosition().longitude);
            }
        });

        // Alert user to lost Xupo's.
        ImageView btnLost = findViewById(R.id.btnLost);
        btnLost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder lostAlert = new AlertDialog.Builder(MapViewActivity.this, R.style.alertDialog);
                lostAlert.setMessage("Would you like to mark this Xupo as lost?").setCancelable(true)
                        .setPositiveButton("Set Lost", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // Only a Xupo not yet lost gets its location saved and a MARKED
                                // LOST event recorded, so repeated presses add no duplicate
                                // records.
                                if (!LocalSettings.isLost(xupoId)) {
                                    XupoDataManager.saveLostLocation(xupo);
                                    XupoDataManager.saveEvent(new EventRecord(xupo.getDeviceId(), "MARKED LOST"));
                                } else {
                                    showToast("Xupo has already been marked as lost.");
                                }
                            }
                        });
                AlertDialog alertLost = lostAlert.create();
                alertLost.show();
            }
        });

        xupoImage = findViewById(R.id.imgMapXupo);
        // Must come after xupoImage is found, since updateXupoImage sets its resource.
        updateXupoImage();

        addressLine1View = findViewById(R.id.txtLastSeenAddressL1);
        addressLine2View = findViewById(R.id.txtLastSeenAddressL2);
        lastSeenTimeView = findViewById(R.id.txtLastSeenTime);

        /* Display an alert to inform user of location issues if no connection */
        if (NetworkUtils.isNetworkConnected()) {
            // checkPlayServices shows its own dialog or leaves the screen when it returns false,
            // so the map is requested only when it succeeds.
            if (checkPlayServices()) {
                initMap(); // Display location on map.
            }
        } else {
            // Offline path: the dialog cannot be cancelled, so Close is the only way out, and it
            // fills the address views from what was saved before.
            AlertDialog.Builder locationAlert = new AlertDialog.Builder(this, R.style.alertDialog);
            locationAlert.setMessage("Location could not be found, please use refresh button or check your internet connection.").setCancelable(false)
                    .setPositiveButton("Close", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            updateAddressDisplay(); // Address may be loaded from last connection.
                        }
                    });
            AlertDialog alertLocation = locationAlert.create();
            alertLocation.show();
        }

        // Alert user to any location permission issues.
        if (!LocalSettings.isLocationSaved(xupoId)) {
            // Shown whenever no location is saved for this device; the lost toast below appears
            // only when a location is saved.
            AlertDialog.Builder locationIssueAlert = new AlertDialog.Builder(this, R.style.alertDialog);
            locationIssueAlert
                    .setMessage("Location permissions or Internet access was not available during a " +
                            "previous connection, currently saved location may be inaccurate.")
                    .setCancelable(true);
            AlertDialog alertLocationIssue = locationIssueAlert.create();
            alertLocationIssue.show();
        } else if (LocalSettings.isLost(xupoId)) {
            showToast("This Xupo has been marked as lost!");
        }
    }

    @Override
    public void onBackPressed() {
        // Default back handling runs first; returnToHome then clears the held Xupo, disconnects
        // and brings up HomeActivity.
        super.onBackPressed();
        returnToHome();
    }

    private void showToast(String message) {
        Toast.makeText(MapViewActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    private void initMap() {
        // getMapAsync hands the map to onMapReady on this activity.
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.mapFragment);
        mapFragment.getMapAsync(this);
    }

    private void returnToHome() {
        // Cleared so no later screen takes this device as the current one.
        CurrentXupoHolder.setXupo(null);
        if (googleApiClient != null) {
            googleApiClient.disconnect();
        }
        Intent homeIntent = new Intent(this, HomeActivity.class);
        // SINGLE_TOP reuses HomeActivity when it already sits at the top of the task instead of
        // stacking another copy.
        homeIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(homeIntent);
        distanceAlertShown = false; //reset and reuse
        finish();
    }

    private void moveCamera(double lat, double lng) {
        // Zoom level 15 is used both for the first centring and for the refresh button.
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 15);
        map.moveCamera(update);
    }

    private void refreshMap() {
        if (NetworkUtils.isNetworkConnected()) {
            AppLogger.info("home.MapViewActivity: Refreshing map.");
            // getMapAsync is only called while map is null. map stays null until onMapReady, so a
            // refresh before then can request it again, and leaves the marker to onMapReady's
            // refresh.
            if (checkPlayServices() && map == null) {
                initMap();
            }

            // Re-reads the saved coordinates, which also updates savedLatitude and savedLongitude
            // for the distance check below.
            if (map != null) updateXupoMarker();
            // 0.03 km is 30 m, the same threshold as onLocationChanged. With the user marker 0.05
            // km from the saved point a route is requested; at 0.02 km none is, and any earlier
            // polylines stay.
            if (userMarker != null && distanceKm(userMarker.getPosition().latitude, userMarker.getPosition().longitude, savedLatitude, savedLongitude) > 0.03) {
                try {
                    requestDirections();
                } catch (OutOfMemoryError error) {
                    showToast("Not enough memory to display directions.");
                    AppLogger.error("home.MapViewActivity:  Failed to request directions, out of memory. Error: " + error.getMessage());
                }
            }
        } else {
            showToast("Internet connection required.");
        }
        // Runs on both branches, so an offline refresh still shows the saved address.
        updateAddressDisplay();
    }

    private boolean checkPlayServices() {
        GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result == ConnectionResult.SUCCESS) {
            return true;
        } else {
            // A user-resolvable error shows the Play Services dialog with request code 0 and keeps
            // the screen open; any other error leaves it. Both return false.
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, 0).show();
            } else {
                showToast("Could not connect to Play Services.");
                AppLogger.error("home.MapViewActivity: Could not connect to Play Services.");
                returnToHome();
            }
            return false;
        }
    }

    /**
     * Show the Xupo image matching its saved colour.
     */
    private void updateXupoImage() {
        try {
            // A null colour makes this String switch throw NullPointerException, which the catch
            // below handles; any unrecognised colour shows the black image.
            switch (LocalSettings.loadColour(xupoId)) {
                case "blue":
                    xupoImage.setImageResource(R.mipmap.img_xupo_blue_4);
                    break;
                case "orange":
                    xupoImage.setImageResource(R.mipmap.img_xupo_orange_4);
                    break;
                case "green":
                    xupoImage.setImageResource(R.mipmap.img_xupo_green_4);
                    break;
                default:
                    xupoImage.setImageResource(R.mipmap.img_xupo_black_4);
                    break;
            }
        } catch (NullPointerException e) {
            AppLogger.error("home.MapViewActivity: Xupo is null! Error: " + e.getMessage());
            showToast("Xupo not found, please try again.");
            returnToHome();
        }
    }

    /**
     * Updates the marker for the user's location on the map.
     */
    private void updateUserMarker(Location location) {
        if (userMarker != null) {
            // Removing first keeps a single "Me" marker on the map.
            userMarker.remove();
        }

        // location must be non-null; onLocationChanged checks this before calling.
        LatLng currentLocation = new LatLng(location.getLatitude(), location.getLongitude());
        MarkerOptions userMarkerOptions = new MarkerOptions()
                .title("Me").snippet("My Location").position(currentLocation);
        userMarker = map.addMarker(userMarkerOptions);
    }

    /**
     * Obtain the latest location (from LocalSettings) of the Xupo and plot a marker on the
     * map.
     */
    private void updateXupoMarker() {
        // These fields also feed refreshMap's distance check against the user marker.
        savedLatitude = LocalSettings.loadLat(xupoId);
        savedLongitude = LocalSettings.loadLng(xupoId);
        LatLng xupoLocation = new LatLng(savedLatitude, savedLongitude);

        if (xupoMarker != null) {
            xupoMarker.remove();
        }

        MarkerOptions xupoMarkerOptions = new MarkerOptions()
                .title(LocalSettings.loadName(xupoId)).snippet("Xupo Location")
                .icon(BitmapDescriptorFactory.fromBitmap(createPinIcon())).position(xupoLocation);
        try {
            // A NullPointerException from adding the marker or drawing its circle is logged and
            // sends the user home.
            xupoMarker = map.addMarker(xupoMarkerOptions);
            drawAccuracyCircle();
        } catch (NullPointerException e) {
            AppLogger.error("home.MapViewActivity: XupoMarker Null, Error: " + e.getMessage());
            returnToHome();
        }

        /* Center the camera on the Xupo at the first opening of the map only */
        if (!initialCameraMoved) {
            if (xupoMarker != null) {
                moveCamera(xupoMarker.getPosition().latitude, xupoMarker.getPosition().longitude);
                // Set only after a successful move, so a call that found no marker lets the next
                // call try again.
                initialCameraMoved = true;
            } else {
                AppLogger.error("home.MapViewActivity: Failed to move camera, xupoMarker was null.");
            }
        }
    }

    private void drawAccuracyCircle() {
        // The same colour is used for fill and outline, so the ring blends into the fill.
        int accuracyCircleColour = ContextCompat.getColor(this, R.color.mapCircleBackground);

        CircleOptions circleOptions = new CircleOptions()
                .center(xupoMarker.getPosition())
                .radius(40)
                .fillColor(accuracyCircleColour)
                .strokeColor(accuracyCircleColour)
                .strokeWidth(2);
        // The old circle is removed only once the new options are built, then replaced.
        if (accuracyCircle != null) accuracyCircle.remove();
        accuracyCircle = map.addCircle(circleOptions);
    }

    /**
     * Read the last known address of the Xupo from LocalSettings and display it to the user.
     */
    private void updateAddressDisplay() {
        String loadedAddress = LocalSettings.loadAddress(xupoId);
        String loadedCity = LocalSettings.loadCity(xupoId);
        long loadedLastSeen;
        loadedLastSeen = LocalSettings.loadTime(xupoId);

        // With no saved address and a marker present, a lookup is started, and refreshMap runs
        // once it has saved an address. refreshMap calls this method again at its end.
        if (loadedAddress.isEmpty()) {
            // No saved address yet: resolve it and update the map.
            if (xupoMarker != null) {
                AddressLookup.resolveAddress(xupoId);
            }
            // Reads the address again after the lookup. When it is still empty, the placeholder
            // text shows until a later refresh calls this method again.
            if (!LocalSettings.loadAddress(xupoId).isEmpty()) {
                refreshMap();
            } else {
                addressLine1View.setText(R.string.address_not_found);
                addressLine2View.setText("");
                lastSeenTimeView.setText("");
            }
        } else {
            addressLine1View.setText(loadedAddress);
            addressLine2View.setText(loadedCity);
            // The saved time is in seconds; formatTime turns it into text.
            lastSeenTimeView.setText(formatTime(loadedLastSeen));
        }
    }

    /**
     * Scale a drawn pin bitmap to desired dimensions.
     */
    private Bitmap createPinIcon() {
        try {
            // The pin drawable is found by name at run time and scaled to 65 by 100 pixels without
            // filtering.
            Bitmap pinIcon = BitmapFactory.decodeResource(getResources(),
                    getResources().getIdentifier("icon_location_pin", "drawable", getPackageName()));
            return Bitmap.createScaledBitmap(pinIcon, 65, 100, false);
        } catch (OutOfMemoryError error) {
            AppLogger.error("home.MapViewActivity: Out of memory, returning to menu, Error: " + error.getMessage());
            showToast("Phone out of memory, returning to menu.");
            returnToHome();
        }
        // Reached only after an OutOfMemoryError, once returnToHome has already been called.
        return null;
    }

    /**
     * Convert a time in seconds to a more readable date/time format.
     */
    private String formatTime(long epoch) {
        // Date needs milliseconds, so 90 seconds becomes 90,000.
        epoch = epoch * 1000;
        String result;
        try {
            // Formatted with the device's default locale and time zone; any exception gives "Not
            // seen." instead.
            result = DateFormat.getDateTimeInstance().format(new Date(epoch));
        } catch (Exception e) {
            result = "Not seen.";
        }
        return result;
    }

    /**
     * Get the distance (in kilometres) from two lat/lng points using the Haversine formula.
     */
    private double distanceKm(double lat1, double lng1, double lat2, double lng2) {
        // Mean Earth radius in kilometres, so the result is in kilometres.
        double earthRadius = 6371;//kilometers
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double sindLat = Math.sin(dLat / 2);
        double sindLng = Math.sin(dLng / 2);
        // Haversine term. For two equator points 0.00027 degrees of longitude apart, dLng is
        // 4.7124e-6 rad and a is about 5.55e-12, so c is 4.7124e-6 and the distance is about
        // 0.0300 km, just over the 30 m threshold.
        double a = Math.pow(sindLat, 2) + Math.pow(sindLng, 2)
                * Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2));
        // The atan2 form of the central angle stays accurate for the tiny values of a seen at
        // these distances.
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        return (earthRadius * c);
    }

    /**
     * Request the transit route between the user and the Xupo and draw it as polylines.
     */
    private void requestDirections() {
        // Old routes go before the marker check, so a call without both markers still clears a
        // stale route.
        for (Polyline polyline : directionsPolylines) polyline.remove();
        directionsPolylines.clear();

        if (userMarker != null && xupoMarker != null) {
            LatLng userLatLng = new LatLng(userMarker.getPosition().latitude, userMarker.getPosition().longitude);
            LatLng xupoLatLng = new LatLng(xupoMarker.getPosition().latitude, xupoMarker.getPosition().longitude);

            // The route runs from the user's position to the Xupo's pin, by public transport, with
            // English text and metric units.
            GoogleDirection.withServerKey("YOUR_GOOGLE_DIRECTIONS_API_KEY")
                    .from(userLatLng)
                    .to(xupoLatLng)
                    .transitMode("transit")
                    .language("en-GB")
                    .unit("metric")
                    .execute(new DirectionCallback() {
                        @Override
                        public void onDirectionSuccess(Direction direction, String rawBody) {

                            String googleDirectionStatus;
                            try {
                                // A null response throws here and is treated as NOT_FOUND.
                                googleDirectionStatus = direction.getStatus();
                            } catch (NullPointerException e) {
                                AppLogger.error("home.MapViewActivity: Direction was null, error: " + e.getMessage());
                                googleDirectionStatus = "NOT_FOUND";
                            }

                            if (googleDirectionStatus.equals("OK")) {
                                // Only the first route and its first leg are drawn; with a single
                                // origin and destination and no waypoints the response has one
                                // leg.
                                Route route = direction.getRouteList().get(0);
                                Leg leg = route.getLegList().get(0);
                                List<Step> stepList = leg.getStepList();
                                // Builds one PolylineOptions per group of steps, drawn at width 5
                                // in the app's orange or width 3 in blue depending on the kind of
                                // step.
                                List<PolylineOptions> polylineOptionList = DirectionConverter.createTransitPolyline(
                                        getApplicationContext(), stepList, 5,
                                        ResourcesCompat.getColor(getResources(), R.color.xupoOrange, getTheme()), 3, Color.BLUE);

                                for (PolylineOptions polylineOptions : polylineOptionList) {
                                    // directionsPolylines keeps every polyline added, and those
                                    // are what requestDirections removes next time.
                                    directionsPolylines.add(map.addPolyline(polylineOptions));
                                }
                            } else if (googleDirectionStatus.equals("NOT_FOUND")) {
                                AppLogger.error("home.MapViewActivity: Directions not found.");
                            }
                        }

                        @Override
                        public void onDirectionFailure(Throwable t) {
                            AppLogger.error("home.MapViewActivity: Google directions has failed. Error: " + t.getMessage());
                            // The toast shows the raw failure message to the user.
                            showToast("Google Directions has failed: " + t.getMessage());
                        }
                    });
        }
    }

    /**
     * Get Google Play services connection and refresh the map shortly after.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Stored first, because refreshMap and the marker and circle code all draw on this map.
        map = googleMap;
        // This activity receives the connection callbacks, so a successful connect leads to
        // onConnected.
        googleApiClient = new GoogleApiClient.Builder(this)
                .addApi(LocationServices.API)
                .addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) this)
                .addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) this)
                .build();
        googleApiClient.connect();


        // Runs refreshMap on the main thread one second after the map arrives, drawing the Xupo
        // pin before any location update has come in.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshMap();
            }
        }, 1000);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Request code 1 matches the request made in onConnected.
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    AppLogger.info("home.MapViewActivity: ACCESS_FINE_LOCATION permission: Granted");
                    // Request the updates now. A screen whose client is not built yet requests
                    // them in onConnected.
                    if (googleApiClient != null) onConnected(null);
                } else {
                    showToast("Please allow location permissions.");
                    AppLogger.warn("home.MapViewActivity: ACCESS_FINE_LOCATION permission: Denied (Unable to locate on map)");
                }
            }
        }
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        LocationRequest locationRequest = LocationRequest.create();
        // Updates come about every 56 seconds and no more often than every 28 seconds.
        locationRequest.setInterval(56000);
        locationRequest.setFastestInterval(28000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        // Permission is requested only when both fine and coarse are missing; with coarse alone,
        // updates are still requested.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED
                &&
                ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {

            // request for permission to check location.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
            // Updates are not requested on this path. After a grant, onRequestPermissionsResult
            // runs this method again, which requests them.
            return;
        }
        // Updates are delivered to onLocationChanged on this activity until the client
        // disconnects.
        LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        // Failures only show a toast; no retry is made here.
        showToast("Connection Failed!");
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onLocationChanged(Location location) {
        if (location != null) {

            // Read again on every update, so a location saved since the last update is used in the
            // distance check.
            savedLatitude = LocalSettings.loadLat(xupoId);
            savedLongitude = LocalSettings.loadLng(xupoId);

            // Over 0.03 km the user marker is redrawn and a route requested; within it, only the
            // Xupo pin is redrawn.
            if (distanceKm(location.getLatitude(), location.getLongitude(), savedLatitude, savedLongitude) > 0.03) {

                if (userMarker != null) {
                    userMarker.remove();
                }

                updateUserMarker(location);
                // Redraws the pin from saved coordinates and, on the first call, centres the
                // camera on it.
                updateXupoMarker();

                // Shared flag with the near branch, so only the first distance toast of the screen
                // appears.
                if (!distanceAlertShown) {
                    showToast("Xupo is further than 30m away.");
                    distanceAlertShown = true; //one show should suffice
                }

                try {
                    // Each far update asks for a new route, and the old polylines are removed
                    // first.
                    requestDirections();
                } catch (OutOfMemoryError error) {
                    showToast("Not enough memory to display directions.");
                    AppLogger.error("home.MapViewActivity:  Failed to request directions, out of memory. Error: " + error.getMessage());
                }
            } else {
                // On this branch the user marker is not updated, no route is requested, and any
                // polylines already drawn stay.
                updateXupoMarker();

                if (!distanceAlertShown) {
                    showToast("Xupo is within 30m!");
                    distanceAlertShown = true; //one show should suffice
                }
            }
        }
    }
}
