/*
 * Runs the Avg activity under Robolectric as a scripted player, and gives the other tests the same
 * host helpers. play reads an action file, runs each line through act and prints the returned
 * state, and stops once the activity is finishing. start launches the data server stub once per
 * JVM, sets how ShadowMediaPlayer reports media, and builds the activity. idle moves the main
 * looper forward in 16 ms steps, sending surface-created callbacks and drawing frames while an
 * animation runs. Because idle is static and reads the static current, start must run before any
 * input or idle call.
 */
package jp.garrerix.tsuriotsu;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * 起動コマンド: Avg を Robolectric (SDK 35, 横 1280x720) で起動し、動作ファイルの行をプレイヤーとして実行する。
 * mvn -q test -Dtest=Play -Dplay=動作ファイル
 * ホストの役目 (MediaPlayer のメディア情報、時計) だけを持ち、ゲームのクラスはすべて Avg が作る。
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
  /**
   * The activity this instance drives; play, toTitle and restart replace it, and other tests also
   * assign it directly.
   */
  Avg avg;
  /**
   * Number of toasts already reported, so state lists only the toasts shown since the previous
   * call.
   */
  int toasts;

  @Test
  public void play() throws Exception {
    // The file path comes from the system property play and falls back to play.txt in the working
    // directory.
    List<String> lines = Files.readAllLines(Paths.get(System.getProperty("play", "play.txt")));
    avg = start();
    for (String line : lines) {
      line = line.trim();
      if (line.isEmpty() || line.startsWith("#")) continue;
      // Arguments are split on runs of whitespace, so no argument can contain a space.
      System.out.println("> " + line + "\n" + act(line.split("\\s+")));
      if (avg.isFinishing()) {
        System.out.println("app finished");
        break;
      }
    }
  }

  /**
   * The static fields are shared with static idle: controller is reused for teardown, current is
   * the newest activity, and frame is a lazily built canvas.
   */
  static ActivityController<Avg> controller;
  static Avg current;
  static Canvas frame;

  /** ゲームのデータサーバーの代用品 (stubs/dataserver) を xml_setting の ServerURL (8642) で JVM に一つ起動する */
  static void startServer() {
    // System properties are JVM-wide, while each Robolectric sandbox loads its own copy of this
    // class, so a static field would try to bind port 8642 a second time; the property holds the
    // running server instead.
    if (System.getProperties().get("tsuriotsu.dataserver") == null) { // Robolectric の砂場ごとにクラスは別
      try {
        System.getProperties().put("tsuriotsu.dataserver", new dataserver.DataServer(new File("stubs/dataserver/files"), 8642));
      } catch (java.io.IOException e) {
        throw new IllegalStateException(e);
      }
    }
  }

  /** ランチャーから Avg を起動する (テストと共通) */
  static Avg start() {
    startServer();
    // 音の長さ: ShadowMediaPlayer はループ再生でも終了を重ねて予約し、メッセージが倍々に増えるので長めにする
    ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
    // 映像の大きさ: 端末のデコーダーのように prepare の後で知らせる (データパスの .dat はムービー)
    ShadowMediaPlayer.setCreateListener((mp, shadow) -> new Handler(Looper.getMainLooper()).post(() -> {
      // The data source's path is read from its private dataSource field; the empty fallback makes
      // endsWith fail when there is no source.
      String path = shadow.getDataSource() == null ? "" : ReflectionHelpers.getField(shadow.getDataSource(), "dataSource");
      // The listener is read from the MediaPlayer's private field, so the callback reaches
      // whatever the game registered.
      MediaPlayer.OnVideoSizeChangedListener l = ReflectionHelpers.getField(mp, "mOnVideoSizeChangedListener");
      int[] size = path.endsWith(".dat") && shadow.isPrepared() ? videoSize(path) : null;
      if (l != null && size != null) l.onVideoSizeChanged(mp, size[0], size[1]);
    }));
    // frame is cleared so that idle builds a new canvas from the new window's size.
    frame = null;
    controller = Robolectric.buildActivity(Avg.class).setup();
    // current is updated so that static idle, surfaces and draw follow the newest activity.
    return current = controller.get();
  }

  /** mp4 の tkhd の幅と高さ (16.16 固定小数) */
  static int[] videoSize(String path) {
    try {
      ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path)));
      // The bound k + 88 keeps the last read, 4 bytes at k + 84, inside the buffer; a width of
      // 1280 stored as 0x05000000 in 16.16 becomes 1280 after >> 16.
      for (int k = 0; k + 88 <= b.limit(); k++) {
        if (b.getInt(k) == 0x746b6864) return new int[] {b.getInt(k + 80) >> 16, b.getInt(k + 84) >> 16}; // "tkhd"
      }
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    // No tkhd found: the caller then sends no size callback.
    return null;
  }

  /** テストの入口: 起動 (二度目は再起動) してタイトルヘルプ (画像1 → 画像2) を閉じる */
  void toTitle() {
    // On a second call the previous activity is torn down through the shared controller before a
    // new one starts.
    if (avg != null) controller.pause().stop().destroy(); // 再起動: 前の Avg を閉じる
    avg = start();
    // Waits at most 300 × 20 ms = 6 s for phase 6 or an open AlertDialog, whichever comes first.
    for (int i = 0; i < 300 && avg.getPhase() != 6 && openDialog() == null; i++) idle(20);
    if (openDialog() != null) button("positive"); // 初回: ダウンロードの確認「実行」
    // Then waits up to another 500 × 20 ms = 10 s for phase 6, for example while a download runs.
    for (int i = 0; i < 500 && avg.getPhase() != 6; i++) idle(20);
    idle(1000);
    touch(640, 360, 30);
    touch(640, 360, 30);
    idle(500);
  }

  /** テストの入口: タイトルのスタートで本編の最初のメッセージまで */
  void toStory() {
    toTitle();
    startStory();
    idle(4000);
  }

  /** タイトルのスタートから本編の最初のムービー (#movie op) が始まるまで */
  void startMovie() {
    touch(1000, 95, 30);
    // Polls for tmovie to start, giving up after 100 × 20 ms = 2 s.
    for (int i = 0; i < 100 && !avg.tmovie.isPlaying(); i++) idle(20);
  }

  /** タイトルのスタート。最初のムービーはプレイヤーのように BACK で止める */
  void startStory() {
    startMovie();
    key(KeyEvent.KEYCODE_BACK);
  }

  /** story2 の背景の動画の終わりを待つ (#movie2 wait2 はタップでは終わらない) */
  void waitMovie2() {
    // Waits in 1 s steps, at most 70 s, and stops as soon as movie2 stops, the phase leaves 46, or
    // the message starts waiting for a tap.
    for (int i = 0; i < 70 && avg.tmovie2.isPlaying() && avg.getPhase() == 46 && !avg.tMessageBeta.isWait(); i++) idle(1000);
  }

  /** 時計を進める。画面の役目として、View のアニメーション中は 16 ms ごとに1フレーム描く (アニメーションは描画で進む) */
  static void idle(long ms) {
    // Steps are 16 ms and the last one is cut short: idle(50) advances 16, 16, 16 and then 2 ms.
    for (long t = 0; t < ms; t += 16) {
      // While either network helper is busy, each step also sleeps 5 ms of real time so the
      // background thread can progress while the virtual clock moves; tHttp is null before the
      // game creates it.
      if (current.tHttp != null && (current.tHttp.isBusy() || current.tHttp2.isBusy())) {
        try {
          Thread.sleep(5); // 通信 (AsyncTask の実スレッド) には実時間がかかる
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
        }
      }
      ShadowLooper.idleMainLooper(Math.min(16, ms - t), TimeUnit.MILLISECONDS);
      View root = current.getWindow().getDecorView();
      // Runs every step so that a SurfaceView shown after startup still gets its surfaceCreated
      // call.
      surfaces(root);
      // The canvas is built once the decor view has a size, and is reused until start clears it.
      if (frame == null && root.getWidth() > 0) {
        frame = new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888));
      }
      // Frames are drawn only while some view has an unfinished animation, because the animations
      // advance only when drawn.
      if (frame != null && animating(root)) draw(root, frame);
    }
  }

  /**
   * Weak keys let the views of destroyed activities be collected; add returns false for a view
   * already notified, so each view is notified once.
   */
  static Set<SurfaceView> surfaces = Collections.newSetFromMap(new WeakHashMap<>());

  /** 画面の役目: 表示された SurfaceView に面ができたことを一度知らせる */
  static void surfaces(View v) {
    if (v instanceof SurfaceView && v.isShown() && surfaces.add((SurfaceView) v)) {
      ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) v).getFakeSurfaceHolder();
      // The callbacks are copied first, so a callback that adds or removes callbacks does not
      // disturb the loop.
      for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) c.surfaceCreated(holder);
    }
    if (v instanceof android.view.ViewGroup) {
      android.view.ViewGroup g = (android.view.ViewGroup) v;
      for (int k = 0; k < g.getChildCount(); k++) surfaces(g.getChildAt(k));
    }
  }

  /**
   * Depth-first over the view tree, returning true at the first view whose animation has not
   * ended.
   */
  static boolean animating(View v) {
    if (v.getAnimation() != null && !v.getAnimation().hasEnded()) return true;
    if (v instanceof android.view.ViewGroup) {
      android.view.ViewGroup g = (android.view.ViewGroup) v;
      for (int k = 0; k < g.getChildCount(); k++) if (animating(g.getChildAt(k))) return true;
    }
    return false;
  }

  /** ViewRootImpl が毎フレームするように描画時刻を今にしてから描く */
  static void draw(View root, Canvas canvas) {
    Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
    // mAttachInfo is null for a detached view, and then the view draws without the drawing time
    // being updated.
    if (attachInfo != null) ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
    root.draw(canvas);
  }

  /**
   * a[0] selects the action; a missing argument raises an array index exception that ends the run.
   * Each input action returns state afterwards.
   */
  String act(String[] a) throws Exception {
    switch (a[0]) {
      case "wait": idle(Long.parseLong(a[1])); return state();
      case "tap": touch(i(a[1]), i(a[2]), 30); return state();
      case "hold": touch(i(a[1]), i(a[2]), Long.parseLong(a[3])); return state();
      case "flick": flick(a[1]); return state();
      case "twofinger": twoFinger(); return state();
      // Any key name other than back sends MENU.
      case "key": key(a[1].equals("back") ? KeyEvent.KEYCODE_BACK : KeyEvent.KEYCODE_MENU); return state();
      case "dialog": return dialog();
      case "button": return button(a[1]);
      case "item": shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i(a[1])); idle(100); return state();
      case "shot": return shot(a[1]);
      case "state": return state();
      // Unlike toTitle, restart does not wait for the title or close the help images.
      case "restart": controller.pause().stop().destroy(); avg = start(); return state();
      default: return "unknown action: " + a[0];
    }
  }

  static int i(String s) { return Integer.parseInt(s); }

  void motion(long down, int action, float x, float y) {
    // Every event of a gesture shares the same downTime so the views see one gesture; the event is
    // recycled once dispatch returns.
    MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
    avg.dispatchTouchEvent(e);
    e.recycle();
  }

  void touch(int x, int y, long ms) {
    long down = SystemClock.uptimeMillis();
    motion(down, MotionEvent.ACTION_DOWN, x, y);
    // ms is how long the finger stays down: 30 for a tap, longer for a hold.
    idle(ms);
    motion(down, MotionEvent.ACTION_UP, x, y);
    idle(100);
  }

  void flick(String dir) {
    // Starts at the centre of the 1280x720 screen; any direction other than left, right or up
    // flicks down.
    int cx = 640, cy = 360, dx = 0, dy = 0;
    switch (dir) {
      case "left": dx = -300; break;
      case "right": dx = 300; break;
      case "up": dy = -200; break;
      default: dy = 200; break;
    }
    long down = SystemClock.uptimeMillis();
    motion(down, MotionEvent.ACTION_DOWN, cx, cy);
    // Five moves 10 ms apart cover the distance evenly: a left flick moves x to 580, 520, 460, 400
    // and 340.
    for (int k = 1; k <= 5; k++) {
      idle(10);
      motion(down, MotionEvent.ACTION_MOVE, cx + dx * k / 5f, cy + dy * k / 5f);
    }
    motion(down, MotionEvent.ACTION_UP, cx + dx, cy + dy);
    idle(100);
  }

  void twoFinger() {
    long down = SystemClock.uptimeMillis();
    MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[2];
    MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[2];
    for (int k = 0; k < 2; k++) {
      pp[k] = new MotionEvent.PointerProperties();
      pp[k].id = k;
      pc[k] = new MotionEvent.PointerCoords();
      pc[k].x = 500 + 200 * k;
      // Two fingers on one line at x = 500 and x = 700, both at y = 360.
      pc[k].y = 360;
    }
    motion(down, MotionEvent.ACTION_DOWN, pc[0].x, pc[0].y);
    // Putting pointer index 1 into the action's index bits makes POINTER_DOWN and POINTER_UP refer
    // to the second finger.
    int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
    for (int action : new int[] {MotionEvent.ACTION_POINTER_DOWN | second, MotionEvent.ACTION_POINTER_UP | second}) {
      idle(20);
      // Only these two events carry both pointers; the first finger's down and up go through
      // motion as single-pointer events.
      MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 2, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
      avg.dispatchTouchEvent(e);
      e.recycle();
    }
    motion(down, MotionEvent.ACTION_UP, pc[0].x, pc[0].y);
    idle(700);
  }

  void key(int code) {
    long down = SystemClock.uptimeMillis();
    // Down and up share the down time and are 50 ms apart, like a short press.
    avg.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
    idle(50);
    avg.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
    idle(100);
  }

  static AlertDialog openDialog() {
    Dialog d = ShadowDialog.getLatestDialog();
    // Only the latest dialog counts, and null comes back when it is not an AlertDialog or is no
    // longer showing.
    return d instanceof AlertDialog && d.isShowing() ? (AlertDialog) d : null;
  }

  String dialog() {
    AlertDialog d = openDialog();
    if (d == null) return "no dialog";
    StringBuilder sb = new StringBuilder();
    sb.append("title: ").append(shadowOf(d).getTitle()).append("\nmessage: ").append(shadowOf(d).getMessage());
    CharSequence[] items = null;
    // getItems can throw for a dialog built without items; the list is then left out.
    try { items = shadowOf(d).getItems(); } catch (RuntimeException e) { /* 項目のないダイアログ */ }
    if (items != null) for (int k = 0; k < items.length; k++) sb.append("\nitem ").append(k).append(": ").append(items[k]);
    View v = shadowOf(d).getView();
    if (v != null) sb.append("\nview: ").append(texts(v));
    String[] names = {"positive", "negative", "neutral"};
    int[] ids = {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL};
    for (int k = 0; k < 3; k++) {
      Button b = d.getButton(ids[k]);
      // Only buttons that exist and are visible are listed, by the names that button accepts.
      if (b != null && b.getVisibility() == View.VISIBLE) sb.append("\n").append(names[k]).append(": ").append(b.getText());
    }
    return sb.toString();
  }

  static String texts(View v) {
    // A TextView gives its whole text; a group joins its children's texts with no separator, and
    // any other view gives an empty string.
    if (v instanceof TextView) return ((TextView) v).getText().toString();
    StringBuilder sb = new StringBuilder();
    if (v instanceof android.view.ViewGroup) {
      android.view.ViewGroup g = (android.view.ViewGroup) v;
      for (int k = 0; k < g.getChildCount(); k++) sb.append(texts(g.getChildAt(k)));
    }
    return sb.toString();
  }

  String button(String which) {
    AlertDialog d = openDialog();
    if (d == null) return "no dialog";
    // Any name other than positive or negative selects the neutral button.
    int id = which.equals("positive") ? AlertDialog.BUTTON_POSITIVE : which.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
    d.getButton(id).performClick();
    idle(100);
    return state();
  }

  String shot(String name) throws Exception {
    View root = avg.getWindow().getDecorView();
    // The window must already be laid out, since createBitmap rejects a zero width or height.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    draw(root, new Canvas(bitmap));
    AlertDialog d = openDialog();
    if (d != null) { // ダイアログは画面の中央に重ねる
      View dv = d.getWindow().getDecorView();
      Canvas c = new Canvas(bitmap);
      // Centring example: on a 1280-wide screen a 600-wide dialog is shifted (1280 − 600) / 2 =
      // 340 px to the right.
      c.translate((bitmap.getWidth() - dv.getWidth()) / 2f, (bitmap.getHeight() - dv.getHeight()) / 2f);
      draw(dv, c);
    }
    // The path is relative to the working directory, and a name that is reused overwrites the
    // earlier shot.
    File file = new File("target/play", name + ".png");
    file.getParentFile().mkdirs();
    try (FileOutputStream out = new FileOutputStream(file)) {
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return "shot " + file.getPath() + " " + bitmap.getWidth() + "x" + bitmap.getHeight();
  }

  String state() {
    StringBuilder sb = new StringBuilder("phase " + avg.getPhase());
    // Before localdata exists, only the phase, the dialog flag, started intents and toasts are
    // reported.
    if (avg.localdata != null) {
      ScriptStatus s = avg.localdata.script.getStatus();
      sb.append(" script ").append(s.getName()).append(":").append(avg.tScript.getScriptCounter());
      sb.append(" panels[");
      if (avg.tGameMenuBeta.isShow()) sb.append(" gamemenu");
      if (avg.tconfig.getVisible()) sb.append(" config");
      if (avg.tlog.getVisible()) sb.append(" log");
      if (avg.tSaveLoad.getVisible()) sb.append(" saveload");
      if (avg.ttitlemenu.isBusy()) sb.append(" title-sub");
      if (avg.tMessageBeta.isShow()) sb.append(" message");
      // Layer names are printed in the iteration order of layerMap's key set.
      sb.append(" ] layers").append(avg.tCanvasDelta.layerMap.keySet());
      if (avg.tmovie.isPlaying()) sb.append(" movie");
      if (avg.tmovie2 != null && avg.tmovie2.isPlaying()) sb.append(" movie2 ").append(avg.tmovie2.getPlayingFilename());
      if (avg.tmediaplayer.isPlayingBGM()) sb.append(" bgm ").append(avg.tmediaplayer.getFilenamePlayingBGM());
    }
    if (openDialog() != null) sb.append(" dialog");
    // Each call takes the started intents out of the shadow's queue, so each intent is reported
    // once.
    for (android.content.Intent i; (i = shadowOf(avg).getNextStartedActivity()) != null; ) {
      sb.append("\nstarted: ").append(i.getAction()).append(" ").append(i.getData() != null ? i.getData() : "")
          .append(" text=").append(i.getStringExtra(android.content.Intent.EXTRA_TEXT))
          .append(" stream=").append((Object) i.getParcelableExtra(android.content.Intent.EXTRA_STREAM));
    }
    List<Toast> shown = shadowOf(avg.getApplication()).getShownToasts();
    // Reports how many toasts are new, but gives the text of the latest one only.
    if (shown.size() > toasts) sb.append("\ntoast (").append(shown.size() - toasts).append(" new, latest): ").append(ShadowToast.getTextOfLatestToast());
    toasts = shown.size();
    return sb.toString();
  }
}
