/*
 * Shows a two-step help overlay on how to open the menu and keeps a "do not show again" choice in
 * SharedPreferences. createFrame builds the views on the Avg activity's frameLayout and enters
 * PNone. The touch listener mostly records taps in phase, and tick, called each frame, does the
 * resulting view work. The first tap reveals the second image and text. The second tap, the close
 * icon or the back key hides the overlay, and later ticks drop the view references and then return
 * false. hideFrame saves the checkbox before removing the overlay, so checkAvailable reflects the
 * choice afterwards.
 */
package jp.garrerix.tsuriotsu;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

// ---------------------------------------------------------------------
// 説明：タイトルのヘルプです
// ---------------------------------------------------------------------
public class TTitleHelp {
	// ----------------------------------------
	// 固定値
	// ----------------------------------------
	// プリファレンス
	private static final String PreferencesName = "TitleMenuhelp";
	/**
	 * Stored as true once the user has ticked the checkbox when the help closed.
	 */
	private static final String PreferencesKey = "UnavailableFlag";

	// フェーズ
	private static final int	PInit		= 0;
	/**
	 * Until createFrame runs, phase is 0 (PInit) and tick does nothing. PNone waits for input.
	 * PTap1 and PTap2 are set by the listener and handled once by tick. PHide destroys the frame
	 * on the next tick, and PEnd makes tick return false.
	 */
	private static final int	PNone		= 1;
	private static final int	PTap1		= 2;
	private static final int	PTap2		= 3;
	private static final int	PHide		= 9;
	private static final int	PEnd		= 10;

	// 文字
	private static final String TitleMes = "ヘルプ：メニューの表示方法";
	private static final String DescMes1 = "メニューの表示方法１\n画面左端をタップしながら右方向に引っ張る";
	private static final String DescMes2 = "メニューの表示方法２\nプレイ中の画面を（どこでも）同時に二本指でタップする";
	private static final String CheckMes = "次回から表示しない";
	private static final String ExitMes = "ヘルプを閉じる";

	// ----------------------------------------
	// インスタンス変数
	// ----------------------------------------
	// activityBase
	private Context context;
	
	// ベースのフレーム
	private FrameLayout helpBaseFrame;

	// ヘルプのタイトル文字
	private TextView helpTitleText;

	// そのアイコン画像
	private ImageView helpIcon1Image;
	private ImageView helpIcon2Image;
	
	// 解説文
	private TextView description1Text;
	private TextView description2Text;

	// 次回から表示しないのチェックボックス
	private CheckBox checkBox;
	
	// ヘルプ閉じるボタン
	private ImageView closeIconImage;

	// フェーズ
	private int phase = 0;
	/**
	 * Counts taps outside the close icon since createFrame; only the values 1 and 2 change the
	 * phase.
	 */
	private int tapcnt;

	// 次回から表示しない
	private boolean unavailableFlag = false;

	// フォントサイズ
	private int fontSize;

	// 画像の倍率
	private float imageScale;

	// --------------------------------------------
	// 定義：タッチリスナ
	// --------------------------------------------
	// タッチ
	protected final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		// Shared by the close icon and the base frame. Only ACTION_UP in PNone is acted on, so
		// taps made before tick has handled PTap1 are ignored. It returns true, so a touch on the
		// close icon is consumed there and is not also counted by the base frame.
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			int action = event.getAction() & MotionEvent.ACTION_MASK;

			// タッチ離し
			if(action == MotionEvent.ACTION_UP) {
				if(phase == PNone) {
					// Close
					if(v == closeIconImage) {
						hideFrame();
						phase = PHide;
						return true;
					}
					
					// Only taps outside the close icon reach here. The first tap sets tapcnt to 1
					// and PTap1; after tick returns to PNone, a second tap sets 2 and PTap2.
					tapcnt++;
					if(tapcnt == 1) {
						phase = PTap1;
					}
					if(tapcnt == 2) {
						phase = PTap2;
					}
				}
			}

			return true;
		}
	};

	// --------------------------------------------
	// コンストラクタ
	// context avgのオブジェクト
	// --------------------------------------------
	TTitleHelp(Context context) {
		// The context must be the Avg activity, since the frame methods cast it.
		this.context = context;
	}

	// 毎フレームチェック
	public boolean tick(TKey avgKey) {
		// 続きあり
		boolean wret = true;
		
		// Does the view work for the phase set by the listener or the previous tick. It returns
		// false only once PEnd is reached, one tick after PHide.
		switch(phase) {
		case PInit:
			break;
		case PNone:
			if(avgKey.getKeyCode() == KeyEvent.KEYCODE_BACK) {
				hideFrame();
				phase = PHide;
			}
			break;
		case PTap1:
			// 一度目のタップで二つ目の解説を表示
			showTap2Frame();
			phase = PNone;
			break;
		case PTap2:
			hideFrame();
			phase = PHide;
			break;
		case PHide:
			// フレームを破棄して終了
			destroyFrame();
			phase = PEnd;
			break;
		case PEnd:
			wret = false;
			break;
		}
		
		// キーをクリア
		avgKey.clear();
		// Keys are cleared on every tick whatever the phase, so a key is handled at most once here
		// and is not left in avgKey for later reads.
		avgKey.clearKeyCode();
		
		return wret;
	}

	// 終了してる？
	public boolean checkAvailable() {
		// Reads the stored preference on every call. It is false once the user has opted out or
		// once this showing of the help has ended.
		return getAvailableFlag() && (phase != PEnd);
	}

	// --------------------------------------------
	// ゲッター
	// --------------------------------------------
	public boolean getAvailableFlag() {
		// 設定を読み込み
		load();
		
		// 未使用の場合
		return !unavailableFlag;
	}
	
	// フレーム作成
	public void createFrame() {
		// Must run before tick handles PNone or any tap, since tick's branches and the frame
		// methods use the views built here.
		Avg avgActivity = (Avg)context;

		// フレームのサイズを取得
		int nowframew = avgActivity.tCanvasDelta.getWidth();
		int nowframeh = avgActivity.tCanvasDelta.getHeight();
		// Sizes scale with the screen. A surfaceWidth of 1920 gives a font size of 41 px (integer
		// division by 46), and a frame 1080 high over a canvas 720 high gives an image scale of
		// 1.5.
		Bitmap image_bitmap;
		
		// フォントサイズ
		fontSize = avgActivity.tScreenStatus.surfaceWidth / 46;
		
		// 画像の倍率
		imageScale = (float)nowframeh / avgActivity.tScreenStatus.canvasHeight;

		// ヘルプベースフレームの新規作成
		helpBaseFrame = new FrameLayout(context);

		// lp
		FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		parms.gravity = Gravity.TOP | Gravity.LEFT;
        helpBaseFrame.setLayoutParams(parms);
        // The base frame covers the whole parent in dark blue at alpha 0xBF, about 75% opaque.
        helpBaseFrame.setBackgroundColor(0xBF00003F);

		// visibleで表示する
		RelativeLayout.LayoutParams lpback = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout rlback = new RelativeLayout(context);
		rlback.setLayoutParams(lpback);
		rlback.setBackgroundColor(Color.argb(0, 0, 0, 0));
		helpBaseFrame.addView(rlback);
		
		// ヘルプのタイトル
		helpTitleText = new TextView(context);
		// The view is added before getLayoutParams so the RelativeLayout supplies default
		// MarginLayoutParams; read earlier, they would be null and setMargins would fail.
		rlback.addView(helpTitleText);

		helpTitleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        helpTitleText.setText(TitleMes);
        helpTitleText.setTextColor(Color.WHITE);
        ViewGroup.MarginLayoutParams relp = (ViewGroup.MarginLayoutParams)helpTitleText.getLayoutParams();
        // The left margin is 16.5 font sizes, e.g. 656 + 20 = 676 px at a font size of 41.
        relp.setMargins(fontSize * 16 + fontSize / 2, fontSize, 0, 0);
        helpTitleText.setLayoutParams(relp);
        helpTitleText.setVisibility(View.VISIBLE);

        // 画像の拡大行列
        Matrix itemImageMatrix = new Matrix();
    	// The images are drawn through this matrix with ScaleType.MATRIX, and each view's width
    	// and height are set to the scaled bitmap size so the view matches the drawn image.
    	itemImageMatrix.setScale(imageScale, imageScale);

		// 表示するページ
		image_bitmap = avgActivity.tStorageBeta.loadImage("menu_help_image1");
		int nowimagew = image_bitmap.getWidth();
		int nowimageh = image_bitmap.getHeight();
        int nowplayframeh = (int)(nowimageh * imageScale);
        // The vertical middle of the frame. The first image's top margin puts its bottom edge
        // there: a 200 px bitmap scaled by 1.5 in a frame 1080 high gets 540 - 300 = 240.
        int nowyountop = nowframeh / 2;
		
        helpIcon1Image = new ImageView(context);
        helpIcon1Image.setAdjustViewBounds(true);
        helpIcon1Image.setImageBitmap(image_bitmap);
        helpIcon1Image.setScaleType(ScaleType.MATRIX);
        helpIcon1Image.setImageMatrix(itemImageMatrix);
        helpIcon1Image.setVisibility(View.VISIBLE);
        rlback.addView(helpIcon1Image);
        relp = (ViewGroup.MarginLayoutParams)helpIcon1Image.getLayoutParams();
        relp.setMargins(0, nowyountop - nowplayframeh, 0, 0);
        relp.width = (int)(nowimagew * imageScale);
        relp.height = nowplayframeh;
        helpIcon1Image.setLayoutParams(relp);
        
		// 表示するページ
		image_bitmap = avgActivity.tStorageBeta.loadImage("menu_help_image2");
		int nowremaimagew = (int)(image_bitmap.getWidth() * imageScale);
		int nowremaimageh = (int)(image_bitmap.getHeight() * imageScale);
		// Centres the second image horizontally, with its top on the middle line; e.g. (1280 / 2)
		// - (400 / 2) = 440.
		int nowremaleft = (nowframew / 2) - (nowremaimagew / 2);
        
        helpIcon2Image = new ImageView(context);
        helpIcon2Image.setAdjustViewBounds(true);
        helpIcon2Image.setImageBitmap(image_bitmap);
        helpIcon2Image.setScaleType(ScaleType.MATRIX);
        helpIcon2Image.setImageMatrix(itemImageMatrix);
        // The second image and text start INVISIBLE and appear through showTap2Frame after the
        // first tap.
        helpIcon2Image.setVisibility(View.INVISIBLE);
        rlback.addView(helpIcon2Image);
        relp = (ViewGroup.MarginLayoutParams)helpIcon2Image.getLayoutParams();
        relp.setMargins(nowremaleft, nowyountop, 0, 0);
        relp.width = nowremaimagew;
        relp.height = nowremaimageh;
        helpIcon2Image.setLayoutParams(relp);
        
        // 表示する解説文
        description1Text = new TextView(context);
        rlback.addView(description1Text);

        description1Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        description1Text.setText(DescMes1);
        description1Text.setTextColor(Color.WHITE);
        relp = (ViewGroup.MarginLayoutParams)description1Text.getLayoutParams();
        relp.setMargins(fontSize * 2, fontSize * 4, 0, 0);
        description1Text.setLayoutParams(relp);
        description1Text.setVisibility(View.VISIBLE);

        // 表示する解説文
        description2Text = new TextView(context);
        rlback.addView(description2Text);

        description2Text.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        description2Text.setText(DescMes2);
        description2Text.setTextColor(Color.WHITE);
        relp = (ViewGroup.MarginLayoutParams)description2Text.getLayoutParams();
        relp.setMargins(fontSize * 18, fontSize * 11, 0, 0);
        description2Text.setLayoutParams(relp);
        description2Text.setVisibility(View.INVISIBLE);
        
        // 表示するチェック
        checkBox = new CheckBox(context);
        // The checkbox sits at the bottom left, and its state is read only in hideFrame.
        RelativeLayout.LayoutParams lpcb = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpcb.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lpcb.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rlback.addView(checkBox, lpcb);
        
        checkBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
        checkBox.setText(CheckMes);
        checkBox.setTextColor(Color.WHITE);
        relp = (ViewGroup.MarginLayoutParams)checkBox.getLayoutParams();
        relp.setMargins(fontSize, 0, fontSize, 0);
        checkBox.setLayoutParams(relp);
        checkBox.setVisibility(View.VISIBLE);

		// 閉じるボタンの画像
		image_bitmap = avgActivity.tStorageBeta.loadImage("menu_help_close");

		// 算出
		nowimagew = (int)(image_bitmap.getWidth() * imageScale);
		nowimageh = (int)(image_bitmap.getHeight() * imageScale);
		int nowmergintop;
		int nowmerginright;
		// The close icon's margins are one eighth of its scaled size, e.g. 8 px from the top for
		// an icon 64 px high.
		nowmergintop = nowimageh / 8;
		nowmerginright = nowimagew / 8;
        
		// クローズ
        closeIconImage = new ImageView(context);
        RelativeLayout.LayoutParams lpci = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpci.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lpci.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        rlback.addView(closeIconImage, lpci);
        
        closeIconImage.setAdjustViewBounds(true);
        closeIconImage.setImageBitmap(image_bitmap);
        closeIconImage.setScaleType(ScaleType.MATRIX);
        closeIconImage.setImageMatrix(itemImageMatrix);
        closeIconImage.setVisibility(View.VISIBLE);
        relp = (ViewGroup.MarginLayoutParams)closeIconImage.getLayoutParams();
        
        relp.setMargins(0, nowmergintop, nowmerginright, 0);
        relp.width = nowimagew;
        relp.height = nowimageh;
        closeIconImage.setLayoutParams(relp);
        // The close icon gets its own reference to the listener so onTouch can tell it from the
        // base frame by v.
        closeIconImage.setOnTouchListener(onTouchListener);
        
		tapcnt = 0;
		// Entering PNone lets the listener accept taps and lets tick watch for the back key.
		phase = PNone;
		
		// クリックで次の画像に
		helpBaseFrame.setOnTouchListener(onTouchListener); 
		
		// Viewのフレームに追加
		avgActivity.frameLayout.addView(helpBaseFrame);
	}

	public void showTap1Frame() {
	}

	public void showTap2Frame() {
		// Called by tick after the first tap; it relies on createFrame having built these views.
		helpIcon2Image.setVisibility(View.VISIBLE);
        description2Text.setVisibility(View.VISIBLE);
	}
	
	public void hideFrame() {
		Avg avgActivity = (Avg)context;
		
		// チェックしてたら設定更新
		unavailableFlag = checkBox.isChecked();
		save();
		
		// Removing the base frame from the activity takes the whole overlay off screen.
		avgActivity.frameLayout.removeView(helpBaseFrame);
		
		helpBaseFrame.removeView(helpIcon1Image);
		helpBaseFrame.removeView(helpIcon2Image);
		
		helpTitleText.setVisibility(View.GONE);
		helpIcon1Image.setVisibility(View.GONE);
		description1Text.setVisibility(View.GONE);
		helpIcon2Image.setVisibility(View.GONE);
		description2Text.setVisibility(View.GONE);
	}
	
	public void destroyFrame() {
		Avg avgActivity = (Avg)context;
		
		// After this, showTap2Frame and hideFrame would fail on the nulled views. tick calls it
		// only in PHide, after the overlay is hidden.
		helpTitleText = null;
		helpIcon1Image = null;
		helpIcon2Image = null;
		description1Text = null;
		description2Text = null;
		checkBox = null;
		closeIconImage = null;
	}

	// --------------------------------------------
	// 設定の保存
	// --------------------------------------------
	private void save() {
		// commit writes synchronously before returning.
		SharedPreferences sharedpreferences = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
		// Editorの取得
		SharedPreferences.Editor editor = sharedpreferences.edit();
		// Editorに書き込む
		editor.putBoolean(PreferencesKey, unavailableFlag);
		// データの保存
		editor.commit();
	}

	// --------------------------------------------
	// 設定の読み込み
	// --------------------------------------------
	private void load() {
		SharedPreferences sharedpreferences = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
		// Getにはデフォルト値が必要
		unavailableFlag = sharedpreferences.getBoolean(PreferencesKey, false);
	}
}
