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
    Avg avg = Play.start();
    Play.idle(3000);
    assertEquals(6, avg.getPhase());
    assertTrue(avg.globaldata.flags.getTitleMenuFlag(TTitleMenu.MenuStart));
    assertTrue(avg.globaldata.flags.getTitleMenuFlag(TTitleMenu.MenuConfig));
    assertTrue(avg.ttitlemenu.isBusy()); // 初回はタイトルヘルプ
  }
}
