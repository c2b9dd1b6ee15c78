/*
 * A slide-in side menu for the game screen, built as a FrameLayout holding a ListView and added to
 * the host Avg layout. The frame is pushed left by a negative margin so only a thin strip stays on
 * screen. Touches on that strip either start a drag that pulls the menu out, or are shifted back
 * into screen coordinates and passed to Avg. A single mode field tracks hidden, dragging, opening,
 * shown and closing. Animations and layout changes must keep it in step, because touch handling,
 * canShow, isBusy and onResume all branch on it. A tapped row's id picks the action, often a
 * dialog that calls back into Avg.
 */
package jp.garrerix.tsuriotsu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//-----------------------------------------------------------------------------------------------
// ゲームメニュー
//-----------------------------------------------------------------------------------------------
public class TGameMenuBeta {
    /**
     * Captions are the visible row labels; setMenu pairs each one with a menu id when it builds
     * the list.
     */
    private static final String MenuCaptionMemoryMode= "回想メニューに戻る";
    private static final String MenuCaptionTitle	       = "タイトルに戻る";
    private static final String MenuCaptionSave	       = "セーブ";
    private static final String MenuCaptionLoad	       = "ロード";
    private static final String MenuCaptionConfig             = "環境設定";
    private static final String MenuCaptionTwitter	    = "共有";
    private static final String MenuCaptionHelp	          = "ヘルプ";
    private static final String MenuCaptionInformation       = "バージョン情報 ";
    private static final String MenuCaptionCheckVersion    = "バージョン確認";
    private static final String MenuCaptionExit	          = "ゲームを終了する";
    private static final String MenuCaptionClose	          = "メニューを閉じる";
    private static final String MenuCaptionDebug	          = "debug";
    private static final String MenuCaptionDeleteData     = "データ削除";
    private static final String MenuCaptionContent = "コンテンツ管理";

    /**
     * Prompt texts for the return-to-title confirmation; which prompt appears depends on whether
     * memory mode is on when the dialog opens.
     */
    private static final String MessageGoTitle	      = "タイトルに戻りますか";
    private static final String MessageGoMemory         = "回想メニューに戻りますか";
    private static final String MessageYes	          = "はい";
    private static final String MessageNo	          = "いいえ";

    /**
     * The ids are only compared in the switch in onItemClick, so the gaps between values have no
     * effect; an id must be unique and needs a case there to do anything.
     */
    private static final int MenuIDSave = 0;
    private static final int MenuIDLoad = 1;
    private static final int MenuIDConfig = 2;
    private static final int MenuIDTitle = 3;
    private static final int MenuIDCheckVersion = 4;
    private static final int MenuIDDeleteData = 5;
    private static final int MenuIDHelp = 6;
    private static final int MenuIDInformation = 7;
    private static final int MenuIDDebug = 8;
    private static final int MenuIDTwitter = 10;
    private static final int MenuIDClose = 11;
    private static final int MenuIDExit = 12;
    private static final int MenuIDContent = 13;

    /**
     * MenuWidth and TouchWidth are divisors. With a 1280 px canvas the menu is 320 px wide and the
     * grab strip is 320 / 8 = 40 px.
     */
    private static final int MenuHeight = 9;
    private static final int MenuWidth = 4; // 1/4
    private static final int TouchWidth = 8;// 1/8

    /**
     * Mode cycle: Hide -> Move (finger dragging) -> ShowMove (animating open) -> Show -> HideMove
     * (animating closed) -> Hide. show() goes straight from Hide to ShowMove. isBusy and isShow
     * compare mode against the raw values of ModeHide and ModeShow.
     */
    private static final int ModeHide = 0;
    private static final int ModeMove = 1;
    private static final int ModeShowMove = 2;
    private static final int ModeShow = 3;
    private static final int ModeHideMove = 4;


    /**
     * Colors are ARGB, so the high byte is alpha: the background is almost opaque and the
     * selected-row highlight is partly transparent.
     */
    private static final int SelectedColor = 0xC0C0C0C0;
    private static final int BackgroundColor = 0xF0404040;
    private static final int FontColorEnabled = Color.WHITE;
    private static final int FontColorDisabled = 0xFFA0A0A0;

    /**
     * Full slide length in milliseconds; drag releases scale it down by the distance still left to
     * travel.
     */
    private static final int AnimationTime = 200; // アニメーション時間

    /**
     * One row of the menu. enabled decides both the text color and whether onItemClick acts on a
     * tap.
     */
    class MenuItem
    {
        final int menuId;
        final boolean enabled;
        final String caption;

        private MenuItem(int id, String caption)
        {
            this.menuId = id;
            this.caption = caption;
            this.enabled = true;
        }

        private MenuItem(int id, String caption, boolean enabled)
        {
            this.menuId = id;
            this.caption = caption;
            this.enabled = enabled;
        }
    }

    /**
     * Rebuilt from scratch by setMenu each time the menu opens, so its contents follow the current
     * game phase; the adapter reads it directly.
     */
    private List<MenuItem> items = new ArrayList<>();

    private Avg avg;
    private final int menuWidth;
    private final int menuHeight;
    private final int fontSize;
    private FrameLayout frameLayout;
    private FrameLayout.LayoutParams layoutParams;
    /**
     * lastX is the current drag offset in screen x, clamped by getX to 0..menuWidth. It is also
     * the start point of the next translate animation.
     */
    private float lastX;
    /**
     * lastX2 holds the offset from one move event earlier. On release it is compared with the
     * final x to decide whether the finger was last moving right (open) or left (close).
     */
    private float lastX2;
    /**
     * Row index under the finger, or -1 for none. It matches ListView.INVALID_POSITION, which
     * pointToPosition returns off the rows.
     */
    private int selectedItem;
    private int mode;
    private final ListView listView;
    private final ListAdapter listAdapter;


    /**
     * The context must be the Avg activity, and its tCanvasDelta must already have its size,
     * because every dimension here is derived from the canvas.
     */
    public TGameMenuBeta(Context avg)
    {
        this.avg = (Avg)avg;
        int cw = this.avg.tCanvasDelta.getWidth();
        int ch = this.avg.tCanvasDelta.getHeight();

        // Sizes derive from the canvas. For example, cw = 1280 gives menuWidth 320 and fontSize
        // 1280 / 48 = 26 px.
        this.menuWidth = cw / MenuWidth;
        // Row height scales settings.newMenuHeight from a 320-unit-high reference. With ch = 720
        // and newMenuHeight = 32 it is 720 / 320 * 32 + 1 = 73 px.
        this.menuHeight = (int)((float)ch / 320 * this.avg.settings.newMenuHeight + 1);
        this.fontSize = cw / 48;

        frameLayout = new FrameLayout(avg);
        // The frame is wider than the list by the grab strip. The left margin of -menuWidth puts
        // the list off screen and leaves only that strip inside the screen.
        layoutParams = new FrameLayout.LayoutParams(this.menuWidth + this.menuWidth/ TouchWidth, ViewGroup.LayoutParams.MATCH_PARENT);
        layoutParams.gravity = Gravity.TOP + Gravity.LEFT;
        layoutParams.setMargins(-this.menuWidth, 0, 0, 0);
        frameLayout.setLayoutParams(layoutParams);
        frameLayout.setOnTouchListener(onTouchListener);
        this.avg.frameLayout.addView(frameLayout);

        listAdapter = new ListAdapter();
        listView = new ListView(avg);
        listView.setLayoutParams(new AbsListView.LayoutParams(this.menuWidth, ViewGroup.LayoutParams.MATCH_PARENT));
        listView.setAdapter(listAdapter);
        listView.setOnTouchListener(listViewOnTouchListener);
        listView.setBackgroundColor(Color.TRANSPARENT);
        listView.setCacheColorHint(Color.TRANSPARENT);
        listView.setFadingEdgeLength(0);

        // A transparent selector turns off the ListView's own pressed highlight; the adapter
        // paints selection from selectedItem instead.
        listView.setSelector(new PaintDrawable(Color.TRANSPARENT));
        listView.setScrollbarFadingEnabled(false);
        listAdapter.notifyDataSetChanged();
        frameLayout.addView(listView);

        this.mode = ModeHide;
    }

    /**
     * Three layouts: the title screen gets data deletion, a phase with the game menu disabled gets
     * only help, info, exit and close, and every other phase gets the full menu. Resetting
     * selectedItem and notifying the adapter makes the list redraw with no row highlighted.
     */
    public void setMenu() {
        items.clear();

        int phase = avg.getPhase();
        if (phase == TStatus.PTitleTick) {
            items.add(new MenuItem(MenuIDDeleteData, MenuCaptionDeleteData, true));
            items.add(new MenuItem(MenuIDConfig, MenuCaptionConfig));
            items.add(new MenuItem(MenuIDTwitter, MenuCaptionTwitter));
            items.add(new MenuItem(MenuIDHelp, MenuCaptionHelp));
            items.add(new MenuItem(MenuIDInformation, MenuCaptionInformation));
            items.add(new MenuItem(MenuIDExit, MenuCaptionExit));
            items.add(new MenuItem(MenuIDClose, MenuCaptionClose));
            if (avg.debugFlag) {
                items.add(new MenuItem(MenuIDDebug, MenuCaptionDebug));
            }
        } else if (!avg.isGameMenuEnabled()) {
            items.add(new MenuItem(MenuIDHelp, MenuCaptionHelp));
            items.add(new MenuItem(MenuIDInformation, MenuCaptionInformation));
            items.add(new MenuItem(MenuIDExit, MenuCaptionExit));
            items.add(new MenuItem(MenuIDClose, MenuCaptionClose));
        } else {
            // Saving is offered only in phases where the game is waiting on the player: script,
            // select, the two map phases, or any wait phase from PWaitStart to PWaitLast
            // inclusive.
            boolean saveEnabled = phase == TStatus.PScriptTick
                    || phase == TStatus.PSelectTick
                    || phase == TStatus.PClickableMapTick
                    || phase == TStatus.PGeneralMapTick
                    || ((phase >= TStatus.PWaitStart) && (phase <= TStatus.PWaitLast));
            boolean loadEnabled;
            String returnCaption;

            // In memory mode both save and load are greyed out, and the return row goes back to
            // the memory menu instead of the title.
            if (avg.isMemorymodeFlag()) { // 回想モードならば
                loadEnabled = saveEnabled = false;
                returnCaption = MenuCaptionMemoryMode;
            } else {
                loadEnabled = true;
                returnCaption = MenuCaptionTitle;
            }

            // getSaveDisabled overrides both flags regardless of phase or memory mode.
            if(avg.getSaveDisabled()){
                loadEnabled = saveEnabled = false;
            }

            items.add(new MenuItem(MenuIDSave, MenuCaptionSave,saveEnabled));
            items.add(new MenuItem(MenuIDLoad, MenuCaptionLoad,loadEnabled));
            items.add(new MenuItem(MenuIDConfig, MenuCaptionConfig));
            items.add(new MenuItem(MenuIDTwitter, MenuCaptionTwitter));
            items.add(new MenuItem(MenuIDTitle, returnCaption));
            items.add(new MenuItem(MenuIDHelp, MenuCaptionHelp));
            items.add(new MenuItem(MenuIDInformation, MenuCaptionInformation));
            items.add(new MenuItem(MenuIDExit, MenuCaptionExit));
            items.add(new MenuItem(MenuIDClose, MenuCaptionClose));
            if (avg.debugFlag) {
                items.add(new MenuItem(MenuIDDebug, MenuCaptionDebug));
            }
        }

        this.selectedItem = -1;
        listView.setBackgroundColor(BackgroundColor);
        listAdapter.notifyDataSetChanged();
    }

    //----------------------------------
// タッチイベント処理
//----------------------------------
    protected final View.OnTouchListener listViewOnTouchListener = new View.OnTouchListener() {
        // Works only while the menu is fully shown. It tracks a press so that a tap fires only if
        // it goes up on the same row it went down on.
        public boolean onTouch(View v, MotionEvent event) {
            if (mode != ModeShow)	{
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Highlights the pressed row straight away. A press between or below rows
                    // gives -1 and nothing is drawn.
                    selectedItem = listView.pointToPosition((int)event.getX(), (int)event.getY());
                    if	(selectedItem != -1) {
                        listAdapter.notifyDataSetChanged();
                    }
                    break;

                case MotionEvent.ACTION_MOVE:
                    if (selectedItem != -1) {
                        int newSelectedItem = listView.pointToPosition((int) event.getX(), (int) event.getY());
                        // Sliding off the pressed row cancels the press, so a later release on
                        // another row does nothing.
                        if (selectedItem != newSelectedItem) {
                            onItemCanceled();
                        }
                    }
                    break;

                case MotionEvent.ACTION_UP:
                    if	(selectedItem != -1) {
                        int newSelectedItem = listView.pointToPosition((int) event.getX(), (int) event.getY());
                        if (selectedItem == newSelectedItem) {
                            onItemClick(selectedItem);
                        }
                        // The highlight is cleared after every release, whether or not the tap
                        // fired.
                        onItemCanceled();
                    }
                    break;
            }

            // Returning false leaves the event to the ListView as well, so the list still scrolls
            // while this listener watches for taps.
            return false;
        }
    };

    /**
     * Handles touches on the outer frame. When hidden it can start a drag, while dragging it moves
     * the frame, and in every other case it forwards the event to Avg.
     */
    protected final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        public boolean onTouch(View v, MotionEvent event) {
            if (mode == ModeHide) {
                // Any touch inside the frame counts, since the frame is exactly menuWidth plus the
                // strip wide. It only starts a drag when canShow allows the menu.
                if (canShow() && event.getX() < menuWidth + menuWidth / TouchWidth) {
                    // Under gesture navigation a drag is started only when
                    // settings.navigationBarHide is on; otherwise the touch just falls through to
                    // Avg.
                    if((!avg.tGameMenuBeta.isGestureNavigation())||(avg.settings.navigationBarHide)) {
                        setMenu();

                        // Frame x minus menuWidth is the finger's screen x, because the frame sits
                        // menuWidth to the left. Both history values start there so the first
                        // release compares like with like. The starting event still falls through
                        // to Avg below.
                        lastX = lastX2 = event.getX() - menuWidth;
                        mode = ModeMove;

                        avg.showNavigationBar();
                    }
                }
            } else if (mode == ModeMove) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                    {
                        // A zero-length translate with fill-after snaps the frame to the finger at
                        // once. The frame's laid-out position does not change, only where it is
                        // drawn.
                        float x = getX(event);
                        AnimationSet set = new AnimationSet(true);
                        set.setFillAfter(true);
                        set.setFillEnabled(true);
                        set.setDuration(0);
                        set.addAnimation(new TranslateAnimation(lastX, x, 0, 0));
                        frameLayout.startAnimation(set);
                        lastX2 = lastX;
                        lastX = x;
                    }
                    break;

                    case MotionEvent.ACTION_UP:
                        float x = getX(event);
                        // If the last move went right, or not at all, the menu finishes opening;
                        // otherwise it closes.
                        if (lastX2 <= x) {
                            AnimationSet set = new AnimationSet(true);
                            set.setAnimationListener(new TAnimationListener() {
                                public void onAnimationEnd(Animation animation) {
                                    setShowPosition();

                                    mode = ModeShow;
                                }
                            });
                            set.setFillAfter(true);
                            set.setFillEnabled(true);
                            // The open time covers only the distance left. With menuWidth 320 and
                            // x 240 it takes (320 - 240) * 200 / 320 = 50 ms.
                            set.setDuration((int)(menuWidth - x) * AnimationTime / menuWidth);
                            // The open animation runs from the current offset to a full menuWidth.
                            // Its end listener then fixes the layout to match, so the list's touch
                            // targets sit where it is drawn.
                            set.addAnimation(new TranslateAnimation(lastX, menuWidth, 0, 0));
                            frameLayout.startAnimation(set);
                            mode = ModeShowMove;
                        } else {
                            AnimationSet set = new AnimationSet(true);
                            set.setAnimationListener(new TAnimationListener() {
                                public void onAnimationEnd(Animation animation) {
                                    mode = ModeHide;
                                }
                            });
                            set.setFillAfter(true);
                            set.setFillEnabled(true);
                            // The close time is proportional to the distance back to zero; for x =
                            // 80 of 320 it takes 80 * 200 / 320 = 50 ms.
                            set.setDuration((int)(x) * AnimationTime / menuWidth);
                            set.addAnimation(new TranslateAnimation(lastX, 0, 0, 0));
                            frameLayout.startAnimation(set);
                            mode = ModeHideMove;
                            avg.hideNavigationBar();
                        }
                        break;
                }
                // While dragging, every event is consumed here and none reaches Avg.
                return true;
            }
            // タッチ位置をメニューの位置分ずらして本体に渡す
            float x = event.getX();
            float y = event.getY();
            // Shifts x by the left margin (-menuWidth when hidden, 0 when shown) to give screen
            // coordinates. For example, frame x 340 with menuWidth 320 reaches Avg as 20.
            event.setLocation(x + layoutParams.leftMargin, y);
            return avg.onTouchEvent(event);
        }

        // Turns frame x into a screen-space drag offset clamped to 0..menuWidth. Frame x 100 gives
        // 0, and frame x 700 with menuWidth 320 gives 320.
        private float getX(MotionEvent event) {
            float x = menuWidth;
            float ox = event.getX() - x;
            if (ox < 0) {
                ox = 0;
            } else if (ox > x) {
                ox = x;
            }
            return ox;
        }
    };

    /**
     * Opens the menu from code without a drag. It rebuilds the items and slides the frame a full
     * menuWidth over AnimationTime.
     */
    public void show()
    {
        setMenu();
        AnimationSet set = new AnimationSet(true);
        set.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                // The layout change and the switch to ModeShow are posted to the Handler of the
                // calling thread rather than done inside the end callback. Until they run, mode
                // stays ModeShowMove and taps on the list are ignored.
                new Handler().post(new Runnable() {
                    public void run() {
                        setShowPosition();
                        mode = ModeShow;
                    }
                });
            }
        });
        set.setFillAfter(true);
        set.setFillEnabled(true);
        set.setDuration(AnimationTime);
        set.addAnimation(new TranslateAnimation(0, menuWidth, 0, 0));
        frameLayout.startAnimation(set);

        // Set at once, so isBusy is true and canShow is false for the whole animation.
        mode = ModeShowMove;
        avg.showNavigationBar();
    }

    /**
     * Returns true only if it started closing from the fully shown state. In any other mode it
     * does nothing, so a caller can use the result to know whether the menu consumed the request.
     */
    public boolean hide()
    {
        if (mode == ModeShow) {
            AnimationSet set = new AnimationSet(true);
            set.setAnimationListener(new TAnimationListener() {
                public void onAnimationEnd(Animation animation) {
                    mode = ModeHide;
                }
            });
            // Moves the layout back to the hidden margin first, while a translate keeps the frame
            // drawn in place. The closing animation from menuWidth to 0 then starts from where the
            // menu is visibly sitting.
            setHidePosition();
            set.setFillAfter(true);
            set.setFillEnabled(true);
            set.setDuration(AnimationTime);
            set.addAnimation(new TranslateAnimation(menuWidth, 0, 0, 0));
            frameLayout.startAnimation(set);

            mode = ModeHideMove;
            avg.hideNavigationBar();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Makes the shown state real in the layout: margin 0 puts the list's hit area on screen. The
     * zero translate replaces the filled-after animation offset, so the frame is not shifted a
     * second time.
     */
    private void setShowPosition()
    {
        layoutParams.setMargins(0, 0, 0, 0);
        frameLayout.setLayoutParams(layoutParams);

        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, 0);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setDuration(0);
        frameLayout.startAnimation(animation);
    }

    /**
     * Returns the frame to the hidden margin but draws it translated by menuWidth, so nothing
     * visibly moves until the next animation takes over.
     */
    private void setHidePosition() {
        layoutParams.setMargins(-menuWidth, 0, 0, 0);
        frameLayout.setLayoutParams(layoutParams);

        TranslateAnimation animation = new TranslateAnimation(0, menuWidth, 0, 0);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setDuration(0);
        frameLayout.startAnimation(animation);
    }

    /**
     * The menu may appear only when it is not already active and the phase is the title or has the
     * game menu enabled. Every other overlay (log, config, save/load, BGM and CG modes, title menu
     * on the title, HTTP, movie) must be absent or idle. A null component counts as idle.
     */
    public boolean canShow() {
        int phase = avg.getPhase();
        return !isBusy() &&
                ((phase == TStatus.PTitleTick) || (avg.isGameMenuEnabled())) &&
                (avg.tlog == null || !avg.tlog.getVisible()) &&
                (avg.tconfig == null || !avg.tconfig.getVisible()) &&
                (avg.tSaveLoad == null || !avg.tSaveLoad.getVisible()) &&
                (avg.tbgmmode == null || !avg.tbgmmode.isBusy()) &&
                (avg.tcgmode == null || !avg.tcgmode.isBusy()) &&
                (phase != TStatus.PTitleTick || (avg.ttitlemenu == null || !avg.ttitlemenu.isBusy())) &&
                (avg.tHttp == null || !avg.tHttp.isBusy()) &&
                (avg.tmovie == null || !avg.tmovie.isPlaying());
    }


    /**
     * The adapter is notified before anything else so the highlight updates even for a disabled
     * row. Disabled rows stop there.
     */
    protected void onItemClick(int index) {
        listAdapter.notifyDataSetChanged();
        if (items.get(index).enabled) {
            // The menu starts closing before the action runs, so any dialog or screen opens on top
            // of a closing menu.
            hide();
            switch (items.get(index).menuId) {
                case MenuIDDeleteData:    deleteFiles(); break;
                case MenuIDClose:  break;
                case MenuIDSave:  avg.tSaveLoad.showSave(avg.getPhase()); break;
                case MenuIDLoad:  avg.tSaveLoad.showLoad(avg.getPhase()); break;
                case MenuIDConfig: avg.tconfig.show(); break;
                case MenuIDTitle:  showReturnTitleDialog(); break;
                case MenuIDTwitter:
                {
                    // Shares a fresh screenshot together with hashtag and link text taken from
                    // resources.
                    File back = avg.tCanvasDelta.makeScreenShot2();

                    // FileProvider needs a provider declared under this exact authority whose
                    // paths include the screenshot file. getUriForFile throws if there is none.
                    String fileProvider = "jp.garrerix.tsuriotsu.fileprovider";
                    Uri contentUri = FileProvider.getUriForFile(avg,fileProvider,back);
                    Intent intent = new Intent(Intent.ACTION_SEND)
                            .setType("*/*")
                            .putExtra(Intent.EXTRA_TEXT, avg.getResources().getString(R.string.hash_tag_apl)+ " " + avg.getResources().getString(R.string.app_link))
                            .putExtra(Intent.EXTRA_STREAM, contentUri)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    avg.startActivity(intent);
                }
                break;
                case MenuIDHelp: {
                    // ヘルプウェブページ開く
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(avg.settings.helpURL));
                    // NEW_TASK lets the browser launch in its own task from the Avg context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    avg.startActivity(intent);
                }
                break;
                case MenuIDInformation:  showInfomationDialog(); break;
                case MenuIDExit: {
                    AlertDialog.Builder builder = new AlertDialog.Builder(avg);
                    builder.setMessage("ゲームを終了しますか");
                    builder.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // avgFinish is called only after the player confirms; the negative
                            // button and cancelling just close the dialog.
                            avg.avgFinish();
                        }
                    });
                    builder.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    });
                    builder.setCancelable(true);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                break;
                case MenuIDDebug:  avg.tDebug.show(); break;
                case MenuIDContent:
                {
                     AlertDialog dialog = new AlertDialog.Builder(avg)
                            .setMessage("コンテンツ管理(制作中)")
                            .setPositiveButton("close", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setCancelable(true)
                            .create();
                    dialog.show();

                }
                break;
            }
        }
    }

    protected void onItemCanceled()
    {
        selectedItem = -1;
        listAdapter.notifyDataSetChanged();
    }

    /**
     * Adapts the items list to the ListView. Positions double as ids, and selectedItem drives
     * which row is highlighted.
     */
    protected class ListAdapter extends BaseAdapter {
        public int getCount() {
            return items.size();
        }

        public MenuItem getItem(int index) {
            return items.get(index);
        }

        public long getItemId(int index) {
            return index;
        }

        /**
         * Rows are recycled: a new row builds its TextView once and keeps it in a ViewHolder tag,
         * and a reused row only rebinds text, height and colors.
         */
        public View getView(int index, View view, ViewGroup parent) {
            ViewHolder holder;
            if (view == null) {
                holder = new ViewHolder();
                FrameLayout frameLayout = new FrameLayout(avg);
                view = frameLayout;
                view.setTag(holder);

                holder.caption = new TextView(avg);
                holder.caption.setHeight(menuHeight);
                holder.caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
                holder.caption.setShadowLayer(1, 2, 2, Color.BLACK);
                holder.caption.setGravity(Gravity.CENTER);

                // Padding is a tenth of the row height, so it is 7 px for a 73 px row.
                int padding = menuHeight / 10;
                holder.caption.setPadding(padding, padding, padding, padding);
                frameLayout.addView(holder.caption);

            } else {
                holder = (ViewHolder) view.getTag();
            }

            MenuItem menuItem = getItem(index);

            holder.caption.setText(menuItem.caption);
            // The height is set again on rebind so that a recycled view always has the current row
            // height.
            holder.caption.setHeight(menuHeight);
            holder.caption.setTextColor(menuItem.enabled ? FontColorEnabled : FontColorDisabled);
            // A disabled row never shows the highlight, even while pressed.
            holder.caption.setBackgroundColor(menuItem.enabled && (index == selectedItem) ? SelectedColor : Color.TRANSPARENT);
            return view;
        }
    }

    class ViewHolder {
        TextView caption;
    }

    /**
     * No-op listener so the anonymous subclasses above override only onAnimationEnd.
     */
    class TAnimationListener implements Animation.AnimationListener {
        public void onAnimationStart(Animation animation) {
        }

        public void onAnimationRepeat(Animation animation) {
        }

        public void onAnimationEnd(Animation animation) {
        }
    }

    /**
     * ナビゲーションバーの操作モードを表す定数値
     */
    public static int NAV_BAR_MODE_3BUTTON = 0; // 3ボタンモード(collapse)
    public static int NAV_BAR_MODE_2BUTTON = 1; // 2ボタンモード(minline)
    public static int NAV_BAR_MODE_GESTURAL = 2; // ジェスチャー・ナビゲーション

    /**
     * ナビゲーションバーの操作モードを取得する処理<br>
     * システムリソース "config_navBarInteractionMode" から取得する<br>
     *
     * @return 0:3ボタン(デフォルト値),1:2ボタン,2:ジェスチャー
     */

    public int getNavBarInteractionMode() {
        // Defaults to 3-button. Before Android Q, or if the system integer cannot be read, that
        // default is returned.
        int mode = NAV_BAR_MODE_3BUTTON;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            try {
            Resources resources = avg.getResources();
             // getIdentifier returns 0 when the resource is absent. getInteger then throws, the
             // catch swallows it, and mode keeps the default.
             int resourceId = resources.getIdentifier("config_navBarInteractionMode", "integer", "android");
             mode = resources.getInteger(resourceId);
            } catch (Exception ne) {
            }
        }
        return mode;
    }

    /**
     * Used by the frame touch listener to decide whether a left-edge drag may open the menu.
     */
    public boolean isGestureNavigation(){
        return getNavBarInteractionMode() == NAV_BAR_MODE_GESTURAL;
    }

    /**
     * True in every mode except hidden, including while fully shown; canShow uses this to refuse a
     * second open.
     */
    public boolean isBusy() {
        return mode != 0;

    }
    /**
     * True only in the fully shown, settled state, not while opening or closing.
     */
    public boolean isShow(){
        boolean busy = mode == 3;
        return busy;
    }


    /**
     * Settles any transition that was in progress, so mode never stays stuck in a moving state
     * when the activity resumes.
     */
    public	void onResume() {
        switch(mode) {
            case ModeHide:
            case ModeShow:
                break;
            // An open in progress is completed as shown, and the navigation bar is shown to match.
            case ModeShowMove:
                setShowPosition();
                mode = ModeShow;
                avg.showNavigationBar();
                break;
            // A drag or a close in progress both end hidden, and the navigation bar is hidden to
            // match.
            case ModeHideMove:
            case ModeMove:
                setHidePosition();
                mode = ModeHide;
                avg.hideNavigationBar();
                break;
        }
    }

    /**
     * The dialog body is the app's information string, with the package versionName appended when
     * it can be read. Web URLs in the text become tappable, and a ScrollView keeps long text
     * reachable.
     */
    private void showInfomationDialog() {
        String title = avg.getString(R.string.app_name);
        TextView tv = new TextView(avg);
        tv.setAutoLinkMask(Linkify.WEB_URLS);
        String msg = avg.getString(avg.getInfomationMessage());
        try {
            PackageInfo packageInfo = avg.getPackageManager().getPackageInfo(avg.getPackageName(), 0);
            msg += "\navg version " + packageInfo.versionName;
        }
        catch(PackageManager.NameNotFoundException e) {}

        tv.setText(msg);
        tv.setGravity(Gravity.CENTER);
        ScrollView scrollview = new ScrollView(avg);
        scrollview.addView(tv);
        AlertDialog.Builder bld = new AlertDialog.Builder(avg);
        bld.setIcon(R.mipmap.ic_launcher);
        bld.setTitle(title);
        bld.setView(scrollview);
        bld.setPositiveButton(R.string.infomation_dialog_close, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });
        bld.setCancelable(true);
        bld.create().show();
    }

    /**
     * The confirmation text depends on memory mode. Confirming resets the script, reloads the
     * "title" script and returns to the script phase with a one-second fade.
     */
    private void showReturnTitleDialog() {
        AlertDialog.Builder bld = new AlertDialog.Builder(avg);
        if(!avg.isMemorymodeFlag()) {
            bld.setMessage(MessageGoTitle);
        } else {
            bld.setMessage(MessageGoMemory);
        }
        bld.setPositiveButton(MessageYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The memory-mode flag is read before cleanScript and written back after it, so it
                // keeps its value whatever cleanScript does to the game state.
                boolean memorymode = avg.isMemorymodeFlag();
                avg.cleanScript();
                avg.setMemorymodeFlag(memorymode);
                avg.tScript.loadScript("title");
                avg.setPhase(TStatus.PScriptTick);
                avg.tCanvasDelta.setWipe("fade", 1000);
            }
        });
        bld.setNegativeButton(MessageNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
        bld.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
            }
        });
        bld.setCancelable(true);
        bld.create().show();
    }

    /**
     * Two-level confirmation for deleting data: scenario data or all save data. The phase is set
     * to -1 while the dialogs are open. Every cancel, back or negative choice restores PTitleTick,
     * and a completed deletion ends the app.
     */
    private void deleteFiles(){

        AlertDialog.Builder build = new AlertDialog.Builder(avg);
        build.setMessage("削除するデータを選んでください");
        build.setPositiveButton("シナリオデータ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AlertDialog.Builder builder = new AlertDialog.Builder(avg);
                builder.setMessage("シナリオデータを削除します\n(セーブデータは削除されません)\nよろしいですか？");
                builder.setPositiveButton("実行", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Scenario deletion keeps save data. After it, the only way out of the
                        // notice, by button or by cancelling, is avgFinish.
                        avg.tDownloadFilesBeta.deleteFiles();
                        AlertDialog.Builder build = new AlertDialog.Builder(avg);
                        build.setMessage("削除しました\n\nアプリを終了します");
                        build.setPositiveButton("終了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                avg.avgFinish();
                            }
                        });
                        build.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                avg.avgFinish();
                            }
                        });
                        build.setCancelable(true);
                        build.create().show();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // A cancel here must restore the title phase, because the outer dialog
                        // left it at -1.
                        avg.setPhase(TStatus.PTitleTick);
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        avg.setPhase(TStatus.PTitleTick);
                    }
                });
                builder.setCancelable(true);
                builder.create().show();
            }
        });
        build.setNeutralButton("セーブデータ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                AlertDialog.Builder builder = new AlertDialog.Builder(avg);
                builder.setMessage("全てのセーブデータを削除します\nよろしいですか？");
                builder.setPositiveButton("実行", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Save data is removed and notSaveFinish is set before the app exits; both
                        // the button and the cancel path of the notice call avgFinish.
                        avg.tStorageBeta.rmSaveDir();
                        avg.notSaveFinish = true;
                        AlertDialog.Builder build = new AlertDialog.Builder(avg);
                        build.setMessage("削除しました\n\nアプリを終了します");
                        build.setPositiveButton("終了", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                avg.avgFinish();
                            }
                        });
                        build.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            public void onCancel(DialogInterface dialog) {
                                avg.avgFinish();
                            }
                        });
                        build.setCancelable(true);
                        build.create().show();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        avg.setPhase(TStatus.PTitleTick);
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        avg.setPhase(TStatus.PTitleTick);
                    }
                });
                builder.setCancelable(true);
                builder.create().show();
            }
        });
        build.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                avg.setPhase(TStatus.PTitleTick);
            }
        });
        build.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                avg.setPhase(TStatus.PTitleTick);
            }
        });
        build.setCancelable(true);
        build.create().show();
        // Set after show() returns; the phase stays -1 until one of the dialog paths sets it back
        // or the app finishes.
        avg.setPhase(-1);
    }
}
