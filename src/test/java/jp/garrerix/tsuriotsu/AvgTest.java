/*
 * Starts the game from a fresh launch in a 1280x720 landscape configuration and accepts the
 * download prompt. It then polls for up to 300 rounds until the phase is 6. Finally it checks that
 * the title menu's start and config flags are set and that the title menu is busy on this first
 * run.
 */
package jp.garrerix.tsuriotsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class AvgTest {
  @Test
  public void launcherReachesTitle() {
    Play play = new Play();
    Avg avg = play.avg = Play.start();
    play.touch(640, 360, 30); // 初期化の前のタップは何もしない
    Play.idle(2000);
    assertTrue(play.dialog().contains("ゲームデータをダウンロードします")); // script/initial: #download first
    play.button("positive"); // 実行
    for (int i = 0; i < 300 && avg.getPhase() != 6; i++) Play.idle(20);
    Play.idle(500);
    assertEquals(6, avg.getPhase());
    assertTrue(avg.globaldata.flags.getTitleMenuFlag(TTitleMenu.MenuStart));
    assertTrue(avg.globaldata.flags.getTitleMenuFlag(TTitleMenu.MenuConfig));
    assertTrue(avg.ttitlemenu.isBusy()); // 初回はタイトルヘルプ
  }
}
