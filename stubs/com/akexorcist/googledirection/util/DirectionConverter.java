// Stands for GoogleDirection's DirectionConverter (not rebuilt): one polyline per step, from its start to its
// end, in the transit style for transit steps and the walking style for the others.
package com.akexorcist.googledirection.util;

import android.content.Context;

import com.akexorcist.googledirection.model.Step;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class DirectionConverter {

    public static List<PolylineOptions> createTransitPolyline(Context context, List<Step> stepList,
                                                              int transitWidth, int transitColor,
                                                              int walkingWidth, int walkingColor) {
        List<PolylineOptions> polylineOptionsList = new ArrayList<>();
        for (Step step : stepList) {
            boolean transit = Step.TRANSIT.equals(step.getTravelMode());
            polylineOptionsList.add(new PolylineOptions()
                    .add(step.getStartLocation(), step.getEndLocation())
                    .width(transit ? transitWidth : walkingWidth)
                    .color(transit ? transitColor : walkingColor));
        }
        return polylineOptionsList;
    }
}
