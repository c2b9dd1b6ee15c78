/*
 * Runs the CG gallery: a grid of album thumbnails that slides down from the top, each stamped with
 * an unlocked/total count, plus a three-view flipper that shows one album's unlocked images full
 * screen with swipe paging. The host calls show() and then tick(key) repeatedly. tick moves the
 * integer phase through list show, list wait, image load, image show, swipe, hide and close. It
 * returns false on the close step, after which isBusy() is false. Touch, click and animation
 * callbacks start animations and change phase and indices, while viewer bitmap loading, freeing of
 * full-size images and view removal happen inside tick.
 */
package jp.garrerix.tsuriotsu;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.PaintDrawable;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.List;

/** CGモード */
public class TCgMode {

	/** コンテキスト */
	private Context context;
	
	/** ビュー */
	private FrameLayout frameLayout;
	
	/** CG一覧の背面 */
	private LinearLayout layout;
	
	/** CG */
	private GestureDetector cglistGestureDetector;
	private GridView gridView;
	private GridCGModeAdapter gridCGModeAdapter;
	/**
	 * Shows "unlocked/total" counted across every album; set in show().
	 */
	private TextView textViewImageCount;
	private Button button;
	/**
	 * Placeholder image for locked thumbnails and fallback when a thumbnail cannot be loaded; read
	 * from ImagePath like every other image here.
	 */
	private static final String MaskPartsFileName = "thum_mask";
    private static final String ImagePath = "img";

    /** １乗面分のCG */
    private ViewFlipper viewFlipper;

    /** CG */
    private ImageView[] flipImageView;

    /** CG画像 */
    private Bitmap[] cgviewBitmaps;

    /** CGファイル */
    private String[] cgviewFiles;

    /** フリップビューindex */
    private int [] cgviewIndex;

    /** 表示中のCGのindex */
    private int cgviewCurrentIndex;

    /**
     * Duration in milliseconds of the settle animation after a swipe ends.
     */
    private static final int CGViewScrollSpeed = 200;

    /** 読み込み中ダイアログ */
    private ProgressDialog progressDialog;

    /** 背景色 */
    private static final int CGModeBackgroundColor = 0xc0000000;

    /** CG／枚数表示の背景のフォント色 */
    private static final int CGModeEnableFontColor = 0xffe0e0e0;

    /** CG／枚数表示の背景のフォント色 */
    private static final int CGModeDisableFontColor = 0xff606060 ;

    /** CGモードのフォント色 */
    private static final int CGModeFontColor = CGModeEnableFontColor;
    
    /** 選択カーソル */
    private static final int CGModeSelectCursorColor = 0x80808080;
    
    /** 枚数表示 */
    private Paint textPaint;
    
    /** テキストのメータ */
    private Paint.FontMetrics fontMetrics;
	
	/** フェーズ */
	private int phase;
	
	/** 処理無し */
	private static final int PNone = 0;
	
	/** CGリスト表示 */
	private static final int PShowCGList = 1;
	
	/** CGリスト表示 */
	private static final int PShowCGList1 = 2;
	
	/** CGリスト表示 */
	private static final int PShowWaitCGList = 3;

	/** CGリスト表示待ち入力 */
	private static final int PTickCGList = 4;
	
	/** CGリスト非表示 */
	private static final int PCloseCGList = 5;

    /** CG表示 */
    private static final int PLoadImageCGView = 6;
	
	/** CG表示 */
	private static final int PShowCGView = 7;

    /** CG表示待ち入力 */
    private static final int PTickCGView = 8;

	/** CG表示非表示 */
	private static final int PHideCGView = 9;

    /** CG表示終了 */
    private static final int PCloseCGView = 10;

	/** アニメーションフラグ */
	private boolean isAnimation;
	
	/** CG表示回数 */
	private int cgViewCount;
	
	/** フリップ判定の速度 */
	private static final int CGViewFlipLimit = 10;

    /** CG表示スクロール制限 */
    private static final int CGViewScrollLimit = 128;
	
	/** フリップイメージ数 */
	private static final int FlipImageCount = 3; // 0,1,2の３枚で良い、0,1,[2],1,0
	
	/**
	 * Builds both view trees once and leaves them invisible and detached; show() attaches them to
	 * frameLayout and tick's PCloseCGList step removes them again.
	 */
	TCgMode(Context context, FrameLayout frameLayout, TScreenStatus tScreenStatus) {

		this.context = context;
		this.frameLayout = frameLayout;
		
		int focusPx;
		// Height of the close bar: density*32 on dense screens, 48 px otherwise; e.g. density 3.0
		// gives 96, density 1.5 gives 48.
		if (TCanvas.getPixelDensity(context) >= 2.0f) {
			focusPx = (int) (TCanvas.getPixelDensity(context) * 32);
		} else {
			focusPx = 48;
		}

		// 枚数表示フォント設定
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        textPaint.setTextSize((int) (16 * ((Avg) context).tScreenStatus.magnification));
        textPaint.setColor(0xffffffff);
		textPaint.setTypeface(Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle()));
		fontMetrics = textPaint.getFontMetrics();
		
		layout = new LinearLayout(context);
		FrameLayout.LayoutParams frameLayoutLayoutParams = new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, android.view.Gravity.TOP|Gravity.LEFT);
		frameLayoutLayoutParams.leftMargin = tScreenStatus.left;
		frameLayoutLayoutParams.topMargin = tScreenStatus.top;
		layout.setLayoutParams(frameLayoutLayoutParams);

		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(CGModeBackgroundColor);

		
		this.context = context;

		cglistGestureDetector = new GestureDetector(this.context, cglistOnGestureListener);
		gridCGModeAdapter = new GridCGModeAdapter(this.context);
		gridView = new GridView(this.context);		
		// The grid gets the surface height minus the close bar height, so the bar added below it
		// stays on screen.
		gridView.setLayoutParams(new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight - focusPx, android.view.Gravity.CENTER));
		gridView.setAdapter(gridCGModeAdapter);
		gridCGModeAdapter.notifyDataSetChanged();
		
		gridView.setOnTouchListener(cglistOnTouchListener);
		gridView.setOnItemClickListener(cglistOnItemClickListener);
		gridView.setSelector(new PaintDrawable(CGModeSelectCursorColor));
		gridView.setNumColumns(GridView.AUTO_FIT);
        // Column width scales with magnification; AUTO_FIT then fits as many columns as the width
        // allows.
        gridView.setColumnWidth((int) (192 * ((Avg) context).tScreenStatus.magnification));
		gridView.setCacheColorHint(0);
		gridView.setFadingEdgeLength(0);

		// フレームレイアウト
		FrameLayout frameLayout1 = new FrameLayout(context);
		frameLayout1.setLayoutParams(new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT));
		textViewImageCount = new TextView(context);
		textViewImageCount.setGravity(Gravity.CENTER_VERTICAL
				| Gravity.RIGHT);
		textViewImageCount.setPadding(4, 4, 4, 4);

		LinearLayout linearLayout2 = new LinearLayout(context);
		linearLayout2.setGravity(android.view.Gravity.CENTER);
		linearLayout2.setBackgroundDrawable((BitmapDrawable) context.getResources().getDrawable(R.drawable.close_back));
		button = new Button(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(focusPx);
		
		// Keeps the button at an 80:48 ratio; focusPx 48 gives 80 px wide, 96 gives 160.
		button.setWidth((int) ((float) focusPx / 48 * 80));
		button.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Ignored while the list slides in or out, so a second close cannot start during
				// the animation.
				if (phase == PTickCGList) {
					hideCGList();
				}
			}
		});
		linearLayout2.addView(button);
		
		// ビュー追加
		layout.addView(gridView);
		// ビュー追加
		frameLayout1.addView(textViewImageCount);
		// ビュー追加
		frameLayout1.addView(linearLayout2);
		// ビュー追加
		layout.addView(frameLayout1);

		// 非表示
		layout.setVisibility(View.INVISIBLE);

		// Three views suffice for paging: the current image and one neighbour on each side, reused
		// as a ring.
		viewFlipper = new ViewFlipper(context);
        flipImageView = new ImageView[FlipImageCount];
        cgviewIndex = new int[FlipImageCount];
        for(int i=0; i<FlipImageCount; i++){
            flipImageView[i] = new ImageView(context);
        }
        viewFlipper.setVisibility(ViewFlipper.INVISIBLE);
        viewFlipper.setOnTouchListener(cgviewOnTouchListener);
        viewFlipper.setOnClickListener(cgviewOnClickListener);
        viewFlipper.setBackgroundColor(0xff000000);
        viewFlipper.setLayoutParams(new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, android.view.Gravity.CENTER));
        for(int i=0; i<FlipImageCount; i++){
            viewFlipper.addView(flipImageView[i]);
            flipImageView[i].setId(i);
        }
    }
	
	/**
	 * リストを表示
	 */
	public void show() {

        LogUtil.log("System.gc()");
        System.gc();

        // ecount runs over all albums as one flag index, with album i's entries following those of
        // earlier albums; e.g. albums of 3 and 2 entries use flags 0-2 and 3-4, and the label
        // reads like "2/5".
        int ecount = 0;
        int count = 0;

		int max = ((Avg) context).albumdata.getAlbumItemCount();
		for (int i = 0; i < max; i++) {
			int item = ((Avg) context).albumdata.getAlbumItemIndex(i);
			for(int j=0; j<item; j++) {
				if(((Avg) context).globaldata.flags.getAlbumFlag(ecount++) == true) {
					count++;
				}
			}
		}
		textViewImageCount.setText(count + "/" + ecount);

        // ビュー追加
        frameLayout.addView(layout);
        // ビュー追加
        frameLayout.addView(viewFlipper);

        // 表示回数
        cgViewCount = 0;
        // フェーズ
        phase = PShowCGList;
	}
	
	/**
	 * Run by tick one step after show(). Fills the adapter with one thumbnail per album (each
	 * CGMode loads and stamps its bitmap here) and slides the list in; phase becomes PTickCGList
	 * only when the slide ends, so list input is ignored until then.
	 */
	public void show1() {

		int count = ((Avg) context).albumdata.getAlbumItemCount();
		for (int i = 0; i < count; i++) {
			String str1 = ((Avg) context).albumdata.getThumFileName(i);
			gridCGModeAdapter.addItem(str1, i);
		}

        gridView.setSelection(0);

		gridCGModeAdapter.notifyDataSetChanged();
		
		// Starts one layout height above its place and ends in place; fillAfter keeps the end
		// position.
		TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, -layout.getHeight(), 0.0f);
		translateAnimation.setDuration(250);
		translateAnimation.setFillAfter(true);
		translateAnimation.setFillEnabled(true);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				phase = PTickCGList;
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {

				// The layout becomes visible only as the slide starts, so it never appears at rest
				// before the animation.
				layout.setVisibility(View.VISIBLE);

			}
		});

		layout.setAnimation(translateAnimation);
		gridCGModeAdapter.notifyDataSetChanged();
        ((Avg) context).tCanvasDelta.invalidate();
	}

	/**
	 * Slides the list up out of view. Phase is -1 during the slide, so neither tick's switch nor
	 * the close button reacts; the end of the slide hides the layout, drops the thumbnails and
	 * sets PCloseCGList for tick to finish.
	 */
	private void hideCGList() {
		
		TranslateAnimation translateAnimation = new TranslateAnimation(0.0f, 0.0f, 0.0f, -layout.getHeight());
		translateAnimation.setDuration(250);
		translateAnimation.setFillAfter(true);
		translateAnimation.setFillEnabled(true);
		translateAnimation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationEnd(Animation animation) {
				layout.setVisibility(View.INVISIBLE);
				gridCGModeAdapter.clearItem();
				phase = PCloseCGList;
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationStart(Animation animation) {

			}
		});

		layout.setAnimation(translateAnimation);

		phase = -1;
		gridCGModeAdapter.notifyDataSetChanged();
        ((Avg) context).tCanvasDelta.invalidate();

	}
	
	/**
	 * Drops the three views in from above at their horizontal slots. cgviewIndex holds each view's
	 * slot in screen widths (-1, 0 or +1), starting 0, 1, -1 for views 0, 1, 2, which matches
	 * setCGView's ring while cgviewCurrentIndex is 0 as set by the click listener.
	 */
	public void showCGView() {

        for(int i=0; i<flipImageView.length; i++){
            cgviewIndex[i]=i;
            if(i==2)cgviewIndex[i] = -1;
            TranslateAnimation translateAnimation = new TranslateAnimation(cgviewIndex[i]*gridView.getWidth(), cgviewIndex[i]*gridView.getWidth(), -gridView.getHeight(), 0.0f);
            translateAnimation.setDuration(200);
            translateAnimation.setFillAfter(true);
            translateAnimation.setFillEnabled(true);
            // Only view 0 reports its end, so animationListener advances phase exactly once, from
            // PShowCGView to PTickCGView.
            if(i==0)translateAnimation.setAnimationListener(animationListener);
            flipImageView[i].setAnimation(translateAnimation);
            flipImageView[i].setVisibility(ImageView.INVISIBLE);
        }
        // The current image's view goes on top so a neighbour passing across it is drawn
        // underneath.
        flipImageView[(cgviewCurrentIndex + flipImageView.length) % flipImageView.length].bringToFront();
        viewFlipper.setVisibility(ViewFlipper.VISIBLE);

		phase = PShowCGView;
        viewFlipper.invalidate();
	}
	
	/**
	 * Slides all three views up off screen from their current horizontal offset. lastX - firstX is
	 * the drag offset when called from an upward flick and 0 after a gesture has ended normally,
	 * because ACTION_UP resets both. View 0's end moves phase from PHideCGView to PCloseCGView.
	 */
	public void hideCGView(){

        for(int i=0; i<flipImageView.length; i++){
            float from = lastX - firstX + cgviewIndex[i]*gridView.getWidth();
            float to = from;
            TranslateAnimation translateAnimation = new TranslateAnimation(from, to, 0.0f, -gridView.getHeight());
            translateAnimation.setDuration(200);
            translateAnimation.setFillAfter(true);
            translateAnimation.setFillEnabled(true);
            if(i==0)translateAnimation.setAnimationListener(animationListener);
            flipImageView[i].setAnimation(translateAnimation);
        }
		phase = PHideCGView;
        viewFlipper.invalidate();
	}
	
	/**
	 * Reports only the list layout; the flipper's visibility is separate.
	 */
	public boolean getVisible() {

		return layout.getVisibility() == View.VISIBLE;

	}

	/**
	 * Back is handled first, even while loading. After that, a frame with a busy HTTP task, a
	 * running phase animation or a pending delayed refresh does nothing else. Returns false only
	 * on the frame that tears the mode down.
	 */
	public boolean tick(TKey key) {
				
		// フェーズ
		int keyCode = key.getKeyCode();
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			switch (phase) {
				case PTickCGList :
					hideCGList();
					return true ;
				case PLoadImageCGView:
					// Back during loading cancels a running request and closes the list directly
					// instead of waiting for the load result.
					if(((Avg) context).tHttp.isBusy()) {
						((Avg) context).tHttp.cancel(false);
					}
					phase = PTickCGList;
					hideCGList();
					return true ;
				case PTickCGView:
					LogUtil.log("key.getKeyBack():PTickCGView");
					hideCGView();
					return true ;
			}
		}

        // 非同期実行は処理せずスルーさせる
        if(((Avg) context).tHttp.isBusy()) {
            return true;
        }
		
		// アニメーション
		if (isAnimation == true) {
			return true;
		}
		
		// 表示回数
		if (cgViewCount > 0) {
            cgViewCount++;
            if(cgViewCount == 3) {
                setCGView();
            }
            return true;
		}
		
		// フェーズ処理
		switch (phase) {
		case PShowCGList:
			phase = PShowCGList1;
			break;
		case PShowCGList1:
			show1();
			phase = PShowWaitCGList;
			break;
		case PShowWaitCGList:
			break;
		case PCloseCGList:
			// Undoes the two addView calls from show() and clears pending key state before
			// returning control to the caller.
			frameLayout.removeView(viewFlipper);
			frameLayout.removeView(layout);
			((Avg) context).tKey.clear();
			((Avg) context).tKey.clearKeyCode();
			phase = PNone;
			return false;
		case PLoadImageCGView:
				// Reached only once tHttp is idle because of the busy check above; a cancelled
				// request returns to the list, and any other status opens the viewer.
				int errno = ((Avg) context).tHttp.getErrorStatus();
				((Avg) context).tHttp.clearErrorStatus();
                if(errno == THttp.StatusCancel) {
                    if(progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    phase = PTickCGList;
                    return true;
                }
                if(progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
				// setCGView must run first so the three views already hold bitmaps when they drop
				// in.
				setCGView();
                showCGView();
			break;
		case PTickCGView:
			break;
		case PShowCGView:
			break;
		case PHideCGView:
			break;
        case PCloseCGView:
            // Frees every cached full-size image and the file list; the next album click rebuilds
            // both.
            viewFlipper.setVisibility(ViewFlipper.INVISIBLE);

            if(cgviewBitmaps != null) {
                for(int i=0; i<cgviewBitmaps.length; i++) {
                    if(cgviewBitmaps[i] != null) {
                        cgviewBitmaps[i].recycle();
                        cgviewBitmaps[i] = null;
                    }
                }
                cgviewBitmaps = null;
            }
            cgviewFiles = null;
            phase = PTickCGList;
			break;
		}

		return true;
	}
    /**
     * Though empty, registering it makes the flipper clickable, so its onTouchEvent claims
     * ACTION_DOWN and the touch listener, which returns false, keeps receiving MOVE and UP.
     */
    private final View.OnClickListener cgviewOnClickListener = new View.OnClickListener() {

        public void onClick(View v) {
        }
    };
    /**
     * Drags the three views with the finger and, on release, pages by distance or flick speed, or
     * closes on an upward flick. velocityX/Y are per-event deltas in pixels, and the min/max
     * fields keep the extremes seen in the current 500 ms window.
     */
    private final View.OnTouchListener cgviewOnTouchListener = new View.OnTouchListener(){
        private long time;
        private int velocityX;
        private int velocityY;
        private int max_velocityX;
        private int max_velocityY;
        private int min_velocityX;
        private int min_velocityY;
        /** タッチ中 */
        private boolean onTouch=false;
        /** スクロール */
        private boolean isScroll;

        public boolean onTouch(View v, MotionEvent event) {
            // Touches are ignored until the drop-in animation has set PTickCGView.
            if(phase != PTickCGView) return false;

            viewFlipper.invalidate();

            final float x = event.getRawX();
            final float y = event.getRawY();
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A drag cannot start while a settle animation runs, so cgviewIndex never
                    // changes mid-animation.
                    if (!isAnimation && phase==PTickCGView) {

                        firstX = lastX = event.getRawX();
                        lastY = event.getRawY();

                        velocityX = velocityY =0;
                        time = System.currentTimeMillis();
                        min_velocityX = max_velocityX = velocityX;
                        min_velocityY = max_velocityY = velocityY;

                        isScroll = false;

                        onTouch=true;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(onTouch){
                        velocityX = (int)(x - lastX);
                        velocityY = (int)(y - lastY);

                        if(velocityX < 0 && min_velocityX > velocityX)min_velocityX = velocityX;
                        if(velocityX > 0 && max_velocityX < velocityX)max_velocityX = velocityX;
                        if(velocityY < 0 && min_velocityY > velocityY)min_velocityY = velocityY;
                        if(velocityY > 0 && max_velocityY < velocityY)max_velocityY = velocityY;
                        // Extremes older than 500 ms are dropped, so only recent speed counts as a
                        // flick; a slow drag resets them to the latest delta.
                        if(time+500 < System.currentTimeMillis()){
                            min_velocityX = max_velocityX = velocityX;
                            min_velocityY = max_velocityY = velocityY;
                            time = System.currentTimeMillis();
                        }

                        float tox = x;
                        // No dragging past the ends: the first image cannot be pulled right and
                        // the last cannot be pulled left.
                        if(cgviewCurrentIndex == 0 && x-firstX > 0) {
                            tox = firstX;
                        } else if(cgviewCurrentIndex == cgviewFiles.length-1 && x-firstX < 0) {
                            tox = firstX;
                        }
                        if(!isScroll) {
                            // Dead zone: the views stay put until the finger is more than
                            // density/1.5*32 px away (32 at density 1.5, 64 at 3.0). After that,
                            // isScroll stays set for the rest of the gesture.
                            if((firstX - tox) < (int) ((((Avg) context).tScreenStatus.density / 1.5f)* 32)
                                    && firstX - tox > (int)((((Avg) context).tScreenStatus.density / 1.5f)* -32)) {
                                tox = firstX;
                            } else {
                                isScroll = true;
                            }
                        }
                        // The drag offset is clamped to one screen width either way.
                        if(tox-firstX < -gridView.getWidth())tox = firstX - gridView.getWidth();
                        if(tox-firstX > gridView.getWidth())tox = firstX + gridView.getWidth();

                        for(int i=0; i<flipImageView.length; i++){
                            float from = lastX - firstX + cgviewIndex[i]*gridView.getWidth();
                            float to = tox - firstX + cgviewIndex[i]*gridView.getWidth();
                            TranslateAnimation translateAnimation = new TranslateAnimation(from, to, 0.0f, 0.0f);
                            // A zero-duration animation with fillAfter acts as an instant move
                            // from the previous offset to the new one.
                            translateAnimation.setDuration(0);
                            translateAnimation.setFillAfter(true);
                            translateAnimation.setFillEnabled(true);
                            flipImageView[i].setAnimation(translateAnimation);
                        }
                        flipImageView[(cgviewCurrentIndex + flipImageView.length) % flipImageView.length].bringToFront();

                        lastX = tox;
                        lastY = y;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    if(onTouch){
                        onTouch=false;
                        int move = 0;
                        // Distance rule: releasing at least half a width to the left goes to the
                        // next image (move 1), and half a width to the right goes to the previous
                        // one (move -1). It uses the raw x, not the clamped lastX.
                        if((x-firstX+gridView.getWidth()/2)<=0) {
                            move = 1;
                        } else if((x-firstX+gridView.getWidth()/2)>=gridView.getWidth()) {
                            move = -1;
                        }

                        // When horizontal speed dominates, a flick overrides the distance rule,
                        // with a right delta of 10 px or more checked before a left one.
                        // Otherwise, including ties, an upward flick closes the viewer, but only
                        // if the distance rule chose no move.
                        int vx = max_velocityX >= -min_velocityX ? max_velocityX : -min_velocityX;
                        int vy = max_velocityY >= -min_velocityY ? max_velocityY : -min_velocityY;
                        if(vx > vy){
                            if(max_velocityX >= CGViewFlipLimit){
                                move = -1;
                            } else if(min_velocityX <= -CGViewFlipLimit) {
                                move = 1;
                            }
                       } else {
                                // 上方向へのフリックで閉じる
                                if(min_velocityY <= -CGViewFlipLimit){
                                    if(move == 0) {
                                        hideCGView();
                                        return false;
                                    }
                            }
                        }

                        // Moves past either end are cancelled; e.g. a right flick on image 0 just
                        // snaps back.
                        if((cgviewCurrentIndex == 0 && move==-1)
                                ||(cgviewCurrentIndex == cgviewFiles.length-1 && move==1)) {
                            move = 0;
                        }
                        cgviewCurrentIndex += move;

                        // Each slot shifts by -move and animates there from the drag position. A
                        // slot pushed to ±2 animates off screen before wrapping; e.g. move 1 turns
                        // slots (0, 1, -1) into (-1, 0, -2), and the -2 view leaves left, then
                        // wraps to 1 to receive the new next image.
                        for(int i=0; i<flipImageView.length; i++){
                            float from = lastX - firstX + cgviewIndex[i]*gridView.getWidth();
                            cgviewIndex[i] -= move;
                            float to = cgviewIndex[i]*gridView.getWidth();
                            if(cgviewIndex[i]>=flipImageView.length-1)cgviewIndex[i] = -1;
                            else {
                                if(cgviewIndex[i]<-1)cgviewIndex[i] = flipImageView.length - 2;
                            }
                            TranslateAnimation translateAnimation = new TranslateAnimation(from, to, 0.0f, 0.0f);
                            translateAnimation.setDuration(CGViewScrollSpeed);
                            translateAnimation.setFillAfter(true);
                            translateAnimation.setFillEnabled(true);
                            // Only view 0 reports; its end sets cgViewCount to 1, which makes tick
                            // reload the neighbours a couple of frames later.
                            if(i==0)translateAnimation.setAnimationListener(cgviewAnimationListener);
                            flipImageView[i].setAnimation(translateAnimation);
                        }
                        flipImageView[(cgviewCurrentIndex + flipImageView.length) % flipImageView.length].bringToFront();
                        // Reset so a later hideCGView starts from zero offset.
                        firstX=lastX=0;
                    }
                    break;
            }
            return false;
        }
    };
    private final Animation.AnimationListener cgviewAnimationListener = new Animation.AnimationListener() {

        public void onAnimationEnd(Animation animation) {
            isAnimation = false;
           cgViewCount=1;
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationStart(Animation animation) {
            isAnimation = true;
        }
    };

    /**
     * Backs the grid with one CGMode per album, in album order, so a grid position equals an album
     * index; isEnabled and the click listener rely on this.
     */
    private class GridCGModeAdapter extends BaseAdapter {
		
		private Context context;
		
		private List<CGMode> list;
		
		private Bitmap maskBitmap;

	
		public GridCGModeAdapter(Context context) {
			this.context = context;
			list = new ArrayList<CGMode>();
			// The placeholder is loaded and scaled once and shared by every locked cell.
			maskBitmap = TCanvas.scalingBitmap(((Avg) context).tStorageBeta.loadImage(ImagePath, MaskPartsFileName), ((Avg) context).tScreenStatus.magnification);
		}
		
		public int getCount() {
			return list.size();
		}

		public Object getItem(int arg0) {
			return list.get(arg0);
		}

		public long getItemId(int arg0) {
			return arg0;
		}
		
		/**
		 * A cell is enabled only if it has a thumbnail name and at least one unlocked entry; an
		 * IndexOutOfBoundsException from the lookups also counts as disabled.
		 */
		public boolean isEnabled(int position) {
			try {
				if(((CGMode) getItem(position)).getItem() != null) {
					int num = ((Avg)context).albumdata.getAlbumItemIndex(position);
					for(int i=0; i<num; i++) {
						int id = ((Avg) context).albumdata.getAlbumGlobalIndex(position, i);
						if(((Avg) context).globaldata.flags.getAlbumFlag(id)){
							return true;
						}
					}
				}
			} catch (IndexOutOfBoundsException e) {
				return false;
			}
			return false;
		}

		/**
		 * Unlocked albums show their stamped thumbnail and locked ones the shared placeholder. An
		 * album with no thumbnail name gets a fresh empty ImageView instead of the recycled one,
		 * so no old bitmap shows through.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			ImageView imageView;
			
			CGMode item = (CGMode) getItem(position);

			if (convertView == null) {
				imageView = new ImageView(context);
				imageView.setPadding(8, 8, 8, 8);
			} else {
				imageView = (ImageView) convertView;
			}
			
			// 既読／未読のチェック
			if(isEnabled(position) == true) {
				imageView.setImageBitmap(item.getBitmap());
			} else {
				if(item.getItem() != null) {
					imageView.setImageBitmap(maskBitmap);
				} else {
					imageView = new ImageView(context);
					imageView.setPadding(8, 8, 8, 8);
				}
			}
			
			return imageView;
		}
		
		public void addItem(String item, int index) {
			list.add(new CGMode(item, index));
		}
		

		public void clearItem() {
			list.clear();
		}
				
	}

	/**
	 * One grid cell: the thumbnail name and a mutable, scaled copy of the thumbnail with the
	 * album's unlocked/total count drawn in its top-left corner. It uses the outer instance's
	 * context and shared textPaint.
	 */
	public class CGMode {
		
		private Bitmap bitmap;
		
		private String item;
		
		public Bitmap getBitmap() {
			return bitmap;
		}

		public String getItem() {
			return item;
		}
		
		public CGMode(String item, int index) {
			this.item = item;

			// A null name leaves bitmap null; getView does not read it then, because isEnabled is
			// false for such cells.
			if(item != null) {
				this.bitmap = TCanvas.scalingBitmap(((Avg) context).tStorageBeta.loadImage(ImagePath, item), ((Avg) context).tScreenStatus.magnification);
				if(this.bitmap == null) {

					this.bitmap = TCanvas.scalingBitmap(((Avg) context).tStorageBeta.loadImage(ImagePath, MaskPartsFileName), ((Avg) context).tScreenStatus.magnification);
				}
				// Canvas needs a mutable bitmap, so an immutable one is copied, as ARGB_8888 first
				// and RGB_565 if that copy returns null.
				if (this.bitmap.isMutable() == false) {
					Bitmap bitmapSrc = bitmap;
					this.bitmap = bitmapSrc.copy(Bitmap.Config.ARGB_8888, true);
					if (this.bitmap == null) {
						this.bitmap = bitmapSrc.copy(Bitmap.Config.RGB_565, true);
					}
				}
				try {

					Canvas canvas = new Canvas(bitmap);
					int total = ((Avg) context).albumdata.getAlbumItemIndex(index);
					// offset is this album's first flag index, the sum of earlier albums' entry
					// counts, as in show(); e.g. albums of 3 and 2 entries give album 1 offset 3.
					int offset = 0;
					for(int i=0; i<index; i++) {
						offset += ((Avg) context).albumdata.getAlbumItemIndex(i);
					}
					int count = 0;
					for(int i=0; i<total; i++) {
						if(((Avg) context).globaldata.flags.getAlbumFlag(offset+i) == true) {
							count++;
						}
					}
						
					// 枚数表示の作成
					int topPadding = Math.abs(new Float(fontMetrics.top).intValue());
					
					// 枚数表現に影を付ける
					textPaint.setStrokeWidth(2.0f);
					// Drawn twice for a shadow: a black 2 px outline one pixel down-right, then a
					// white fill. The shared textPaint ends in its fill state for the next cell.
					textPaint.setColor(0xff000000);
					textPaint.setStyle(Paint.Style.STROKE);
					// |fontMetrics.top| is the height above the baseline, so adding it to the
					// margin puts the top of the text about 3 px from the edge.
					canvas.drawText(String.valueOf(count) + "/" + total, 3, topPadding + 3, textPaint);
					textPaint.setStrokeWidth(0.0f);
					textPaint.setColor(0xffffffff);
					textPaint.setStyle(Paint.Style.FILL);
					canvas.drawText(String.valueOf(count) + "/" + total, 2, topPadding + 2, textPaint);
					
				} catch (Exception e) {
					LogUtil.log(e.toString());
				}
			}
		}
		
	}

	/** 選択したイベント */
	private final AdapterView.OnItemClickListener cglistOnItemClickListener = new AdapterView.OnItemClickListener() {
	
	    // Acts only in PTickCGList on enabled albums. Collects the album's unlocked entries in
	    // order and keeps their file names, then sizes the bitmap cache to match without loading
	    // anything and hands off to tick through PLoadImageCGView. The list is never empty, since
	    // isEnabled has just found an unlocked entry through the same lookups, which keeps
	    // setCGView's modulo off zero.
	    public void onItemClick(AdapterView<?> parent, View view, int position,
	    		long id) {

	    	switch (phase) {
	    	case PTickCGList:
                if(gridCGModeAdapter.isEnabled(position) == false) {
                    break;
                }
                List<Integer> list = new ArrayList<Integer>();
                int num = ((Avg) context).albumdata.getAlbumItemIndex(position);
                for(int i=0; i<num; i++) {
                    int gid = ((Avg) context).albumdata.getAlbumGlobalIndex(position, i);
                    if(((Avg) context).globaldata.flags.getAlbumFlag(gid)){
                        list.add(i);
                    }
                }

                cgviewBitmaps = new Bitmap[list.size()];
                cgviewFiles = new String[list.size()];
                for(int i=0; i<list.size(); i++) {
                    cgviewFiles[i] = ((Avg) context).albumdata.getAlbumFileName(position, list.get(i));
                }

                cgviewCurrentIndex = 0;
                phase = PLoadImageCGView;
	    		break;
	    	}

	    }	
		
	};


	/** CGリスト表示のシングルタップイベント */
	private final View.OnTouchListener cglistOnTouchListener = new View.OnTouchListener() {

        // Feeds the gesture detector but returns false, so the GridView still scrolls and reports
        // clicks.
        public boolean onTouch(View v, MotionEvent event) {
			
		    cglistGestureDetector.onTouchEvent(event);
		    return false; 	
		}
		
	};

    /**
     * firstX is the raw x at touch down and lastX the last applied, clamped x; their difference is
     * the current drag offset.
     */
    private float firstX;
    private float lastX, lastY;
	/** CGリスト表示のロングタップイベント */
	private final GestureDetector.SimpleOnGestureListener cglistOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			return super.onDown(e);
		}
	};
	
	/* アニメーションのリスナを登録 */
	private final Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		// Shared by the drop-in and slide-up animations and relies on consecutive phase values:
		// PShowCGView becomes PTickCGView and PHideCGView becomes PCloseCGView.
		public void onAnimationEnd(Animation animation) {
			isAnimation = false;
			phase++;
		}

		public void onAnimationRepeat(Animation animation) {
		}

		public void onAnimationStart(Animation animation) {
			isAnimation = true;
		}
	};

    /**
     * Binds images current-1, current and current+1, wrapping around the file list, to the views
     * at ring positions (current+k) mod 3, loading any missing image. It then recycles every
     * cached bitmap outside those three, so at most three full images stay alive. With one file
     * all views share it; with two, both neighbours are the other image.
     */
    private void setCGView() {
        boolean[] flags = new boolean[cgviewBitmaps.length];
        for(int i=-1; i<flipImageView.length-1; i++) {
            // E.g. 5 files at current 0: images 4, 0, 1 go to views 2, 0, 1.
            int imgind = (cgviewCurrentIndex + i + cgviewBitmaps.length) % cgviewBitmaps.length;
            if(cgviewBitmaps[imgind] == null) {
                Bitmap bitmap1 = ((Avg) context).tStorageBeta.loadImage(ImagePath, cgviewFiles[imgind]);
                // Each image is copied onto an opaque black bitmap of its size, so transparent
                // areas show black; an unreadable file becomes a 1x1 black image.
                if (bitmap1 == null) bitmap1 = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888); // 読めない画像は黒
                cgviewBitmaps[imgind] = Bitmap.createBitmap(bitmap1.getWidth(),bitmap1.getHeight(), Bitmap.Config.ARGB_8888);
                cgviewBitmaps[imgind].eraseColor(0xFF000000);
                Canvas canvas = new Canvas(cgviewBitmaps[imgind]);
                canvas.drawBitmap(bitmap1, 0, 0, null);
                // In debug mode the file name is stamped top-left with the same outline-then-fill
                // shadow as the thumbnails.
                if(((Avg) context).debugFlag == true ) {
                    try {
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        int size = (int) (32 * ((Avg) context).tScreenStatus.magnification);
                        paint.setTextSize(size);
                        paint.setColor(0xffffffff);
                        paint.setTypeface(Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle()));
                        paint.setStrokeWidth(2.0f);
                        paint.setColor(0xff000000);
                        paint.setStyle(Paint.Style.STROKE);
                        canvas.drawText(cgviewFiles[imgind], 11, size + 11, paint);
                        paint.setStrokeWidth(0.0f);
                        paint.setColor(0xffffffff);
                        paint.setStyle(Paint.Style.FILL);
                        canvas.drawText(cgviewFiles[imgind], 10, size + 10, paint);
                    } catch (Exception e) {
                        LogUtil.log(e.toString());
                    }
                }
                // The loaded source is recycled once copied; only the black-backed copy is kept.
                bitmap1.recycle();
            }
            flags[imgind] = true;
            flipImageView[(cgviewCurrentIndex + i + flipImageView.length) % flipImageView.length].setImageBitmap(cgviewBitmaps[imgind]);
        }
        flipImageView[(cgviewCurrentIndex + flipImageView.length) % flipImageView.length].bringToFront();
        for (int i=0; i<cgviewBitmaps.length; i++) {
            if(flags[i] == false) {
                if(cgviewBitmaps[i] != null) {
                    cgviewBitmaps[i].recycle();
                    cgviewBitmaps[i] = null;
                }
            }
        }
        // Ends the delayed refresh that a swipe started.
        cgViewCount = 0;
    }

	/**
	 * True from show() until tick has run the PCloseCGList step.
	 */
	public boolean isBusy() {
		if(phase != PNone){
			return true;
		}else{
			return false;
		}
		
	}
	
}
