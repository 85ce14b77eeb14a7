/*
 * Opens a store listing for one of two apps, trying the market URI scheme first and falling back
 * to the web page. openMarketOrWeb picks the link pair from the code it is given. Each helper
 * builds an ACTION_VIEW intent for the link, asks the PackageManager whether any activity can
 * handle it, and starts the intent only if one can. The market helper's boolean result decides
 * whether the web fallback runs; the browser helper's result is ignored.
 */
package lorlezo.Advertise;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

public class GooglePlayOpener {
    /**
     * Codes for openMarketOrWeb: MATRIX_LWP selects this app's own listing, and any other byte,
     * DB_LWP included, selects the recommended app.
     */
    public static final byte MATRIX_LWP = 1;
    public static final byte DB_LWP = 2;
    private static final String MARKET_LINK = "market://details?id=lorlezo.matrix.wallpaper.live";
    private static final String WEB_LINK = "https://play.google.com/store/apps/details?id=lorlezo.matrix.wallpaper.live";
    private static final String MARKET_LINK_RECOMMENDED = "market://details?id=lorlezo.wallpaper.parallax.dark.blue";
    private static final String WEB_LINK_RECOMMENDED = "https://play.google.com/store/apps/details?id=lorlezo.wallpaper.parallax.dark.blue";

    public static void openMarketOrWeb (Context cont,byte linkNum) {
        // first try market
        if (!tryToOpenMarket (cont,linkNum == MATRIX_LWP? MARKET_LINK : MARKET_LINK_RECOMMENDED)) {
            // Market not available, try browser
            tryToOpenBrouser(cont,linkNum == MATRIX_LWP? WEB_LINK : WEB_LINK_RECOMMENDED);
        }
    }

    /**
     * Returns true once the intent has been started, and false if the URI is null or nothing
     * resolves it; false is what triggers the browser fallback.
     */
    private static boolean tryToOpenMarket (Context cont,String link) {
        boolean res = true;
        Uri linkUri = Uri.parse(link);
        if (linkUri != null) {
            // check whether market as base is available
            Intent marketIntent = new Intent (Intent.ACTION_VIEW, linkUri);
            PackageManager pm = cont.getPackageManager();
            // Try to list activities that can handle the market link
            List<ResolveInfo> activities = pm.queryIntentActivities(marketIntent, 0);
            // Checking the resolver list first keeps startActivity from throwing
            // ActivityNotFoundException when no app handles the link.
            if (activities.size() > 0) {
                cont.startActivity(marketIntent);
            } else {
                res = false;
            }
        }
        else {
            res = false;
        }
        return res;
    }

    /**
     * Does the same resolve-then-start check as tryToOpenMarket, but for the https link; when
     * nothing can handle it, the call quietly does nothing.
     */
    private static boolean tryToOpenBrouser (Context cont,String link) {
        boolean res = true;
        Uri webUri = Uri.parse(link);
        if (webUri != null) {
            // check whether a browser is available
            Intent webIntent = new Intent (Intent.ACTION_VIEW, webUri);
            PackageManager pm = cont.getPackageManager();
            // Try to list activities that can handle the web link
            List<ResolveInfo> activities = pm.queryIntentActivities(webIntent, 0);
            if (activities.size() > 0) {
                cont.startActivity(webIntent);
            } else {
                res = false;
            }
        }
        else {
            res = false;
        }
        return res;
    }
}
