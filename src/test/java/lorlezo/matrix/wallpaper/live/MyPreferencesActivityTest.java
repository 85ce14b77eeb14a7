/*
 * Drives the real settings screen beside a running engine and checks that its rows reach the
 * wallpaper. Switches, lists and the slider change MyWallpaperService's statics and the drawn
 * pixels, and the picture row's chooser answer replaces the background. Reset restores the
 * defaults, and the two link rows open whichever viewer the package manager resolves. setUp starts
 * an engine at 480x800 and builds the activity; tearDown destroys that engine's surface. Rows are
 * tapped through the ListView so onPreferenceTreeClick runs as it would on a device.
 */
package lorlezo.matrix.wallpaper.live;

import static lorlezo.matrix.wallpaper.live.MyWallpaperServiceTest.layers;
import static lorlezo.matrix.wallpaper.live.MyWallpaperServiceTest.prefs;
import static lorlezo.matrix.wallpaper.live.MyWallpaperServiceTest.servedPicture;
import static lorlezo.matrix.wallpaper.live.WallpaperHost.drawFrame;
import static lorlezo.matrix.wallpaper.live.WallpaperHost.forgetEngine;
import static lorlezo.matrix.wallpaper.live.WallpaperHost.frames;
import static lorlezo.matrix.wallpaper.live.WallpaperHost.get;
import static lorlezo.matrix.wallpaper.live.WallpaperHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.service.wallpaper.WallpaperService;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.SeekBar;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

/**
 * Native graphics mode gives drawn frames real pixels for getPixel to read.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyPreferencesActivityTest {

	private WallpaperService.Engine engine;
	private MyPreferencesActivity activity;

	@Before
	public void setUp() throws Exception {
		forgetEngine();
		engine = start(480, 800);
		// setup() runs create, start and resume, so the listener is already registered and the
		// interstitial already shown when a test begins.
		activity = Robolectric.buildActivity(MyPreferencesActivity.class).setup().get();
	}

	@After
	public void tearDown() {
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
	}

	/** Taps the preference's row in the settings list. */
	private void click(String key) {
		ListView list = activity.getListView();
		Preference preference = activity.findPreference(key);
		// Rows are matched by identity with the Preference object. performItemClick goes through
		// the list's item click to onPreferenceTreeClick, and idling the main looper runs the work
		// it posts.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (list.getAdapter().getItem(i) == preference) {
				list.performItemClick(null, i, list.getAdapter().getItemId(i));
				shadowOf(Looper.getMainLooper()).idle();
				return;
			}
		// Reached only when the key is not a row of this list.
		fail(key + " is not shown");
	}

	private void addHandler(String link) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		// ACTION_VIEW for that exact URI now resolves, so a started activity can be observed. The
		// package name differs per scheme.
		info.activityInfo.packageName = "handler.of." + Uri.parse(link).getScheme();
		info.activityInfo.name = "Viewer";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)), info);
	}

	// A switch, a list and a slider each reach the running wallpaper.
	@Test
	public void settingsTakeEffectOnTheRunningWallpaper() throws Exception {
		// The switch starts at its default of true, so one click saves false.
		click("backgroundImageEnabled");
		((ListPreference) activity.findPreference("backgroundColorPref2")).setValue("2");
		assertFalse(prefs().getBoolean("backgroundImageEnabled", true));
		assertEquals(Color.RED, drawFrame(engine).getPixel(5, 5));

		Preference textSize = activity.findPreference("textSize");
		// getView with no recycled row inflates and binds a new one, so the SeekBar shows the
		// stored value.
		SeekBar slider = (SeekBar) textSize.getView(null, activity.getListView()).findViewById(R.id.slider);
		// Progress is the value minus min: the default 40 with a min of 15 gives 25.
		assertEquals(40 - 15, slider.getProgress());
		// A DPAD_RIGHT step counts as a user move, so the slider saves the new value and the
		// listener passes it to the service. The assertions show 44 in both places.
		slider.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(44, prefs().getInt("textSize", 0));
		assertEquals(44f, ((List<?>) get(MyWallpaperService.class, "CellSizesList")).get(0));
	}

	@Test
	public void threeDSwitchReachesTheWallpaperThatShowsAfterAPreview() throws Exception {
		prefs().edit().putInt("refreshTimeSlider", 100).commit();
		// Thirty frames let the first engine fill its layers before it is hidden.
		frames(30);
		// Changed in the preview's settings: the wallpaper rebuilds its layers when it shows again.
		engine.onVisibilityChanged(false);
		WallpaperService.Engine preview = start(480, 800);
		// Turns 3D off while the preview is alive, so depth 1 is saved.
		click("threeDEnabled");
		preview.onSurfaceDestroyed(preview.getSurfaceHolder());
		engine.onVisibilityChanged(true);
		frames(5);
		assertEquals(1, layers(engine).size());

		// Changed after the preview is gone: the switch reaches the wallpaper that shows.
		engine.onVisibilityChanged(false);
		preview = start(480, 800);
		preview.onSurfaceDestroyed(preview.getSurfaceHolder());
		engine.onVisibilityChanged(true);
		// Turns 3D back on, and the shown engine rebuilds to four layers within five frames.
		click("threeDEnabled");
		frames(5);
		assertEquals(4, layers(engine).size());
	}

	@Test
	public void everySavedSettingReachesItsStatic() throws Exception {
		// Each changed key fires the listener once on commit. Colour values 4 and 8 give the
		// channel values asserted below, and a textSize of 20 sets CellSize to 20.
		prefs().edit().putInt("numberOfFallingStrings1", 7).putInt("refreshTimeSlider", 60).putInt("textSize", 20)
				.putString("textColor2", "4").putString("firstSymbolColor2", "8").putBoolean("threeDEnabled", false)
				.putBoolean("gradientEnabled", false).putBoolean("sideAppearing", false)
				.putBoolean("dynamicallySymbolsChanging", false).putString("SymbolsType", "3").commit();
		assertEquals(7, MyWallpaperService.MaxFallingStrings);
		assertEquals(60, MyWallpaperService.RefreshTime);
		assertEquals(20, get(MyWallpaperService.class, "CellSize"));
		assertEquals(255, get(MyWallpaperService.class, "_textB"));
		assertEquals(0, get(MyWallpaperService.class, "_textG"));
		assertEquals(0, get(MyWallpaperService.class, "_firstTextB"));
		assertEquals(255, get(MyWallpaperService.class, "_firstTextG"));
		assertEquals(1, get(MyWallpaperService.class, "MatrixDepth"));
		assertFalse(MyWallpaperService.GradientEnabled);
		assertFalse(MyWallpaperService.SideAppearanceEnabled);
		assertFalse(MyPreferencesActivity.PREFS_DYNAMICALLY_SYMBOLS_CHANGING);
		assertEquals(3, MyPreferencesActivity.PREFS_SYMBOLS_TYPE);
	}

	// A picture picked from the gallery becomes the background and its URI is saved.
	@Test
	public void pickedPictureBecomesTheBackground() throws Exception {
		click("pickBackgroundImage");
		// The shadow records activities started for a result instead of launching them.
		ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		assertEquals("image/*", pick.intent.getType());

		Uri picture = servedPicture(0xFFFF8000);
		// receiveResult calls onActivityResult with the chooser's request code and the served URI.
		shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
		assertEquals(picture.toString(), prefs().getString("URI", null));
		assertEquals(0xFFFF8000, drawFrame(engine).getPixel(5, 5));
	}

	@Test
	public void cancelledOrUnreadablePickChangesNothing() throws Exception {
		// Kept so the test can check by identity that neither bad answer replaces the bitmap.
		Bitmap background = MyWallpaperService._backgroundScaledBitmap;
		click("pickBackgroundImage");
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		shadowOf(activity).receiveResult(pick, Activity.RESULT_CANCELED, null);
		// The file does not exist, so the decode gives null and nothing is saved.
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///nowhere/picture.png")));
		assertFalse(prefs().contains("URI"));
		assertSame(background, MyWallpaperService._backgroundScaledBitmap);
		assertEquals(MyWallpaperServiceTest.PLACEHOLDER, drawFrame(engine).getPixel(5, 5));
	}

	// Reset brings the saved settings, the wallpaper and the screen back to the defaults.
	@Test
	public void resetRestoresTheDefaults() throws Exception {
		// Non-default values, including a saved picture, so the reset has something to undo.
		prefs().edit().putInt("numberOfFallingStrings1", 7).putInt("textSize", 20).putString("textColor2", "4")
				.putBoolean("threeDEnabled", false).putString("SymbolsType", "3").putString("URI", servedPicture(Color.RED).toString()).commit();
		click("resetToDefaults");

		// Each getter's default equals the expected value, so these checks pass whether reset
		// removed the key or wrote the default.
		assertEquals(50, prefs().getInt("numberOfFallingStrings1", 50));
		assertEquals(40, prefs().getInt("textSize", 40));
		assertEquals("3", prefs().getString("textColor2", "3"));
		assertTrue(prefs().getBoolean("threeDEnabled", true));
		assertEquals("", prefs().getString("URI", ""));
		assertEquals(50, MyWallpaperService.MaxFallingStrings);
		assertEquals(0, MyPreferencesActivity.PREFS_SYMBOLS_TYPE);
		assertEquals(4, get(MyWallpaperService.class, "MatrixDepth"));
		assertEquals(40f, ((List<?>) get(MyWallpaperService.class, "CellSizesList")).get(0));
		assertEquals(MyWallpaperServiceTest.PLACEHOLDER, drawFrame(engine).getPixel(5, 5));
		// The rebuilt list shows the xml default, not the "4" saved before the reset.
		assertEquals("3", ((ListPreference) activity.findPreference("textColor2")).getValue());
	}

	// Rate and recommended open the market link, else the web link.
	@Test
	public void rateAndRecommendedOpenTheMarketWhenPresent() {
		assertRateAndRecommendedOpen("market://details?id=");
	}

	@Test
	public void rateAndRecommendedOpenTheWebWithoutMarketAndNothingWithoutBrowser() {
		// No handler is registered yet, so nothing starts.
		click("rateThisWallpaper");
		assertNull(shadowOf(activity).getNextStartedActivity());

		// Only https handlers exist now, so the web link is opened.
		assertRateAndRecommendedOpen("https://play.google.com/store/apps/details?id=");
	}

	/**
	 * Registers viewers for both links under one prefix, then checks that each row starts a view
	 * of its own link.
	 */
	private void assertRateAndRecommendedOpen(String linkStart) {
		addHandler(linkStart + "lorlezo.matrix.wallpaper.live");
		addHandler(linkStart + "lorlezo.wallpaper.parallax.dark.blue");
		click("rateThisWallpaper");
		assertEquals(linkStart + "lorlezo.matrix.wallpaper.live", shadowOf(activity).getNextStartedActivity().getDataString());
		click("recommendedWallpaper");
		assertEquals(linkStart + "lorlezo.wallpaper.parallax.dark.blue", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	// The screen shows an interstitial through the ad stand-in.
	@Test
	public void openingTheScreenShowsAnInterstitial() {
		boolean shown = false;
		// The activity was created in setUp, so the log already holds the message if it was
		// written.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InterstitialAd"))
			shown |= item.msg.equals("show interstitial ca-app-pub-0000000000000000/0000000000");
		assertTrue(shown);
	}
}
