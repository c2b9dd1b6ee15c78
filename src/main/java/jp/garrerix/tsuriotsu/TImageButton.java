/*
 * Draws a bitmap button scaled by the screen magnification and placed by FrameLayout margins. A
 * release inside its bounds passes its tag to the callback. The pressed look comes from one of two
 * sources. Without a focus image, the button bitmap is a vertical strip of divide frames, and the
 * mode selects the row. With a focus image, that image is drawn over the first frame while the
 * button is pressed or disabled.
 */
package jp.garrerix.tsuriotsu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

// イメージボタン
public class TImageButton extends View {
    interface Callback {
        public void buttonResult(int tag);
    }

    private final Avg avg;
	private final Callback callback;

    private final Bitmap imageBitmap;
    private final Bitmap focusBitmap;

    private final int imageWidth;
    private final int imageHeight;
    private final Rect srcRect;
    private final Rect destRect;

    private final int tag;

    // 状態変数
    private int mode;	          // ノーマル/選択
    /**
     * A nonzero value is also passed to changeImage as a mode, so in strip mode disabled 1 shows
     * the pressed frame.
     */
    private int disabled;			// 無効(選択状態になり操作しない)

    private Paint paint = new Paint();

    // static各イメージ状態
    private static final int mode_normal = 0;
    private static final int mode_push = 1;

    // 汎用ボタン

    public TImageButton(Context context,Callback callback,String imageName,String focusName,int left,int top,int divide,int tag) {
        super(context);

        avg = (Avg)context;
		this.callback = callback;
		this.tag = tag;

        imageBitmap = avg.tStorageBeta.loadImage("img", imageName);
        focusBitmap = (focusName==null) ? null : avg.tStorageBeta.loadImage("img", focusName);

        imageWidth = imageBitmap.getWidth();
        // Frame height: a 300-pixel-tall strip with divide 3 gives 100, and the pressed frame is
        // rows 100 to 200.
        imageHeight = imageBitmap.getHeight() / divide;

        srcRect = new Rect(0, 0, imageWidth, imageHeight);
        // The target rect sits at the view's own origin; magnification 1.5 turns 200x100 into
        // 300x150.
        destRect = new Rect(0, 0, (int)(imageWidth * avg.tScreenStatus.magnification), (int)(imageHeight * avg.tScreenStatus.magnification));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(destRect.right, destRect.bottom);

        // Position uses the same factor as the size, so the layout scales uniformly.
        params.leftMargin = (int)(left * avg.tScreenStatus.magnification);
        params.topMargin = (int)(top * avg.tScreenStatus.magnification);

		setLayoutParams(params);

		mode = mode_normal;
		disabled = 0;
    }

    // 設定
	void setDisabled(int mode) {
		if (disabled != mode) {
			disabled = mode;
			changeImage(mode);
		}
	}
	// alpha設定
	void setAlpha(int a){
		paint.setAlpha(a);
		this.invalidate();
	}
    // 画像状態切り替え
    private void changeImage(int mode) {
        if(this.mode != mode) {
            // With a focus image the source rect stays on the first frame, and onDraw adds the
            // overlay instead.
            if(focusBitmap==null) {
                srcRect.top = imageHeight * mode;
                srcRect.bottom = imageHeight * (mode + 1);
            }
            this.mode = mode;
            this.invalidate();          // 再描画
        }
    }
    // タッチイベント
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        int action = event.getActionMasked();
        int id = event.getPointerId(event.getActionIndex());
        // Only pointer 0 is handled; other fingers are consumed and ignored.
        if(id!=0) return(true);

        // Coordinates are view-relative, matching destRect, which starts at 0,0.
        int x = (int) event.getX(id);
        int y = (int) event.getY(id);

        switch(action){
        case MotionEvent.ACTION_DOWN:
            // A disabled button leaves ACTION_DOWN to the default View handling.
            if(disabled==0) changeImage(mode_push);
			else return(super.onTouchEvent(event));
            return(true);
        case MotionEvent.ACTION_MOVE:
            // Dragging out of the bounds and back toggles between the normal and pressed looks.
            changeImage(isEnterDest(x, y) ? mode_push : mode_normal);
            return(true);
        case MotionEvent.ACTION_OUTSIDE:
        case MotionEvent.ACTION_CANCEL:
            if(disabled==0) changeImage(mode_normal);
            break;
        case MotionEvent.ACTION_POINTER_UP:
        case MotionEvent.ACTION_UP:
            // A release outside, such as at x -5, restores nothing here and fires no callback.
            if (isEnterDest(x, y)){
                changeImage(mode_normal);
				if(callback!=null) callback.buttonResult(tag);
            }
            return(true);
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawBitmap(imageBitmap, srcRect, destRect, paint);
		if(focusBitmap!=null && (mode == mode_push || disabled != 0)){
			// Drawn with a null paint, so setAlpha does not fade the overlay.
			canvas.drawBitmap(focusBitmap, srcRect, destRect, null);
		}
    }


    // 領域内か
    private boolean isEnterDest(int x, int y) {
        // Right and bottom edges are exclusive: a 300-wide button accepts x 0 to 299.
        return x >= destRect.left && x < destRect.right && y >= destRect.top && y < destRect.bottom;
    }
}
