/*
 * Runs a line-based game script: loadScript reads a file into scriptSource and clears wait state,
 * and tick, called repeatedly with the script time, advances scriptCounter through analysis(),
 * which sorts lines into blanks, comments, '#' commands and message text. tick returns while any
 * wait is pending, then runs commands until one must pause, such as a message, a synced animation
 * or a wait. Layer, face, BGM and SE commands reach comLayer, comFace, comBGM and comSE directly
 * or through delayList, which tickDelay releases when due and flashDelay drains at once. Flags and
 * conditions use analysisFlag, getFlag, setFlag and a tree-based expression evaluator on two
 * shared stacks, while calls and returns push and pop ScriptStatus entries in
 * avg.localdata.script.
 */
package jp.garrerix.tsuriotsu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Vibrator;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Holds one loaded script and its run state at a time. The constructor needs the Avg activity as
 * its context, and the commands below reach the canvas, message window, media player and save data
 * through that single reference.
 */
public class TScript {
  /**
   * comBGM builds a music path as BGMPath + name + BGMExt, so '#bgm town' plays "bgm/town.snd".
   * comSE only prefixes SEPath and adds no extension, so '#se door' plays "se/door".
   */
  public static final String BGMPath = "bgm/";
  public static final String BGMExt = ".snd";
  public static final String SEPath = "se/";
  public static final String VoicePath = "voice";
  public static final String VoiceExt = ".snd";
  private static final int SaveTitleLength = 18;
  /**
   * loadScript reads script files from this folder. The initial script and the "title" script also
   * set disabledToast on the media player.
   */
  private static final String ScriptPath = "script";
  private static final String InitialScriptFileName = "initial";
  /**
   * Sets the size of both stackTree and stackPolish. Flattening an expression tree takes one
   * stackTree slot per node, so this number limits how large a single expression can be.
   */
  private static final int StackSize = 64;
  //スクリプトの種類(コマンド行とコメント行とメッセージ表示)
  private static final int ScNone = 0;
  /**
   * These are the results of analysis(). ScNone covers blank lines and empty messages, ScComment
   * covers lines starting with ';' or '.', and SCommand covers '#' lines. The four message kinds
   * are chosen by the marker line that ends the text ('*', '**', '+' or '++').
   */
  private static final int ScComment = 1;
  private static final int SCommand = 2;
  private static final int ScMessage = 3;
  private static final int ScMessageNoWait = 4;
  private static final int ScMessageAdd = 5;
  private static final int ScMessageAddNoWait = 6;
  // メッセージ表示終了コード
  private static final int MessageEndCodeNormal = 0;
  private static final int MessageEndCodeContinue = 1;
  //バイブレーション
  private static final int VibrateCount = 500;
  //flagType
  private static final int FlagTypeGlobal = 0;
  private static final int FlagTypeTitleMenu = 1;
  private static final int FlagTypeLocal = 2;
  private static final int FlagTypeKey = 4;
  private static final int FlagTypeValue = 5;
  /**
   * ColorNameTable[i] pairs with ColorValueTable[i], and each value is a packed ARGB int with full
   * alpha. The two tables have nine entries each.
   */
  private static final String[] ColorNameTable = {"black", "blue", "gray", "green", "red", "white", "yellow",
      "purple", "aqua"};
  private static final int[] ColorValueTable = {0xff000000, 0xff0000ff, 0xff808080, 0xff00ff00, 0xffff0000, 0xffffffff,
      0xffffff00, 0xffff00ff, 0xff00ffff};
  /**
   * WipeNameTable[i] pairs with WipeValueTable[i]. Both tables have 27 entries, so adding a name
   * requires adding a value at the same index.
   */
  private static final String[] WipeNameTable = {"flash", "fade", "htblind", "hbblind", "vlblind", "vrblind", "ttob",
      "btot", "ltor", "rtol", "hin", "hout", "vin", "vout", "hshutter", "vshutter", "boxin", "boxout", "rrotate",
      "lrotate", "scrollup", "scrolldown", "scrollleft", "scrollright", "shake", "shakev", "shakeh"};
  private static final int[] WipeValueTable = {1, 2, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21,
      22, 23, 24, 25, 26, 29, 30, 31};
  private static final int[] excgvx = {0, -200, 200, 0, 0, -30, 30, 0, 0, 0};
  private static final int[] excgvy = {0, 0, 0, -150, 150, 0, 0, -20, 20, -300};
  //ランダムワイプで使用するルール画像
  private static final String[] RandomWipe = {"rule_awa", "rule_blind", "rule_bottom", "rule_center", "rule_circle",
      "rule_circle2", "rule_circle3", "rule_clock", "rule_clock2", "rule_dash_left", "rule_dash_top",
      "rule_fractal", "rule_hex", "rule_kousi", "rule_kousi2", "rule_left", "rule_left2", "rule_left3",
      "rule_left_mztm", "rule_left_mztm2", "rule_left_mztm2-2", "rule_light", "rule_light2", "rule_mizutama1",
      "rule_mosaic", "rule_right", "rule_right2", "rule_right3", "rule_right_mztm", "rule_right_mztm2",
      "rule_right_mztm2-2", "rule_rotate", "rule_top", "rule_y_blind", "rule_y_center"};
  //各種クラス
  private Avg avg;
  
  //直近に解析したコマンド行
  public String analysedScript;
  //読み込まれたスクリプトのソース
  private List<String> scriptSource;
  //読み込まれたスクリプトのファイル名
  private String scriptName;
  //現在のスクリプトの場所 
  private int scriptCounter;
  //前回のスクリプトの場所 
  private int scriptCounterSave;
  //前回のスクリプトのファイル名
  private String scriptNameSave;
  private int delayTime;
  private int messageEndCode;
  
  //コマンド行分析結果格納場所
  private String[] scriptCommand;
  //メッセージ表示分析結果のメッセージ格納場所
  private String scriptMessage;
  
  //スクリプトソースのロード中
  private boolean scriptLoadingFlag;
  private boolean animationSet = false;
  private int loadErrorCounter;

  //各種待ち状態
  boolean mesWait;
  /**
   * Set by '#movie2 wait2'. While it is set, tick returns early until tmovie2 stops reporting that
   * it is playing, and it is only checked when tmovie2 exists.
   */
  private boolean movieWait;
  /**
   * Set by '+' and '++' messages. When the centre key skips such a message, the voice that is
   * playing is neither stopped nor cleared. tick resets the flag after each key skip.
   */
  private boolean voiceNoCut;
  /**
   * Set by 'layer hide all|allchar ... sync' and by '#layer sync' without a layer name. tick then
   * waits until tCanvasDelta reports no layer action at all, not just the action of one layer.
   */
  private boolean syncWait;
  /**
   * Holds the names of layers whose animation must finish before the script goes on. tick removes
   * names in list order until it meets a layer that is still moving, then waits. Names after that
   * one stay in the list even if their layers have already stopped.
   */
  private List<String> syncList = new ArrayList<String>();
  private boolean delayFlag;
  /**
   * Set by '#mes shake wait'. tick holds until the message window shake has ended.
   */
  private boolean mesShakeWait;

  //スクリプト中の選択肢
  private Select select[];
  //選択結果
  public int selectNo;
  
  //スタック関連
  private String stackTree[] = new String[StackSize];
  /**
   * stackTree holds the expression tree in the order traverseTree pushes it, and stackPolish holds
   * the integer operands during evaluation. Each pointer indexes the next free slot.
   * checkExpression and getExpression share both stacks and reset the pointers when they start.
   */
  private int stackTreePointer;
  private int[] stackPolish = new int[StackSize];
  private int stackPolishPointer;

  //既読フラグのポインタ
  private SparseArray<Integer> kidokuPointerList = new SparseArray<Integer>();

  //タイマーコマンド時に調測される起算時間
  private long timerwait = 0;
  //アイテム表示中
  public boolean showItem;
  //スクリプト中のタイマー用
  public long scriptWaitTimer;
  
  /**
   * Gives the start offset for each 'layer show' type and, negated, the move for each hide type.
   * For example, "↑" shows a layer 150 below its target y and slides it up, while hiding with "↑"
   * moves it 150 upward. Unknown type names fall back to "fade". "notime" makes show take 0 ms.
   */
  private final Map<String, TPoint> ShowLayerMap = new HashMap<String, TPoint>() {
    { put("notime", new TPoint(0, 0));
      put("fade", new TPoint(0, 0));
      put("→", new TPoint(-200, 0));
      put("←", new TPoint(200, 0));
      put("↓", new TPoint(0, -150));
      put("↑", new TPoint(0, 150));
      put("→→", new TPoint(-30, 0));
      put("←←", new TPoint(30, 0));
      put("↓↓", new TPoint(0, -20));
      put("↑↑", new TPoint(0, 20));
      put("fall", new TPoint(0, 0));
    }
  };
  
  /**
   * Holds the commands queued by '#delay ms cmd ...', each due at the script time plus ms.
   * tickDelay runs the entries that are due, and flashDelay runs all of them at once.
   */
  private List<delayClass> delayList = new ArrayList<delayClass>();
  /**
   * A delayed command. com is a private copy of the words, so it stays independent of the caller's
   * array. str is a short label used only for the debug overlay. For example, 'layer set bg ...'
   * gives "set:bg" and 'bgm town' gives "bgm:town". For layer entries, com[1] must have at least
   * three characters.
   */
  private class delayClass {
    private String[] com;
    private long time;
    private String str;
    delayClass(String[] scriptCommand, long time) {
      com = new String[scriptCommand.length];
      System.arraycopy(scriptCommand, 0, com, 0, scriptCommand.length);
      this.time = time;
      if ("layer".equals(com[0]))
        str = com[1].substring(0, 3) + ":" + com[2];
      else if ("bgm".equals(com[0]) || "se".equals(com[0]))
        str = com[0] + ":" + com[1];
      else
        str = com[0];
    }
  }

  /**
   * '#savemessage text' with exactly one word stores the text here. Any other number of words
   * clears it to null.
   */
  public String saveMessage = null;
  /**
   * '#tempsave' fills this list through tCanvasDelta.tempSave. '#tempload' deletes all layers and
   * replays each stored line through comLayer, split on spaces.
   */
  public List<String> tempSave = new ArrayList<String>();
  
  /**
   * The cast requires the context to be the Avg activity. Every subsystem this class uses is
   * reached through that reference.
   */
  public TScript(Context context) {
    this.avg = (Avg)context;
  }

  //----------------------------------------------------------------
  //スクリプト
  //----------------------------------------------------------------
  public boolean loadScript(String fileName) {
    // Only the initial and "title" scripts set disabledToast. Other scripts leave the flag as it
    // was.
    if (fileName.equals(InitialScriptFileName) || fileName.equals("title"))
      avg.tmediaplayer.disabledToast = true;
    ScriptStatus scriptStatus = avg.localdata.script.getStatus();
    scriptStatus.getName();
    // The status name changes before the file is read. On failure the callers (nextScript,
    // callScript, returnScript) restore the previous name themselves.
    scriptStatus.setName(fileName);
    List<String> s = this.avg.tStorageBeta.loadText(ScriptPath, fileName);
    // A null text result counts as failure. The toast is shown and false is returned, and the old
    // source, counter and flags are left untouched.
    if (s != null) {
      // On success the new source replaces the old one and the counter restarts at 0. The wait
      // flags below and the sync list are cleared, so a jump never inherits a pending wait from
      // the previous file, and read-marks are rebuilt for the new file.
      scriptSource = s;
      scriptCounter = 0;
      scriptLoadingFlag = false;
      scriptName = fileName;
      this.initializeKidoku();
      syncWait = false;
      movieWait = false;
      mesWait = false;
      voiceNoCut = false;
      syncList.clear();
      mesShakeWait = false;
      delayFlag = false;
      return true;
    }
    Toast.makeText(this.avg, "file not found:" + ScriptPath + "/" + fileName, Toast.LENGTH_SHORT).show();
    return false;
  }
  /**
   * 初期スクリプトロード
   */
  public void loadInitialScript() {
    this.loadScript(InitialScriptFileName);    
  }
  /**
   * Returns 0 before any script has been loaded.
   */
  public int getScriptSourceSize() {
    return (this.scriptSource != null ? this.scriptSource.size() : 0);
  }
  /**
   * スクリプト分析
   * @return スクリプトの種類(ScNone,ScComment,SCommand,ScMessage,ScMessageNoWait,ScMessageAdd,ScMessageAddNoWait)
   */
  private int analysis() {
    char c = '\0';  
    // Scans the current line for the first character that is not a space or tab. The loop leaves
    // that character in c and its index in i.
    int scriptSize = this.scriptSource.get(this.scriptCounter).length();
    int i;
    for (i = 0; scriptSize > i; i++) {
      c = this.scriptSource.get(this.scriptCounter).charAt(i);
      if (' ' != c && '\t' != c) {
        break;
      }
    }
    // A blank or whitespace-only line is consumed and reported as ScNone.
    if (scriptSize == i) {
      this.scriptCounter++;
      return ScNone;
    }
    // A line whose first visible character is ';' or '.' is a comment and is consumed whole.
    if (';' == c || '.' == c) {
      //コメント行
      this.scriptCounter++;
      return ScComment;
    }
    if ('#' == c) {
      //コマンド行
      this.scriptCommand = null;
      String str = this.scriptSource.get(this.scriptCounter);
      // analysedScript records the line index (before the increment below) followed by the raw
      // text, for example "12\n#bgm town".
      this.analysedScript = this.scriptCounter + "\n" + str;
      // Any ';' in the line cuts off the rest as a comment, so no command argument can contain
      // ';'.
      int comment = str.indexOf(';');
      if (0 < comment) {
        str = str.substring(0, comment);
      }
      int p = i + 1;
      int start = p;
      boolean space = false;
      // The first pass counts words. pcount starts at 1 for the command name and grows each time a
      // non-space follows a run of spaces. Only ' ' separates words, so a tab stays inside a word.
      // For example, "#layer  move bg" counts 3.
      int pcount = 1;
      for (;p < str.length(); p++) {
        if (space) {
          if (' ' != str.charAt(p)) {
            pcount++;
            space = false;
          }
        } else {
          if (' ' == str.charAt(p)) {
            space = true;
          }
        }
      }
      // The second pass fills the array and lower-cases every word, so commands and their
      // arguments compare case-insensitively. For example, "#Layer Show BG" becomes
      // {"layer","show","bg"}, and file names and literal text are lower-cased too.
      start = p = i + 1;
      this.scriptCommand = new String[pcount];
      space = false;
      pcount = 0;
      for (;p < str.length(); p++) {
        if (space) {
          if (' ' != str.charAt(p)) {
            start = p;
            space = false;
          }
        } else {
          if (' ' == str.charAt(p)) {
            this.scriptCommand[pcount] = str.substring(start, p).toLowerCase();
            pcount++;
            space = true;
          }
        }
      }
      // The last word has no space after it, so it is stored here. If the line ended in spaces,
      // the final word was already stored at that space.
      if (!space) {
        this.scriptCommand[pcount] = str.substring(start, str.length()).toLowerCase();
      }
      this.scriptCounter++;
      return SCommand;
    }
    //一般メッセージ
    this.scriptMessage = "";
    int ret = ScMessage;
    do {
      if (this.scriptCounter < this.scriptSource.size()) {
        String str = this.scriptSource.get(this.scriptCounter++);
        int strlen = str.length();
        // A blank line ends the message and is consumed, so the message keeps the default
        // ScMessage kind.
        if ((i = TF.skipSpace(str, 0)) == strlen) {
          break;
        }
        // コメントなら読み飛ばし、コマンドまたは表示記号ならメッセージ終了
        c = str.charAt(i);
        // A command line ends the message. The counter steps back so the next analysis() call
        // reads that command.
        if (c == '#') {
          this.scriptCounter--;
          break;
        }
        // ';' lines inside a message are skipped. Unlike the check above, a '.' line here is kept
        // as text.
        if (c == ';') {
          continue;
        }
        // The marker line is consumed and decides the kind: '*' gives ScMessage, '**' gives
        // ScMessageAdd, '+' gives ScMessageNoWait and '++' gives ScMessageAddNoWait. tick uses
        // setText for the first and third kinds and addText for the two Add kinds.
        if (c == '*') {
          if (i + 1 < strlen && str.charAt(i + 1) == '*') {
            ret = ScMessageAdd;
          }
          break;
        } else if (c == '+') {
          ret = i + 1 < strlen && str.charAt(i + 1) == '+'? ScMessageAddNoWait: ScMessageNoWait;
          break;
        }
        str = str.substring(TF.skipSpace(str, 0));
        // A line wrapped in 【 】 is joined without a "[r]" after it, so the next line continues
        // directly after it.
        if (str.length() == 0 || str.charAt(0) != '【' || str.charAt(str.length() - 1) != '】') {
          str += "[r]";
        }
        this.scriptMessage += str;
      } else {
        break;
      }
    } while (true);
    // If the message found no text, for example a marker line right after another marker, the
    // result is ScNone and tick simply moves on.
    if (0 == this.scriptMessage.length()) {
      return ScNone;
    }
    // Removes the last three characters, which are the "[r]" added after the final line. For two
    // plain lines "Hello" and "World" the buffer is "Hello[r]World[r]", and this step leaves
    // "Hello[r]World".
    this.scriptMessage = this.scriptMessage.substring(0, this.scriptMessage.length() - 3);
    return ret;
  }
  public void tick(long scriptMessageTime) {  
    int i;
    
    // Once the counter has passed the last line, tick does nothing. The script stays parked until
    // something reloads it or moves the counter.
    if (this.scriptCounter >= this.scriptSource.size()) {
      return;
    }    
    // synclist wait
    if (this.syncList.size() > 0) {
      // Drops synced layers that have stopped, in list order, and stops at the first one that is
      // still moving. The removal runs after the loop so the list isn't modified while it is being
      // iterated.
      List<String> delList = new ArrayList<String>();
      boolean w = false;
      for (String layername: syncList) {
        if (this.avg.tCanvasDelta.isLayerAction(layername)) {
          w = true;
          break;
        }            
        delList.add(layername);
      }
      for (String layername: delList) {
        this.syncList.remove(layername);
      }
      delList = null;
      if (w) {
        return;
      }
    }
    //Sync wait
    if (this.syncWait) {
      if (this.avg.tCanvasDelta.isLayerAction()) {
        return;
      }
      this.syncWait = false;
    }
    // movie2の再生結果待ち
    if (this.avg.tmovie2 != null && this.movieWait) {
      if (this.avg.tmovie2.isPlaying()){
        return;
      }
      this.movieWait = false;
    }
    //メッセージ表示終了待ち
    if (this.mesWait) {
      // While the window is busy, a centre D-pad press skips it. Key state is cleared so the press
      // isn't seen twice, the message window is flashed and pending delays run. For messages other
      // than '+' kinds, a playing voice is stopped when the voice-cut option is on, and the stored
      // voice is cleared.
      if (this.avg.tMessageBeta.isBusy()) {
        if (this.avg.tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
          this.avg.tKey.clear();
          this.avg.tKey.clearKeyCode();
          this.avg.tMessageBeta.flash();
          //delayをflash
          this.flashDelay();
          //Voiceカット
          if (!this.voiceNoCut) {
            if (this.avg.tmediaplayer.isPlayingVoice() && this.avg.globaldata.environment.getVoiceCut()) {
              this.avg.tmediaplayer.stopVoice(false);
            }
            this.avg.localdata.script.setVoice(null);
          }
          this.voiceNoCut = false;
        }
        // Returns even after a skip. The script goes on at a later tick, once isBusy() reports
        // false.
        return;
      }
      this.mesWait = false;
    }
    //メッセージウィンドウシェイク待ち
    if (this.mesShakeWait) {
      if (this.avg.tCanvasDelta.isMessageWindowShake()) {
        return;
      }
      this.mesShakeWait = false;
    }
    //アイテム表示中
    if (this.showItem) {
      return;
    }
    //------------------------------
    //スクリプト解析
    //------------------------------
    int rc;
    // During this tick, the last '#bgm' command and the last '#se' command per channel 0-3 are
    // only remembered. They are played after the loop, so a run of sound commands handled in one
    // tick collapses to the final setting for each track.
    String[] bgm = null;
    String[] se0 = null;
    String[] se1 = null;
    String[] se2 = null;
    String[] se3 = null;
    String mode = null;
    String file = null;
    scriptLoop:
    do {
      // Each pass records the file name and line index before analysis() moves past the line. Save
      // points, choices and jumps use these saved values to store where the command started.
      this.scriptNameSave = this.avg.localdata.script.getStatus().getName();
      this.scriptCounterSave = this.scriptCounter;
      rc = this.analysis();
      if (SCommand == rc) {
        if ("layer".equals(this.scriptCommand[0])) {
          // comLayer returns true when the script must pause (a wipe, a sync or a looping sync
          // action), and that pause ends this tick.
          if (this.comLayer(this.scriptCommand, scriptMessageTime)) {
            break;
          }
        } else if ("face".equals(this.scriptCommand[0])) {
          this.comFace(this.scriptCommand, scriptMessageTime);
        } else if ("bgm".equals(this.scriptCommand[0])) {
          bgm = new String[this.scriptCommand.length];
          System.arraycopy(this.scriptCommand, 0, bgm, 0, this.scriptCommand.length);
        } else if ("se".equals(this.scriptCommand[0])) {
          // 'se ex N ...' addresses SE channel N, where only 0-3 match a case and other channel
          // numbers are dropped. A 'wait' command first plays that channel's pending sound, then
          // passes the wait to comSE, which starts the SE wait, and ends the tick. Other commands
          // replace the pending one for that channel.
          if ("ex".equals(this.scriptCommand[1])) {
            switch (TF.strToInt(this.scriptCommand[2])) {
            case 0:
              if ("wait".equals(this.scriptCommand[3])) {
                if (se0 != null) {
                  this.comSE(se0, 0);
                  se0 = null;
                }
                this.comSE(this.scriptCommand, 0);
                break scriptLoop;
              }
              se0 = new String[this.scriptCommand.length];
              System.arraycopy(this.scriptCommand, 0, se0, 0, this.scriptCommand.length);
              break;
            case 1:
              if ("wait".equals(this.scriptCommand[3])) {
                if (se1 != null) {
                  this.comSE(se1, 0);
                  se1 = null;
                }
                this.comSE(this.scriptCommand, 0);
                break scriptLoop;
              }
              se1 = new String[this.scriptCommand.length];
              System.arraycopy(this.scriptCommand, 0, se1, 0, this.scriptCommand.length);
              break;
            case 2:
              if ("wait".equals(this.scriptCommand[3])) {
                if (se2 != null) {
                  this.comSE(se2, 0);
                  se2 = null;
                }
                this.comSE(this.scriptCommand, 0);
                break scriptLoop;
              }
              se2 = new String[this.scriptCommand.length];
              System.arraycopy(this.scriptCommand, 0, se2, 0, this.scriptCommand.length);
              break;
            case 3:
              if ("wait".equals(this.scriptCommand[3])) {
                if (se3 != null) {
                  this.comSE(se3, 0);
                  se3 = null;
                }
                this.comSE(this.scriptCommand, 0);
                break scriptLoop;
              }
              se3 = new String[this.scriptCommand.length];
              System.arraycopy(this.scriptCommand, 0, se3, 0, this.scriptCommand.length);
              break;
            }
          } else {
            // A plain 'se' shares the se0 slot with 'se ex 0'. '#se wait' flushes that slot,
            // starts the SE wait and ends the tick.
            if ("wait".equals(this.scriptCommand[1])) {
              if (se0 != null) {
                this.comSE(se0, 0);
                se0 = null;
              }
              this.comSE(this.scriptCommand, 0);
              break;
            }
            se0 = new String[this.scriptCommand.length];
            System.arraycopy(this.scriptCommand, 0, se0, 0, this.scriptCommand.length);
          }
        } else if ("se2".equals(this.scriptCommand[0])) {
          // Picks one of the listed files at random. With k names, Math.random()*k gives 0..k-1,
          // and adding 1 skips the command word, so '#se2 a b c' uses index 1, 2 or 3. The sound
          // plays at once on TrackSE0 and the tick ends.
          int nfile = (int)(Math.random() * (this.scriptCommand.length - 1)) + 1;
          String filename = this.scriptCommand[nfile];
          this.avg.tmediaplayer.play(TMediaPlayer.TrackSE0, filename, false, 1);
          break;
        } else if ("voice".equals(this.scriptCommand[0])) {
          // Every voice form ends the tick. 'stop' stops the voice track, and 'wait' clears the
          // stored voice and starts the voice wait. Otherwise the name, or the local value of a
          // '$' variable, is stored for saves and played only when the voice volume is above 0,
          // voice mode is on and skip is off.
          if ("stop".equals(this.scriptCommand[1])) {
            this.avg.tmediaplayer.stop(TMediaPlayer.TrackVoice, true);
            break;
          } else if ("wait".equals(this.scriptCommand[1])) {
            this.avg.localdata.script.setVoice(null);
            this.avg.startVoiceWait();
            break;
          } else {
            String fname;
            if (this.scriptCommand[1].charAt(0) == '$') {
              fname = this.avg.localdata.flags.getLocalFlag(this.scriptCommand[1]);
            } else {
              fname = this.scriptCommand[1];
            }
            this.avg.localdata.script.setVoice(fname);
            if (this.avg.globaldata.environment.getVoiceVolume() > 0 && this.avg.globaldata.environment.getVoiceMode() && !this.avg.isSkip()) this.avg.tmediaplayer.playVoice(fname);
            break;
          }
        } else if ("if".equals(this.scriptCommand[0])) {
          // '#if expr target' jumps to the label or file when expr is true and falls through when
          // it is false. '#if expr' without a target opens a block: when true the following lines
          // run, and when false gotoElse moves to the matching #elseif, #else or #endif.
          if (this.checkExpression(this.scriptCommand[1])) {
            if (this.scriptCommand.length >= 3) {
              if (!this.gotoLabelorFile(this.scriptCommand[2])) {
                this.avg.cleanScript();
                this.nextScript("title");
                break;
              }
            }
          } else {
            if (this.scriptCommand.length < 3) this.scriptCounter = this.gotoElse(this.scriptCounter);
          }
        } else if ("else".equals(this.scriptCommand[0])) {
          // Reaching #else or #elseif during execution means an earlier branch has run, so
          // everything up to the matching #endif is skipped. #elseif conditions are only evaluated
          // by gotoElse.
          this.scriptCounter = this.gotoEndif(this.scriptCounter);
        } else if ("elseif".equals(this.scriptCommand[0])) {
          this.scriptCounter = this.gotoEndif(this.scriptCounter);
        } else if ("endif".equals(this.scriptCommand[0])) {
        } else if ("goto".equals(this.scriptCommand[0])) {
          // '#goto file:label' loads another file at a label. Without ':', the name is first
          // looked up as a label in this file and then loaded as a file. On any failure the script
          // is cleaned and the title script is loaded.
          String filename = this.scriptCommand[1]; 
          int pos = filename.indexOf(':');
          if (pos != -1 ? !this.nextScript(filename.substring(0, pos), filename.substring(pos + 1)) : !this.gotoLabelorFile(filename)) {
            this.avg.cleanScript();
            this.nextScript("title");
            break;
          }
        } else if ("next".equals(this.scriptCommand[0])) {
          // Stores this command's line as the resume point and calls save(0) before loading the
          // next file from its first line. next2 is the same without the save.
          this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
          this.avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
          this.avg.tSaveLoad.save(0);
          if (!this.nextScript(this.scriptCommand[1])) {
            this.avg.cleanScript();
            this.nextScript("title");
            break;
          }
        } else if ("next2".equals(this.scriptCommand[0])) {
          this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
          this.avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
          if (!this.nextScript(this.scriptCommand[1])) {
            this.avg.cleanScript();
            this.nextScript("title");
            break;
          }
        } else if ("jump".equals(this.scriptCommand[0])) {
          // '#jump file [label]' resolves '$' arguments from local flags. The file name "this"
          // searches for the label in the current source instead of loading a file.
          this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
          this.avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
          this.avg.tSaveLoad.save(0);
          String fname;
          if (this.scriptCommand[1].charAt(0) == '$') {
            fname = this.avg.localdata.flags.getLocalFlag(this.scriptCommand[1]);
          } else {
            fname = this.scriptCommand[1];
          }
          String label = null;
          if (this.scriptCommand.length > 2) {
            if (this.scriptCommand[2].charAt(0) == '$') {
              label = this.avg.localdata.flags.getLocalFlag(this.scriptCommand[2]);
            } else {
              label = this.scriptCommand[2];
            }
          }
          if ("this".equals(fname)) {
            int position = gotoLabel(label);
            // A position of 0 or less covers both the null-label result (0) and a label that
            // wasn't found (-1), and it sends play to the title script.
            if (0 >= position) {
              this.avg.cleanScript();
              nextScript("title");
              break;
            }
            this.scriptCounter = position;
          } else {
            if (!this.nextScript(fname, label)) {
              this.avg.cleanScript();
              this.nextScript("title");
              break;
            }
          }
        } else if ("call".equals(this.scriptCommand[0])) {
          // Stores the resume point and saves, then resolves each '$' part of "file:label" through
          // local flags, keeping the literal text when the flag is unset. callScript records the
          // line after this command as the return point.
          this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
          this.avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
          this.avg.tSaveLoad.save(0);
          String[] temp = this.scriptCommand[1].split(":");
          for (i=0;i < temp.length ;i++) {
            if (temp[i].length() >= 2 && temp[i].charAt(0) == '$') {
              file = this.avg.localdata.flags.getLocalFlag(temp[i]);
              if (file != null) {
                temp[i] = file;
              }
            }
          }
          if (!this.callScript(temp[0])) {
            this.avg.cleanScript();
            this.nextScript("title");
            break;
          }
          // The label part is looked up in the newly loaded file. If it isn't a label there,
          // gotoLabelorFile loads it as yet another file.
          if (temp.length >= 2 && !gotoLabelorFile(temp[1])) {
            this.avg.cleanScript();
            this.nextScript("title");
            break;
          }
        } else if ("call2".equals(this.scriptCommand[0])) {
          // The same as 'call', but without recording the resume point or saving.
          String[] temp = this.scriptCommand[1].split(":");
          for (i=0;i < temp.length ;i++) {
            if (temp[i].length() >= 2 && temp[i].charAt(0) == '$') {
              file = this.avg.localdata.flags.getLocalFlag(temp[i]);
              if (file != null) {
                temp[i] = file;
              }
            }
          }
          if (!this.callScript(temp[0])) {
            this.avg.cleanScript();
            this.nextScript("title");
            break;
          }
          if (temp.length >= 2 && !gotoLabelorFile(temp[1])) {
            this.avg.cleanScript();
            this.nextScript("title");
            break;
          }
        } else if ("return".equals(this.scriptCommand[0])) {
          // Saves at the 'return' line, then resumes the caller at the line after its call.
          // return2 does the same without the save.
          this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
          this.avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
          this.avg.tSaveLoad.save(0);
          if (!this.returnScript()) {
            this.avg.cleanScript();
            this.nextScript("title");
            break;
          }
        } else if ("return2".equals(this.scriptCommand[0])) {
          if (!this.returnScript()) {
            this.avg.cleanScript();
            this.nextScript("title");
            break;
          }
        } else if ("select".equals(this.scriptCommand[0])) {
          //Skip,Auto解除
          if (!this.avg.debugFlag){
            this.avg.setSkipFlag(false);
            this.avg.setAutoFlag(false);
            this.avg.tCanvasDelta.setIconMode(TCanvas.ModeOff);
          }
          //バイブレーション
          this.vibrate(VibrateCount);
          // '#select L1 L2 ...' gives one choice per label, with the caption taken from the script
          // lines that follow the command. setSelectMenu moves the counter past those lines, and a
          // flags value of -1 shows and enables every choice. The resume point and save happen
          // before the select phase takes over.
          if (this.setSelectMenu(this.scriptCommand.length - 1, -1, -1, 1)) {
            this.avg.tSelect.makeSelect(this.select);
            this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
            this.avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
            this.avg.tSaveLoad.save(0);
            this.avg.setPhase(TStatus.PSelectTick);
            break;
          }
        } else if ("select2".equals(this.scriptCommand[0])) {
          //Skip,Auto解除
          if (!this.avg.debugFlag){
            this.avg.setSkipFlag(false);
            this.avg.setAutoFlag(false);
            this.avg.tCanvasDelta.setIconMode(TCanvas.ModeOff);
          }
          //バイブレーション
          this.vibrate(VibrateCount);
          // '#select2 X L1 L2 ...' has its labels start at index 2, and word 1 is passed to
          // makeSelect as an extra argument.
          if (this.setSelectMenu(this.scriptCommand.length - 2, -1, -1, 2)) {
            this.avg.tSelect.makeSelect(this.select, this.scriptCommand[1]);
            this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
            this.avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
            this.avg.tSaveLoad.save(0);
            this.avg.setPhase(TStatus.PSelectTick);
            break;
          }
        } else if ("fselect".equals(this.scriptCommand[0])) {
          //Skip,Auto解除
          if (!this.avg.debugFlag){
            this.avg.setSkipFlag(false);
            this.avg.setAutoFlag(false);
            this.avg.tCanvasDelta.setIconMode(TCanvas.ModeOff);
          }
          //バイブレーション
          this.vibrate(VibrateCount);
          // '#fselect show enable L1 L2 ...' reads two flag values as bit masks. Choice i is shown
          // when bit i of show is set and enabled when that bit is set in both masks. For example,
          // show = 5 (binary 101) with three labels shows choices 0 and 2. If no bit is set, the
          // caption lines are skipped and the script continues.
          if (this.setSelectMenu(this.scriptCommand.length - 3, this.getFlag(this.analysisFlag(this.scriptCommand[1])), this.getFlag(this.analysisFlag(this.scriptCommand[2])), 3)) {
            this.avg.tSelect.makeSelect(this.select);
            this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
            this.avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
            this.avg.tSaveLoad.save(0);
            this.avg.setPhase(TStatus.PSelectTick);
            break;
          }
        } else if ("setselect".equals(this.scriptCommand[0])) {
          // Sets the record number that decidedSelectMenu uses with addSelectFlag.
          this.selectNo = TF.strToInt(this.scriptCommand[1]);
        } else if ("map".equals(this.scriptCommand[0])) {
        } else if ("cmap".equals(this.scriptCommand[0])) {
          // 'cmap bitmap name' sets the clickable map image under img/, resolving '$' names. 'cmap
          // start' starts the map and ends the tick.
          if ("bitmap".equals(this.scriptCommand[1])) {
            String filename = this.scriptCommand[2];
            if (filename.charAt(0) == '$') {
              filename = this.avg.localdata.flags.getLocalFlag(filename);
            }
            this.avg.tClickableMap.setBitmap("img/"+filename);
          } else if ("start".equals(this.scriptCommand[1])) {
            this.avg.tClickableMap.start();
            break;
          }

        } else if ("set".equals(this.scriptCommand[0])) {  //int set
          // '#set dst src' writes the value of src (a flag reference or a literal) to dst. setFlag
          // only writes s, t and f numbered flags, so '$' or numeric destinations are ignored. For
          // example, '#set f2 s5' copies global flag 5 into local flag 2.
          FlagParam fp0 = this.analysisFlag(this.scriptCommand[1]);
          FlagParam fp1 = this.analysisFlag(this.scriptCommand[2]);
          this.setFlag(fp0, this.getFlag(fp1));
        } else if ("add".equals(this.scriptCommand[0])) {
           // add, sub, mul, and, or and xor combine the destination's current value with the
           // source. With f3 = 7, '#add f3 5' stores 12, and '#sub f3 p' subtracts 1 while
           // skipping and 0 otherwise.
           FlagParam fp0 = this.analysisFlag(this.scriptCommand[1]);
           FlagParam fp1 = this.analysisFlag(this.scriptCommand[2]);
           this.setFlag(fp0, this.getFlag(fp0) + this.getFlag(fp1));
         } else if ("sub".equals(this.scriptCommand[0])) {
            FlagParam fp0 = this.analysisFlag(this.scriptCommand[1]);
            FlagParam fp1 = this.analysisFlag(this.scriptCommand[2]);
            this.setFlag(fp0, this.getFlag(fp0) - this.getFlag(fp1));
          } else if ("mul".equals(this.scriptCommand[0])) {
            FlagParam fp0 = this.analysisFlag(this.scriptCommand[1]);
            FlagParam fp1 = this.analysisFlag(this.scriptCommand[2]);
            this.setFlag(fp0, this.getFlag(fp0) * this.getFlag(fp1));
          } else if ("div".equals(this.scriptCommand[0])) {
            FlagParam fp0 = this.analysisFlag(this.scriptCommand[1]);
            FlagParam fp1 = this.analysisFlag(this.scriptCommand[2]);
            // Division by zero throws an ArithmeticException, which is caught here and stores 0.
            // Integer division truncates toward zero, so 7/2 gives 3 and -7/2 gives -3.
            try {
              this.setFlag(fp0, this.getFlag(fp0) / this.getFlag(fp1));
            } catch (Exception ex) {
              this.setFlag(fp0, 0);
            }
          } else if ("and".equals(this.scriptCommand[0])) {
            FlagParam fp0 = this.analysisFlag(this.scriptCommand[1]);
            FlagParam fp1 = this.analysisFlag(this.scriptCommand[2]);
            this.setFlag(fp0, this.getFlag(fp0) & this.getFlag(fp1));
          } else if ("or".equals(this.scriptCommand[0])) {
            FlagParam fp0 = this.analysisFlag(this.scriptCommand[1]);
            FlagParam fp1 = this.analysisFlag(this.scriptCommand[2]);
            this.setFlag(fp0, this.getFlag(fp0) | this.getFlag(fp1));
          } else if ("xor".equals(this.scriptCommand[0])) {
            FlagParam fp0 = this.analysisFlag(this.scriptCommand[1]);
            FlagParam fp1 = this.analysisFlag(this.scriptCommand[2]);
            this.setFlag(fp0, this.getFlag(fp0) ^ this.getFlag(fp1));
          } else if ("rnd".equals(this.scriptCommand[0])) {
            FlagParam fp0 = this.analysisFlag(this.scriptCommand[1]);
            FlagParam fp1 = this.analysisFlag(this.scriptCommand[2]);
            // Stores a random integer from 0 to max-1, where max is the source value. A max of 0
            // always gives 0.
            this.setFlag(fp0, (int)(Math.random() * this.getFlag(fp1)));
          } else if ("eval".equals(this.scriptCommand[0])) {
          // '#eval name expr' stores getExpression(expr) as text, updating a global flag of that
          // name if one exists and a local one otherwise. 'name[]' appends: with $a.count = 2 the
          // target becomes "$a2" and the count becomes 3. '#eval name random n' stores a value
          // from 0 to n-1, always in a local flag.
          String str1 = this.checkFlagArray(this.scriptCommand[1], true);
          String fstr;
          if ("random".equals(this.scriptCommand[2])) {
              int maxno = this.getExpression(this.scriptCommand[3]);
              fstr = String.valueOf((int)(Math.random() * maxno));
              avg.localdata.flags.setLocalFlag(str1, fstr);
            } else {
              int fno = this.getExpression(this.checkFlagArray(this.scriptCommand[2]));
              fstr = Integer.toString(fno);
              if (avg.globaldata.flags.getGlobalFlag(str1) != null)
                avg.globaldata.flags.setGlobalFlag(str1, fstr);
              else
                avg.localdata.flags.setLocalFlag(str1, fstr);
            }
          } else if ("string".equals(this.scriptCommand[0])) {
            // '#string name a + b ...' rejoins the words with single spaces, splits them on '+'
            // and concatenates each trimmed part. A part uses its global value if one exists, then
            // its local value, and otherwise its own literal text. Because analysis() lower-cases
            // words, with $n = "Ken", '#string $msg Hi + $n' stores "hiKen".
            String fname = this.checkFlagArray(this.scriptCommand[1], true);
            String fstr = this.scriptCommand[2];
            for (i=3;i < this.scriptCommand.length ;i++) {
              fstr += (" " + this.scriptCommand[i]);
            }
            String fstr2 = "";
            String[] temp = fstr.split("\\+");
            String temp1;
            for (String s1 : temp) {
              temp1 = s1.trim();
              String fn = this.checkFlagArray(temp1);
              String fn2 = avg.globaldata.flags.getGlobalFlag(fn);
              if (fn2 != null) {
                fstr2 += fn2;
              } else if (temp1.length() >= 2 && temp1.charAt(0) == '&' && temp1.charAt(1) == '$') {
                fn = this.checkFlagArray(temp1).substring(1);
                fn2 = avg.localdata.flags.getLocalFlag(fn);
                if (fn2.charAt(0) == '$')
                  fn2 = avg.localdata.flags.getLocalFlag(fn2);
                fstr2 += fn2;
              } else {
                fn2 = avg.localdata.flags.getLocalFlag(this.checkFlagArray(temp1));
                if (fn2 != null)
                  fstr2 += fn2;
                else
                  fstr2 += temp1;
              }
            }
            LogUtil.log(fstr2);
            if (avg.globaldata.flags.getGlobalFlag(fname) != null)
              avg.globaldata.flags.setGlobalFlag(fname, fstr2);
            else
              avg.localdata.flags.setLocalFlag(fname, fstr2);
              LogUtil.log(fname + ":" + fstr + ":" + fstr2);
          } else if ("string2".equals(this.scriptCommand[0])) {
            // Stores the rest of the line literally, lower-cased and single-spaced like every
            // command word, with no '+' joining and no array conversion.
            String fname = this.scriptCommand[1];
            String fstr = this.scriptCommand[2];
            for (i=3;i < this.scriptCommand.length ;i++) {
              fstr += (" " + this.scriptCommand[i]);
            }
            if (avg.globaldata.flags.getGlobalFlag(fname) != null)
              avg.globaldata.flags.setGlobalFlag(fname, fstr);
            else
              avg.localdata.flags.setLocalFlag(fname, fstr);
          LogUtil.log(fname + ":" + fstr);
          } else if ("arrayof".equals(this.scriptCommand[0])) {
            // '#arrayof dst src index' splits a comma list and stores the element at the given
            // index. The list is the local value of src if one is set, and otherwise src's own
            // text. For example, src "a,b,c" with index 1 stores "b".
            String fname = this.scriptCommand[1];
            String fvar = this.scriptCommand[2];
            int findex = this.getExpression(this.scriptCommand[3]);
            String str = avg.localdata.flags.getLocalFlag(fvar);
            if (str != null) {
              fvar = str;
            }
            String[] fvs = fvar.split(",");
            avg.localdata.flags.setLocalFlag(fname, fvs[findex]);
            LogUtil.log(fname + ":" + fvs[findex]);
          } else if ("delete".equals(this.scriptCommand[0])) {
            //f[num]
            if (this.scriptCommand.length == 3) {
              // '#delete name value' removes the first element equal to value from the list
              // name0..name(count-1). Later elements shift down by one, the last slot is deleted
              // and name.count drops by 1. For example, [a,b,c] minus b gives [a,c] with a count
              // of 2.
              String fname = this.scriptCommand[1];
              String fstr = this.scriptCommand[2];
              String cname = fname + ".count";
              int cc = avg.localdata.flags.getLocalFlagInt(cname);
              int del;
              for (del = 0; del < cc; del++) {
                if (fstr.equals(avg.localdata.flags.getLocalFlag(fname + del))) {
                  break;
                }
              }
              for (; del < cc - 1; del++) {
                fstr = avg.localdata.flags.getLocalFlag(fname + String.valueOf(del + 1));
                avg.localdata.flags.setLocalFlag(fname + String.valueOf(del), fstr);
              }
              avg.localdata.flags.deleteFlag(fname + String.valueOf(del));
              avg.localdata.flags.setLocalFlag(cname, String.valueOf(cc - 1));
            } else if (this.scriptCommand[1].length() > 2 && this.scriptCommand[1].charAt(this.scriptCommand[1].length() - 2) == '[' && this.scriptCommand[1].charAt(this.scriptCommand[1].length() - 1) == ']') {
              // '#delete name[]' deletes every local key made of name followed by digits, and
              // resets name.count to "0". The leading backslash escapes the '$' at the start of
              // variable names so the regex matches it literally.
              String str = this.scriptCommand[1].substring(0, this.scriptCommand[1].length() - 2);
              String patternStr = "\\" + str + "[0-9]+$";
              for (String key : avg.localdata.flags.getLocalKeys()) {
                if (key.matches(patternStr)) {
                  avg.localdata.flags.deleteFlag(key);
                }
              }
              avg.localdata.flags.setLocalFlag(str + ".count", "0");
            } else
              avg.localdata.flags.deleteFlag(this.scriptCommand[1]);
          } else if ("clearvar".equals(this.scriptCommand[0])) {
          // Deletes every local '$f.' variable except the arrays named as arguments, whose
          // numbered elements and .count keys are kept, and deletes every '$tf.' variable. For
          // example, '#clearvar $f.items' keeps $f.items0, $f.items1 and $f.items.count.
          String[] keys = avg.localdata.flags.getLocalKeys();
          boolean fFlag;
          for (String key : keys) {
            if (key.matches("\\$f\\..*")) {
              fFlag = true;
              for (i = 1; i < this.scriptCommand.length; i++) {
                  String patternStr = "\\" + this.scriptCommand[i] + "\\d+";
                  String pcountStr = "\\" + this.scriptCommand[i] + ".count";
                  if (key.matches(patternStr) || key.matches(pcountStr)) {
                    fFlag = false;
                    break;
                  }
              }
              if (fFlag) {
                avg.localdata.flags.deleteFlag(key);
              }
            } else if (key.matches("\\$tf\\..*")) {
              avg.localdata.flags.deleteFlag(key);
            }
          }
        } else if ("exchange".equals(this.scriptCommand[0])) {
          String fname = this.scriptCommand[1];
            String fstr = this.scriptCommand[2];
            String fstr2 = this.scriptCommand[3];
            // Replaces every element of list name that equals the old value with the new value,
            // across name0..name(count-1).
            int cc = avg.localdata.flags.getLocalFlagInt(fname + ".count");
            for (i = 0; i < cc; i++) {
              if (fstr.equals(avg.localdata.flags.getLocalFlag(fname + i))) {
                avg.localdata.flags.setLocalFlag(fname + i, fstr2);
              }
            }
        } else if ("setmemory".equals(this.scriptCommand[0])) {
            int num = TF.strToInt(this.scriptCommand[1]);
            avg.globaldata.flags.setMemoryFlag(num, true);
        } else if ("endmemory".equals(this.scriptCommand[0])) {
            // Acts only in memory mode: it clears the script, keeps memory mode set and returns to
            // the title script. Outside memory mode the line is ignored.
            if (this.avg.isMemorymodeFlag()) {
              this.avg.cleanScript();
              this.avg.setMemorymodeFlag(true);
              this.nextScript("title");
              break;
            }
          } else if ("wait".equals(this.scriptCommand[0])) {
            long ticks = System.currentTimeMillis();
            // Stores an absolute deadline in scriptWaitTimer and hands control to the PWaitTick
            // phase. If the argument reads as 500, a wait started at time T ends at T+500. wait2
            // uses PWait2Tick instead.
            this.scriptWaitTimer = ticks + TF.strToInt(this.scriptCommand[1]);
            this.avg.setPhase(TStatus.PWaitTick);
            break;
          } else if ("wait2".equals(this.scriptCommand[0])) {
          long ticks = System.currentTimeMillis();
            this.scriptWaitTimer = ticks + TF.strToInt(this.scriptCommand[1]);
            this.avg.setPhase(TStatus.PWait2Tick);
            break;
          } else if ("keywait".equals(this.scriptCommand[0])) {
            // Clears pending keys so an earlier press can't end the wait, records the resume point
            // and lets Avg run the key wait.
            this.avg.tKey.clear();
            this.avg.tKey.clearKeyCode();
            this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
            this.avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
            this.avg.startKeyWait();
            break;
          } else if ("keywaitex".equals(this.scriptCommand[0])) {
            // Waits through the message window instead. setWait() plus mesWait means the
            // centre-key handling at the top of tick applies.
            this.avg.tKey.clear();
            this.avg.tKey.clearKeyCode();
            this.avg.tMessageBeta.setWait();
            this.mesWait = true;
            break;
          } else if ("timer".equals(this.scriptCommand[0])) {
            long ticks;
            // '#timer reset' stores a reference time, and '#timer wait N' waits only for the part
            // of N ms that remains. For example, a reset at T followed by 'wait 1000' at T+300
            // waits 700 ms, and it doesn't wait at all once 1000 ms have passed. '#timer end' sets
            // the value back to 0, which also re-enables flashDelay.
            if ("reset".equals(this.scriptCommand[1])) {
              this.timerwait = System.currentTimeMillis();
            } else if ("wait".equals(this.scriptCommand[1])) {
              ticks = System.currentTimeMillis();
              long ww = TF.strToInt(this.scriptCommand[2]) - (ticks - this.timerwait);
              if (ww > 0) {
                this.scriptWaitTimer = ticks + ww;
                this.avg.setPhase(TStatus.PWaitTick);
                break;
              }
            } else if ("end".equals(this.scriptCommand[1])) {
              this.timerwait = 0;
            }
          } else if ("vibration".equals(this.scriptCommand[0])) {
            if (this.avg.globaldata.environment.getVibrationMode()) this.vibrate(TF.strToInt(this.scriptCommand[1]));
          } else if ("staff".equals(this.scriptCommand[0])) {
            // Defaults are -1, opaque black (0xFF000000), three minutes (3*60*1000 = 180000) and
            // "staff". Each argument that is given replaces its default in order.
            this.avg.setSkipFlag(false);
            this.avg.setAutoFlag(false);
            this.avg.tCanvasDelta.setIconMode(TCanvas.ModeOff);
            int param1 = -1;
            int param2 = 0xFF000000;
            int param3 = 3 * 60 * 1000;//3分
            String param4 = "staff";
            if (this.scriptCommand.length > 1) param1 = TF.strToInt(this.scriptCommand[1]);
            if (this.scriptCommand.length > 2) param2 = TF.strToInt(this.scriptCommand[2]);
            if (this.scriptCommand.length > 3) param3 = TF.strToInt(this.scriptCommand[3]);
            if (this.scriptCommand.length > 4) param4 = this.scriptCommand[4];
            this.avg.tStaffRoll.start(param1, param2, param3, param4);
            break;
          } else if ("movie2".equals(this.scriptCommand[0])) {
            // When tmovie2 is null the command is ignored and the loop goes on. 'load' with an
            // argument ends the tick without loading anything. 'start name [loop]' loads unless
            // that file is already the one playing. 'wait' hands over to PMovieWait, and 'wait2'
            // sets movieWait so that tick polls isPlaying().
            if (this.avg.tmovie2 != null) {
              if (this.scriptCommand.length > 2 && "load".equals(this.scriptCommand[1])) {
                break;
              } else if (this.scriptCommand.length > 1 && "start".equals(this.scriptCommand[1])) {
                this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
                this.avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
                if (!this.scriptCommand[2].equals(this.avg.tmovie2.getPlayingFilename())) {
                  this.avg.tmovie2.load(this.scriptCommand[2],
                      this.scriptCommand.length > 3 && "loop".equals(this.scriptCommand[3]));
                }
                break;
              } else if (this.scriptCommand.length > 1 && "wait".equals(this.scriptCommand[1])) {
                this.avg.setPhase(TStatus.PMovieWait);
                break;
              } else if (this.scriptCommand.length > 1 && "wait2".equals(this.scriptCommand[1])) {
                this.movieWait = true;
                break;
              } else if (this.scriptCommand.length > 1 && "stop".equals(this.scriptCommand[1])) {
                this.avg.tmovie2.stop();
                break;
              } else if (this.scriptCommand.length > 1 && "hide".equals(this.scriptCommand[1])) {
                this.avg.tmovie2.hide();
                break;
              } else if (this.scriptCommand.length > 1 && "destroy".equals(this.scriptCommand[1])) {
                this.avg.tmovie2.destroy();
                break;
              }
            }
          } else if ("movie".equals(this.scriptCommand[0])) {
            //Skip,Auto解除
            this.avg.setSkipFlag(false);
            this.avg.setAutoFlag(false);
            this.avg.tCanvasDelta.setIconMode(TCanvas.ModeOff);
            // BGM is stopped and cleared from the save data unless the second argument is "1". The
            // movie then plays and the tick ends.
            if ((this.scriptCommand.length <= 2) || (!this.scriptCommand[2].equals("1"))) {
              this.avg.tmediaplayer.stop(TMediaPlayer.TrackBGM,false);
              this.avg.localdata.script.setBGM(null, 0);
            }
            this.avg.tmovie.play(this.scriptCommand[1]);
            break;
          } else if ("delay".equals(this.scriptCommand[0])) {
            // '#delay ms cmd args...' queues cmd and its arguments, due ms after the current
            // script time. For example, '#delay 500 layer hide chr fade 300' queues
            // {"layer","hide","chr","fade","300"}. '#delay flash' runs the whole queue now.
            if ("flash".equals(this.scriptCommand[1]))
              this.flashDelay();
            else {
              String[] dc = new String[this.scriptCommand.length - 2];
              System.arraycopy(this.scriptCommand, 2, dc, 0, dc.length);
              int wait = TF.strToInt(this.scriptCommand[1]);
              this.delayList.add(new delayClass(dc, wait + scriptMessageTime));
            }
          } else if ("title".equals(this.scriptCommand[0])) {
            // Clears the script and loads the title script, ending the tick.
            this.avg.cleanScript();
            this.nextScript("title");
            break;
          } else if ("titlemenu".equals(this.scriptCommand[0])) {
            this.avg.setPhase(TStatus.PTitleStart);
            break;
          } else if ("checktrialdisabled".equals(this.scriptCommand[0])) {
          // Local flag 0 becomes 1 when the trial is disabled in the settings, and 0 otherwise.
          this.avg.localdata.flags.setLocalFlag(0, this.avg.settings.trialDisabled ? 1 : 0);
        } else if ("menu".equals(this.scriptCommand[0])) {
          if ("enabled".equals(this.scriptCommand[1]) || "on".equals(this.scriptCommand[1])) {
            this.avg.setGameMenuEnabled(true);
          } else if ("disabled".equals(this.scriptCommand[1]) || "off".equals(this.scriptCommand[1])) {
            this.avg.setGameMenuEnabled(false);
          }
        } else if ("savedisabled".equals(this.scriptCommand[0])) {
          // Here "on" disables saving and "off" enables it, the opposite sense of the menu and
          // autosave switches around it.
          if ("disabled".equals(this.scriptCommand[1]) || "on".equals(this.scriptCommand[1])) {
            this.avg.setSaveDisabled(true);
          } else if ("enabled".equals(this.scriptCommand[1]) || "off".equals(this.scriptCommand[1])) {
            this.avg.setSaveDisabled(false);
          }
        } else if ("autosave".equals(this.scriptCommand[0])) {
          if ("enabled".equals(this.scriptCommand[1]) || "on".equals(this.scriptCommand[1])) {
            this.avg.localdata.script.setAutoSave(true);
          } else if ("disabled".equals(this.scriptCommand[1]) || "off".equals(this.scriptCommand[1])) {
            this.avg.localdata.script.setAutoSave(false);
          }
        } else if ("mes".equals(this.scriptCommand[0])) {
            mode = this.scriptCommand[1];
            if ("initialize".equals(mode)) {
              this.avg.tMessageBeta.initialize();
              this.avg.tMessageBeta.initialize();
              // Resets the local $mesx variable to "0" along with the window.
              avg.localdata.flags.setLocalFlag("$mesx", "0");
            } else if ("mode".equals(mode)) {
              this.avg.tMessageBeta.createWindow(this.getExpression(this.scriptCommand[2]), this.getExpression(this.scriptCommand[3]));
            } else if ("on".equals(mode)) {
              // The show duration defaults to 250 ms and is 0 while skipping, and the window
              // number defaults to -1. mesWait is set only when showWindow returns true, so the
              // script waits just while there is something to finish.
              int duration = this.scriptCommand.length > 2? this.getExpression(this.scriptCommand[2]): 250;
              if (this.avg.isSkip()) duration = 0;
              int wnum = this.scriptCommand.length > 3? this.getExpression(this.scriptCommand[3]): -1;
              if (this.avg.tMessageBeta.showWindow(wnum, duration)) this.mesWait = true;
            } else if ("off".equals(mode)) {
              // Hiding is done only when the window is shown, and the face image is cleared
              // afterwards.
              if (this.avg.tMessageBeta.isShow()) {
                int duration = this.scriptCommand.length > 2? this.getExpression(this.scriptCommand[2]): 250;
                if (this.avg.isSkip()) duration = 0;
                int wnum = this.scriptCommand.length > 3? this.getExpression(this.scriptCommand[3]): -1;
                if (this.avg.tMessageBeta.hideWindow(wnum, duration)) this.mesWait = true;
                this.avg.tMessageBeta.clearFace();
              }
            } else if ("clear".equals(mode)) {
              int wnum = this.scriptCommand.length > 2? this.getExpression(this.scriptCommand[2]): -1;
              this.avg.tMessageBeta.setText(wnum, null, false);
            } else if ("cr".equals(mode)) {
              int wnum = this.scriptCommand.length > 2? this.getExpression(this.scriptCommand[2]): -1;
              this.avg.tMessageBeta.cr(wnum);
            } else if ("locate".equals(mode)) {
              // '#mes locate x N' or '#mes locate y N' sets one coordinate. Any other first word
              // is evaluated as x with N as y, for example 'mes locate 10 20'.
              String xy = this.scriptCommand[2];
              int position = this.getExpression(this.scriptCommand[3]);
              int wnum = this.scriptCommand.length > 4? this.getExpression(this.scriptCommand[4]): -1;
              if ("x".equals(xy))
                this.avg.tMessageBeta.locatex(wnum, position);
              else if ("y".equals(xy))
                this.avg.tMessageBeta.locatey(wnum, position);
              else
                this.avg.tMessageBeta.locate(wnum, this.getExpression(xy), position);
            } else if ("history".equals(mode)) {
              // Clears the history. "true" then enables logging ($historydisabled = "0") and
              // "false" disables it ("1"); any other value leaves the flag unchanged. Message
              // logging in tick reads this flag.
              this.avg.tMessageBeta.clearHistory();
              if ("true".equals(this.scriptCommand[2]))
                this.avg.localdata.flags.setLocalFlag("$historydisabled", "0");
              else if ("false".equals(this.scriptCommand[2]))
                this.avg.localdata.flags.setLocalFlag("$historydisabled", "1");
            } else if ("shake".equals(this.scriptCommand[1])){
              // 'wait' sets mesShakeWait and ends the tick, and 'stop' ends the shake. Otherwise,
              // with effects enabled, the words are height, width, vTime, hTime and count, and
              // they are passed on as width, height, hTime, vTime and count. While skipping, only
              // count 0 starts a shake.
              if ("wait".equals(this.scriptCommand[2])) {
                this.mesShakeWait = true;
                break;
              }
              if ("stop".equals(this.scriptCommand[2])) {
                this.avg.tCanvasDelta.stopMessageWindowShake();
              } else if (this.avg.globaldata.environment.getEffectMode()) {
                int height = TF.strToInt(this.scriptCommand[2]);
                int width = TF.strToInt(this.scriptCommand[3]);
                int vTime = TF.strToInt(this.scriptCommand[4]);
                int hTime = TF.strToInt(this.scriptCommand[5]);
                int count = TF.strToInt(this.scriptCommand[6]); 
                if (!this.avg.isSkip() || count == 0) this.avg.tCanvasDelta.startMessageWindowShake(width, height, hTime, vTime, count, scriptMessageTime);
              }
            }
          } else if ("fontsize".equals(this.scriptCommand[0])) {
            // "default" passes size 0. Every fontsize command ends the tick.
            if ("default".equals(this.scriptCommand[1])) this.avg.tMessageBeta.setTextSize(0);
            else this.avg.tMessageBeta.setTextSize(TF.strToInt(this.scriptCommand[1]));
            break;
          } else if ("savetitle".equals(this.scriptCommand[0])) {
            this.avg.localdata.script.setSaveTitle(this.scriptCommand[1]);
          } else if ("savemessage".equals(this.scriptCommand[0])) {
            if (this.scriptCommand.length == 2)
              this.saveMessage = this.scriptCommand[1];
            else
              this.saveMessage = null;
          } else if ("offskip".equals(this.scriptCommand[0])) {
            this.avg.setSkipFlag(false);
            this.avg.setAutoFlag(false);
            this.avg.tCanvasDelta.setIconMode(TCanvas.ModeOff);
          } else if ("album".equals(this.scriptCommand[0])) {
            // Sets the album flag when the name matches an album entry, and does nothing for
            // unknown names (index -1).
            int n = this.avg.albumdata.getAlbumGlobalIndex(this.scriptCommand[1]);
            if (n != -1) this.avg.globaldata.flags.setAlbumFlag(n, true);
          } else if ("savepoint".equals(this.scriptCommand[0])) {
            // Stores this line as the resume point and saves slot 0 without changing the flow.
            this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
            this.avg.localdata.script.getStatus().setCounter(this.scriptCounterSave);
            this.avg.tSaveLoad.save(0);
          } else if ("download".equals(this.scriptCommand[0])) {
            // '#download first [n]' starts only once, because downloadFirst stays set until
            // resetDownloadFirstFlag is called. '#download start [n]' always starts and also sets
            // force retry. '#download result' finishes the activity when the result is false. n
            // defaults to -1.
            int num = -1;
            if (this.scriptCommand.length > 1) {
              if (!this.downloadFirst && "first".equals(this.scriptCommand[1])) {
                if (this.scriptCommand.length > 2) num = TF.strToInt(this.scriptCommand[2]);
                this.avg.tDownloadFilesBeta.start(num);
                this.downloadFirst = true;
                break;
              }
              if ("start".equals(this.scriptCommand[1])) {
                if (this.scriptCommand.length > 2) num = TF.strToInt(this.scriptCommand[2]);
                this.avg.tDownloadFilesBeta.start(num);
                this.avg.tDownloadFilesBeta.setForceRetry();
                break;
              }
              if ("result".equals(this.scriptCommand[1])) {
                if (!this.avg.tDownloadFilesBeta.getResult()) {
                  this.avg.avgFinish();
                  this.avg.setPhase(TStatus.PWaitTick);
                  break;
                }
              }
            }
          } else if ("clearboughtflag".equals(this.scriptCommand[0])) {
          this.avg.authentication.clear();
          this.avg.authentication.save();
        } else if ("buycheck".equals(this.scriptCommand[0])) {
          // '#buycheck server' runs avgAuthentication and ends the tick. '#buycheck id name'
          // stores "1" in local flag name when the id is in the authentication set, and "0"
          // otherwise. The id must parse as an int, or Integer.parseInt throws.
          if ("server".equals(this.scriptCommand[1])) {
            this.avg.avgAuthentication();
            break;
          }
          this.avg.localdata.flags.setLocalFlag(this.scriptCommand[2], this.avg.authentication.contains(Integer.parseInt(this.scriptCommand[1]))? "1": "0");
        } else if ("storedialog".equals(this.scriptCommand[0])) {
            this.avg.ttitlemenu.showPurchaseDialog();
            break;
          } else if ("log".equals(this.scriptCommand[0])) {
            String str1;
            // '#log text' or '#log name text' adds a "#" entry and then the text, with a literal
            // backslash-n turned into a newline. The name, when given, goes as the second argument
            // of add.
            if (this.scriptCommand.length < 3) {
              str1 = this.scriptCommand[1].replaceAll("\\\\n", "\n");
              this.avg.tlog.add("#", null);
              this.avg.tlog.add(str1, null);
            } else {
              str1 = this.scriptCommand[2].replaceAll("\\\\n", "\n");
              this.avg.tlog.add("#", null);
              this.avg.tlog.add(str1, this.scriptCommand[1]);
            }
          } else if ("label".equals(this.scriptCommand[0])) {
            // Labels only update the debug display. gotoLabel finds them by scanning the source,
            // not through this branch.
            if (this.avg.tDebug != null) this.avg.tDebug.debugScriptLabel = " #label " + this.scriptCommand[1];
          } else if ("tempsave".equals(this.scriptCommand[0])) {
            this.avg.tCanvasDelta.tempSave(this.tempSave);
          } else if ("tempload".equals(this.scriptCommand[0])) {
            // Replays run with script time 0, so timed layer operations apply at once, and the
            // pause results of comLayer are ignored.
            this.comLayer("delete all".split(" "), 0);
            for (String com : this.tempSave) {
              this.comLayer(com.split(" "), 0);
            }
          }
        } else if (ScMessage == rc || ScMessageNoWait == rc || ScMessageAdd == rc || ScMessageAddNoWait == rc) {
          //メッセージ処理
          if (!this.delayFlag) {
            // Unless delayFlag is set, the resume point becomes the line after the marker
            // (scriptCounter has already moved past it), not scriptCounterSave, so loading a save
            // continues after this message.
            this.avg.localdata.script.getStatus().setName2(this.scriptNameSave);
            this.avg.localdata.script.getStatus().setCounter(this.scriptCounter);
          }
          // A hidden message window is shown with a 250 ms duration before the text is set.
          if (!this.avg.tMessageBeta.isShow()) {
            this.avg.tMessageBeta.showWindow(250);
          }
          switch (rc) {
          case ScMessage:
            this.avg.tMessageBeta.setText(this.scriptMessage, true);
            // History gets a "#" entry for a new message and an empty "" entry for appended text,
            // each with the current voice, unless $historydisabled is nonzero.
            if (this.avg.localdata.flags.getLocalFlagInt("$historydisabled") == 0)
              this.avg.tlog.add("#", this.avg.localdata.script.getVoice());
            this.mesWait = true;
            break;
          case ScMessageNoWait:
            this.avg.tMessageBeta.setText(this.scriptMessage, false);
            if (this.avg.localdata.flags.getLocalFlagInt("$historydisabled") == 0)
              this.avg.tlog.add("#", this.avg.localdata.script.getVoice());
            this.mesWait = true;
            this.voiceNoCut = true;
            break;
          case ScMessageAdd:
            this.avg.tMessageBeta.addText(this.scriptMessage, true);
            if (this.avg.localdata.flags.getLocalFlagInt("$historydisabled") == 0)
              this.avg.tlog.add("", this.avg.localdata.script.getVoice());
            this.mesWait = true;
            break;
          case ScMessageAddNoWait:
            this.avg.tMessageBeta.addText(this.scriptMessage, false);
            if (this.avg.localdata.flags.getLocalFlagInt("$historydisabled") == 0)
              this.avg.tlog.add("", this.avg.localdata.script.getVoice());
            this.mesWait = true;
            this.voiceNoCut = true;
            break;
          }
          // Clears the key code so that a centre press made before this message can't skip it
          // through the mesWait check at the top of tick.
          this.avg.tKey.clearKeyCode();
          // scriptCounter - 1 is the marker line, which initializeKidoku numbered. If skip is on
          // while the environment's skip mode is off and this message hasn't been read yet,
          // skipping stops. In either case the message is then marked as read.
          Integer kc = this.kidokuPointerList.get(this.scriptCounter - 1);
          if (kc != null) {
            if (this.avg.getSkipFlag() && !this.avg.globaldata.environment.getSkipMode() && !this.avg.globaldata.flags.getKidokuFlag(this.scriptName, kc)) {
              this.avg.setSkipFlag(false);
              this.avg.tCanvasDelta.setIconMode(TCanvas.ModeOff);
            }
            this.avg.globaldata.flags.setKidokuFlag(this.scriptName, kc);
          }
          // A message always ends the tick.
          break;
        }
    } while (this.scriptSource != null && this.scriptCounter < this.scriptSource.size());
    // Remembered sounds play only now, the BGM first and then SE channels 0 to 3, after whatever
    // command paused the loop.
    if (bgm != null) this.comBGM(bgm, 0);
    if (se0 != null) this.comSE(se0, 0);
    if (se1 != null) this.comSE(se1, 0);
    if (se2 != null) this.comSE(se2, 0);
    if (se3 != null) this.comSE(se3, 0);
  }//tick
  
  public void tickDelay(long scriptMessageTime) {
    Iterator<delayClass> it = this.delayList.iterator();
    // The debug overlay shows the seconds left, to one decimal place. For example, 2350 ms left
    // gives (int)(2350/100) = 23, which is shown as 2.3, followed by the entry's label.
    if (this.avg.tDebug != null) {
      if (this.delayList.size() > 0) {
        this.avg.tDebug.debugDelayText = "delay\n";
        for (delayClass d: this.delayList) {
          this.avg.tDebug.debugDelayText += (float)((int)((d.time - scriptMessageTime) / 100)) / 10 + ":" + d.str + "\n";
        }
        this.avg.tDebug.debugDelayText += "\n";
      } else {
        this.avg.tDebug.debugDelayText = "";
      }
    }
    // Entries that aren't due yet stay in the queue untouched, so due entries may run out of
    // order. Each due entry runs once and is removed. Because comBGM and comSE always return true,
    // a delayed sound, like a pausing layer command, leaves the remaining entries for the next
    // call.
    while (it.hasNext()) {
      delayClass d = it.next();
      String cmd;
      boolean w = false;
      if (scriptMessageTime < d.time) continue;
      cmd = d.com[0]; 
      if ("layer".equals(cmd)) {
        w = this.comLayer(d.com, scriptMessageTime);
      } else if ("face".equals(cmd)) {
        w = this.comFace(d.com, scriptMessageTime);
      } else if ("bgm".equals(cmd)) {
        w = this.comBGM(d.com, scriptMessageTime);
      } else if ("se".equals(cmd)) {
        w = this.comSE(d.com, scriptMessageTime);
      } else {
        // An unknown command shows a dialog with only an OK button. The entry is still removed, so
        // the dialog appears once per entry.
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.avg);
        dialog.setMessage("delay error:" + d.com[0]);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){
          public void onClick(DialogInterface dialog, int which){
          }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
          public void onCancel(DialogInterface dialog){
            }
        });
        dialog.setCancelable(false);
        dialog.create().show();
      }
      it.remove();
      if (w) break;
    }
  }
  /**
   * 溜まっているdelayを即時実行する
   */
  public void flashDelay() {
    // Does nothing while a '#timer' is running (timerwait is nonzero). Otherwise layer and face
    // entries run immediately with time 0. Of all queued bgm and se entries, only the last of each
    // runs, after the loop. Unlike tick, every se entry shares one slot whatever its channel.
    if (this.timerwait != 0) return;
    Iterator<delayClass> it = this.delayList.iterator();
    String[] bgm = null;
    String[] se = null;
    String cmd;
    while (it.hasNext()) {
      delayClass d = it.next();
      cmd = d.com[0]; 
      if ("layer".equals(cmd)) {
        this.comLayer(d.com, 0);
      } else if ("face".equals(cmd)) {
        this.comFace(d.com, 0);
      } else if ("bgm".equals(cmd)) {
        bgm = d.com;
      } else if ("se".equals(cmd)) {
        se = d.com;
      } else {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this.avg);
        dialog.setMessage("delay error:" + d.com[0]);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener(){
          public void onClick(DialogInterface dialog, int which){
          }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
          public void onCancel(DialogInterface dialog){
            }
          });
        dialog.setCancelable(false);
        dialog.create().show();
      }
      it.remove();
    }
    if (bgm != null) this.comBGM(bgm, 0);
    if (se != null) this.comSE(se, 0);
  }
  public void clearDelay() {
    this.delayList.clear();
  }
  /**
   * Reports whether any delayed command is still queued, due or not.
   */
  public boolean isDelay() {
    return this.delayList.size() == 0 ? false : true;
  }
  //----------------------------------------
  //layer
  //----------------------------------------
  private boolean comLayer(String[] cmd, long scriptMessageTime) {
    // cmd is {"layer", op, name, ...}, and the name slot is optional. The result is true when the
    // script must pause this tick: after a wipe, when a layer was added to syncList, when syncWait
    // was set, or for a looping sync action. Script time 0, used by tempload and flashDelay, is
    // treated like skip, and most durations drop to 0.
    String op = cmd[1];
    String layername = null;
    if (cmd.length > 2) layername = cmd[2];
    if ("initialize".equals(op)) {
      // Clears every layer and never pauses.
      this.avg.tCanvasDelta.clearLayers();
      return false;
    }
    if ("wipe".equals(op)) {
      // 'layer wipe name ms' always pauses. The name "random" picks one of the RandomWipe rule
      // names at random.
      int time = TF.strToInt(cmd[3]);
      String wipename;
      if ("random".equals(layername)) wipename = RandomWipe[(int)(Math.random() * RandomWipe.length)];
      else wipename = layername;
      this.avg.tCanvasDelta.setWipe(wipename, time);
      return true;
    }
    if ("set".equals(op)) {
      /*
       * layer set layername fname x y scalex scaley opasity rotate orderno ["action"] ["sync"] ["front|back"] ["tl"]
       */
      int x = this.getExpression(cmd[4]);
      int y = this.getExpression(cmd[5]);
      float scalex = TF.strToFloat(cmd[6]);
      float scaley = TF.strToFloat(cmd[7]);
      int opasity = TF.strToInt(cmd[8]), rotate = TF.strToInt(cmd[9]), orderno = TF.strToInt(cmd[10]);
      String action = null;
      boolean sync = false, vf = false, nocamera = false, noshift = false, front = false, back = false;
      String fname;
      boolean tl = false;
      // Options after the tenth parameter may come in any order. Any word starting with '出' is
      // taken as the show action.
      for (int i = 11;i < cmd.length; i++) {
        String param = cmd[i];
        if ("sync".equals(param)) {
          sync = true;
        } else if ("front".equals(param)) {
          front = true;
        } else if ("back".equals(param)) {
          back = true;
        } else if ("nocamera".equals(param)) {
          nocamera = true;
        } else if ("noshift".equals(param)) {
          noshift = true;
        } else if ("chr".equals(param) || "char".equals(param)) {
          vf = true;
        } else if ("tl".equals(param)) {
          tl = true;
        } else if (param.charAt(0) == '出') {
          action = param;
        }
      }
      this.avg.tCanvasDelta.stopAnim(layername);
      // 'fmt,flag' builds the file name with String.format. For example, "bg%02d,f5" with local
      // flag 5 = 3 gives "bg03". Global and local flags supply their value, and any other flag
      // kind supplies 0.
      int n = cmd[3].indexOf(',');
      if (n >= 0) {
        String fmt = cmd[3].substring(0, n);
        FlagParam flag = this.analysisFlag(cmd[3].substring(n + 1));
        fname = String.format(fmt,(flag.type == FlagTypeGlobal? this.avg.globaldata.flags.getGlobalFlag(flag.index): flag.type == FlagTypeLocal? this.avg.localdata.flags.getLocalFlag(flag.index): 0));
      } else {
        // Without a format, a '$' name is replaced by its local value.
        if (cmd[3].charAt(0) == '$') {
          fname = this.avg.localdata.flags.getLocalFlag(cmd[3]); 
        } else {
          fname = cmd[3];
        }
      }
      // Non-character images are registered in the album when their name matches an album entry.
      if (!vf) {
        n = this.avg.albumdata.getAlbumGlobalIndex(fname);
        if (n != -1) this.avg.globaldata.flags.setAlbumFlag(n, true);
      }
      //show前にLayerに設定
      String path;
      // A name longer than five characters that starts with "movie" loads from movie/. Otherwise
      // the file loads from chr/ when the chr option is given and from img/ otherwise, so "x01"
      // with chr becomes "chr/x01".
      if (fname.length() > 5 && fname.substring(0, 5).equals("movie"))
        path = "movie/";
      else
        path = vf? "chr/": "img/";
      // The layer is set before the show action and the order and flag changes, so those apply to
      // the new image.
      this.avg.tCanvasDelta.setLayer(layername, path + fname, x, y, scalex, scaley, rotate, opasity, orderno, vf);
      if (action != null) {
        this.avg.tCanvasDelta.setLayerShow(layername, action, -1, scriptMessageTime);
      }
      if (front)
        this.avg.tCanvasDelta.frontLayerOrder(layername);
      if (back)
        this.avg.tCanvasDelta.backLayerOrder(layername);
      this.avg.tCanvasDelta.setLayerNocamera(layername, nocamera);
      this.avg.tCanvasDelta.setLayerNoshift(layername, noshift);
      this.avg.tCanvasDelta.setLayerTopLeft(layername, tl);
      if (sync) {
        this.syncList.add(layername);
        return true;
      } else {
        return false;
      }
    }
    if ("capture".equals(op)) {
      this.avg.tCanvasDelta.captureLayer(layername);
      return false;
    }
    if ("show".equals(op)) {
      /*
       * layer show layername fname x y scalex scaley rotate opasity order showtype ["sync"]
       */
      String fname;
      // Layers with one of these fixed names load from chr/ and are treated as character layers,
      // and every other name loads from img/.
      boolean vf = "ai".equals(layername) || "ena".equals(layername) || "garuda".equals(layername) || "garuda2".equals(layername)
          || "hyougo".equals(layername) || "kotetsu".equals(layername) || "kotora".equals(layername) || "mao".equals(layername)
          || "miki".equals(layername) || "mimi".equals(layername) || "natsume".equals(layername) || "reo".equals(layername)
          || "ryo".equals(layername) || "sumi".equals(layername) || "umi".equals(layername);
      fname = (vf? "chr/": "img/") + cmd[3];
      int x = TF.strToInt(cmd[4]);
      int y = TF.strToInt(cmd[5]);
      float scalex = TF.strToFloat(cmd[6]);
      float scaley = TF.strToFloat(cmd[7]);
      int r = TF.strToInt(cmd[8]);
      int opasity = TF.strToInt(cmd[9]);
      int order = TF.strToInt(cmd[10]);
      String showType = cmd[11];
      boolean sync = cmd.length > 12 && "sync".equals(cmd[12]);
      int wipespeed;
      // Unknown show types become "fade". "notime" gets a 300 ms timing replaced by 0 ms, and
      // every other type gets 300 ms.
      if (!this.ShowLayerMap.containsKey(showType)) showType = "fade";
      if ("notime".equals(showType)) wipespeed = 0;
      else wipespeed = 300;
      TPoint p = this.ShowLayerMap.get(showType);
      if ("fade".equals(showType)) {
        // A fade sets the layer at its final position at full opacity (255, not the given
        // opacity). A 100 ms fade wipe runs only with sync, outside skip and at a nonzero time.
        this.avg.tCanvasDelta.setLayer(layername, fname, x, y, scalex, scaley, r, 255, order, vf);
        if (!this.avg.isSkip() && scriptMessageTime != 0 && sync) this.avg.tCanvasDelta.setWipe("fade", 100);  
      } else {
        // Other types start the layer at its target plus the ShowLayerMap offset at opacity 0,
        // then animate it to x,y and the given opacity. For example, "↑" with y = 100 starts at y
        // = 250. While skipping or at time 0 the layer isn't re-set and both animations get 0 ms.
        if (!this.avg.isSkip() && scriptMessageTime != 0) {
          this.avg.tCanvasDelta.setLayer(layername, fname, x + p.x, y + p.y, scalex, scaley, r, 0, order, vf);
        } else 
          wipespeed = 0;
        this.avg.tCanvasDelta.setLayerAnimationMove(layername, x, y, wipespeed, 1, scriptMessageTime, true);
        this.avg.tCanvasDelta.setLayerAnimationOpacity(layername, opasity, wipespeed, 1, scriptMessageTime, true);
      }      
      //CG
      if ("ev".equals(cmd[3].substring(0, 2))) {
        int n = this.avg.albumdata.getAlbumGlobalIndex(cmd[3]);
        if (n != -1) this.avg.globaldata.flags.setAlbumFlag(n, true);
      }
      if (sync) {
        this.syncList.add(layername);
        return true;
      } else {
        return false;
      }
    }
    if ("hide".equals(op)) {
      // 'layer hide allchar [sync]' hides character layers over 300 ms only when synced, not
      // skipping and at a nonzero time, and at once otherwise. Its sync uses syncWait, which waits
      // for any layer action, rather than syncList.
      if ("allchar".equals(layername) || "allchr".equals(layername)) {
        boolean sync;
        int type; 
        if (cmd.length > 3 && "sync".equals(cmd[3])) {
          type = 300;
          sync = true;
        } else {
          type = 0;
          sync = false;
        }
        if (!sync || this.avg.isSkip() || scriptMessageTime == 0) type = 0;
        this.avg.tCanvasDelta.hideLayerAllChar(type, scriptMessageTime);
        if (sync) {
          this.syncWait = true;
          return true;
        }
      } else if ("all".equals(layername)) {
        boolean sync;
        if (cmd.length > 3 && "sync".equals(cmd[3])) {
          sync = true;
        } else {
          sync = false;
        }
        // 'layer hide all [sync]' uses the same 300 ms or 0 rule and the same syncWait behaviour
        // as allchar, but applies to all layers.
        this.avg.tCanvasDelta.hideLayerAll(!sync || this.avg.isSkip() || scriptMessageTime == 0? 0: 300, scriptMessageTime);
        if (sync) {
          this.syncWait = true;
          return true;
        }
      } else {
        // 'layer hide name type ms [sync]' hides the layer at once for notime, while skipping or
        // at time 0. Other types move the layer by the negated ShowLayerMap offset (for example
        // "→" moves it 200 to the right) while fading to 0 over ms, then hideLayer is called.
        String hidetype = cmd[3];
        int time = TF.strToInt(cmd[4]);
        boolean sync = cmd.length > 5 && "sync".equals(cmd[5]);        
        if (!this.ShowLayerMap.containsKey(hidetype)) hidetype = "fade";
        if ("notime".equals(hidetype) || this.avg.isSkip() || scriptMessageTime == 0) {
          this.avg.tCanvasDelta.setLayerVisible(layername, false);
        } else {
          TPoint p = this.ShowLayerMap.get(hidetype);
          this.avg.tCanvasDelta.setLayerAnimationMoveOffset(layername, -p.x, -p.y, time, 1, scriptMessageTime, true);
          this.avg.tCanvasDelta.setLayerAnimationMoveLoop(layername, false);
          this.avg.tCanvasDelta.setLayerAnimationOpacity(layername, 0, time, 1, scriptMessageTime, true);
          this.avg.tCanvasDelta.hideLayer(layername);
        }
        if (sync) {
          this.syncList.add(layername);
          return true;
        } else {
          return false;
        } 
      }
      return false;
    }
    if ("exshow".equals(op)) {
      // Both exshow and exhide pass the action word and an optional speed (-1 when missing) to
      // setLayerShow. While skipping, exshow does nothing and exhide hides the layer at once.
      if (!this.avg.isSkip()) {
        int wipespeed = cmd.length > 4 ? TF.strToInt(cmd[4]): -1;
        this.avg.tCanvasDelta.setLayerShow(layername, cmd[3], wipespeed, scriptMessageTime);
      }
      return false;
    }
    if ("exhide".equals(op)) {
      if (!this.avg.isSkip()) {
        int wipespeed = cmd.length > 4 ? TF.strToInt(cmd[4]): -1;
        this.avg.tCanvasDelta.setLayerShow(layername, cmd[3], wipespeed, scriptMessageTime);
      } else {
        this.avg.tCanvasDelta.hideLayer(layername);
      }
      return false;
    }
    if ("delete".equals(op)) {
      this.avg.tCanvasDelta.deleteLayer(layername);
      return false;
    }
    if ("afterdelete".equals(op)) {
      // While skipping or at time 0 the layer is deleted now. Otherwise it is only marked through
      // setAfterDelete.
      if (this.avg.isSkip() || scriptMessageTime == 0) {
        this.avg.tCanvasDelta.deleteLayer(layername);
      } else {
        this.avg.tCanvasDelta.setAfterDelete(layername);
      }
      return false;
    }
    if ("noshift".equals(op)) {
      // Turns noshift on unless the next word is "off".
      boolean f = cmd.length > 3 && cmd[3].equals("off")? false: true; 
      this.avg.tCanvasDelta.setLayerNoshift(layername, f);
      return false;
    }
    if ("mask".equals(op)) {
      this.avg.tCanvasDelta.setLayerMask(layername, "img/"+cmd[3]);
      return false;
    }
    if ("blur".equals(op)) {
      return false;
    }
    if ("file".equals(op)) {
      // Swaps the layer's image file. The path is chr/ when the fourth word is "chr" or "char",
      // and img/ otherwise, in which case the file is registered in the album when it matches.
      boolean vf = cmd.length > 4 && ("chr".equals(cmd[4]) || "char".equals(cmd[4]));
      String fname = (vf? "chr/": "img/") + cmd[3];
      this.avg.tCanvasDelta.setFilename(layername, fname);
      if (!vf) {
        int n = this.avg.albumdata.getAlbumGlobalIndex(cmd[3]);
        if (n != -1) this.avg.globaldata.flags.setAlbumFlag(n, true);
      }
      return false;
    }
    if ("move".equals(op)) {
      /*
       * layer move layername x y time [速] [offset] [[no]sync]
       */
      int x = this.getExpression(cmd[3]);
      int y = this.getExpression(cmd[4]);
      int time = TF.strToInt(cmd[5]);
      int speed = cmd.length > 6? TF.strToInt(cmd[6]): 1;
      boolean sync = false;
      boolean offset = false;
      for (int i = 6;i < cmd.length; i++) {
        String param = cmd[i];
        if ("offset".equals(param)) {
          offset = true;          
        } else if ("sync".equals(param)) {
          sync = true;
        } else if ("nosync".equals(param)) {
          sync = false;
        }
      }
      if (this.avg.isSkip() || scriptMessageTime == 0)
        time = 0;
      this.avg.tCanvasDelta.setLayerAnimationMove(layername, x, y, time, speed, scriptMessageTime, true, offset);
      this.avg.tCanvasDelta.setLayerAnimationMoveLoop(layername, false);
      if (sync) {
        this.syncList.add(layername);
        return true;
      } else {
        return false;
      }      
    }
    if ("moveaction".equals(op)) {
      //layer moveaction layername x,y,time[,速]:x,y,time[,速]:... [offset] [[no]change] [loop] [[no]sync] [noskip]
      String str = cmd[3];
      int x = 0, y = 0, time, speed;
      int js_x = 0;
      int js_y = 0;
      boolean offset = false;
      boolean change = true;
      boolean sync = false;
      boolean loop = false;
      // Skip follows the global state unless 'noskip' is given, which forces every step to
      // animate.
      boolean skip = this.avg.isSkip();
      for (int i = 4;i < cmd.length; i++) {
        String param = cmd[i];
        if ("offset".equals(param)) {
          offset = true;
        } else if ("change".equals(param)) {
          change = true;
        } else if ("nochange".equals(param)) {
          change = false;
        } else if ("sync".equals(param)) {
          sync = true;
        } else if ("nosync".equals(param)) {
          sync = false;
        } else if ("loop".equals(param)) {
          loop = true;
        } else if ("noskip".equals(param)) {
          skip = false;
        }
      }
      this.avg.tCanvasDelta.stopLayerAnimationMove(layername);
      String[] s = str.split(":");
      for (int i = 0;i < s.length; i++) {
        String[] ss = s[i].split(",");
        x = TF.strToInt(ss[0]);
        js_x += x;
        y = TF.strToInt(ss[1]);
        js_y += y;
        time = TF.strToInt(ss[2]);
        speed = ss.length > 3? TF.strToInt(ss[3]): 1;
        // While skipping, or at time 0, no step is queued and only the values are gathered for the
        // jump below.
        if (skip || scriptMessageTime == 0) continue;
        this.avg.tCanvasDelta.setLayerAnimationMove2(layername, x, y, time,
            speed, scriptMessageTime, change, offset);
      }
      // Without animation the layer jumps to the last step's x,y, or by the summed (js_x, js_y)
      // when offset is set, and only when change is on. 'nochange' leaves the layer where it is.
      if (skip || scriptMessageTime == 0) {
        if (!offset) {
          if (change) {
            this.avg.tCanvasDelta.setLayerXY(layername, x, y, offset);
          }
        } else {
          if (change && (js_x != 0 || js_y != 0))
            this.avg.tCanvasDelta.setLayerXY(layername, js_x, js_y, offset);
        }
      } else {
        this.avg.tCanvasDelta.setLayerAnimationMoveLoop(layername, loop);
        if (sync) {
          // A looping action never finishes, so it isn't added to syncList, but the tick still
          // ends.
          if (loop) {
            return true;
          } else {
            this.syncList.add(layername);
            return true;
          }
        }
      }
      return false;
    }
    if ("amove".equals(op)) {
      //layer amove layername 出↑↓,20,200 出↓↑,20,300 出↑↓,20,200 出→←,30,200 出←→,40,5000 loop nosync
      List<String> aList = new ArrayList<String>();
      boolean loop = false;
      boolean sync = false;
      // Words other than loop, sync and nosync are action specs passed on as a list. While
      // skipping or at time 0 they run only when loop is given.
      for (int i = 3; i < cmd.length; i++) {
        String param = cmd[i];
        if ("loop".equals(param)) {
          loop = true;
        } else if ("sync".equals(param)) {
          sync = true;
        } else if ("nosync".equals(param)) {
          sync = false;
        } else {
          aList.add(param);
        }
      }
      if (aList.size() > 0) {
        if (!(this.avg.isSkip() || scriptMessageTime == 0) || loop) {
          this.avg.tCanvasDelta.setLayerActionMove(layername, aList, loop, scriptMessageTime);
        }
      }
      if (sync) {
        if (!loop)
          this.syncList.add(layername);
        return true;
      }
      return false;
    }
    if ("scale".equals(op)) {
      //layer scale layername scalex scaley time [速] [[no]sync]
      float scalex = TF.strToFloat(cmd[3]);
      float scaley = TF.strToFloat(cmd[4]);
      int time = TF.strToInt(cmd[5]);
      int speed = cmd.length > 6? TF.strToInt(cmd[6]): 1;
      boolean sync = (cmd.length > 6 && "sync".equals(cmd[6])) || (cmd.length > 7 && "sync".equals(cmd[7]));
      if (this.avg.isSkip() || scriptMessageTime == 0)
        time = 0;
      this.avg.tCanvasDelta.setLayerAnimationScale(layername, scalex, scaley, time, speed, scriptMessageTime, true);
      this.avg.tCanvasDelta.setLayerAnimationScaleLoop(layername, false);
      if (sync) {
        this.syncList.add(layername);
        return true;
      } else {
        return false;
      }
    }
    if ("scaleaction".equals(op)) {
      // Each step 'sx,sy,time[,speed]' is separated by ':'. Without animation, the layer gets the
      // last step's scale when change is on.
      String str = cmd[3];
      float scalex, scaley;
      boolean change = true;
      boolean sync = false;
      boolean loop = false;
      for (int i = 4;i < cmd.length; i++) {
        String param = cmd[i];
        if ("change".equals(param)) {
          change = true;
        } else if ("nochange".equals(param)) {
          change = false;
        } else if ("sync".equals(param)) {
          sync = true;
        } else if ("nosync".equals(param)) {
          sync = false;
        } else if ("loop".equals(param)) {
          loop = true;
        }
      }
      this.avg.tCanvasDelta.stopLayerAnimationScale(layername);
      String[] s = str.split(":");
      scalex = scaley = 1;
      int time, speed;
      for (int i = 0;i < s.length; i++) {
        String[] ss = s[i].split(",");
        scalex = TF.strToFloat(ss[0]);
        scaley = TF.strToFloat(ss[1]);
        time = TF.strToInt(ss[2]);
        speed = ss.length > 3? TF.strToInt(ss[3]): 1;
        if (this.avg.isSkip() || scriptMessageTime == 0) continue;
        this.avg.tCanvasDelta.setLayerAnimationScale2(layername, scalex, scaley, time,
            speed, scriptMessageTime, change);
      }
      if (this.avg.isSkip() || scriptMessageTime == 0) {
        if (change)
          this.avg.tCanvasDelta.setLayerScale(layername, scalex, scaley);        
      } else {
        this.avg.tCanvasDelta.setLayerAnimationScaleLoop(layername, loop);
        if (sync) {
          if (!loop)
            this.syncList.add(layername);
          return true;
        }
      }
      return false;
    }
    if ("rotate".equals(op)) {
      //layer rotate layername rotate time [速] [[no]sync]
      int r = TF.strToInt(cmd[3]);
      int time = TF.strToInt(cmd[4]);
      int speed = cmd.length > 5? TF.strToInt(cmd[5]): 1;
      boolean sync = (cmd.length > 5 && "sync".equals(cmd[5])) || (cmd.length > 6 && "sync".equals(cmd[6]));
      if (this.avg.isSkip() || scriptMessageTime == 0)
        time = 0;
      this.avg.tCanvasDelta.setLayerAnimationRotate(layername, r, time, speed, scriptMessageTime, true);
      this.avg.tCanvasDelta.setLayerAnimationRotateLoop(layername, false);
      if (sync) {
        this.syncList.add(layername);
        return true;
      } else {
        return false;
      }
    }
    if ("rotateaction".equals(op)) {
      // Each step 'angle,time[,speed]' is separated by ':'. Without animation, the layer gets the
      // last step's angle when change is on.
      String str = cmd[3];
      int r, time, speed;
      boolean change = true;
      boolean sync = false;
      boolean loop = false;
      for (int i = 4;i < cmd.length; i++) {
        String param = cmd[i];
        if ("change".equals(param)) {
          change = true;
        } else if ("nochange".equals(param)) {
          change = false;
        } else if ("sync".equals(param)) {
          sync = true;
        } else if ("nosync".equals(param)) {
          sync = false;
        } else if ("loop".equals(param)) {
          loop = true;
        }
      }
      this.avg.tCanvasDelta.stopLayerAnimationRotate(layername);
      String[] s = str.split(":");
      r = 0;
      for (int i = 0;i < s.length; i++) {
        String[] ss = s[i].split(",");
        r = TF.strToInt(ss[0]);
        time = TF.strToInt(ss[1]);
        speed = ss.length > 2? TF.strToInt(ss[2]): 1;
        if (this.avg.isSkip() || scriptMessageTime == 0) continue;
        this.avg.tCanvasDelta.setLayerAnimationRotate2(layername, r, time, speed, scriptMessageTime, change);
      }
      if (this.avg.isSkip() || scriptMessageTime == 0) {
        if (change)
          this.avg.tCanvasDelta.setLayerRotate(layername, r);        
      } else {
        this.avg.tCanvasDelta.setLayerAnimationRotateLoop(layername, loop);
        if (sync) {
          if (!loop)
            this.syncList.add(layername);
          return true;
        }
      }
      return false;
    }
    if ("opacity".equals(op)) {
      //layer opacity layername opacity time [速] [[no]sync]
      int opacity = TF.strToInt(cmd[3]);
      int time = TF.strToInt(cmd[4]);
      int speed = cmd.length > 5? TF.strToInt(cmd[5]): 1;
      boolean sync = (cmd.length > 5 && "sync".equals(cmd[5])) || (cmd.length > 6 && "sync".equals(cmd[6]));
      if (this.avg.isSkip() || scriptMessageTime == 0)
        time = 0;
      this.avg.tCanvasDelta.setLayerAnimationOpacity(layername, opacity, time, speed, scriptMessageTime, true);
      this.avg.tCanvasDelta.setLayerAnimationOpacityLoop(layername, false);
      if (sync) {
        this.syncList.add(layername);
        return true;
      } else {
        return false;
      }
    }
    if ("opacity2".equals(op)) {
      //layer opacity2 layername opacity time [速] [[no]sync]
      int opacity = TF.strToInt(cmd[3]);
      int time = TF.strToInt(cmd[4]);
      int speed = cmd.length > 5? TF.strToInt(cmd[5]): 1;
      boolean sync = (cmd.length > 5 && "sync".equals(cmd[5])) || (cmd.length > 6 && "sync".equals(cmd[6]));
      if (scriptMessageTime == 0)
        time = 0;
      this.avg.tCanvasDelta.setLayerAnimationOpacity(layername, opacity, time, speed, scriptMessageTime, true);
      this.avg.tCanvasDelta.setLayerAnimationOpacityLoop(layername, false);
      if (sync) {
        this.syncList.add(layername);
        return true;
      } else {
        return false;
      }
    }
    if ("opacityaction".equals(op)) {
      String str = cmd[3];
      int opacity, time, speed;
      boolean change = true;
      boolean sync = false;
      boolean loop = false;
      // skip starts as true and is ANDed with isSkip() below, so it equals the global skip state
      // unless 'noskip' cleared it first.
      boolean skip = true;
      for (int i = 4;i < cmd.length; i++) {
        String param = cmd[i];
        if ("change".equals(param)) {
          change = true;
        } else if ("nochange".equals(param)) {
          change = false;
        } else if ("sync".equals(param)) {
          sync = true;
        } else if ("nosync".equals(param)) {
          sync = false;
        } else if ("loop".equals(param)) {
          loop = true;
        } else if ("noskip".equals(param)) {
          skip = false;
        }
      }
      this.avg.tCanvasDelta.stopLayerAnimationOpacity(layername);
      String[] s = str.split(":");
      opacity = 0;
      skip = skip & this.avg.isSkip();
      for (int i = 0;i < s.length; i++) {
        // Each step 'opacity,time[,speed]' is separated by ':'. Without animation, the layer gets
        // the last step's opacity when change is on.
        String[] ss = s[i].split(",");
        opacity = TF.strToInt(ss[0]);
        time = TF.strToInt(ss[1]);
        speed = ss.length > 2? TF.strToInt(ss[2]): 1;
        if (skip || scriptMessageTime == 0) continue;
        this.avg.tCanvasDelta.setLayerAnimationOpacity2(layername, opacity, time, speed, scriptMessageTime, change);
      }
      if (skip || scriptMessageTime == 0) {
        if (change)
          this.avg.tCanvasDelta.setLayerOpacity(layername, opacity);        
      } else {
        this.avg.tCanvasDelta.setLayerAnimationOpacityLoop(layername, loop);
        if (sync) {
          if (!loop)
            this.syncList.add(layername);
          return true;
        }
      }
      return false;
    }
    if ("anim".equals(op)) {
      // Passes the name, a number and a mode word straight to setAnim, and never pauses.
      this.avg.tCanvasDelta.setAnim(layername, cmd[3], TF.strToInt(cmd[4]), cmd[5]);
      return false;
    }
    if ("center".equals(op)) {
      int cx = TF.strToInt(cmd[3]);
      int cy = TF.strToInt(cmd[4]);
      this.avg.tCanvasDelta.setLayerCenter(layername, cx, cy);
      return false;
    }
    if ("order".equals(op)) {
      int orderno = TF.strToInt(cmd[3]);
      this.avg.tCanvasDelta.changeLayerOrder(layername, orderno);
      return false;
    }
    if ("front".equals(op)) {
      this.avg.tCanvasDelta.frontLayerOrder(layername);
      return false;
    }
    if ("back".equals(op)) {
      this.avg.tCanvasDelta.backLayerOrder(layername);
      return false;
    }
    if ("owner".equals(op)) {
      this.avg.tCanvasDelta.setLayerOwnerId(layername, cmd[3]);
      return false;
    }
    if ("sync".equals(op)) {
      // 'layer sync' without a name waits for all layer actions, and with a name waits for that
      // one layer. It always ends the tick.
      if (layername == null) {
        this.syncWait = true;
      } else {
        this.syncList.add(layername);
      }
      return true;
    }
    if ("stopaction".equals(op)) {
      // Stops every animation on the layer. With sync, the layer still goes into syncList, so the
      // tick waits until tCanvasDelta reports it idle.
      boolean sync = cmd.length > 3 && "sync".equals(cmd[3]);
      this.avg.tCanvasDelta.stopLayerAnimationAll(layername);
      if (sync) {
        this.syncList.add(layername);
        return true;
      } else {
        return false;
      }
    }
    if ("stopaction2".equals(op)) {
      boolean sync = cmd.length > 3 && "sync".equals(cmd[3]);
      this.avg.tCanvasDelta.stopLayerAnimationAll(layername, true);
       if (sync) {
        this.syncList.add(layername);
        return true;
      } else {
        return false;
      }
    }
    if ("shake".equals(op)) {
      //layer shake layername height width v-time h-time count [sync]
      if (this.avg.globaldata.environment.getEffectMode()) {
        int height = TF.strToInt(cmd[3]);
        int width = TF.strToInt(cmd[4]);
        int vTime = TF.strToInt(cmd[5]);
        int hTime = TF.strToInt(cmd[6]);
        int count = TF.strToInt(cmd[7]); 
        boolean sync = cmd.length > 8 && "sync".equals(cmd[8]);
        if ((this.avg.isSkip() || scriptMessageTime == 0) && count != 0)
          this.avg.tCanvasDelta.stopLayerAnimationAll(layername);
        else
          this.avg.tCanvasDelta.setLayerShake(layername, height, width, vTime, hTime, count, scriptMessageTime);
        if (sync) {
          this.syncList.add(layername);
          return true;
        } else {
          return false;
        }
      }
      return false;
    }
    if ("quake".equals(op)) {
      //layer quake layername strength v-time h-time count
      if (this.avg.globaldata.environment.getEffectMode()) {
        int strength = TF.strToInt(cmd[3]);
        int vTime = TF.strToInt(cmd[4]);
        int hTime = TF.strToInt(cmd[5]);
        int count = TF.strToInt(cmd[6]); 
        if ((this.avg.isSkip() || scriptMessageTime == 0) && count != 0)
          this.avg.tCanvasDelta.stopLayerAnimationAll(layername);
        else
          this.avg.tCanvasDelta.setLayerQuake(layername, strength, vTime, hTime, count, scriptMessageTime);
      }
      return false;
    }
    if ("negative".equals(op)) {
      // The name slot carries the switch: "true" turns negative on and anything else turns it off.
      // With sync the script pauses for this tick, though nothing is added to any wait list.
      boolean sync = cmd.length > 3 && "sync".equals(cmd[3]);
      this.avg.tCanvasDelta.setNegative("true".equals(layername)?true:false);
      this.avg.tCanvasDelta.invalidate();
      return sync;
    }
    if ("camera".equals(op)) {
      //layer camera cx cy scale time [sync]
      int cx = TF.strToInt(cmd[2]);
      int cy = TF.strToInt(cmd[3]);
      float scale = TF.strToFloat(cmd[4]);
      int time = TF.strToInt(cmd[5]);
      boolean sync = cmd.length > 6 && "sync".equals(cmd[6]);
      if (this.avg.isSkip() || scriptMessageTime == 0)
        time = 0;
      this.avg.tCanvasDelta.setCamera(cx, cy, scale, time, scriptMessageTime);
      if (sync) {
        this.syncList.add(op);
        return true;
      } else {
        return false;
      }
    }
    if ("snow".equals(op)) {
      //layer snow layername fname flake vy
      int flake = TF.strToInt(cmd[4]);
      int vy = TF.strToInt(cmd[5]);
      this.avg.tCanvasDelta.stopAnim(layername);
      String fname = "img/" + (cmd[3].charAt(0) == '$'? this.avg.localdata.flags.getLocalFlag(cmd[3]): cmd[3]);
      this.avg.tCanvasDelta.setLayer(layername, fname, 0, 0, 1, 1, 0, 255, vy, false);
      this.avg.tCanvasDelta.setLayerSnow(layername, flake);
    }
    return false;
  }
  
  //----------------------------------------
  //face
  //----------------------------------------
  private boolean comFace(String[] cmd, long scriptMessageTime) {
    // 'face clear' removes the face image, and 'face name x y' sets one. It returns false, so face
    // commands never pause.
    String op = cmd[1];
    if ("clear".equals(op)) {
      this.avg.tMessageBeta.clearFace();
    } else {
      this.avg.tMessageBeta.setFace(cmd[1], TF.strToInt(cmd[2]), TF.strToInt(cmd[3]));
    }
    return false;
  }
  //----------------------------------------
  //BGM
  //----------------------------------------
  private boolean comBGM(String[] cmd, long scriptMessageTime) {
    // 'bgm stop [n]' passes n through Integer.valueOf, which throws on non-numbers, and otherwise
    // passes true. Either way the BGM is cleared from the save data. 'bgm wait' starts the BGM
    // wait. 'bgm name [repeat]' plays bgm/name.snd with a default repeat of 0 and records it for
    // saves. The result is always true, which tickDelay depends on.
    if ("stop".equals(cmd[1])) {
      if (cmd.length >= 3) {
        this.avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, Integer.valueOf(cmd[2]).intValue());
      } else {
        this.avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
      }
      this.avg.localdata.script.setBGM(null, 0);
    } else if ("wait".equals(cmd[1])) {
      this.avg.startBGMWait();
    } else {
      int repeat = 0;
      if (cmd.length >= 3) repeat = TF.strToInt(cmd[2]);
      String fname = BGMPath + cmd[1] + BGMExt;
      this.avg.tmediaplayer.play(TMediaPlayer.TrackBGM, fname, false, repeat);
      this.avg.localdata.script.setBGM(fname, repeat);
    }
    return true;
  }
  //----------------------------------------
  //SE
  //----------------------------------------
  private boolean comSE(String[] cmd, long scriptMessageTime) {
    int channel;
    int repeat;
    String fname;
    
    // 'se ex ch ...' plays on media track ch + 1, so channel 0 uses track 1. A sound is recorded
    // for saves only when repeat is 0, and otherwise the saved entry for that channel is cleared.
    // The repeat count defaults to 1.
    if ("ex".equals(cmd[1])) {
      channel = TF.strToInt(cmd[2]);
      if ("stop".equals(cmd[3])) {
        this.avg.tmediaplayer.stop(channel + 1, true);
        this.avg.localdata.script.setSE(channel, null, 0);
      } else if ("wait".equals(cmd[3])) {
        this.avg.startSEWait();
      } else {
        repeat = cmd.length > 4 ? TF.strToInt(cmd[4]): 1;
        fname = SEPath + cmd[3];
        this.avg.tmediaplayer.play(channel + 1, fname, false, repeat);
        this.avg.localdata.script.setSE(channel, repeat == 0? fname: null, 0);
      }
      return true;
    } 

    // A plain 'se' uses TrackSE0 with the same rule: only repeat 0 is kept in the save data, and
    // the default repeat is 1.
    if ("stop".equals(cmd[1])) {
      this.avg.tmediaplayer.stop(TMediaPlayer.TrackSE0, true);
      this.avg.localdata.script.setSE(null, 0);
    } else if ("wait".equals(cmd[1])) {
      this.avg.startSEWait();
    } else {
      repeat = 1;
      if (cmd.length >= 3) repeat = TF.strToInt(cmd[2]);
      fname = SEPath + cmd[1];
      this.avg.tmediaplayer.play(TMediaPlayer.TrackSE0, fname, false, repeat);
      this.avg.localdata.script.setSE(repeat == 0? fname: null, 0);
    }
    return true;
  }
  
  /**
   * バイブレーション制御
   * @param ms
   */
  private void vibrate(long ms) {
    // Vibrates only when the vibration option is on. The select commands call this with
    // VibrateCount (500).
    if (this.avg.globaldata.environment.getVibrationMode()) {
      Vibrator vibrator = (Vibrator)avg.getSystemService(Context.VIBRATOR_SERVICE);
      vibrator.vibrate(ms);
    }
  }
  
  //----------------------------------------
  //汎用関数
  /**
   * 指定されたlabelに移動
   * 指定ファイルにジャンプ
   * @param labelorfile ラベルまたはファイル名
   * @return 
   */
  public boolean gotoLabelorFile(String labelorfile) {
    // Tries the name as a label first. gotoLabel gives 0 for a null name and otherwise the index
    // of the '#label' line, which then runs as a harmless debug-label command. On -1 the name is
    // loaded as a file, and false is returned only if that load fails.
    int position = this.gotoLabel(labelorfile);
    if (position != -1) {
      this.scriptCounter = position;
    } else {//ファイル移動
      if (!this.nextScript(labelorfile)) {
        return false;
      }
    }
    return true;
  }
  /**
   * 指定したラベルまでジャンプ
   * @param label
   * @return
   */
  private int gotoLabel(String label) {
    // Scans the whole source from the top, and the first match wins. The word after '#label' is
    // lower-cased before it is compared, so the label argument must already be lower case, which
    // analysis() guarantees for command words.
    if (label == null)
      return 0;
    for (int i = 0; i < this.scriptSource.size(); i++) {
      int size = this.scriptSource.get(i).length();
      int p = TF.skipSpace(this.scriptSource.get(i), 0);
      if (p < size) {
        if ('#' == this.scriptSource.get(i).charAt(p)) {
          if ((p + 6 <= size) && ("label".equals(this.scriptSource.get(i).substring(p + 1, p + 6).toLowerCase()))) {
            p = TF.skipSpace(this.scriptSource.get(i), p + 6);
            int p2 = TF.skipWord(this.scriptSource.get(i), p);
            if (label.equals(this.scriptSource.get(i).substring(p, p2).toLowerCase())){
              return i;
            }
          }
        }
      }
    }
    return -1;
  }
  /**
   * 対応する#endifを検出するまで読み飛ばす(入れ子の#ifは丸ごと飛ばす)
   * @param counter 現在表示中のスクリプト位置
   * @return 次の表示位置
   */
  private int gotoEndif(int counter) {
    // Scans forward from counter. A nested block '#if' recurses so that its own #endif is skipped,
    // while a one-line '#if expr target' doesn't open a block. The result is the line after the
    // matching #endif, or -1 when the file ends first.
    while (counter < this.scriptSource.size()) {
      int size = this.scriptSource.get(counter).length();
      int p = TF.skipSpace(this.scriptSource.get(counter), 0);
      if (p < size) {
        if ('#' == this.scriptSource.get(counter).charAt(p)) {
          if ((p + 6 <= size) && ("endif".equals(this.scriptSource.get(counter).substring(p + 1, p + 6).toLowerCase()))) {
            counter++;
            return counter;
          }
          if ((p + 3 <= size) && ("if".equals(this.scriptSource.get(counter).substring(p + 1, p + 3).toLowerCase()))
              && !this.isIfWithTarget(this.scriptSource.get(counter))) {  // if (飛び先のある1行の if は入れ子ではない)
            counter++;
            int ret = this.gotoEndif(counter);
            if (ret == -1) return -1;
            counter = ret;
            continue;
          }
        }
      }
      counter++;
    }
    return -1;
  }
  /**
   * 条件を満たす#elseif,#else,#endifのどれか一つを検出するまで読み飛ばす
   * @param counter 現在表示中のスクリプト位置
   * @return 次の表示位置
   */
  private int gotoElse(int counter) {
    // Returns the line after the first #else or #endif, or after an #elseif whose condition holds,
    // skipping nested blocks. #elseif is tested before #else because "#elseif" also begins with
    // "else". The #elseif condition is the first space-separated word after it. The result is -1
    // when none is found.
    while (counter < this.scriptSource.size()) {
      String scs = this.scriptSource.get(counter);
      int size = scs.length();
      int p = TF.skipSpace(scs, 0);
      if (p < size) {
        if ('#' == scs.charAt(p)) {
          if ((p + 7 <= size) && ("elseif".equals(scs.substring(p + 1, p + 7).toLowerCase()))) {
            boolean matched = this.checkExpression(scs.substring(TF.skipSpace(scs, p + 7)).split(" ")[0]);
            if (matched) {
              counter++;
              return counter;
            }
          } else if ((p + 5 <= size) && ("else".equals(scs.substring(p + 1, p + 5).toLowerCase()))) {
            counter++;
            return counter;
          } else if ((p + 6 <= size) && ("endif".equals(scs.substring(p + 1, p + 6).toLowerCase()))) {
            counter++;
            return counter;
          } else if ((p + 3 <= size) && ("if".equals(scs.substring(p + 1, p + 3).toLowerCase())) && !this.isIfWithTarget(scs)) {  // if
            counter++;
            int ret = this.gotoEndif(counter);
            if (ret == -1) return -1;
            counter = ret;
            continue;
          }
        }
      }
      counter++;
    }
    return -1;
  }
  /**
   * #if 式 飛び先 (1行で完結し #endif を持たない) か
   * @param line スクリプトの行
   */
  private boolean isIfWithTarget(String line) {
    // Drops a ';' comment and counts the words split on runs of spaces. "#if f1==1 lbl" has 3
    // words and is a one-line jump, while "#if f1==1" has 2 and opens a block.
    int comment = line.indexOf(';');
    return (0 < comment ? line.substring(0, comment) : line).trim().split(" +").length >= 3;
  }
  /**
   * 次のスクリプトを読み込む(位置は先頭から)
   * @param scriptName 読み込むスクリプトのファイル名
   * @return 
   */
  public boolean nextScript(String scriptName) {
    if (scriptName.charAt(0) == '$') scriptName = this.avg.localdata.flags.getLocalFlag(scriptName);
    String curScriptName = this.avg.localdata.script.getStatus().getName();
    if (!this.loadScript(scriptName)) {
      this.avg.localdata.script.getStatus().setName(curScriptName);
      this.scriptCounter--;
      return false;
    }
    this.avg.localdata.script.getStatus().setName2(scriptName);
    this.avg.localdata.script.getStatus().setCounter(0);
    return true;
  }
  /**
   * Does no '$' resolution. It starts the new file at the given line, which the status records.
   */
  public boolean nextScript(String scriptName, int counter) {
    String curScriptName = this.avg.localdata.script.getStatus().getName();
    if (!this.loadScript(scriptName)) {
      this.avg.localdata.script.getStatus().setName(curScriptName);
      this.scriptCounter--;
      return false;
    }
    this.scriptCounter = counter;
    this.avg.localdata.script.getStatus().setName2(scriptName);
    this.avg.localdata.script.getStatus().setCounter(counter);
    return true;
  }
  /**
   * 次のスクリプトを読み込む(位置はlabel指定)
   * @param scriptName 読み込むスクリプトのファイル名
   * @param label 読み込み位置のラベル
   * @return 処理ステータス
   */
  public boolean nextScript(String scriptName, String label) {
    int position;
    
    if (scriptName.charAt(0) == '$') scriptName = this.avg.localdata.flags.getLocalFlag(scriptName);
    if (label != null) if (label.charAt(0) == '$') label = this.avg.localdata.flags.getLocalFlag(label);
    String curScriptName = this.avg.localdata.script.getStatus().getName();
    if (!this.loadScript(scriptName)) {
      this.avg.localdata.script.getStatus().setName(curScriptName);
      this.scriptCounter--;
      return false;
    }
    if ((position = this.gotoLabel(label)) != -1) {
      this.scriptCounter = position;
      this.avg.localdata.script.getStatus().setName2(scriptName);
      this.avg.localdata.script.getStatus().setCounter(position);
      return true;
    }
    return false;
  }
  /**
   * 次のスクリプトを読み込む(位置は先頭から)
   * このとき呼び出し元をスタックに追加
   * @param scriptname 読み込むスクリプトのファイル名
   * @return 処理ステータス
   */
  private boolean callScript(String scriptname) {
    // Records the caller's name and its counter, which is already past the call line, so returning
    // resumes after the call. The stack is pushed only after a successful load. On failure, the
    // counter goes back one onto the call line.
    ScriptStatus scriptStatus = new ScriptStatus();
    scriptStatus.name = this.avg.localdata.script.getStatus().getName();
    scriptStatus.counter = this.scriptCounter;
    if (!this.loadScript(scriptname)) {
      this.avg.localdata.script.getStatus().setName(scriptStatus.name);
      this.scriptCounter = scriptStatus.counter - 1;
      return false;
    }
    this.avg.localdata.script.pushStack(scriptStatus);
    return true;
  }
  /**
   * 呼び出し元のスクリプトファイルに戻す
   * @return 戻れたときはtrue
   */
  private boolean returnScript() {
    // Pops the caller, reloads its file and sets the saved line, so read-marks and wait flags are
    // rebuilt as for any load. If loading fails, the entry is pushed back and the name restored.
    // Any exception thrown inside, such as one from popStack, gives false.
    try {
      ScriptStatus returnStatus = this.avg.localdata.script.popStack();
      String curScriptName = this.avg.localdata.script.getStatus().getName();
      if (!this.loadScript(returnStatus.name)) {
        this.avg.localdata.script.pushStack(returnStatus);
        this.avg.localdata.script.getStatus().setName(curScriptName);
        this.scriptCounter--;
        return false;
      }
      this.scriptCounter = returnStatus.counter;
    } catch (Exception ex) {
      return false;
    }
    return true;
  }
  /**
   * Select Menu の設定
   * @param scriptCommandLength 選択肢の数
   * @param flags 表示する選択肢のビットフラグ(-1は全て)
   * @param enableFlag 有効な選択肢のビットフラグ(-1は全て)
   * @param labelIndex ラベルが始まるコマンド引数の位置
   * @return 選択肢が1つ以上あればtrue
   */
  private boolean setSelectMenu(int scriptCommandLength, int flags, int enableFlag, int labelIndex) {
    int p;
    int selectno = scriptCommandLength;
    boolean f[] = new boolean[selectno];
    int i;
    // Counts the shown choices. Bit i of flags shows choice i, and -1 shows all of them. For
    // example, flags = 6 (binary 110) with three choices shows choices 1 and 2.
    for (i = 0, p = 0; i < selectno; i++) {
      if ((flags & (1 << i)) != 0) {
        f[i] = true;
        p++;
      } else
        f[i] = false;
    }
    // With nothing to show, the caption lines are skipped so that play continues after them.
    if (p == 0) {
      this.scriptCounter += selectno;
      return false;
    }
    this.select = new Select[p];
    for (i = 0, p = 0; i < selectno; i++) {
      if (f[i]) {
        this.select[p] = new Select();
        this.select[p].label = this.scriptCommand[i + labelIndex];
        // Choice i's caption is the script line at the current counter, minus its indent. Every
        // caption line is consumed, shown or not, so the captions must directly follow the
        // command. index keeps the original position, and for flags = 6 select[0].index is 1.
        this.select[p].caption = this.scriptSource.get(this.scriptCounter).substring(TF.skipSpace(this.scriptSource.get(this.scriptCounter), 0), this.scriptSource.get(this.scriptCounter).length());
        this.select[p].index = (byte)i;
        this.select[p].enabled = (flags & enableFlag & (1 << i)) != 0;
        p++;
      }
      this.scriptCounter++;
    }
    return true;
  }
  /**
   * 選択された内容をもとに次のラベルにジャンプ
   * @param n
   */
  public void decidedSelectMenu(int n) {
    LogUtil.log("--decidedSelectMenu");
    // n is a position in the shown list. If n is in range and its label can't be reached as a
    // label or a file, the status name becomes ScriptPath + label and the phase moves to script
    // loading. Otherwise, including when n is out of range, play resumes in PScriptTick.
    if (n < this.select.length && !this.gotoLabelorFile(this.select[n].label)) {
      LogUtil.log("--decidedSelectMenu:http");
      this.avg.localdata.script.getStatus().setName(ScriptPath + this.select[n].label);
      this.avg.setPhase(TStatus.PScriptLoad);
      this.avg.setPhaseStack();
      this.avg.setPhase(TStatus.PScriptWaitedToRead);
    } else {
      this.avg.setPhase(TStatus.PScriptTick);
    }
    // The choice is recorded under selectNo by its original index (0 when n is out of range), and
    // local flag 0 receives the shown position n.
    if (this.avg.isSelectFlag()) this.avg.globaldata.flags.addSelectFlag(this.selectNo, n < this.select.length ? this.select[n].index : 0);
    //選択結果をローカルフラグ0に保存
    this.avg.localdata.flags.setLocalFlag(0, n);
  }
  //----------------------------------------
  //flag
  //----------------------------------------
  /**
   * 文字列とflagTypeを解析
   * @param flag
   * @return flagType
   */
  private FlagParam analysisFlag(String flag) {
    // Examples: "s12" gives global flag 12, "F3" gives local flag 3, "t1" gives title-menu flag 1,
    // "$name" gives a named variable and "42" gives the value 42. "p", "m" and "a" give 1 or 0 for
    // skip, memory mode and settings.adultMode. The prefix letters are case-insensitive.
    FlagParam ret = new FlagParam();
    char c = flag.charAt(0);
    int p = 0;
    if ('s' == c || 'S' == c) {
      ret.type = FlagTypeGlobal;
      p = 1;
    } else if ('t' == c || 'T' == c) {
      ret.type = FlagTypeTitleMenu;
      p = 1;
    } else if ('f' == c || 'F' == c) {
      ret.type = FlagTypeLocal;
      p = 1;
    } else if ('p' == c || 'P' == c) {
      ret.type = FlagTypeValue;
      ret.index = this.avg.isSkip()? 1: 0; 
      return ret;
    } else if ('m' == c || 'M' == c) {
      ret.type = FlagTypeValue;
      ret.index = this.avg.isMemorymodeFlag()? 1: 0; 
      return ret;
    } else if ('a' == c || 'A' == c) {
      ret.type = FlagTypeValue;
      ret.index = this.avg.settings.adultMode? 1: 0; 
      return ret;
    } else if ('$' == c) {
      ret.type = FlagTypeKey;
      ret.key = flag;
      return ret;
    } else {
      ret.type = FlagTypeValue;
    }
    // For prefixed kinds the number starts after the letter, and for a plain number p is 0, so the
    // whole word is read.
    ret.index = TF.strToInt(flag.substring(p, flag.length()));
    return ret;
  }
  /**
   * Title-menu flags read as 1 or 0. Key variables prefer a global string value over a local one,
   * and a missing or non-numeric value gives 0. Value kinds return their index as the number.
   */
  private int getFlag(FlagParam fp) {
    if (fp.type == FlagTypeGlobal) {
      return this.avg.globaldata.flags.getGlobalFlag(fp.index);
    } else if (fp.type == FlagTypeTitleMenu) {
      return this.avg.globaldata.flags.getTitleMenuFlag(fp.index) ? 1 : 0;
    } else if (fp.type == FlagTypeLocal) {
      return this.avg.localdata.flags.getLocalFlag(fp.index);
    } else if (fp.type == FlagTypeKey) {
      int n;
      String val = this.avg.globaldata.flags.getGlobalFlag(fp.key);
      if (val != null) {
        try {
          n = Integer.parseInt(val);
        } catch (Exception ex) {
          n = 0;
        }
        return n;
      }
      val = this.avg.localdata.flags.getLocalFlag(fp.key);
      if (val != null) {
        try {
          n = Integer.parseInt(val);
        } catch (Exception ex) {
          n = 0;
        }
      } else
        n = 0;
      return n;
    } else {
      return fp.index;
    }
  }
  /**
   * Key and value kinds can't be written and are ignored. Title-menu flags store value != 0.
   */
  private void setFlag(FlagParam fp, int value) {
    if (fp.type == FlagTypeGlobal) {
      this.avg.globaldata.flags.setGlobalFlag(fp.index, value);
    } else if (fp.type == FlagTypeTitleMenu) {
      this.avg.globaldata.flags.setTitleMenuFlag(fp.index, value == 0 ? false : true);
    } else if (fp.type == FlagTypeLocal) {
      this.avg.localdata.flags.setLocalFlag(fp.index, value);
    }
  }
  //----------------------------------------
  //既読フラグ
  //----------------------------------------
  /**
   * 既読フラグの値を決定
   * 文の先頭にアスタリスクまたはプラス記号があれば既読フラグ設定位置とする
   */
  private void initializeKidoku() {
    char c;
    int i, p, kidokuno;
    int size;

    // Numbers the message marker lines (a first visible '*' or '+') as 0, 1, 2 and so on in file
    // order, keyed by line index. For example, markers at source indices 4, 9 and 15 get 0, 1 and
    // 2. Adding a marker early in a file renumbers every later one. The read-mark set is sized
    // only when at least one marker exists.
    this.kidokuPointerList.clear();
    for (i = 0, kidokuno = 0; i < this.scriptSource.size(); i++) {
      size = this.scriptSource.get(i).length();
      p = TF.skipSpace(this.scriptSource.get(i), 0);
      if (p < size) {
          c = this.scriptSource.get(i).charAt(p);
          if ('*' == c || '+' == c) {
            kidokuPointerList.put(i, kidokuno);
            kidokuno++;
          }
      }
    }
    if (kidokuno > 0)
      this.avg.globaldata.flags.makeKidokuFlag(this.scriptName, kidokuno);
  }
  //----------------------------------------
  //配列変数
  //----------------------------------------
  private String checkFlagArray(String str) {
    return this.checkFlagArray(str, false);
  }
  /**
   * 配列表記(name[index], name[])を実際の変数名に変換
   * @param str 変数名
   * @param count trueなら要素数(name.count)を更新する
   * @return 変換後の変数名
   */
  private String checkFlagArray(String str, boolean count) {
    // 'name[]' becomes name plus the current count, which is the next free slot, and with count
    // set the count is incremented. 'name[expr]' becomes name plus the value of expr, and with
    // count set the count is raised to index + 1 if it is smaller. With $a.count = 2, "$a[]" gives
    // "$a2" (count 3) and "$a[5]" gives "$a5" (count 6). Names not ending in ']' are returned
    // unchanged.
    int last = str.length() - 1;
    if (str.charAt(last) == ']') {
      int p = str.indexOf('[');
      String name = str.substring(0, p);
      String cname = name + ".count";
      if (p + 1 == last) {
        //name[]は末尾の要素
        String ret = name + this.getExpression(cname);
        if (count) {
          this.avg.localdata.flags.setLocalFlag(cname, String.valueOf(this.avg.localdata.flags.getLocalFlagInt(cname) + 1));
        }
        return ret;
      }
      if (p >= 0) {
        int index = this.getExpression(str.substring(p + 1, last));
        String ret = name + index;
        if (count && this.avg.localdata.flags.getLocalFlagInt(cname) < index + 1) {
          this.avg.localdata.flags.setLocalFlag(cname, String.valueOf(index + 1));
        }
        return ret;
      }
    }
    return str;
  }
  //----------------------------------------
  //条件分岐
  //----------------------------------------
  /**
   * 文字列比較の対象となる値かを確認
   * @param str
   * @return
   */
  private boolean chkString(String str) {
    // Decides whether a side of '==' or '!=' compares as text. '$name[...]' always counts as text.
    // A '$' name is replaced by its local value, and an unset one counts as numeric. Plain digits,
    // and f or s followed by digits, count as numbers, and everything else counts as text. For
    // example, "$hero" holding "ken" is text, while "f3" and "12" are numbers.
    if (str.matches("^\\$.+\\[.+\\]$")) return true;
    if (str.length() >= 2 && str.charAt(0) == '$') {
      str = this.avg.localdata.flags.getLocalFlag(str);
      if (str == null) return false;
    }
    return (str.matches("^[0-9]+$")) || str.matches("^[fs][0-9]+$") ? false : true;
  }
  /**
   * 条件分岐の確認
   * @param expression 条件式
   * @return
   */
  public boolean checkExpression(String expression) {
    // Text comparison is tried first. If splitting on "==" gives exactly two sides and both count
    // as text, the values of any '$' sides are compared as strings. A left side '$name[expr]'
    // first becomes name + value. The same is then tried for "!=". Otherwise the expression is
    // evaluated as numbers, and a nonzero result means true.
    String[] split_tmp = (expression = this.removeExpressionBracket(expression)).split("==");
    if (split_tmp.length == 2 && this.chkString(split_tmp[0]) && this.chkString(split_tmp[1])) {
      int p;
      if (split_tmp[0].charAt(0) == '$' && (p = split_tmp[0].indexOf('[')) >= 0) {
        split_tmp[0] = split_tmp[0].substring(0, p) + this.getExpression(split_tmp[0].substring(p + 1, split_tmp[0].length() - 1));
      }
      String s1 = split_tmp[0].charAt(0) == '$'? this.avg.localdata.flags.getLocalFlag(split_tmp[0]): split_tmp[0];
      String s2 = split_tmp[1].charAt(0) == '$'? this.avg.localdata.flags.getLocalFlag(split_tmp[1]): split_tmp[1];
      return s1.equals(s2);
    }
    split_tmp = expression.split("!=");
    if (split_tmp.length == 2 && this.chkString(split_tmp[0]) && this.chkString(split_tmp[1])) {
      String s1 = split_tmp[0].charAt(0) == '$'? this.avg.localdata.flags.getLocalFlag(split_tmp[0]): split_tmp[0];
      String s2 = split_tmp[1].charAt(0) == '$'? this.avg.localdata.flags.getLocalFlag(split_tmp[1]): split_tmp[1];
      return s1.equals(s2) == false;
    }
    // Numeric path: the evaluation is the same as in getExpression, so a change to one operator
    // usually belongs in both.
    Node root = new Node();
    root.expression = null;
    root.left = null;
    root.right = null;
    root.expression = expression;
    this.divideExpression(root);
    this.stackTreePointer = 0;
    this.stackPolishPointer = 0;
    int pro, n1;
    this.traverseTree(root);
    String op;
    // Popping stackTree visits the tree in post-order, so both operands are pushed before their
    // operator. Non-commutative operators pop the right operand (n1) first. For example, "10-3"
    // pops "10", then "3", then "-", and computes 10 - 3 = 7.
    while (0 < this.stackTreePointer) {
      op = this.popStackTree();
      if ("||".equals(op)) {
        n1 = this.popStackPolish();
        pro = (this.popStackPolish() == 0 && n1 == 0 ? 0 : 1);
        this.pushStackPolish(pro);
      } else if ("&&".equals(op)) {
        n1 = this.popStackPolish();
        pro = (this.popStackPolish() != 0 && n1 != 0) ? 1 : 0;
        this.pushStackPolish(pro);
      } else if ("|".equals(op)) {
        this.pushStackPolish(this.popStackPolish() | this.popStackPolish());
      } else if ("^".equals(op)) {
        this.pushStackPolish(this.popStackPolish() ^ this.popStackPolish());
      } else if ("&".equals(op)) {
        this.pushStackPolish(this.popStackPolish() & this.popStackPolish());
      } else if ("==".equals(op)) {
        this.pushStackPolish(this.popStackPolish() == this.popStackPolish() ? 1 : 0);
      } else if ("!=".equals(op)) {
        this.pushStackPolish(this.popStackPolish() != this.popStackPolish() ? 1 : 0);
      } else if ("<".equals(op)) {
        n1 = this.popStackPolish();
        this.pushStackPolish(this.popStackPolish() < n1 ? 1 : 0);
      } else if (">".equals(op)) {
        n1 = this.popStackPolish();
        this.pushStackPolish(this.popStackPolish() > n1 ? 1 : 0);
      } else if ("<=".equals(op)) {
        n1 = this.popStackPolish();
        this.pushStackPolish(this.popStackPolish() <= n1 ? 1 : 0);
      } else if (">=".equals(op)) {
        n1 = this.popStackPolish();
        this.pushStackPolish(this.popStackPolish() >= n1 ? 1 : 0);
      } else if ("+".equals(op)) {
        this.pushStackPolish(this.popStackPolish() + this.popStackPolish());
      } else if ("-".equals(op)) {
        n1 = this.popStackPolish();
        this.pushStackPolish(this.popStackPolish() - n1);
      } else if ("*".equals(op)) {
        this.pushStackPolish(this.popStackPolish() * this.popStackPolish());
      } else if ("/".equals(op)) {
        n1 = this.popStackPolish();
        this.pushStackPolish(this.popStackPolish() / n1);
      } else if ("%".equals(op)) {
        n1 = this.popStackPolish();
        this.pushStackPolish(this.popStackPolish() % n1);
      } else if ("neg".equals(op)) {
        this.pushStackPolish(-this.popStackPolish());
      } else if ("!".equals(op)) {
        this.pushStackPolish(this.popStackPolish() == 0 ? 1 : 0);
      } else if ("~".equals(op)) {
        this.pushStackPolish(~this.popStackPolish());
      } else {
        this.pushStackPolish(this.expressionToInt(op));
      }
    }
    return (this.popStackPolish() == 0 ? false : true);
  }
  /**
   * スクリプト中の式を解析して数値を返す
   * @param expression
   * @return 数値
   */
  public int getExpression(String expression) {
    // Builds an expression tree split at the lowest-priority operator, flattens it with
    // traverseTree and evaluates it on stackPolish. For example, "1+2*3" splits at '+' first, so
    // the result is 1 + 6 = 7. Comparisons and logical operators give 1 or 0.
    Node root = new Node();
    root.expression = null;
    root.left = null;
    root.right = null;
    root.expression = this.removeExpressionBracket(expression);
    this.divideExpression(root);
    this.stackTreePointer = 0;
    this.stackPolishPointer = 0;
    int pro;
    this.traverseTree(root);
    int n1;
    String op;
    // Each popped word is either an operator that consumes values from stackPolish or a leaf word
    // that expressionToInt turns into a number. When the loop ends, the single value left on
    // stackPolish is the result.
    while (0 < this.stackTreePointer) {
      op = this.popStackTree();
      if ("||".equals(op)) {
        n1 = this.popStackPolish();
        pro = (this.popStackPolish() == 0 && n1 == 0 ? 0 : 1);
        this.pushStackPolish(pro);
      } else if ("&&".equals(op)) {
        n1 = this.popStackPolish();
        pro = (this.popStackPolish() != 0 && n1 != 0) ? 1 : 0;
        this.pushStackPolish(pro);
      } else if ("|".equals(op)) {
        this.pushStackPolish(this.popStackPolish() | this.popStackPolish());
      } else if ("^".equals(op)) {
        this.pushStackPolish(this.popStackPolish() ^ this.popStackPolish());
      } else if ("&".equals(op)) {
        this.pushStackPolish(this.popStackPolish() & this.popStackPolish());
      } else if ("==".equals(op)) {
        pro = (this.popStackPolish() == this.popStackPolish() ? 1 : 0);
        this.pushStackPolish(pro);
      } else if ("!=".equals(op)) {
        pro = (this.popStackPolish() == this.popStackPolish() ? 0 : 1);
        this.pushStackPolish(pro);
      } else if ("<".equals(op)) {
        n1 = this.popStackPolish();
        pro = (this.popStackPolish() < n1 ? 1 : 0);
        this.pushStackPolish(pro);
      } else if (">".equals(op)) {
        n1 = this.popStackPolish();
        pro = (this.popStackPolish() > n1 ? 1 : 0);
        this.pushStackPolish(pro);
      } else if ("<=".equals(op)) {
        n1 = this.popStackPolish();
        pro = (this.popStackPolish() <= n1 ? 1 : 0);
        this.pushStackPolish(pro);
      } else if (">=".equals(op)) {
        n1 = this.popStackPolish();
        pro = (this.popStackPolish() >= n1 ? 1 : 0);
        this.pushStackPolish(pro);
      } else if ("+".equals(op)) {
        this.pushStackPolish(this.popStackPolish() + this.popStackPolish());
      } else if ("-".equals(op)) {
        n1 = this.popStackPolish();
        this.pushStackPolish(this.popStackPolish() - n1);
      } else if ("*".equals(op)) {
        this.pushStackPolish(this.popStackPolish() * this.popStackPolish());
      } else if ("/".equals(op)) {
        n1 = this.popStackPolish();
        this.pushStackPolish(this.popStackPolish() / n1);
      } else if ("%".equals(op)) {
        n1 = this.popStackPolish();
        this.pushStackPolish(this.popStackPolish() % n1);
      } else if ("neg".equals(op)) {
        this.pushStackPolish(-this.popStackPolish());
      } else if ("!".equals(op)) {
        pro = (this.popStackPolish() == 0 ? 1 : 0);
        this.pushStackPolish(pro);
      } else if ("~".equals(op)) {
        this.pushStackPolish(~this.popStackPolish());
      } else {
        this.pushStackPolish(this.expressionToInt(op));
      }
    }
    return this.popStackPolish();
  }
  /**
   * 式木
   * @param node
   */
  private void divideExpression(Node node) {
    // Splits node.expression at its lowest-priority operator. Binary operators get a left child,
    // and unary ones (operator 1 to 3) only get a right child, named "neg", "!" or "~". Each child
    // has its outer brackets removed and is split again when it is longer than one character. A
    // word with no operator stays a leaf.
    Operator lowestop;
    Node l = null;
    Node r;

    if (node == null)
      return;
    lowestop = this.getLowestPriorityOperatorPos(node.expression);
    if (lowestop.pos == -1)
      return;
    if (lowestop.operator == 0) {  // 二項演算子
      l = new Node();
      l.left = null;
      l.right = null;
      l.expression = node.expression.substring(0, lowestop.pos);
      l.expression = this.removeExpressionBracket(l.expression);
      if (1 < l.expression.length()) this.divideExpression(l);
    }
    r = new Node();
    r.left = null;
    r.right = null;
    r.expression = node.expression.substring(lowestop.pos + lowestop.size, node.expression.length());
    r.expression = this.removeExpressionBracket(r.expression);
    if (1 < r.expression.length()) this.divideExpression(r);
    if (1 < node.expression.length()) {
      if (lowestop.operator == 1) node.expression = "neg";
      else if (lowestop.operator == 2) node.expression = "!";
      else if (lowestop.operator == 3) node.expression = "~";
      else node.expression = node.expression.substring(lowestop.pos, lowestop.pos + lowestop.size);
    }
    node.left = l;
    node.right = r;
  }
  /**
   * 式中の優先順位の低い演算子の位置を返す
   * @param expression
   * @return
   */
  private Operator getLowestPriorityOperatorPos(String expression) {
    int i;
    int brace = 0;
    // Each operator's priority is raised by 12 per open bracket around it, so operators inside
    // brackets always rank after those outside. Operands get 65536, above the starting 65535, so a
    // word without operators gives pos -1.
    int losttmp = 65535;
    char c;
    int operator;
    int priority;
    int size;
    Operator ret = new Operator();

    ret.pos = -1;
    if (expression == null)
      return ret;
    for (i = 0; i < expression.length(); i += size) {
      c = expression.charAt(i);
      size = 1;  //サイズ
      // (,)のチェック
      if (c == '(') {
        brace += 1;
        continue;
      }
      if (c == ')') {
        brace -= 1;
        continue;
      }
      operator = 0;  //演算子タイプ
      if (c == '|') {
        if (expression.charAt(i + 1) == '|') {
          priority = 2;
          size = 2;
        } else priority = 4;
      } else if (c == '^') {
        priority = 4;
      } else if (c == '&') {
        if (expression.charAt(i + 1) == '&') {
          priority = 3;
          size = 2;
        } else priority = 6;
      } else if (c == '=') {
        if (expression.charAt(i + 1) == '=') {
          priority = 7;
          size = 2;
        } else priority = 1;
      } else if (c == '!') {
        if (expression.charAt(i + 1) == '=') {
          priority = 7;
          size = 2;
        } else {
          priority = 12;
          operator = 2;
        }
      } else if (c == '<') {
        priority = 8;
        if (expression.charAt(i + 1) == '=') size = 2;
      } else if (c == '>') {
        priority = 8;
        if (expression.charAt(i + 1) == '=') size = 2;
      } else if (c == '~') {
        priority = 12;
        operator = 3;
      } else if (c == '+') {
        priority = 9;
      } else if (c == '-') {
        // A '-' at the start, or right after an operator or '(', is negation with priority 12.
        // Otherwise it is subtraction with priority 9, so "-3+4" splits at '+' and gives (neg 3) +
        // 4.
        if (i == 0) {
          priority = 12;
          operator = 1; //negに対応
        } else {
          char c2 = expression.charAt(i - 1);
          if (c2 == '=' || c2 == '|' || c2 == '&' || c2 == '^' || c2 == '!' || c2 == '<' || c2 == '>'
              || c2 == '+' || c2 == '-' || c2 == '*' || c2 == '/' || c2 == '%' || c2 == '(') {
            priority = 12;
            operator = 1; //negに対応
          } else {
            priority = 9;
          }
        }
      } else if (c == '*') {
        priority = 10;
      } else if (c == '/') {
        priority = 10;
      } else if (c == '%') {
        priority = 10;
      } else {
        priority = 65536;
      }
      // 演算子の優先順位から最小のものを見つける
      priority += brace * 12;
      // Using <= picks the rightmost operator among equal priorities, which makes chains
      // left-associative. For example, "10-3-2" splits at the second '-' into (10-3) and 2, giving
      // 5.
      if (priority <= losttmp) {
        ret.pos = i;
        ret.size = size;
        ret.operator = operator;
        losttmp = priority;
      }
    }
    return ret;
  }
  /**
   * 余分な括弧を排除
   * @param expression
   * @return
   */
  private String removeExpressionBracket(String expression) {
    // Strips the outer brackets only when they enclose the whole string. "(1+2)" becomes "1+2" and
    // "((f1))" becomes "f1". "(1)+(2)" stays as it is, because the depth count reaches 0 before
    // the last character.
    if (expression == null)
      return expression;
    int l = expression.length();
    if (expression.charAt(0) == '(' && expression.charAt(l - 1) == ')') {
      int kk = 1;
      for (int j = 1; j < l - 1; j++) {
        if (expression.charAt(j) == '(') kk++;
        if (expression.charAt(j) == ')') kk--;
        if (kk == 0) return expression;
      }
      expression = this.removeExpressionBracket(expression.substring(1, expression.length() - 1));
    }
    return expression;
  }

  // 式木をスタックに積む
  private void traverseTree(Node node) {
    // Pushes each node before its right and then its left subtree. Popping this order back gives a
    // post-order walk with the left operand before the right.
    if (node == null)
      return;
    this.pushStackTree(node.expression);
    if (node.right != null)
      this.traverseTree(node.right);
    if (node.left != null)
      this.traverseTree(node.left);
  }
  /**
   * A leading '-' is removed and applied after the lookup, so "-f3" negates local flag 3. Other
   * words go through analysisFlag and getFlag, so "12" gives 12 and "s4" gives global flag 4.
   */
  private int expressionToInt(String word) {
    int n;
    boolean minusflag = false;
    if (word.charAt(0) == '-') {
      word = word.substring(1, word.length());
      minusflag = true;
    }
    n = this.getFlag(this.analysisFlag(word));
    return minusflag ? -n : n;
  }

  
  /**
   * The push and pop helpers do no bounds checks. Each pointer indexes the next free slot.
   */
  private void pushStackTree(String word) {
    this.stackTree[this.stackTreePointer++] = word;
  }
  private String popStackTree() {
    return this.stackTree[--this.stackTreePointer];
  }
  private void pushStackPolish(int n) {
    this.stackPolish[this.stackPolishPointer++] = n;
  }
  private int popStackPolish() {
    return this.stackPolish[--this.stackPolishPointer];
  }
  private void initialize() {
  }
  //----------------------------------------
  //Getter&Setter
  //----------------------------------------
  public int getScriptCounter() {
    return this.scriptCounter;
  }
  public boolean isLoading() {
    return this.scriptLoadingFlag;
  }
  /**
   * Lets '#download first' start downloads again.
   */
  public void resetDownloadFirstFlag() {
    this.downloadFirst = false;
  }
  public void setScriptCounter(int scriptCounter) {
    this.scriptCounter = scriptCounter;
  }
  /**
   * One shown choice. label is the jump target, and caption is the text line. index is its
   * position among all listed choices, stored in a byte. enabled comes from the enable mask.
   */
  class Select{
    public String label;
    public String caption;
    public byte index;
    public boolean enabled;
  }
  
  /**
   * The start and end values of a show or hide transition: x and y offsets, x and y scale, opacity
   * from 0 to 255, and time.
   */
  public class TTransParams {
    int startx;
    int endx;
    int starty;
    int endy;
    float startscalex;
    float endscalex;
    float startscaley;
    float endscaley;
    int startopacity;
    int endopacity;
    int time;
    TTransParams(int startx, int endx, int starty, int endy, float startscalex, float endscalex, float startscaley,
        float endscaley, int startopacity, int endopacity, int time) {
      this.startx = startx;
      this.endx = endx;
      this.starty = starty;
      this.endy = endy;
      this.startscalex = startscalex;
      this.endscalex = endscalex;
      this.startscaley = startscaley;
      this.endscaley = endscaley;
      this.startopacity = startopacity;
      this.endopacity = endopacity;
      this.time = time;
    }
  }
  
  /**
   * Set after the first '#download first'. Later 'first' commands are ignored until
   * resetDownloadFirstFlag clears it.
   */
  private boolean downloadFirst = false;
  /**
   * Named transitions keyed by words starting with '出' or '消'. '出' entries go from an offset or
   * scale to offset 0 at opacity 255, and '消' entries go from 255 at offset 0 to an offset or
   * scale at opacity 0. For example, "出左" starts at x offset -100 and ends in place over time 300.
   */
  public Map<String, TTransParams> tTransParams = new HashMap<String, TTransParams>() {
    {
      put("出右", new TTransParams(100, 0, 0, 0, 0, 0, 0, 0, 0, 255, 300));
      put("出右速", new TTransParams(100, 0, 0, 0, 1, 1, 1, 1, 0, 255, 150));
      put("出右遅", new TTransParams(100, 0, 0, 0, 1, 1, 1, 1, 0, 255, 800));
      put("出右下", new TTransParams(100, 0, 100, 0, 1, 1, 1, 1, 0, 255, 1000));
      put("出左", new TTransParams(-100, 0, 0, 0, 1, 1, 1, 1, 0, 255, 300));
      put("出左速", new TTransParams(-100, 0, 0, 0, 1, 1, 1, 1, 0, 255, 150));
      put("出左遅", new TTransParams(-100, 0, 0, 0, 1, 1, 1, 1, 0, 255, 800));
      put("出左長", new TTransParams(-300, 0, 0, 0, 1, 1, 1, 1, 0, 255, 300));
      put("出左下", new TTransParams(-100, 0, 100, 0, 1, 1, 1, 1, 0, 255, 1000));
      put("出上", new TTransParams(0, 0, -100, 0, 1, 1, 1, 1, 0, 255, 300));
      put("出上速", new TTransParams(0, 0, -100, 0, 1, 1, 1, 1, 0, 255, 150));
      put("出下", new TTransParams(0, 0, 100, 0, 1, 1, 1, 1, 0, 255, 300));
      put("出下速", new TTransParams(0, 0, 100, 0, 1, 1, 1, 1, 0, 255, 150));
      put("出下遅", new TTransParams(0, 0, 100, 0, 1, 1, 1, 1, 0, 255, 800));
      put("出前", new TTransParams(0, 0, 0, 0, 1.1f, 1, 1.1f, 1, 0, 255, 500));
      put("出前右", new TTransParams(100, 0, 0, 0, 1.1f, 1, 1.1f, 1, 0, 255, 500));
      put("出前左", new TTransParams(-100, 0, 0, 0, 1.1f, 1, 1.1f, 1, 0, 255, 750));
      put("出奥", new TTransParams(0, 0, 0, 0, 0.9f, 1, 0.9f, 1, 0, 255, 500));
      put("出奥遅", new TTransParams(0, 0, 0, 0, 0.9f, 1, 0.9f, 1, 0, 255, 500));
      put("出奥右", new TTransParams(100, 0, 0, 0, 0.9f, 1, 0.9f, 1, 0, 255, 750));
      put("出奥右速", new TTransParams(100, 0, 0, 0, 0.9f, 1, 0.9f, 1, 0, 255, 500));
      put("出奥左", new TTransParams(-100, 0, 0, 0, 0.9f, 1, 0.9f, 1, 0, 255, 750));
      put("消右", new TTransParams(0, 100, 0, 0, 1, 1, 1, 1, 255, 0, 300));
      put("消右速", new TTransParams(0, 100, 0, 0, 1, 1, 1, 1, 255, 0, 150));
      put("消右遅", new TTransParams(0, 100, 0, 0, 1, 1, 1, 1, 255, 0, 800));
      put("消右長", new TTransParams(0, 300, 0, 0, 1, 1, 1, 1, 255, 0, 300));
      put("消右下", new TTransParams(0, 100, 0, 100, 1, 1, 1, 1, 255, 0, 1000));
      put("消左", new TTransParams(0, -100, 0, 0, 1, 1, 1, 1, 255, 0, 300));
      put("消左速", new TTransParams(0, -100, 0, 0, 1, 1, 1, 1, 255, 0, 150));
      put("消左下", new TTransParams(0, -100, 0, 100, 1, 1, 1, 1, 255, 0, 1000));
      put("消下", new TTransParams(0, 0, 0, 100, 1, 1, 1, 1, 255, 0, 300));
      put("消下遅", new TTransParams(0, 0, 0, 100, 1, 1, 1, 1, 255, 0, 800));
      put("消前", new TTransParams(0, 0, 0, 0, 1, 1.1f, 1, 1.1f, 255, 0, 500));
      put("消前速", new TTransParams(0, 0, 0, 0, 1, 1.1f, 1, 1.1f, 255, 0, 500));
      put("消前遅", new TTransParams(0, 0, 0, 0, 1, 1.1f, 1, 1.1f, 255, 0, 750));
      put("消前右", new TTransParams(0, 100, 0, 0, 1, 1.1f, 1, 1.1f, 255, 0, 750));
      put("消前左", new TTransParams(0, -100, 0, 0, 1, 1.1f, 1, 1.1f, 255, 0, 750));
      put("消奥", new TTransParams(0, 0, 0, 0, 1, 0.9f, 1, 0.9f, 255, 0, 500));
      put("消奥遅", new TTransParams(0, 0, 0, 0, 1, 0.9f, 1, 0.9f, 255, 0, 750));
      put("消奥右", new TTransParams(0, 100, 0, 0, 1, 0.9f, 1, 0.9f, 255, 0, 750));
    }
  };
}
