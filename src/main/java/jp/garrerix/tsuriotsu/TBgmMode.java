/*
 * Shows a slide-in overlay that lists background music tracks read from the "listbgm" text, and
 * plays the tapped track through the app's media player. The caller adds the overlay with show()
 * and then calls tick() every frame. tick() advances a phase value that starts the slide-in
 * animation, starts the chosen file and removes the overlay once the slide-out has ended. The
 * click and animation listeners only set phase, isAnime and loadFilename, so the real work happens
 * on the next tick. While an HTTP transfer is running, a close request cancels it and shows a
 * spinner until tick() sees the transfer idle.
 */
package jp.garrerix.tsuriotsu;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TBgmMode {
    /**
     * Semi-transparent black (alpha 0xc0) behind the list, so the screen beneath stays faintly
     * visible.
     */
    private static final int BgmModeBackgroundColor = 0xc0000000;
    private static final int BgmModeSelectCursorColor = 0x80808080;
    private static final int FontSize = 20;

    /**
     * show() sets PhaseShow, tick() turns it into PhaseShowWait via show2(), and the slide-in end
     * sets PhaseTick as the idle state. A click sets PhasePlay, hide() sets PhaseHide, and the
     * slide-out end sets PhaseFinish. A value of -1 means the overlay is not attached.
     */
    private static final int PhaseShow = 0;
    private static final int PhaseShowWait = 1;
    private static final int PhaseTick = 2;
    private static final int PhasePlay = 3;
    private static final int PhaseHide = 4;
    private static final int PhaseFinish = 5;

    private TScreenStatus tScreenStatus;
    private boolean isAnime;
    private ListAdapter listAdapter;
    private ListView listView;
    private int phase;
    /**
     * Holds the asset path of the tapped track between the click and the next tick; it is cleared
     * when the slide-in starts.
     */
    private String loadFilename;

    /**
     * Non-null only while the "disconnecting" spinner is up; tick() treats it as a separate
     * waiting mode.
     */
    private ProgressDialog progressDialog;
    private int fontSize;
    private Button button;
    private FrameLayout frameLayout;
    private LinearLayout layout;
    private Context context;

    private final AdapterView.OnItemClickListener logOnItemClickListener = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            // Taps during either slide animation are ignored, matching the adapter's isEnabled().
            if (isAnime) {
                return;
            }

            final ListView listView = (ListView)parent;
            Status status = (Status)listView.getItemAtPosition(position);
            // For example, the entry "data:title01,Opening" gives file "title01" and the path
            // "bgm/title01.snd".
            loadFilename = "bgm/" + status.getFile() + ".snd";
            phase = PhasePlay;
        }
    };
    private final AdapterView.OnItemLongClickListener logOnItemLongClickListener =
            new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning true consumes the long press, so it does nothing and does not also count
            // as a tap.
            return true;
        }
    };

    TBgmMode(Context context, FrameLayout fl, TScreenStatus screenStatus)
    {
        this.context = context;
        frameLayout = fl;
        tScreenStatus = screenStatus;
        // Default font size scales with magnification over density; magnification 2 and density 2
        // give 30. A "fontsize" entry in listbgm replaces it.
        fontSize = (int) (tScreenStatus.magnification * 30.0f / tScreenStatus.density);
        int buttonHeight = 48;
        // The close button is 48 px tall below density 2. From density 2 up it is 32 scaled by
        // density, so density 3 gives 96.
        if (TCanvas.getPixelDensity(context) >= 2.0f) {
            buttonHeight = (int) (32 * TCanvas.getPixelDensity(context));
        }

        layout = new LinearLayout(context);
        // The overlay covers exactly the game surface, offset by the surface's left and top
        // margins inside the frame.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, screenStatus.surfaceHeight, Gravity.TOP | Gravity.LEFT);
        lp.leftMargin = screenStatus.left;
        lp.topMargin = screenStatus.top;
        layout.setLayoutParams(lp);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(BgmModeBackgroundColor);

        LinearLayout l2 = new LinearLayout(context);
        l2.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER);
        l2.setBackgroundDrawable((BitmapDrawable) context.getResources().getDrawable(R.drawable.close_back));
        l2.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        StateListDrawable stateListDrawable = new StateListDrawable();
        GradientDrawable selectedColor = new GradientDrawable();
        selectedColor.setShape(GradientDrawable.RECTANGLE);
        selectedColor.setColor(BgmModeSelectCursorColor);
        // Only the pressed state gets the grey cursor; other states draw no selector.
        stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, selectedColor);

        listAdapter = new ListAdapter(context);
        listView = new ListView(context);
        // The list takes the surface height minus the button row; a height of 1280 with a 96 px
        // button leaves 1184.
        listView.setLayoutParams(new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight - buttonHeight, Gravity.CENTER_HORIZONTAL | Gravity.CENTER));
        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        listView.setOnItemClickListener(logOnItemClickListener);
        listView.setOnItemLongClickListener(logOnItemLongClickListener);
        listView.setCacheColorHint(0);
        listView.setSelector(stateListDrawable);

        button = new Button(context);
        button.setBackgroundResource(R.drawable.xml_close_button);
        button.setHeight(buttonHeight);
        // Width keeps an 80:48 ratio to the height, so 96 gives 160.
        button.setWidth((int)(buttonHeight / 48.0f * 80.0f));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same decision as the back key in tick(): cancel a running transfer and wait,
                // otherwise slide out unless an animation is already running.
                if ( ((Avg)context).tHttp.isBusy()) {                                        //通信中？
                    ((Avg)context).tHttp.cancel(false);
                    showWaitProgress();
                } else {
                    if ( !isAnime) {
                        hide();
                    }
                }
            }
        });
        l2.addView(button);

        layout.addView(listView);
        layout.addView(l2);

        // Empty lines and lines starting with ';' are skipped. Every other line is split at its
        // first ':' into a command and a trimmed parameter.
        List<String> list = ((Avg)context).tStorageBeta.loadText("listbgm");
        for (String s : list) {
            if (s.isEmpty() || s.charAt(0) == ';') {                            //コメント？
                continue;
            }
            int n = s.indexOf(':');
            String cmd = s.substring(0, n);
            String param = s.substring(n + 1).trim();
            if ("fontsize".equals(cmd)) {
                // Rows read fontSize only when they are first built, so a fontsize line applies to
                // all rows wherever it appears in the file.
                fontSize = Integer.parseInt(param);
            } else if ("data".equals(cmd)) {
                int m = param.indexOf(',');
                // The text before the first comma is the file name and the rest is the caption. A
                // literal backslash-n pair in the caption becomes a real line break.
                listAdapter.addItem(param.substring(0,m), param.substring(m+1).replaceAll("\\\\n", "\n"));
            }
        }

        // The overlay stays invisible until the slide-in animation starts. Phase -1 keeps isBusy()
        // false until show() is called.
        layout.setVisibility(View.INVISIBLE);
        isAnime = false;
        phase = -1;
    }

    public void show() {
        // Starting the animation is deferred to tick(), after the layout has been added. show2()
        // relies on layout.getHeight(), which is only non-zero once the view has been measured.
        frameLayout.addView(layout);
        hideWaitProgress();
        phase = PhaseShow;
    }

    private void show2() {
        // Starts one full layout height above its final spot and slides down into place over 250
        // ms.
        TranslateAnimation animation = new TranslateAnimation(0, 0, -layout.getHeight(), 0);
        animation.setDuration(250);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                loadFilename = null;
                layout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                isAnime = false;
                phase = PhaseTick;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        layout.setAnimation(animation);
        isAnime = true;
        phase = PhaseShowWait;
        // The refresh makes rows show as disabled while isAnime is true.
        listAdapter.notifyDataSetChanged();
        ((Avg)context).tCanvasDelta.invalidate();
    }

    public void hide() {
        // Clears the selection so no highlighted row slides away with the panel.
        listView.setSelection(-1);
        listView.invalidateViews();
        // Moves the panel up by its own height until it leaves the top of the surface.
        TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -layout.getHeight());
        animation.setDuration(250);
        animation.setFillAfter(true);
        animation.setFillEnabled(true);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The view stays attached here; the next tick() sees PhaseFinish and removes it.
                layout.setVisibility(View.INVISIBLE);
                isAnime = false;
                phase = PhaseFinish;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        layout.setAnimation(animation);
        isAnime = true;
        phase = PhaseHide;
        listAdapter.notifyDataSetChanged();
        ((Avg)context).tCanvasDelta.invalidate();
    }

    public boolean getVisibility() {
        // True from the start of the slide-in until the end of the slide-out.
        return layout.getVisibility() == View.VISIBLE;
    }

    /**
     * Returns true while the overlay keeps the frame. It returns false while waiting for a
     * cancelled transfer to stop, and on the tick that detaches the overlay.
     */
    public boolean tick(TKey key) {
        if (progressDialog!=null) {
            if ( !((Avg)context).tHttp.isBusy()) {
                ((Avg)context).tHttp.clearErrorStatus();
                // If an animation is still running, the spinner stays up and the check repeats on
                // later ticks.
                if ( !isAnime) {
                    hideWaitProgress();
                    hide();
                    return true;
                }
            }
            return false;
        }

        // The back key is handled before the phase switch, so phase work is skipped on that tick.
        if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {			//戻るボタン？
            if ( ((Avg)context).tHttp.isBusy()) {                                        //通信中？
                ((Avg)context).tHttp.cancel(false);
                showWaitProgress();
            } else {
                if ( !isAnime) {
                    hide();
                }
            }
            return true;
        }

        switch(phase) {
            case PhaseShow: show2(); break;
            case PhasePlay:
                ((Avg)context).tmediaplayer.play2(TMediaPlayer.TrackBGM, loadFilename, true, 0);
                // Returning to the idle phase starts the track only once for each tap.
                phase = PhaseTick;
                break;
            case PhaseFinish:
                frameLayout.removeView(layout);
                // Resetting to -1 makes isBusy() false and lets show() reuse the same layout
                // later.
                phase = -1;
                return false;
        }
        return true;
    }

    private void showWaitProgress() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("通信切断中");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The user cannot dismiss the spinner; only tick() removes it once the transfer is idle.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideWaitProgress() {
        // show() calls this even when no spinner exists, so the null check is needed.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public boolean isBusy() {
        // True from show() until tick() detaches the layout, including the idle PhaseTick state.
        return phase != -1;
    }

    /**
     * One list row, holding the track file name used to build the path and the caption that is
     * shown.
     */
    private class Status {
        private String file;
        private String caption;

        public Status(String file, String caption) {
            set(file, caption);
        }

        public String getFile() {
            return file;
        }

        public String getCaption() {
            return caption;
        }

        public void set(String f, String c) {
            file = f;
            caption = c;
        }
    }

    /**
     * Stored as the row's tag so a recycled row can update its text without rebuilding its views.
     */
    private class ViewHolder {
        TextView tvCaption;
    }

    /**
     * Rows appear in the order of the data lines in listbgm.
     */
    private class ListAdapter extends BaseAdapter {
        private List<Status> list;
        private Context context;

        public ListAdapter(Context context) {
            this.context = context;
            list = new ArrayList<>();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int i) {
            return list.get(i);
        }

        @Override
        public long getItemId(int i) {
            // The row position doubles as its id; rows are only ever appended.
            return i;
        }

        @Override
        public boolean isEnabled(int position) {
            // While sliding, every row reports disabled, in addition to the guard in the click
            // listener.
            return isAnime ? false : super.isEnabled(position);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            Status status = (Status)getItem(position);
            View resultView;
            ViewHolder holder;
            // Builds a centred row with a white caption only when the list has no recycled view to
            // give back.
            if (view == null) {
                holder = new ViewHolder();

                // Vertical padding is 6 scaled by magnification, so magnification 2 gives 12.
                int p = (int)(6 * ((Avg)context).tScreenStatus.magnification);

                holder.tvCaption = new TextView(context);
                holder.tvCaption.setPadding(0,p,0,p);
                // The integer fontSize is applied in scaled-pixel units, the default unit of
                // setTextSize.
                holder.tvCaption.setTextSize(fontSize);
                holder.tvCaption.setGravity(Gravity.CENTER_HORIZONTAL);
                holder.tvCaption.setTextColor(Color.WHITE);

                resultView = new LinearLayout(context);
                ((LinearLayout) resultView).setGravity(Gravity.CENTER_HORIZONTAL);
                ((LinearLayout) resultView).addView(holder.tvCaption);
                resultView.setTag(holder);
            } else {
                resultView = view;
                holder = (ViewHolder)view.getTag();
            }

            holder.tvCaption.setText(status.getCaption());

            return resultView;
        }

        public void addItem(String file, String caption) {
            list.add(new Status(file, caption));
        }
    }
}
