// Stand-in for Smart Location Library (io.nlopez.smartlocation), which no registry serves.
// Only what the app calls: SmartLocation.with(context).location().oneFix().start(listener), done
// with android.location.LocationManager: one update from each enabled provider, the first fix wins.
package io.nlopez.smartlocation;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;
import android.util.Log;

public class SmartLocation {
    private final Context context;

    private SmartLocation(Context context) {
        this.context = context.getApplicationContext();
    }

    public static SmartLocation with(Context context) {
        return new SmartLocation(context);
    }

    public LocationControl location() {
        return new LocationControl(context);
    }

    public static class LocationControl {
        private final Context context;

        LocationControl(Context context) {
            this.context = context;
        }

        /** Stop after the first fix (the only mode the app uses, so start() always does). */
        public LocationControl oneFix() {
            return this;
        }

        public void start(final OnLocationUpdatedListener listener) {
            final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) {
                return;
            }
            LocationListener once = new LocationListener() {
                boolean delivered;

                @Override
                public void onLocationChanged(Location location) {
                    if (!delivered) {
                        delivered = true;
                        listener.onLocationUpdated(location);
                    }
                    manager.removeUpdates(this);
                }
            };
            for (String provider : manager.getProviders(true)) {
                try {
                    manager.requestSingleUpdate(provider, once, Looper.getMainLooper());
                } catch (SecurityException e) {
                    Log.w("SmartLocation", "no location permission: " + e);
                }
            }
        }
    }
}
