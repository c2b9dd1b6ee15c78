package jp.garrerix.tsuriotsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import ext.billing.library.BillingManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** 購入と体験版: TAuthentication と TBilling を課金の代用品で。購入済みにするのはこのテスト自身の markBought だけ */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class PurchaseTest {
  static final String PRODUCT = "jp.garrerix.tsuriotsu.unlock"; // text/gpdata.dat の2行目
  /**
   * Each test gets its own Play, but Play's controller, current activity and frame are static and
   * shared.
   */
  Play play = new Play();

  @After
  public void unpaidAgain() {
    BillingManager.markBought(null);
  }

  String bought() {
    // A missing Bought key reads as "0"; after the unlock it reads "0,1".
    return play.avg.getSharedPreferences("Authentication", Context.MODE_PRIVATE).getString("Bought", "0");
  }

  void tapSiteButton() {
    play.touch(1000, 560, 30); // タイトルのサイトボタン (購入)
    Play.idle(300);
  }

  @Test
  public void silentCheckAtStartChangesNothing() {
    play.toTitle(); // script/initial: #buycheck server
    assertEquals(6, play.avg.getPhase());
    assertNull(Play.openDialog());
    assertTrue(play.avg.authentication.isTrial());
    assertEquals("0", bought());
    assertTrue(play.avg.globaldata.flags.getTitleMenuFlag(TTitleMenu.MenuSite));
  }

  @Test
  public void storyStopsBeforeThePaidPartAndOffersThePurchase() {
    play.toStory();
    Avg avg = play.avg;
    // Taps at most 20 times until the $paid flag reads "0"; in phase 30 the tap at y 370 picks the
    // first choice.
    for (int i = 0; i < 20 && !"0".equals(avg.localdata.flags.getLocalFlag("$paid")); i++) {
      play.touch(640, avg.getPhase() == 30 ? 370 : 200, 30);
      Play.idle(1500);
      play.waitMovie2();
    }
    assertEquals("0", avg.localdata.flags.getLocalFlag("$paid")); // #buycheck 1 $paid
    assertTrue(avg.tlog.getLastMessage().contains("製品版でお楽しみください"));
    play.touch(640, 200, 30);
    Play.idle(1500);
    assertTrue(play.dialog().contains("アップグレードする")); // #storedialog
  }

  @Test
  public void purchaseDialogCancelledUnlocksNothing() {
    play.toTitle();
    tapSiteButton();
    String dialog = play.dialog();
    assertTrue(dialog.contains("title: 釣りオツ"));
    assertTrue(dialog.contains("neutral: アップグレードする"));
    assertTrue(dialog.contains("negative: 閉じる"));
    play.button("neutral"); // create → details → purchase → 代用品はキャンセルで終える
    Play.idle(1000);
    assertEquals(6, play.avg.getPhase());
    assertTrue(play.avg.authentication.isTrial());
    assertEquals("0", bought());
    tapSiteButton();
    play.button("negative"); // 閉じる
    assertNull(Play.openDialog());
    assertEquals(6, play.avg.getPhase());
  }

  @Test
  public void trialDisabledSettingLocksTheTitle() {
    play.toTitle();
    // The setting is changed on the live object, and reloadTitle makes the title check it again.
    play.avg.settings.trialDisabled = true; // <TrialDisabled>true</TrialDisabled> の代わり
    play.avg.ttitlemenu.reloadTitle();
    Play.idle(3000);
    assertTrue(play.dialog().contains("購入認証が行われておりません。"));
    play.button("positive"); // 閉じる
    Play.idle(200);
    assertTrue(play.avg.isFinishing());
  }

  @Test
  public void boughtByTheTestsOwnCallUnlocksContent1() {
    play.toTitle();
    BillingManager.markBought(PRODUCT);
    tapSiteButton();
    play.button("neutral"); // アップグレードする
    Play.idle(1000);
    assertTrue(play.dialog().contains("ロック解除しました"));
    play.button("positive");
    Play.idle(3000);
    // The unlock is checked in memory here and in the saved preference on the next line.
    assertTrue(play.avg.authentication.contains(1));
    assertEquals("0,1", bought());
    assertEquals(6, play.avg.getPhase()); // タイトルを読み直す
    assertFalse(play.avg.globaldata.flags.getTitleMenuFlag(TTitleMenu.MenuSite));
  }
}
