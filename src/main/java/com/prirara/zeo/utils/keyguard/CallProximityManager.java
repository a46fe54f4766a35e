/*
 * An otherwise empty class that serves only as the enclosing namespace for the ProximityDirector
 * callback interface.
 */
package com.prirara.zeo.utils.keyguard;

public class CallProximityManager {

    /**
     * A call screen that decides whether the proximity sensor is used and hears when its
     * tracking starts or stops.
     */
    public interface ProximityDirector {

        boolean shouldActivateProximity();

        void onProximityTrackingChanged(boolean isTracking);
    }
}
