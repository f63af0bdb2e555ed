/*
 * Maps animation progress t to 1 - e^(-t/amplitude)·cos(frequency·t), an oscillation around 1 that
 * shrinks as t grows.
 */
package com.calratra.xupo_android_app.home;

import android.view.animation.Interpolator;

/**
 * A damped spring: overshoots and settles back on the end value.
 */
class BounceEffectInterpolator implements Interpolator {

    private final double amplitude;
    private final double frequency;

    /**
     * @param amplitude how slowly the bounce dies away; smaller settles sooner
     * @param frequency how many bounces
     */
    BounceEffectInterpolator(double amplitude, double frequency) {
        this.amplitude = amplitude;
        this.frequency = frequency;
    }

    @Override
    public float getInterpolation(float time) {
        // At time 0 this is 1 - 1 = 0, so the animation begins at its start value; amplitude 0.2
        // and frequency 20 give about 0.997 at time 1.
        return (float) (-1 * Math.pow(Math.E, -time / amplitude) * Math.cos(frequency * time) + 1);
    }
}
