/*
 * Composes the scene for a scripted visual presentation: a full-screen view draws image layers,
 * held in layerMap and ordered by layerOrder, into an off-screen bitmap and scales that bitmap
 * onto the screen. Each call to tick advances state from avg.currentTime: camera moves and zooms,
 * camera shake and quake, per-layer animations, queued deletions, the transition wipe and the
 * message window shake, invalidating the view when something changed. onDraw then renders the
 * layers level by level, can invert colours, and lets other screens draw on top. The setLayer…
 * methods forward script commands to layers by id, and some of them accept group ids such as
 * "all", "allchar"/"allchr" or "camera". initialize must run before tick, onDraw or any layer
 * call, because it creates the bitmaps, maps and wipe state they use.
 */
package jp.garrerix.tsuriotsu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TCanvasDelta extends View {

	private static final int LayerLevelBG = 0;
	private static final int LayerLevelEV = 6;
	/**
	 * Size of layerOrder, so valid levels run from 0 to 98; setLayerOrder with any other level
	 * throws IndexOutOfBoundsException.
	 */
	private static final int LayerLevelCount = 99;
	private static final int ThumbnailHeight = 72;
	/**
	 * Last step of a mask wipe. Mask values run from 0 to 127, and each pixel needs 16 steps past
	 * its own value to fade out. At index 143 the largest value 127 gives 255 - 16*16 = -1, so
	 * every pixel is cleared by the end.
	 */
	private static final int WipeMaskCountMax = 143;
	/**
	 * Alpha lost per step once a mask pixel's threshold is passed: 255 / 16 ≈ 16 steps from opaque
	 * to clear.
	 */
	private static final int WipeMaskCountPitch = 16;
	private static final int debugFontSize = 12;

	/**
	 * The hosting activity; the constructor casts the Context to it, so any other Context type
	 * throws ClassCastException.
	 */
	private Avg avg;

	/**
	 * Off-screen frame at canvas resolution. Every layer is rendered into it, and backDrawable
	 * stretches it onto the surface rectangle.
	 */
	public Bitmap backImage;
	private Canvas backCanvas;
	private BitmapDrawable backDrawable = null;

	/**
	 * Layers by id. Draw order comes only from layerOrder, so an id must be in both for it to be
	 * drawn, and an id present only in layerOrder is skipped in onDraw.
	 */
	public Map<String,TImageDelta> layerMap;
	/**
	 * One list of ids per level. onDraw walks levels in ascending order and each list front to
	 * back, so later entries are painted over earlier ones.
	 */
	public List<List<String>> layerOrder;

	private TShake tShakeMessage = new TShake(); 
	private TWipe tWipe;
	/**
	 * Ids queued for removal. tick deletes them only after its loop over layerMap has finished,
	 * because removing entries from a HashMap while iterating its keySet would throw
	 * ConcurrentModificationException.
	 */
	public List<String> deleteList = new ArrayList<String>();



	/**
	 * avg.currentTime seen by the previous tick. It starts at 0, so on the first tick elapsedTime
	 * equals the whole current time.
	 */
	long oldCurrentTime = 0;


	/**
	 * Overlay that holds a snapshot of the previous frame during a wipe and fades or masks it away
	 * over the new scene.
	 */
	private WipeView wipeView;

	// コンストラクタ
	public TCanvasDelta( Context context ) {

		// The view is added to the activity before WipeView is created, so the wipe overlay added
		// afterwards sits above it.
		super(context);

		avg = (Avg)context;

		avg.addContentView( this, new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ));
		this.setVisibility( View.VISIBLE );

		wipeView = new WipeView( avg );

	}

	public void initialize() {

		// The frame buffer uses logical canvas size; the drawable bounds below map it to the
		// left/top offset and size of the on-screen surface, which scales it.
		backImage = Bitmap.createBitmap( avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888 );
		backCanvas = new Canvas( backImage );
		backDrawable = new BitmapDrawable( avg.getResources(), backImage );
		backDrawable.setAntiAlias( true );
		backDrawable.setBounds( 
				avg.tScreenStatus.left, 
				avg.tScreenStatus.top, 
				avg.tScreenStatus.left+avg.tScreenStatus.surfaceWidth, 
				avg.tScreenStatus.top+avg.tScreenStatus.surfaceHeight );
		
		// When avg.tmovie2 is set, the frame starts transparent instead of opaque black. onDraw
		// repeats the same choice on every frame.
		if ( avg.tmovie2 != null ) {
			backImage.eraseColor( Color.TRANSPARENT );
		} else {
			backImage.eraseColor( Color.BLACK );
		}

		layerMap = new HashMap<String,TImageDelta>();
		layerOrder = new ArrayList<List<String>>();
		// layerOrder needs all 99 lists before clearLayers runs, because clearLayers clears every
		// list by index.
		for ( int i=0; i < LayerLevelCount; i++ ) {
			layerOrder.add( new ArrayList<String>() );
		}
		clearLayers();

		tWipe = new TWipe();
		tWipe.initialize();

		wipeView.initialize();

		clearCamera();
		
		debugTextPaint = new Paint( Paint.ANTI_ALIAS_FLAG );
		debugTextPaint.setTextSize( debugFontSize );
		debugTextPaint.setColor( Color.WHITE );
		debugTextPaint2 = new Paint( Paint.ANTI_ALIAS_FLAG );
		debugTextPaint2.setTextSize( debugFontSize );
		debugTextPaint2.setColor( Color.BLACK );
		debugTextPaint2.setAntiAlias( true );
		debugTextPaint2.setStrokeWidth( 5 );
		debugTextPaint2.setAlpha( 160 );
		debugTextPaint2.setStyle( Paint.Style.STROKE );

	}

	public void tick() {

		// Elapsed time drives the shake and quake countdowns; absolute time drives the camera
		// interpolation and the wipe.
		long elapsedTime = avg.currentTime - oldCurrentTime;
		long currentTime = avg.currentTime;
		oldCurrentTime = currentTime;

		
		
		// カメラフラグ等の反映
		float cameraRelativeTime, cameraTime;
		// Consumes every camera-move command whose end time has passed, then interpolates linearly
		// within the first one still running. Example: from x 0 to 100 between times 1000 and
		// 2000, at 1500 cameraX = 0 + 100 * 500 / 1000 = 50.
		while ( tCameraMove.isAction() ) {
			TAction<TPoint>.Command com = tCameraMove.get();


			if ( currentTime >= com.endTime ) {
				tCameraMove.next();
				this.invalidate();
				continue;
			}

			cameraTime = com.endTime - com.startTime; 
			cameraRelativeTime = currentTime - com.startTime;
			cameraX = Math.round( com.start.x + ( com.end.x - com.start.x ) * cameraRelativeTime / cameraTime );
			cameraY = Math.round( com.start.y + ( com.end.y - com.start.y ) * cameraRelativeTime / cameraTime );
			this.invalidate();

			break;
		}

		// With no move queued, the camera snaps to the script's stored position. setCamera writes
		// the target there in advance, so after the last command ends the camera holds the target
		// exactly.
		if ( tCameraMove.isAction() == false ) {
			cameraX = avg.localdata.script.getCameraX(); 
			cameraY = avg.localdata.script.getCameraY();

		}

		// Zoom follows the same queue rule as the move, but interpolates in float without
		// rounding.
		while ( tCameraScale.isAction() ) {
			TAction<Float>.Command com = tCameraScale.get();

			if ( currentTime >= com.endTime ) {
				tCameraScale.next();
				this.invalidate();
				continue;
			}

			cameraTime = com.endTime - com.startTime; 
			cameraRelativeTime = currentTime - com.startTime;
			cameraScale = com.start + ( com.end - com.start ) * cameraRelativeTime / cameraTime;
			this.invalidate();

			break;
		}

		if ( tCameraScale.isAction() == false ) {
			cameraScale = avg.localdata.script.getCameraScale();
		}

		int stime;
		int value;

		// カメラシェイクの反映
		value = avg.localdata.script.getCameraSTime();
		// A negative shake time means shake is off. 0 means it runs with no end, using the clock
		// as its phase. A positive value counts down by elapsed time; at or below zero it becomes
		// -1, which is saved back and also zeroes the offsets on this tick.
		if ( value >= 0 ) {

			if ( value != 0 ) {
				stime = value - (int)elapsedTime;
				if ( stime <= 0 ) {
					stime = -1;
				} 
				avg.localdata.script.setCameraSTime( stime );

			} else {
				stime = (int)avg.currentTime;
			}

			int sv = avg.localdata.script.getCameraSV();
			int sh = avg.localdata.script.getCameraSH();
			int svi = avg.localdata.script.getCameraSVI();
			int shi = avg.localdata.script.getCameraSHI();
			
			// Flips between -sv and +sv every svi time units. Example: sv 4, svi 50: stime 120
			// gives 120/50 = 2, even, so -4; stime 160 gives 3, odd, so +4. sv drives X and sh
			// drives Y.
			cameraOffsetX = ( sv * ( ( ( stime / svi ) & 1 ) * 2 - 1 ) );
			cameraOffsetY = ( sh * ( ( ( stime / shi ) & 1 ) * 2 - 1 ) );
			if ( stime == -1 ) { 
				cameraOffsetX = 0; 
				cameraOffsetY = 0; 
			}
			this.invalidate();

		} else {
			cameraOffsetX = 0;
			cameraOffsetY = 0;
		}


		// カメラクエイクの反映
		value = avg.localdata.script.getCameraQTime();
		// Quake uses the same time rules as shake. Its random offset is added on top of the shake
		// offset computed above.
		if ( value >= 0 ) {

			if ( value != 0 ) {
				stime = value - (int)elapsedTime;
				if ( stime <= 0 ) {
					stime = -1;
				} 
				avg.localdata.script.setCameraQTime( stime );

			} else {
				stime = (int)avg.currentTime;
			}
			
			int qv = avg.localdata.script.getCameraQV();
			int qh = avg.localdata.script.getCameraQH();
			int qi = avg.localdata.script.getCameraQI();
			
			int qvHalf = qv / 2;
			
			// Sign of the quake, +1 or -1, set by the parity of stime / qi. It is applied to both
			// axes.
			int qhDirection = ( ( stime / qi ) & 1) * 2 - 1;
			
			// Scaling by 10 here and dividing by 10.0 below truncates the random offset to tenths
			// of a pixel. Example: qh 8, sign +1 gives qhTemp 40, so the offset lies in 0.0…3.9.
			int qhTemp = qh / 2 * qhDirection * 10;
			int qvTemp = qvHalf * qhDirection * 10;
			
			cameraOffsetX += (int) ( Math.random() * qhTemp ) / 10.0F;
			cameraOffsetY += (int) ( Math.random() * qvTemp ) / 10.0F;
			this.invalidate();

		} 
		
		
		
		// レイヤーＭＯＶＥの反映
		for ( String id : layerMap.keySet() ) {
			// Each layer advances its own animations and reports whether it changed. One changed
			// layer is enough to invalidate the view.
			boolean isInvalidate = layerMap.get( id ).tick( currentTime );
			if ( isInvalidate ) {
				this.invalidate();
			}

		}
		// deleteLayer keeps its own local list, which shadows this field, so clearing the field
		// afterwards is still needed.
		for ( String id : deleteList ) {
			deleteLayer( id );
		}
		deleteList.clear();


		// ワイプ
		if ( tWipe.mode == TWipe.WipeFade ) {

			// isTime returns false on the first tick after setWipe and then fixes the start time,
			// so the wipe duration is measured from the second tick.
			if ( tWipe.isTime() ) {
				if ( currentTime < tWipe.endTime ) {

					// Opacity of the old frame falls linearly from 255 to 0. Example: a 500 ms
					// fade at 250 ms gives 255 - 63750/500 = 255 - 127 = 128. With time 0 the end
					// is reached at once and the overlay is removed on that tick.
					value = Math.round( 255 - ( 255 * ( currentTime - tWipe.startTime ) / ( tWipe.endTime - tWipe.startTime ) ) );
					wipeView.setOpacity( value );

				} else {

					wipeView.destroy();
					tWipe.mode = TWipe.WipeNone;

				}

				wipeView.invalidate();

			}

		} else if ( tWipe.mode == TWipe.WipeMask ) {

			if ( tWipe.isTime() ) {

				if ( currentTime < tWipe.endTime ) {

					// Progress from 0 up to, but not reaching, 143 while running. renderMask
					// applies each step cumulatively to the same pixel buffer.
					value = Math.round( WipeMaskCountMax * ( currentTime - tWipe.startTime ) / ( tWipe.endTime - tWipe.startTime ) );
					wipeView.renderMask( value );
					
				} else {

					wipeView.destroy();
					tWipe.mode = TWipe.WipeNone;

				}

				wipeView.invalidate();

			}

		}

		// メッセージシェイクの反映
		int phase = avg.getPhase();
		// The message window is repositioned only while messages are shown and outside the two
		// loading phases listed.
		if ( avg.isMesOffFlag() == false && 
				phase != TStatus.PScriptLoadStart && 
				phase != TStatus.PSaveLoadTick ) {

			int x = 0;
			int y = 0;
			if ( tShakeMessage.isAction() ) {
				TPoint p = tShakeMessage.get( currentTime );
				x = p.x;
				y = p.y;
			}

			// The "$mesx" flag is in logical units, so it is converted to screen pixels with the
			// canvas scale and magnification before the shake offset is added.
			int mesx = (int)( avg.localdata.flags.getLocalFlagInt( "$mesx" ) * avg.tScreenStatus.canvasScale * avg.tScreenStatus.magnification );
			avg.tMessageBeta.setXY( x+mesx, y );
			if ( avg.tSelect.getVisible() ) {
				avg.tSelect.invalidate();
			}

		}

	}	

	@Override
	protected void onDraw( Canvas canvas ) {

		super.onDraw( canvas );
		
		// Any NullPointerException in this pass, for example before initialize has created
		// backImage, is caught and that frame is left undrawn.
		try{		
	
			String line2Debug = "";
			if( avg.tmovie2 != null ) {
				backImage.eraseColor( Color.TRANSPARENT );
			} else {
				backImage.eraseColor( Color.BLACK );
			}
			
			// The wipe overlay is shifted by the same camera shake offset through its layout
			// margins, so the old frame shakes along with the scene.
			FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)wipeView.getLayoutParams();
			flp.leftMargin = (int)cameraOffsetX; 
			flp.topMargin = (int)cameraOffsetY; 
			wipeView.setLayoutParams( flp );
	
			line2Debug = line2Debug +"camera:("+cameraX+","+cameraY+") scale="+cameraScale+"\n";
			// Draw order is ascending level, then list position. The same walk builds the debug
			// text that is later handed to avg.tDebug.
			for ( List<String> levelList : layerOrder ) {
				for ( String id : levelList ) {
					line2Debug = line2Debug + id + ":";
					TImageDelta tImageDelta = layerMap.get( id );
					if ( tImageDelta != null ) {
						tImageDelta.render( backCanvas );
						line2Debug = line2Debug + tImageDelta.getDebugString();
					}
					line2Debug= line2Debug + "\n";
				}
			}
			
			if ( avg.localdata.script.getNegative() ) {
				int w = backImage.getWidth();
				int h = backImage.getHeight();
				int[] pixel = new int[w*h];
				backImage.getPixels( pixel, 0, w, 0, 0, w, h );
				// Inverts R, G and B but keeps alpha. Subtracting each masked channel from its
				// full value cannot borrow across channels. Example: 0xFF102030 becomes
				// 0xFFEFDFCF.
				for ( int i = 0; i < pixel.length; i++ ) {
					int c = pixel[i];
					int c0 = c & 0x000000ff;
					int c1 = c & 0x0000ff00;
					int c2 = c & 0x00ff0000;
					int c3 = ( c & 0xff000000 ) | ( 0x00ff0000 - c2 ) | ( 0x0000ff00 - c1 ) | ( 0x000000ff - c0 );
					pixel[i] = c3;
				}
				backImage.setPixels( pixel, 0, w, 0, 0, w, h );
			}
	
			// These screens are drawn after the layers and the negative step, so they are never
			// inverted.
			avg.ttitlemenu.render( backCanvas );
			avg.tGeneralMap.render( backCanvas );
			avg.tStaffRoll.render( backCanvas );
			
			backDrawable.draw( canvas );
	
			if ( avg.tDebug != null ) {
				avg.tDebug.debugStatusText = line2Debug;
			}
			
		} catch ( NullPointerException e ) {
		
		}

	}

	public void setNegative( boolean bool ) {
		avg.localdata.script.setNegative( bool );
	}

	// メッセージウィドウシェイク
	public void startMessageWindowShake( int x, int y, int sx, int sy, int d, long t ) {
		tShakeMessage.set( x, y, sx, sy, d, t );
	}
	public void stopMessageWindowShake() {
		tShakeMessage.clear();
	}
	public boolean isMessageWindowShake() {
		return tShakeMessage.isAction();
	}

	// ワイプ
	private class TWipe {

		private static final byte WipeNone = 0;
		private static final byte WipeFade = 1;
		private static final byte WipeMask = 2;

		private long startTime;
		private long endTime;
		private byte mode;

		private int delay;

		private void initialize() {
			mode = WipeNone;
			delay = 0;
		}

		/**
		 * Stores the duration in endTime until the start is known; delay 1 makes the first isTime
		 * call return false.
		 */
		private void setTime( int time ) {
			startTime = 0;
			endTime = time;
			delay = 1;
		}

		/**
		 * When delay drops below zero, startTime becomes the current time and endTime the start
		 * plus the stored duration. Example: duration 500 fixed at time 10000 gives endTime 10500.
		 * After that it always returns true.
		 */
		private boolean isTime() {
			if ( delay < 0 ) {
				return true;
			}
			delay--;
			if ( delay < 0 ) {
				startTime = avg.currentTime;
				endTime += startTime;
				return true;
			}
			return false;
		}

	}

	// カメラ移動、カメラズーム
	public float cameraOffsetX;
	public float cameraOffsetY;
	/**
	 * Camera position and zoom currently shown; tick either interpolates them or copies them from
	 * the script.
	 */
	public int cameraX;
	public int cameraY;
	public float cameraScale;

	/**
	 * Queue of timed camera moves; only its first command is active.
	 */
	private TAction<TPoint> tCameraMove = new TAction<TPoint>();
	private TAction<Float> tCameraScale = new TAction<Float>();


	// 各レイヤーの属性値の保存
	void tempSave( List<String> buffer ) {

		int a, p, s;
		buffer.clear();
		for ( String id : layerMap.keySet() ) {

			TImageDelta tImageDelta = layerMap.get( id );
			String file = tImageDelta.getFilename();
			TPoint tPoint = tImageDelta.getXY();
			TFPoint tFPoint = tImageDelta.getScale();
			a = tImageDelta.getRotate();
			p = tImageDelta.getOpacity();
			s = tImageDelta.getOrder();

			Locale locale = Locale.US;
			
			float xs = tFPoint.x;
			float ys = tFPoint.y;
			
			buffer.add( 
					String.format( 
							locale, 
							"set %s %s %d %d %f %f %d %d %d%s",
							id, file, tPoint.x, tPoint.y, xs, ys, a, p, s,
							( tImageDelta.isCharacter() ? " chr" : "" ) ) );

		}

	}	

	/**
	 * Resets the shown camera to the origin at scale 1 and drops queued commands. The script's
	 * stored camera values are left unchanged.
	 */
	public void clearCamera() {

		cameraX = 0;
		cameraY = 0;
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		cameraScale = 1;

		tCameraMove.clear();
		tCameraScale.clear();

	}

	/**
	 * Animates from the script's stored camera to the new one. Both queues are cleared first, so a
	 * new call replaces any move still running. The target is written to the script at once, so
	 * tick falls back to it when the queue empties.
	 */
	public void setCamera( int x, int y, float scale, int time, long delay ) {

		TPoint tPoint1;
		TPoint tPoint2;

		int x1 = avg.localdata.script.getCameraX();
		int y1 = avg.localdata.script.getCameraY();
		float s1 = avg.localdata.script.getCameraScale();

		tCameraMove.clear();
		tCameraScale.clear();

		tPoint1 = new TPoint( x1, y1 );
		tPoint2 = new TPoint( x , y  );
		tCameraMove.add( tPoint1, tPoint2, time, delay );

		tCameraScale.add( s1, scale, time, delay );

		avg.localdata.script.setCameraX( x );
		avg.localdata.script.setCameraY( y );
		avg.localdata.script.setCameraScale( scale );

	}


	// 画像コントロール
	public void clearLayers() {
		// Releases each layer's images before forgetting it, then empties every level list,
		// leaving no stale ids in the draw order.
		for ( String id : layerMap.keySet() ) {
			layerMap.get( id ).imageRecycle();
		}
		layerMap.clear();
		for ( int levelIndex = 0; levelIndex < layerOrder.size(); levelIndex++ ) {
			layerOrder.get( levelIndex ).clear();
		}
	}

	public boolean isLayer( String id ) {
		if ( layerMap.containsKey( id ) ) {
			return true;
		}
		return false;
	}

	public void setLayer( String id, String file, int x, int y, float scale, int angle, int opacity, int level ) {
		setLayer( id, file, x, y, scale, scale, angle, opacity, level, false );
	}
	
	public void setLayer( String id, String file, int x, int y, float scale, int angle, int opacity, int level, boolean isChr ) {
		setLayer( id, file, x, y, scale, scale, angle, opacity, level, isChr );
	}

	/**
	 * Reuses an existing layer or creates one. Its place in the draw order is reset, moved to the
	 * end of its level, only when the layer is new or its level changed. Every call resets the
	 * center to 0,0, makes the layer visible and ends with deleteTrans.
	 */
	public void setLayer( String id, String file, int x, int y, float scaleX, float scaleY, int angle, int opacity, int level, boolean isChr ) {

		TImageDelta tImageDelta;
		boolean isChanged = false;
		if ( layerMap.containsKey( id ) ) {
			tImageDelta = layerMap.get( id );
			if ( tImageDelta.getLevel() != level ) {
				isChanged = true;
			}
		} else {
			tImageDelta = new TImageDelta( avg, id );
			layerMap.put( id, tImageDelta );
			isChanged = true;
		}

		tImageDelta.setFilename( file );
		tImageDelta.setXY( x, y );
		tImageDelta.setCenter( 0, 0 );
		tImageDelta.setScale( scaleX, scaleY );
		tImageDelta.setRotate( angle );
		tImageDelta.setOpacity( opacity );
		tImageDelta.setLevel( level );
		tImageDelta.setVisible( true );
		tImageDelta.setIsCharacter( isChr );

		if ( isChanged ) {
			setLayerOrder( id, level );
		}

		tImageDelta.deleteTrans();

	}

	public void setLayerXY( String id, int x, int y ) {
		setLayerXY( id, x, y, false );
	}
	/**
	 * With relative set, x and y are added to the current position. Example: a layer at (100, 50)
	 * moved by (10, -5) ends at (110, 45). Unknown ids are ignored, as in all single-id setters
	 * here.
	 */
	public void setLayerXY( String id, int x, int y, boolean relative ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			if ( relative ) {
				TPoint tp = tImageDelta.getXY();
				x += tp.x;
				y += tp.y;
			}
			tImageDelta.setXY( x, y );
		}
	}

	public void setLayerScale( String id, float s ) {
		setLayerScale( id, s, s );
	}

	public void setLayerScale( String id, float scaleX, float scaleY ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setScale( scaleX, scaleY );
		}
	}

	public void setLayerRotate( String id, int a ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setRotate( a );
		}
	}

	public void setLayerOpacity( String id, int a ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setOpacity( a );
		}
	}

	public void setLayerMask( String id, String file ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setMask( file );
		}
	}

	public void setLayerShow( String id, String file, int time, long delay ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setShow( file, time, delay );
		}
	}

	public void setFilename( String id, String file ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setFilename( file );
		}
	}
	
	public void captureLayer( String id ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.capture();
		}
	}
	
	public void setLayerNocamera( String id, boolean bool ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setNocamera( bool );
		}
	}
	
	public void setLayerNoshift( String id, boolean bool ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setNoshift( bool );
		}
	}
	
	public void setLayerCenter( String id, int x, int y ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setCenter( x, y );
		}
	}
	
	public void setLayerOwnerId( String id, String owner ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setOwnerId( owner );
		}
	}
	
	public void setLayerTopLeft( String id, boolean bool ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setTopLeft( bool );
		}
	}
	
	
	/**
	 * A non-zero time fades every layer to opacity 0 with accel 1 and marks it hidden; time 0 just
	 * makes the layers invisible. No layer is removed.
	 */
	public void hideLayerAll( int time, long delay ) {
		for (String id : layerMap.keySet()) {
			TImageDelta tImageDelta = layerMap.get( id );
			if ( time != 0 ) {
				tImageDelta.setOpacity( 0, time, 1, delay, true );
				tImageDelta.setHide();
			} else {
				tImageDelta.setVisible( false );
			}
		}
	}

	public void hideLayerAllChar( int time, long delay ) {
		for (String id : layerMap.keySet()) {
			TImageDelta tImageDelta = layerMap.get( id );
			if ( tImageDelta.isCharacter() ) {
				if ( time != 0 ) {
					tImageDelta.setOpacity( 0, time, 1, delay, true );
					tImageDelta.setHide();
				} else {
					tImageDelta.setVisible( false );
				}
			}
		}
	}

	public void hideLayer( String id ) {
		if ( layerMap.containsKey( id ) ) {
			layerMap.get( id ).setHide();
		}
	}

	public void setLayerVisible( String id, boolean bool ) {
		if ( layerMap.containsKey( id ) ) {
			layerMap.get( id ).setVisible( bool );
		}
	}

	/**
	 * "all" removes every layer except the ids "kaisou", "cine0" and "cine1". "allchar"/"allchr"
	 * removes only layers flagged as characters. Removals from layerMap happen after the loop,
	 * because removing during keySet iteration would throw.
	 */
	public void deleteLayer( String id ) {
		if ( "all".equals( id ) ) {
			List<String> deleteList = new ArrayList<String>();
			for ( String aid : layerMap.keySet() ) {
				if ( "kaisou".equals( aid ) == false &&
						"cine0".equals( aid ) == false &&
						"cine1".equals( aid ) == false ) {
					TImageDelta tImageDelta = layerMap.get( aid );
					deleteLayerOrder( aid );
					tImageDelta.imageRecycle();
					deleteList.add( aid );
					this.invalidate();

				}
			}
			for ( String aid : deleteList ) {
				layerMap.remove( aid );
			}
		} else if ( "allchar".equals( id ) || "allchr".equals( id ) ) {
			List<String> deleteList = new ArrayList<String>();
			for ( String aid : layerMap.keySet() ) {
				TImageDelta tImageDelta = layerMap.get( aid );
				if ( tImageDelta.isCharacter() ) {
					deleteLayerOrder( aid );
					tImageDelta.imageRecycle();
					deleteList.add( aid );
					this.invalidate();
				}
			}
			for ( String aid : deleteList ) {
				layerMap.remove( aid );
			}
		} else if ( layerMap.containsKey( id ) ) {
			deleteLayerOrder( id );
			layerMap.get( id ).imageRecycle();
			layerMap.remove( id );
			this.invalidate();
		}
	}

	/**
	 * Only marks the chosen layers through setAfterDelete; removal itself is left to the layer
	 * objects and deleteList.
	 */
	public void setAfterDelete( String id ) {
		if ( "all".equals( id ) ) {
			for ( String aid : layerMap.keySet() ) {
				layerMap.get( aid ).setAfterDelete();
				this.invalidate();
			}
		} else if ( "allchar".equals( id ) || "allchr".equals( id ) ) {
			for ( String aid : layerMap.keySet() ) {
				TImageDelta tImageDelta = layerMap.get( aid );
				if ( tImageDelta.isCharacter() ) {
					tImageDelta.setAfterDelete();
					this.invalidate();
				}
			}
		} else if ( layerMap.containsKey( id ) ) {
			layerMap.get( id ).setAfterDelete();
			this.invalidate();
		}
	}


	// 画像レイヤーの管理：ＭＯＶＥ処理
	public void setLayerAnimationMove( String id, int x, int y, int time, int accel, long delay, boolean immediate, boolean add ) {
		if ( add ) {
			setLayerAnimationMoveOffset( id, x, y, time, accel, delay, immediate );
		} else {
			setLayerAnimationMove( id, x, y, time, accel, delay, immediate );
		}
	}
	
	/**
	 * With time 0 the position is set at once instead of starting a timed move. "allchar"/"allchr"
	 * applies to every character layer.
	 */
	public void setLayerAnimationMove( String id, int x, int y, int time, int accel, long delay, boolean immediate ) {
		if ( "allchar".equals( id ) || "allchr".equals( id ) ) {
			for ( String aid : layerMap.keySet() ) {
				TImageDelta tImageDelta = layerMap.get( aid );
				if ( tImageDelta.isCharacter() ) {
					if ( time != 0 ) {
						tImageDelta.setMove( x, y, time, accel, delay, immediate );
					} else {
						tImageDelta.setXY( x, y );
					}
				}
			} 
		} else if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			if ( time != 0 ) {
				tImageDelta.setMove( x, y, time, accel, delay, immediate );
			} else {
				tImageDelta.setXY( x, y );
			}
		}
	}

	/**
	 * Relative variant: a zero-time call adds x and y to the current position directly.
	 */
	public void setLayerAnimationMoveOffset( String id, int x, int y, int time, int accel, long delay, boolean immediate ) {
		if ( "allchar".equals( id ) || "allchr".equals( id ) ) {
			for ( String aid : layerMap.keySet() ) {
				TImageDelta tImageDelta = layerMap.get( aid );
				if ( tImageDelta.isCharacter() ) {
					if ( time != 0 ) {
						tImageDelta.setMoveOffset( x, y, time, accel, delay, immediate );
					} else {
						TPoint currentXY = tImageDelta.getXY();
						tImageDelta.setXY( currentXY.x + x, currentXY.y + y );
					}
				}
			} 
		} else if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			if ( time != 0 ) {
				tImageDelta.setMoveOffset( x, y, time, accel, delay, immediate );
			} else {
				TPoint currentXY = tImageDelta.getXY();
				tImageDelta.setXY( currentXY.x + x, currentXY.y + y );
			}
		}
	}

	public void setLayerAnimationMove2( String id, int x, int y, int time, int accel, long delay, boolean immediate, boolean add ) {
		if ( add ) {
			setLayerAnimationMoveOffset2( id, x, y, time, accel, delay, immediate );
		} else {
			setLayerAnimationMove2( id, x, y, time, accel, delay, immediate );
		}
	}
	
	/**
	 * Unlike setLayerAnimationMove, the single-id branch always passes the time to setMove, even
	 * when it is 0. The character-group branch still sets the position directly for time 0.
	 */
	public void setLayerAnimationMove2( String id, int x, int y, int time, int accel, long delay, boolean immediate ) {
		if ( "allchar".equals( id ) || "allchr".equals( id ) ) {
			for ( String aid : layerMap.keySet() ) {
				TImageDelta tImageDelta = layerMap.get( aid );
				if ( tImageDelta.isCharacter() ) {
					if ( time != 0 ) {
						tImageDelta.setMove( x, y, time, accel, delay, immediate );
					} else {
						tImageDelta.setXY( x, y );
					}
				}
			} 
		} else if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setMove( x, y, time, accel, delay, immediate );
		}
	} 

	/**
	 * Always forwards to setMoveOffset, including time 0, for both the group and the single layer.
	 */
	public void setLayerAnimationMoveOffset2( String id, int x, int y, int time, int accel, long delay, boolean immediate ) {
		if ( "allchar".equals( id ) || "allchr".equals( id ) ) {
			for ( String aid : layerMap.keySet() ) {
				TImageDelta tImageDelta = layerMap.get( aid );
				if ( tImageDelta.isCharacter() ) {
					tImageDelta.setMoveOffset( x, y, time, accel, delay, immediate );
				}
			} 
		} else if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setMoveOffset( x, y, time, accel, delay, immediate );
		}
	} 

	public void setLayerActionMove( String id, List<String> list, boolean acellerateFlag, long delay ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setActionMove( list, acellerateFlag, delay );
		}
	}

	// 画像レイヤーの管理：拡大縮小処理
	public void setLayerAnimationScale( String id, float scale, int time, int accel, long delay, boolean immediate ) {
		setLayerAnimationScale( id, scale, scale, time, accel, delay, immediate );
	}
	
	/**
	 * Time 0 sets the scale at once; otherwise a timed scale is started on each matched layer.
	 */
	public void setLayerAnimationScale( String id, float scaleX, float scaleY, int time, int accel, long delay, boolean immediate ) {
		if ( "allchar".equals( id ) || "allchr".equals( id ) ) {
			for ( String aid : layerMap.keySet() ) {
				TImageDelta tImageDelta = layerMap.get( aid );
				if ( tImageDelta.isCharacter() ) {
					if ( time != 0 ) {
						tImageDelta.setScale( scaleX, scaleY, time, accel, delay, immediate );
					} else {
						tImageDelta.setScale( scaleX, scaleY );
					}
				}
			} 
		} else if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			if ( time != 0 ) {
				tImageDelta.setScale( scaleX, scaleY, time, accel, delay, immediate );
			} else {
				tImageDelta.setScale( scaleX, scaleY );
			}
		}
	}

	public void setLayerAnimationScale2( String id, float scale, int time, int accel, long delay, boolean immediate ) {
		setLayerAnimationScale2( id, scale, scale, time, accel, delay, immediate );
	}
	
	/**
	 * Always starts a timed scale, passing time as given, even 0.
	 */
	public void setLayerAnimationScale2( String id, float scaleX, float scaleY, int time, int accel, long delay, boolean immediate ) {
		if ( "allchar".equals( id ) || "allchr".equals( id ) ) {
			for ( String aid : layerMap.keySet() ) {
				TImageDelta tImageDelta = layerMap.get( aid );
				if ( tImageDelta.isCharacter() ) {
					tImageDelta.setScale( scaleX, scaleY, time, accel, delay, immediate );
				}
			} 
		} else if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setScale( scaleX, scaleY, time, accel, delay, immediate );
		}
	}

	// 画像レイヤーの管理：角度
	public void setLayerAnimationRotate( String id, int a, int time, int accel, long delay, boolean immediate ) {
		if ( "allchar".equals( id ) || "allchr".equals( id ) ) {
			for ( String aid : layerMap.keySet() ) {
				TImageDelta tImageDelta = layerMap.get( aid );
				if ( tImageDelta.isCharacter() ) {
					if ( time != 0 ) {
						tImageDelta.setRotate( a, time, accel, delay, immediate );
					} else {
						tImageDelta.setRotate( a );
					}
				}
			} 
		} else if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			if ( time != 0 ) {
				tImageDelta.setRotate( a, time, accel, delay, immediate );
			} else {
				tImageDelta.setRotate( a );
			}
		}
	}

	/**
	 * Always starts a timed rotation, even with time 0.
	 */
	public void setLayerAnimationRotate2( String id, int a, int time, int accel, long delay, boolean immediate ) {
		if ( "allchar".equals( id ) || "allchr".equals( id ) ) {
			for ( String aid : layerMap.keySet() ) {
				TImageDelta tImageDelta = layerMap.get( aid );
				if ( tImageDelta.isCharacter() ) {
					tImageDelta.setRotate( a, time, accel, delay, immediate );
				}
			} 
		} else if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setRotate( a, time, accel, delay, immediate );
		}
	} 

	// 画像レイヤーの管理：透明度処理
	public void setLayerAnimationOpacity( String id, int a, int time, int accel, long delay, boolean immediate ) {
		if ( "allchar".equals( id ) || "allchr".equals( id ) ) {
			for ( String aid : layerMap.keySet() ) {
				TImageDelta tImageDelta = layerMap.get( aid );
				if ( tImageDelta.isCharacter() ) {
					if ( time != 0 ) {
						tImageDelta.setOpacity( a, time, accel, delay, immediate );
					} else {
						tImageDelta.setOpacity( a );
					}
				}
			} 
		} else if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			if ( time != 0 ) {
				tImageDelta.setOpacity( a, time, accel, delay, immediate );
			} else {
				tImageDelta.setOpacity( a );
			}
		}
	}

	/**
	 * Always starts a timed opacity change, even with time 0.
	 */
	public void setLayerAnimationOpacity2( String id, int a, int time, int accel, long delay, boolean immediate ) {
		if ( "allchar".equals( id ) || "allchr".equals( id ) ) {
			for ( String aid : layerMap.keySet() ) {
				TImageDelta tImageDelta = layerMap.get( aid );
				if ( tImageDelta.isCharacter() ) {
					tImageDelta.setOpacity( a, time, accel, delay, immediate );
				}
			} 
		} else if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setOpacity( a, time, accel, delay, immediate );
		}
	} 

	public void setLayerAnimationMoveLoop( String id, boolean loop ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setMoveLoop( loop );
		}

	}

	public void setLayerAnimationScaleLoop( String id, boolean loop ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setScaleLoop( loop );
		}

	}

	public void setLayerAnimationRotateLoop( String id, boolean loop ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setRotateLoop( loop );
		}
	}

	public void setLayerAnimationOpacityLoop( String id, boolean loop ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setOpacityLoop( loop );
		}
	}

	public void setAnim( String id, String file, int time, String alphaFile ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setAnim( file, time, alphaFile );
		}
	}
	public void stopAnim( String id ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.stopAnim();
		}
	}


	// 画像レイヤーの管理：画像の揺れ
	public void setLayerShake( String id, int sx, int sy, int sxi, int syi, int stime, long delay ) {
		if ( "camera".equals( id ) ) {

			avg.localdata.script.setCameraShake( sx, sy, sxi, syi, stime );

		} else if ( layerMap.containsKey( id ) ) {

			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setShake( sx, sy, sxi, syi, stime, delay );

		}
	}
	public void setLayerQuake( String id, int qh, int qv, int qhi, int qvi, long delay ) {
		if ( "camera".equals( id ) ) {

			avg.localdata.script.setCameraQuake( qh, qv, qhi, qvi );

		} else if ( layerMap.containsKey( id ) ) {

			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setQuake( qh, qv, qhi, qvi, delay );

		}
	}

	public void stopLayerShake( String id ) {
		if ( layerMap.containsKey( id ) ) {

			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.stopShake();

		}
	}

	// 画像レイヤーの管理：動作停止
	public void stopLayerAnimationMove( String id ) {
		stopLayerAnimationMove( id, false );
	}
	
	public void stopLayerAnimationMove( String id, boolean flag ) {
		if ( layerMap.containsKey( id ) ) {

			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.stopMove( flag );

		}
	}

	public void stopLayerAnimationScale( String id ) {
		stopLayerAnimationScale( id, false );
	}
	
	public void stopLayerAnimationScale( String id, boolean flag ) {
		if ( layerMap.containsKey( id ) ) {

			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.stopScale( flag );

		}
	}

	public void stopLayerAnimationRotate( String id ) {
		stopLayerAnimationRotate( id, false );
	}
	
	public void stopLayerAnimationRotate( String id, boolean flag ) {
		if ( layerMap.containsKey( id ) ) {

			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.stopRotate( flag );

		}
	}

	public void stopLayerAnimationOpacity( String id ) {
		stopLayerAnimationOpacity( id, false );
	}
	
	public void stopLayerAnimationOpacity( String id, boolean flag ) {
		if ( layerMap.containsKey( id ) ) {

			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.stopOpacity( flag );

		}
	}

	public void stopLayerAnimationAll( String id ) {
		stopLayerAnimationAll( id, false );
	}
	
	/**
	 * For "all" or "camera", negative shake and quake times turn those effects off in tick, and
	 * the camera queues are emptied. With flag set, the current interpolated camera is saved to
	 * the script so the camera stays where it stopped; without it, tick snaps to the previously
	 * stored target.
	 */
	public void stopLayerAnimationAll( String id, boolean flag ) {

		if ( "all".equals( id ) || "camera".equals( id ) ) {

			avg.localdata.script.setCameraSTime( -1 );
			avg.localdata.script.setCameraQTime( -1 );

			tCameraMove.clear();
			tCameraScale.clear();

			if ( flag ) {
				avg.localdata.script.setCameraX( cameraX );
				avg.localdata.script.setCameraY( cameraY );
				avg.localdata.script.setCameraScale( cameraScale );
			}
		}

		if ( "all".equals( id ) ) {

			for ( String aid : layerMap.keySet() ) {
				layerMap.get( aid ).stopAnimation( flag );
			}	

		} else if ( "allchar".equals( id ) || ( "allchr".equals( id ) ) ) {

			for ( String aid : layerMap.keySet() ) {
				TImageDelta tImageDelta = layerMap.get( aid );
				if ( tImageDelta.isCharacter() ) {
					tImageDelta.stopAnimation( flag );
				}
			}	

		} else if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.stopAnimation( flag );
		}
	}


	public void setLayerSnow( String id, int time ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			tImageDelta.setSnow( time );
		}
	}

	public boolean isLayerCharacter( String id ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			return tImageDelta.isCharacter();
		}
		return false;
	}

	/**
	 * Does nothing while skipping. Otherwise the current frame is copied into the overlay at full
	 * opacity, and the new scene drawn underneath is revealed as the overlay fades or is masked
	 * away. When effects are off or the skip flag is set, a zero-length fade is used, so the
	 * overlay disappears on the next active tick.
	 */
	public void setWipe( String file, int time ) {

		if ( avg.isSkip() == false ) {

			wipeView.setImage( backImage );
			wipeView.setOpacity( 255 );
			wipeView.setVisibility( View.VISIBLE ); 
			
			if ( avg.globaldata.environment.getEffectMode() && avg.getSkipFlag() == false ) {
				if ( "fade".equals( file ) ) {
					tWipe.mode = TWipe.WipeFade;
				} else {
					tWipe.mode = TWipe.WipeMask;
					wipeView.setMask( file );
					// The pixel buffer is captured after the snapshot has been drawn by setImage,
					// so renderMask starts from the old frame.
					wipeView.makePixels();

				}
			} else {
				tWipe.mode = TWipe.WipeFade;
				time = 0;
			}
			

			tWipe.setTime( time );

			this.invalidate();
			wipeView.invalidate();

		}

	}

	/**
	 * True from setWipe until tick sees the end time and resets the mode.
	 */
	public boolean isWipe() {
		return ( tWipe.mode != TWipe.WipeNone );
	}

	/**
	 * Removes every copy of the id from all levels before appending it, so an id appears at most
	 * once and is drawn last, on top, within its level.
	 */
	public void setLayerOrder( String id, int level ) {		
		for ( int i = 0; i < layerOrder.size(); i++ ) {
			List<String> list = layerOrder.get( i );
			while ( list.remove( id ) ) {}
		}
		layerOrder.get( level ).add( id );
	}

	public void changeLayerOrder( String id, int level ) {
		if ( layerMap.containsKey( id ) ) {
			layerMap.get( id ).setLevel( level );
			setLayerOrder( id, level );
		}
	}

	public void deleteLayerOrder( String id ) {
		for ( int i = 0; i < layerOrder.size(); i++ ) {
			List<String> list = layerOrder.get( i );
			while ( list.remove( id ) ) {}
		}
	}

	/**
	 * Re-adds the layer at the end of its current level, bringing it to the front of that level.
	 */
	public void frontLayerOrder( String id ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			int level = tImageDelta.getLevel();
			setLayerOrder( id, level );
		}
	}

	/**
	 * Inserts the layer at index 0 of its level so it is drawn first, behind the others at that
	 * level.
	 */
	public void backLayerOrder( String id ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			int level = tImageDelta.getLevel();
			deleteLayerOrder( id );
			layerOrder.get( level ).add( 0, id );
		}
	}

	/**
	 * True if any layer other than the one with id "bgm" is still animating.
	 */
	public boolean isLayerAction() {
		for ( String aid : layerMap.keySet() ) {
			if ( "bgm".equals( aid ) == false ) {
				if ( layerMap.get( aid ).isAnimation() ) {
					return true;
				}
			}
		}
		return false;
	}

	public boolean isLayerAction( String id ) {

		if ( "camera".equals( id ) ) {
			// Shake or quake time 0 means no end, so the camera stays reported as active until
			// stopLayerAnimationAll sets them to -1.
			return tCameraMove.isAction() || tCameraScale.isAction() || avg.localdata.script.getCameraSTime() >= 0 || avg.localdata.script.getCameraQTime() >= 0;
		} else if ( "allchar".equals( id ) || "allchr".equals( id ) ) {
			for ( String aid : layerMap.keySet() ) { 
				TImageDelta tImageDelta = layerMap.get( aid );
				if ( tImageDelta.isCharacter() ) {
					if ( tImageDelta.isAnimation() ) {
						return true;
					}
				}
			}
		} else if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			return tImageDelta.isAnimation();
		}

		return false;
	}

	public boolean isLayerMove( String id ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			return tImageDelta.isMove();
		}
		return false;
	}

	public boolean isLayerScale( String id ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			return tImageDelta.isScale();
		}
		return false;
	}

	public boolean isLayerRotate( String id ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			return tImageDelta.isRotate();
		}
		return false;
	}

	public boolean isLayerOpacity( String id ) {
		if ( layerMap.containsKey( id ) ) {
			TImageDelta tImageDelta = layerMap.get( id );
			return tImageDelta.isOpacity();
		}
		return false;
	}

	/**
	 * Composites the frame, the message window and the selection view into a canvas-sized bitmap
	 * and passes it to storage. Turning the drawing cache off and on makes getDrawingCache rebuild
	 * from the current contents. The surface rectangle of that cache is scaled down to canvas
	 * size.
	 */
	public void makeScreenShot( String file ) {

		int width = avg.tScreenStatus.canvasWidth;
		int height = avg.tScreenStatus.canvasHeight;

		Bitmap map = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		Canvas canvas2 = new Canvas( map );
		canvas2.drawBitmap( backImage, null, new Rect( 0, 0, width, height ), null );
		avg.tMessageBeta.renderMessageView( canvas2 );
		avg.tSelect.setDrawingCacheEnabled( false );
		avg.tSelect.setDrawingCacheEnabled( true );
		canvas2.drawBitmap(
				avg.tSelect.getDrawingCache(), 
				new Rect( 
						avg.tScreenStatus.left, 
						avg.tScreenStatus.top, 
						avg.tScreenStatus.left+avg.tScreenStatus.surfaceWidth, 
						avg.tScreenStatus.top+avg.tScreenStatus.surfaceHeight ), 
				new Rect( 0, 0, width, height ), 
				null );

		avg.tStorageBeta.putStorageJpegDataPath( file, map );
		map.recycle();

	}

	/**
	 * Builds the same composite and writes it as JPEG at quality 86 to a "screenshots" folder in
	 * the cache directory, named by the current second. Two calls in the same second use the same
	 * file. On an IOException the error is logged and the File is still returned.
	 */
	public File makeScreenShot2() {

		int width = avg.tScreenStatus.canvasWidth;
		int height = avg.tScreenStatus.canvasHeight;

		Bitmap map = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		Canvas canvas2 = new Canvas( map );
		canvas2.drawBitmap( backImage, null, new Rect( 0, 0, width, height ), null );
		avg.tMessageBeta.renderMessageView( canvas2 );
		avg.tSelect.setDrawingCacheEnabled( false );
		avg.tSelect.setDrawingCacheEnabled( true );
		canvas2.drawBitmap(
				avg.tSelect.getDrawingCache(), 
				new Rect( 
						avg.tScreenStatus.left, 
						avg.tScreenStatus.top, 
						avg.tScreenStatus.left+avg.tScreenStatus.surfaceWidth, 
						avg.tScreenStatus.top+avg.tScreenStatus.surfaceHeight ), 
				new Rect( 0, 0, width, height ), 
				null );

		File screenshotDir = new File( avg.getCacheDir(), "screenshots" );
		if ( screenshotDir.exists() == false ) {
			screenshotDir.mkdirs();
		}
		SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMddHHmmss" );
		File file = new File( screenshotDir, "img" + sdf.format( new Date( System.currentTimeMillis() ) ) + ".jpg");

		OutputStream os = null;
		try {
			os = new FileOutputStream( file );
			map.compress( Bitmap.CompressFormat.JPEG, 86, os );
			os.close();
		} catch ( IOException e ) {
			LogUtil.log( "IOException:" + e );
		}

		map.recycle();
		
		return file;

	}
	
	
	

	public void makeThumbnail( String file ) {
		// Thumbnail size is the magnified canvas divided by 6. Example: 1280x720 at magnification
		// 1 gives 213x120.
		float scale = 6; 
		int width = (int)( ( avg.tScreenStatus.canvasWidth  * avg.tScreenStatus.magnification ) / scale );
		int height = (int)( ( avg.tScreenStatus.canvasHeight * avg.tScreenStatus.magnification ) / scale );

		Bitmap map = Bitmap.createBitmap( width, height, Bitmap.Config.ARGB_8888 );
		Canvas canvas2 = new Canvas( map );
		
		
		// The movie frame is drawn first. While a movie exists onDraw clears backImage to
		// transparent, so the movie shows through the layers drawn over it.
		if ( avg.tmovie2 != null ) {
			Bitmap thumbnail = avg.tmovie2.getThumbnail();
			if ( thumbnail != null ) {
				canvas2.drawBitmap( thumbnail, null, new Rect( 0, 0, width, height ), null );
				thumbnail.recycle();
			}
		}
		
		canvas2.drawBitmap( backImage, null, new Rect( 0, 0, width, height ), null );
		avg.tMessageBeta.renderMessageView( canvas2 );
		avg.tSelect.setDrawingCacheEnabled( false );
		avg.tSelect.setDrawingCacheEnabled( true );
		canvas2.drawBitmap(
				avg.tSelect.getDrawingCache(), 
				new Rect( 
						avg.tScreenStatus.left, 
						avg.tScreenStatus.top, 
						avg.tScreenStatus.left+avg.tScreenStatus.surfaceWidth, 
						avg.tScreenStatus.top+avg.tScreenStatus.surfaceHeight ), 
				new Rect( 0, 0, width, height ), 
				null );

		avg.tStorageBeta.putStorageJpegSagePath( file, map );
		map.recycle();
	}	

	private Paint debugTextPaint;
	private Paint debugTextPaint2;

	
	

	/**
	 * Queue of timed interpolation commands of type T. Only the first command is active; finished
	 * ones are removed or, with loop set, moved to the end.
	 */
	private class TAction<T> {

		private List<Command> command;
		private boolean loop;

		private TAction() {
			command = new ArrayList<Command>();
		}

		private class Command {

			T start;
			T end;
			long startTime;
			long endTime;

			Command( T start, T end, long startTime, long endTime ) {
				this.start = start;
				this.end = end;
				this.startTime = startTime;
				this.endTime = endTime;
			}

		}

		/**
		 * The delay argument is used only as the absolute start of the first command. Later
		 * commands start when the previous last one ends. Example: add(…, 200, 1000) on an empty
		 * queue gives 1000–1200, and a following add(…, 300, 0) gives 1200–1500.
		 */
		private void add( T start, T end, int aTime, long delay ) {
			if ( command.size() != 0 ) {
				delay = command.get( command.size()-1 ).endTime;
			}
			command.add( new Command( start, end, delay, delay + aTime ) );
		}

		private Command get() {
			if ( command.size() == 0 ) {
				return null;
			} else {
				return command.get( 0 );
			}
		}

		private Command getLast() {
			if ( command.size() == 0 ) {
				return null;
			} else {
				return command.get( command.size()-1 );
			}
		}

		/**
		 * With loop set, the finished command is shifted by the span from its start to the end of
		 * the queue and re-appended. Example: with 0–100 and 100–300 queued, popping the first
		 * gives 300–400.
		 */
		private void next() {

			if( command.size() != 0 ) {

				Command com = command.get( 0 );
				command.remove( 0 );
				if ( loop ) {
					long time = 0;
					if ( command.size() != 0 ) {
						time = command.get( command.size()-1 ).endTime - com.startTime;
					} else {
						time = com.endTime - com.startTime;
					}
					com.startTime += time;
					com.endTime += time;
					command.add( com );
				}

			}

		}

		/**
		 * Shifts all commands so the first starts at baseTime while keeping their spacing. The
		 * queue must not be empty, since it reads element 0.
		 */
		private void refresh( long baseTime ) {

			long diff = baseTime - command.get( 0 ).startTime;
			for ( Command com : command ) {
				com.startTime += diff;
				com.endTime += diff;
			}

		}

		private void clear() {
			command.clear();
			loop = false;
		}

		private boolean isAction() {
			if ( command.size() == 0 ) {
				return false;
			}
			return true;
		}

	}

	/**
	 * Overlay that draws currentImage at the given opacity over the scene. Its pixel buffers exist
	 * only while a mask wipe runs; destroy drops them and hides the view.
	 */
	private class WipeView extends View {

		private Avg avg;
		private int opacity;

		private BitmapDrawable currentDrawable = null; 
		private Bitmap currentImage = null;
		private Canvas currentCanvas = null;
		private int[] currentPixels = null;
		private byte[] maskPixels = null;
		private Paint paint;

		private WipeView( Context context ) {
			super( context );
			avg = ( Avg )context;

			avg.addContentView( this, new FrameLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT ) );
			setVisibility( INVISIBLE );
			paint = new Paint();
			paint.setColor( Color.TRANSPARENT );

		}

		/**
		 * Allocates the snapshot bitmap at canvas size, with the same surface bounds as the main
		 * frame, so the overlay lines up with it.
		 */
		private void initialize() {
			currentImage = Bitmap.createBitmap( avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888 );
			currentCanvas = new Canvas( currentImage );
			currentDrawable = new BitmapDrawable( avg.getResources(), currentImage );
			currentDrawable.setAntiAlias( true );
			currentDrawable.setBounds( 
					avg.tScreenStatus.left, 
					avg.tScreenStatus.top, 
					avg.tScreenStatus.left+avg.tScreenStatus.surfaceWidth, 
					avg.tScreenStatus.top+avg.tScreenStatus.surfaceHeight );
		}

		private void create() {
		}

		private void setOpacity( int opacity ) {
			this.opacity = opacity;
		}

		/**
		 * Keeps currentImage for the next wipe and frees only the per-wipe arrays.
		 */
		private void destroy() {
			currentPixels = null;
			maskPixels = null;
			this.setVisibility( INVISIBLE );
		}
		
		public void recycle(){

			if ( currentImage!=null ) {
				currentImage.recycle();
				currentImage = null;
			}
			if ( currentDrawable!=null ) {
				if ( currentDrawable.getBitmap() != null ) {
					currentDrawable.getBitmap().recycle();
				}
				currentDrawable = null;
			}

		}

		private void setImage( Bitmap image ) {
			create();
			currentCanvas.drawBitmap( image, 0, 0, null );
		}

		/**
		 * Allocated once per wipe; destroy sets it back to null.
		 */
		private void makePixels() {
			if ( currentPixels == null ) {
				currentPixels = new int[ avg.tScreenStatus.canvasWidth * avg.tScreenStatus.canvasHeight ];
			}
			currentImage.getPixels( currentPixels, 0, avg.tScreenStatus.canvasWidth, 0, 0, avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight );
		}	

		/**
		 * Reads a half-resolution rule image from "rule" and keeps its low 8 bits halved to
		 * 0..127. That range fits in a non-negative signed byte and leaves -1 free for renderMask
		 * to mark finished pixels.
		 */
		private void setMask( String file ) {

			Bitmap bitmap = avg.tStorageBeta.loadImage( "rule", file );
			int w = avg.tScreenStatus.canvasWidth / 2;
			int h = avg.tScreenStatus.canvasHeight / 2;
			int[] pixel = new int[w*h];
			bitmap.getPixels( pixel, 0, w, 0, 0, w, h );

			if ( maskPixels == null ) {
				maskPixels = new byte[ w * h ];
			}

			int q = 0;
			for ( int y=0; y<h; y++ ) {
				q = y*w;
				for ( int x=0; x<w; x++ ) {
					// The rule image must be at least half the canvas in each dimension, or
					// getPixels above throws.
					maskPixels[ x + q ] = ( byte )( ( pixel[ x + q ] & 0xff ) >> 1 );
				}
			}

			bitmap.recycle();

		}

		// マスクは半分の解像度なので、1マスク画素につき2x2画素を更新する
		private void renderMask( int index ) {

			int h = avg.tScreenStatus.canvasHeight / 2;
			int w = avg.tScreenStatus.canvasWidth / 2;
			int w2 = avg.tScreenStatus.canvasWidth;

			int i = 0;
			int j = 0;
			int a = 0;

			for ( int y=0; y<h; y++ ) {
				for ( int x=0; x<w; x++ ) {
					a = maskPixels[ i ];
					// A pixel starts fading once index reaches its mask value and reaches alpha 0
					// 16 steps later. Example: mask 40 at index 48 gives 255 - 8*16 = 127. A
					// cleared pixel is set to -1 so later calls skip it.
					if ( a >= 0 && a <= index ) {
						a = 255 - ( ( index - a ) * WipeMaskCountPitch );
						if ( a <= 0 ) {
							maskPixels[ i ] = -1;
							currentPixels[ j ] = 0;
							currentPixels[ j+1 ] = 0;
							currentPixels[ j+w2 ] = 0;
							currentPixels[ j+1+w2 ] = 0;
						} else if ( a < 255 ) {
							// The new alpha replaces the pixel's alpha outright while its colour
							// bits are kept.
							currentPixels[ j ] = ( a << 24 ) | ( 0x00ffffff & currentPixels[ j ] );
							currentPixels[ j+1 ] = ( a << 24 ) | ( 0x00ffffff & currentPixels[ j+1 ] );
							currentPixels[ j+w2 ] = ( a << 24 ) | ( 0x00ffffff & currentPixels[ j+w2 ] );
							currentPixels[ j+1+w2 ] = ( a << 24 ) | ( 0x00ffffff & currentPixels[ j+1+w2 ] );
						}
					}
					i++;
					j += 2;
				}
				// Each mask row covers two pixel rows. Stepping by 2 across the row leaves j at
				// the start of the odd row, and adding one more width moves it to the next even
				// row. Example: width 800 gives j 800 after one mask row, then 1600.
				j += w2;
			}

			currentImage.setPixels( currentPixels, 0, avg.tScreenStatus.canvasWidth, 0, 0, avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight );
			currentCanvas.drawPoint( 0, 0, paint ); 

		}

		/**
		 * Alpha is applied at draw time from opacity, which the fade wipe updates on each tick.
		 */
		protected void onDraw( Canvas canvas ) {

			super.onDraw( canvas );

			if ( currentDrawable != null ) {
				currentDrawable.setAlpha( opacity );
				currentDrawable.draw( canvas );

			} 

		}

	}

	public void initializeIconView() {
		iconView = new IconView( avg );
	}
	public void setIconMode( int mode ) {
		iconView.setMode( mode );
	}
	private IconView iconView;
	/**
	 * Shows the auto or skip icon at the top-right corner of the surface, scaled by magnification;
	 * it is hidden in ModeOff.
	 */
	private class IconView extends View {

		private Avg avg;
		private Bitmap imageAuto;
		private Bitmap imageSkip;
		private int mode;

		public IconView( Context context ) {

			super( context );

			avg = ( Avg )context;
			avg.frameLayout.addView( this, new LinearLayout.LayoutParams( LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) );

			imageAuto = avg.tStorageBeta.loadImage( "icon_auto" );
			imageSkip = avg.tStorageBeta.loadImage( "icon_skip" );

			mode = TCanvas.ModeOff;
			this.setVisibility( INVISIBLE );


		}

		/**
		 * Visibility follows the mode, so onDraw only runs while an icon is meant to show.
		 */
		private void setMode( int mode ) {
			this.mode = mode;
			if ( mode == TCanvas.ModeOff ) {
				this.setVisibility( View.INVISIBLE );
			} else {
				this.setVisibility( View.VISIBLE );
			}
			this.invalidate();
		}

		protected void onDraw( Canvas canvas ) {

			super.onDraw( canvas );

			BitmapDrawable bitmapDrawable = null;
			Bitmap bitmap = null;
			if ( mode == TCanvas.ModeSkip ) {
				bitmap = imageSkip;
				bitmapDrawable = new BitmapDrawable( avg.getResources(), bitmap );
			} else if ( mode == TCanvas.ModeAuto ) {
				bitmap = imageAuto;
				bitmapDrawable = new BitmapDrawable( avg.getResources(), bitmap );
			}
			if ( bitmapDrawable != null ) {

				bitmapDrawable.setAntiAlias( true );
				int width = (int)( bitmap.getWidth() * avg.tScreenStatus.magnification );
				int height = (int)( bitmap.getHeight() * avg.tScreenStatus.magnification );
				// The right edge is aligned with the surface's right edge by subtracting the
				// scaled icon width from it.
				int x = avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth - (int)( bitmap.getWidth() * avg.tScreenStatus.magnification );
				int y = avg.tScreenStatus.top;
				bitmapDrawable.setBounds( 
						x,
						y,
						x + width,
						y + height
						);
				bitmapDrawable.draw( canvas );

			}

		}	

	}

}
