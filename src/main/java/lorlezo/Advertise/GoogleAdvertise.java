/*
 * Loads an interstitial ad through the Google Mobile Ads SDK and shows it as soon as loading
 * finishes. showInterstitial builds the ad on the application context, attaches a listener and
 * then starts the load. The ad appears later, from the listener callback, not during the call
 * itself.
 */
package lorlezo.Advertise;

import android.app.Activity;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class GoogleAdvertise {

    private static final String INTERSTITIAL_ID = "ca-app-pub-0000000000000000/0000000000";


    public static void showInterstitial(Activity activity){
        try {
            final InterstitialAd interstitial = new InterstitialAd(activity.getApplicationContext());
            // Insert the Ad Unit ID.
            interstitial.setAdUnitId(INTERSTITIAL_ID);

            // The listener is attached before loadAd, so the onAdLoaded callback cannot be missed;
            // the isLoaded check guards show() inside that callback.
            interstitial.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    // Show the interstitial as soon as it is loaded
                    if (interstitial.isLoaded()){
                        interstitial.show();
                    }
                }
            });

            // Create ad request.
            AdRequest adRequest = new AdRequest.Builder().build();

            // Begin loading your interstitial.
            interstitial.loadAd(adRequest);

        }
        catch(NullPointerException exc){
            // A NullPointerException during setup, for example from a null activity, is printed
            // and swallowed, so the caller is never told that no ad will appear.
            exc.printStackTrace();
        }

    }

}
