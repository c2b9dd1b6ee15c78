/*
 * Checks how the game menu opens and closes and what each row does, from both the title and the
 * story. row(n) touches x 160 at y 45 + 92 n, so row(0) is y 45 and row(4) is y 413. The action a
 * row index triggers depends on where the menu was opened, because the title and story menus list
 * different items. Started intents are read from the activity's shadow, and dialog buttons are
 * pressed through Play by their role.
 */
package jp.garrerix.tsuriotsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.AbsListView;

import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** ゲームメニュー (TGameMenuBeta): 開き方・閉じ方と各項目。行は NewMenuHeight 40 で 92 px */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameMenuTest {
  Play play = new Play();

  void row(int n) {
    play.touch(160, 45 + 92 * n, 30);
    Play.idle(500);
  }

  String menuText() {
    return Play.texts(play.avg.getWindow().getDecorView());
  }

  @Test
  public void opensAndClosesByEveryWay() {
    play.toTitle();
    Avg avg = play.avg;
    // Opens with two fingers and closes with back; then opens with the menu key and closes with a
    // touch at x 900, outside the menu.
    play.twoFinger();
    assertTrue(avg.tGameMenuBeta.isShow());
    play.key(KeyEvent.KEYCODE_BACK);
    Play.idle(300);
    assertFalse(avg.tGameMenuBeta.isShow());
    play.key(KeyEvent.KEYCODE_MENU);
    Play.idle(300);
    assertTrue(avg.tGameMenuBeta.isShow());
    play.touch(900, 360, 30); // 外をタッチ
    Play.idle(300);
    assertFalse(avg.tGameMenuBeta.isShow());
    // Every event of the drag shares one down time. It starts at x 10 near the left edge, moves in
    // 50 px steps to 410 with 16 ms between moves, and lifts at x 400.
    long down = SystemClock.uptimeMillis(); // 左端から引き出す
    play.motion(down, MotionEvent.ACTION_DOWN, 10, 360);
    for (int x = 60; x <= 400; x += 50) {
      Play.idle(16);
      play.motion(down, MotionEvent.ACTION_MOVE, x, 360);
    }
    play.motion(down, MotionEvent.ACTION_UP, 400, 360);
    Play.idle(500);
    assertTrue(avg.tGameMenuBeta.isShow());
    // The title menu has seven rows, so index 6 is its last row, which closes the menu.
    row(6); // メニューを閉じる (タイトルの7行目)
    assertFalse(avg.tGameMenuBeta.isShow());
  }

  @Test
  public void itemsDependOnWhereThePlayerIs() {
    play.toTitle();
    play.twoFinger();
    // From the title the menu offers data deletion but not saving; in the story it is the reverse,
    // with return to title added.
    assertTrue(menuText().contains("データ削除"));
    assertFalse(menuText().contains("セーブ"));
    play.key(KeyEvent.KEYCODE_BACK);
    Play.idle(300);
    play.startStory();
    Play.idle(4000);
    play.twoFinger();
    assertTrue(menuText().contains("セーブ"));
    assertTrue(menuText().contains("タイトルに戻る"));
    assertFalse(menuText().contains("データ削除"));
  }

  @Test
  public void shareSendsAJpegScreenshotThroughTheFileProvider() throws Exception {
    play.toTitle();
    play.twoFinger();
    row(2); // 共有
    // The share row sends ACTION_SEND with a content URI from the app's file provider, and the
    // image is found in cache/screenshots under the URI's last path segment.
    Intent sent = shadowOf(play.avg).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, sent.getAction());
    assertEquals("#釣りオツ https://play.google.com/store/apps/details?id=jp.garrerix.tsuriotsu", sent.getStringExtra(Intent.EXTRA_TEXT));
    Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("content", uri.getScheme());
    assertEquals("jp.garrerix.tsuriotsu.fileprovider", uri.getAuthority());
    File jpeg = new File(new File(play.avg.getCacheDir(), "screenshots"), uri.getLastPathSegment());
    byte[] head = new byte[2];
    try (FileInputStream in = new FileInputStream(jpeg)) {
      in.read(head);
    }
    // FF D8 is the JPEG start-of-image marker.
    assertTrue(Arrays.equals(new byte[] {(byte) 0xFF, (byte) 0xD8}, head)); // JPEG
  }

  @Test
  public void helpOpensTheHelpUrl() {
    play.toTitle();
    play.twoFinger();
    row(3); // ヘルプ
    Intent view = shadowOf(play.avg).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, view.getAction());
    // Help opens settings.helpURL with ACTION_VIEW.
    assertEquals(play.avg.settings.helpURL, view.getDataString());
  }

  @Test
  public void versionInfoShowsNameTextAndVersion() {
    play.toTitle();
    play.twoFinger();
    row(4); // バージョン情報
    String dialog = play.dialog();
    assertTrue(dialog.contains("title: 釣りオツ"));
    assertTrue(dialog.contains("(C) garrerix"));
    assertTrue(dialog.contains("avg version 1.0"));
    assertTrue(dialog.contains("positive: 閉じる"));
  }

  @Test
  public void quitAsksThenFinishes() {
    play.toTitle();
    play.twoFinger();
    row(5); // ゲームを終了する
    assertTrue(play.dialog().contains("ゲームを終了しますか"));
    // Negative keeps the app running; reopening the menu and choosing positive finishes it.
    play.button("negative");
    assertFalse(play.avg.isFinishing());
    play.twoFinger();
    row(5);
    play.button("positive");
    assertTrue(play.avg.isFinishing());
  }

  @Test
  public void returnToTitleAsksThenCleansTheScene() {
    play.toStory();
    Avg avg = play.avg;
    play.twoFinger();
    row(4); // タイトルに戻る
    assertTrue(play.dialog().contains("タイトルに戻りますか"));
    play.button("positive");
    Play.idle(3000);
    assertEquals(6, avg.getPhase());
    // After returning to the title the message window is hidden.
    assertFalse(avg.tMessageBeta.isShow());
  }

  @Test
  public void deleteSaveDataRemovesTheSaveFolderAndEnds() {
    play.toStory();
    play.twoFinger();
    row(0);
    // Saves to slot DATA01 first so that a save file exists to be deleted.
    play.touch(640, 230, 30); // DATA01 に保存
    Play.idle(500);
    File save = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "save/data001.save");
    assertTrue(save.isFile());
    play.key(KeyEvent.KEYCODE_BACK);
    Play.idle(500);
    play.twoFinger();
    // In the story menu row 4 is return to title; at the title, row 0 is data deletion.
    row(4);
    play.button("positive"); // タイトルへ
    Play.idle(3000);
    play.twoFinger();
    row(0); // データ削除
    // Neutral picks the save data, while positive picks the scenario data (see the next test).
    play.button("neutral"); // セーブデータ
    assertTrue(play.dialog().contains("全てのセーブデータを削除します"));
    play.button("positive");
    assertFalse(save.exists());
    assertTrue(play.dialog().contains("削除しました"));
    play.button("positive");
    // Acknowledging the final dialog ends the app.
    assertTrue(play.avg.isFinishing());
  }

  @Test
  public void deleteScenarioDataCancelReturnsToTheTitle() {
    play.toTitle();
    play.twoFinger();
    row(0);
    play.button("positive"); // シナリオデータ
    assertTrue(play.dialog().contains("シナリオデータを削除します"));
    play.button("negative"); // 取消
    // Cancelling keeps phase 6 and leaves the app open.
    assertEquals(6, play.avg.getPhase());
    assertFalse(play.avg.isFinishing());
  }

  @Test
  public void debugMenuOnlyWithTestfileAndItsScriptJump() throws Exception {
    play.toTitle();
    play.twoFinger();
    assertFalse(menuText().contains("debug"));
    // tDebug stays null until a testfile exists in the data path and the game is restarted.
    assertNull(play.avg.tDebug);
    new File(play.avg.tStorageBeta.getDataPath(), "testfile").createNewFile();
    play.toTitle();
    Avg avg = play.avg;
    play.twoFinger();
    row(7); // debug
    assertTrue(avg.tDebug.getVisibility());
    AbsListView main = ReflectionHelpers.getField(avg.tDebug, "listView");
    // Position 7 of the debug list opens the script grid; the position of story2 is looked up by
    // name in ScriptMenuID rather than fixed.
    main.performItemClick(null, 7, 7); // script jump (contents flag には触れない)
    Play.idle(300);
    AbsListView grid = ReflectionHelpers.getField(avg.tDebug, "gridView");
    String[] names = ReflectionHelpers.getField(avg.tDebug, "ScriptMenuID");
    int story2 = Arrays.asList(names).indexOf("story2");
    grid.performItemClick(null, story2, story2);
    Play.idle(300);
    play.button("positive"); // 行番号 1
    Play.idle(3000);
    assertEquals("story2", avg.localdata.script.getStatus().getName());
    // The jump lands in story2 at phase 46.
    assertEquals(46, avg.getPhase());
  }
}
