/*
 * Covers the full-screen movie, the background movie under the canvas and the click map, each
 * reached by reading the story script with taps. tap touches y 370 in phase 30 and y 200
 * otherwise, then idles 1500 ms. The avg field has to be reset from play.avg after every restart
 * before tap or any assertion uses it. Idles of 60 s carry a movie to its end, and surface tells
 * whether a movie view is still attached.
 */
package jp.garrerix.tsuriotsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** ムービー (#movie, TMovie)、背景の動画 (#movie2, TMovie2)、クリックマップ (#cmap, TClickableMap): 本編のスクリプトから */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class MovieTest {
  Play play = new Play();
  Avg avg;

  void tap() {
    play.touch(640, avg.getPhase() == 30 ? 370 : 200, 30);
    Play.idle(1500);
  }

  /** タイトルのスタートからムービーが始まるまで */
  void startToMovie() {
    play.toTitle();
    avg = play.avg;
    play.startMovie();
    Play.idle(500);
  }

  static SurfaceView surface(View v) {
    // Depth-first search: a SurfaceView returns itself, a ViewGroup returns the first match among
    // its children in order, and anything else gives null.
    if (v instanceof SurfaceView) return (SurfaceView) v;
    if (v instanceof ViewGroup) {
      for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) {
        SurfaceView s = surface(((ViewGroup) v).getChildAt(k));
        if (s != null) return s;
      }
    }
    return null;
  }

  @Test
  public void movieCoversTheGameStopsTheBgmAndTheStoryGoesOnWhenItEnds() {
    startToMovie();
    assertTrue(avg.tmovie.isPlaying());
    assertFalse(avg.tmediaplayer.isPlayingBGM()); // #movie op (2つ目の引数なし): BGM を止める
    SurfaceView view = surface(avg.frameLayout);
    // The movie surface fills the whole 1280x720 screen.
    assertEquals(1280, view.getWidth());
    assertEquals(720, view.getHeight());
    int line = avg.tScript.getScriptCounter();
    tap();
    assertEquals(line, avg.tScript.getScriptCounter()); // タップでは終わらない
    Play.idle(60_000);
    assertFalse(avg.tmovie.isPlaying());
    // Once the movie ends its surface is gone, and within 3000 ms the story shows text with
    // story.snd as BGM.
    assertEquals(null, surface(avg.frameLayout));
    Play.idle(3000);
    assertTrue(avg.tMessageBeta.isShow());
    assertEquals("story.snd", avg.tmediaplayer.getFilenamePlayingBGM());
  }

  @Test
  public void backStopsTheMovie() {
    startToMovie();
    play.key(KeyEvent.KEYCODE_BACK);
    assertFalse(avg.tmovie.isPlaying());
    // Back stops the movie without raising the quit confirmation.
    assertEquals(null, Play.openDialog()); // 終了の確認は出ない
    Play.idle(3000);
    assertTrue(avg.tMessageBeta.isShow());
  }

  @Test
  public void missingMovieShowsAToastAndTheStoryGoesOn() {
    play.toTitle();
    avg = play.avg;
    // With op.dat deleted, the toast names the movie as op and the story carries on.
    assertTrue(new File(avg.tStorageBeta.getDataPath(), "op.dat").delete());
    play.touch(1000, 95, 30);
    Play.idle(4000);
    assertEquals("file not found: op", ShadowToast.getTextOfLatestToast());
    assertFalse(avg.tmovie.isPlaying());
    assertTrue(avg.tMessageBeta.isShow());
  }

  @Test
  public void movie2PlaysUnderTheCanvasThroughItsCommands() {
    play.toStory();
    avg = play.avg;
    assertTrue(avg.tmovie2 != null); // xml_setting の TMovie2Use
    // Up to 30 taps, closing any dialog, until the background movie plays.
    for (int i = 0; i < 30 && !avg.tmovie2.isPlaying(); i++) {
      if (Play.openDialog() != null) play.button("negative");
      tap();
    }
    assertEquals("op", avg.tmovie2.getPlayingFilename()); // #movie2 start op
    // The bg layer is absent while the movie plays and returns after hide and destroy.
    assertFalse(avg.tCanvasDelta.layerMap.containsKey("bg"));
    int line = avg.tScript.getScriptCounter();
    tap();
    // wait2 holds the script, so a tap doesn't move the counter.
    assertEquals(line, avg.tScript.getScriptCounter()); // #movie2 wait2: 終わるまで
    Play.idle(60_000);
    assertTrue(avg.tMessageBeta.isWait()); // 終わって次の #movie2 start op loop と文
    Play.idle(60_000);
    assertTrue(avg.tmovie2.isPlaying()); // ループ
    tap(); // #movie2 stop, start op, wait (phase 65)
    assertEquals(65, avg.getPhase());
    assertTrue(avg.tmovie2.isPlaying());
    tap(); // タップで止めて hide, destroy
    assertFalse(avg.tmovie2.isPlaying());
    assertEquals(View.INVISIBLE, avg.tmovie2.getVisibility());
    assertTrue(avg.tCanvasDelta.layerMap.containsKey("bg"));
  }

  /** 本編から story2 の背景の動画のループ (#movie2 start op loop) と文まで */
  void toTheLoop() {
    play.toStory();
    avg = play.avg;
    for (int i = 0; i < 30 && !(avg.tmovie2.isPlaying() && avg.tMessageBeta.isWait()); i++) {
      if (Play.openDialog() != null) play.button("negative");
      tap();
      play.waitMovie2();
    }
  }

  @Test
  public void aSaveDuringTheLoopBringsTheMovieBack() {
    toTheLoop();
    // Saves to DATA01 through the menu row at y 45 and the slot at y 230, restarts, then loads the
    // same slot through the title entry at y 160.
    play.twoFinger(); // ゲームメニューのセーブ → DATA01
    play.touch(160, 45, 30);
    Play.idle(1000);
    play.touch(640, 230, 30);
    Play.idle(500);
    play.toTitle();
    avg = play.avg;
    play.touch(1000, 160, 30); // 続き → DATA01
    Play.idle(1000);
    play.touch(640, 230, 30);
    Play.idle(3000);
    assertEquals("op", avg.tmovie2.getPlayingFilename()); // #movie2 start はセーブの位置を自分の行にする
    assertEquals(View.VISIBLE, avg.tmovie2.getVisibility());
    assertTrue(avg.tMessageBeta.isShow());
  }

  @Test
  public void leavingAndComingBackDuringTheLoopPlaysOn() {
    toTheLoop();
    Play.idle(20_000); // ループの途中で
    // Pauses and resumes the activity mid-loop; the same file must still be playing.
    Play.controller.pause().resume(); // ホームから戻る
    Play.idle(1000);
    assertTrue(avg.tmovie2.isPlaying());
    assertEquals("op", avg.tmovie2.getPlayingFilename());
  }

  @Test
  public void eachHalfOfTheClickMapLeadsToItsOwnLine() {
    // Each pair holds an x on one half of the click map and the value expected in f0; lines holds
    // the text each half leads to.
    int[][] halves = {{320, 0x0000ff}, {960, 0x00ff00}};
    String[] lines = {"岩場で釣ります。", "桟橋で釣ります。"};
    for (int h = 0; h < 2; h++) {
      play.toStory();
      avg = play.avg;
      // Restarts the story for each half and taps up to 15 times to reach phase 31.
      for (int i = 0; i < 15 && avg.getPhase() != 31; i++) tap();
      assertEquals(31, avg.getPhase()); // #cmap start
      play.touch(halves[h][0], 300, 30);
      Play.idle(1500);
      assertEquals(halves[h][1], avg.localdata.flags.getLocalFlag(0)); // f0 = タップした点の色
      // The last log message must contain that half's line, and it is printed on failure.
      assertTrue(avg.tlog.getLastMessage(), avg.tlog.getLastMessage().contains(lines[h]));
    }
  }
}
