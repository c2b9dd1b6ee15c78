/*
 * Reads the story scripts the way a player would: @Before brings every test to the first story
 * message, and tap moves it on one message. Before tapping, tap closes a store dialog if one is
 * open, and afterwards it waits for a story2 background movie to end. The tests check messages
 * that wait for a tap, layer opacity and rotation, choice jumps and flags, the backlog, auto and
 * skip gestures, and the expression evaluator. Some tests put short scripts into tScript's
 * scriptSource by reflection and reset scriptCounter to 0.
 */
package jp.garrerix.tsuriotsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** タイトルのスタートから本編 (script/story, story2) をプレイヤーとして読む */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class StoryTest {
  Play play = new Play();
  Avg avg;

  @Before
  public void startStory() {
    play.toStory();
    avg = play.avg;
  }

  void tap() {
    if (Play.openDialog() != null) play.button("negative"); // 製品版の案内 (#storedialog) を閉じる
    play.touch(640, 200, 30);
    Play.idle(1500);
    play.waitMovie2();
  }

  /** 選択肢まで読み進める */
  void toChoice() {
    // Taps at most 10 times until phase 30, then asserts that phase 30 was reached.
    for (int i = 0; i < 10 && avg.getPhase() != 30; i++) tap();
    assertEquals(30, avg.getPhase());
  }

  @Test
  public void messageWithSpeakerTypesOutAndWaitsForTap() {
    assertEquals("story", avg.localdata.script.getStatus().getName());
    assertTrue(avg.tMessageBeta.isShow());
    assertTrue(avg.tMessageBeta.isWait()); // 打ち終わってキー待ち
    assertTrue(avg.tlog.getVisible() == false);
    int line = avg.tScript.getScriptCounter();
    tap(); // 「**」の追記へ
    assertTrue(avg.tScript.getScriptCounter() > line);
    assertTrue(avg.tMessageBeta.isShow());
  }

  /** 文字の層で、インクのある最初の行 (x は from から to まで) */
  static int firstInkRow(Bitmap b, int from, int to) {
    // Scans rows from the top across the columns from from up to to, and returns the first row
    // with any pixel whose alpha (bits 24–31) is not zero; -1 if there is none.
    for (int y = 0; y < b.getHeight(); y++)
      for (int x = from; x < to; x++)
        if (b.getPixel(x, y) >>> 24 != 0) return y;
    return -1;
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void rubyStandsWholeAboveItsLine() {
    tap(); // 今日は[ruby text=つり]釣りの日です。
    // The current message window is looked up in the private window SparseArray by
    // currentWindowId.
    Object window = ((android.util.SparseArray<?>) ReflectionHelpers.getField(avg.tMessageBeta, "window"))
        .get(ReflectionHelpers.getField(avg.tMessageBeta, "currentWindowId"));
    Bitmap text = ReflectionHelpers.getField(ReflectionHelpers.getField(window, "viewMes"), "textBitmap");
    int top = firstInkRow(text, 0, text.getWidth());
    assertTrue(top > 0); // 上が切れていない
    // The first ink in the leftmost 24 columns is the line's first character, so ink found higher
    // up belongs to the ruby.
    assertTrue(top < firstInkRow(text, 0, 24)); // 行の頭 (よ) より上にルビ
  }

  @Test
  public void picturesAreSetShownAndDeleted() {
    assertTrue(avg.tCanvasDelta.layerMap.containsKey("bg"));
    assertTrue(avg.tCanvasDelta.layerMap.containsKey("chr1"));
    assertEquals(255, avg.tCanvasDelta.layerMap.get("chr1").getOpacity()); // #layer set ... 255 0 (不透明度 回転)
    assertEquals(0, avg.tCanvasDelta.layerMap.get("chr1").getRotate());
    toChoice();
    // chr2 is shown with a fade, so its values are read after toChoice has tapped on.
    assertEquals(255, avg.tCanvasDelta.layerMap.get("chr2").getOpacity()); // #layer show ... 0 255 (回転 不透明度) fade
    assertEquals(0, avg.tCanvasDelta.layerMap.get("chr2").getRotate());
    play.touch(640, 370, 30);
    Play.idle(1500);
    play.touch(640, 370, 30);
    Play.idle(1500);
    for (int i = 0; i < 3; i++) tap(); // 釣り場の地図 (#cmap) をタップして先へ
    assertFalse(avg.tCanvasDelta.layerMap.containsKey("chr1")); // #layer delete
  }

  @Test
  public void choiceJumpsToItsLabelAndSetsFlags() {
    int s1 = avg.globaldata.flags.getGlobalFlag(1);
    toChoice();
    assertEquals(1, avg.localdata.flags.getLocalFlag(3)); // 空行で終わるメッセージの次の行も実行される
    // y 505 is the second choice row; y 370 is the first.
    play.touch(640, 505, 30); // 川へ行く
    Play.idle(1500);
    assertEquals(1, avg.localdata.flags.getLocalFlag(0));
    assertEquals(2, avg.localdata.flags.getLocalFlag(1));
    assertEquals("川", avg.localdata.flags.getLocalFlag("$place"));
    assertEquals(30, avg.getPhase()); // #fselect: f4=1 なので「竿で釣る」だけ
    // Only one option is offered here, so tapping the second row leaves the phase at 30.
    play.touch(640, 505, 30); // 二つ目はない
    Play.idle(500);
    assertEquals(30, avg.getPhase());
    play.touch(640, 370, 30);
    Play.idle(1500);
    assertEquals(1, avg.localdata.flags.getLocalFlag(5));
    assertEquals("16", avg.localdata.flags.getLocalFlag("$count")); // f1*10-5+1
    assertEquals(s1 + 1, avg.globaldata.flags.getGlobalFlag(1));
  }

  @Test
  public void callNextAndBackToTitle() {
    toChoice();
    play.touch(640, 370, 30); // 海へ行く
    Play.idle(1500);
    play.touch(640, 505, 30); // 船を出す (f4=3 で二つとも出る)
    Play.idle(1500);
    assertEquals(2, avg.localdata.flags.getLocalFlag(5));
    // Taps at most 6 times until the script name is story2, then at most 10 more until phase 6.
    for (int i = 0; i < 6 && !"story2".equals(avg.localdata.script.getStatus().getName()); i++) tap();
    assertEquals("story2", avg.localdata.script.getStatus().getName()); // #call story2:lsub
    for (int i = 0; i < 10 && avg.getPhase() != 6; i++) tap();
    assertEquals(6, avg.getPhase());
  }

  @Test
  public void backlogSkipAndAuto() {
    tap();
    // A downward flick opens the backlog, BACK closes it, and a left flick turns auto on.
    play.flick("down");
    assertTrue(avg.tlog.getVisible());
    play.key(android.view.KeyEvent.KEYCODE_BACK);
    assertFalse(avg.tlog.getVisible());
    play.flick("left"); // オート: タップなしで進む
    assertTrue(avg.isAuto());
    int line = avg.tScript.getScriptCounter();
    // Five seconds pass without a tap; the counter must still move forward.
    Play.idle(5000);
    assertTrue(avg.tScript.getScriptCounter() > line);
    play.touch(640, 200, 30); // タップで止める
    assertFalse(avg.isAuto());
  }

  @Test
  public void skipStopsAtUnreadTextOrAtTheChoice() {
    // With the default skip setting, skipping stops at the next unread message, so the skip flag
    // turns off and the phase stays at 46.
    play.flick("right"); // 既読のみ (初期値): 未読の次のメッセージで止まる
    Play.idle(1000);
    assertFalse(avg.getSkipFlag());
    assertEquals(46, avg.getPhase());
    avg.globaldata.environment.setSkipMode(true); // 未読も
    play.flick("right");
    Play.idle(3000);
    assertEquals(30, avg.getPhase()); // 選択肢でスキップ解除
    assertFalse(avg.getSkipFlag());
  }

  @Test
  public void aHeldFingerFastForwards() {
    // A finger held for 3 s, with no taps, must bring the story to the choice in phase 30.
    play.touch(640, 360, 3000); // 長押しの間は既読かどうかにかかわらず進む
    assertEquals(30, avg.getPhase());
  }

  @Test
  public void expressionRules() {
    avg.localdata.flags.setLocalFlag(1, 2);
    // Evaluated left to right: 5 − 1 = 4, then 4 + 1 = 5.
    assertEquals(5, avg.tScript.getExpression("5-1+1"));
    // With f1 = 2, f1 − 2 is 0 and 0 == 1 gives 0; f1 − 1 is 1 and 1 == 1 gives 1.
    assertEquals(0, avg.tScript.getExpression("f1-2==1"));
    assertEquals(1, avg.tScript.getExpression("f1-1==1"));
    assertTrue(avg.tScript.checkExpression("(f1==2)"));
    assertEquals(6, avg.tScript.getExpression("(1+2)*2"));
    // (0||1) is 1, so 2 + 1 = 3; (1&&0) is 0, so 2 + 0 = 2.
    assertEquals(3, avg.tScript.getExpression("2+(0||1)")); // || と && は両方の項を取る
    assertEquals(2, avg.tScript.getExpression("2+(1&&0)"));
    assertTrue(avg.tScript.checkExpression("1+(0||1)==2"));
  }

  /** 本編の位置に行を置いてタップで走らせる */
  void run(String... lines) {
    ReflectionHelpers.setField(avg.tScript, "scriptSource", new java.util.ArrayList<>(java.util.Arrays.asList(lines)));
    ReflectionHelpers.setField(avg.tScript, "scriptCounter", 0);
    tap();
  }

  @Test
  public void skippedBlocksAndMissingTargets() {
    // Trace: f1 = 0, so #if f1==1 is false and its block is skipped; the #if with a target inside
    // it opens no block, so the single #endif closes the first #if. f6 stays 0 and f7 becomes 1.
    run("#set f1 0", "#if f1==1", "#if f2==0 nowhere", "#set f6 1", "#endif", "#set f7 1", "おわり", "*");
    assertEquals(0, avg.localdata.flags.getLocalFlag(6)); // 飛び先つきの #if は #endif を持たない
    assertEquals(1, avg.localdata.flags.getLocalFlag(7));
    run("#goto nowhere", "おわり", "*"); // ラベルもファイルもない: タイトルへ
    Play.idle(3000);
    assertEquals(6, avg.getPhase());
  }

  @Test
  public void aCallToAMissingLabelGoesBackToTheTitle() {
    run("#call story2:nowhere", "おわり", "*"); // ファイルはあるがラベルがない
    Play.idle(3000);
    assertEquals(6, avg.getPhase());
  }

  @Test
  public void emptySpeakerBracketsShowTheMessage() {
    // Empty speaker brackets must still show the message and wait for a tap in phase 46.
    run("【】", "だれでもない。", "*"); // 括弧を隠す名前窓 (meswin の keepBrackets 0)
    assertEquals(46, avg.getPhase());
    assertTrue(avg.tMessageBeta.isWait());
  }

  @Test
  public void tagValueRunsToTheLineEnd() {
    // The tag's attribute map is at result.second.second; an attribute value runs to the end of
    // the line, and color= with nothing after it gives no entry.
    assertEquals("つり", TF.parseCommand("ruby text=つり", 0).second.second.get("text"));
    assertNull(TF.parseCommand("font color=", 0).second.second.get("color"));
  }
}
