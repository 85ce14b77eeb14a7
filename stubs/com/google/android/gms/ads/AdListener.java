// Stand-in for the ad service's AdListener, which no registry here serves: no ad network runs.
package com.google.android.gms.ads;

public abstract class AdListener {

    /** Called once an ad has loaded. */
    public void onAdLoaded() {
    }
}
