/*
 * Tests saving and loading the way a player would: it reaches the story, opens the game menu with
 * a two-finger tap, and taps slot rows at fixed screen positions. It checks the slot files in the
 * save folder, and it checks flags, script position, save title and layers after a restart. Other
 * tests clone LocalData directly, write a copy of a slot with one header bit flipped, and put a
 * broken global.save in place before start. Play.toTitle restarts the activity but leaves the save
 * folder in place, so the saved data lasts across the restart.
 */
package jp.garrerix.tsuriotsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** ゲームメニューのセーブ、タイトルの続き (ロード)、オートセーブ、グローバルデータ */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class SaveLoadTest {
  Play play = new Play();

  static File saveDir() {
    // This is the save folder whose files the tests check, write and corrupt.
    return new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "save");
  }

  /** 次へ (選択肢なら一つ目を選ぶ) */
  void tap() {
    // In phase 30 the lower tap at y 370 picks the first choice; otherwise y 200 just moves the
    // text on.
    play.touch(640, play.avg.getPhase() == 30 ? 370 : 200, 30);
    Play.idle(1500);
    play.waitMovie2();
  }

  /** ゲームメニュー (二本指) の n 行目 (0 = セーブ, 1 = ロード, 4 = タイトルに戻る) */
  void menu(int row) {
    play.twoFinger();
    // Menu rows are 92 px apart starting at y 45: row 0 is at 45, row 1 at 137, row 4 at 413.
    play.touch(160, 45 + 92 * row, 30);
    Play.idle(1000);
  }

  @Test
  public void saveRestartAndLoadFromContinue() {
    play.toStory();
    Avg avg = play.avg;
    // The flag and the save title are set just before saving, so the load can be checked against
    // known values.
    avg.localdata.flags.setLocalFlag(9, 42);
    avg.localdata.script.setSaveTitle("序章: 海"); // 値のコロンも読み戻す
    // The script position is recorded before saving, so the load can be compared with it after the
    // restart.
    int line = avg.tScript.getScriptCounter();
    menu(0);
    assertTrue(avg.tSaveLoad.getVisible());
    play.touch(640, 230, 30); // DATA01
    Play.idle(500);
    // The fields of a slot as read back: 0 is the device mark, 1 the save title, 2 the message
    // text.
    String[] row = avg.tStorageBeta.loadLocalDataStrings("data001.save");
    assertEquals(avg.settings.imeienc, row[0]); // 行を有効にする印
    assertEquals("序章: 海", row[1]);
    assertTrue(row[2].contains("ようこそ"));
    assertTrue(new File(saveDir(), "thumb001.jpg").isFile());

    play.toTitle(); // 再起動
    avg = play.avg;
    assertEquals(6, avg.getPhase());
    play.touch(1000, 160, 30); // 続き
    Play.idle(1000);
    play.touch(640, 230, 30); // DATA01
    Play.idle(3000);
    assertEquals(46, avg.getPhase());
    assertEquals("story", avg.localdata.script.getStatus().getName());
    assertEquals(line, avg.tScript.getScriptCounter());
    assertEquals(42, avg.localdata.flags.getLocalFlag(9));
    assertEquals("序章: 海", avg.localdata.script.getSaveTitle());
    assertTrue(avg.tCanvasDelta.layerMap.containsKey("chr1"));
    assertTrue(avg.tMessageBeta.isShow());
  }

  /** ロードは複製に読み込む: 複製のフラグ、位置、スタックは元と別 */
  @Test
  public void aCopyOfTheLocalDataChangesAlone() {
    // Starts without the title, since the test only uses the data objects.
    Avg avg = play.avg = Play.start();
    Play.idle(1000);
    LocalData live = avg.localdata;
    live.flags.setLocalFlag(9, 1);
    live.script.getStatus().setSaveString("story,null,7");
    // The copy is changed after cloning; the asserts on live show that its flags, status and stack
    // were not affected.
    LocalData copy = live.clone();
    copy.flags.setLocalFlag(9, 2);
    copy.script.getStatus().setSaveString("memory,null,3");
    copy.script.getStack()[0].setSaveString("memory,null,4");
    assertEquals(1, live.flags.getLocalFlag(9));
    assertEquals(7, live.script.getStatus().getCounter());
    assertEquals(null, live.script.getStack()[0].getName());
  }

  @Test
  public void autoSaveAndGlobalDataSurviveARestart() {
    play.toStory();
    Avg avg = play.avg;
    // Taps at most 10 times until phase 30.
    for (int i = 0; i < 10 && avg.getPhase() != 30; i++) tap();
    assertEquals(30, avg.getPhase());
    assertTrue(new File(saveDir(), "data000.save").isFile()); // #autosave on → #select で AUTO
    play.touch(640, 370, 30); // 海へ行く
    Play.idle(1500);
    play.touch(640, 370, 30); // 竿で釣る (#fselect)
    Play.idle(1500);
    assertEquals(1, avg.globaldata.flags.getGlobalFlag(1)); // #add s1 1
    // Set after the flag, so the restart must keep both global values.
    avg.globaldata.environment.setMessageSpeed(10);

    play.toTitle();
    assertEquals(1, play.avg.globaldata.flags.getGlobalFlag(1));
    assertEquals(10, play.avg.globaldata.environment.getMessageSpeed());
  }

  @Test
  public void saveDisabledGreysSaveInTheMenu() {
    play.toStory();
    Avg avg = play.avg;
    // Taps at most 20 times until saving is disabled and a message is waiting.
    for (int i = 0; i < 20 && !(avg.getSaveDisabled() && avg.tMessageBeta.isWait()); i++) tap();
    assertTrue(avg.getSaveDisabled()); // story2: #savedisabled on
    menu(0);
    // With saving disabled, choosing row 0 leaves the save list closed.
    assertFalse(avg.tSaveLoad.getVisible());
    play.key(android.view.KeyEvent.KEYCODE_BACK);
    Play.idle(500);
    tap();
    assertFalse(avg.getSaveDisabled()); // #savedisabled off
    menu(0);
    assertTrue(avg.tSaveLoad.getVisible());
  }

  /** 本編の最初の文で、ゲームメニューから DATA01 にセーブして一覧を閉じる */
  Avg saveToData01() {
    play.toStory();
    menu(0);
    play.touch(640, 230, 30); // DATA01
    Play.idle(500);
    play.key(android.view.KeyEvent.KEYCODE_BACK);
    Play.idle(500);
    return play.avg;
  }

  @Test
  public void saveHeaderIsXoredAndTheImeiMarksASlotValid() throws Exception {
    Avg avg = saveToData01();
    byte[] raw = java.nio.file.Files.readAllBytes(new File(saveDir(), "data001.save").toPath());
    // The first byte is the newline XORed with 0xA7.
    assertEquals((byte) ('\n' ^ 0xA7), raw[0]); // 暗号化の印
    // A 16-bit length in little-endian order from bytes 1 and 2: raw[1] = 0x10 and raw[2] = 0 give
    // 16. The device mark follows from byte 7, each byte XORed with 0xA7.
    int size = (raw[1] & 0xff) | (raw[2] & 0xff) << 8;
    byte[] imei = new byte[size];
    for (int i = 0; i < size; i++) imei[i] = (byte) (raw[7 + i] ^ 0xA7);
    assertEquals(avg.settings.imeienc, new String(imei));
    // Flipping one bit of the first mark byte gives a different mark, which is written as slot 2.
    raw[7] ^= 1; // 別の端末の imeienc
    java.nio.file.Files.write(new File(saveDir(), "data002.save").toPath(), raw);

    menu(1); // ロード
    play.touch(640, 390, 30); // DATA02: 無効な行は選べない
    Play.idle(500);
    // The tap on DATA02 leaves the phase at 20, so the invalid slot is not loaded.
    assertEquals(20, avg.getPhase());
    play.touch(640, 230, 30); // DATA01
    Play.idle(3000);
    assertEquals(46, avg.getPhase());
  }

  @Test
  public void theBgmAfterALoadIsTheOneResumedAfterAPause() {
    Avg avg = saveToData01();
    menu(1);
    play.touch(640, 230, 30); // ロード: story の BGM はフェードで始まる
    Play.idle(3000);
    // The script lines and the counter are replaced by reflection, so the next tap runs the #bgm
    // title line.
    ReflectionHelpers.setField(avg.tScript, "scriptSource", new java.util.ArrayList<>(java.util.Arrays.asList("#bgm title", "おわり", "*")));
    ReflectionHelpers.setField(avg.tScript, "scriptCounter", 0);
    tap();
    // Pausing and resuming the activity is the same as leaving it and coming back.
    Play.controller.pause().resume(); // ホームから戻る
    Play.idle(500);
    assertEquals("title.snd", avg.tmediaplayer.getFilenamePlayingBGM());
  }

  @Test
  public void brokenGlobalSaveAsksToDeleteAllSaves() throws Exception {
    saveDir().mkdirs();
    try (FileOutputStream out = new FileOutputStream(new File(saveDir(), "global.save"))) {
      // Six bytes that are not a valid global save, written before the activity starts.
      out.write(new byte[] {'\n', 0x7f, 1, 2, 3, 4});
    }
    Avg avg = play.avg = Play.start();
    Play.idle(1000);
    // At startup the broken file leaves the game in phase 38 with a dialog open.
    assertEquals(38, avg.getPhase());
    assertNotNull(Play.openDialog());
    play.button("positive"); // 実行: save フォルダを消す
    assertFalse(new File(saveDir(), "global.save").exists());
  }
}
