/*
 * Builds a full-screen overlay that slides down over the canvas, listing entries read from an XML
 * resource with thumbnails and captions that stay masked until their unlock flag is set. The
 * caller runs show() and then calls tick() each frame; tick drives the phase fields through show
 * animation, idle, hide animation and removal, returning false once the overlay has been removed.
 * Picking an enabled row writes its script file and label into the Avg context, stops the BGM
 * track and hides the panel. The isAnime field is shared by every handler and blocks input while a
 * slide is running.
 */
package jp.garrerix.tsuriotsu;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class TMemoryMode {

  private TScreenStatus tScreenStatus;
  private Context context;
  private FrameLayout frameLayout;
  private LinearLayout layout;
	private Button button;
  private ListView listView;
	private ListAdapter listAdapter;

  /**
   * True while a slide animation runs; the close button, back key, item clicks and isEnabled all
   * check it, so rows cannot be picked mid-slide.
   */
  private boolean isAnime;
  private String loadFilename;

  private static final String MaskPartsFileName = "thum_mask2";

  private static final int MemoryModeBackgroundColor = 0xc0000000;
  private static final int MemoryModeDisabledColor = 0xff808080;
  private static final int MemoryModeEnabledColor = 0xffffffff;
  private static final int MemoryModeSelectCursorColor = 0x80808080;

  private static final int FontSize = 24;
  /**
   * Starts from FontSize scaled to the screen, but a FontSize tag in the XML resource replaces it.
   */
  private int fontSize;

  private static final int PhaseShow = 0;
  private static final int PhaseShowWait = 1;
  private static final int PhaseTick = 2;
  private static final int PhaseStart = 3;
  private static final int PhaseHide = 4;
  private static final int PhaseFinish = 5;

  /**
   * Starts at -1, which no case in tick matches, so tick just returns true until show() sets
   * PhaseShow.
   */
  private int phase;

	//type 0: xml_memorylist, それ以外: xml_memorylist2
  TMemoryMode(Context contexts, FrameLayout viewLayout, TScreenStatus screenStatus, int type) {
    context = contexts;
    frameLayout = viewLayout;
    tScreenStatus = screenStatus;

    // Example: magnification 1.0 and density 1.5 give 24 * 1.0 * 1.5 / 1.5 = 24.
    fontSize = (int)(FontSize * screenStatus.magnification * 1.5f / screenStatus.density);

    // Height of the close button strip, in pixels: 48 below density 2.0, otherwise 32 * density,
    // e.g. 3.0 gives 96.
    int listHeight = 48;
    float density = TCanvas.getPixelDensity(contexts);

    if (density >= 2.0f) {
      listHeight = (int)(32.0f * density);
    }

		//コントロール
    layout = new LinearLayout(contexts);
    FrameLayout.LayoutParams p
			= new FrameLayout.LayoutParams(screenStatus.surfaceWidth, screenStatus.surfaceHeight,
					Gravity.LEFT | Gravity.TOP);
		//キャンバスのマーヂンくっつけとかないとオフセットがおかしい
    p.leftMargin = screenStatus.left;
    p.topMargin = screenStatus.top;
    layout.setLayoutParams(p);
    layout.setOrientation(LinearLayout.VERTICAL);
    layout.setBackgroundColor(MemoryModeBackgroundColor);

		//ボタン用のレイアウト
    LinearLayout buttonLayout = new LinearLayout(contexts);
    buttonLayout.setGravity(Gravity.CENTER);
    buttonLayout.setBackgroundDrawable((BitmapDrawable)contexts.getResources().getDrawable(R.drawable.close_back));
    buttonLayout.setLayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		//draw時のカーソル用
    StateListDrawable stateListDrawable = new StateListDrawable();
    GradientDrawable gradientDrawable = new GradientDrawable();
    gradientDrawable.setShape(GradientDrawable.RECTANGLE);
    gradientDrawable.setColor(MemoryModeSelectCursorColor);
    stateListDrawable.addState(new int[] {android.R.attr.state_pressed}, gradientDrawable);

		//リストビュー
    listAdapter = new ListAdapter(contexts);
    listView = new ListView(contexts);
    // The list height is the surface height minus the button strip, leaving room for the close
    // button underneath.
    FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(
        screenStatus.surfaceWidth ,
        screenStatus.surfaceHeight - listHeight, Gravity.CENTER);
    listView.setLayoutParams(listParams);
    listView.setAdapter(listAdapter);
    listAdapter.notifyDataSetChanged();
    listView.setOnItemClickListener(logOnItemClickListener);
		listView.setOnItemLongClickListener(logOnItemLongClickListener);


    listView.setCacheColorHint(Color.TRANSPARENT);
    listView.setSelector(stateListDrawable);

		//閉じるボタン
    button = new Button(contexts);
    button.setBackgroundResource(R.drawable.xml_close_button);
    button.setHeight(listHeight);
    // Keeps the button at an 80:48 width-to-height ratio, e.g. a height of 96 gives a width of
    // 160.
    button.setWidth((int)(listHeight / 48.0f * 80.0f));
    button.setOnClickListener(new OnClickListener() {
      public void onClick(View v) {
        if (!isAnime) {
          hide();
        }
      }
    });
    buttonLayout.addView(button);

		layout.addView(listView);
		layout.addView(buttonLayout);

		//リストのマッピング: 先頭の番号と残りの項目を対応づける
    List<String> list = new ArrayList<String>();
    XmlResourceParser xmlResourceParser;

    if (type == 0) {
      xmlResourceParser = context.getResources().getXml(R.xml.xml_memorylist);
    } else {
      xmlResourceParser = context.getResources().getXml(R.xml.xml_memorylist2);
    }

    try {
      int eventType = xmlResourceParser.getEventType();
      // Collects the text of every file tag in document order; an IOException or parse error ends
      // the loop silently, keeping only the entries read before it.
      while (eventType != XmlResourceParser.END_DOCUMENT) {
        switch (eventType) {
          case XmlResourceParser.START_TAG:
            if (xmlResourceParser.getName().equals("file")) {
              list.add(xmlResourceParser.nextText());
            } else if (xmlResourceParser.getName().equals("FontSize")) {
              fontSize = Integer.parseInt(xmlResourceParser.nextText());
            }
            break;
          default:
            break;
        }
        eventType = xmlResourceParser.next();
      }
    } catch (IOException e) {
    } catch (XmlPullParserException e) {
    }

    // Each entry begins with its slot number. The buffer is sized to the largest number plus one,
    // e.g. slots 0, 1 and 2 give a length of 3. Every slot from 0 to max must be filled, since the
    // loop below reads buffer[i][1] for each one.
    int max = 0;
    for (int i = 0; i < list.size(); i++) {
      int k = Integer.parseInt(list.get(i).split(",")[0]);
      if (k > max) {
        max = k;
      }
    }
    String[][] buffer = new String[max + 1][];

    for (int i = 0; i < list.size(); i++) {
      String line = list.get(i);
      int index = line.indexOf(',');
      // Fields after the first comma are file, label, caption, thumbnail and an optional flag. For
      // example, "3,scr01, ,cap,th01,5" fills slot 3 with a null label and flag 5. A repeated slot
      // number overwrites the earlier entry.
      String array[] = line.substring(index + 1).split(",");
      buffer[Integer.parseInt(line.substring(0, index))] = array;
    }

    for (int i = 0; i < buffer.length; i++) {
      if (buffer[i][1].trim().equals("")) {
        buffer[i][1] = null;
      }
      // Items are added in slot order, so a row's position equals its slot number, which isEnabled
      // and getView pass to getMemoryFlag.
      listAdapter.addItem(
        buffer[i][0],//ファイル
        buffer[i][1],//ラベル
        buffer[i][2],
        buffer[i][3],
        (buffer[i].length > 4 ? Integer.parseInt(buffer[i][4]) : -1)//フラグ
			);
    }
    layout.setVisibility(View.INVISIBLE);
    isAnime = false;
    phase = -1;
  }

  /**
   * Only attaches the layout. The slide starts on the next tick in show2, by which time the layout
   * can have been measured, so the getHeight() used there is known.
   */
  public void show() {
    frameLayout.addView(layout);
    phase = PhaseShow;
  }

  private void show2() {
    // Slides down from one layout height above into place over 250 ms; fill-after keeps the final
    // position.
    TranslateAnimation anime = new TranslateAnimation(0.0f, 0.0f, -layout.getHeight(), 0);
    anime.setDuration(250);
    anime.setFillAfter(true);
		anime.setFillEnabled(true);
    anime.setAnimationListener(new AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
        // The layout is made visible only when the slide starts, so it never appears unanimated in
        // its final position first.
        loadFilename = null;
        layout.setVisibility(View.VISIBLE);
      }
      @Override
      public void onAnimationRepeat(Animation animation) {
      }
      @Override
      public void onAnimationEnd(Animation animation) {
        isAnime = false;
        phase = PhaseTick;
      }
    });
    layout.setAnimation(anime);
    isAnime = true;
    phase = PhaseShowWait;
    // Refreshing the adapter makes rows re-run isEnabled, which returns false while isAnime is
    // set.
    listAdapter.notifyDataSetChanged();
    ((Avg)context).tCanvasDelta.invalidate();
  }

  public void hide() {
    // Clears the list selection so no row stays highlighted while the panel slides away.
    listView.setSelection(-1);
    listView.invalidateViews();
    // Mirror of show2: slides up by the layout height. At the end it hides the layout and sets
    // PhaseFinish, so the next tick removes it.
    TranslateAnimation anime = new TranslateAnimation(0.0f, 0.0f, 0.0f, -layout.getHeight());
    anime.setDuration(250);
    anime.setFillAfter(true);
    anime.setFillEnabled(true);
    anime.setAnimationListener(new AnimationListener() {
      @Override
      public void onAnimationStart(Animation animation) {
      }
      @Override
      public void onAnimationRepeat(Animation animation) {
      }
      @Override
      public void onAnimationEnd(Animation animation) {
        layout.setVisibility(View.INVISIBLE);
        isAnime = false;
        phase = PhaseFinish;
      }
    });
    layout.setAnimation(anime);
    isAnime = true;
    phase = PhaseHide;
    listAdapter.notifyDataSetChanged();
    ((Avg)context).tCanvasDelta.invalidate();
  }

  public boolean getVisibility() {
    // Stays true throughout the hide animation, because visibility changes only when that
    // animation ends.
    return layout.getVisibility() == View.VISIBLE ? true : false;
  }

  /**
   * The back key is checked before the phase switch, so in any phase without a running slide it
   * starts hide() and returns true. The method returns false only from PhaseFinish, once the
   * layout has been removed from the frame.
   */
  public boolean tick(TKey tKey) {
		//戻るキーでアニメ中でなければ閉じる
    if (tKey.getKeyCode() == KeyEvent.KEYCODE_BACK && !isAnime) {
      hide();
      return true;
    }

    switch(phase) {
      case PhaseShow:
        show2();
        return true;
      case PhaseShowWait:
        break;
      case PhaseTick:
        return true;
      // Plays loadFilename on the BGM track as a loop, then returns to idling in PhaseTick.
      case PhaseStart:
        ((Avg)context).tmediaplayer.play2(TMediaPlayer.TrackBGM, loadFilename, true, 0);
        phase = PhaseTick;
        break;
      case PhaseHide:
        break;
      case PhaseFinish:
        // Detaches the overlay; returning false tells the caller that this mode has ended.
        frameLayout.removeView(layout);
        return false;
    }
    return true;
  }

  private final OnItemClickListener logOnItemClickListener = new OnItemClickListener() {

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(isAnime == true){
				return;
			}
      // The chosen entry's file and label are handed to the Avg context. Hiding, stopping the BGM
      // track and clearing the script's BGM then run in that order.
      Status entry = (Status)(((ListView) parent).getItemAtPosition(position));

      ((Avg)context).memoryScriptFile = entry.getFile();
      ((Avg)context).memoryLabelName = entry.getLabel();

      hide();
      ((Avg)context).tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
      //ステータスの初期化
      ((Avg)context).localdata.script.setBGM(null, 0);
    }
  };

  private final OnItemLongClickListener logOnItemLongClickListener = new OnItemLongClickListener() {

    // Returning true consumes the long press, so it triggers nothing else.
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
      return true;
    }
  };

  /**
   * Supplies rows from Status entries in the order addItem received them; each row's enabled state
   * is read from the Avg flag stores.
   */
  private class ListAdapter extends BaseAdapter {

    private List<Status> list;
    private Context context;

    private Bitmap maskBitmap;
    private Bitmap thumnail;

    public ListAdapter(Context context) {
      this.context = context;
      list = new ArrayList<Status>();
    }

    @Override
    public int getCount() {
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

    @Override
    public boolean isEnabled(int position) {
      if (isAnime == true) {
        return false;
      }
      Status entry = (Status)getItem(position);
      int flag = entry.getIndex();
      if (flag < 0) {
        return ((Avg)context).globaldata.flags.getMemoryFlag(position);
      } else {
        return ((Avg)context).globaldata.flags.getGlobalFlag(flag) > 0;
      }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      ViewHolder viewHolder;
      View view;
      Status entry = (Status)getItem(position);

      if (convertView == null) {
        viewHolder = new ViewHolder();
        viewHolder.tvCaption = new TextView(context);
        //デフォ値
        viewHolder.tvCaption.setPadding(0, 12, 0, 12);
        viewHolder.tvCaption.setTextSize(fontSize);
        viewHolder.tvCaption.setGravity(Gravity.CENTER);
        viewHolder.imCaption = new ImageView(context);
        viewHolder.imCaption.setPadding(8, 8, 8, 8);

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.addView(viewHolder.imCaption);
        linearLayout.addView(viewHolder.tvCaption,
            new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT));
        view = linearLayout;
        view.setTag(viewHolder);
      } else {
        viewHolder = (ViewHolder)convertView.getTag();
        view = convertView;
      }

      int width = 0;
      int height = 0;
			int flag = entry.getIndex();
      boolean enabled;
      if (flag < 0) {
        enabled = ((Avg)context).globaldata.flags.getMemoryFlag(position);
      } else {
        enabled = ((Avg)context).globaldata.flags.getGlobalFlag(flag) > 0;
      }
      if (enabled) {
        viewHolder.tvCaption.setTextColor(MemoryModeEnabledColor);
        viewHolder.tvCaption.setText(entry.getCaption());

        thumnail = ((Avg)context).tStorageBeta.loadImage(entry.getthumnail());
        viewHolder.imCaption.setImageBitmap(thumnail);
        width = thumnail.getWidth();
        height = thumnail.getHeight();

      } else {
        viewHolder.tvCaption.setTextColor(MemoryModeDisabledColor);
        maskBitmap = ((Avg)context).tStorageBeta.loadImage(MaskPartsFileName);
        viewHolder.imCaption.setImageBitmap(maskBitmap);
        viewHolder.tvCaption.setText("？");
        width = maskBitmap.getWidth();
        height = maskBitmap.getHeight();
      }

      //画像サイズを画面倍率に合わせる
      ViewGroup.LayoutParams lp = viewHolder.imCaption.getLayoutParams();
      float m = ((Avg)context).tScreenStatus.magnification;
      lp.width = (int)(width * m);
      lp.height = (int)(height * m);
      viewHolder.imCaption.setLayoutParams(lp);

      return view;
    }

    public void addItem(String file, String label, String caption, String thumnail, int flag) {
      list.add(new Status(file, label, caption, thumnail, flag));
    }
  }

  /**
   * One list entry; index holds the fifth field's flag number, or -1 when absent, which selects
   * the per-row memory flag.
   */
  private class Status {
    private String file;
    private String label;
    private String caption;
    private String thumnail;
    private int index;

    public Status(String file, String label, String caption, String thumnail, int index) {
      set(file, label, caption, thumnail, index);
    }

    public String getCaption() {
      return caption;
    }

    public String getFile() {
      return file;
    }

    public int getIndex() {
      return index;
    }

    public String getLabel() {
      return label;
    }

    public String getthumnail() {
      return thumnail;
    }

    public void set(String file, String label, String caption, String thumnail, int index) {
      this.file = file;
      this.label = label;
      this.caption = caption;
      this.thumnail = thumnail;
      this.index = index;
    }
  }

  /**
   * Cached in each row view's tag so recycled rows skip rebuilding their children.
   */
  private class ViewHolder {
    TextView tvCaption;
    ImageView imCaption;
  }

}
