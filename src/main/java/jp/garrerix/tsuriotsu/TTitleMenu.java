/*
 * Drives the title screen of the game. The constructor reads the "listtitle" text into button
 * layouts, offsets and lists of BGM and SE names. start or restart calls initialize, which builds
 * the buttons for the layout that the global flags choose and then sets the phase to PInitialize.
 * From then on the host calls tick once per frame with the current key and calls render to draw.
 * tick steps a phase machine that plays BGM, runs touch hit-testing through keyAction and hands
 * control to the CG, BGM or memory sub-screens, the help frame or the script engine until each
 * returns.
 */
package jp.garrerix.tsuriotsu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;

import java.util.ArrayList;
import java.util.List;

public class TTitleMenu {
  /**
   * Values for phase, the state that tick switches on; the help and error states are numbered from
   * 100 so they stay apart from the main states.
   */
  private static final int PNone = 0x00;
  private static final int PInitialize = 0x01;
  private static final int PCheckDownLoad = 0x02;
  private static final int PCheckDownLoadWait = 0x03;
  private static final int PLoadBGM = 0x04;
  private static final int PTick = 0x05;
  private static final int PTick2 = 0x06;
  private static final int PTickCGMode = 0x07;
  private static final int PTickBGMMode = 0x08;
  private static final int PTickMemoryMode = 0x09;
  private static final int PTickMemoryMode2 = 0x0A;
  private static final int PEnd = 0x0B;
  private static final int PTitleHelpMode = 100;
  private static final int PTitleErrClose = 101;
  private static final int PTitleErrCloseWait = 102;
  private Avg avg;
  /**
   * Current state of tick. The click listeners of the error dialog also write it, to PEnd.
   */
  private int phase;
  /**
   * One of the Mode constants below; it tells the PTick branch whether to reopen a memory screen
   * or to show the normal buttons.
   */
  private int mode;
  /**
   * Button page now shown; checkButton shows or hits only the buttons whose MenuStatus page equals
   * this value.
   */
  private int page;
  private TVIEW tview;
  /**
   * One MenuStatus array per [menu] section, in file order; the global flag GlobalFlagTitleMenu
   * picks the index in use. listOffset runs in parallel with one TPoint per section.
   */
  private List<MenuStatus[]> listMenu;
  private List<TPoint> listOffset;
  private List<String> listImage;
  private List<String> listBGM;
  private List<String> listSE;
  /**
   * Built by initialize with MenuBufferCount slots. A slot stays null when the active layout has
   * no entry for that button.
   */
  private TMenu[] items;
  private boolean playVoice;
  private String bgm = null;
  private String se  = null;
  private int selected;
  /**
   * Which memory screen started the last memory replay: 0 for the first screen, 1 for the second.
   * start(1) uses it to reopen the same screen.
   */
  private int memoryType;
  private TTitleHelp tthelp;

  /**
   * Button indices into items and each MenuStatus array. keyAction returns one of these, and the
   * case numbers in tick match them.
   */
  public static final int MenuStart = 0x00;
  public static final int MenuContinue = 0x01;
  public static final int MenuCGMode = 0x02;
  public static final int MenuBGMMode = 0x03;
  public static final int MenuMemoryMode = 0x04;
  public static final int MenuMemoryMode2 = 0x05;
  public static final int MenuConfig = 0x06;
  public static final int MenuSite = 0x07;
  public static final int MenuEnd = 0x08;
  public static final int MenuExtra = 0x09;
  public static final int MenuGallery = 0x0A;
  public static final int MenuReturn = 0x0B;
  public static final int MenuReturn1 = 0x0C;
  public static final int MenuStart1 = 0x0D;
  public static final int MenuStart2 = 0x0E;
  public static final int MenuStart3 = 0x0F;
  public static final int MenuStart4 = 0x10;
  public static final int MenuStart5 = 0x11;

  public static final int MenuBufferCount = 0x12;
  /**
   * Values for mode; ModeStart1 marks a return from a script started by the title so that the next
   * PTick resets to normal.
   */
  public static final int ModeNormal = 0x00;
  public static final int ModeMemoryMode = 0x01;
  public static final int ModeMemoryMode2 = 0x02;
  public static final int ModeStart1 = 0x03;
  /**
   * Maps a button index to the name in the same order as the Menu constants; for example, 3 gives
   * "BGMMode". Any index of MenuBufferCount or more gives null.
   */
  public String getFlagName(int index) {
    String[] flag = { "Start",
                      "Continue",
                      "CGMode",
                      "BGMMode",
                      "MemoryMode",
                      "MemoryMode2",
                      "Config",
                      "Site",
                      "End",
                      "Extra",
                      "Gallery",
                      "Return",
                      "Return1",
                      "Start1",
                      "Start2",
                      "Start3",
                      "Start4",
                      "Start5"
    };
    return index < MenuBufferCount ? flag[index] : null;
  }

  /**
   * One button entry parsed from a line such as "btn, 0, 100, 200, true, disabled": the image
   * file, the page it shows on, its position, whether initialize turns its title menu flag on, and
   * whether it draws as disabled.
   */
  class MenuStatus {
    String file;
    int page;
    int x;
    int y;
    boolean flag = false;
    boolean disabled = false;
    MenuStatus(String file, int page, int x, int y, boolean flag, boolean disabled) {
      this.file = file;
      this.page = page;
      this.x = x;
      this.y = y;
      this.flag = flag;
      this.disabled = disabled;
    }
  }
  /**
   * The context must be the Avg activity, since the cast fails otherwise. The constructor parses
   * the "listtitle" text line by line and changes section on each bracketed header.
   */
  TTitleMenu(Context context) {
    avg = (Avg) context;
    phase = PNone;
    playVoice = true;
    tview = new TVIEW();
    listMenu = new ArrayList<MenuStatus[]>();
    listOffset = new ArrayList<TPoint>();
    listImage = new ArrayList<String>();
    listBGM = new ArrayList<String>();
    listSE = new ArrayList<String>();
    // 0: none, 1: [menu], 2: [image], 3: [bgm], 4: [se]
    int section = 0;
    // Blank lines and lines starting with ';' are skipped. A "[flag]" header sets section 0, so
    // the key lines after it are read but not stored.
    for (String line : avg.tStorageBeta.loadText("listtitle")) {
      line = line.trim();
      if (line.isEmpty() || ';' == line.charAt(0)) {
        // 何もしない
      } else if ("[flag]".equals(line)) {
        section = 0;
      } else if ("[menu]".equals(line)) {
        // Each [menu] header opens a new layout, and the following key lines fill the last one
        // added. Its offset stays the default TPoint until an offset line replaces it.
        listMenu.add(new MenuStatus[MenuBufferCount]);
        listOffset.add(new TPoint());
        section = 1;
      } else if ("[image]".equals(line)) {
        section = 2;
      } else if ("[bgm]".equals(line)) {
        section = 3;
      } else if ("[se]".equals(line)) {
        section = 4;
      } else {
        // Every non-header line must contain ':'. The key is the text before the first colon,
        // untrimmed, and the value is the trimmed rest.
        int index = line.indexOf(':');
        String key   = line.substring(0, index);
        String value = line.substring(index + 1).trim();
        if (section == 1) {
          if ("start".equals(key)) {
            setTMenu(listMenu.size() - 1, MenuStart, value);
          } else if ("continue".equals(key)) {
            setTMenu(listMenu.size() - 1, MenuContinue, value);
          } else if ("cgmode".equals(key)) {
            setTMenu(listMenu.size() - 1, MenuCGMode, value);
          } else if ("bgmmode".equals(key)) {
            setTMenu(listMenu.size() - 1, MenuBGMMode, value);
          } else if ("memorymode".equals(key)) {
            setTMenu(listMenu.size() - 1, MenuMemoryMode, value);
          } else if ("memorymode2".equals(key)) {
            setTMenu(listMenu.size() - 1, MenuMemoryMode2, value);
          } else if ("config".equals(key)) {
            setTMenu(listMenu.size() - 1, MenuConfig, value);
          } else if ("site".equals(key)) {
            setTMenu(listMenu.size() - 1, MenuSite, value);
          } else if ("end".equals(key)) {
            setTMenu(listMenu.size() - 1, MenuEnd, value);
          } else if ("extra".equals(key)) {
            setTMenu(listMenu.size() - 1, MenuExtra, value);
          } else if ("gallery".equals(key)) {
            setTMenu(listMenu.size() - 1, MenuGallery, value);
          } else if ("return".equals(key)) {
            setTMenu(listMenu.size() - 1, MenuReturn, value);
          } else if ("return1".equals(key)) {
            setTMenu(listMenu.size() - 1, MenuReturn1, value);
          } else if ("start1".equals(key)) {
            setTMenu(listMenu.size() - 1, MenuStart1, value);
          } else if ("start2".equals(key)) {
            setTMenu(listMenu.size() - 1, MenuStart2, value);
          } else if ("start3".equals(key)) {
            setTMenu(listMenu.size() - 1, MenuStart3, value);
          } else if ("start4".equals(key)) {
            setTMenu(listMenu.size() - 1, MenuStart4, value);
          } else if ("start5".equals(key)) {
            setTMenu(listMenu.size() - 1, MenuStart5, value);
          } else if ("offset".equals(key)) {
            // "offset: 10,20" becomes TPoint(10, 20). A value with fewer than two parts leaves the
            // offset unchanged.
            String[] st = value.split(",");
            if (st.length >= 2) {
              listOffset.set(listOffset.size() - 1, new TPoint(Integer.parseInt(st[0]), Integer.parseInt(st[1])));
            }
          } else {
            // なにもしない
          }
        } else if (section == 2) {
          // In the image, bgm and se sections only the value is kept. A name's position in its
          // list is the number that the matching global flag selects.
          listImage.add(value);
        } else if (section == 3) {
          listBGM.add(value);
        } else if (section == 4) {
          listSE.add(value);
        }
      }
    }
  }
  /**
   * Splits the value on commas. Fields 0 to 3 are required (file, page, x, y) and are trimmed and
   * parsed as ints. Field 4 counts only as exactly "true" and field 5 only as exactly "disabled".
   * The result replaces any earlier entry for the same button in that layout.
   */
  private void setTMenu(int index, int buttonNo, String line) {
    String[] s = line.split(",");
    boolean flag = false;
    if (s.length >= 5) {
      flag = s[4].trim().equals("true");
    }
    boolean disabled = false;
    if (s.length >= 6) {
      disabled = s[5].trim().equals("disabled");
    }
    listMenu.get(index)[buttonNo] = new MenuStatus(s[0].trim(), Integer.parseInt(s[1].trim()), Integer.parseInt(s[2].trim()), Integer.parseInt(s[3].trim()), flag, disabled);
  }
  /**
   * A pending memory-mode flag on the activity forces mode 1, which returns to the memory screen
   * last used. Any other mode resets the cursor, page and selection before initialize runs.
   */
  public void start(int mode) {
    if (avg.isMemorymodeFlag()) {
      avg.setMemorymodeFlag(false);
      mode = 1;
    }
    if (mode == 1) {
      if (memoryType == 0) {
        this.mode = ModeMemoryMode;
      } else {
        this.mode = ModeMemoryMode2;
      }
    } else {
      tview.cursor = 0;
      tview.page = 0;
      selected = -1;
      page = 0;
      this.mode = mode;
    }
    initialize();
    avg.settings.voiceUse = avg.authentication.contains(2);
  }
  public void restart() {
    initialize();
  }
  /**
   * Rebuilds everything the title needs and leaves tick to continue from PInitialize. It resets
   * message, script, local flags and log state, so calling it discards any game in progress.
   */
  public void initialize() {
    avg.tMessageBeta.initialize();
    items = null;
    System.gc();
    items = new TMenu[MenuBufferCount];
    int titleMenuType = avg.globaldata.flags.getGlobalFlagInt(TData.GlobalFlagTitleMenu);
    // The global flag must be a valid index into listMenu; offset example: a button at (100, 200)
    // with offset (10, 20) is placed at (110, 220).
    MenuStatus[] menuStatus = listMenu.get(titleMenuType);
    TPoint offset = listOffset.get(titleMenuType);
    for (int i = 0; i < MenuBufferCount; i++) {
      if (menuStatus[i] == null) {
        // 何もしない
      } else {
        // A true flag in the list only turns the title menu flag on here; it never turns it off,
        // so a flag already set stays set.
        if (menuStatus[i].flag) {
          avg.globaldata.flags.setTitleMenuFlag(i, true);
        }
        boolean disabled = menuStatus[i].disabled;
        items[i] = new TMenu(avg.tStorageBeta.loadImage(menuStatus[i].file), menuStatus[i].x + offset.x, menuStatus[i].y + offset.y, disabled);
      }
    }
    // The BGM is chosen here but played later, when tick reaches PLoadBGM.
    bgm = listBGM.get(avg.globaldata.flags.getGlobalFlagInt(TData.GlobalFlagTitleBGM))+".snd";
    if (listSE.size() > 0) {
      String seName = listSE.get(avg.globaldata.flags.getGlobalFlagInt(TData.GlobalFlagTitleSE));
      // A comma list picks one name at random. For "a,b", Math.random()*2 truncates to 0 or 1, and
      // the SE played is "a.resogg" or "b.resogg".
      if (seName.indexOf(",") != -1) {
        String[] seNameArray = seName.split(",");
        se = seNameArray[(int)(Math.random() * seNameArray.length)] + ".resogg";
      } else {
        se = seName + ".resogg";
      }
      avg.tmediaplayer.play(TMediaPlayer.TrackSE0, se, false, 1);
    }
    // The site button is enabled only while authentication lacks 1; siteButtonhide applies the
    // same rule when that state changes.
    if (avg.authentication.contains(1)) {
      avg.globaldata.flags.setTitleMenuFlag(MenuSite, false);
    } else {
      avg.globaldata.flags.setTitleMenuFlag(MenuSite, true);
    }
    avg.tStorageBeta.saveGlobalData();
    tview.visible = true;
    avg.setGameMenuEnabled(false);
    avg.memoryScriptFile = null;
    avg.memoryLabelName = null;
    avg.localdata.script.initialize();
    avg.localdata.flags.initialize();
    avg.tlog.clear();
    phase = PInitialize;
  }
  public void hide() {
    if (tview != null) {
      tview.visible = false;
    }
  }
  public void tick(TKey key) {
    // While the save/load screen is visible, the title does nothing at all, including the back-key
    // handling at the end.
    if (avg.tSaveLoad.getVisible()) {
      return;
    }

    switch (phase) {
    // The title BGM is restarted on each entry to this phase, so each sub-screen that exits
    // through PLoadBGM gets the title music back.
    case PLoadBGM:
      avg.tmediaplayer.play(TMediaPlayer.TrackBGM, bgm, true, 0);
      phase = PTick;
      break;
    case PEnd:
      avg.avgFinish();
      break;
    case PTick:
      // A pending memory mode opens its screen at once without showing the buttons; mode is reset
      // first so the next return lands on the normal title.
      switch (mode) {
      case ModeMemoryMode:
        phase = PTickMemoryMode;
        mode = ModeNormal;
        avg.tmemorymode.show();
        break;
      case ModeMemoryMode2:
        phase = PTickMemoryMode2;
        mode = ModeNormal;
        avg.tmemorymode2.show();
        break;
      case ModeStart1:
        mode = ModeNormal;
        // fall through
      default:
        // Back on page 1 returns to page 0 with an instant fade that forces a redraw; on any other
        // page it ends the app.
        if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
          if (page == 1) {
            page = 0;
            avg.tCanvasDelta.setWipe("fade", 0);
          } else {
            avg.avgFinish();
          }
        } else {
          // keyAction returns the tapped button index or -1. Cases 9 to 12 only switch page: Extra
          // to 1, Gallery to 2, Return to 0, Return1 to 1.
          switch (keyAction(key)) {
          case 0: // スタート
            avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
            tview.visible = false;
            avg.tMessageBeta.initialize();
            avg.cleanScript();
            // A black bg layer is set before the 1000 ms fade so that the title fades out to
            // black, not to the last frame.
            avg.tCanvasDelta.setLayer("bg", "black", 0, 0, 1, 0, 255, 0);
            avg.tCanvasDelta.setWipe("fade", 1000);
            avg.setPhase(TStatus.PScriptInitialStart);
            break;
          case 1: // 続き
            // Opens the save/load screen in load mode; the check at the top of tick then keeps the
            // title idle until it closes.
            avg.tSaveLoad.showLoad(6);
            break;
          case 2: // ＣＧモード
            phase = PTickCGMode;
            avg.tcgmode.show();
            break;
          case 3: // BGMモード
            phase = PTickBGMMode;
            avg.tbgmmode.show();
            break;
          case 4: // あらすじモード
            phase = PTickMemoryMode;
            avg.tmemorymode.show();
            break;
          case 5: // 閲覧モード
            phase = PTickMemoryMode2;
            avg.tmemorymode2.show();
            break;
          case 6: // コンフィグ
            avg.tconfig.show();
            break;
          case 7: // サイト
            showPurchaseDialog();
            break;
          case 8: // 終了
            avg.avgFinish();
            break;
          case 9:
            page = 1;
            break;
          case 10:
            page = 2;
            break;
          case 11:
            page = 0;
            break;
          case 12: // おまけ１
            page = 1;
            break;
          case 13:
          {
            avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
            tview.visible = false;
            avg.tCanvasDelta.setWipe("fade", 1000);
            avg.tMessageBeta.initialize();
            avg.cleanScript();
            avg.setPhase(TStatus.PScriptInitialStart);
            break;
          }
          case 14:
          {
            avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
            tview.visible = false;
            avg.tCanvasDelta.setLayer("bg", "black", 0, 0, 1, 0, 255, 0);
            avg.tCanvasDelta.setWipe("fade", 1000);
            avg.tMessageBeta.initialize();
            avg.cleanScript();
            // Cases 14 to 17 each load a fixed startup script and enter PScriptStart directly.
            // They set mode to ModeStart1 so that the next title entry resets to the normal
            // buttons.
            avg.tScript.loadScript(avg.settings.startupScript01);
            avg.setPhase(TStatus.PScriptStart);
            mode = ModeStart1;
            break;
          }
          case 15:
          {
            avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
            tview.visible = false;
            avg.tCanvasDelta.setLayer("bg", "black", 0, 0, 1, 0, 255, 0);
            avg.tCanvasDelta.setWipe("fade", 1000);
            avg.tMessageBeta.initialize();
            avg.cleanScript();
            avg.tScript.loadScript(avg.settings.startupScript02);
            avg.setPhase(TStatus.PScriptStart);
            mode = ModeStart1;
            break;
          }
          case 16:
          {
            avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
            tview.visible = false;
            avg.tCanvasDelta.setWipe("fade", 1000);
            avg.tMessageBeta.initialize();
            avg.cleanScript();
            avg.tScript.loadScript(avg.settings.startupScript03);
            avg.setPhase(TStatus.PScriptStart);
            mode = ModeStart1;
            break;
          }
          case 17:
          {
            avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
            tview.visible = false;
            avg.tCanvasDelta.setWipe("fade", 1000);
            avg.tMessageBeta.initialize();
            avg.cleanScript();
            avg.tScript.loadScript(avg.settings.startupScript04);
            avg.setPhase(TStatus.PScriptStart);
            mode = ModeStart1;
            break;
          }
          default:
            // -1
            break;
          }
        }
        break;
      }
      break;
    case PTickCGMode:
      if (!avg.tcgmode.tick(key)) {
        phase = PTick;
      }
      break;
    // Leaving the BGM screen goes through PLoadBGM so the title music resumes.
    case PTickBGMMode:
      if (!avg.tbgmmode.tick(key)) {
        phase = PLoadBGM;
        playVoice = false;
      }
      break;
    case PTickMemoryMode:
      // A sub-screen's tick returns false when it closes. If it also set memoryScriptFile, a
      // replay starts and memoryType records which screen to reopen; otherwise the title resumes
      // with its BGM.
      if (!avg.tmemorymode.tick(key)) {
        if (avg.memoryScriptFile != null) {
          avg.cleanScript();
          avg.tCanvasDelta.setLayer("bg", "black", 0, 0, 1, 0, 255, 0);
          avg.tCanvasDelta.setWipe("fade", 1000);
          avg.setPhase(TStatus.PScriptMemoryStart);
          tview.visible = false;
          playVoice = false;
          mode = ModeStart1;
          memoryType = 0;
        } else {
          phase = PLoadBGM;
          playVoice = false;
        }
      }
      break;
    case PTickMemoryMode2:
      if (!avg.tmemorymode2.tick(key)) {
        if (avg.memoryScriptFile != null) {
          avg.tCanvasDelta.setLayer("bg", "black", 0, 0, 1, 0, 255, 0);
          avg.tCanvasDelta.setWipe("fade", 1000);
          avg.setPhase(TStatus.PScriptMemoryStart);
          tview.visible = false;
          playVoice = false;
          mode = ModeStart1;
          memoryType = 1;
        } else {
          phase = PLoadBGM;
          playVoice = false;
        }
      }
      break;
    // The help frame holds input until its tick returns false; the BGM starts only after that.
    case PTitleHelpMode:
      if (!tthelp.tick(key)) {
        phase = PLoadBGM;
      }
      break;
    case PTitleErrClose:
      phase = PTitleErrCloseWait;
      // The dialog is shown once because the phase moves on to the wait state; its button or
      // cancel sets PEnd, and the next tick then finishes the app.
      showErrorDialog("購入認証が行われておりません。");
      break;
    case PInitialize:
      avg.tCanvasDelta.invalidate();
      // With trial play disabled, a missing authentication 1 stops the title here and moves to the
      // error dialog.
      if (avg.settings.trialDisabled && !avg.authentication.contains(1)) {
        phase = PTitleErrClose;
        return;
      }
      // PLoadBGM is set before initTitleHelp because that call may override it with PTitleHelpMode
      // when help is available.
      phase = PLoadBGM;
      initTitleHelp();
      break;
    }

    // Consumes the back key so that it is not seen again by a later handler or a later tick.
    if (key.getKeyCode() == KeyEvent.KEYCODE_BACK) {
      key.setKeyCode(KeyEvent.KEYCODE_UNKNOWN);
    }
  }
  /**
   * Reloads the "title" script and hands control to the script engine rather than rebuilding the
   * buttons here.
   */
  void reloadTitle() {
    avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
    tview.visible = false;
    avg.tCanvasDelta.setWipe("fade", 250);
    avg.tMessageBeta.initialize();
    avg.cleanScript();
    avg.tScript.loadScript("title");
    avg.setPhase(TStatus.PScriptTick);
  }
  /**
   * Every branch considers only buttons that exist, have their title menu flag set and are on the
   * current page. A press focuses the first button under the finger; a tap returns the focused
   * button and clears all focus; a move keeps focus only while both the press point and the
   * current point stay inside; a fling drops focus.
   */
  private int keyAction(TKey key) {
    int status = key.getStatus();
    int result = -1;
    if (status == TKey.S_Down) {
      TPoint pos = key.getDownPoint();
      for (int i = 0; i < items.length; i++) {
        if (items[i] == null) {
          continue;
        }
        if (!avg.globaldata.flags.getTitleMenuFlag(i)) {
          continue;
        }
        if (!checkButton(i)) {
          continue;
        }
        if (pos != null) {
          if (items[i].checkPos(pos.x, pos.y)) {
            items[i].setFocused(true);
            // Returns -1 at once, so only the first matching button in index order takes focus.
            return -1;
          }
        }
      }
    } else if (status == TKey.S_SingleTap || status == TKey.S_DoubleTap || status == TKey.S_LongTap) {
      for (int i = 0; i < items.length; i++) {
        if (items[i] == null) {
          continue;
        }
        if (!avg.globaldata.flags.getTitleMenuFlag(i)) {
          continue;
        }
        if (!checkButton(i)) {
          continue;
        }
        // getFocused is false for disabled buttons, so tapping one yields -1. If more than one is
        // focused, the highest index wins.
        if (items[i].getFocused()) {
          result = i;
        }
        items[i].setFocused(false);
      }
      // The tap is consumed here, so the same gesture cannot trigger a second action on the next
      // tick.
      key.clear();
      key.clearKeyCode();
    } else if (status == TKey.S_Move || status == TKey.S_LongMove) {
      TPoint pos1 = key.getDownPoint();
      TPoint pos2 = key.getCurrentPoint();
      for (int i = 0; i < items.length; i++) {
        if (items[i] == null) {
          continue;
        }
        if (!avg.globaldata.flags.getTitleMenuFlag(i)) {
          continue;
        }
        if (!checkButton(i)) {
          continue;
        }
        if (pos1 == null || pos2 == null) {
          items[i].setFocused(false);
        } else {
          if (items[i].checkPos(pos1.x, pos1.y) && items[i].checkPos(pos2.x, pos2.y)) {
            items[i].setFocused(true);
          } else {
            items[i].setFocused(false);
          }
        }
      }
    } else if (status == TKey.S_Fling) {
      TPoint pos = key.getDownPoint();
      for (int i = 0; i < items.length; i++) {
        if (items[i] == null) {
          continue;
        }
        if (!avg.globaldata.flags.getTitleMenuFlag(i)) {
          continue;
        }
        if (!checkButton(i)) {
          continue;
        }
        if (pos != null) {
          if (items[i].checkPos(pos.x, pos.y)) {
            // A fling that started on a button is consumed so that it does not act as a gesture
            // elsewhere.
            key.clear();
            key.clearKeyCode();
          }
        }
        items[i].setFocused(false);
      }
    }
    return result;
  }
  /**
   * Reads the layout again from the global flag; the entry must exist, which callers ensure by
   * skipping null items.
   */
  private boolean checkButton(int no) {
    int titleMenuType = avg.globaldata.flags.getGlobalFlagInt(TData.GlobalFlagTitleMenu);
    MenuStatus[] menuStatus = listMenu.get(titleMenuType);
    return menuStatus[no].page == page;
  }
  /**
   * Draws nothing while hidden. Otherwise it draws the buttons that pass the same three checks as
   * keyAction, so what is drawn is what can be hit.
   */
  public void render(Canvas canvas) {
    if (tview.visible) {
      canvas.drawARGB(0, 0, 0, 0);
      for (int i = 0; i < items.length; i++) {
        if (items[i] == null) {
          continue;
        }
        if (!avg.globaldata.flags.getTitleMenuFlag(i)) {
          continue;
        }
        if (!checkButton(i)) {
          continue;
        }
        items[i].render(canvas);
      }
    }
  }

  public void showPurchaseDialog() {
    avg.tAuthentication.showPurchaseDialog();
  }
  /**
   * Re-applies the site button rule after authentication changes, removes the "trial" layer once
   * authenticated, and forces an instant redraw.
   */
  public void siteButtonhide() {
    if (avg.authentication.contains(1)) {
      avg.globaldata.flags.setTitleMenuFlag(MenuSite, false);
    } else {
      avg.globaldata.flags.setTitleMenuFlag(MenuSite, true);
    }
    if (avg.authentication.contains(1)) {
      avg.tCanvasDelta.deleteLayer("trial");
    }
    avg.tCanvasDelta.setWipe("fade", 0);
    avg.tCanvasDelta.invalidate();
  }
  class TVIEW {
    boolean visible;
    int cursor;
    int page;
  }
  /**
   * A button whose bitmap is a vertical strip of three equal frames: normal on top, focused in the
   * middle and disabled at the bottom.
   */
  class TMenu {
    private Bitmap image;
    private int x;
    private int y;
    private boolean visible;
    private boolean focus;
    private boolean disabled;
    TMenu(Bitmap image, int x, int y, boolean disabled) {
      this.image = image;
      this.x = x;
      this.y = y;
      this.visible = true;
      this.focus = false;
      this.disabled = disabled;
    }

    /**
     * For a 200x150 image each frame is 50 high; focus reads source rows 50 to 100 and disabled
     * reads rows 100 to 150. Disabled wins over focus, and the frame is drawn unscaled at (x, y).
     */
    public void render(Canvas canvas) {
      if (image != null && visible) {
        int nWidth = image.getWidth();
        int nHeight = image.getHeight() / 3;
        int nSrcX1 = 0;
        int nSrcY1 = 0;
        int nSrcX2 = nWidth;
        int nSrcY2 = nHeight;
        if (disabled) {
          nSrcY1 = nHeight * 2;
          nSrcY2 = nHeight + nSrcY1;
        } else if (focus) {
          nSrcY1 = nHeight;
          nSrcY2 = nHeight + nSrcY1;
        }
        canvas.drawBitmap(image, new Rect(nSrcX1, nSrcY1, nSrcX2, nSrcY2), new Rect(x, y, x+nWidth, y+nHeight), null);
      }
    }
    /**
     * Tests a half-open rectangle the size of one frame; a hidden button or one with no image
     * never matches.
     */
    public boolean checkPos(int x, int y) {
      if (getVisible()) {
        if (this.x <= x && x < this.x + image.getWidth() && this.y <= y && y < this.y + image.getHeight()/3) {
          return true;
        }
      }
      return false;
    }
    /**
     * Requests a redraw through a zero-length fade only when focus actually changes, so repeated
     * move events cause no extra redraws.
     */
    public void setFocused(boolean focus) {
      if (this.focus != focus) {
        avg.tCanvasDelta.setWipe("fade", 0);
        avg.tCanvasDelta.invalidate();
      }
      this.focus = focus;
    }
    public boolean getFocused() {
      return !disabled && focus && image != null;
    }
    public boolean getVisible() {
      return visible && image != null;
    }
    public int getX() {
      return x;
    }
    public int getY() {
      return y;
    }
    public void setPos(int x, int y) {
      this.x = x;
      this.y = y;
    }
    public void setVisible(boolean visible) {
      this.visible = visible;
    }
  }
  /**
   * The help object is created once and reused. When it has something to show, it takes over the
   * phase and builds its frame.
   */
  private void initTitleHelp() {
    if (tthelp == null) {
      tthelp = new TTitleHelp(avg);
    }
    if (tthelp.checkAvailable()) {
      phase = PTitleHelpMode;
      tthelp.createFrame();
    }
  }
  /**
   * Builds a cancelable dialog on the activity; both closing it and cancelling it set PEnd.
   */
  private void showErrorDialog(String message) {
    phase = PTitleErrCloseWait;
    AlertDialog.Builder builder = new AlertDialog.Builder(avg);
    builder.setIcon(R.mipmap.ic_launcher);
    builder.setMessage(message);
    builder.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        phase = PEnd;
      }
    });
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        phase = PEnd;
      }
    });
    builder.setCancelable(true);
    AlertDialog alertDialog = builder.create();
    alertDialog.show();
  }
  public int getMode() {
    return mode;
  }
  /**
   * True while a sub-screen or the help frame owns tick, that is, while the title buttons are not
   * taking input.
   */
  public boolean isBusy() {
    return phase == PTickCGMode || phase == PTickBGMMode || phase == PTickMemoryMode || phase == PTickMemoryMode2 || phase == PTitleHelpMode;
  }
}
