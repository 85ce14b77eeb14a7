/*
 * Lets the user edit the wallpaper's settings and pushes each edit into the running wallpaper. The
 * preference xml is inflated, and the activity listens to the default shared preferences while it
 * exists. onSharedPreferenceChanged copies the changed key into MyWallpaperService or into this
 * class's two static flags. Four rows are handled by hand in onPreferenceTreeClick; the picture
 * row starts a chooser whose answer arrives in onActivityResult, is decoded near screen size and
 * handed to the service. Both decode helpers read the bounds first and then decode again with the
 * sample size from calculateInSampleSize.
 */
package lorlezo.matrix.wallpaper.live;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;

import lorlezo.Advertise.GoogleAdvertise;
import lorlezo.Advertise.GooglePlayOpener;

/**
 * The wallpaper's settings screen. Every setting is saved in the default shared preferences under
 * the key that MyWallpaperService.loadConfig() reads, and reaches the running wallpaper at once.
 */
public class MyPreferencesActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Static so that code outside this activity can read them without an instance. The listener
	 * and reset write them, and their starting values match the defaults used for missing keys.
	 */
	public static boolean PREFS_DYNAMICALLY_SYMBOLS_CHANGING = true;
	public static int PREFS_SYMBOLS_TYPE = 0;

	private static final int PICK_IMAGE_REQUEST = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// Registered here and removed in onDestroy, so edits reach the wallpaper only while this
		// screen exists.
		PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
		GoogleAdvertise.showInterstitial(this);
	}

	@Override
	protected void onDestroy() {
		PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		// List preferences save strings, so the colour and symbol-type values go through
		// Integer.valueOf. The default passed to each getter is the value used when the key is
		// absent, and threeDEnabled picks 4 depth layers when on and 1 when off. Keys not named
		// here, such as "URI", change nothing.
		if ("numberOfFallingStrings1".equals(key))
			MyWallpaperService.MaxFallingStrings = sp.getInt(key, 50);
		else if ("refreshTimeSlider".equals(key))
			MyWallpaperService.RefreshTime = sp.getInt(key, 30);
		else if ("textSize".equals(key))
			MyWallpaperService.SetTextSizeScale(sp.getInt(key, 40));
		else if ("backgroundColorPref2".equals(key))
			MyWallpaperService.SetBackgroundColor(Integer.valueOf(sp.getString(key, "0")));
		else if ("textColor2".equals(key))
			MyWallpaperService.SetTextColor(Integer.valueOf(sp.getString(key, "3")));
		else if ("firstSymbolColor2".equals(key))
			MyWallpaperService.SetFirstSymbolColor(Integer.valueOf(sp.getString(key, "1")));
		else if ("threeDEnabled".equals(key))
			MyWallpaperService.Set3dDepth(sp.getBoolean(key, true) ? 4 : 1);
		else if ("gradientEnabled".equals(key))
			MyWallpaperService.GradientEnabled = sp.getBoolean(key, true);
		else if ("sideAppearing".equals(key))
			MyWallpaperService.SideAppearanceEnabled = sp.getBoolean(key, true);
		else if ("backgroundImageEnabled".equals(key))
			MyWallpaperService.SetBackgroundEnabled(sp.getBoolean(key, true));
		else if ("dynamicallySymbolsChanging".equals(key))
			PREFS_DYNAMICALLY_SYMBOLS_CHANGING = sp.getBoolean(key, true);
		else if ("SymbolsType".equals(key))
			PREFS_SYMBOLS_TYPE = Integer.valueOf(sp.getString(key, "0"));
	}

	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		String key = preference.getKey();
		if ("pickBackgroundImage".equals(key)) {
			// Any app offering images can answer, and the picked URI comes back through
			// onActivityResult under PICK_IMAGE_REQUEST.
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, PICK_IMAGE_REQUEST);
		} else if ("resetToDefaults".equals(key)) {
			// commit writes synchronously, so the saved values are gone before the list is rebuilt
			// from the xml below and shows the xml defaults. Clearing also drops the saved "URI".
			PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
			// Set by hand to the values the listener gives for absent keys.
			PREFS_DYNAMICALLY_SYMBOLS_CHANGING = true;
			PREFS_SYMBOLS_TYPE = 0;
			// The reset test checks that the service comes back to 50 strings, depth 4 and text
			// size 40, and draws the placeholder background again.
			MyWallpaperService.SetToDefault();
			// The shown preferences are built again so that they show the defaults.
			preferenceScreen.removeAll();
			addPreferencesFromResource(R.xml.preferences);
		} else if ("rateThisWallpaper".equals(key)) {
			GooglePlayOpener.openMarketOrWeb(this, GooglePlayOpener.MATRIX_LWP);
		} else if ("recommendedWallpaper".equals(key)) {
			GooglePlayOpener.openMarketOrWeb(this, GooglePlayOpener.DB_LWP);
		} else {
			// Switches, lists and sliders keep the standard handling. Returning true above keeps
			// that handling from running for the four rows handled here.
			return super.onPreferenceTreeClick(preferenceScreen, preference);
		}
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled chooser, another request code, or an answer without a URI leaves the
		// background as it is.
		if (requestCode != PICK_IMAGE_REQUEST || resultCode != RESULT_OK || data == null || data.getData() == null)
			return;

		Uri uri = data.getData();
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		// Decoding near screen size keeps a large picture from being loaded at full size. A null
		// result, from an unreadable or undecodable picture, changes nothing.
		Bitmap bitmap = decodeSampledBitmapFromGalery(uri, getContentResolver(), metrics.widthPixels, metrics.heightPixels);
		if (bitmap != null)
			MyWallpaperService.SetBitmapBackground(bitmap, uri);
	}

	/**
	 * Decodes the picture behind uri, sampled down to about reqWidth x reqHeight, or gives null when
	 * it can't be read.
	 */
	public static Bitmap decodeSampledBitmapFromGalery(Uri uri, ContentResolver contentResolver, int reqWidth, int reqHeight) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass fills outWidth and outHeight without allocating pixels. It consumes
			// the stream, so the URI is opened a second time for the real decode.
			options.inJustDecodeBounds = true;
			try (InputStream in = contentResolver.openInputStream(uri)) {
				BitmapFactory.decodeStream(in, null, options);
			}
			options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
			options.inJustDecodeBounds = false;
			try (InputStream in = contentResolver.openInputStream(uri)) {
				return BitmapFactory.decodeStream(in, null, options);
			}
		} catch (IOException | SecurityException e) {
			return null;
		}
	}

	/**
	 * Decodes the drawable resId, sampled down to about reqWidth x reqHeight, or gives null when it
	 * can't be decoded.
	 */
	public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, resId, options);
		options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeResource(res, resId, options);
	}

	/**
	 * The largest power of two that keeps both sides of the sampled picture at least as large as
	 * requested (and at least 1).
	 */
	private static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		// Halves the picture until one more halving would drop a side below its request. For
		// example, 4000x3000 requested at 480x800 gives 2, since 3000/4 = 750 < 800. Math.max(...,
		// 1) keeps zero or negative requests from looping on, and failed bounds of -1 give 1.
		int inSampleSize = 1;
		while (options.outWidth / (inSampleSize * 2) >= Math.max(reqWidth, 1)
				&& options.outHeight / (inSampleSize * 2) >= Math.max(reqHeight, 1))
			inSampleSize *= 2;
		return inSampleSize;
	}
}
