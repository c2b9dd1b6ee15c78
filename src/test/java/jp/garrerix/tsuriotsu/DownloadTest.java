/*
 * Exercises the game data download against a local DataServer that serves per-test copies of
 * stubs/dataserver/files. Setup copies the files, starts the server on a free port and writes an
 * _config whose url_res points at it; teardown stops whatever is in the server field. A test that
 * stops the server itself must therefore put a new one there. File fetches are counted from the
 * server's recorded request strings that start with mode=get, and the lines of file_status in the
 * app's files dir show which files completed. startToConfirm and waitForTitle poll with bounded
 * loops, so a hang shows up as a failed assertion rather than a stuck test.
 */
package jp.garrerix.tsuriotsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;

import dataserver.DataServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** ゲームデータのダウンロード: テストごとの代用サーバー (ループバックの空きポート) を _config の url_res で指す */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class DownloadTest {
  Play play = new Play();
  File folder;
  DataServer server;

  @Before
  public void serveACopyOfTheShippedFiles() throws Exception {
    // Each test gets a fresh temp folder, so corrupting or adding served files in one test can't
    // leak into another.
    folder = Files.createTempDirectory("dataserver").toFile();
    for (File f : new File("stubs/dataserver/files").listFiles()) {
      Files.copy(f.toPath(), new File(folder, f.getName()).toPath());
    }
    // Port 0 takes any free port, which is read back with server.port() to build the url.
    server = new DataServer(folder, 0);
    config("url_res=http://127.0.0.1:" + server.port() + "/get.cgi");
  }

  @After
  public void stopServer() {
    server.stop();
  }

  static File dataPath() {
    return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
  }

  /**
   * Overwrites _config with just the given line, dropping any other setting.
   */
  static void config(String line) throws Exception {
    try (FileOutputStream out = new FileOutputStream(new File(dataPath(), "_config"))) {
      out.write((line + "\n").getBytes());
    }
  }

  List<String> gets() {
    List<String> list = new ArrayList<>();
    // Iterates the shared request list while holding its monitor, copying out only the mode=get
    // entries.
    synchronized (server.requests) {
      for (String r : server.requests) if (r.startsWith("mode=get")) list.add(r);
    }
    return list;
  }

  List<String> fileStatus() throws Exception {
    return Files.readAllLines(new File(play.avg.getFilesDir(), "file_status").toPath());
  }

  /** 起動してダウンロードの確認ダイアログまで */
  void startToConfirm() {
    play.avg = Play.start();
    // Polls up to 300 rounds for the confirm dialog to open.
    for (int i = 0; i < 300 && Play.openDialog() == null; i++) Play.idle(20);
  }

  void waitForTitle() {
    // Polls up to 500 rounds for phase 6.
    for (int i = 0; i < 500 && play.avg.getPhase() != 6; i++) Play.idle(20);
  }

  @Test
  public void freshInstallDownloadsEveryFileAndTheNextStartNothing() throws Exception {
    startToConfirm();
    assertTrue(play.dialog().contains("実行"));
    play.button("positive");
    waitForTitle();
    assertEquals(6, play.avg.getPhase());
    // Five served files should give exactly five mode=get requests and five file_status lines,
    // each ending in ",true".
    assertEquals(5, gets().size());
    assertEquals(5, fileStatus().size());
    for (String line : fileStatus()) assertTrue(line, line.endsWith(",true"));
    assertTrue(new File(dataPath(), "op.dat").isFile()); // .mp4 は .dat で置く
    assertTrue(new File(dataPath(), "title.snd").isFile());

    play.toTitle(); // 再起動
    assertEquals(6, play.avg.getPhase());
    // The count is still 5 after the restart, so nothing was fetched again.
    assertEquals(5, gets().size()); // 何も取り直さない
  }

  @Test
  public void packsAreReadAfterTheDownload() {
    play.toTitle();
    // Both bitmaps are read out of the downloaded packs; 768 and 128 are the sizes of the served
    // images.
    Bitmap rule = play.avg.tStorageBeta.loadImage("rule", "wipe1");
    Bitmap face = play.avg.tStorageBeta.loadImage("face", "mio");
    assertEquals(768, rule.getWidth());
    assertEquals(128, face.getHeight());
  }

  @Test
  public void titleAndStoryPlayTheDownloadedBgm() {
    play.toTitle();
    assertEquals("title.snd", play.avg.tmediaplayer.getFilenamePlayingBGM());
    assertTrue(play.avg.tmediaplayer.isPlayingBGM());
    play.startStory();
    Play.idle(4000);
    assertEquals("story.snd", play.avg.tmediaplayer.getFilenamePlayingBGM()); // #bgm story
  }

  @Test
  public void md5MismatchIsFetchedAgainThreeTimesThenRetried() throws Exception {
    startToConfirm();
    File snd = new File(folder, "story.snd");
    byte[] good = Files.readAllBytes(snd.toPath());
    byte[] bad = good.clone();
    bad[bad.length - 1] ^= 1; // 一覧の md5 と合わない (大きさは同じ)
    Files.write(snd.toPath(), bad);
    play.button("positive");
    for (int i = 0; i < 300 && !play.dialog().contains("通信に失敗しました"); i++) Play.idle(20);
    assertTrue(play.dialog().contains("再実行"));
    // story.snd is requested exactly three times before the failure dialog, and the bad copy is
    // not kept; after the good bytes are restored, the retry completes.
    long tries = gets().stream().filter(r -> r.contains("story.snd")).count();
    assertEquals(3, tries);
    assertFalse(new File(dataPath(), "story.snd").exists()); // 合わないファイルは消す
    Files.write(snd.toPath(), good);
    play.button("positive"); // 再実行
    waitForTitle();
    assertEquals(6, play.avg.getPhase());
    assertTrue(new File(dataPath(), "story.snd").isFile());
  }

  @Test
  public void aCutDownloadResumesFromTheLocalLength() throws Exception {
    byte[] all = Files.readAllBytes(new File(folder, "title.snd").toPath());
    try (FileOutputStream out = new FileOutputStream(new File(dataPath(), "title.snd"))) {
      // Only the first 100 bytes are kept locally, so the resume request must carry offset=100 and
      // the finished file must equal the served bytes byte for byte.
      out.write(all, 0, 100); // 途中で切れたファイル
    }
    startToConfirm();
    play.button("positive");
    waitForTitle();
    assertTrue(gets().contains("mode=get&os=a&com=0,title.snd&offset=100"));
    assertTrue(java.util.Arrays.equals(all, Files.readAllBytes(new File(dataPath(), "title.snd").toPath())));
  }

  @Test
  public void serverDownAsksToRetryAndQuitEndsTheApp() throws Exception {
    server.stop();
    // Points _config at the port of the stopped server, so nothing answers the first request.
    config("url_res=http://127.0.0.1:" + server.port() + "/get.cgi");
    startToConfirm();
    assertTrue(play.dialog().contains("通信に失敗しました"));
    assertTrue(play.dialog().contains("positive: 再実行"));
    play.button("negative"); // 終了
    Play.idle(500);
    assertTrue(play.avg.isFinishing()); // #download result: 揃っていない
    // Puts a new server in the field so that the @After stop has a running instance to stop.
    server = new DataServer(folder, 0);
  }

  @Test
  public void answersWithoutALengthAreReadWhole() throws Exception {
    HttpServer chunked = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    // Forwards each request body to the data server and answers with response length 0, which
    // HttpServer sends chunked, so the client never sees a Content-Length.
    chunked.createContext("/", exchange -> { // 代用サーバーの答えを Content-Length なし (chunked) で返す
      HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.port() + "/get.cgi").openConnection();
      c.setDoOutput(true);
      c.getOutputStream().write(exchange.getRequestBody().readAllBytes());
      byte[] answer = c.getInputStream().readAllBytes();
      exchange.sendResponseHeaders(200, 0);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
    });
    chunked.start();
    config("url_res=http://127.0.0.1:" + chunked.getAddress().getPort() + "/get.cgi");
    startToConfirm();
    play.button("positive");
    waitForTitle();
    // Stops the forwarding server at once, after the title is reached.
    chunked.stop(0);
    assertEquals(6, play.avg.getPhase());
    assertEquals(5, fileStatus().size());
    for (String line : fileStatus()) assertTrue(line, line.endsWith(",true"));
  }

  @Test
  public void trialListLeavesOutThePaidPack() throws Exception {
    // Adds a pack with 1 in place of 0 in its name, which the trial must neither list nor fetch.
    Files.copy(new File(folder, "face.0.1.a.pack").toPath(), new File(folder, "face.1.1.a.pack").toPath());
    play.toTitle();
    assertTrue(server.requests.contains("mode=list&os=a&com=0")); // 体験版: 購入済みは 0 だけ
    // Neither file_status nor any mode=get request may name the added pack.
    for (String line : fileStatus()) assertFalse(line, line.contains("face.1.1.a.pack"));
    assertNull(gets().stream().filter(r -> r.contains(".1.1.a.pack")).findFirst().orElse(null));
  }
}
