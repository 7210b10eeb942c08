// Stands in for Google Play services' LocationCallback: receives each batch of fixes.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
