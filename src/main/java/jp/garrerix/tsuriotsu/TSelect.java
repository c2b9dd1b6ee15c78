/*
 * A full-screen overlay View that shows a vertical list of choice buttons, lets the player pick
 * one by touch through TKey, and reports the picked index to the script. makeSelect builds one
 * SelectCaptionImage per choice and shows the view. tick must then be called each frame; it runs
 * keyAction, which turns touch states into focus changes and returns an index once a tap ends on a
 * focused item. On a decision the list is destroyed, tScript.decidedSelectMenu receives the index,
 * and an optional sound plays. onDraw scales everything from base canvas coordinates by
 * tScreenStatus.magnification, and renderSelectView copies the view's drawing cache onto another
 * canvas.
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
import android.widget.LinearLayout;

public class TSelect extends View {

	/**
	 * One choice, held as two pre-composed bitmaps (unfocused and focused), each a band cut from
	 * the shared skin image with the caption drawn on it, plus hit-testing in unscaled base
	 * coordinates.
	 */
	class SelectCaptionImage {	// 選択肢のキャプション画像を管理するクラス
		private final static int SelectCenter = 180;		// 選択肢の中心座標(圧縮率100%基準)
		private final static int SelectPitch = 40;			// 選択肢の表示間隔(圧縮率100%基準)
		private final static int BackGroundColor = 0x00000000;			// バックグラウンドの色
		private final static int EnabledFontColor = Color.WHITE;			// 選択可能時のフォントの色
		private final static int EnabledFrameColor = Color.TRANSPARENT;		// 選択可能時の枠の色
		private final static int FocusedFrameColor = Color.TRANSPARENT;		// フォーカス時の枠の色
		private final static int DisabledFontColor = Color.GRAY;		// 選択不可時のフォントの色
		private final static int DisabledFrameColor = Color.TRANSPARENT;	// 選択不可時の枠の色
		private final static int FontSize = 24;						// 選択肢のフォントのサイズ(圧縮率100%基準)
		private final static int FontShadowColor = Color.BLACK;	// 選択肢のフォントの影の色

		private Context context;
		private String caption;		// キャプション
		private boolean enabled;	// ピッキング有効/無効フラグ
		private boolean focused;	// ピッキングフォーカス中フラグ
		/**
		 * top is kept in base coordinates; render scales it and checkPos uses it unscaled.
		 */
		private int top;			// コントロールの位置(画面上部からの距離)
		private int left;
		/**
		 * Horizontal offset from the centred position; render adds it unscaled after centring.
		 */
		private int x;
		private Paint textPaint, textPaint2;
		private Canvas canvasUnfocused;			// フォーカスなし用 Canvas
		private Canvas canvasFocused;			// フォーカスあり用 Canvas
		private Bitmap bitmapUnfocused;			// フォーカスなし用 Bitmap
		private Bitmap bitmapFocused;			// フォーカスあり用 Bitmap

		/**
		 * flag picks the "select2" skin instead of "select". The skin holds three equal bands
		 * stacked vertically: enabled, enabled-focused and disabled. For example, a 300-px tall
		 * skin gives heightpart 100: an enabled item copies rows 0–100 and 100–200, while a
		 * disabled item copies rows 200–300 into both bitmaps, so focusing it shows no change.
		 */
		private SelectCaptionImage(Context context, int x, int top, String caption, boolean enabled, boolean flag) {
			// コントロールの位置(画面上部からの距離), キャプション, ピッキング有効フラグを指定して初期化

			this.context = context;
			this.caption = caption;
			this.x = x;
			this.top = top;
			this.enabled = enabled;
			this.focused = false;

			Bitmap bitmap = ((Avg)context).tStorageBeta.loadImage(flag ? "select2" : "select");

			int width = bitmap.getWidth();
			int widthpart = width;

			// 画像は縦に3分割 (選択可能/フォーカス時/選択不可)
			int heightpart = bitmap.getHeight() / 3;
			int height = heightpart;

			bitmapUnfocused = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmapFocused   = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			canvasUnfocused = new Canvas(bitmapUnfocused); // キャンバスとの対応をつける
			canvasFocused   = new Canvas(bitmapFocused);

			Rect srcUn = new Rect(0, enabled ? 0 : heightpart * 2, widthpart, enabled ? heightpart : heightpart * 3);
			Rect desUn = new Rect(0, 0, width, height);
			Rect srcFo = new Rect(0, enabled ? heightpart : heightpart * 2, widthpart, enabled ? heightpart * 2 : heightpart * 3);
			Rect desFo = new Rect(0, 0, width, height);

			canvasUnfocused.drawBitmap(bitmap, srcUn, desUn, null); // Bitmap を描画
			canvasFocused.drawBitmap(bitmap, srcFo, desFo, null);   // Bitmap を描画
			// Both bands have already been copied into their own bitmaps, so the skin is recycled
			// here and must not be drawn after this line.
			bitmap.recycle();

			// 中央寄せ
			this.left = ((Avg)context).tScreenStatus.canvasWidth - bitmapUnfocused.getWidth();
			this.left /= 2;
			this.left += x;

			// キャプション文字列を描く
		        textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		        textPaint.setTextSize(FontSize);
		        textPaint.setTypeface(((Avg)context).typeface);
		 
		        // Outline paint: a 4-px stroke in the shadow colour at alpha 204. It is drawn
		        // before the fill so the fill sits on top.
		        textPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		        textPaint2.setTextSize(FontSize);
		        textPaint2.setColor(FontShadowColor);
		        textPaint2.setAntiAlias(true);
		        textPaint2.setStrokeWidth(4);
		        textPaint2.setAlpha(204);
		        textPaint2.setTypeface(((Avg)context).typeface);
		        textPaint2.setStyle(Paint.Style.STROKE);

			// Vertical offset that centres a FontSize-high line in one band; a 60-px band gives
			// (60 - 24) / 2 = 18. The baseline below adds -fontMetrics.top (top is negative), so
			// the glyph tops land at about textbase - 2.
			int textbase =  (heightpart - FontSize ) / 2 ;

	       		// テキスト(非選択/選択時)
			textPaint.setColor(enabled ? EnabledFontColor : DisabledFontColor);
			int multiByte = (int)textPaint.measureText(caption);
	       		int len = caption.length();
			// Centres the measured caption width in the bitmap. A caption wider than the bitmap
			// gives a negative value and is clipped on both sides.
			int captionLeft = (width - multiByte)/ 2 ;

			// Both bitmaps get the same text, outline first and then fill; they differ only in the
			// skin band behind it.
			canvasUnfocused.drawText(caption, 0,len,captionLeft, -textPaint.getFontMetrics().top + textbase - 2 ,textPaint2);
	       		canvasUnfocused.drawText(caption, 0,len,captionLeft, -textPaint.getFontMetrics().top + textbase - 2 ,textPaint);

	       		canvasFocused.drawText(caption, 0, caption.length(), captionLeft, -textPaint.getFontMetrics().top + textbase - 2 ,textPaint2);
	       		canvasFocused.drawText(caption, 0, caption.length(), captionLeft, -textPaint.getFontMetrics().top + textbase - 2 ,textPaint);
		}

		/**
		 * Picks the bitmap by focus and scales it by magnification. It then centres it across
		 * surfaceWidth, offset by tScreenStatus.left and x. For example, magnification 2, a 320x60
		 * bitmap, surfaceWidth 960, left 0 and x 0 give a 640x120 rectangle at left 160, and top
		 * 200 maps to y 400.
		 */
		private void render(Context context, Canvas canvas) {
			// キャンバスを描く

			Bitmap tempBitmap = focused ? bitmapFocused : bitmapUnfocused;
			BitmapDrawable tempDrawable = new BitmapDrawable(context.getResources(), tempBitmap);
			tempDrawable.setAntiAlias(true);											// アンチエイリアスを指定
			int tempWidth = (int)(tempBitmap.getWidth() * ((Avg)context).tScreenStatus.magnification);
			int tempHeight = (int)(tempBitmap.getHeight() * ((Avg)context).tScreenStatus.magnification);
			int tempLeft = ((Avg)context).tScreenStatus.left + ((((Avg)context).tScreenStatus.surfaceWidth - tempWidth) / 2) + x;
			int tempTop = ((Avg)context).tScreenStatus.top + (int)(top * ((Avg)context).tScreenStatus.magnification);
			tempDrawable.setBounds(
				tempLeft,		// Left
				tempTop,		// Top
				tempLeft + tempWidth,	// Right
				tempTop + tempHeight		// Bottom
			);															// 表示領域を指定
			tempDrawable.draw(canvas);														// Canvas に描画
		}

		/**
		 * Hit test against the unscaled rectangle, left and top inclusive, right and bottom
		 * exclusive. A disabled item never matches, so it can be neither focused nor chosen.
		 */
		private boolean checkPos(int x, int y) {
			// 指定座標にコントロールが存在するかをチェックする。
			if (enabled && x >= this.left && x < this.left + canvasUnfocused.getWidth()) {
				if (y >= this.top && y < this.top + canvasUnfocused.getHeight()) {
					return true;
				}
			}
			return false;
		}

		private boolean getEnabled() { return enabled; }
		private boolean getFocused() { return focused; }
		private void setEnabled(boolean value) { enabled = value; }
		private void setFocused(boolean value) { focused = value; }
	}

	private Context context;
	/**
	 * null while no menu is active; set by makeSelect and cleared by destroy.
	 */
	private SelectCaptionImage[] items;
	private boolean visible;
	private Bitmap selectBG;
	/**
	 * Sound file name under "se/" that tick plays after a choice; null plays nothing.
	 */
	private String se = null;

	/**
	 * Adds itself to the activity as a full-size overlay and starts hidden until makeSelect shows
	 * it.
	 */
	public TSelect(Context context) {
		super(context);

		this.context = context;

		((Avg)context).addContentView(this, (new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT)));	// レイアウトに追加

		setVisibility(View.INVISIBLE);		// Invisible
	}

	public void makeSelect(TScript.Select[] choices) {
		makeSelect(choices,null);
	}
	/**
	 * Exactly three choices start at base y 180; any other count starts at 200, and each row is 80
	 * lower. Three choices give tops 180, 260, 340, and two give 200, 280. The pending key state
	 * is cleared after showing the view, so a touch made before the menu appeared is not taken as
	 * a choice.
	 */
	public void makeSelect(TScript.Select[] choices, String se) {
		items = new SelectCaptionImage[choices.length];
		this.se = se;
		int y = items.length == 3 ? 180 : 200;
		for (int i = 0; i < items.length; i++) { // コントロールの生成
			items[i] = new SelectCaptionImage(context, 0, y + 80 * i, choices[i].caption, choices[i].enabled, false);
		}
		setVisible(true);
		((Avg)context).tKey.clear();
		((Avg)context).tKey.clearKeyCode();
		if (selectBG != null){ selectBG.recycle(); selectBG = null; }
	}

	/**
	 * Joins the captions with newlines, so captions A and B give "A\nB"; no items gives "".
	 */
	public String getCaptions() {
		// セレクションコントロールのキャプションを取得

		String result = "";

		if (items == null) {
			return result;
		}
		for (SelectCaptionImage element : items) {
		result += element.caption + "\n";
		}
		result = result.substring(0,result.length()-1); // 最後の改行を削除
		return result;
	}

	/**
	 * Clearing items makes onDraw draw nothing, and selectBG is released if held.
	 */
	public void destroy() {
		// 選択肢コントロールを消去

		items = null;
		setVisible(false);
		if (selectBG != null){ selectBG.recycle(); selectBG = null; }
	}

	/**
	 * Keeps the visible flag and the View visibility in step; invalidate schedules onDraw.
	 */
	public void setVisible(boolean value) {
		visible = value;
		setVisibility(value ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}

	/**
	 * Called once per frame. On a decision the menu is destroyed before the script is told, so the
	 * overlay is gone when the script continues.
	 */
	public void tick(TKey tkey){
		int result = keyAction(tkey);
		if (result != -1) {
			destroy();
			((Avg)context).tScript.decidedSelectMenu(result);
			if (se != null) ((Avg)context).tmediaplayer.play(TMediaPlayer.TrackSE0, "se/"+ se, false, 1);
		}
	}

	/**
	 * Returns the chosen index, or -1 while no decision has been made. A down focuses the first
	 * item under the touch, and a move keeps focus only while both the down point and the current
	 * point lie inside that item. Any tap kind then chooses whichever item is still focused.
	 */
	private int keyAction(TKey tkey) {
		// 選択肢コントロールへのピッキング処理

		int status = tkey.getStatus();

		if (status == TKey.S_Down)
		{
			TPoint vPos = tkey.getDownPoint();
			for (int i=0;i<items.length;i++) {
				if (items[i] != null && vPos != null && items[i].checkPos(vPos.x, vPos.y)) {
					items[i].setFocused(true);
					break;
				}
			}
		}
		else if (status == TKey.S_SingleTap || status == TKey.S_DoubleTap || status == TKey.S_LongTap)
		{
			int result = -1;

			// UpではフォーカスがあるやつがResult
			for (int i=0;i<items.length;i++) {
				if (items[i] != null) {
					if (items[i].getFocused()) {
						result = i;
					}
					items[i].setFocused(false);
				}
			}

			// The consumed tap is cleared so it is not seen again on the next tick.
			tkey.clear();
			tkey.clearKeyCode();
			return result;

		}
		else if (status == TKey.S_Move || status == TKey.S_LongMove)
		{
			TPoint vPosDown = tkey.getDownPoint();
			TPoint vPos = tkey.getCurrentPoint();
			for (int i=0;i<items.length;i++) {
				if (items[i] != null) {
					if (vPosDown != null && vPos != null) {
						// Sliding off the item, or starting outside it, drops focus, so releasing
						// elsewhere chooses nothing.
						if (items[i].checkPos(vPosDown.x, vPosDown.y) && items[i].checkPos(vPos.x, vPos.y)) {
							items[i].setFocused(true);
						} else {
							items[i].setFocused(false);
						}
					} else {
						items[i].setFocused(false);
					}
				}
			}
		}
		else if (status == TKey.S_Fling)
		{
			TPoint vPos = tkey.getDownPoint();
			for (int i=0;i<items.length;i++) {
				if (items[i] != null) {
					// A fling that began on an item clears the key state and chooses nothing.
					if (vPos != null && items[i].checkPos(vPos.x, vPos.y)) {
						tkey.clear();
						tkey.clearKeyCode();
					}
					items[i].setFocused(false);
				}
			}
		}

		return -1;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (visible && items != null ) {
			// 描画可能な場合の処理
			if (((Avg)context).isMesOffFlag()) return;

			if (selectBG != null) {
				// The background band is centred on base y 180 and spans the full surface width. A
				// 200-px tall image at magnification 1.5 gives adjTop (180 - 100) * 1.5 = 120.
				int adjTop = (int)((180 - selectBG.getHeight()/2) * ((Avg)context).tScreenStatus.magnification);
				Rect src = new Rect(0,0,selectBG.getWidth(), selectBG.getHeight());
				Rect des = new Rect(
					((Avg)context).tScreenStatus.left,
					((Avg)context).tScreenStatus.top + adjTop,
					((Avg)context).tScreenStatus.left + ((Avg)context).tScreenStatus.surfaceWidth,
					((Avg)context).tScreenStatus.top + adjTop + (int)(selectBG.getHeight() * ((Avg)context).tScreenStatus.magnification)
				);
				canvas.drawBitmap(selectBG,src,des,null);
			}

			for (int i = 0; i < items.length; i++) {
				if (items[i] != null) {
					items[i].render(context, canvas); // キャンバスを描く
				}
			}
		} else {
			// 描画できない場合　なにもしない
			return;
		}
	}

	/**
	 * Turning the drawing cache off and on again makes getDrawingCache rebuild the bitmap. The
	 * game-surface region of that bitmap is then stretched over the whole target canvas. Like
	 * onDraw, it draws nothing while hidden, without items, or when isMesOffFlag() is true.
	 */
	public void renderSelectView(Canvas canvas) {
		if (visible && items != null ) {
			// 描画可能な場合の処理
			if (((Avg)context).isMesOffFlag()) return;

			((Avg)context).tSelect.setDrawingCacheEnabled(false);  // キャッシュをOFF                                           
			((Avg)context).tSelect.setDrawingCacheEnabled(true);   // キャッシュをON
			Bitmap cacheImage = ((Avg)context).tSelect.getDrawingCache();
			Rect src = new Rect(
				((Avg)context).tScreenStatus.left,
				((Avg)context).tScreenStatus.top,
				((Avg)context).tScreenStatus.left+((Avg)context).tScreenStatus.surfaceWidth,
				((Avg)context).tScreenStatus.top+((Avg)context).tScreenStatus.surfaceHeight);
			Rect des = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
			canvas.drawBitmap(cacheImage, src, des, null);
		} else {
			// 描画できない場合　なにもしない
			return;
		}
	}


   	public boolean getVisible() {
		return visible;
	}

}
