// Stands for GoogleDirection (a directions server, not rebuilt; no network): execute answers from the request
// itself with status "OK" and one route of one leg of one step from origin to destination, delivered to the
// callback on the main thread.
package com.akexorcist.googledirection;

import android.os.Handler;
import android.os.Looper;

import com.akexorcist.googledirection.model.Direction;
import com.akexorcist.googledirection.model.Leg;
import com.akexorcist.googledirection.model.Route;
import com.akexorcist.googledirection.model.Step;
import com.google.android.gms.maps.model.LatLng;

import java.util.Collections;

public class GoogleDirection {

    private LatLng origin, destination;
    private String transitMode;

    /**
     * The server key is ignored in this stub; the library sends it with every request.
     */
    public static GoogleDirection withServerKey(String serverKey) {
        return new GoogleDirection();
    }

    public GoogleDirection from(LatLng origin) {
        this.origin = origin;
        return this;
    }

    public GoogleDirection to(LatLng destination) {
        this.destination = destination;
        return this;
    }

    public GoogleDirection transitMode(String transitMode) {
        this.transitMode = transitMode;
        return this;
    }

    /**
     * Language and unit are ignored here, while the library adds them to the request.
     */
    public GoogleDirection language(String language) {
        return this;
    }

    public GoogleDirection unit(String unit) {
        return this;
    }

    public void execute(final DirectionCallback callback) {
        Step step = new Step(origin, destination, transitMode != null ? Step.TRANSIT : Step.WALKING);
        final Direction direction = new Direction("OK", Collections.singletonList(
                new Route(Collections.singletonList(new Leg(Collections.singletonList(step))))));
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onDirectionSuccess(direction, "{\"status\":\"OK\"}");
            }
        });
    }
}
