/*
 * Builds an in-game debug overlay on top of a FrameLayout: a dark full-screen list that starts as
 * a main menu and can switch to flag lists, flag grids, a script-jump grid, or toggles for three
 * status text overlays. One mode integer drives the whole overlay. makeMainMenu and makeFlagMenu
 * refill the shared ListAdapter and set the mode, ListAdapter.getView and getFlagName render rows
 * from it, the main click listener dispatches on it, and back() steps from a submenu to the main
 * menu and from there to hidden. Flag values are read and written through the host context, which
 * must be an Avg, via its globaldata, localdata and authentication members. show() must run before
 * the script menu opens, because it builds the ScriptMenuID array that the script grid reads.
 */
package jp.garrerix.tsuriotsu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * デバッグ用クラス
 */
public class TDebug {

	/**
	 * Used by both the global and local flag grids.
	 */
	private static final int FlagColmun = 2;			// フラグメニューの列数
	private static final int FlagFontSize = 18;			// フラグメニューのフォントサイズ
	private static final int ScriptJumpFontSize = 18;	// スクリプトジャンプのフォントサイズ
	/**
	 * Also the row width for the blank padding that show() inserts between script groups.
	 */
	private static final int ScriptJumpColmun = 5;		// スクリプトジャンプの列数
	private static final int FontSize = 24;				// フォントサイズ
	/**
	 * ARGB value whose alpha byte is 0xC0, so the game stays partly visible behind the menu.
	 */
	private static final int BackgroundColor = 0xC0000000;
	private static final int SelectCursorColor = 0x80808080;	// 選択行の色

	/** 画面状態 */
	private static final int ModeHidden = 0;			// 非表示
	private static final int ModeMainMenu = 1;			// メインメニュー表示中
	private static final int ModeGlobalFlagMenu = 2;	// グローバルフラグメニュー表示中
	private static final int ModeTitleFlagMenu = 3;		// タイトルメニューフラグ表示中
	private static final int ModeAlbumFlagMenu = 4;		// アルバムフラグ表示中
	private static final int ModeMemoryFlagMenu = 5;	// メモリーフラグ表示中
	private static final int ModeSelectFlagMenu = 6;	// セレクトフラグ表示中
	private static final int ModeLocalFlagMenu = 7;		// ローカルフラグ表示中
	private static final int ModeScriptMenu = 8;		// スクリプトジャンプ表示中
	/**
	 * Set only inside the script-jump OK handler, just before it calls back(), so that back()
	 * takes its close-everything branch.
	 */
	private static final int ModeScriptHidden = 9;		// スクリプトジャンプ実行待ち(非表示)
	private static final int ModeContentsMenu = 10;		// コンテンツメニュー表示中

	/** メインメニュー項目位置定義 */
	private static final int MainMenuIDGlobalFlag = 0;			// グローバルフラグ
	private static final int MainMenuIDTitleFlag = 1;			// タイトルフラグ
	private static final int MainMenuIDAlbumFlag = 2;			// アルバムフラグ
	private static final int MainMenuIDMemoryFlag = 3;			// メモリーフラグ
	private static final int MainMenuIDSelectFlag = 4;			// セレクトフラグ
	private static final int MainMenuIDContents = 5;			// コンテンツ
	private static final int MainMenuIDLocalFlag = 6;			// ローカルフラグ
	private static final int MainMenuIDScript = 7;				// スクリプト
	private static final int MainMenuIDStatus = 8;				// ステータス
	private static final int MainMenuIDOrder = 9;				// 実行順
	private static final int MainMenuIDDelay = 10;				// 遅延

	/** メインメニュー項目 */
	private static final String DebugMenuCaptionGlobalFlag = "global flag";		// グローバルフラグ
	private static final String DebugMenuCaptionTitleFlag = "title flag";		// タイトルフラグ
	private static final String DebugMenuCaptionAlbumFlag = "album flag";		// アルバムフラグ
	private static final String DebugMenuCaptionMemoryFlag = "memory flag";		// メモリーフラグ
	private static final String DebugMenuCaptionSelectFlag = "select flag";		// セレクトフラグ
	private static final String DebugMenuCaptionContents = "contents flag";		// コンテンツ
	private static final String DebugMenuCaptionLocalFlag = "local flag";		// ローカルフラグ
	private static final String DebugMenuCaptionScript = "script jump";			// スクリプトジャンプ
	private static final String DebugMenuCaptionStatus = "status on/off";		// ステータス表示
	private static final String DebugMenuCaptionOrder = "order on/off";			// 実行順表示
	private static final String DebugMenuCaptionDelay = "delay on/off";			// 遅延時間表示
	private static final String DebugMenuCaptionScale = "scale on/off";			// 適用倍率表示

	/**
	 * Cells of the script-jump grid: script names, plus "" entries that pad each name group onto
	 * fresh rows. Rebuilt on each show(), and read by makeFlagMenu, getFlagName and GridAdapter.
	 */
	private String[] ScriptMenuID;

	/**
	 * Fixed number of content rows listed, numbered 0 to 19.
	 */
	private static final int ContentsMenuIDMax = 20;

	private LinearLayout layout;
	private FrameLayout frameLayout;

	private ListView listView;
	private ListAdapter listAdapter;
	private GridView gridView;
	private GridView gridViewGlobalFlag;
	private GridView gridViewLocalFlag;
	private TextView textView;
	private TextView textView2;
	private TextView textView3;

	/** 一覧表示用のアダプタ */
	private GridAdapter gridAdapter;
	private GridAdapterGlobalFlag gridAdapterGlobalFlag;
	private GridAdapterLocalFlag gridAdapterLocalFlag;

	/** 画面状態 */
	private int modeDebugSettings;

	/** グローバルフラグキー */
	private String[] globalKeys;
	/**
	 * Written by the global and local grid click handlers so that their dialog OK listeners, which
	 * cannot capture the non-final position parameter, know which key to update.
	 */
	private int selectedPosition;
	/**
	 * True when the canvas is wider than 16:9. It decides how the three status text overlays are
	 * laid out.
	 */
	private boolean w16over;

	private Context context;

	/** ローカルフラグキー */
	private String[] localKeys;

	private TextView tvFlagMenu;
	private String stringFlagMenu;
	/**
	 * A long, so a digit can be appended before the value is clamped back into int range. It is
	 * cast to int when saved.
	 */
	private long intFlagMenu;
	private String buildDate; //ビルド日時
	/**
	 * Row index of the most recent list click. It is stored before dispatch and later read by
	 * showFlagMenuDialog and its OK button.
	 */
	private int lastPosition;	// 前回クリックした一覧の位置

	/**
	 * コンストラクタ
	 * @param c コンテキスト
	 * @param frameLayout FrameLayoutクラス
	 */
	TDebug(Context c, FrameLayout frameLayout){
		// The listener fields used below are instance initializers, which Java runs before this
		// constructor body, so they are non-null here.
		this.context = c;
		this.frameLayout = frameLayout;
		// 親レイアウト作成
		layout = new LinearLayout(c);
		layout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		layout.setBackgroundColor(BackgroundColor);

		// リストビュー用のフォーカス状態を代行するselector
		StateListDrawable s = new StateListDrawable();
		// 選択行の色
		GradientDrawable selector = new GradientDrawable();
		selector.setShape(GradientDrawable.RECTANGLE);
		selector.setColor(SelectCursorColor);
		// Only the pressed state gets the translucent grey rectangle; other states draw nothing.
		s.addState(new int[] { android.R.attr.state_pressed }, selector);

		listAdapter = new ListAdapter(c);
		listView = new ListView(c);
		listView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
		listView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnItemLongClickListener(onItemLongClickListener);
		listView.setCacheColorHint(0);	// ほかのViewと背景色をあわせる
		listView.setSelector(s);		// リストビュー用のフォーカス状態を代行するselector
		listView.setMinimumHeight(48);
		layout.addView(listView);

		// The overlay starts hidden and is attached to frameLayout only by show().
		modeDebugSettings = ModeHidden;

		// 画面幅が高さの16:9を超えるか
		Avg myapp = (Avg) c;
		// Width divided by one ninth of the height gives the width in "ninths". For example,
		// 2400x1080 gives 2400/120 = 20 > 16, which sets the flag, while 1920x1080 gives exactly
		// 16, which does not.
		float ar = (float) myapp.tCanvasDelta.getWidth() / (myapp.tCanvasDelta.getHeight() / 9f);
		if(ar > 16f) w16over = true;

	}

	/**
	 * デバッグオプションメニューを開きます。
	 */
	public void show(){
		// Does nothing if the overlay is already visible in any mode, so the layout is never added
		// twice.
		if (modeDebugSettings==ModeHidden){
			makeMainMenu();
			frameLayout.addView(layout);

			// 先頭2文字が変わるごとに空欄を挟んで改行する
			String label = "";
			ArrayList<String> list = new ArrayList<String>();
			for (String name : ((Avg)context).tStorageBeta.getScriptList()){
				String currentlabel;
				if (name.length() > 2){
					currentlabel = name.substring(0, 2);
				} else {
					currentlabel = name;
				}
				if (!label.equals(currentlabel)){
					// Pads to the start of the row after next, which always leaves one blank row
					// before a new group. With 5 columns and 7 entries, n = 2 and 8 blanks are
					// added, so the group starts at index 15. At a row boundary, n becomes 5 and
					// exactly one blank row is added. The first name always differs from the empty
					// starting label, so the grid opens with 5 blanks.
					int n = list.size() % ScriptJumpColmun;
					if (n == 0) n = ScriptJumpColmun;
					for (int i=0; i<ScriptJumpColmun*2-n; i++){
						list.add("");
					}
					label = currentlabel;
				}
				list.add(name);
			}
			ScriptMenuID = new String[list.size()];
			for (int i=0; i<ScriptMenuID.length; i++){
				ScriptMenuID[i] = list.get(i);
			}

			// The adapter still holds the main menu rows that makeMainMenu just added.
			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * デバッグオプションメニューを閉じる
	 */
	public void back(){
		// Each call goes back one level: submenu to main menu, main menu to hidden. After a script
		// jump, it closes straight to hidden.
		switch(modeDebugSettings){
		case ModeMainMenu:
			frameLayout.removeView(layout);
			modeDebugSettings = ModeHidden;
			((Avg)context).hideNavigationBar();	// ナビゲーションバー非表示
			break;
		case ModeGlobalFlagMenu:
		case ModeTitleFlagMenu:
		case ModeAlbumFlagMenu:
		case ModeMemoryFlagMenu:
		case ModeSelectFlagMenu:
		case ModeLocalFlagMenu:
		case ModeContentsMenu:
		case ModeScriptMenu:
			// All three hide methods run regardless of which submenu was open, and the flag key
			// arrays are dropped so the next open reloads them.
			hideScriptJump();
			hideGlobalFlag();
			hideLocalFlag();
			listView.setVisibility(View.VISIBLE);
			makeMainMenu();
			globalKeys = null;
			localKeys = null;
			break;
		// Reached right after a script jump. It also hides the title menu via ttitlemenu.
		case ModeScriptHidden:
			hideScriptJump();
			listView.setVisibility(View.VISIBLE);
			frameLayout.removeView(layout);
			((Avg)context).ttitlemenu.hide();
			modeDebugSettings = ModeHidden;
			((Avg)context).hideNavigationBar();	// ナビゲーションバー非表示
			break;
		}
	}

	/**
	 * Creates the bottom-aligned status overlay once. A second call while it exists does nothing.
	 * statusRender fills in its text.
	 */
	public void showTextView(){
		if (textView == null){
			textView = new TextView(context);
			// On wide screens, the overlay is narrowed by tScreenStatus.left and pinned to the
			// right edge. Otherwise it fills the frame.
			if (w16over){
				textView.setLayoutParams(
						new FrameLayout.LayoutParams(
								((Avg)context).tCanvasDelta.getWidth() - ((Avg)context).tScreenStatus.left,
								LayoutParams.FILL_PARENT, 
								Gravity.CENTER_VERTICAL | Gravity.RIGHT)
						);
			} else {
				textView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));						
			}
			textView.setGravity(Gravity.BOTTOM);
			textView.setShadowLayer(1, 2, 2, 0xFF202020);
			frameLayout.addView(textView);
		}
	}

	/**
	 * Same layout rules as showTextView, but top-aligned with smaller, fainter text. statusRender
	 * fills it from debugStatusText.
	 */
	public void showTextView2(){
		if (textView2 == null){
			textView2 = new TextView(context);
			if (w16over){
				textView2.setLayoutParams(
						new FrameLayout.LayoutParams(
								((Avg)context).tCanvasDelta.getWidth() - ((Avg)context).tScreenStatus.left,
								LayoutParams.FILL_PARENT, 
								Gravity.CENTER_VERTICAL | Gravity.RIGHT)
						);

			} else {
				textView2.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));						
			}
			textView2.setGravity(Gravity.TOP);
			textView2.setShadowLayer(1, 2, 2, 0x80202020);
			textView2.setTextColor(0x80C0C0C0);
			textView2.setTextSize(16f);
			frameLayout.addView(textView2);
		}
	}

	/**
	 * Same layout rules as showTextView, with smaller semi-transparent text. statusRender fills it
	 * from debugDelayText.
	 */
	public void showTextView3(){
		if (textView3 == null){
			textView3 = new TextView(context);
			if (w16over){
				textView3.setLayoutParams(
						new FrameLayout.LayoutParams(
								((Avg)context).tCanvasDelta.getWidth() - ((Avg)context).tScreenStatus.left,
								LayoutParams.FILL_PARENT, 
								Gravity.CENTER_VERTICAL | Gravity.RIGHT)
						);
			} else {
				textView3.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));						
			}
			textView3.setGravity(Gravity.BOTTOM);
			textView3.setShadowLayer(1, 2, 2, 0xC0202020);
			textView3.setTextColor(0xC0E0E0E0);
			textView3.setTextSize(16f);
			frameLayout.addView(textView3);
		}
	}

	/**
	 * Nulling the field is what the main-menu toggle checks, so the next toggle recreates the
	 * view.
	 */
	private void hideTextView(){
		if (textView != null){
			frameLayout.removeView(textView);
			textView = null;
		}
	}

	private void hideTextView2(){
		if (textView2 != null){
			frameLayout.removeView(textView2);
			textView2 = null;
		}
	}

	private void hideTextView3(){
		if (textView3 != null){
			frameLayout.removeView(textView3);
			textView3 = null;
		}
	}

	// メインメニュー表示
	private void makeMainMenu(){
		// The addItem order below fixes each row's index, and that index must equal the matching
		// MainMenuID constant.
		listAdapter.clearItem();
		listAdapter.addItem(DebugMenuCaptionGlobalFlag);
		listAdapter.addItem(DebugMenuCaptionTitleFlag);
		listAdapter.addItem(DebugMenuCaptionAlbumFlag);
		listAdapter.addItem(DebugMenuCaptionMemoryFlag);
		listAdapter.addItem(DebugMenuCaptionSelectFlag);
		listAdapter.addItem(DebugMenuCaptionContents);
		listAdapter.addItem(DebugMenuCaptionLocalFlag);
		listAdapter.addItem(DebugMenuCaptionScript);
		listAdapter.addItem(DebugMenuCaptionStatus);
		listAdapter.addItem(DebugMenuCaptionOrder);
		listAdapter.addItem(DebugMenuCaptionDelay);
		listAdapter.notifyDataSetChanged();
		// The navigation bar is shown whenever the main menu is rebuilt, and hidden again when the
		// overlay closes.
		modeDebugSettings = ModeMainMenu;
		((Avg)context).showNavigationBar();	// ナビゲーションバー表示

	}

	// フラグメニュー表示
	private void makeFlagMenu(int mode){
		listAdapter.clearItem();
		// Keys are sorted so that row positions stay stable between getFlagName and the grid
		// adapters while this menu is open.
		if (mode == ModeGlobalFlagMenu){
			globalKeys = ((Avg)context).globaldata.flags.getGlobalKeys();
			Arrays.sort(globalKeys);
			for (int i=0; i<globalKeys.length; i++){
				listAdapter.addItem(null);
			}
		} else if (mode == ModeTitleFlagMenu){
			// The title flag list has a fixed 18 rows, formatted later as t00 to t17.
			for (int i=0; i<18; i++){
				listAdapter.addItem(null);
			}
		} else if (mode == ModeAlbumFlagMenu){
			for (int i=0; i<((Avg)context).settings.albumFlagSize; i++){
				listAdapter.addItem(null);
			}
		} else if (mode == ModeMemoryFlagMenu){
			for (int i=0; i<((Avg)context).settings.memoryFlagSize; i++){
				listAdapter.addItem(null);
			}
		} else if (mode == ModeSelectFlagMenu){
			for (int i=0; i<((Avg)context).settings.selectFlagSize; i++){
				listAdapter.addItem(null);
			}
		} else if (mode == ModeLocalFlagMenu){
			localKeys = ((Avg)context).localdata.flags.getLocalKeys();
			Arrays.sort(localKeys);
			for (int i=0; i<localKeys.length; i++){
				listAdapter.addItem(null);
			}
		} else if (mode == ModeContentsMenu){
			((Avg)context).authentication.load();
			// Authentication data is loaded just before this menu is built, so each row's
			// contains() check reflects the stored state.
			for (int i=0; i<ContentsMenuIDMax; i++){
				listAdapter.addItem(null);
			}
		} else if (mode == ModeScriptMenu){
			// Requires show() to have built ScriptMenuID first.
			for (int i=0; i<ScriptMenuID.length; i++){
				listAdapter.addItem(null);
			}
		}
		listAdapter.notifyDataSetChanged();
		// The mode is set after the rows are queued, so getView for the new rows renders with this
		// mode.
		modeDebugSettings = mode;
	}

	// フラグメニューの項目名称文字列
	private String getFlagName(int position){
		switch (modeDebugSettings){
		case ModeGlobalFlagMenu:
			return String.format(Locale.JAPANESE, "%s %s",
					globalKeys[position],
					((Avg) context).globaldata.flags.getGlobalFlag(globalKeys[position]));
		case ModeTitleFlagMenu:
			// The name is right-aligned in 10 characters and the flag is left-aligned in 5. For
			// position 3, this reads like "      name(t03) true ".
			return String.format(Locale.JAPANESE, "%10s(t%02d) %-5s",
					((Avg) context).ttitlemenu.getFlagName(position),
					position,
					((Avg) context).globaldata.flags.getTitleMenuFlag(position));
		case ModeAlbumFlagMenu:
			return String.format(Locale.JAPANESE, "CG%03d %-5s",
					position,
					((Avg) context).globaldata.flags.getAlbumFlag(position));
		case ModeMemoryFlagMenu:
			return String.format(Locale.JAPANESE, "Memory%02d %-5s",
					position,
					((Avg) context).globaldata.flags.getMemoryFlag(position));
		case ModeSelectFlagMenu:
			return String.format(Locale.JAPANESE, "Select%02d %d",
					position,
					((Avg) context).globaldata.flags.getSelectFlag(position));
		case ModeLocalFlagMenu:
			return String.format(Locale.JAPANESE, "%s %s",
					localKeys[position],
					((Avg) context).localdata.flags.getLocalFlag(localKeys[position]));
		case ModeContentsMenu:
			// Content rows show 1 if authentication contains the position, otherwise 0.
			int c = 0;
			if (((Avg)context).authentication.contains(position)) c = 1;
			return String.format(Locale.JAPANESE, "Content%02d %d",
					position,
					c);
		case ModeScriptMenu:
			return ScriptMenuID[position];
		}
		return null;
	}

	// 数字パッドの表示
	private void showFlagMenuDialog() {
		LinearLayout mContainer = new LinearLayout(context);
		mContainer.setOrientation(LinearLayout.VERTICAL);
		LinearLayout mRowContainer1 = new LinearLayout(context);
		mRowContainer1.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout mRowContainer2 = new LinearLayout(context);
		mRowContainer2.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout mRowContainer3 = new LinearLayout(context);
		mRowContainer3.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout mRowContainer4 = new LinearLayout(context);
		mRowContainer4.setOrientation(LinearLayout.HORIZONTAL);
		mRowContainer4.setGravity(Gravity.RIGHT);
		LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		lparams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		mRowContainer4.setLayoutParams(lparams);

		tvFlagMenu = new TextView(context);
		// The label is captured once, so the dialog text does not change while digits are typed.
		stringFlagMenu = getFlagName(lastPosition) + "\n\n";
		intFlagMenu = 0;
		tvFlagMenu.setText(stringFlagMenu + intFlagMenu);
		tvFlagMenu.setPadding(8, 4, 0, 4);

		ClickListener listener = new ClickListener();

		Button bt0 = new Button(context);
		bt0.setText(" ０ ");
		// The tag is the key code that ClickListener reads: 0 to 9 are digits, 10 is the sign
		// change, and 11 is clear.
		bt0.setTag(0);
		bt0.setOnClickListener(listener);
		Button bt1 = new Button(context);
		bt1.setText(" １ ");
		bt1.setTag(1);
		bt1.setOnClickListener(listener);
		Button bt2 = new Button(context);
		bt2.setText(" ２ ");
		bt2.setTag(2);
		bt2.setOnClickListener(listener);
		Button bt3 = new Button(context);
		bt3.setText(" ３ ");
		bt3.setTag(3);
		bt3.setOnClickListener(listener);
		Button bt4 = new Button(context);
		bt4.setText(" ４ ");
		bt4.setTag(4);
		bt4.setOnClickListener(listener);
		Button bt5 = new Button(context);
		bt5.setText(" ５ ");
		bt5.setTag(5);
		bt5.setOnClickListener(listener);
		Button bt6 = new Button(context);
		bt6.setText(" ６ ");
		bt6.setTag(6);
		bt6.setOnClickListener(listener);
		Button bt7 = new Button(context);
		bt7.setText(" ７ ");
		bt7.setTag(7);
		bt7.setOnClickListener(listener);
		Button bt8 = new Button(context);
		bt8.setText(" ８ ");
		bt8.setTag(8);
		bt8.setOnClickListener(listener);
		Button bt9 = new Button(context);
		bt9.setText(" ９ ");
		bt9.setTag(9);
		bt9.setOnClickListener(listener);

		Button bt10 = new Button(context);
		bt10.setText(" \uff0d ");
		bt10.setTag(10);
		bt10.setOnClickListener(listener);
		Button bt11 = new Button(context);
		bt11.setText(" Ｃ ");
		bt11.setTag(11);
		bt11.setOnClickListener(listener);

		// Sign and clear keys share the first row with the value text, right-aligned. Digits fill
		// two rows of five.
		mRowContainer4.addView(bt10);
		mRowContainer4.addView(bt11);

		mRowContainer1.addView(tvFlagMenu);
		mRowContainer1.addView(mRowContainer4);
		
		mRowContainer2.addView(bt0);
		mRowContainer2.addView(bt1);
		mRowContainer2.addView(bt2);
		mRowContainer2.addView(bt3);
		mRowContainer2.addView(bt4);
		
		mRowContainer3.addView(bt5);
		mRowContainer3.addView(bt6);
		mRowContainer3.addView(bt7);
		mRowContainer3.addView(bt8);
		mRowContainer3.addView(bt9);

		mContainer.addView(mRowContainer1);		
		mContainer.addView(mRowContainer2);
		mContainer.addView(mRowContainer3);

	    AlertDialog.Builder builder  = new AlertDialog.Builder(context);
		builder.setView(mContainer);
	    // OKボタン押下時のイベント
	    builder.setPositiveButton("決定", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	// Only global, select and local modes write a value. In any other mode, OK just
	        	// refreshes the list.
	        	if (modeDebugSettings == ModeGlobalFlagMenu){
					((Avg)context).globaldata.flags.setGlobalFlag(lastPosition, (int) intFlagMenu);
	        	} else if (modeDebugSettings == ModeSelectFlagMenu){
	        		((Avg)context).globaldata.flags.setSelectFlag(lastPosition, (int) intFlagMenu);
	        	} else if (modeDebugSettings == ModeLocalFlagMenu){
					((Avg)context).localdata.flags.setLocalFlag(lastPosition, (int) intFlagMenu);
	        	}
				listAdapter.notifyDataSetChanged();
	        }
	    });
	    // キャンセルボタン押下時のイベント
	    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {

	        }
	    });
	    // Dismissing with back or an outside tap discards the typed value, just like the cancel
	    // button.
	    builder.setOnCancelListener(new OnCancelListener(){
	        /**
	         * ダイアログキャンセルイベント
	         */
	        @Override
	        public void onCancel(DialogInterface dialog) {

	        }
	    });
	    builder.setCancelable(true);
	    AlertDialog dialog = builder.create();
	    dialog.show();
	}

	// 表示フラグ取得
	public boolean getVisibility(){
		return modeDebugSettings != ModeHidden;
	}

	// デバッグ表示用文字列
	String debugString = "";
	String debugStatusText = "";
	String debugDelayText = "";
	String debugScriptLabel = "";

	/**
	 * Refreshes whichever status overlays exist. Overlays that are hidden are null and skipped, so
	 * this can be called at any time.
	 */
	void statusRender(){
		if (textView != null){
			// Shows the script status name, then counter/source size, then debugScriptLabel and
			// debugString. Those strings are read on every call, so any new value appears on the
			// next render.
			String mText = "\n" + 
					((Avg) context).localdata.script.getStatus().getName() + 
					": " + 
					((Avg) context).tScript.getScriptCounter() + 
					"/" + 
					((Avg) context).tScript.getScriptSourceSize() + 
					debugScriptLabel + 
					debugString;
			textView.setText(mText);
		}
	    if (textView2 != null) textView2.setText(debugStatusText);
	    if (textView3 != null) textView3.setText(debugDelayText);
	}

	/** スクリプトジャンプ */
	private void showScriptJump(){
		// グリッドアダプター
		gridAdapter = new GridAdapter(context);
		gridView = new GridView(context);
		FrameLayout.LayoutParams flparams = new FrameLayout.LayoutParams(
				((Avg)context).tScreenStatus.surfaceWidth,
				((Avg)context).tScreenStatus.surfaceHeight,
				Gravity.LEFT | Gravity.TOP);
		flparams.leftMargin = ((Avg)context).tScreenStatus.left;
		flparams.topMargin  = ((Avg)context).tScreenStatus.top;
		gridView.setLayoutParams(flparams);
		gridView.setNumColumns(ScriptJumpColmun);
		gridView.setVerticalSpacing(10);
		gridView.setCacheColorHint(0);
		gridView.setAdapter(gridAdapter);
		frameLayout.addView(gridView);
		gridView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {

				final EditText editView = new EditText(context);
				// The prompt is 1-based, with "1" preselected so typing replaces it.
				editView.setText("1");
				editView.selectAll();

				// The name is captured at click time, so the OK handler jumps to the script that
				// was tapped.
				final String name = ScriptMenuID[position];
				new AlertDialog.Builder(context)
						.setIcon(android.R.drawable.ic_dialog_info)
						.setTitle("行番号")
						.setView(editView)
						.setPositiveButton(
								"OK",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int whichButton) {
										String mText = editView.getText()
												.toString();
										int no;
										try {
											// Converts to a 0-based line. "12" becomes 11,
											// non-numeric text becomes 0, and "0" or negative
											// input gives a negative value that is clamped to 0
											// below.
											no = Integer.parseInt(mText) - 1;
										} catch (NumberFormatException e) {
											no = 0;
										}
										if (no < 0)
											no = 0;
										((Avg) context).cleanScript();
										((Avg) context).tMessageBeta.initialize();
										((Avg) context).tScript.nextScript(name,
												no);
										((Avg) context).tCanvasDelta.setWipe("fade",
												1000);
										ScriptStatus ss = new ScriptStatus();
										ss.name = ScriptMenuID[0];
										ss.counter = 1;
										((Avg) context).localdata.script
												.pushStack(ss);
										((Avg) context).setPhase(TStatus.PScriptStart);
										// The mode is set before back() so that back() takes its
										// ModeScriptHidden branch, which removes the grid and the
										// overlay and returns to hidden.
										modeDebugSettings = ModeScriptHidden;
										back();
									}
								}).show();

			}
		});
	}

	/** スクリプトジャンプ非表示 */
	private void hideScriptJump(){
		frameLayout.removeView(gridView);
		gridView = null;
		gridAdapter = null;
	}

	/** グローバルフラグ一覧 */
	private void showGlobalFlag(){
		// グリッドアダプター
		gridAdapterGlobalFlag = new GridAdapterGlobalFlag(context);
		gridViewGlobalFlag = new GridView(context);
		gridViewGlobalFlag.setLayoutParams(new FrameLayout.LayoutParams(
				((Avg)context).tScreenStatus.surfaceWidth,
				((Avg)context).tScreenStatus.surfaceHeight,
				Gravity.CENTER));
		gridViewGlobalFlag.setNumColumns(FlagColmun);
		gridViewGlobalFlag.setVerticalSpacing(10);
		gridViewGlobalFlag.setCacheColorHint(0);
		gridViewGlobalFlag.setAdapter(gridAdapterGlobalFlag);
		frameLayout.addView(gridViewGlobalFlag);
		gridViewGlobalFlag.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				

				selectedPosition = position;
				
				final EditText editView = new EditText(context);
				// The dialog starts with the flag's current value, selected so typing replaces it.
				editView.setText(((Avg)context).globaldata.flags.getGlobalFlag(globalKeys[position]));
				editView.selectAll();
				
				new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(globalKeys[position])
				.setView(editView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					// The key is looked up again via selectedPosition. The grid adapter is then
					// refreshed so the cell shows the saved text.
					public void onClick(DialogInterface dialog, int which) {
						((Avg)context).globaldata.flags.setGlobalFlag(globalKeys[selectedPosition], editView.getText().toString());
						gridAdapterGlobalFlag.notifyDataSetChanged();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();

			}
		});
	}

	private void hideGlobalFlag(){
		frameLayout.removeView(gridViewGlobalFlag);
		gridViewGlobalFlag = null;
		gridAdapter = null;
	}

	/** ローカルフラグ一覧 */
	private void showLocalFlag(){
		// グリッドアダプター
		gridAdapterLocalFlag= new GridAdapterLocalFlag(context);
		gridViewLocalFlag = new GridView(context);
		gridViewLocalFlag.setLayoutParams(new FrameLayout.LayoutParams(
				((Avg)context).tScreenStatus.surfaceWidth,
				((Avg)context).tScreenStatus.surfaceHeight,
				Gravity.CENTER));
		gridViewLocalFlag.setNumColumns(FlagColmun);
		gridViewLocalFlag.setVerticalSpacing(10);
		gridViewLocalFlag.setCacheColorHint(0);
		gridViewLocalFlag.setAdapter(gridAdapterLocalFlag);
		frameLayout.addView(gridViewLocalFlag);
		gridViewLocalFlag.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// Kept in the shared field for the same reason as in the global grid. Only one of
				// the two grids can be open at a time.
				selectedPosition = position;
				
				final EditText editView = new EditText(context);
				editView.setText(((Avg)context).localdata.flags.getLocalFlag(localKeys[position]));
				editView.selectAll();
				
				new AlertDialog.Builder(context)
				.setIcon(android.R.drawable.ic_dialog_info)
				.setTitle(localKeys[position])
				.setView(editView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						((Avg)context).localdata.flags.setLocalFlag(localKeys[selectedPosition], editView.getText().toString());
						gridAdapterLocalFlag.notifyDataSetChanged();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				})
				.show();

			}
		});
	}

	private void hideLocalFlag(){
		frameLayout.removeView(gridViewLocalFlag);
		gridViewLocalFlag = null;
		gridAdapter = null;
	}

	/**
	 * フラグメニューの数字パッドとキーの関連付け
	 *
	 */
	class ClickListener implements View.OnClickListener{

		@Override
		public void onClick(View view) {
			// The tag is set to an Integer, so string concatenation followed by parsing recovers 0
			// to 11.
			int number = Integer.parseInt("" + view.getTag());
			if (number <= 9){
				// Digits are appended away from zero, keeping the sign. 12 then 3 gives 123, and
				// -12 then 3 gives -123. Since the value starts at 0, sign change does nothing
				// until a nonzero digit is entered.
				if (intFlagMenu >= 0){
					intFlagMenu = intFlagMenu * 10 + number;
					// Clamps after every digit, so the long never grows past one decimal step
					// beyond int range.
					if (intFlagMenu > Integer.MAX_VALUE) intFlagMenu = Integer.MAX_VALUE;
				} else {
					intFlagMenu = intFlagMenu * 10 - number;
					if (intFlagMenu < Integer.MIN_VALUE) intFlagMenu = Integer.MIN_VALUE;
				}
			} else if (number == 10){	// －
				// Negating Integer.MIN_VALUE gives 2147483648, which the next line clamps to
				// Integer.MAX_VALUE.
				intFlagMenu = intFlagMenu * -1;
				if (intFlagMenu > Integer.MAX_VALUE) intFlagMenu = Integer.MAX_VALUE;
			} else if (number == 11){	// Ｃ
				// Clear resets the value to 0, which also drops any negative sign.
				intFlagMenu = 0;
			}
			// Redraws the captured label followed by the current value after every key.
			tvFlagMenu.setText(stringFlagMenu + intFlagMenu);
		}
	}

	/**
	 * スクリプトジャンプ一覧用のアダプタ
	 */
	private class GridAdapter extends BaseAdapter{
		private Context context;

		GridAdapter(Context _context) {
			this.context = _context;
		}

		@Override
		public int getCount() {
			// Tied to whatever ScriptMenuID holds when the grid asks for it, padding cells
			// included.
			return ScriptMenuID.length;
		}

		@Override
		public Object getItem(int position) {
			return ScriptMenuID[position];
		}

		@Override
		public boolean isEnabled(int position){
			// Blank padding cells cannot be clicked, so the jump dialog opens only for real script
			// names.
			if (ScriptMenuID[position].equals("")) return false;
			return true;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			// Recycled views keep their text size and only get new text.
			if (convertView == null) {
				tv = new TextView(context);
				tv.setTextSize(ScriptJumpFontSize);
			} else {
				tv = (TextView)convertView;
			}
			tv.setText(ScriptMenuID[position]);
			return tv;
		}
	}

	/**
	 * グローバルフラグ一覧用のアダプタ
	 */
	private class GridAdapterGlobalFlag extends BaseAdapter{
		private Context context;

		GridAdapterGlobalFlag(Context _context) {
			this.context = _context;
		}

		@Override
		public int getCount() {
			// Reads the globalKeys array live. back() nulls it only after removing this grid.
			return globalKeys.length;
		}

		@Override
		public Object getItem(int position) {
			// Formatted as key:value, and also used by getView as the cell text.
			return String.format(Locale.JAPANESE, "%s:%s", globalKeys[position], ((Avg)context).globaldata.flags.getGlobalFlag(globalKeys[position])); 
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			if (convertView == null) {
				tv = new TextView(context);
				tv.setTextSize(FlagFontSize);
			} else {
				tv = (TextView)convertView;
			}
			tv.setText((String)getItem(position));
			return tv;
		}
	}


	/**
	 * ローカルフラグ一覧用のアダプタ
	 */
	private class GridAdapterLocalFlag extends BaseAdapter{
		private Context context;

		GridAdapterLocalFlag(Context _context) {
			this.context = _context;
		}

		@Override
		public int getCount() {
			// Reads the localKeys array live. back() nulls it only after removing this grid.
			return localKeys.length;
		}

		@Override
		public Object getItem(int position) {
			return String.format(Locale.JAPANESE, "%s:%s", localKeys[position], ((Avg)context).localdata.flags.getLocalFlag(localKeys[position])); 
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			if (convertView == null) {
				tv = new TextView(context);
				tv.setTextSize(FlagFontSize);
			} else {
				tv = (TextView)convertView;
			}
			tv.setText((String)getItem(position));
			return tv;
		}
	}

	/**
	 * 画面表示用のアダプタ
	 */
	private class ListAdapter extends BaseAdapter {
		private Context context;
		private List<Status> list;

		public ListAdapter(Context c) {
			this.context = c;
			this.list = new ArrayList<Status>();
		}

		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public Object getItem(int position) {
			return this.list.get(position);
		}

		@Override
		public boolean isEnabled(int position){
			// Every row is clickable, including rows whose caption is null.
			return true;
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// In submenu modes the Status holds a null caption, and the text comes from
			// getFlagName instead.
			Status status = (Status) getItem(position);
			if (convertView == null) {
				holder = new ViewHolder();
				holder.tvCaption = new TextView(context);
				holder.tvCaption.setPadding(0, 4, 0, 4);
				holder.tvCaption.setTextSize(FontSize);
				holder.tvCaption.setGravity(Gravity.CENTER_HORIZONTAL);
				// The caption is wrapped in a LinearLayout so it centres horizontally. The
				// ViewHolder rides on the wrapper's tag for reuse.
				LinearLayout llView = new LinearLayout(context);
				llView.setGravity(Gravity.CENTER_HORIZONTAL);
				llView.addView(holder.tvCaption);
				convertView = llView;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// In other modes, such as hidden or script-hidden, a recycled view keeps its previous
			// text.
			switch (modeDebugSettings){
			case ModeMainMenu:
				holder.tvCaption.setText(status.getCaption());
				break;
			case ModeGlobalFlagMenu:
			case ModeTitleFlagMenu:
			case ModeAlbumFlagMenu:
			case ModeMemoryFlagMenu:
			case ModeSelectFlagMenu:
			case ModeLocalFlagMenu:
			case ModeContentsMenu:
			case ModeScriptMenu:
				holder.tvCaption.setText(getFlagName(position));
				break;
			}
			return convertView;
		}

		/**
		 * A null caption is allowed. It creates a row that submenu modes label through
		 * getFlagName.
		 */
		public void addItem(String caption) {
			list.add(new Status(caption));
		}

		public void clearItem() {
			list.clear();
		}

	}

	/**
	 * ステータス格納用のビューホルダ
	 *  */
	private class ViewHolder {
		TextView tvCaption;
	}

	/**
	 * リスト項目に割り当てるデータクラス
	 *  */
	private class Status {
		private String caption;

		public Status(String caption) {
			this.caption = caption;
		}

		public String getCaption() {
			return caption;
		}
	}

	// メインメニューのリスナー
	private final OnItemClickListener onItemClickListener = new OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Stored for every mode, so showFlagMenuDialog and its OK button can later use the
			// clicked row.
			lastPosition = position;
			switch(modeDebugSettings){
			case ModeMainMenu:
				switch (position){
				case MainMenuIDGlobalFlag:// グローバルフラグ
					makeFlagMenu(ModeGlobalFlagMenu);
					// For the grid submenus, the list is hidden but still filled, so back() just
					// makes it visible again.
					listView.setVisibility(View.INVISIBLE);
					showGlobalFlag();
					break;
				case MainMenuIDTitleFlag:// タイトルフラグ
					makeFlagMenu(ModeTitleFlagMenu);
					break;
				case MainMenuIDAlbumFlag:// アルバムフラグ
					makeFlagMenu(ModeAlbumFlagMenu);
					break;
				case MainMenuIDMemoryFlag:// メモリーフラグ
					makeFlagMenu(ModeMemoryFlagMenu);
					break;
				case MainMenuIDSelectFlag:// セレクトフラグ
					makeFlagMenu(ModeSelectFlagMenu);
					break;
				case MainMenuIDContents:// コンテンツ
					makeFlagMenu(ModeContentsMenu);
					break;
				case MainMenuIDLocalFlag:// ローカルフラグ
					makeFlagMenu(ModeLocalFlagMenu);
					listView.setVisibility(View.INVISIBLE);
					showLocalFlag();
					break;
				case MainMenuIDScript:// スクリプト
					makeFlagMenu(ModeScriptMenu);
					listView.setVisibility(View.INVISIBLE);
					showScriptJump();
					break;
				case MainMenuIDStatus:// ステータス
					// The three overlay rows are toggles. Each checks whether its view exists,
					// then creates it or removes and nulls it.
					if (textView == null){
						showTextView();
					} else {
						hideTextView();
					}
					break;
				case MainMenuIDOrder:// 実行順
					if (textView2 == null){
						showTextView2();
					} else {
						hideTextView2();
					}
					break;
				case MainMenuIDDelay:// 遅延
					if (textView3 == null){
						showTextView3();
					} else {
						hideTextView3();
					}
					break;
				}
				break;
			case ModeTitleFlagMenu:// タイトルフラグ
				((Avg)context).globaldata.flags.setTitleMenuFlag(position, !((Avg) context).globaldata.flags.getTitleMenuFlag(position));
				listAdapter.notifyDataSetChanged();
				break;
			case ModeAlbumFlagMenu:// アルバムフラグ
				((Avg)context).globaldata.flags.setAlbumFlag(position, !((Avg) context).globaldata.flags.getAlbumFlag(position));
				listAdapter.notifyDataSetChanged();
				break;
			case ModeMemoryFlagMenu:// メモリーフラグ
				((Avg)context).globaldata.flags.setMemoryFlag(position, !((Avg) context).globaldata.flags.getMemoryFlag(position));
				listAdapter.notifyDataSetChanged();
				break;
			case ModeContentsMenu:// コンテンツ
				// Row 0 is listed but ignored on click. Other rows toggle membership and save
				// right away.
				if (position > 0){
					if (((Avg)context).authentication.contains(position)){
						((Avg)context).authentication.remove(position);
					} else {
						((Avg)context).authentication.set(position);
					}
					((Avg)context).authentication.save();
					listAdapter.notifyDataSetChanged();
				}
				break;
			case ModeGlobalFlagMenu:// グローバルフラグ
				// Integer flags are edited through the number pad, which reads the clicked row
				// from lastPosition.
				showFlagMenuDialog();
				break;
			case ModeSelectFlagMenu:// セレクトフラグ
				showFlagMenuDialog();
				break;
			case ModeLocalFlagMenu:// ローカルフラグ
				showFlagMenuDialog();
				break;
			}
		}
	};

	/**
	 * Returning true consumes long presses on the list, so no further handling follows them.
	 */
	private final OnItemLongClickListener onItemLongClickListener = new OnItemLongClickListener(){

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int position, long id) {
			return true;
		}

	};

}
