/*
 * Stand-in for AMap's location listener (com.amap.api.location.AMapLocationListener), whose SDK no
 * registry serves. Called on the main thread with each result of AMapLocationClient.
 */
package com.amap.api.location;

public interface AMapLocationListener {
    void onLocationChanged(AMapLocation location);
}
