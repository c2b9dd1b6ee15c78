/*
 * Runs the game's save and load screen as a sliding list of 51 slots (slot 0 is auto-save) over
 * the game's frame layout, and writes, reads and deletes the slot files behind it. showSave or
 * showLoad builds a SaveLoad panel and switches the Avg phase to PSaveLoadTick; tick then moves
 * through a small phase machine: wait one tick, slide in, wait for the animation to end, wait for
 * the panel to hide, then return to the caller's phase or finish a load. Row clicks call save,
 * load or delete, which rebuild the affected rows. The remembered newest slot (newIndex) and the
 * staged load data (localdata) are shared between the outer class and the panel.
 */
package jp.garrerix.tsuriotsu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Holds one panel at a time in saveload; it is set to null whenever the screen closes, so tick
 * must not run PhaseTick or later without a preceding showSave or showLoad.
 */
public class TSaveLoad{

	private Context context;

	//----------------------------------------------------------------------------------------------------
	// 定数
	//----------------------------------------------------------------------------------------------------

	private static final int PhaseShow = 0;
	private static final int PhaseShow1 = 1;
	/**
	 * Stays here until the slide-in animation's end callback in SaveLoad.show sets PhaseTick.
	 */
	private static final int PhaseShowWait = 2;//見た目待ち
	private static final int PhaseTick = 3;
	private static final int PhaseLoadDL1 = 4;
	private static final int PhaseLoadDL2 = 5;
	private static final int PhaseLoadEnd = 6;

	/**
	 * Current step of tick, one of the Phase constants; the panel's animation callback writes it
	 * too.
	 */
	private int phase;	// フェーズ管理
	/**
	 * Avg phase restored when the screen closes without a completed load.
	 */
	private int returnPhase;	// フェーズ戻り先

	/**
	 * Slot number padded to three digits, so slot 7 gives "data007.save" and "thumb007.jpg".
	 */
	private static final String SaveFilenameFormat = "data%03d.save";
	private static final String SaveThumbnailFormat = "thumb%03d.jpg";

	private SaveLoad saveload;
	/**
	 * Copy of the game state read by load; stays null until a load succeeds, which is how tick
	 * tells a completed load from a closed screen.
	 */
	private LocalData localdata;
	/**
	 * Slot with the greatest timestamp string among slots 1 to 50, or -1 if none exists; the row
	 * for this slot is labelled " new ".
	 */
	private int newIndex;
	private TScreenStatus tScreenStatus;

	private List<String> downloadList;



	private Avg avg;
	private FrameLayout frameLayout;


	//----------------------------------------------------------------------------------------------------

	TSaveLoad(Context context, TScreenStatus tScreenStatus, FrameLayout frameLayout){
		// The context is cast to Avg here and throughout, so it must be the Avg instance.
		this.context = context;
		this.avg = (Avg)context;
		this.tScreenStatus =  tScreenStatus;
		this.frameLayout = frameLayout;
	}

	/**
	 * Building the panel adds it to frameLayout at once but invisible; tick shows it on a later
	 * call.
	 */
	public void showSave(int returnPhase){
		this.returnPhase = returnPhase;
		this.saveload = new SaveLoad(SaveLoad.ModeSave);
		((Avg)context).setPhase(TStatus.PSaveLoadTick);
		this.phase = PhaseShow;
	}

	public void showLoad(int returnPhase){
		this.returnPhase = returnPhase;
		// Cleared so a load staged by an earlier visit cannot reach PhaseLoadEnd.
		this.localdata = null;
		this.saveload = new SaveLoad(SaveLoad.ModeLoad);
		((Avg)context).setPhase(TStatus.PSaveLoadTick);
		this.phase = PhaseShow;
	}

	public void hide(){
		if(saveload != null) saveload.hide();
	}



	/**
	 * False both when no panel exists and while the panel is built but not yet slid in.
	 */
	public boolean getVisible(){
		if(saveload == null){return false;}
		else return saveload.getVisibility();
	}

	//----------------------------------------------------------------------------------------------------


	public void tick(){

		// Called repeatedly while Avg is in PSaveLoadTick; each call advances at most one step.
		switch(phase){
		case PhaseShow: // ---------- 保存、ロード画面表示
			// Showing is deferred by one tick after the panel is built, before show reads the
			// layout's height for the slide.
			phase = PhaseShow1;	//ImageView の隠し処理を待つ
			break;
		case PhaseShow1: // ---------- 保存、ロード画面表示
			saveload.show();
			phase = PhaseShowWait;
			break;
		case PhaseShowWait: // ---------- 保存、ロード画面表示
			// 待っているだけ
			break;
		case PhaseTick: // ---------- ユーザー入力待ち
			// The panel turns invisible only in the posted runnable at the end of SaveLoad.hide,
			// so this branch waits for the slide-out to finish.
			if(saveload.getVisibility() == false){
				if(saveload.mode == SaveLoad.ModeSave){
					// 保存

					((Avg)context).setPhase(returnPhase);
					saveload = null;

				}else if(saveload.mode == SaveLoad.ModeLoad){
					// ロード

					if(localdata != null){
						// Set only when load succeeded; the game state is replaced on the next
						// tick, not here.
						phase = PhaseLoadEnd; // 終了処理へ
					}
					else{
						((Avg)context).setPhase(returnPhase);
						saveload = null;
					}
				}

			}
			break;

		case PhaseLoadEnd: // ---------- ロード時終了処理

			((Avg)context).ttitlemenu.hide();

			// The old script is cleaned first, then a clone of the loaded data replaces Avg's
			// state, so the staged copy is never shared with the running game.
			avg.cleanScript2();
			((Avg)context).localdata = localdata.clone();


			((Avg)context).setPhase(TStatus.PScriptLoadStart);

			((Avg)context).tCanvasDelta.clearLayers();
			((Avg)context).tCanvasDelta.setLayer("bg", "black", 0, 0, 1, 0, 255, 0);
			((Avg)context).tCanvasDelta.setWipe("fade", 1000);

			// The canvas is reset to a black background layer with a 1000 ms fade before the
			// loaded script starts.
			if(((Avg)context).tmovie2 != null) ((Avg)context).tmovie2.loadRestart();

			// Dropping the panel makes getVisible false; the panel removed its layout from
			// frameLayout itself during hide.
			saveload = null;
			downloadList = null;
			break;
		}
	}

	//----------------------------------------------------------------------------------------------------
	// データの保存
	//----------------------------------------------------------------------------------------------------
	public void save(int newIndex){
		// newIndex  何か所目のセーブか。0 はオート

		// オートセーブが無効、またはメモリーモード中はオートセーブしない
		if(newIndex == 0 && (!(((Avg)context).localdata.script.getAutoSave()) || ((Avg)context).isMemorymodeFlag())){
			// Auto-save (slot 0) is skipped when the script disables it or memory mode is on;
			// numbered slots always save.
			return;
		}

//--------------------------------------------------
		String message = avg.tlog.getLastMessage();
		((Avg)context).tStorageBeta.saveLocalData(((Avg)context).localdata, makeFileName(newIndex));
		((Avg)context).tCanvasDelta.makeThumbnail(makeThumbnailName(newIndex));
//--------------------------------------------------

		avg.localdata.script.setMessage(!avg.tMessageBeta.isShow() ? null : message);

		// Rows are refreshed only while the screen is open; auto-saves made during play skip this.
		if(saveload != null){

			int index2 = -1;
			if(newIndex > 0){	// オート以外
				// Saving into a slot other than the current newest also rebuilds the old newest
				// row to drop its " new " label; for example, newest 3 and saving into 7 rebuilds
				// rows 7 and 3.
				if(newIndex != this.newIndex){
					index2 = this.newIndex;

					// Updated before setItem runs, because setItem compares each slot with
					// newIndex to choose the label.
					this.newIndex = newIndex;
				}else{
					index2 = -1;
				}
			}
			// Row position equals slot index because the constructor appended rows in slot order.
			saveload.setItem(newIndex, true);
			if(index2 != -1) saveload.setItem(index2, true);
			saveload.listAdapter.notifyDataSetChanged();	// 更新
		}


		((Avg)context).tStorageBeta.saveGlobalData();


	}

	/**
	 * Loads into a clone so that a failed read leaves Avg's live localdata untouched; on failure
	 * the staged copy is discarded and false is returned.
	 */
	private boolean load(int index){

		this.localdata = ((Avg)context).localdata.clone();
		boolean flag = ((Avg)context).tStorageBeta.loadLocalData(localdata, makeFileName(index));

		if(!flag){
			this.localdata = null;
			return flag;
		}

		return flag;
	}


	/**
	 * Removes the slot's data and thumbnail files and, if the slot was the newest, rescans to find
	 * the next newest before rebuilding rows.
	 */
	private void delete(int index){

		((Avg)context).tStorageBeta.rmSaveFile(makeFileName(index));
		((Avg)context).tStorageBeta.rmSaveFile(makeThumbnailName(index));

		// 記憶している新着のインデックスを更新
		if(index == newIndex){

			// 新しいのを探す
			newIndex = -1;
			// Any non-empty timestamp compares greater than the empty string, so the first
			// existing slot always wins over the start value.
			String newDate = "";
			for(int i = 1; i < SaveLoad.SaveFileCount; i++){

				String fileName = makeFileName(i);
				String date = ((Avg)context).tStorageBeta.getTimeStampSavePath(fileName);
				if(date != null){
					// Picks the lexicographically greatest timestamp string; the auto slot 0 is
					// left out of the scan.
					if(date.compareTo(newDate) > 0){
						newIndex = i;
						newDate = date;
					}
				}
			}

			if(newIndex != -1){
				saveload.setItem(newIndex, true);
			}

		}

		// The deleted slot's row is rebuilt last; with no data file it shows the unused marker.
		saveload.setItem(index, true);

		saveload.listAdapter.notifyDataSetChanged();
	}

	//----------------------------------------------------------------------------------------------------
	// サムネイル
	//----------------------------------------------------------------------------------------------------

	private String makeFileName(int index){
		// Locale.US keeps the padded digits ASCII whatever the device locale.
		return String.format(Locale.US, SaveFilenameFormat, index);
	}

	private String makeThumbnailName(int index){
		return String.format(Locale.US, SaveThumbnailFormat, index);
	}

	/**
	 * The panel view: a vertical layout with a list of slot rows and a close button, placed over
	 * the game area and slid in and out with 250 ms animations.
	 */
	private class SaveLoad{

		/**
		 * Slots 0 to 50; slot 0 is the auto-save row.
		 */
		private static final int SaveFileCount = 51;


		//----------------------------------------------------------------------------------------------------
		// リスト

		private class Status{
			/**
			 * Display data for one row; date holds the whole label text, including the slot name
			 * and any no-data marker.
			 */
			private Bitmap thumbnail;
			private String date;
			private String caption;
			private String message;

			public Status(Bitmap thumbnail, String date, String caption, String message){
				this.thumbnail = thumbnail;
				this.date = date;
				this.caption = caption;
				this.message = message;
			}

			public String getCaption(){return caption;}
			public String getDate(){return date;}
			public String getMessage(){return message;}
			public Bitmap getThumbnail(){return thumbnail;}

			public void set(Bitmap thumbnail, String date, String caption, String message){
				this.thumbnail = thumbnail;
				this.date = date;
				this.caption = caption;
				this.message = message;
			}
		}

		//----------------------------------------------------------------------------------------------------

		private class ViewHolder{
			/**
			 * Caches the row's child views on the row via setTag so recycled rows skip rebuilding
			 * them.
			 */
			TextView tvDate;
			ImageView ivThumbnail;
			TextView tvCaption;
			ExTextView tvMessage;
		}

		/**
		 * Backs the list with one Status per slot, kept in slot order so list positions are slot
		 * indexes.
		 */
		private class ListAdapter extends BaseAdapter{
			/**
			 * Same context object as the outer one, stored separately here.
			 */
			private Context context;
			private List<Status> list;

			public ListAdapter(Context context){
				super();
				this.context = context;
				list = new ArrayList<Status>();
			}

			@Override
			public int getCount(){
				return list.size();
			}

			@Override
			public Object getItem(int position) {
				return list.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}


			/**
			 * Disabled rows get no click events from the ListView and are drawn in the disabled
			 * color by getView.
			 */
			@Override
			public boolean isEnabled(int position){

				// アニメーション中は選べない
				if(isAnime)return false;

				Status status = (Status)getItem(position);

				// Loading is refused for rows whose label carries the unused or damaged marker.
				if(mode == 1){
					// ロード
					if(status.getDate().indexOf(StringNoData1) != -1) return false;
					if(status.getDate().indexOf(StringNoData2) != -1) return false;
				}

				// Saving is refused on row 0, so the auto slot can only be written by save(0).
				if(mode == 0){
					// セーブ
					if(position == 0)return false;
				}

				return true;
			}

			/**
			 * Builds the row views once per new row and then only sets text, image and colors, so
			 * every field set here must be reset on each call for recycled rows.
			 */
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				ViewHolder holder;

				LinearLayout container;

				Status status = (Status)getItem(position);

				if (convertView == null) {

					holder = new ViewHolder();
					holder.tvDate = new TextView(context);
					holder.tvDate.setPadding(0, 4, 0, 4);
					holder.tvDate.setTextSize(FontSize);
					holder.tvDate.setBackgroundColor(0x80000000);
					holder.tvDate.setGravity(Gravity.CENTER_HORIZONTAL);
					holder.ivThumbnail = new ImageView(context);
					holder.ivThumbnail.setPadding(16, 4, 16, 4);
					// Thumbnail area is one sixth of the scaled canvas, e.g. a 1280x720 canvas at
					// magnification 1.5 gives 320x180; setItem makes its bitmaps the same size.
					int width = (int)(tScreenStatus.canvasWidth * tScreenStatus.magnification / 6);
					int height = (int)(tScreenStatus.canvasHeight * tScreenStatus.magnification / 6);
					holder.ivThumbnail.setLayoutParams(new ViewGroup.LayoutParams(width, height));

					// The caption view exists only when saveTitleEnabled is set, and every later
					// use is guarded by the same flag.
					if(((Avg)context).settings.saveTitleEnabled){
						holder.tvCaption = new TextView(context);
						holder.tvCaption.setPadding(0, 4, 0, 4);
						holder.tvCaption.setTextSize(CaptionFontSize);
					}
					holder.tvMessage = new ExTextView(context);
					holder.tvMessage.setPadding(0, 4, 0, 4);
					holder.tvMessage.setTextSize(MessageFontSize);
					holder.tvMessage.setTypeface(((Avg)context).typeface);

					container = new LinearLayout(context);
					container.setOrientation(LinearLayout.VERTICAL);

					LinearLayout linearLayout1 = new LinearLayout(context);
					linearLayout1.setOrientation(LinearLayout.HORIZONTAL);
					linearLayout1.setGravity(Gravity.CENTER_VERTICAL);
					LinearLayout linearLayout2 = new LinearLayout(context);
					linearLayout2.setOrientation(LinearLayout.VERTICAL);
					linearLayout2.setGravity(Gravity.CENTER_HORIZONTAL);
					linearLayout2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					container.addView(holder.tvDate);
					linearLayout1.addView(holder.ivThumbnail);
					if(((Avg)context).settings.saveTitleEnabled){
						linearLayout2.addView(holder.tvCaption);
					}
					linearLayout2.addView(holder.tvMessage);
					container.addView(linearLayout1);
					linearLayout1.addView(linearLayout2);

					convertView = container;
					convertView.setTag(holder);
				} else {
					holder = (ViewHolder) convertView.getTag();
				}


				// 有効だかどうかによって文字色を決める
				int color;
				// Color follows isEnabled, so rows also turn gray while an animation runs.
				if(isEnabled(position)){
					color = SaveLoad.FontEnabledColor;
				}else{
					color = SaveLoad.FontDisabledColor;
				}

				// 設定
				Bitmap thumbnail = status.getThumbnail();
				holder.ivThumbnail.setImageBitmap(thumbnail);
				holder.tvDate.setText(status.getDate());
				holder.tvDate.setTextColor(color);

				if(((Avg)context).settings.saveTitleEnabled){
					holder.tvCaption.setText(status.getCaption());	//caption
					holder.tvCaption.setTextColor(color);
				}

				// A null message is written as empty text so a recycled row does not keep the
				// previous row's message.
				if(status.getMessage() != null){
					holder.tvMessage.setExText(status.getMessage());
					holder.tvMessage.setTextColor(color);
				}else{
					holder.tvMessage.setExText("");
					holder.tvMessage.setTextColor(color);
				}

				return convertView;
			}


			// ユーティリティ

			public void addItem(Bitmap thumbnail, String date, String caption, String message){
				// Appends at the end; the constructor's loop relies on this to keep positions
				// equal to slot indexes.
				list.add(new Status(thumbnail, date, caption, message));
			}

			/**
			 * Replaces the contents of an existing row in place; the caller must call
			 * notifyDataSetChanged to redraw.
			 */
			public void changeItem(int position, Bitmap thumbnail, String date, String caption, String message){

				Status status = (Status)getItem(position);
				status.set(thumbnail, date, caption, message);
			}


		}

		//----------------------------------------------------------------------------------------------------

		private static final int CaptionFontSize = 18;
		private static final int FontSize = 18;
		private static final int MessageFontSize = 14;

		/**
		 * Row text colors chosen by isEnabled.
		 */
		private static final int FontDisabledColor = 0xff808080;
		private static final int FontEnabledColor = 0xffe0e0e0;

		private static final int DateFontEnabledColor = 0xff00e0e0;
		private static final int DateFontDisabledColor = 0xff008080;

		/**
		 * Panel background and pressed-row colors, chosen by mode.
		 */
		private static final int LoadBackgroundColor = 0xe0002020;
		private static final int SaveBackgroundColor = 0xe0200000;
		private static final int LoadSelectorColor = 0xe040c0c0;
		private static final int SaveSelectorColor = 0xe0c04040;

		private LinearLayout layout;
		private Button button;
		private ListView listView;

		/**
		 * Label markers for an empty slot and an unreadable slot; isEnabled and the click handlers
		 * find them by substring search in the label.
		 */
		private static final String StringNoData1 = "---- 未使用 ----";
		private static final String StringNoData2 = "---データ破損---";
		private static final String StringAUTO = " AUTO ";
		private static final String StringDATA = "DATA";

		private static final int ModeSave = 0;
		private static final int ModeLoad = 1;

		private ListAdapter listAdapter;
		private int mode;
		/**
		 * True while a slide animation runs; clicks, long clicks and the close button are ignored
		 * meanwhile.
		 */
		private boolean isAnime;

		// ダイアログが参照する選択位置
		private int lastSelectIndex;

		// ListView のコールバック
		private final AdapterView.OnItemClickListener logOnItemClickListener = new AdapterView.OnItemClickListener(){
			// Position is used directly as the slot index for load and save.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id){

				//アニメーション中は何もしない
				if(isAnime)return;

				// A successful load starts the slide-out; tick then sees the panel invisible with
				// localdata set and finishes the load.
				if(mode == ModeLoad){
					if(load(position)) hide();
				}

				if(mode == ModeSave){

					Status status = (Status)((ListView)parent).getItemAtPosition(position);
					// An occupied or damaged slot asks for confirmation before overwriting; an
					// unused slot is saved at once.
					if(status.getDate().indexOf(StringNoData1) == -1){

						// ダイアログ表示

						lastSelectIndex = position;
						String date = status.getDate();
						StringBuilder sb = new StringBuilder();
						sb.append(date);
						sb.append("\n\n");
						sb.append("上書きしますか？");
						AlertDialog.Builder builder = new  AlertDialog.Builder(context);
						builder.setMessage(sb.toString());
						builder.setPositiveButton("上書き", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which){
																// Saves into the slot remembered when the dialog was
																// opened.
																save(lastSelectIndex);
							}
						});
						builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener(){
							public void onClick(DialogInterface dialog, int which){
							}
						});
						builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
							public void onCancel(DialogInterface dialog){
							}
						});
						builder.setCancelable(true);
						AlertDialog dialog = builder.create();
						dialog.show();

					}else{
						save(position);
					}
				}

			}
		};

		/**
		 * Long-pressing an occupied numbered slot in save mode offers deletion; in load mode
		 * nothing happens.
		 */
		private final AdapterView.OnItemLongClickListener logOnItemLongClickListener = new AdapterView.OnItemLongClickListener(){
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

				if(mode == ModeSave){
					if(position > 0){

						Status status = (Status)listView.getItemAtPosition(position);
						if(status.getDate().indexOf(StringNoData1) == -1){

							// ダイアログ表示
							lastSelectIndex = position;
							String date = status.getDate();
							StringBuilder sb = new StringBuilder();
							sb.append(date);
							sb.append("\n\n");
							sb.append("削除しますか？");
							AlertDialog.Builder builder = new  AlertDialog.Builder(context);
							builder.setIcon(R.drawable.ic_warning);
							builder.setTitle("確認");
							builder.setMessage(sb.toString());
							builder.setPositiveButton("削除", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which){
									delete(lastSelectIndex);
								}
							});
							builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener(){
								public void onClick(DialogInterface dialog, int which){
								}
							});
							builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
								public void onCancel(DialogInterface dialog){
								}
							});
							builder.setCancelable(true);
							AlertDialog dialog = builder.create();
							dialog.show();

						}
					}
				}
				// Always consumes the long press, so no click follows it.
				return true;
			}
		};

		SaveLoad(int mode){

			this.mode = mode;




			int buttonHeight;
			// On screens of density 2 or more the button is 32 dp high; below that it stays 48
			// pixels, e.g. density 3 gives 96.
			if(TCanvas.getPixelDensity(context) >= 2.0f){
				buttonHeight = (int)(TCanvas.getPixelDensity(context) * 32);
			}else{
				buttonHeight = 48;
			}

		// layout作成
			this.layout = new LinearLayout(context);
			// Sized to the drawing surface and offset by its left and top margins so the panel
			// covers the game area and not the letterbox bars.
			FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth,  tScreenStatus.surfaceHeight, Gravity.TOP | Gravity.LEFT);	//黒帯除け
			layoutParams.leftMargin = tScreenStatus.left;	//黒帯除け
			layoutParams.topMargin  = tScreenStatus.top;
			this.layout.setLayoutParams(layoutParams);
			this.layout.setOrientation(LinearLayout.VERTICAL);
			this.layout.setBackgroundColor(mode == ModeSave ? SaveBackgroundColor : LoadBackgroundColor );

		// ボタン

			LinearLayout linearLayout1 = new LinearLayout(context);
			linearLayout1.setGravity(Gravity.CENTER);

		// ボタン部分の背景
			linearLayout1.setBackgroundDrawable((BitmapDrawable)(context.getResources().getDrawable(R.drawable.close_back)));
			linearLayout1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

			// リストのselector
			StateListDrawable listDrawable1 = new StateListDrawable();

			GradientDrawable drawable1 = new GradientDrawable();
			drawable1.setShape(GradientDrawable.RECTANGLE);
			drawable1.setColor(mode == ModeSave ? SaveSelectorColor : LoadSelectorColor );

			// Only the pressed state has a drawable, so rows are highlighted only while touched.
			listDrawable1.addState(new int[]{android.R.attr.state_pressed}, drawable1);

		// リスト
			listAdapter = new ListAdapter(context);
			listView = new ListView(context);
			// The list takes the surface height minus the button strip below it.
			listView.setLayoutParams(new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight - buttonHeight, Gravity.CENTER));
			listView.setAdapter(listAdapter);
			listAdapter.notifyDataSetChanged();
			listView.setOnItemClickListener(logOnItemClickListener);
			listView.setOnItemLongClickListener(logOnItemLongClickListener);

			listView.setCacheColorHint(0);
			listView.setSelector(listDrawable1);	//selector

		// viewにボタンを置く
			button = new Button(context);
			button.setBackgroundResource(R.drawable.xml_close_button);
			button.setHeight(buttonHeight);
			// Width keeps an 80:48 ratio to the height, e.g. 96 high gives 160 wide.
			button.setWidth((int)((buttonHeight / 48f) * 80));
			button.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v){
					if(!isAnime)hide();
				}
			});


			//--------------------------------------------------
			// viewにボタンとリストを追加、frameLayoutにview追加

			linearLayout1.addView(button);
			layout.addView(listView);
			layout.addView(linearLayout1);
			// Added to frameLayout here and removed only in hide's posted runnable.
			frameLayout.addView(layout);


			// 記憶している最新のインデックスを更新
			newIndex = -1;

			// Same newest-slot scan as in delete, so row labels can mark the newest slot when they
			// are first built.
			String newDate = "";
			for(int i = 1; i < SaveFileCount; i++){

				String fileName = makeFileName(i);
				String date = ((Avg)context).tStorageBeta.getTimeStampSavePath(fileName);
				if(date != null){
					if(date.compareTo(newDate) > 0){
						newIndex = i;
						newDate = date;
					}
				}
			}

			// リストアイテム作成
			for(int i = 0; i < SaveFileCount; i++){
				// Rows are appended in slot order, which makes list position equal slot index.
				setItem(i, false);
			}


			// INVISIBLE rather than GONE keeps the layout measured, so show can read its height
			// while getVisibility still reports false.
			layout.setVisibility(View.INVISIBLE);
			isAnime = false;

		}

		//----------------------------------------------------------------------------------------------------
		// Utility

		private void show(){
			// 上からスライドして表示する
			TranslateAnimation trance = new TranslateAnimation(0, 0, -layout.getHeight(), 0);
			trance.setDuration(250);
			trance.setFillAfter(true);
			trance.setFillEnabled(true);
			// The layout becomes visible only when the slide starts, so the hidden panel does not
			// flash in place first.
			trance.setAnimationListener(new Animation.AnimationListener(){
				public void onAnimationStart(Animation arg0) {

					// 表示状態にする
					saveload.layout.setVisibility(View.VISIBLE);
				}
				public void onAnimationRepeat(Animation arg0) {
				}

				// Ending the slide-in is what moves tick to PhaseTick.
				public void onAnimationEnd(Animation arg0) {

					// リスト更新
					saveload.listAdapter.notifyDataSetChanged();

					phase = PhaseTick;
					isAnime = false;
				}
			});

			layout.setAnimation(trance);
			listAdapter.notifyDataSetChanged();
			((Avg)context).tCanvasDelta.invalidate();

			// Set after the animation is attached, blocking input until the end callback clears
			// it.
			isAnime = true;

		}

		/**
		 * The panel stays visible during the slide-out, which is why tick waits for getVisibility
		 * to turn false.
		 */
		private void hide(){
			// 上へスライドして隠す
			TranslateAnimation trance = new TranslateAnimation(0, 0, 0, -layout.getHeight());
			trance.setDuration(250);
			trance.setFillAfter(true);
			trance.setFillEnabled(true);
			trance.setAnimationListener(new Animation.AnimationListener(){
				public void onAnimationStart(Animation arg0) {
				}
				public void onAnimationRepeat(Animation arg0) {
				}
				// The cleanup is posted to run after this animation callback returns, rather than
				// removing the layout while it is being animated.
				public void  onAnimationEnd(Animation arg0) {

					// 後処理はハンドラ経由で行う
					new Handler().post(new Runnable(){
						// Turns the panel invisible, detaches it and clears key state, so taps and
						// keys from the screen do not reach the game afterward.
						@Override
						public void run(){
							// 終了処理
							layout.setVisibility(View.INVISIBLE);

							// 親から除去
							frameLayout.removeView(layout);

							((Avg)context).tKey.clear();
							((Avg)context).tKey.clearKeyCode();

							// アニメーションフラグ
							isAnime = false;
						}
					});
				}
			});
			layout.setAnimation(trance);
			listAdapter.notifyDataSetChanged();
			((Avg)context).tCanvasDelta.invalidate();

			isAnime = true;
		}

		/**
		 * Reports the layout's own visibility flag; animation progress does not affect it.
		 */
		private boolean getVisibility(){
			return layout.getVisibility() == View.VISIBLE;
		}

		/**
		 * Builds one row's thumbnail and label from the slot's files, then either appends a row or
		 * replaces the row at the same index.
		 */
		public void setItem(int index, boolean update){

			// Same size as the thumbnail view set up in getView.
			int width = (int)(tScreenStatus.canvasWidth * tScreenStatus.magnification / 6);
			int height = (int)(tScreenStatus.canvasHeight * tScreenStatus.magnification / 6);

			String captionR = null;
			String dateR = null;
			String messageR = null;

			String fileName = makeFileName(index);
			String thumbnailName = makeThumbnailName(index);
			String date = ((Avg)context).tStorageBeta.getTimeStampSavePath(fileName);

			String SerialText;
			// Slot names are padded to two digits, e.g. " AUTO " for 0, "DATA05" for 5 and
			// "DATA12" for 12.
			if(index == 0){
				SerialText = StringAUTO;	// オート
			}else if(index < 10){
				SerialText = StringDATA + "0" + index;
			}else{
				SerialText = StringDATA + Integer.toString(index);
			}
			dateR = date;

			byte[] pathBytes = null;
			// A missing timestamp means no file, so the row shows the unused marker with no
			// caption, message or thumbnail.
			if(date != null){

				String [] data = ((Avg)context).tStorageBeta.loadLocalDataStrings(fileName);
				// A null first field is replaced by "error" so the comparisons below can call
				// equals on it and it is reported as damaged.
				if(data != null){if(data[0] == null){data[0] = "error";}}
				// Contents are shown only when the first stored field matches settings.imeienc, or
				// always when debugFlag is set; with debugFlag and no strings the row shows only
				// the timestamp and thumbnail.
				if(((Avg)context).debugFlag || (data != null && data[0].equals(((Avg)context).settings.imeienc))){

					if(data != null){
						captionR = data[1];
						messageR = data[2];

					}

					pathBytes = ((Avg)context).tStorageBeta.getStorageSavePath(thumbnailName);

				}else{

					// A first field of "error" marks the slot as damaged; any other mismatch shows
					// it as unused.
					if(data != null && data[0].equals("error")){
						dateR = StringNoData2;	// データ破損
					}else{
						dateR = StringNoData1;	// 未使用
					}
				}

			}
			else{
				dateR = StringNoData1;	// 未使用
			}

			// サムネイル
			Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// Starts transparent, so a slot without thumbnail bytes shows an empty area.
			bitmap.eraseColor(0);

			Bitmap bitmap2  = null;
			if(pathBytes != null){

				// A thumbnail that fails to decode leaves the area opaque black instead of
				// transparent.
				try{
					bitmap2 = BitmapFactory.decodeByteArray(pathBytes, 0, pathBytes.length);
				}
				catch(ArrayIndexOutOfBoundsException e){
					bitmap2 = null;
					e.printStackTrace();
				}
				if(bitmap2 != null){
					Canvas canvas = new Canvas(bitmap);
					((Canvas)canvas).drawBitmap(bitmap2, null, new Rect(0, 0, width, height), null);
				}else{
					bitmap.eraseColor(0xff000000);
				}

			}

			// The label is slot name, then " new " or five spaces, then the timestamp or marker,
			// e.g. "DATA07 new " followed by slot 7's timestamp when it is the newest.
			StringBuilder sb = new StringBuilder(SerialText);
			String newString ="     ";
			if(index == newIndex) newString = " new ";
			sb.append(newString);
			sb.append(dateR);

			// Update is true for changes after construction; the initial build passes false to
			// append in order.
			if(update){
				listAdapter.changeItem(index, bitmap, sb.toString(), captionR, messageR);
			}else{
				listAdapter.addItem(bitmap, sb.toString(), captionR, messageR);
			}
		}	// リストアイテムを作成または更新する
	}

}
