/*
 * Shows a scrolling message log as an overlay with a close button, slid in and out with vertical
 * animations. show() and hide() set a phase, and tick(), called repeatedly from outside, moves
 * that phase on, starts the slide-in and plays queued voice clips. Messages go into
 * ListLogAdapter, which merges text into the last entry unless a "#" starts a new entry. It keeps
 * at most 100 entries and draws a speaker icon on entries that have a voice. Tapping an entry with
 * a voice queues its clips, separated by backticks, for playback. Closing also resets the shared
 * TKey state.
 */
package jp.garrerix.tsuriotsu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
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

import java.util.ArrayList;
import java.util.List;

public class TLog {

  /**
   * Phase order: show() sets PhaseShow, then tick() moves it to PhaseShow1 and then PhaseShowWait,
   * and the end of the animation sets PhaseTick. hide() sets PhaseHideWait, and a posted runnable
   * returns to PhaseNone.
   */
  private static final int PhaseNone = 0;
  private static final int PhaseShow = 1;
  private static final int PhaseShow1 = 2;
  private static final int PhaseShowWait = 3;
  private static final int PhaseTick = 4;
  private static final int PhaseHideWait = 5;//非表示アニメーション中
  private Context context;
  private FrameLayout frameLayout;
  private LinearLayout layout;  //ログ表示領域全体
  private ListView listView;  //Logの文字列表示エリア
  private ListLogAdapter listLogAdapter;//Logに追加した文字列を内部でListView用に保持している
  private Button button; //Logを消すボタン
  private int phase;
  private float fontsize;
  private int padding;
  /**
   * True while a show or hide slide is running. The close button ignores clicks while it is set.
   */
  private boolean isAnime;//アニメーションを実行しているか?
  /**
   * Voice clip names from a tapped entry. voiceListIndex points at the next clip that tick() will
   * play in PhaseTick.
   */
  private String[] voiceList;
  private int voiceListIndex;
  /**
   * When true, setLastMessage ignores its input. clearItem() sets it back to false.
   */
  boolean disabledLastMessage=false;

  private boolean visible;//表示中ならtrue.非表示時にタップが反応しなくするのに使う

  private static final int LogFontSize = 12;
  private static final int LogBackgroundColor = 0xC0000000;
  private static final int LogFontColor = 0xFFE0E0E0;
  /**
   * Text gathered by setLastMessage since the last add or clear. It takes priority over the newest
   * entry in getLastMessage().
   */
  private String lastMessage;

  public TLog(Context context, FrameLayout frameLayout, TScreenStatus tScreenStatus) {
    this.context = context;
    this.frameLayout = frameLayout;
    this.fontsize = LogFontSize;
    padding = 8;
    lastMessage = "";
    // Replaces the default size. For example, magnification 2 and density 3 give 12*2*1.5/3 = 12
    // for the text size, and 8*2*1.5/3 = 8 for the padding.
    this.fontsize = (int) ((LogFontSize * tScreenStatus.magnification * 1.5f) / tScreenStatus.density);
    padding = (int) (padding * tScreenStatus.magnification * 1.5f / tScreenStatus.density);

    // The button bar is 48 pixels high, or 32 times the pixel density when that density is at
    // least 2. At density 3 this gives 96.
    int height = 48;//ボトムアクションバーの高さ

    if (TCanvas.getPixelDensity(context) >= 2) {
      height = (int) (32 * TCanvas.getPixelDensity(context));
    }

    layout = new LinearLayout(context);
    {
      // The overlay covers the surface exactly, placed at the same left and top offsets that TKey
      // subtracts when it converts touches.
      FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, Gravity.TOP | Gravity.LEFT);
      params.leftMargin = tScreenStatus.left;
      params.topMargin = tScreenStatus.top;
      layout.setLayoutParams(params);
      layout.setOrientation(LinearLayout.VERTICAL);
      layout.setBackgroundColor( LogBackgroundColor );
    }
    // Only the pressed state has a drawable, so a row gets the grey fill only while it is being
    // pressed.
    StateListDrawable selector=new StateListDrawable();
    {
      GradientDrawable shape = new GradientDrawable();
      shape.setShape(GradientDrawable.RECTANGLE);//矩形
      shape.setColor( 0xFF888888 );

     selector.addState(new int[]{ android.R.attr.state_pressed}, shape);
    }

    listLogAdapter = new ListLogAdapter( context );
    {
      listView = new ListView(context);
      // The list takes the surface height minus the button bar height, so the two fit inside the
      // layout.
      listView.setLayoutParams(new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight - height, Gravity.CENTER));
      listView.setAdapter(listLogAdapter);
      listLogAdapter.notifyDataSetChanged();
      listView.setOnItemClickListener(logOnItemClickListener);
      listView.setSelector( selector );
      listView.setCacheColorHint( Color.TRANSPARENT );//スクロール中の色を透明にする
      listView.setFadingEdgeLength (0);
    }
    LinearLayout buttonLayout = new LinearLayout(context);
    {
      buttonLayout.setGravity(Gravity.CENTER);
      BitmapDrawable drawable = (BitmapDrawable) context.getResources().getDrawable(R.drawable.close_back);
      buttonLayout.setBackgroundDrawable(drawable);
      buttonLayout.setLayoutParams(new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT ));
    }
    button = new Button(context);
    {

      int buttonPictureWidth = 80;
      int buttonPictureHeight = 48;

      button.setBackgroundResource( R.drawable.xml_close_button );
      button.setHeight(height);
      // Keeps the 80:48 picture ratio. A 96-pixel height gives a width of 96/48*80 = 160.
      button.setWidth((int) (( height/(float)buttonPictureHeight) * buttonPictureWidth));
      button.setOnClickListener(new Button.OnClickListener() {

        @Override
        public void onClick(View v) {
          if (!isAnime) {
            hide();
          }
        }
      });
    }

    buttonLayout.addView(button);
    layout.addView(listView);
    layout.addView(buttonLayout);
    // Starts hidden and detached. show() adds it to frameLayout, and the start of the slide-in
    // makes it visible.
    layout.setVisibility(View.INVISIBLE);
    phase = PhaseNone;
    isAnime = false;
    visible=false;
  }

  /**
   * Adding a message drops any text gathered by setLastMessage, so getLastMessage() falls back to
   * the newest entry.
   */
  void add(String message, String voice) {
    listLogAdapter.addItem(message, voice);
    listLogAdapter.notifyDataSetChanged();
    lastMessage = "";
  }

  void add(String message) {
    listLogAdapter.addItem(message, null);
    listLogAdapter.notifyDataSetChanged();
    lastMessage = "";
  }

  /**
   * Appends rather than replaces, so several calls between adds build one string.
   */
  void setLastMessage(String message) {

  if(!disabledLastMessage)
    lastMessage += message;

  }

  String getLastMessage() {
    // If setLastMessage has gathered text, that text is returned. Otherwise the newest entry's
    // message is returned, which is null when the log is empty.
    if (lastMessage.length() > 0) {
      return lastMessage;
    }
    return listLogAdapter.getLastMessage();
  }

  public void clear() {
    listLogAdapter.clearItem();
    listLogAdapter.notifyDataSetChanged();
    lastMessage = "";
  }

  /**
   * Only attaches the overlay and resets the voice queue. The slide-in starts from tick() two
   * calls later, in show1(), which reads layout.getHeight() for the starting offset.
   */
  public void show() {
    visible=true;
    frameLayout.addView(layout);
    voiceList = null;
    voiceListIndex = 0;
    phase = PhaseShow;
  }



  public void show1() {
    // The slide starts one layout height above the final position and moves down over 250ms.
    // fill-after keeps the layout at its final offset.
    TranslateAnimation anime = new TranslateAnimation(0, 0, -layout.getHeight(), 0);
    anime.setDuration(250);
    anime.setFillAfter(true);
    anime.setFillEnabled(true);
    anime.setAnimationListener(new Animation.AnimationListener()
        {

          @Override
          public void onAnimationEnd(Animation arg0) {
            // Entering PhaseTick makes entries with a voice clickable (see isEnabled) and lets
            // tick() play queued clips.
            phase = PhaseTick;
            isAnime = false;
          }

          @Override
          public void onAnimationRepeat(Animation arg0) {

          }

          public void onAnimationStart(Animation arg0) {
            // Scrolls to the newest entry just as the overlay appears.
            listView.setSelection(listView.getCount());
            layout.setVisibility( View.VISIBLE );
          }
        });
    layout.setAnimation(anime);
    isAnime = true;
    listLogAdapter.notifyDataSetChanged();
    ((Avg)context).tCanvasDelta.invalidate();
  }

  public void hide() {

    // The slide-out mirrors show1(), moving up by the layout height over 250ms.
    listView.setSelection(-1);
    listView.invalidateViews();
    TranslateAnimation anime = new TranslateAnimation(0, 0, 0, -layout.getHeight());

    anime.setAnimationListener(new Animation.AnimationListener()
        {

          @Override
          public void onAnimationEnd(Animation arg0) {

            // The teardown is posted through a Handler on the current thread's looper instead of
            // running inside the animation callback. It detaches the overlay and resets TKey so
            // the next poll sees S_None and key code -1.
            Handler h = new Handler();
            h.post( new Runnable(){
                @Override
                public void run()
                {
                    layout.setVisibility( View.INVISIBLE );
                    frameLayout.removeView(layout);
                    ((Avg) context).tKey.clear();
                    ((Avg) context).tKey.clearKeyCode();
                    phase = PhaseNone;
                    isAnime = false;
                    visible=false;
                }
            });
          }

          @Override
          public void onAnimationRepeat(Animation arg0) {

          }

          public void onAnimationStart(Animation arg0) {
          }
        });
    anime.setDuration(250);
    anime.setFillAfter(true);
    anime.setFillEnabled(true);
    layout.setAnimation(anime);
    isAnime=true;
    // isAnime is set before the slide runs, so the close button cannot start a second hide.
    phase = PhaseHideWait;

    listLogAdapter.notifyDataSetChanged();
    ((Avg)context).tCanvasDelta.invalidate();//再描画する
  }

  //visibleを強制変更する
  public void setVisible( boolean vFlag )
  {
   // true shows the log and false hides it, each with the same phase steps as show() and hide().
   if(vFlag)show(); else hide();
  }
  /**
   * Returns false only in PhaseNone, so a true result means the log is open or animating.
   */
  public boolean tick() {
    boolean result = false;

    switch (phase) {
    case PhaseNone:
      {
        break;
      }
    case PhaseShow:
      {
        // The first tick after show() only advances the phase. show1() runs on the following tick,
        // after the layout has been added.
        phase = PhaseShow1;
        result = true;
        break;
      }
    case PhaseShow1:
      {
        show1();
        phase = PhaseShowWait;
        result = true;
        break;
      }
    case PhaseTick:
      {
        // Plays at most one clip per tick, and only when the voice player is idle. A list of "a"
        // and "b" plays "a" on the click, then "b" on the first tick after "a" finishes.
        if (!((Avg) context).tmediaplayer.isPlayingVoice()) {
          if (voiceList != null && voiceListIndex < voiceList.length) {
            playVoice(voiceList[voiceListIndex++]);
          }
        }
        result = true;
        break;
      }
    case PhaseHideWait:{//非表示アニメーション中
            result =true;
break;
}
    case PhaseShowWait:
    {
    //表示アニメーション中
    result=true;
    break;
    }
    // Any unknown phase also reports the log as active.
    default:
    result = true;
    break;

    }
    return result;
  }

  private void playVoice(String voicestring) {
    ((Avg) context).tmediaplayer.playVoice(voicestring);
  }

  //----------------------------------------------------------------------------
  // Logアダプタ
  //----------------------------------------------------------------------------
  private class ListLogAdapter extends BaseAdapter {

    private Context context;
    private List<Log> list;
    private Bitmap speakerimage;

    //----------------------------------------------------------------------------
    public ListLogAdapter(Context context) {
      this.context = context;
      this.list = new ArrayList<Log>();
      //ImageView用のbitmap
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inScaled = false;
      options.inPreferredConfig = Bitmap.Config.ARGB_8888;
      // The speaker icon is loaded once and scaled by pixel density / 1.5. At density 3 it is
      // drawn at twice its stored size.
      speakerimage = ((Avg) context).tStorageBeta.loadImage("speaker");
      speakerimage = TCanvas.scalingBitmap(speakerimage, TCanvas.getPixelDensity(context) / 1.5f);
    }

    //----------------------------------------------------------------------------
    @Override
    public int getCount() {
      return list.size();
    }

    //----------------------------------------------------------------------------
    @Override
    public Object getItem(int position) {
      return list.get(position);
    }

    //----------------------------------------------------------------------------
    public boolean isEnabled(int i) {
      // A row can be clicked only once the slide-in has finished and the entry has a non-empty
      // voice, so plain text rows and rows tapped during animation do nothing.
      if (phase == PhaseTick) {
        Log log = (Log) getItem(i);
        if (log.getVoice() != null && log.getVoice().length() != 0) {
          return true;
        }
      }
      return false;
    }

    //----------------------------------------------------------------------------
    @Override
    public long getItemId(int position) {
      return position;
    }

    //----------------------------------------------------------------------------
    @Override
    public View getView(int position, View view, ViewGroup parent) {

      Log log = (Log) getItem(position);

      // ViewHolderパターン
      ViewHolder holder = null;

      // Rows are built once and reused through the ViewHolder tag. Only the icon and the text are
      // reset for each position.
      if (view == null) {
        LinearLayout view_layout = new LinearLayout(context);
        view_layout.setOrientation(LinearLayout.HORIZONTAL);
        holder = new ViewHolder();


          holder.tvMessage = new ExTextView(context);
          // The text column takes the surface width minus the icon slot. The icon slot is two
          // paddings plus the speaker image width.
          holder.tvMessage.setLayoutParams(new LinearLayout.LayoutParams(((Avg) context).tScreenStatus.surfaceWidth  - ( ( padding * 2 ) + speakerimage.getWidth() ), LinearLayout.LayoutParams.WRAP_CONTENT));
          view_layout.addView(holder.tvMessage);

          FrameLayout iconlayout = new FrameLayout(context);
          view_layout.addView(iconlayout, new FrameLayout.LayoutParams(-1, -1));

          holder.ivVoice = new ImageView(context);
          holder.ivVoice.setLayoutParams(new FrameLayout.LayoutParams((padding * 2) + speakerimage.getWidth(), speakerimage.getHeight(), Gravity.CENTER_VERTICAL | Gravity.RIGHT));
          iconlayout.addView(holder.ivVoice);


        holder.tvMessage.setPadding(padding * 2, padding, 0, padding);
        holder.tvMessage.setTextSize(fontsize);
        holder.tvMessage.setTextColor(LogFontColor);

        holder.tvMessage.setTypeface(((Avg) context).typeface);
        holder.ivVoice.setScaleType(ImageView.ScaleType.FIT_END);
        holder.ivVoice.setPadding( 0, 0, padding * 2, 0 );


        view = view_layout;
        view.setTag(holder);

      } else {
        holder = (ViewHolder) view.getTag();
      }

      // 値の設定
      {

        // The speaker icon appears only when the entry has a voice and settings.voiceUse is on.
        // Otherwise the reused row's icon is cleared.
        if (log.getVoice() != null && log.getVoice().length() != 0 && ((Avg) context).settings.voiceUse)
        {
          holder.ivVoice.setImageBitmap(speakerimage);
        }
        else
        {
          holder.ivVoice.setImageBitmap(null);
        }

        holder.tvMessage.setExText(log.getMessage());
      }

      return view;
    }

    //----------------------------------------------------------------------------
    void addItem(String message, String voice) {
//"#"は新しいログ項目を開始する。それ以外は最後の項目に連結する。
      if ( message.equals( "#" ) ) {
          // The new entry starts with an empty message, so the next non-"#" message replaces that
          // empty message instead of being joined to text.
          list.add( new Log( "", voice ) );
      } else {
      // Text that arrives before any "#" goes into an implicit first entry that has no voice.
      if (list.size() == 0) {
        list.add(new Log("", null));        
      }
      int n = list.size() - 1;
      Log item = list.get(n);

      if (item.message.length() > 0) {
        item.message += message;
      } else {
        item.message = message;
      }
      // A different voice is appended after a backtick, and the check compares it against the
      // whole stored string. For example, stored "a" plus "b" gives "a`b", and adding "b" again
      // gives "a`b`b".
      if (item.voice == null) {
        item.voice = voice;
      } else if (voice != null && item.voice.equals(voice) == false) {
        item.voice += "`" + voice;
      }

      list.set(n, item);
      }
      // Holds the log at 100 entries by dropping the oldest one after each add.
      if (getCount() > 100) {
        list.remove(0);
      }
    }

    //----------------------------------------------------------------------------
    String getLastMessage() {
      // Null on an empty log, which TLog.getLastMessage passes on to its caller.
      if (list.size() > 0) {
        return list.get(list.size() - 1).message;
      } else {
        return null;
      }
    }

    //----------------------------------------------------------------------------
    public void removeItem(int position) {
      list.remove(position);
    }

    //----------------------------------------------------------------------------
    public void clearItem() {

      list.clear();
      // Clearing also turns setLastMessage back on.
      disabledLastMessage=false;
    }
  }

  private static class ViewHolder {

    public ImageView ivVoice;
    public ExTextView tvMessage;
  }

  //-----------------------------------------------------------------------------
  public class Log {

    /**
     * Changed in place by ListLogAdapter.addItem through the outer class's access to these private
     * fields.
     */
    private String message;
    private String voice;
    //-----------------------------------------------------------------------------

    public Log(String message, String voice) {
      super();
      this.message = message;
      this.voice = voice;
    }

    //-----------------------------------------------------------------------------
    public String getMessage() {
      return message;
    }

    //-----------------------------------------------------------------------------
    public String getVoice() {
      return voice;
    }
  }
  //-----------------------------------------------------------------------------
  public boolean getVisible( )
  {
   return visible;
  }

  //-----------------------------------------------------------------------------
  // ログ表示制御
  //-----------------------------------------------------------------------------
  private final AdapterView.OnItemClickListener logOnItemClickListener = new AdapterView.OnItemClickListener() {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // The backtick-joined voice field is split into a queue. The first clip plays right away,
        // and tick() plays the rest.
        Log log = (Log) ((ListView) parent).getItemAtPosition(position);
        String message = log.getMessage();
        String voice = log.getVoice();
        voiceListIndex = 0;
        if (voice != null) {
        voiceList = voice.split("`");
        if (voiceList.length > 0) {
          playVoice(voiceList[voiceListIndex++]);
        }
      }
    }
  };

}
