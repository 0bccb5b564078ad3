// Stand-in for Smart Location Library (io.nlopez.smartlocation), which no registry serves:
// the listener that receives a location fix.
package io.nlopez.smartlocation;

import android.location.Location;

public interface OnLocationUpdatedListener {
    void onLocationUpdated(Location location);
}
