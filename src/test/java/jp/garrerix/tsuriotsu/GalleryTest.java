/*
 * Reads the story through with repeated taps, then checks what it unlocks at the title: CG mode
 * cells, the music room and the two memory lists, plus the staff roll inside the story. step
 * closes any open dialog first, then taps at a y that depends on whether the phase is 30.
 * playThrough reaches the staff roll and continues past it back to phase 6. Unlocks are read from
 * global album flags and from the CG mode's private phase field by reflection.
 */
package jp.garrerix.tsuriotsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** タイトルの CG モード、音楽室、回想 1/2 と、本編のスタッフロール */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GalleryTest {
  Play play = new Play();

  void step() {
    if (Play.openDialog() != null) play.button("negative"); // 製品版の案内 (#storedialog) を閉じる
    // In phase 30 the tap goes to y 370 instead of 200.
    play.touch(640, play.avg.getPhase() == 30 ? 370 : 200, 30);
    Play.idle(1500);
    play.waitMovie2();
  }

  /** 本編をスタッフロールまで読む */
  void toStaffRoll() {
    play.toStory();
    // Allows at most 30 steps to reach phase 64.
    for (int i = 0; i < 30 && play.avg.getPhase() != 64; i++) step();
    assertEquals(64, play.avg.getPhase());
  }

  /** 本編を最後まで読んでタイトルへ */
  void playThrough() {
    toStaffRoll();
    // Waits 5500 ms because a tap while the roll is still moving doesn't end it (see
    // staffRollScrollsAndATapEndsIt).
    Play.idle(5500); // 流れ終わる
    step(); // タップで終わる
    step(); // #keywait → #title
    Play.idle(2000);
    assertEquals(6, play.avg.getPhase());
  }

  int cgPhase() {
    // Reads TCGMode's private phase: here 4 is the cell list and 8 is the viewer.
    return ReflectionHelpers.getField(play.avg.tcgmode, "phase");
  }

  @Test
  public void cgModeCountsUnlocksAndOpensTheViewer() {
    playThrough(); // #layer set ev01 で解放
    Avg avg = play.avg;
    assertTrue(avg.globaldata.flags.getAlbumFlag(0));
    assertFalse(avg.globaldata.flags.getAlbumFlag(2));
    play.toTitle(); // 再起動しても解放のまま
    avg = play.avg;
    assertTrue(avg.globaldata.flags.getAlbumFlag(0));
    play.touch(1000, 215, 30); // CG モード
    Play.idle(1000);
    assertTrue(Play.texts(avg.getWindow().getDecorView()).contains("1/3"));
    // A touch on a locked cell leaves the phase at 4, while the ev01 cell moves it to 8.
    play.touch(480, 70, 30); // 未解放のセルは開かない
    Play.idle(1000);
    assertEquals(4, cgPhase());
    play.touch(160, 70, 30); // ev01 のセル
    Play.idle(1500);
    assertEquals(8, cgPhase()); // ビューア
    play.flick("up"); // 一覧へ
    Play.idle(1000);
    assertEquals(4, cgPhase());
    play.key(android.view.KeyEvent.KEYCODE_BACK); // 閉じる
    Play.idle(1000);
    assertFalse(avg.ttitlemenu.isBusy());
  }

  @Test
  public void albumDataCountsCellsAndNames() {
    play.toTitle();
    AlbumData album = play.avg.albumdata;
    // Cell 0 holds 2 pictures and cell 1 holds 1, so picture 0 of cell 1 has the global index 2 +
    // 0 = 2, the same as ev03.
    assertEquals(2, album.getAlbumItemCount());
    assertEquals(2, album.getAlbumItemIndex(0));
    assertEquals(1, album.getAlbumItemIndex(1));
    assertEquals(2, album.getAlbumGlobalIndex(1, 0)); // 前のセルの枚数 + n
    assertEquals(album.getAlbumGlobalIndex(1, 0), album.getAlbumGlobalIndex("ev03"));
    assertEquals(1, album.getAlbumGlobalIndex("ev02"));
    // A name that appears in no cell gives -1.
    assertEquals(-1, album.getAlbumGlobalIndex("bg_room"));
    assertEquals("ev02", album.getAlbumFileName(0, 1));
    assertEquals("thum_ev03", album.getThumFileName(1));
  }

  @Test
  public void musicRoomPlaysTheDownloadedTrack() throws Exception {
    play.toTitle();
    Avg avg = play.avg;
    try (FileOutputStream out = new FileOutputStream(new File(avg.tStorageBeta.getDataPath(), "title.snd"))) {
      out.write(new byte[64]); // ダウンロードで届くファイルの代わり
    }
    play.touch(1000, 280, 30); // BGM モード
    Play.idle(1000);
    assertTrue(Play.texts(avg.getWindow().getDecorView()).contains("タイトル"));
    play.touch(640, 25, 30); // 1行目「タイトル」
    Play.idle(3000);
    // The music room starts title.snd from the data path; the test writes that file itself before
    // opening the room.
    assertEquals("title.snd", avg.tmediaplayer.getFilenamePlayingBGM()); // 鳴らし始めたファイル (データパスの名前)
    assertTrue(avg.tmediaplayer.isPlayingBGM()); // <データパス>/title.snd がある時だけ鳴る
    play.key(android.view.KeyEvent.KEYCODE_BACK);
    Play.idle(1000);
    assertFalse(avg.ttitlemenu.isBusy());
  }

  @Test
  public void memoryRowReplaysAndEndmemoryReturnsToTheList() {
    play.toTitle();
    play.touch(1000, 350, 30); // 回想1: まだ閉じている
    Play.idle(1000);
    // Before the play-through the first row is still closed, so the tap leaves phase 6.
    play.touch(300, 60, 30);
    Play.idle(1000);
    assertEquals(6, play.avg.getPhase());
    playThrough(); // #setmemory 0
    Avg avg = play.avg;
    play.touch(1000, 350, 30);
    Play.idle(1000);
    play.touch(300, 60, 30); // 出会い
    Play.idle(3000);
    assertEquals("memory", avg.localdata.script.getStatus().getName());
    // The replay runs in the script named memory with memory mode set; two steps then reach
    // #endmemory.
    assertTrue(avg.isMemorymodeFlag());
    step();
    step(); // #endmemory
    Play.idle(2000);
    assertEquals(6, avg.getPhase());
    assertTrue(avg.ttitlemenu.isBusy()); // 回想の一覧に戻っている
  }

  @Test
  public void gameMenuReturnsToTheMemoryList() {
    playThrough();
    Avg avg = play.avg;
    play.touch(1000, 350, 30);
    Play.idle(1000);
    play.touch(300, 60, 30);
    Play.idle(3000);
    play.twoFinger();
    // y 413 is row 4 in GameMenuTest's 45 + 92 n row layout.
    play.touch(160, 413, 30); // 回想メニューに戻る
    Play.idle(500);
    play.button("positive");
    Play.idle(3000);
    assertEquals(6, avg.getPhase());
    assertTrue(avg.ttitlemenu.isBusy());
  }

  @Test
  public void memoryList2RowOpensOnceTheStorySetsItsGlobalFlag() {
    play.toTitle();
    // The same row touch on the second list does nothing until the story has run its #add s1 1.
    play.touch(1000, 415, 30); // 回想2: まだ閉じている (s1 == 0)
    Play.idle(1000);
    play.touch(300, 60, 30);
    Play.idle(1000);
    assertEquals(6, play.avg.getPhase());
    playThrough(); // story の #add s1 1
    Avg avg = play.avg;
    play.touch(1000, 415, 30);
    Play.idle(1000);
    play.touch(300, 60, 30); // もう一つの思い出
    Play.idle(3000);
    assertEquals("memory", avg.localdata.script.getStatus().getName());
    // Opening the second memory also sets album flag 2.
    assertTrue(avg.globaldata.flags.getAlbumFlag(2)); // ev03 の CG セル
  }

  @Test
  public void staffRollScrollsAndATapEndsIt() {
    toStaffRoll();
    Play.idle(3000);
    // After 3000 ms the phase is still 64; only the step after another 3000 ms moves it to 54.
    assertEquals(64, play.avg.getPhase()); // 流れている間はタップでは終わらない
    Play.idle(3000);
    step();
    assertEquals(54, play.avg.getPhase()); // 次の #keywait へ
  }

  @Test
  public void staffRollEndsOnALongPress() {
    toStaffRoll();
    // A 1000 ms press ends the roll within 200 ms, with no wait for it to finish moving.
    play.touch(640, 360, 1000);
    Play.idle(200);
    assertEquals(54, play.avg.getPhase());
  }
}
