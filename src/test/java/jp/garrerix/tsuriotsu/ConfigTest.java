/*
 * Drives the environment settings screen by tapping fixed screen coordinates, then checks both the
 * stored values in GlobalData.Environment and their effect on play. Every test begins with
 * openConfigFromTheTitle, which reaches the title, opens config and asserts that it is visible, so
 * avg and env belong to that launch. A test that restarts with toTitle must reload both fields,
 * because the old references point to the previous instance. Rows that can't be hit by coordinates
 * are found by caption through the private listView field.
 */
package jp.garrerix.tsuriotsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** 環境設定 (TConfig): 行のタップとスライダーが値とその効き目を変え、保存される。座標は Play の画面と同じ (実描画) */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigTest {
  Play play = new Play();
  Avg avg;
  GlobalData.Environment env;

  @Before
  public void openConfigFromTheTitle() {
    play.toTitle();
    avg = play.avg;
    env = avg.globaldata.environment;
    play.touch(1000, 495, 30); // タイトルの環境設定
    Play.idle(500);
    assertTrue(avg.tconfig.getVisible());
  }

  ListView list() {
    // Reads TConfig's private listView by reflection, so renaming that field breaks tapRow and
    // hasRow.
    return ReflectionHelpers.getField(avg.tconfig, "listView");
  }

  /** 見出しが caption の行を (スクロールして) タップする */
  void tapRow(String caption) {
    ListView lv = list();
    for (int i = 0; i < lv.getAdapter().getCount(); i++) {
      // Builds a fresh view for each adapter position and matches the start of its collected text,
      // so a caption that is a prefix of another caption picks the first matching row.
      if (Play.texts(lv.getAdapter().getView(i, null, lv)).startsWith(caption)) {
        // Scrolls the row into view first, because only visible rows have child views to click.
        lv.setSelection(i);
        Play.idle(100);
        // getChildAt counts only visible children, hence i minus the first visible position; for
        // example, row 12 with row 9 at the top is child 3.
        lv.performItemClick(lv.getChildAt(i - lv.getFirstVisiblePosition()), i, i);
        Play.idle(200);
        return;
      }
    }
    // A caption that no row starts with fails the test here instead of passing silently.
    throw new AssertionError("no row " + caption);
  }

  /**
   * Uses the same prefix match as tapRow but without clicking, to check which rows exist.
   */
  boolean hasRow(String caption) {
    ListView lv = list();
    for (int i = 0; i < lv.getAdapter().getCount(); i++) {
      if (Play.texts(lv.getAdapter().getView(i, null, lv)).startsWith(caption)) return true;
    }
    return false;
  }

  void close() {
    play.key(KeyEvent.KEYCODE_BACK);
    Play.idle(500);
  }

  /** スタートから最初のメッセージが出るまで進め、その 600 ms 後 (窓のフェード 250 ms を含む) に打ち終わっているか */
  boolean typedWithin600ms() {
    play.startStory();
    // Polls up to 200 rounds of 20 ms for the message window; the 600 ms idle is counted only
    // after it appears.
    for (int i = 0; i < 200 && !avg.tMessageBeta.isShow(); i++) Play.idle(20);
    Play.idle(600);
    return avg.tMessageBeta.isWait();
  }

  @Test
  public void openAndCloseFromTitleAndGameMenu() {
    close();
    assertFalse(avg.tconfig.getVisible());
    // Closing with back from the title leaves the phase at 6.
    assertEquals(6, avg.getPhase());
    play.startStory();
    Play.idle(4000);
    play.twoFinger();
    play.touch(160, 229, 30); // 環境設定
    Play.idle(500);
    assertTrue(avg.tconfig.getVisible());
    play.touch(640, 688, 30); // 閉じるボタン
    Play.idle(500);
    assertFalse(avg.tconfig.getVisible());
    // When config is opened from the game menu in the story, closing it returns to phase 46 rather
    // than 6.
    assertEquals(46, avg.getPhase());
  }

  @Test
  public void messageSpeedSliderChangesTyping() {
    // Touches at x 1250 and x 780 on row y 62 hit opposite ends of the slider, giving a speed
    // below 10 or above 90.
    play.touch(1250, 62, 30); // 速い端
    assertTrue(env.getMessageSpeed() < 10);
    close();
    assertTrue(typedWithin600ms());

    // Restarts and reopens config, reloading avg and env because the old ones belong to the
    // previous launch.
    play.toTitle();
    avg = play.avg;
    env = avg.globaldata.environment;
    play.touch(1000, 495, 30);
    Play.idle(500);
    play.touch(780, 62, 30); // 遅い端
    assertTrue(env.getMessageSpeed() > 90);
    close();
    assertFalse(typedWithin600ms());
  }

  @Test
  public void autoSpeedSliderSetsTheAutoWait() {
    play.touch(1250, 147, 30); // 速い端
    int fast = env.getAutoSpeed();
    assertTrue(fast < 10);
    close();
    play.startStory();
    Play.idle(4000);
    play.flick("left"); // オート
    // Records the script counter; in auto mode it has to advance within 1000 ms without any tap.
    int line = avg.tScript.getScriptCounter();
    Play.idle(1000);
    assertTrue(avg.tScript.getScriptCounter() > line);
  }

  @Test
  public void skipModeRowLetsSkipPassUnreadText() {
    play.touch(1226, 220, 30); // 未読も
    assertTrue(env.getSkipMode());
    close();
    play.startStory();
    Play.idle(4000);
    // A right flick starts skipping; with unread skipping on, it must reach phase 30 within 3000
    // ms.
    play.flick("right");
    Play.idle(3000);
    assertEquals(30, avg.getPhase()); // 未読を飛ばして選択肢まで
  }

  @Test
  public void effectOffRemovesWipes() {
    play.touch(1148, 310, 30); // 画面効果 オフ
    assertFalse(env.getEffectMode());
    close();
    // The start fade lasts 1000 ms, so a wipe would still be running at 100 ms if effects were on.
    play.touch(1000, 95, 30); // スタートは 1000 ms のフェード
    Play.idle(100);
    assertFalse(avg.tCanvasDelta.isWipe());
  }

  @Test
  public void vibrationOnlyWhenOn() {
    Vibrator vibrator = (Vibrator) avg.getSystemService(Context.VIBRATOR_SERVICE);
    play.touch(1236, 370, 30); // バイブレーション オン
    assertTrue(env.getVibrationMode());
    close();
    play.startStory();
    Play.idle(4000);
    // Taps up to 10 times until phase 30, then expects a 500 ms vibration recorded on the vibrator
    // shadow.
    for (int i = 0; i < 10 && avg.getPhase() != 30; i++) {
      play.touch(640, 200, 30);
      Play.idle(1500);
    }
    assertEquals(500, shadowOf(vibrator).getMilliseconds()); // 選択肢で振動
  }

  @Test
  public void volumeSlidersAreAppliedAndVoiceRowsStayHiddenInTrial() {
    play.touch(780, 470, 30); // BGM 小
    play.touch(1250, 555, 30); // 効果音 大
    assertTrue(env.getBGMVolume() < 10);
    assertTrue(env.getSEVolume() > 90);
    assertTrue(hasRow("BGM音量"));
    // Only the BGM row is checked as present; the voice volume and voice cut rows must be missing
    // in this build.
    assertFalse(hasRow("ボイス音量"));
    assertFalse(hasRow("ボイスカット"));
  }

  @Test
  public void otherSwitchAndNavigationBarRows() {
    // $ss_flag is read as 0 or 1, so one tap must turn it into 1 - other; for example, 0 becomes
    // 1.
    int other = avg.globaldata.flags.getGlobalFlagInt("$ss_flag");
    tapRow("その他");
    assertEquals(1 - other, avg.globaldata.flags.getGlobalFlagInt("$ss_flag"));
    boolean hide = avg.navigationbar.hide;
    tapRow("ナビゲーションバー");
    assertEquals(!hide, avg.getSharedPreferences("NavigationBar", Context.MODE_PRIVATE).getBoolean("NavigationBarHide", hide));
    close();
    play.toTitle(); // 次の起動で効く
    assertEquals(!hide, play.avg.settings.navigationBarHide);
  }

  @Test
  public void resetPutsDefaultsBack() {
    // Turns unread skipping on and effects off so that the reset has values to undo.
    play.touch(1226, 220, 30);
    play.touch(1148, 310, 30);
    tapRow("初期化");
    assertEquals("設定を初期値に戻しますか", String.valueOf(shadowOf(Play.openDialog()).getMessage()));
    play.button("positive");
    assertFalse(env.getSkipMode());
    assertTrue(env.getEffectMode());
    // 30 is the message speed the reset restores.
    assertEquals(30, env.getMessageSpeed());
  }

  @Test
  public void changedValuesSurviveARestart() {
    // Sets the slow message speed, effects off and low BGM, then restarts to check that each value
    // survives.
    play.touch(780, 62, 30);
    play.touch(1148, 310, 30);
    play.touch(780, 470, 30);
    int speed = env.getMessageSpeed();
    int bgm = env.getBGMVolume();
    close();
    play.toTitle();
    GlobalData.Environment again = play.avg.globaldata.environment;
    assertEquals(speed, again.getMessageSpeed());
    assertFalse(again.getEffectMode());
    assertEquals(bgm, again.getBGMVolume());
  }
}
