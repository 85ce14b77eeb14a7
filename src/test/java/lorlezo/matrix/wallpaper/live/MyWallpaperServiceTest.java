/*
 * Checks MyWallpaperService's engine through WallpaperHost. setUp saves a 100 ms refresh, seeds
 * the service's Random with 7 and zeroes its static offsets. Most tests then start an engine at
 * 480x800, advance it with frames(n) or drawFrame, and read private fields through get. Helpers
 * serve one-colour PNGs through the shadow ContentResolver, build a service with an accelerometer
 * in its shadow SensorManager, and build multi-pointer MotionEvents for drags and pinches. Two
 * tests call SetScalableBitmap and MatrixSign directly, without an engine, and tearDown destroys
 * the surface of the last engine started.
 */
package lorlezo.matrix.wallpaper.live;

import static lorlezo.matrix.wallpaper.live.WallpaperHost.drawFrame;
import static lorlezo.matrix.wallpaper.live.WallpaperHost.forgetEngine;
import static lorlezo.matrix.wallpaper.live.WallpaperHost.frames;
import static lorlezo.matrix.wallpaper.live.WallpaperHost.get;
import static lorlezo.matrix.wallpaper.live.WallpaperHost.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MyWallpaperServiceTest {

	/**
	 * ARGB pixel expected at (5, 5) when no picture is set or the saved one can't be read.
	 */
	static final int PLACEHOLDER = 0xFF0A143C;

	private WallpaperService.Engine engine;

	@Before
	public void setUp() throws Exception {
		forgetEngine();
		// Without a real surface each frame's lockCanvas waits until 100 ms have passed since the
		// last one; frames 100 ms apart keep the tests from sleeping.
		prefs().edit().putInt("refreshTimeSlider", 100).commit();
		// A fixed seed makes the service's random choices repeat between runs.
		MyWallpaperService.RANDOM.setSeed(7);
		// The offsets are static, so an earlier test's drag, tilt or slide-in would otherwise
		// carry over.
		MyWallpaperService._CamulativeOffsetX = 0;
		MyWallpaperService._CamulativeOffsetY = 0;
	}

	@After
	public void tearDown() {
		if (engine != null)
			engine.onSurfaceDestroyed(engine.getSurfaceHolder());
	}

	static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	@SuppressWarnings("unchecked")
	static List<List<FallingString>> layers(WallpaperService.Engine engine) throws Exception {
		// _matrix3D holds one list of falling strings per depth layer.
		return (List<List<FallingString>>) get(engine, "_matrix3D");
	}

	/** A 300x200 picture of one colour, served through the ContentResolver. */
	static Uri servedPicture(int color) {
		Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
		picture.eraseColor(color);
		// The PNG is compressed once, and the supplier makes a fresh stream on each open. The
		// decoder needs that, since it opens the URI twice: once for bounds, then for pixels.
		final ByteArrayOutputStream png = new ByteArrayOutputStream();
		picture.compress(Bitmap.CompressFormat.PNG, 100, png);
		// Putting the colour in the URI keeps pictures of different colours apart.
		Uri uri = Uri.parse("content://gallery/picture/" + color);
		shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStreamSupplier(uri,
				() -> new ByteArrayInputStream(png.toByteArray()));
		return uri;
	}

	private MyWallpaperService serviceWithAccelerometer() {
		MyWallpaperService service = Robolectric.buildService(MyWallpaperService.class).create().get();
		// The sensor is added before the engine starts, so the engine finds an accelerometer to
		// listen to.
		shadowOf(sensorManager(service)).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		return service;
	}

	private static SensorManager sensorManager(MyWallpaperService service) {
		return (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
	}

	private static void touch(WallpaperService.Engine engine, int action, float... xy) {
		// xy holds x, y pairs, one pair per pointer, with pointer ids counting up from 0.
		int count = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
		for (int i = 0; i < count; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		// Down and event times are 0 and both precisions are 1; only the action and the pointers
		// matter here.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	// Start, animate and draw.
	@Test
	public void framesAddGrowAndDrawFallingStringsInFourLayers() throws Exception {
		// At most five strings, which all appear within ten frames.
		prefs().edit().putInt("numberOfFallingStrings1", 5).commit();
		engine = start(480, 800);
		frames(10);

		// 3D is on by default, which gives four layers.
		assertEquals(4, layers(engine).size());
		int strings = 0;
		int signs = 0;
		for (List<FallingString> layer : layers(engine)) {
			strings += layer.size();
			for (FallingString fallingString : layer)
				signs += fallingString.Signs.size();
		}
		assertEquals(5, strings);
		assertEquals(5, get(engine, "_currentFallingStrigs"));
		// More than two signs per string on average shows the strings grew over the frames.
		assertTrue(signs > 2 * strings);

		Bitmap frame = drawFrame(engine);
		int green = 0;
		int white = 0;
		for (int x = 0; x < frame.getWidth(); x++)
			for (int y = 0; y < frame.getHeight(); y++) {
				int pixel = frame.getPixel(x, y);
				// White pixels come from the first symbols, and green-dominant ones from the rest
				// of the text.
				if (pixel == Color.WHITE)
					white++;
				else if (Color.green(pixel) > 150 && Color.red(pixel) < 100)
					green++;
			}
		assertTrue("green text drawn", green > 0);
		assertTrue("white first symbols drawn", white > 0);
	}

	// The symbol type and the dynamic changing are read from the saved settings.
	@Test
	public void symbolsFollowTheSavedTypeAndChangeOnlyWhenEnabled() throws Exception {
		// Type "2" is digits only, as eachSymbolTypeDrawsItsOwnSet checks.
		prefs().edit().putString("SymbolsType", "2").putBoolean("dynamicallySymbolsChanging", false).commit();
		engine = start(480, 800);
		frames(10);
		List<MatrixSign> signs = new ArrayList<MatrixSign>();
		List<String> shown = new ArrayList<String>();
		for (List<FallingString> layer : layers(engine))
			for (FallingString fallingString : layer)
				for (MatrixSign sign : fallingString.Signs) {
					signs.add(sign);
					shown.add(sign.getSign());
					assertTrue(sign.getSign().matches("[0-9]"));
				}

		// With changing off, thirty frames leave every sign as it was.
		for (int i = 0; i < 30; i++)
			drawFrame(engine);
		for (int i = 0; i < signs.size(); i++)
			assertEquals(shown.get(i), signs.get(i).getSign());

		// Set directly, bypassing the saved setting, because the drawing reads the static.
		MyPreferencesActivity.PREFS_DYNAMICALLY_SYMBOLS_CHANGING = true;
		for (int i = 0; i < 30; i++)
			drawFrame(engine);
		int changed = 0;
		for (int i = 0; i < signs.size(); i++)
			if (!shown.get(i).equals(signs.get(i).getSign()))
				changed++;
		assertTrue(changed > 0);
	}

	// A drag is eased over the frames and shifts nearer layers more.
	@Test
	public void dragShiftsTheLayersWithParallax() throws Exception {
		// With sliding in off, the offsets stay at the zero set in setUp.
		prefs().edit().putBoolean("sideAppearing", false).commit();
		engine = start(480, 800);
		frames(10);
		// The host delivers touches only to an engine whose window takes them.
		Field windowFlags = WallpaperService.Engine.class.getDeclaredField("mWindowFlags");
		windowFlags.setAccessible(true);
		assertEquals(0, windowFlags.getInt(engine) & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);

		touch(engine, MotionEvent.ACTION_DOWN, 100, 100);
		// A move of (60, 30) from the down point is added to the offsets at once.
		touch(engine, MotionEvent.ACTION_MOVE, 160, 130);
		assertEquals(60, MyWallpaperService._CamulativeOffsetX, 0.001);
		assertEquals(30, MyWallpaperService._CamulativeOffsetY, 0.001);

		// Worked numbers for the next frame: X becomes 60 - 60/15 = 56 and Y becomes 30 - 30/30 =
		// 29.
		frames(1);
		// One frame takes 1/15 of the pending X and 1/30 of the pending Y.
		assertEquals(56, MyWallpaperService._CamulativeOffsetX, 0.001);
		assertEquals(29, MyWallpaperService._CamulativeOffsetY, 0.001);
		int checkedLayers = 0;
		for (int depth = 0; depth < 4; depth++) {
			boolean checked = false;
			for (FallingString fallingString : layers(engine).get(depth))
				if (fallingString.OffsetX > 0) { // not wrapped to the other side
					// The 4 px taken from X moves depth 0 by 4, depth 1 by 2 and depth 3 by 1.
					assertEquals(4f / (1 + depth), fallingString.OffsetX, 0.001);
					checked = true;
				}
			if (checked)
				checkedLayers++;
		}
		// Wrapped strings are skipped, so only layers holding some unwrapped string are counted.
		assertTrue(checkedLayers >= 2);
	}

	// A pinch scales the text size from the size at its start, within 15..90, and saves it.
	@Test
	public void pinchScalesAndSavesTheTextSizeWithinFifteenToNinety() throws Exception {
		engine = start(480, 800);
		touch(engine, MotionEvent.ACTION_DOWN, 100, 100);
		touch(engine, MotionEvent.ACTION_POINTER_DOWN, 100, 100, 105, 100);
		touch(engine, MotionEvent.ACTION_MOVE, 100, 100, 300, 100);
		assertFalse("fingers 5 px apart start no pinch", prefs().contains("textSize"));

		// A new pinch starts 100 px apart at the default size of 40; stretching it to 150 px gives
		// 40 * 150 / 100 = 60.
		touch(engine, MotionEvent.ACTION_POINTER_DOWN, 100, 100, 200, 100);
		touch(engine, MotionEvent.ACTION_MOVE, 100, 100, 250, 100);
		assertEquals(60, prefs().getInt("textSize", 0));
		assertEquals(60f, ((List<?>) get(MyWallpaperService.class, "CellSizesList")).get(0));
		// 300 px apart would give 120, which is capped at 90.
		touch(engine, MotionEvent.ACTION_MOVE, 100, 100, 400, 100);
		assertEquals(90, prefs().getInt("textSize", 0));

		// Starting again at size 90 and 100 px apart, closing to 10 px gives 9, which is raised to
		// 15.
		touch(engine, MotionEvent.ACTION_POINTER_DOWN, 100, 100, 200, 100);
		touch(engine, MotionEvent.ACTION_MOVE, 100, 100, 110, 100);
		assertEquals(15, prefs().getInt("textSize", 0));
	}

	// The accelerometer, listened to while visible, moves the scene by the change of readings.
	@Test
	public void tiltMovesTheSceneWhileVisible() throws Exception {
		prefs().edit().putBoolean("sideAppearing", false).commit();
		MyWallpaperService service = serviceWithAccelerometer();
		engine = start(service, 480, 800);
		SensorManager sensorManager = sensorManager(service);
		Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		assertTrue(shadowOf(sensorManager).hasListener((SensorDataManager) get(engine, "_sensorDataManager")));

		// The first reading only sets the start. The second changes x by 0.5 and y by -0.25, which
		// the offsets show as 20 and -10, that is 40 per unit.
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1, 2, 9.8f}).build());
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {1.5f, 1.75f, 9.8f}).build());
		assertEquals(20, MyWallpaperService._CamulativeOffsetX, 0.001);
		assertEquals(-10, MyWallpaperService._CamulativeOffsetY, 0.001);

		// Hiding the engine unregisters the listener.
		engine.onVisibilityChanged(false);
		assertFalse(shadowOf(sensorManager).hasListener((SensorDataManager) get(engine, "_sensorDataManager")));
	}

	// On becoming visible the scene slides in from the side, unless that is off.
	@Test
	public void sceneSlidesInWhenSideAppearanceIsOn() throws Exception {
		// Sliding in starts the scene at (-1500, 500).
		engine = start(480, 800);
		assertEquals(-1500, MyWallpaperService._CamulativeOffsetX, 0.001);
		assertEquals(500, MyWallpaperService._CamulativeOffsetY, 0.001);
		// Running the main looper's pending work once moves X by 100.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(-1400, MyWallpaperService._CamulativeOffsetX, 0.001);
		// 250 frames bring both offsets back to within 1 of zero.
		frames(250);
		assertEquals(0, MyWallpaperService._CamulativeOffsetX, 1);
		assertEquals(0, MyWallpaperService._CamulativeOffsetY, 1);
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());

		prefs().edit().putBoolean("sideAppearing", false).commit();
		// Zeroed by hand because the first engine's slide-in changed them.
		MyWallpaperService._CamulativeOffsetX = 0;
		MyWallpaperService._CamulativeOffsetY = 0;
		engine = start(480, 800);
		assertEquals(0, MyWallpaperService._CamulativeOffsetX, 0.001);
		assertEquals(0, MyWallpaperService._CamulativeOffsetY, 0.001);
	}

	// The background is the chosen picture, else the placeholder, or the colour when off.
	@Test
	public void backgroundIsTheChosenPictureThePlaceholderOrTheColour() throws Exception {
		engine = start(480, 800);
		// No URI is saved, so the placeholder is drawn.
		assertEquals(PLACEHOLDER, drawFrame(engine).getPixel(5, 5));
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());

		prefs().edit().putString("URI", servedPicture(0xFFFF8000).toString()).commit();
		engine = start(480, 800);
		assertEquals(0xFFFF8000, drawFrame(engine).getPixel(5, 5));
		// The 300x200 picture is scaled to a height of 800 + 50 = 850, which makes it 1275 wide.
		assertEquals(850, MyWallpaperService._backgroundScaledBitmap.getHeight());
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());

		// With the picture off, colour value "2" is drawn, which is red.
		prefs().edit().putBoolean("backgroundImageEnabled", false).putString("backgroundColorPref2", "2").commit();
		engine = start(480, 800);
		assertEquals(Color.RED, drawFrame(engine).getPixel(5, 5));
	}

	@Test
	public void savedUriThatIsEmptyOrUnreadableGivesThePlaceholder() throws Exception {
		// An empty string and a missing file both end in the placeholder.
		for (String uri : new String[] {"", "file:///nowhere/picture.png"}) {
			prefs().edit().putString("URI", uri).commit();
			engine = start(480, 800);
			assertEquals(uri, PLACEHOLDER, drawFrame(engine).getPixel(5, 5));
			engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		}
	}

	// Stopping ends the frames and the sensor; so do hiding and destroying the surface.
	@Test
	public void stopHandlersEndsFramesAndSensor() throws Exception {
		MyWallpaperService service = serviceWithAccelerometer();
		engine = start(service, 480, 800);
		frames(5);
		Object strings = get(engine, "_currentFallingStrigs");

		// Stopping freezes the string count over twenty frames and removes the sensor listener.
		MyWallpaperService.StopHandlers();
		frames(20);
		assertEquals(strings, get(engine, "_currentFallingStrigs"));
		assertFalse(shadowOf(sensorManager(service)).hasListener((SensorDataManager) get(engine, "_sensorDataManager")));

		// Becoming visible again restarts the frames, and destroying the surface then stops them
		// again.
		engine.onVisibilityChanged(true);
		frames(2);
		assertNotEquals(strings, get(engine, "_currentFallingStrigs"));
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		strings = get(engine, "_currentFallingStrigs");
		frames(20);
		assertEquals(strings, get(engine, "_currentFallingStrigs"));
	}

	// Background scaling, symbol sets and fading.

	@Test
	public void backgroundIsScaledToCoverTheScreenWithAMargin() {
		// Statics are set directly with no engine; in every case below, the scaled height is 2000
		// + 50 = 2050.
		MyWallpaperService._hasBackgroundImage = true;
		MyWallpaperService.Width = 1000;
		MyWallpaperService.Height = 2000;

		// 2000x3000 scaled by 2050/3000 is 1366 wide. It is centred at (1000 - 1366) / 2 = -183
		// and (2000 - 2050) / 2 = -25.
		MyWallpaperService.SetScalableBitmap(Bitmap.createBitmap(2000, 3000, Bitmap.Config.ARGB_8888));
		assertEquals(1366, MyWallpaperService._backgroundScaledBitmap.getWidth());
		assertEquals(2050, MyWallpaperService._backgroundScaledBitmap.getHeight());
		assertEquals(-183, MyWallpaperService._startBackgroundPointF.x, 0);
		assertEquals(-25, MyWallpaperService._startBackgroundPointF.y, 0);

		// A square picture is scaled up to 2050x2050 and centred at (1000 - 2050) / 2 = -525.
		MyWallpaperService.SetScalableBitmap(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
		assertEquals(2050, MyWallpaperService._backgroundScaledBitmap.getWidth());
		assertEquals(2050, MyWallpaperService._backgroundScaledBitmap.getHeight());
		assertEquals(-525, MyWallpaperService._startBackgroundPointF.x, 0);

		// A wide picture keeps its ratio, so 3000x1000 becomes 6150x2050.
		MyWallpaperService.SetScalableBitmap(Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888));
		assertEquals(6150, MyWallpaperService._backgroundScaledBitmap.getWidth());
		assertEquals(2050, MyWallpaperService._backgroundScaledBitmap.getHeight());
	}

	@Test
	public void eachSymbolTypeDrawsItsOwnSet() {
		String digits = "[0-9]";
		String letters = "[a-z]";
		String punctuation = "[!#$%&*()+,='/><{}\\[\\]\\-.:;?|~]";
		String[][] expected = {
				{digits, letters, punctuation},
				{letters, punctuation},
				{digits},
				{"[01]"}};
		for (int type = 0; type < 4; type++) {
			MyPreferencesActivity.PREFS_SYMBOLS_TYPE = type;
			boolean[] seen = new boolean[expected[type].length];
			// A thousand draws per type: each sign must fall in one of the type's sets, and every
			// set must turn up at least once.
			for (int i = 0; i < 1000; i++) {
				String sign = new MatrixSign(0).getSign();
				boolean inSet = false;
				for (int set = 0; set < seen.length; set++)
					if (sign.matches(expected[type][set]))
						inSet = seen[set] = true;
				assertTrue("type " + type + " gave " + sign, inSet);
			}
			for (boolean set : seen)
				assertTrue("type " + type, set);
		}
	}

	@Test
	public void signsFadeSlowlyFirstThenByTheirStepAndFadedStringsAreRemoved() throws Exception {
		// Only one string, so its fading can be followed.
		prefs().edit().putInt("numberOfFallingStrings1", 1).commit();
		engine = start(480, 800);
		shadowOf(Looper.getMainLooper()).idle();
		// No new strings start after this, so the layers can empty.
		MyWallpaperService.MaxFallingStrings = 0;
		FallingString fallingString = null;
		int depth = 0;
		for (int i = 0; i < 4; i++)
			if (!layers(engine).get(i).isEmpty()) {
				fallingString = layers(engine).get(i).get(0);
				depth = i;
			}
		MatrixSign first = fallingString.Signs.get(0);
		// The first sign starts at 254 and loses 1 per frame at first, reaching 251 after three
		// frames; after that it drops by the string's AlphaStep.
		assertEquals(254, first.Alpha);
		frames(3);
		assertEquals(251, first.Alpha);
		frames(1);
		assertEquals(251 - fallingString.AlphaStep, first.Alpha);
		// The string's column stays taken in its layer while the string falls.
		assertTrue(((boolean[]) ((List<?>) get(engine, "_fallingColumnsList")).get(depth))[fallingString.Column]);

		// After 600 frames every sign has faded, the string is removed and its column is freed.
		frames(600);
		for (List<FallingString> layer : layers(engine))
			assertTrue(layer.isEmpty());
		assertEquals(0, get(engine, "_currentFallingStrigs"));
		assertFalse(((boolean[]) ((List<?>) get(engine, "_fallingColumnsList")).get(depth))[fallingString.Column]);
	}
}
