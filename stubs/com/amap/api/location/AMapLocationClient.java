/*
 * Stand-in for AMap's location client (com.amap.api.location.AMapLocationClient), whose SDK and
 * servers no registry serves. It works over Android's LocationManager: the last known fix of the
 * GPS and network providers, error 12 when neither provider is on (or location permission is
 * missing), error 13 when no fix is known; the address comes from android.location.Geocoder when
 * it answers, "" otherwise. The listener is called on the main thread, once per startLocation()
 * with setOnceLocation(true), else every 2 s until onDestroy().
 */
package com.amap.api.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

public class AMapLocationClient {
    private static final long INTERVAL_MS = 2000;
    /** With "latest", fixes this much older than the newest one are not considered. */
    private static final long LATEST_WINDOW_MS = 3000;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AMapLocationListener listener;
    private AMapLocationClientOption option = new AMapLocationClientOption();
    private boolean started;

    private final Runnable locateTask = new Runnable() {
        @Override
        public void run() {
            AMapLocation result = locate();
            AMapLocationListener l = listener;
            if (l != null) {
                l.onLocationChanged(result);
            }
            if (started && !option.isOnceLocation()) {
                mainHandler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    public AMapLocationClient(Context context) {
        Context app = context.getApplicationContext();
        this.context = app != null ? app : context;
    }

    public void setLocationListener(AMapLocationListener listener) {
        this.listener = listener;
    }

    public void setLocationOption(AMapLocationClientOption option) {
        if (option != null) {
            this.option = option;
        }
    }

    public void startLocation() {
        started = true;
        mainHandler.removeCallbacks(locateTask);
        mainHandler.post(locateTask);
    }

    public void onDestroy() {
        started = false;
        mainHandler.removeCallbacks(locateTask);
        listener = null;
    }

    private AMapLocation locate() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (lm == null) {
            return error(12, "定位服务未开启");
        }
        Location best;
        try {
            String[] providers = {LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
            Location[] fixes = new Location[providers.length];
            boolean anyOn = false;
            for (int i = 0; i < providers.length; i++) {
                if (enabled(lm, providers[i])) {
                    anyOn = true;
                    fixes[i] = lm.getLastKnownLocation(providers[i]);
                }
            }
            if (!anyOn) {
                return error(12, "定位服务未开启");
            }
            best = choose(fixes);
        } catch (SecurityException e) {
            return error(12, "缺少定位权限");
        }
        if (best == null) {
            return error(13, "定位失败，暂无可用的定位结果");
        }
        AMapLocation result = new AMapLocation(best);
        fillAddress(result);
        return result;
    }

    private static boolean enabled(LocationManager lm, String provider) {
        try {
            return lm.isProviderEnabled(provider);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The newest fix; with "latest", the most accurate of the fixes close to the newest. */
    private Location choose(Location[] fixes) {
        Location newest = null;
        for (Location l : fixes) {
            if (l != null && (newest == null || l.getTime() > newest.getTime())) {
                newest = l;
            }
        }
        if (newest == null || !option.isOnceLocationLatest()) {
            return newest;
        }
        Location best = newest;
        for (Location l : fixes) {
            if (l != null && newest.getTime() - l.getTime() <= LATEST_WINDOW_MS
                    && l.hasAccuracy() && (!best.hasAccuracy() || l.getAccuracy() < best.getAccuracy())) {
                best = l;
            }
        }
        return best;
    }

    private void fillAddress(AMapLocation location) {
        if (!Geocoder.isPresent()) {
            return;
        }
        try {
            List<Address> list = new Geocoder(context, Locale.getDefault())
                    .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            if (list != null && !list.isEmpty()) {
                Address a = list.get(0);
                String city = a.getLocality() != null ? a.getLocality() : a.getSubAdminArea();
                location.setAddress(a.getAdminArea(), city, a.getSubLocality(), a.getThoroughfare(),
                        a.getSubThoroughfare());
            }
        } catch (Exception e) {
            // no answer from the geocoder: the address stays empty
        }
    }

    private static AMapLocation error(int code, String info) {
        AMapLocation location = new AMapLocation("");
        location.setError(code, info);
        return location;
    }
}
