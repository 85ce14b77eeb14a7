/*
 * Draws a live wallpaper of glyph strings that fall down the screen in one or four depth layers,
 * over a background image or a solid color. Settings live in static fields; the static setters
 * change them and then ask the engine held in _myEngine to repaint or rebuild its layers. The
 * engine runs a frame loop on a shared Handler. drawRunner calls updateScreen, which eases pending
 * offsets into the layers, grows and starts strings, draws, and then fades and removes them; draw
 * posts the next frame after RefreshTime while the engine is visible. Touch drags and
 * AccelerometerOffset add to the pending offsets, and a pinch changes the cell size, which is also
 * saved to preferences.
 */
package lorlezo.matrix.wallpaper.live;

import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MyWallpaperService extends WallpaperService {

	/**
	 * Offset not yet applied. Drags and AccelerometerOffset add to it, and updateScreen drains a
	 * fraction of it each frame.
	 */
	static float _CamulativeOffsetX = 0;
	static float _CamulativeOffsetY = 0;

	/**
	 * Text size for each depth layer, filled by prepareData. Index 0 is the largest, front layer,
	 * and each later index is one step smaller.
	 */
	private static List<Float> CellSizesList = new ArrayList<Float>();
	
	/**
	 * Bounds for a new string's fade step. nextInt(Max - Min) + Min picks 5 to 19 with these
	 * values, so Max must stay above Min.
	 */
	public static int MinAlphaStep = 5;
	public static int MaxAlphaStep = 20;
	
	/**
	 * An alpha at or above this marks a sign still in its first-symbol or blend color.
	 * refactorMatrix lowers such values by one per frame and lower values by the string's
	 * AlphaStep.
	 */
	private static int MinCountAlphaSteps = 252;
	
	public static Bitmap _backgroundScaledBitmap;
	public static Typeface MatrixCodeTypeface;
	public static int MaxFallingStrings;
	public static int RefreshTime;
	private static int _backgroundColor;
	private static int _textR;
	private static int _textG;
	private static int _textB;
	private static int _firstTextR;
	private static int _firstTextG;
	private static int _firstTextB;
	/**
	 * Number of depth layers. prepareData rebuilds the per-layer lists from it, but rebuilds
	 * _matrix3D only when called with true, so a change in depth needs prepareData(true).
	 */
	private static int MatrixDepth;
	public static boolean GradientEnabled = true;
	public static boolean SideAppearanceEnabled = true;
	private static int CellSize;

	/**
	 * Top-left corner that centers the scaled background. It is negative on each axis where the
	 * bitmap is larger than the screen.
	 */
	public static PointF _startBackgroundPointF = new PointF();
	public static ContentResolver _contentResolver;
	public static boolean _hasBackgroundImage = false;
	public static int Width;
	public static int Height;
	private static Resources _resources;
	public static final Random RANDOM = new Random();
	
	/**
	 * Pixels of pending offset added per unit passed to AccelerometerOffset.
	 */
	static float _accelerometerOffsetK = 40;
	static MyWallpaperEngine _myEngine;

	/**
	 * One Handler is shared by every engine. draw removes this engine's pending drawRunner before
	 * posting, so each engine has at most one frame queued.
	 */
	private static final Handler handler = new Handler();

	/**
	 * Enabling reloads the background from the saved URI, or from the bundled default when none is
	 * saved. Disabling keeps the bitmap, but drawMatrix then paints _backgroundColor instead.
	 */
	public static void SetBackgroundEnabled(boolean value) {
		_hasBackgroundImage = value;
		if (_hasBackgroundImage) {
			Uri uri = null;
			if(_myEngine != null)
				uri  = _myEngine.loadUri();
			
			Bitmap bitmap	= ( uri == null) ? null : MyPreferencesActivity.decodeSampledBitmapFromGalery(uri, _contentResolver, Width, Height);
			
			SetScalableBitmap(bitmap);
		}
		if (_myEngine != null)	
			_myEngine.draw();
	}
	
	/**
	 * Shows the picked image and stores its URI, so onSurfaceChanged and drawMatrix can decode it
	 * again at the current screen size.
	 */
	public static void SetBitmapBackground(Bitmap bitmap, Uri uri){
		MyWallpaperService.SetScalableBitmap(bitmap);
		if(_myEngine != null){
			_myEngine.saveUri(uri);
			_myEngine.draw();
		}
		
	}

	/**
	 * Scales the background so it is larger than the screen on both axes, which leaves room for
	 * offsetMatrix to pan it, and then centers it. Does nothing while the background image is off.
	 */
	public static void SetScalableBitmap(Bitmap source) {
		if (MyWallpaperService._hasBackgroundImage) {
			// The old bitmap is recycled before the new one is built, so nothing may still draw it
			// after this call.
			if (MyWallpaperService._backgroundScaledBitmap != null) {
				MyWallpaperService._backgroundScaledBitmap.recycle();
				MyWallpaperService._backgroundScaledBitmap = null;
			}
			
			if(source == null){
				source = MyPreferencesActivity.decodeSampledBitmapFromResource(_resources, R.drawable.black_blue_background, Width, Height);				
			}
			if (source != null) {
				float scaledWidth = source.getWidth();
				float scaledHeight = source.getHeight();
				float k = 0;

				// Shrinks a large image by the larger of the two ratios, so both sides stay at
				// least 50 and 100 pixels beyond the screen. For a 1080x1920 screen and a
				// 3000x4000 image, kHeight is 0.4925 and kWidth is 0.3933, so k is 0.4925 and the
				// result is about 1477x1970.
				if (scaledHeight > Height + 50 && scaledWidth > Width + 100) {					
					float kHeight = (float) (Height + 50) / source.getHeight();
					float kWidth = (float) (Width + 100)/ source.getWidth();
					if (kWidth > kHeight)
						k = kWidth;
					else
						k = kHeight;

					scaledWidth = scaledWidth * k;
					scaledHeight = scaledHeight * k;
				}

				if (scaledHeight < Height) {
					// This branch only runs when the shrink branch did not, so scaledHeight still
					// equals the source height and the ratio to it is correct.
					k = (float) (Height + 50) / source.getHeight();
					scaledWidth = scaledWidth * k;
					scaledHeight = scaledHeight * k;
				}

				// A narrow image is widened to Width + 100, with its height scaled along. This
				// step can follow the height step, so k is taken from the current scaled width.
				if (scaledWidth < Width) {
					k = (Width + 100) / scaledWidth;
					scaledWidth = scaledWidth * k;
					scaledHeight = scaledHeight * k;
				}


				// k stays 0 only when no branch scaled the image, and then the source is used as
				// is. If scaling runs out of memory, the unscaled source is kept.
				if (k != 0) {					
					try {
						MyWallpaperService._backgroundScaledBitmap = Bitmap
								.createScaledBitmap(source, (int) scaledWidth,
										(int) scaledHeight, true);
								source.recycle();
					} catch (OutOfMemoryError e) {
						MyWallpaperService._backgroundScaledBitmap = source;
					}
				} else {
					MyWallpaperService._backgroundScaledBitmap = source;
				}

				// Integer division halves the overflow. A 1477-wide bitmap on a 1080-wide screen
				// gives x = -397 / 2 = -198.
				_startBackgroundPointF.x = (-_backgroundScaledBitmap.getWidth() + Width)/ 2;
				_startBackgroundPointF.y = (-_backgroundScaledBitmap.getHeight() + Height)/ 2;
			}
		}
	}

	/**
	 * Restores the default settings in memory, turns the background image back on with the bundled
	 * image, clears the saved URI and restarts all strings. Other stored preferences are left
	 * unchanged.
	 */
	public static void SetToDefault() {
		MaxFallingStrings = 50;
		RefreshTime = 30;
		SetBackgroundColor(0); //black
		setTextRGB(getColorFromCode(3));//green
		SetFirstSymbolColor(1);//white
		MatrixDepth = 4;
		GradientEnabled = true;
		SideAppearanceEnabled = true;
		CellSize = 40;
		_hasBackgroundImage = true;
		SetScalableBitmap(null);
		if (_myEngine != null) {
			_myEngine.saveUri(null);
			_myEngine.prepareData(true);
		}
	}

	/**
	 * The color setters only repaint; the layers and their strings are kept.
	 */
	public static void SetBackgroundColor(int value) {
		_backgroundColor = getColorFromCode(value);
		if (_myEngine != null)		
			_myEngine.draw();
	}
	public static void SetTextColor(int value) {
		setTextRGB(getColorFromCode(value));
		if (_myEngine != null)	
			_myEngine.draw();
	}

	public static void SetFirstSymbolColor(int value) {
		setFirstTextRGB(getColorFromCode(value));		
		if (_myEngine != null)	
			_myEngine.draw();
	}
	
	/**
	 * The layer count changes, so the strings are cleared and every per-layer list is rebuilt.
	 */
	public static void Set3dDepth(int value) {
		MatrixDepth = value;		
		if (_myEngine != null)	
			_myEngine.prepareData(true);
	}
	/**
	 * A text size change keeps the falling strings; prepareData(false) only recomputes sizes and
	 * columns.
	 */
	public static void SetTextSizeScale(int value) {
		CellSize = value;
		if (_myEngine != null)	
			_myEngine.prepareData(false);
	}

	/**
	 * Maps a stored color code from 0 to 8 to a color; any other code gives black.
	 */
	private final static int getColorFromCode(int value) {
		int color = 0;

		switch (value) {
		case 0: color = Color.BLACK; break; // Black
		case 1:	color = Color.WHITE; break; // White
		case 2: color = Color.RED; break; // Red
		case 3: color = Color.GREEN; break; // Green
		case 4: color = Color.BLUE; break; // Blue
		case 5: color = Color.CYAN; break; // Aqua
		case 6: color = Color.GRAY; break; // Gray
		case 7: color = Color.MAGENTA; break; // Fuchsia
		case 8: color = Color.YELLOW; break; // Yellow
		default: color = Color.BLACK;
		}
		return color;
	}

	/**
	 * Keeps only the red, green and blue bytes, because drawMatrix supplies the alpha for each
	 * sign.
	 */
	private static void setTextRGB(int color) {
		_textR = (color >> 16) & 0xFF;
		_textG = (color >> 8) & 0xFF;
		_textB = (color >> 0) & 0xFF;
	}
	private static void setFirstTextRGB(int color) {
		_firstTextR = (color >> 16) & 0xFF;
		_firstTextG = (color >> 8) & 0xFF;
		_firstTextB = (color >> 0) & 0xFF;
	}

	public static void StopHandlers() {	
		if( _myEngine != null	)
			_myEngine.stopHandlers();
	}

	/**
	 * Each new engine, including a preview, becomes the one the static setters act on, until
	 * another engine becomes visible.
	 */
	@Override
	public Engine onCreateEngine() {
		MatrixCodeTypeface = Typeface.createFromAsset(getAssets(),
			"matrixcode.ttf");
		
		_myEngine = new MyWallpaperEngine();
		return _myEngine;
	}
	
	/**
	 * Adds the scaled movement to the pending offset. With the factor 40, a reading of 0.5 queues
	 * 20 pixels, which updateScreen then applies over several frames.
	 */
	public static void AccelerometerOffset(float realOffsetX, float realOffsetY) {
		_CamulativeOffsetX += _accelerometerOffsetK * realOffsetX;
		_CamulativeOffsetY += _accelerometerOffsetK * realOffsetY;			
	}
	
	/**
	 * Holds the layers of falling strings for one wallpaper surface and runs its frame loop, touch
	 * handling and background panning.
	 */
	private class MyWallpaperEngine extends Engine {
		
		public static final String URI_NAME = "URI";
		
		private SharedPreferences _sPref;
			
		/**
		 * Column count for each layer, as computed in prepareData.
		 */
		private List<Integer> _colCountsList = new ArrayList<Integer>();
		/* indexed by depth first, then by falling string */
		private List<List<FallingString>> _matrix3D = new ArrayList<List<FallingString>>();
		/**
		 * For each layer, true marks a column that already has a string. addRandomMatrixSign
		 * starts strings only in false columns, and refactorMatrix clears the flag when a string
		 * is removed.
		 */
		private List<boolean[]> _fallingColumnsList = new ArrayList<boolean[]>();
		
		private boolean visible = true;
		SensorDataManager _sensorDataManager = new SensorDataManager();

		private static final int NONE = 0;
		private static final int DRAG = 3;
		private static final int ZOOM = 2;
		private static final int OTHER = 4;
		/**
		 * Gesture state: DRAG after the first finger goes down, ZOOM after a second finger lands
		 * far enough away, OTHER when it lands closer, and NONE after a pointer lifts.
		 */
		private int mode = NONE;

		private float _oldDist = 1f;
		private float _oldCellSize;

		private PointF _touchPoint = new PointF();
		Paint _paint = new Paint();
		
		float _backgroundOffsetX;
		float _backgroundOffsetY;
		
		/**
		 * Divisor for easing pending offsets: 1/30 of the Y offset per frame and, through integer
		 * halving, 1/15 of the X offset.
		 */
		private int _smoothnessK = 30;
		/**
		 * Total number of strings across all layers, compared with MaxFallingStrings.
		 */
		int  _currentFallingStrigs = 0;

		/**
		 * Exclusive bound for the random speed value passed to each new FallingString.
		 */
		private int _fallingSpeeds = 3;
		
		public MyWallpaperEngine() {
			super();
			_resources = getResources();	
			
			_contentResolver = getContentResolver();
			// _myEngine is assigned only after this constructor returns, so setters called from
			// loadConfig repaint or rebuild the previous engine, if there is one.
			loadConfig();
			// Without this the host delivers no drag or pinch to onTouchEvent.
			setTouchEventsEnabled(true);
			
			handler.post(drawRunner);

		}
 
		/**
		 * Copies the stored settings into the static fields. A stored color or symbol-type string
		 * that is not a decimal integer makes Integer.valueOf throw.
		 */
		private void loadConfig() {
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyWallpaperService.this); 
			MyWallpaperService.MaxFallingStrings = sp.getInt("numberOfFallingStrings1", 50);
			MyWallpaperService.RefreshTime = sp.getInt("refreshTimeSlider", 30);
		
			MyWallpaperService.SetTextSizeScale(sp.getInt("textSize", 40));
			
			MyWallpaperService.SetBackgroundColor(Integer.valueOf(sp.getString("backgroundColorPref2", "0")));
			MyWallpaperService.SetFirstSymbolColor(Integer.valueOf(sp.getString("firstSymbolColor2", "1")));
			
			// The text color is applied here without a redraw.
			setTextRGB(getColorFromCode(Integer.valueOf(sp.getString("textColor2", "3"))));
			   
			// The 3D switch maps to four layers or to one.
			MyWallpaperService.MatrixDepth = (sp.getBoolean("threeDEnabled", true)) ? 4 : 1;
			
			MyWallpaperService.GradientEnabled = sp.getBoolean("gradientEnabled", true);
			SideAppearanceEnabled =  sp.getBoolean("sideAppearing", true);			
			_hasBackgroundImage =  sp.getBoolean("backgroundImageEnabled", true);
			
			MyPreferencesActivity.PREFS_DYNAMICALLY_SYMBOLS_CHANGING = sp.getBoolean("dynamicallySymbolsChanging", true);
			
			MyPreferencesActivity.PREFS_SYMBOLS_TYPE = Integer.valueOf(sp.getString("SymbolsType", "0"));
						
		}

		/**
		 * Becoming visible makes this engine the target of the setters and restarts the
		 * accelerometer listener and the frame loop; hiding stops both.
		 */
		@Override
		public void onVisibilityChanged(boolean visible) {
			this.visible = visible;
			if (visible) {		
				// The setters reach the engine that shows. While it was hidden they may have changed
				// the depth for a preview engine, so its layers are rebuilt to match.
				_myEngine = this;
				if (_matrix3D.size() != MyWallpaperService.MatrixDepth)
					prepareData(true);
				_sensorManager.registerListener(_sensorDataManager,
						_sensorManager
								.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_NORMAL);
				
				_backgroundOffsetX = 0;
				_backgroundOffsetY = 0;
				
				// Side appearance queues a large offset so the strings glide in from one side, and
				// it pre-shifts the background. updateScreen drains that offset over the next
				// frames.
				if(MyWallpaperService.SideAppearanceEnabled){
				
					MyWallpaperService._CamulativeOffsetY = 500;
					MyWallpaperService._CamulativeOffsetX = -1500;
					
					_backgroundOffsetX = 150;
					_backgroundOffsetY = -50;					
				}
				
				handler.post(drawRunner);
			} else {
				stopHandlers();
			}
		}

		/**
		 * Clearing visible as well stops draw from reposting drawRunner.
		 */
		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			this.visible = false;

			stopHandlers();
		}		

		/**
		 * For a new screen size, the background is decoded and scaled again, and the layers are
		 * rebuilt with strings cleared, since the columns depend on Width.
		 */
		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			
			MyWallpaperService.Width = width;
			MyWallpaperService.Height = height;
			
			Uri uri =  loadUri();
			Bitmap bitmap	= ( uri == null) ? null : MyPreferencesActivity.decodeSampledBitmapFromGalery(uri, getContentResolver(), width, height);
			
			SetScalableBitmap(bitmap);
			
			prepareData(true);

			super.onSurfaceChanged(holder, format, width, height);
		} 
		
		/**
		 * Recomputes layer sizes and column tables from CellSize, MatrixDepth and Width. With true
		 * it also empties every layer; with false it keeps existing strings but detaches them from
		 * their columns.
		 */
		private void prepareData(boolean clearStrings) {
			MyWallpaperService.CellSizesList.clear();
			float cellSize = MyWallpaperService.CellSize;
			float cellSizeStep = 0;
			// The step is the integer CellSize / MatrixDepth, so 40 and 4 give sizes 40, 30, 20
			// and 10. With one layer the step stays 0.
			if (MyWallpaperService.MatrixDepth > 1)
				cellSizeStep = MyWallpaperService.CellSize
						/ MyWallpaperService.MatrixDepth;
			
			for (int i = 0; i < MyWallpaperService.MatrixDepth; i++) {
				MyWallpaperService.CellSizesList.add(cellSize);
				cellSize -= cellSizeStep;
			}

			_colCountsList.clear();
			_fallingColumnsList.clear();
			
			if(clearStrings) _matrix3D.clear();
	
			for (int i = 0; i < MyWallpaperService.MatrixDepth; i++) {
				// One more column than fits fully, so the right edge is covered; a width of 1080
				// and a size of 40 give 28.
				int count = (int)(MyWallpaperService.Width / MyWallpaperService.CellSizesList.get(i) + 1);
				_colCountsList.add(count);
				_fallingColumnsList.add(new boolean[count]);
				
				if(clearStrings)					
					_matrix3D.add(new ArrayList<FallingString>());
			}
			if(clearStrings) _currentFallingStrigs = 0;
			else{
				/* textSize Changed */
				for (int i = MyWallpaperService.MatrixDepth - 1; i >= 0; i--) {					
					for (FallingString fallingString : _matrix3D.get(i)) {
						// -1 means the string holds no column flag. The new flag arrays start all
						// false and may be shorter, so refactorMatrix must not clear an old index.
						fallingString.Column = -1;
					}
				}
			}
		}	

		@Override
		public void onTouchEvent(MotionEvent event) {
			
			// Drag moves add to the pending offset instead of moving strings directly, so
			// updateScreen eases the motion in.
			switch (event.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				_touchPoint.set(event.getX(), event.getY());
				mode = DRAG;
				break;
			// A second finger starts a pinch only when it is more than 10 pixels from the first,
			// so the scale never divides by a smaller starting distance.
			case MotionEvent.ACTION_POINTER_DOWN:
				mode = OTHER;
				_oldDist = spacing(event);
				if (_oldDist > 10f) {				
					_oldCellSize = MyWallpaperService.CellSize;				
					mode = ZOOM;
				}
				break;
			// Lifting either pinch finger ends all gestures until the next first-finger down.
			case MotionEvent.ACTION_POINTER_UP:
				mode = NONE;
				break;
			case MotionEvent.ACTION_MOVE:
				if (mode == DRAG) {
					float offsetX = event.getX() - _touchPoint.x;
					float offsetY = event.getY() - _touchPoint.y;
					_touchPoint.set(event.getX(), event.getY());
					MyWallpaperService._CamulativeOffsetX += offsetX;
					MyWallpaperService._CamulativeOffsetY += offsetY;
				} else if (mode == ZOOM) {
					float newDist = spacing(event);				
					// The scale is relative to the pinch start and is applied to the cell size
					// captured then, so successive moves do not compound.
					float scale = newDist / _oldDist;
					textScale(scale);				
				}
				break;
			}
			super.onTouchEvent(event);
		}
		/** Determine the space between the first two fingers */
		public float spacing(MotionEvent event) {
			float x = event.getX(0) - event.getX(1);
			float y = event.getY(0) - event.getY(1);
			return (float) Math.sqrt(x * x + y * y);
		}
	
		/**
		 * Sets CellSize to the pinch-start size times k, clamped to 15..90, saves it as textSize
		 * and resizes the layers while keeping strings. A start of 40 with k 1.5 gives 60; k 3
		 * gives 120, clamped to 90. Returns early when the size is already at a bound and the
		 * pinch pushes further.
		 */
		private void textScale(float k) {
			if ((k < 1 && MyWallpaperService.CellSize <= 15)
					|| (k > 1 && MyWallpaperService.CellSize >= 90)) {
				return;
			}
	
			MyWallpaperService.CellSize = (int) (_oldCellSize * k);
			if (MyWallpaperService.CellSize < 15) MyWallpaperService.CellSize = 15;
			if (MyWallpaperService.CellSize > 90) MyWallpaperService.CellSize = 90;
	
			SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MyWallpaperService.this); 
			SharedPreferences.Editor ed = sp.edit();
			ed.putInt("textSize", MyWallpaperService.CellSize);
			ed.commit();
			
			prepareData(false);
		}

		/**
		 * Paints one frame and schedules the next. The setters call it too, and then it only
		 * repaints the current state.
		 */
		private void draw() {
			final SurfaceHolder holder = this.getSurfaceHolder();

			Canvas c = null;
			try {
				c = holder.lockCanvas();
				// lockCanvas returns null when the surface is not ready, and that frame is
				// skipped.
				if (c != null)
					drawMatrix(c);
			} finally {
				if (c != null){
					try {
						holder.unlockCanvasAndPost(c);
					} catch (IllegalArgumentException ex) {
					ex.printStackTrace();
					}
				}
				
			}
			// Removing the pending callback first keeps a single frame loop, even when setters
			// call draw between frames.
			handler.removeCallbacks(drawRunner);

			if (visible) {
				handler.postDelayed(drawRunner, RefreshTime);
			}
		}

		/**
		 * Paints the background, then the layers from the last index down to index 0, so the
		 * larger front glyphs cover the far ones.
		 */
		private void drawMatrix(Canvas canvas){

			if (MyWallpaperService._hasBackgroundImage) {
				
				// A missing bitmap is rebuilt from the saved URI, or from the bundled default,
				// before drawing.
				if (_backgroundScaledBitmap == null)
				{
					Uri uri = _myEngine.loadUri();
							
					Bitmap bitmap	= ( uri == null) ? null : MyPreferencesActivity.decodeSampledBitmapFromGalery(uri, getContentResolver(), Width, Height);
							
					SetScalableBitmap(bitmap);					
				}
				
				 
				canvas.drawBitmap(
						MyWallpaperService._backgroundScaledBitmap,
						MyWallpaperService._startBackgroundPointF.x + _backgroundOffsetX,
						MyWallpaperService._startBackgroundPointF.y	+ _backgroundOffsetY, null);
			} else {
				canvas.drawColor(MyWallpaperService._backgroundColor);
			}

			

			_paint.setTypeface(MyWallpaperService.MatrixCodeTypeface);
			for (int matrixDepth = MyWallpaperService.MatrixDepth - 1; matrixDepth >= 0; matrixDepth--) {
				_paint.setTextSize(CellSizesList.get(matrixDepth));				

				for (FallingString fallingString : _matrix3D.get(matrixDepth)) {
					// Horizontal drift is kept per string, vertical drift per sign.
					float x = fallingString.X + fallingString.OffsetX;

					for (int j = 0; j < fallingString.Signs.size(); j++) {
						MatrixSign sign = fallingString.Signs.get(j);
						
						if (sign.Alpha < MinCountAlphaSteps) // 252 and 253 blend, above is the first symbol
							_paint.setARGB((MyWallpaperService.GradientEnabled ? sign.Alpha : 0xff), _textR, _textG, _textB);
						else if(sign.Alpha > 253)
							_paint.setARGB(0xff, _firstTextR,_firstTextG,_firstTextB);
						else _paint.setARGB(0xff, ((_firstTextR+_textR)/2),((_firstTextG + _textG)/2),((_firstTextB + _textB)/2));
						
							canvas.drawText(sign.getSign(), x, sign.Y+ sign.OffsetY, _paint);
					}
				}
			}
		}

		
		/**
		 * Runs one frame: moves part of the pending offset into the layers, grows strings, may
		 * start one string, draws, and then fades and prunes after drawing. With -1500 pending on
		 * X, the first frame moves -100 and leaves -1400. Offsets between -1 and 1 stay pending.
		 */
		private void updateScreen() {
			float iX = 0;
			float iY = 0;
			if (MyWallpaperService._CamulativeOffsetX > 1 || MyWallpaperService._CamulativeOffsetX < -1) {
				iX = MyWallpaperService._CamulativeOffsetX / (_smoothnessK / 2);
			}
	
			if (MyWallpaperService._CamulativeOffsetY > 1 || MyWallpaperService._CamulativeOffsetY < -1) {
				iY = MyWallpaperService._CamulativeOffsetY / _smoothnessK;
			}
			if (iX != 0 || iY != 0) {
				MyWallpaperService._CamulativeOffsetX -= iX;
				MyWallpaperService._CamulativeOffsetY -= iY;
				offsetMatrix(iX, iY);
			}
	
			addChildren();
			addRandomMatrixSign();
			draw();
	
			refactorMatrix();
		}

		/**
		 * Each string whose last sign's Y is still below Height counts CurentRate down. At zero it
		 * resets to FallingRate and appends a sign one cell below the last, so a rate r adds a
		 * sign every r + 1 frames.
		 */
		private void addChildren() {
			for (int i = 0; i < MyWallpaperService.MatrixDepth; i++) {
				for (FallingString item : _matrix3D.get(i)) {				
					
					if(item.Signs.get(item.Signs.size()-1).Y >= Height)
						continue;
					
					if (item.CurentRate == 0) {
						item.CurentRate = item.FallingRate;
						item.Signs.add(new MatrixSign(item.Signs.get(item.Signs.size()-1).Y + CellSizesList.get(i)));					
					} else{
						item.CurentRate--;
					}
				}
			}
		}

		/**
		 * Starts at most one string per frame, in a random layer and a random free column of it.
		 * If that layer has no free column, no string starts this frame.
		 */
		private void addRandomMatrixSign() {
			if (_currentFallingStrigs >= MyWallpaperService.MaxFallingStrings) return;		
			
			List<Integer> freeColIndexes = new ArrayList<Integer>();
			int depth = MyWallpaperService.RANDOM.nextInt(MyWallpaperService.MatrixDepth);						
			for (int j = 0; j < _fallingColumnsList.get(depth).length; j++) {
				if (!_fallingColumnsList.get(depth)[j]) freeColIndexes.add(j);
			}
			
			if (freeColIndexes.size() != 0) {
				int i = MyWallpaperService.RANDOM.nextInt(freeColIndexes.size());
				int col = freeColIndexes.get(i);

				int fallingSpeed = MyWallpaperService.RANDOM.nextInt(_fallingSpeeds);
				
				float x = col * CellSizesList.get(depth);				
				// Fade step from 5 to 19 with the default bounds.
				int stepAlpha = MyWallpaperService.RANDOM.nextInt(MyWallpaperService.MaxAlphaStep - MyWallpaperService.MinAlphaStep) + MyWallpaperService.MinAlphaStep;				
				FallingString item = new FallingString(x, stepAlpha, col, fallingSpeed);
				// The first sign sits one cell down, since drawText uses Y as the text baseline.
				item.Signs.add(new MatrixSign(CellSizesList.get(depth)));
				
				_matrix3D.get(depth).add(item);
				_fallingColumnsList.get(depth)[col] = true;
				
				_currentFallingStrigs++;
			}			
		}

		/**
		 * Applies an eased offset. The background moves a tenth of it, clamped so the image still
		 * covers the screen, and each layer's strings shift and wrap around.
		 */
		private void offsetMatrix(float realOffsetX, float realOffsetY) {
			if (MyWallpaperService._hasBackgroundImage) {
				_backgroundOffsetX += (realOffsetX / 10);
				_backgroundOffsetY += (realOffsetY / 10);	
				
				// With a start x of -198, the offset stays within -198..198, so the bitmap's left
				// edge stays between -396 and 0 and its right edge stays past Width.
				if (_backgroundOffsetX < _startBackgroundPointF.x)
					_backgroundOffsetX = _startBackgroundPointF.x;
				else if (_backgroundOffsetX > -_startBackgroundPointF.x) 
					_backgroundOffsetX = -_startBackgroundPointF.x;
				if (_backgroundOffsetY < _startBackgroundPointF.y) 
					_backgroundOffsetY = _startBackgroundPointF.y;
				else if (_backgroundOffsetY > -_startBackgroundPointF.y) 
					_backgroundOffsetY = -_startBackgroundPointF.y;
			}
			
			for (int i = 0; i < _matrix3D.size(); i++) {
				// Farther layers move less sideways and more vertically. With four layers the
				// factors are 1, 1/2, 1/3 and 1/4, so layer 3 moves a quarter of X and four times
				// Y.
				float offsetX = realOffsetX * getOffsetK(i);
				float offsetY = realOffsetY / getOffsetK(i);				
				for (int j = 0; j < _matrix3D.get(i).size(); j++) {
				
					_matrix3D.get(i).get(j).OffsetX += offsetX; 

					float x = _matrix3D.get(i).get(j).X
							+ _matrix3D.get(i).get(j).OffsetX; 

					// Wrapping over Width plus one cell makes a string that leaves one side
					// reappear on the other.
					if (x > Width){
						_matrix3D.get(i).get(j).OffsetX -= (Width + CellSizesList
								.get(i));
					}
					else if (x < -CellSizesList.get(i)) {
						_matrix3D.get(i).get(j).OffsetX += (Width + CellSizesList
								.get(i));
					}
					for (int n = 0; n < _matrix3D.get(i).get(j).Signs.size(); n++) {
						
						
						_matrix3D.get(i).get(j).Signs.get(n).OffsetY -= offsetY;
						float y = _matrix3D.get(i).get(j).Signs.get(n).Y	+ _matrix3D.get(i).get(j).Signs.get(n).OffsetY;

						// Each sign wraps vertically on its own, over Height plus one cell.
						if (y > Height + CellSizesList.get(i)) {
							_matrix3D.get(i).get(j).Signs.get(n).OffsetY -= (Height + CellSizesList.get(i));
						}
						else if (y < 0) {
							_matrix3D.get(i).get(j).Signs.get(n).OffsetY += (Height + CellSizesList.get(i));
						}
					}
				}

			}
		}

		/**
		 * 1 / MatrixDepth is integer division. With more than one layer the exponent is 1, giving
		 * 1 / (1 + depth); with a single layer the exponent is 2, which still gives 1 at depth 0.
		 */
		private float getOffsetK(float currentDepth) {
			return (float) (1 / Math.pow(1 + currentDepth,
					(1 / MyWallpaperService.MatrixDepth + 1)));
		}

		/**
		 * Removes a string whose only sign has faded below 54 and frees its column. Otherwise it
		 * drops a faded head sign and then lowers the alpha of every remaining sign.
		 */
		private void refactorMatrix() {
			for (int i = 0; i < _matrix3D.size(); i++)
			{					
				for (int j = 0; j < _matrix3D.get(i).size(); j++) {
					int fallingStep = _matrix3D.get(i).get(j).AlphaStep;
					
					if (_matrix3D.get(i).get(j).Signs.size() == 1 && _matrix3D.get(i).get(j).Signs.get(0).Alpha < 54) {						
						if(_matrix3D.get(i).get(j).Column >= 0)
							_fallingColumnsList.get(i)[_matrix3D.get(i).get(j).Column] = false;
						_matrix3D.get(i).remove(j);								
						_currentFallingStrigs--;
						// The index steps back so the element shifted into slot j is not skipped.
						j--;
						continue;
					}
					if(_matrix3D.get(i).get(j).Signs.get(0).Alpha < 54)
						_matrix3D.get(i).get(j).Signs.remove(0);
					
					for (int c = 0; c < _matrix3D.get(i).get(j).Signs.size(); c++) {				
						int alpha = _matrix3D.get(i).get(j).Signs.get(c).Alpha;				
						if (alpha < MinCountAlphaSteps) {
							_matrix3D.get(i).get(j).Signs.get(c).Alpha -= fallingStep;
						}
						else _matrix3D.get(i).get(j).Signs.get(c).Alpha--;					
					}				
			 	}	
		 	}	 
		}
		
		SensorManager _sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);


		/**
		 * A null URI is stored as an empty string, which loadUri reads back as no image.
		 */
		private void saveUri(Uri uri) {
		    _sPref = PreferenceManager.getDefaultSharedPreferences(MyWallpaperService.this);
		    SharedPreferences.Editor ed = _sPref.edit();
		    String s = uri == null ? "" : uri.toString();
		    ed.putString(URI_NAME, s);
		    ed.commit();
		}

		public  Uri loadUri() {
		    _sPref = PreferenceManager.getDefaultSharedPreferences(MyWallpaperService.this);
		    Uri uri = null;
		    try {
		      // A parse failure leaves the result null, so callers fall back to the default image.
		      String s = _sPref.getString(URI_NAME, null);
		      if(s != null && !s.isEmpty())
	    	  	uri = Uri.parse(s);	    
		    } catch(Exception  e){
		    	//here must be null
		    }
		    return uri;
		}
		
		/**
		 * Called when the engine is hidden, when its surface is destroyed, and from the static
		 * StopHandlers.
		 */
		private void stopHandlers() {
			_sensorManager.unregisterListener(_sensorDataManager);			
			handler.removeCallbacks(drawRunner);		
		}
		
		private final Runnable drawRunner = new Runnable() {
			@Override
			public void run() {
				updateScreen();
			}
		};
	}	
}
