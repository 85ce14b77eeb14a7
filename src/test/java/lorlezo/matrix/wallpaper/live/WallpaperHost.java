package lorlezo.matrix.wallpaper.live;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.preference.PreferenceScreen;
import android.service.wallpaper.WallpaperService;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: Robolectric as the wallpaper host. It creates MyWallpaperService and its engine, gives
 * the engine a surface, makes it visible, runs frames, saves one frame as target/wallpaper-frame.png,
 * then opens the settings screen. Not matched by Surefire's test names: the README's start command
 * runs it with -Dtest=WallpaperHost. Its helpers start the wallpaper the same way for the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperHost {

	@Test
	public void run() throws Exception {
		WallpaperService.Engine engine = start(1080, 1920);
		frames(100);
		List<?> layers = (List<?>) get(engine, "_matrix3D");
		for (int i = 0; i < layers.size(); i++)
			System.out.println("layer " + i + ": " + ((List<?>) layers.get(i)).size() + " falling strings");
		File png = new File("target/wallpaper-frame.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			drawFrame(engine).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("frame saved as " + png.getAbsolutePath());

		MyPreferencesActivity settings = Robolectric.buildActivity(MyPreferencesActivity.class).setup().get();
		PreferenceScreen screen = settings.getPreferenceScreen();
		System.out.println("settings screen \"" + settings.getTitle() + "\":");
		for (int i = 0; i < screen.getPreferenceCount(); i++)
			System.out.println("  " + screen.getPreference(i).getTitle());
		MyWallpaperService.StopHandlers();
	}

	/** Starts the wallpaper as the host does: service, engine, surface, visible. */
	static WallpaperService.Engine start(int width, int height) {
		return start(Robolectric.buildService(MyWallpaperService.class).create().get(), width, height);
	}

	static WallpaperService.Engine start(MyWallpaperService service, int width, int height) {
		WallpaperService.Engine engine = service.onCreateEngine();
		engine.onSurfaceChanged(engine.getSurfaceHolder(), 0, width, height);
		engine.onVisibilityChanged(true);
		return engine;
	}

	/** Runs about n frames on the main looper. */
	static void frames(int n) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis((long) n * MyWallpaperService.RefreshTime));
	}

	/** Paints the engine's current frame, which the host's surface can't show here. */
	static Bitmap drawFrame(WallpaperService.Engine engine) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(MyWallpaperService.Width, MyWallpaperService.Height, Bitmap.Config.ARGB_8888);
		Method drawMatrix = engine.getClass().getDeclaredMethod("drawMatrix", Canvas.class);
		drawMatrix.setAccessible(true);
		drawMatrix.invoke(engine, new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * Drops the engine of an earlier test, which setters would otherwise still draw. Its surface
	 * holder would wait for the time of its last frame, and each test's clock starts anew.
	 */
	static void forgetEngine() throws Exception {
		Field field = MyWallpaperService.class.getDeclaredField("_myEngine");
		field.setAccessible(true);
		field.set(null, null);
	}

	/** Reads a field of target, or a static field when target is a Class. */
	static Object get(Object target, String name) throws Exception {
		Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target instanceof Class ? null : target);
	}
}
