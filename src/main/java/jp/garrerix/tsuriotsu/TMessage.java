/*
 * Drives the game's text message window. TMessage paces character output against the message-speed
 * setting, the center key, skip and auto modes, and resumes the script once a message is done. The
 * inner Message class owns the bitmaps on which the frame, face, name plate, text and key-wait
 * animation are composed. Text arrives through setString or addString, tick and putChar draw it
 * step by step into stringimage, and render() composes every layer into imageBase, which backs an
 * ImageView laid over the activity. renderMessageView copies that view's drawing cache, cropped to
 * the surface rectangle, onto a caller's canvas.
 */
package jp.garrerix.tsuriotsu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

public class TMessage {
	////////////////////////////////////////////////////
	//	変数宣言
	////////////////////////////////////////////////////
	private Context context;
	/**
	 * The context cast to Avg; the constructor throws ClassCastException for any other context.
	 */
	private Avg activity;
	private GlobalData globaldata;
	private TScreenStatus tScreenStatus;

	/**
	 * Public so other code can call the window's drawing and key-wait methods directly.
	 */
	public Message meswin;
	/**
	 * When false, the next tickMessageWait call resumes the script without waiting for a key.
	 */
	private boolean messageWait;
	/**
	 * Frames left before the next drawing step; tickMessage counts it down and reloads it from the
	 * message speed.
	 */
	private int messageWaitCounter;
	/**
	 * Millisecond time at which the text finished showing; the auto wait in tickMessageWait is
	 * measured from here.
	 */
	private long autoTimer;
	
	/**
	 * One-shot flag: when set, the next advance leaves a playing voice running, and every advance
	 * clears it again.
	 */
	public boolean noCut;
	
	TMessage(Context context, TScreenStatus	tScreenStatus) {
		this.context = context;
		this.activity = (Avg) context;
		this.globaldata = this.activity.globaldata;
		this.tScreenStatus = tScreenStatus;
		// Created last because Message's constructor and its setMode call read activity and
		// tScreenStatus through this outer instance, so those fields must already be assigned.
		meswin = new Message(context);
	}
	
	/**
	 * Stores whether a key wait follows and primes the counter with 2 minus the message speed, so
	 * speed 0 gives a first delay of 2 frames and speed 1 gives 1. Under skip or the fastest speed
	 * the whole text is drawn at once with flashChar, and the auto timer starts immediately.
	 */
	public void startMessage(boolean isWait) {
		messageWait = isWait;
		messageWaitCounter = 2-globaldata.environment.getMessageSpeed();
		//スキップ中かメッセージ速度最速の場合は待ちをなくす
		if (activity.isSkip() || globaldata.environment.getMessageSpeed() == TData.MesSpeedFast) {
			meswin.setVisible(true);
			meswin.flashChar();
			autoTimer = System.currentTimeMillis();
		}
	}
	/**
	 * Reloads only the frame counter; the wait flag and the text already drawn are left as they
	 * are.
	 */
	public void restartMessage() {
		messageWaitCounter = 2 - globaldata.environment.getMessageSpeed();
	}
	
	/**
	 * Called each frame while text is appearing. The center key or skip flushes every remaining
	 * character at once and starts the auto timer; a center press is consumed here.
	 */
	public	void	tickMessage(TKey keybd) {
		//決定キーかスキップ中の場合は待ちをなくす
		if (keybd.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
				|| activity.isSkip()) {
			if (keybd.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				keybd.clear();
				keybd.clearKeyCode();
			}
			messageWaitCounter = 0;
			meswin.flashChar();
			autoTimer = System.currentTimeMillis();
		} else if (--messageWaitCounter <= 0) {
			int p = meswin.tick();
			if (p == -1) {
				autoTimer = System.currentTimeMillis();
			}
			messageWaitCounter = (2-globaldata.environment.getMessageSpeed()) * (p+1);
		}
		
	}
	
	/**
	 * Called each frame while a finished message is waiting. In auto mode the script resumes once
	 * (2 - auto speed) seconds have passed since autoTimer and no voice is playing; auto speed 0,
	 * for example, needs just over 2000 ms.
	 */
	public	void	tickMessageWait(TKey keybd) {
		if (activity.isAuto()
				&& (autoTimer + (2-globaldata.environment.getAutoSpeed())*1000 < System.currentTimeMillis())
				&& !activity.tmediaplayer.isPlayingVoice()) {
			//オートの場合のduration待ち時間
			activity.localdata.script.setVoice(null);
			activity.setInitScriptTick();
			activity.tScript.flashDelay();
		} 
		// A center press, skip, or a message started without a wait also resumes the script. A
		// voice still playing is stopped only when the voice-cut setting is on and noCut was not
		// set.
		if (keybd.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
				|| activity.isSkip() || !messageWait) {
			if (keybd.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				keybd.clear();
				keybd.clearKeyCode();
			}
			if (!noCut
					&& activity.tmediaplayer.isPlayingVoice() 
					&& activity.globaldata.environment.getVoiceCut()) {
				activity.tmediaplayer.stopVoice(false);
			}
			// noCut covers a single advance, so it is reset whether or not a voice was stopped.
			noCut = false;
			meswin.setKeyWait(false);
			//スクリプト的に中断されてるときは再開させてあげる。
			activity.localdata.script.setVoice(null);
			activity.setInitScriptTick();
			activity.tScript.flashDelay();
			if (activity.isSkip()) {
				activity.nowait = true;
			}
		}
	}
	
	/**
	 * Hides the window only if it is shown; setVisible(false) then also invalidates tCanvasDelta.
	 */
	public	void	startMessageWindowOff() {
		if (meswin.getVisible()) {
			meswin.setVisible(false);
		}
	}
	/**
	 * Counterpart to startMessageWindowOff: makes the window visible again.
	 */
	public	void	tickMessageWindowOff(int length) {
		meswin.setVisible(true);
	}

	
	//	メッセージウィンドウのレンダリング
	public void renderMessageView(Canvas g) {
		// Turning the drawing cache off and on again discards the old cached bitmap, so
		// getDrawingCache rebuilds it from the current imageBase and the copy is not stale. The
		// source rectangle is the surface area inside the larger canvas, at (left, top) with size
		// surfaceWidth x surfaceHeight, and it is scaled to fill the whole target. A null cache
		// draws nothing.
		if (meswin.getVisible()) {
			//メッセージ画像を取得
			meswin.imageView.setDrawingCacheEnabled(false);
			meswin.imageView.setDrawingCacheEnabled(true);
			Bitmap canvasBitmap = meswin.imageView.getDrawingCache();
			if (canvasBitmap != null) {
				//表示領域を切り出してキャンバス全体に描画
				g.drawBitmap(canvasBitmap, 
						new Rect(activity.tScreenStatus.left, activity.tScreenStatus.top, 
								activity.tScreenStatus.left + activity.tScreenStatus.surfaceWidth,
								activity.tScreenStatus.top + activity.tScreenStatus.surfaceHeight), 
						new Rect(0,0,g.getWidth(),g.getHeight()),null);
				}
			}
		}

	/**
	 * Keeps the layout, bitmaps, text cursor and key-wait state of one message window; the outer
	 * TMessage only paces it.
	 */
	class Message {
		/**
		 * Layout for one window frame type, looked up by frame type in winPos. It holds the text
		 * origin, the name plate offset, the name text offset inside the plate, a centring flag (0
		 * means left aligned) and the key-wait inset from the frame's bottom-right corner.
		 */
		class WinPos {
			TPoint message;
			TPoint namewin;
			TPoint namestr;
			int nameCenter;
			TPoint wait;
			WinPos(int messagex, int messagey, int namewinx, int namewiny, int namestrx, int namestry,
					int nameCenter, int waitx, int waity) {
				message = new TPoint(messagex, messagey);
				namewin = new TPoint(namewinx, namewiny);
				namestr = new TPoint(namestrx, namestry);
				this.nameCenter = nameCenter;
				wait = new TPoint(waitx, waity);
			}
		}
		/**
		 * Layout for novel mode. In render, mode selects where the key-wait icon goes: 0 after the
		 * last character, 1 at the frame corner, 2 nowhere.
		 */
		class NovelPos {
			TPoint novel;
			TPoint wait;
			int mode;
			NovelPos(int novelx, int novely, int mode, int waitx, int waity) {
				novel = new TPoint(novelx, novely);
				wait = new TPoint(waitx, waity);
				this.mode = mode;
			}
		}

		////////////////////////////////////////////////////
		//	変数宣言
		////////////////////////////////////////////////////
		//モード
		private final int START = 0;
		private final int RESTART = 1;
		
		//コンテキスト
		private Avg avg;
		//レンダリングポイント
		private Bitmap imageBase;private Canvas canvasBase;
		/**
		 * Displays imageBase; render draws into that bitmap and then invalidates this view.
		 */
		private ImageView imageView;
		//ポイント
		private int fx;
		private int	fy;
		/**
		 * Number of characters that the next tick redraws at once before drawing a normal step;
		 * addString sets it and 0 means none.
		 */
		private int renderpoint;
		/**
		 * Pen position after the last drawn character; novel key-wait mode 0 places the icon
		 * there.
		 */
		private int lastfx;private int lastfy;

		//フォントの幅、間隔
		private int fontSize = 24;
		private int fontSizeDefault = 24;
		private int nameFontSize = 24;
		/**
		 * WinPitch* and NovelPitch* are the per-mode advance and line height, and the *Ad fields
		 * hold the gap beyond the font size. The constructor recomputes them as pitch minus the
		 * default size, so a 26 line height gives 26 - 24 = 2.
		 */
		private int fontPitchX = 24;
		private int fontPitchY = 26;
		private int WinPitchX = 24;
		private int WinPitchY = 26;
		private int NovelPitchX = 24;
		private int NovelPitchY = 26;

		private int fontPitchXAd = 0;
		private int fontPitchYAd = 2;
		private int WinPitchXAd = 0;
		private int WinPitchYAd = 2;
		private int NovelPitchXAd = 0;
		private int NovelPitchYAd = 2;
		
		private int winLineCount;
		private int	windowwidth;
		private int	windowheight;
		private int windowx;private int windowy;
		public int faceDefaultX;
		public int faceDefaultY;
		/**
		 * Equals (pitch + gap) * messageLength and is recomputed whenever the font size or the
		 * mode changes.
		 */
		private int messagewidth;
		
		/**
		 * Starts at -1 in the constructor, so the first setMode call always counts as a mode
		 * change.
		 */
		private int mode;
		/**
		 * Frame type of the images now loaded; setMode compares it with the script's frame type to
		 * decide whether to reload them.
		 */
		private int frameType;
		
		public static final int ModeWindow = 0;
		public static final int ModeNovel = 1;

		private boolean visible;
		
		private Map<Integer, WinPos> winPos = new HashMap<Integer, WinPos>();
		private Map<Integer, NovelPos> novelPos = new HashMap<Integer, NovelPos>();
		private int exOffsetY;

		private int nameOffsetX;
		private int nameOffsetY;
		private int nameStringOffsetX;
		private int nameStringOffsetY;
		private int nameCenter;
		/**
		 * The name plate is drawn only while this is above 0; clearString resets it.
		 */
		private int namewidth;
		
		//イメージ
		public Bitmap faceimage;
		private Bitmap frameimage;
		private Bitmap nameframeimage;
		/**
		 * Window-sized transparent layer that the text accumulates on; it is erased when a new
		 * page starts.
		 */
		private Bitmap stringimage;
		/**
		 * Last inline image loaded; an inline character other than '外' draws this image again
		 * instead of loading one.
		 */
		private Bitmap exstringimage;
		private Canvas stringcanvas;
		/**
		 * As wide as the window and 1.5 times the name font size tall, so 24 gives 36 px.
		 */
		private Bitmap nameimage;
		private Canvas namecanvas;
		
		//文字列制御
		private int messagex;
		private int messagey;
		private int winMessagex;
		private int winMessagey;
		private int novelMessagex;
		private int novelMessagey;
		
		private int messageLength;
		private int winMessageLength;
		private int novelMessageLength;
		private		TString	string;
		private		boolean	messagefinish;
		/**
		 * Count of characters drawn from the current string; flashChar sets it to
		 * Integer.MAX_VALUE.
		 */
		private int fcnt;
		/**
		 * Set by addString so that the first putChar(cnt) erases the old layer before it redraws.
		 */
		private boolean addClear;
		
		//カラー
		private int xNameColor;
		private int xNameShadowColor;
		private int xMessageColor;
		private int xMessageShadowColor;
		/**
		 * Outline colour used by drawChar; it is set to 0 in novel mode.
		 */
		int strokeColor;
		
		//文字描画
		private Paint	textPaint;
		private Paint	textPaint2;
		private Paint	textPaint3;
		/**
		 * Refreshed whenever textPaint's size changes; drawChar uses its top to turn the pen's
		 * top-left corner into a baseline.
		 */
		private Paint.FontMetrics	fontMetrics;

		//キーウェイト
		private Bitmap	keywaitimage;
		private int		waitx;
		private int		waity;
		/**
		 * Frame count of the strip and milliseconds per frame; render divides by both, so neither
		 * may be 0 when the icon is drawn.
		 */
		private int		waitImgClip;
		private int		waitInterval;
		/**
		 * Start time of the key-wait animation, reset by setString and addString.
		 */
		private long	keyTime;
		/**
		 * keywait shows the icon only after the text has finished, while keywaitEx shows it at all
		 * times, even with the window hidden.
		 */
		private boolean keywait;
		private boolean keywaitEx;
		private int		novelWaitMode;
		
		private int lastNameWidth;
		private int maxNameWidth;
		///////////////////////////////////////////////////////
		//	コンストラクタ
		/////////////////////////////////////////////////////////
		public Message(Context context) {
			//	ムーブ変数の初期化
			this.avg = (Avg)context;
			
			// The font size and the gap fields are set up before setMode, which copies the current
			// mode's values into the active pitch fields.
			fontSize = fontSizeDefault;
			avg.localdata.script.setFontSizeDefault(fontSizeDefault);
			WinPitchXAd = WinPitchX - fontSizeDefault;
			WinPitchYAd = WinPitchY - fontSizeDefault;
			NovelPitchXAd = NovelPitchX - fontSizeDefault;
			NovelPitchYAd = NovelPitchY - fontSizeDefault;
			avg.localdata.script.setFontSize(fontSize);
			
			// -1 makes the setMode call below treat ModeWindow as a change, so the frame images
			// are loaded.
			this.mode = -1;
			this.frameType = 0;	//initialフレームを使用..script.MessageModeが変わった時に変更される
			setMode(ModeWindow);//通常窓

			// The view is laid over the full activity content and stays invisible until
			// setVisible(true) is called.
			imageView = new ImageView(avg);
			avg.addContentView(imageView, new LinearLayout.LayoutParams(
	    	        LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			//描画ベース
			imageBase = Bitmap.createBitmap(tScreenStatus.canvasWidth, tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
			canvasBase = new Canvas(imageBase);
			imageView.setImageBitmap(imageBase);
			
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);//テキスト部分
			textPaint.setTextSize(fontSize);
			textPaint.setColor(0xffffffff);//適当に白でも入れとく
			textPaint.setTypeface(avg.typeface);

			textPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);//枠部
			textPaint2.setTextSize(fontSize);
			textPaint2.setColor(xMessageShadowColor);
			textPaint2.setAntiAlias(true);
			textPaint2.setStrokeWidth(2);
			textPaint2.setAlpha(160);
			textPaint2.setTypeface(avg.typeface);
			textPaint2.setStyle(Paint.Style.STROKE);
			
			// A semi-transparent fill-and-stroke paint for the name's shadow, which setString
			// draws one pixel down and to the right of the name.
			textPaint3 = new Paint(Paint.ANTI_ALIAS_FLAG);//名前ウィンドウ部
			textPaint3.setTextSize(fontSize);
			textPaint3.setColor(xNameShadowColor);
			textPaint3.setAntiAlias(true);
			textPaint3.setStrokeWidth(1.5f);
			textPaint3.setAlpha(128);
			textPaint3.setTypeface(avg.typeface);
			textPaint3.setStyle(Paint.Style.FILL_AND_STROKE);
			fontMetrics = textPaint.getFontMetrics();
			
			keywaitimage = avg.tStorageBeta.loadImage("keywait");;
			
			visible = false;
			imageView.setVisibility(View.INVISIBLE);
			namewidth = 0;
		}
		
		/**
		 * Only a change from visible to hidden invalidates tCanvasDelta so that what lies beneath
		 * is redrawn; showing the window only switches the view's visibility.
		 */
		public void setVisible(boolean invflag) {
			if (visible != invflag && invflag == false) {
				avg.tCanvasDelta.invalidate();
			}
			visible = invflag;
			imageView.setVisibility(invflag ? View.VISIBLE : View.INVISIBLE);
		}
		/**
		 * When the flag differs from the current state, this redraws the layer and makes the
		 * window visible.
		 */
		public void fadeVisible(boolean invflag) {
			if (visible != invflag) {
				render();
				avg.tCanvasDelta.invalidate();
				visible = true;
				imageView.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * 
		 * @param musicmode
		 */
		public void setMode(int musicmode) {
			messagefinish = false;
			addClear = false;
			// A new mode is pushed to the script. The same mode with the same frame type returns
			// early without reloading anything, while the same mode with a new frame type falls
			// through and reloads.
			if (mode != musicmode) {
				//Message Modeを設定する必要あり。
				mode = musicmode;
				activity.localdata.script.setMessageMode(musicmode);
			} else if (frameType == activity.localdata.script.getFrameType()) {
				return;
			}
			//モードが同じでもフレームタイプが変わった場合は読み直し
			frameType = activity.localdata.script.getFrameType();
			if (null != imageView) {
				imageView.setAlpha(255);
			}
			fontSize = fontSizeDefault;
			
			int	frameType	 	= activity.localdata.script.getFrameType();
			// Window branch: the layout is copied from winPos, and the frame and name-plate images
			// are named by the script's frame-image entries [0] and [1]. The window is centred
			// horizontally and placed at the bottom; a canvas 800 x 480 with a 760 x 150 frame
			// gives windowx 20 and windowy 330.
			if (this.mode == ModeWindow) {
				//矩形保持分→あとでファイル予めに
				WinPos nowPos = winPos.get(frameType);
				winMessagex = nowPos.message.x;
				winMessagey = nowPos.message.y;
				nameOffsetX = nowPos.namewin.x;
				nameOffsetY = nowPos.namewin.y;
				nameStringOffsetX = nowPos.namestr.x;
				nameStringOffsetY = nowPos.namestr.y;
				nameCenter = nowPos.nameCenter;
				waitx = nowPos.wait.x;
				waity = nowPos.wait.y;
				//メッセージ制御
				messagex = winMessagex;
				messagey = winMessagey;
				fx = messagex;fy = messagey;
				messageLength = winMessageLength;
				String[] frameString = activity.localdata.script.getFrameImage();
				// Old bitmaps are recycled before they are replaced, so their pixel memory is
				// freed early.
				if (frameimage != null) {
					frameimage.recycle();//前のを消しとく
				}
				if (nameframeimage != null) {
					nameframeimage.recycle();
				}
				
				//フレームイメージの読み直し
				frameimage = avg.tStorageBeta.loadImage(frameString[0]);//illustデフォ
				nameframeimage	= avg.tStorageBeta.loadImage(frameString[1]);
				windowwidth = frameimage.getWidth();
				windowheight = frameimage.getHeight();
				windowx = (tScreenStatus.canvasWidth-windowwidth)/2;
				windowy = tScreenStatus.canvasHeight-windowheight;
				fontPitchX = WinPitchX;
				fontPitchY = WinPitchY;
				fontPitchXAd = WinPitchXAd;
				messagewidth = (fontPitchX+fontPitchXAd) * messageLength;
				if (stringimage != null) {
					stringimage.recycle();
				}
				// If a full-colour layer does not fit in memory, a 16-bit ARGB_4444 layer is used
				// instead, with less colour depth.
				try {
					stringimage	= Bitmap.createBitmap(windowwidth, windowheight, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError me) {
					stringimage	= Bitmap.createBitmap(windowwidth, windowheight, Bitmap.Config.ARGB_4444);
				}
				stringimage.eraseColor(0);
				stringcanvas	= new Canvas(stringimage);
				if (nameimage != null) {
					nameimage.recycle();
				}
				//とりあえずwindowwidthでつくっとく
				nameimage		= Bitmap.createBitmap(windowwidth, nameFontSize*3/2, Bitmap.Config.ARGB_8888);
				nameimage.eraseColor(0);
				namecanvas		= new Canvas(nameimage);
			} else if (this.mode == ModeNovel) {
				// Novel branch: the frame starts at 0,0, frame type 0 loads the plain base name
				// and other types add their number as a suffix, and there is no name plate or name
				// layer.
				NovelPos nowPos = novelPos.get(frameType);
				novelMessagex = nowPos.novel.x;
				novelMessagey = nowPos.novel.y;
				novelWaitMode = nowPos.mode;
				waitx = nowPos.wait.x;
				waity = nowPos.wait.y;
				
				messagex = novelMessagex;
				messagey = novelMessagey;
				fx = messagex;fy = messagey;
				messageLength = novelMessageLength;
				if (frameimage != null) {
					frameimage.recycle();//前のを消しとく
				}
				//フレームイメージの読み直し
				frameimage = avg.tStorageBeta.loadImage("mesnovel"+(frameType>0?frameType:""));//illustデフォ
				if (nameframeimage != null) {
					nameframeimage.recycle();//前のを消しとく
				}
				nameframeimage = null;
				windowwidth = frameimage.getWidth();
				windowheight = frameimage.getHeight();
				windowx = 0;
				windowy = 0;
				fontPitchX = NovelPitchX;
				fontPitchY = NovelPitchY;
				fontPitchXAd = NovelPitchXAd;
				messagewidth = (fontPitchX+fontPitchXAd) * messageLength;
				if (stringimage != null) {
					stringimage.recycle();
				}
				try {
					stringimage	= Bitmap.createBitmap(windowwidth,windowheight, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError me) {
					System.gc();
					stringimage	= Bitmap.createBitmap(windowwidth,windowheight, Bitmap.Config.ARGB_4444);
				}
				stringimage.eraseColor(0);
				stringcanvas	= new Canvas(stringimage);
				if (nameimage != null) {
					nameimage.recycle();
				}
				nameimage		= null;
				namecanvas		= null;
				//使用しない
			}
		}
		/**
		 * メイン描画サブルーチン
		 */
		public	void render() {
			render(0,0);
		}
		/**
		 * Composes every layer into imageBase, with everything shifted by dx, dy. The whole bitmap
		 * is erased first, and the layers are drawn in order: frame, face, text, name plate,
		 * key-wait icon.
		 */
		public	void render(int dx, int dy) {
			Canvas g = canvasBase;
			//背景は完全に破棄。
			imageBase.eraseColor(0);
			if (visible) {
				//フレーム描画
				TF.DrawBitmap(g,frameimage,windowx+dx,windowy+dy);
				// If no face is loaded but the script names one other than "clear", for example
				// after a hidden render recycled it, the face is reloaded here from the script.
				if (faceimage == null && !"clear".equals(activity.localdata.script.getFaceFileName())) {
					setFaceWindow(activity.localdata.script.getFaceFileName(),
								  activity.localdata.script.getFaceX()+dx, activity.localdata.script.getFaceY()+dy);
				}
				//名前は顔の後
				if (faceimage != null) {
					// The face position stored in the script is scaled by canvasScale before
					// drawing.
					TF.DrawBitmap(g,faceimage,(int)(activity.localdata.script.getFaceX()*avg.tScreenStatus.canvasScale)+dx,(int)(activity.localdata.script.getFaceY()*avg.tScreenStatus.canvasScale)+dy);
				}
				//文字画像を描画
				TF.DrawBitmap(g,stringimage,windowx+dx,windowy+dy);
				//ウィンドウ名前の場合は名前枠を表示
				if (mode == ModeWindow && namewidth > 0) {
					if (nameframeimage !=  null) {
						//枠表示
						int fx	= (windowx + nameOffsetX + dx);
						// The name plate sits above the frame's top edge: its y is windowy +
						// nameOffsetY - plate height.
						int fy	= (windowy + nameOffsetY - nameframeimage.getHeight() + dy);
						TF.DrawBitmap(g,nameframeimage,fx,fy);
						//名前文字表示
						if (nameCenter	== 0) {
							TF.DrawBitmap(g,nameimage,fx+nameStringOffsetX, fy+nameStringOffsetY);
						} else {
							int x = fx+nameStringOffsetX;
							int y = fy+nameStringOffsetY;
							int imgWidth = lastNameWidth;
							int imgHeight = nameimage.getHeight();
							
							//clipRect表示なので、中央化も行う。
							int clipXOffset = (imgWidth > maxNameWidth)?0:(maxNameWidth-imgWidth)/2;
							
							int cx = (lastNameWidth > maxNameWidth)?maxNameWidth:lastNameWidth;
							g.drawBitmap(nameimage, new Rect(0,0,imgWidth, imgHeight), 
									new Rect(x + clipXOffset,y,x + cx + clipXOffset,y+imgHeight),null);
						}
					}
				}
				//keywaitを表示　表示する必要がある場合のみ
				if ((mode == ModeNovel && novelWaitMode == 2) ) {
					//何もしない
				} else if ((messagefinish && keywait) || keywaitEx ) {
					int keyimagepitchx = keywaitimage.getWidth()/waitImgClip;
					int keyimagepitchy = keywaitimage.getHeight();
					// The frame index is (elapsed / interval) % frames; with 4 frames at 100 ms,
					// 950 ms elapsed gives 9 % 4 = 1, and that frame's slice of the strip is
					// copied.
					int keyoffset = (int)(System.currentTimeMillis()-keyTime)/waitInterval;
					keyoffset = keyoffset%waitImgClip;
					//fdx,fdyをあわせる
					int fdx = dx;
					int fdy = dy;
					// In window mode the icon is inset by waitx, waity from the frame's
					// bottom-right corner. Novel mode 0 places it 8 px after the last character,
					// bottom-aligned to the line, and novel mode 1 uses the corner, 10 px lower.
					if (mode == ModeWindow) {
						fdx += windowx+windowwidth-keyimagepitchx-waitx;
						fdy += windowy+windowheight-keyimagepitchy-waity;
					} else {
						if (novelWaitMode==0) {
							fdx += lastfx + 8;
							fdy += lastfy-keywaitimage.getHeight()+fontSize+4;
						} else if (novelWaitMode==1) {
							fdx += windowx+windowwidth-keyimagepitchx-waitx;
							fdy += windowy+windowheight-keyimagepitchy-waity+10;
						}
					}
					if (!avg.isSkip() && !avg.isAuto()) {//SKIPとAuto以外では表示
						g.drawBitmap(keywaitimage, new Rect(keyimagepitchx*keyoffset,0,keyimagepitchx*keyoffset+keyimagepitchx,keyimagepitchy),
								new Rect(fdx,fdy,fdx+keyimagepitchx,fdy+keyimagepitchy),null);
					}
					// The icon is hidden during skip or auto, but both invalidations still run,
					// requesting another redraw so the animation keeps advancing.
					activity.tCanvasDelta.invalidate();
					imageView.invalidate();
				}
			} else {
				// With the window hidden, only keywaitEx still shows the icon, at the
				// window-corner position; otherwise the view is hidden.
				if (keywaitEx) {
					if (imageView.getVisibility() == View.INVISIBLE) {
						imageView.setVisibility(View.VISIBLE);
					}
					int keyimagepitchx = keywaitimage.getWidth()/waitImgClip;
					int keyimagepitchy = keywaitimage.getHeight();
					int keyoffset = (int)(System.currentTimeMillis()-keyTime)/waitInterval;
					keyoffset = keyoffset%waitImgClip;
					int fdx = windowx+windowwidth-keyimagepitchx-waitx;
					int fdy = windowy+windowheight-keyimagepitchy-waity;
					if (!avg.isSkip() && !avg.isAuto()) {//SKIPとAuto以外では表示
						g.drawBitmap(keywaitimage, new Rect(keyimagepitchx*keyoffset,0,keyimagepitchx*keyoffset+keyimagepitchx,keyimagepitchy),
								new Rect(fdx,fdy,fdx+keyimagepitchx,fdy+keyimagepitchy),null);
					}
					activity.tCanvasDelta.invalidate();
					imageView.invalidate();
				} else {
					if (imageView.getVisibility() == View.VISIBLE) {
						imageView.setVisibility(View.INVISIBLE);
					}
				}
				//massegeが表示されない場合は、faceもリサイクルしてあげましょう
				if (faceimage != null) {
					faceimage.recycle();
					faceimage = null;
				}
			}
		}
		public void setAlpha(int alp) {
			imageView.setAlpha(alp);
		}
		/**
		 * Any pending renderpoint characters are first redrawn at once through putChar(cnt), then
		 * one normal step is drawn. The wait from putChar is returned, and -1 marks the message as
		 * finished.
		 */
		public	int tick() {
			int waitp;
			if (renderpoint == 0) {
				waitp = putChar();
			} else {
				putChar(renderpoint);
				waitp = putChar();
				renderpoint = 0;
			}
			if (waitp == -1) {
				messagefinish = true;
			}
			return waitp;
		}
		/**
		 * The name is built first at the name font size, then the string is rebuilt at the message
		 * font size. In window mode the pen is reset and the layer erased, and the name is drawn
		 * twice: a shadow at (1, namey + 1) and then the fill, with baseline namey = 24 + 2 = 26
		 * for the defaults.
		 */
		public	void setString(String string) {
			setNameFontSize(nameFontSize);
			this.string = new TString(string,xMessageColor,nameFontSize,nameFontSize+fontPitchXAd,textPaint);
			fcnt = 0;
			messagefinish = false;
			keyTime = System.currentTimeMillis();
			setVisible(true);
			if (this.mode == ModeWindow) {
				strokeColor = xMessageShadowColor;
				fx = getMessageX();
				fy = messagey;
				this.stringimage.eraseColor(0);
				//必要に応じ枠表示やら、名前表示など。
				//名前文字をつくる
				namewidth = this.string.getNameWidth(true);
				nameimage.eraseColor(0);
				String name = this.string.getName();
				int namelen = name.length();
				int namey = nameFontSize+fontPitchYAd;
				namecanvas.drawText(name, 0, namelen, 1, namey+1, textPaint3);
				if (xNameColor == 0) {
					textPaint.setColor(this.string.getColor());
				} else {
					textPaint.setColor(xNameColor);
				}
				textPaint.setStyle(Paint.Style.FILL);
				namecanvas.drawText(name, 0, namelen, 0, namey, textPaint);
				lastNameWidth = (int) textPaint.measureText(name,0,namelen);
			} else if (this.mode == ModeNovel) {
				strokeColor = 0;
			}
			//残りを再構築
			if (fontSize	!= activity.localdata.script.getFontSize()) {
				setFontSize(activity.localdata.script.getFontSize());
			} else {
				setFontSize(fontSize);
			}
			this.string = new TString(string,xMessageColor,fontSize,fontSize+fontPitchXAd,textPaint);
			// Centred text is measured first so that getMessageX can centre it at (windowwidth -
			// stringWidth) / 2; a 760 px window and 300 px of text start at 230.
			if (this.string.center) {
				this.string.makeStringWidth(textPaint);
				fx = getMessageX();
			}
			renderpoint = 0;
		}
		private int getMessageX() {
			if (string != null && string.center) {
				return (windowwidth-string.stringWidth)/2;
			}
			return messagex;
		}
		/**
		 * Replaces the string but keeps the old layer until the first putChar(cnt) erases it
		 * through addClear; the next tick then redraws renderpoint characters at once. The pen
		 * returns to the mode's origin without centring.
		 */
		public	void addString(String string, int renderpoint) {
			messagefinish = false;
			keyTime = System.currentTimeMillis();
			setVisible(true);
			this.string = new TString(string,xMessageColor,fontSize,fontSize+fontPitchXAd,textPaint);
			if (mode == ModeWindow) {
				messagex = winMessagex;messagey = winMessagey;
				fx = messagex;fy = messagey;
			} else {
				messagex = novelMessagex;messagey = novelMessagey;
				fx = messagex;fy = messagey;
			}
			fcnt = 0;
			this.renderpoint = renderpoint;
			addClear = true;
		}
		public int getMode() {
			return mode;
		}
		public boolean getVisible() {
			return visible;
		}
		public int getWindowLineCount() {
			return winLineCount;
		}
		
		/**
		 * A value of 0 selects the default size; the size is stored in the script and applied to
		 * both text paints and the metrics.
		 */
		public	void setFontSize(int fontSizeVal) {
			if (fontSizeVal == 0) {
				//基本size
				fontSize = fontSizeDefault;
			} else {
				fontSize = fontSizeVal;
			}
			avg.localdata.script.setFontSize(fontSize);
			textPaint.setTextSize(fontSize);
			textPaint2.setTextSize(fontSize);
			fontMetrics = textPaint.getFontMetrics();
			messagewidth = (fontPitchX+fontPitchXAd) * messageLength;
		}
		/**
		 * Leaves textPaint at the name size, which is why setString calls setFontSize afterwards.
		 */
		public void setNameFontSize(int fontSizeVal) {
			textPaint.setTextSize(fontSizeVal);
			textPaint3.setTextSize(fontSizeVal);
			fontMetrics = textPaint.getFontMetrics();
			messagewidth = (fontPitchX+fontPitchXAd) * messageLength;
		}
		/**
		 * 顔フェースの画像をセットするための命令
		 */
		public void setFaceWindow(String str) {
			if (!"clear".equals(str)) {
				activity.localdata.script.setFaceFileName(str);
				faceimage = makeFace(str);
				activity.localdata.script.setFaceX(faceDefaultX);
				activity.localdata.script.setFaceY(faceDefaultY);
			} else {
				//clear
				activity.localdata.script.setFaceFileName("clear");
				if (faceimage != null) {
					faceimage.recycle();
					faceimage = null;
				}
			}
		}
		public void setFaceWindow(String str, int faceX, int faceY) {
			activity.localdata.script.setFaceFileName(str);
			activity.localdata.script.setFaceX(faceX);
			activity.localdata.script.setFaceY(faceY);
			faceimage = makeFace(str);
		}
		/**
		 * When loading fails, "clear" is recorded so that render does not try to load the face
		 * again on each frame.
		 */
		private Bitmap	makeFace(String str) {
			Bitmap faceimage;
			faceimage = avg.tStorageBeta.loadImage("face",str);
			if (faceimage == null) {
				activity.localdata.script.setFaceFileName("clear");
			}
			return faceimage;
		}
		/**
		 * Starts a new line: the pen returns to the left edge and moves down by pitch + gap, 26 +
		 * 2 = 28 by default.
		 */
		public void setCR() {
			fx = getMessageX();
			fy += fontPitchY+fontPitchYAd;
		}
		public void clearString() {
			//文字列をクリアして表示をなくす
			string = null;
			fx = getMessageX();
			fy = messagey;
			namewidth = 0;
			stringimage.eraseColor(0);
			avg.tCanvasDelta.invalidate();
			imageView.invalidate();
		}
		/**
		 * Draws characters until one is not part of a name run, so usually one per call. A newline
		 * moves the pen without counting, and a null or '\0' character ends the text. A character
		 * with excharacter draws an inline image, and '外' loads a new one first. A wait of -2
		 * turns on drawing through to the end. If nothing was drawn the result stays -1.
		 */
		public int putChar() {
			if (string != null) {
				TCharacter character;
				int wait = -1;
	            boolean isName = false;
				while(true) {
					character = string.getCharacter(textPaint);
					if (character != null && character.character == '\n') {
						fx = getMessageX();
						fy += fontPitchY+fontPitchYAd;
						continue;
					}
					if (character == null || character.character == '\0') {
						break;
					}
					if (!"".equals(character.excharacter)) {
						if (character.character == '外') {
							if (exstringimage != null) {
								exstringimage.recycle();
							}
							exstringimage = avg.tStorageBeta.loadImage(character.excharacter);
						}
						stringcanvas.drawBitmap(exstringimage,fx-1,fy-1+exOffsetY,null);
						character.excharacter = "";
					} else {
						drawChar(stringcanvas,character.character,fx,fy,character.color);
					}
					avg.tCanvasDelta.invalidate();
					imageView.invalidate();
					wait = character.wait;
					fx += character.pitch;
					lastfx = fx;
					lastfy = fy;
					fcnt++;
					//waitが-2の文字以降は、文字列の終わりまで続けて描画する
					if (wait == -2) {
						wait = 0;
						isName = true;
					}
		            if (!isName && !character.isName) {
		                break;
		            }
		        }
			    return wait;
			}
			return -1;//描画する文字列がなければ-1
		}
		/**
		 * Draws characters until the running count, which starts at fcnt, reaches cnt or the
		 * string ends, and always returns cnt. fcnt itself is not updated here.
		 */
		public	int	putChar(int cnt) {
			if (string != null && cnt > 0) {
				TCharacter character;

				if (addClear) {
					stringimage.eraseColor(0);
					addClear = false;
				}
				int fc = fcnt;
	            while(true) {
					character = string.getCharacter(textPaint);
					if (character != null && character.character == '\n') {
						fx = getMessageX();
						fy += fontPitchY+fontPitchYAd;
						continue;
					}
					if (character == null) {
						break;
					}
					if (character.excharacter != "") {
						if (character.character == '外') {
							if (exstringimage != null) {
								exstringimage.recycle();
							}
							exstringimage = avg.tStorageBeta.loadImage(character.excharacter);
						}
						stringcanvas.drawBitmap(exstringimage,fx-1,fy-1+exOffsetY,null);
						character.excharacter = "";
					} else {
						drawChar(stringcanvas,character.character,fx,fy,character.color);
					}
					avg.tCanvasDelta.invalidate();
					imageView.invalidate();
					fx += character.pitch;
					lastfx = fx;
					lastfy = fy;
					fc++;
					if (fc >= cnt) {
						return cnt;
					}
		        }
			    return cnt;
			}
			return cnt;
		}

		
		/**
		 * Calls putChar with the current drawn count as its target.
		 */
		public	void reputChar() {
			putChar(fcnt);
		}
		
		/**
		 * Draws everything that remains. With fcnt at Integer.MAX_VALUE, fc wraps to a negative
		 * value after the first character and never reaches the target, so the loop runs until the
		 * string is exhausted.
		 */
		public void flashChar() {
			int lastCnt = Integer.MAX_VALUE;
			fcnt = lastCnt;
			putChar(lastCnt);
			messagefinish = true;
		}
		
		/**
		 * Draws a whole string at once, with newlines returning to xVal, and returns the last
		 * character's colour so a caller can continue in it. lastWidth adds up the advance of
		 * every drawn character.
		 */
		public	int drawChars(Canvas stringcanvas,String string,int xVal,int yVal, int fcolor, int hkFlag) {
			int pitch = fontPitchX;
			TString	cstring = new TString(string,fcolor,pitch,pitch+this.fontPitchXAd,textPaint);
			TCharacter character;
			int fx,fy;
			fx = xVal;fy = yVal;
			lastWidth = 0;
			while((character = cstring.getCharacter(textPaint)) != null) {
				if (character.character == '\n') {
					fx = xVal;
					fy += this.fontPitchY+this.fontPitchYAd;
					continue;
				}
				fcolor	= character.color;
				drawChar(stringcanvas,character.character,fx,fy,character.color, hkFlag);
				fx += character.pitch;
				lastWidth+=character.pitch;
			}
			return	fcolor;
		}

		/**
		 * Like drawChars, but each glyph gets a one-pixel shadow in xColor instead of an outline.
		 */
		public	int	drawChars2(Canvas stringcanvas,String string,int xVal,int yVal, int fcolor,int xColor,int hkFlag) {
			int pitch = fontPitchX;
			TString	cstring = new TString(string,fcolor,pitch,pitch+this.fontPitchXAd,textPaint);
			TCharacter character;
			int fx,fy;
			fx = xVal;fy = yVal;
			lastWidth = 0;
			while((character = cstring.getCharacter(textPaint)) != null) {
				if (character.character == '\n') {
					fx = xVal;
					fy += this.fontPitchY+this.fontPitchYAd;
					continue;
				}
				fcolor	= character.color;
				drawChar2(stringcanvas,character.character,fx,fy,character.color,xColor, hkFlag);
				fx += character.pitch;
				lastWidth+=character.pitch;
			}
			return	fcolor;
		}

		/**
		 * Measures the string's total advance and starts it half that width to the left; 10 glyphs
		 * of 26 px start at x - 130.
		 */
		public int centeringChars2(Canvas stringcanvas,String string,int xVal,int yVal, int fcolor,int xColor) {
			int pitch = fontPitchX;
			TString	cstring = new TString(string,pitch,pitch+this.fontPitchXAd,textPaint);
			TCharacter character;
			int w = 0;
			while((character = cstring.getCharacter(textPaint)) != null) {
				w += character.pitch;
			}
			w /= 2;
			return drawChars2(stringcanvas,string,xVal-w,yVal,fcolor,xColor,0);
		}
		
		public int centeringChars(Canvas stringcanvas, String string,
				int xnow, int ynow, int xcolor) {
			return centeringChars(stringcanvas, string, xnow, ynow, xcolor, 0);
		}
		
		public int centeringChars(Canvas stringcanvas, String string,
				int xnow, int ynow, int xcolor, int waitVal) {
			int pitch = fontPitchX;
			TString	cstring = new TString(string,pitch,pitch+this.fontPitchXAd,textPaint);
			TCharacter character;
			int w = 0;
			while((character = cstring.getCharacter(textPaint)) != null) {
				w += character.pitch;
			}
			w /= 2;
			return drawChars(stringcanvas,string,xnow-w,ynow,xcolor,waitVal);
		}

		public	int	drawChars(Canvas stringcanvas,String string,int xVal,int yVal, int fcolor) {
			return drawChars(stringcanvas, string, xVal, yVal, fcolor, 0);
		}
		
		private int lastWidth;
		public	void drawChar(Canvas stringcanvas,char ch,int fx,int fy,int color) {
			drawChar(stringcanvas,ch,fx,fy,color, 0);
		}

		//ここでfontMetrics足したほうがいい場合も多い。
		public	void drawChar(Canvas stringcanvas,char ch,int fx,int fy,int
				color, int hkFlag) {
			char[] ac = new char[1];
			ac[0] = ch;
			int y = (int)(fy-this.fontMetrics.top);
	        stringcanvas.drawText(ac, 0, 1, fx+1, y+1, textPaint);
			textPaint.setColor(strokeColor);
	        textPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	        textPaint.setStrokeWidth(2);
	        stringcanvas.drawText(ac, 0, 1, fx, y, textPaint);
	        textPaint.setColor(color);
	        textPaint.setStyle(Paint.Style.FILL);
	        stringcanvas.drawText(ac, 0, 1, fx, y, textPaint);
		}
		
		/**
		 * Draws a one-pixel shadow in xcolor and then the glyph in color, with no outline pass.
		 */
		public	void drawChar2(Canvas stringcanvas,char ch,int fx,int fy,int
				color, int xcolor, int hkFlag) {
			char[] ac = new char[1];
			ac[0] = ch;
			int y = (int)(fy-this.fontMetrics.top);
			textPaint.setColor(xcolor);
	        stringcanvas.drawText(ac, 0, 1, fx+1, y+1, textPaint);
	        textPaint.setColor(color);
	        stringcanvas.drawText(ac, 0, 1, fx, y, textPaint);
		}
		
		public	void setKeyWait(boolean keywait) {
			this.keywait = keywait;
		}

		/**
		 * Marks the text as finished and turns on the key wait, so render shows the icon
		 * immediately.
		 */
		public	void setKeyWait2() {
			messagefinish = true;
			keywait = true;
		}
		
		public	void setKeyWaitEx(boolean keywait) {
			keywaitEx = keywait;
		}
	}
	
	
}
