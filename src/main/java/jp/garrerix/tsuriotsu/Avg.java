/*
 * Runs a novel-style game inside one Activity. The window is built in onCreate, and all further
 * work runs from a Handler loop that re-posts itself about every 10 ms while the activity is
 * resumed. Each pass of repeat() first steps through storage permission requests and the storage
 * change step. It then runs initialize() once, which reads the xml settings, sizes the canvas,
 * creates the subsystem objects and loads global save data. After that each pass ticks network,
 * movie, the phase-driven tick(), messages, script delays, media and canvas, while lifecycle
 * callbacks stop and replay media and key, touch and two-finger events are routed to the menus and
 * overlays.
 */
package jp.garrerix.tsuriotsu;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.Point;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParserException;

/**
 * ノベルゲーム 基本クラス
 */
public class Avg extends Activity {
    /**
     * Handler message codes for the two-finger menu: MENU toggles the game menu, and MENUWAIT ends
     * the window in which key input is swallowed.
     */
    private final static int MESSAGE_MT_MENU= 101;
    private final static int MESSAGE_MT_MENUWAIT= 102;
    /**
     * Delay in milliseconds between two passes of the main loop, which is driven by MESSAGE_REPEAT
     * messages.
     */
    private final static int REPEAT_INTERVAL = 10;
    private final static int MESSAGE_REPEAT = 1010;
    /**
     * Set by onRestart and cleared at the end of onResume.
     */
    private boolean isRestart = false;
    /**
     * Set only by avgFinish; onDestroy then calls System.exit(0), so the whole process ends and
     * not just the activity.
     */
    private boolean finishFlag = false;
    /**
     * True while the REPEAT message chain is alive; onResume starts a chain only when this is
     * false, so a second resume does not start a second chain, and onPause clears it so the
     * pending message is dropped without re-posting.
     */
    private boolean isRepeat = false;
    /**
     * Filled mainly by readSetting; onCreate sets navigationBarHide and initialize sets imei and
     * imeienc.
     */
    public Settings settings = new Settings();
    public Authentication authentication = new Authentication();
    public NavigationBar navigationbar = new NavigationBar();
    public AlbumData albumdata;
    public Typeface typeface;
    public TScreenStatus tScreenStatus;
    /**
     * When true, onPause skips saving global data; set when loading it fails, so pausing does not
     * write over the save files that failed to load.
     */
    public boolean notSaveFinish= false;
    public TDownloadFilesBeta tDownloadFilesBeta;
    public TStorageBeta tStorageBeta;
    public TLog tlog;
    public TDebug tDebug;
    public TDebugConfig tDebugConfig;
    public TConfig tconfig;
    public TCgMode tcgmode;
    public TBgmMode tbgmmode;
    public TMemoryMode tmemorymode;
    public TMemoryMode tmemorymode2;
    /**
     * True after memoryStartScript has started a script from memoryScriptFile; cleanScript2 resets
     * it.
     */
    private boolean memorymodeFlag;
    public THttp tHttp;
    public THttp2 tHttp2;
    public THttps tHttps;
    public TKey tKey;
    private GestureDetector gestureDetector;
    public TMovie tmovie;
    public TMovie2 tmovie2;
    public TMediaPlayer tmediaplayer;
    public TTitleMenu ttitlemenu;
    public TMessageBeta tMessageBeta;
    public TScript tScript;
    public TSaveLoad tSaveLoad;
    public TSelect tSelect;
    public TStaffRoll tStaffRoll;
    public TGeneralMap tGeneralMap;
    public TClickableMap tClickableMap;
    public TCanvasDelta tCanvasDelta;
    public TGameMenuBeta tGameMenuBeta;
    public TAuthentication tAuthentication;
    private TStorageChange tStorageChange;

    /**
     * Reset to false in initialize; if it is still false after initGlobalFlags, the store mode is
     * forced back to 0.
     */
    public boolean storePackageFlag;

    public FrameLayout frameLayout;
    public FrameLayout movie2Layout;
    public LocalData localdata;
    public GlobalData globaldata;
    public ProgressDialog progressDialog;
    /**
     * Script file and optional label used by memoryStartScript when phase is PScriptMemoryStart; a
     * null label starts at the top of the file.
     */
    public String memoryScriptFile;
    public String memoryLabelName;

    /**
     * Sampled once per pass with SystemClock.uptimeMillis before the ticks, so every subsystem in
     * one pass sees the same time.
     */
    public long currentTime;
    /**
     * Current TStatus state; tick() dispatches on it and the script and wait methods move it
     * forward.
     */
    private int phase;
    /**
     * Phase to go back to once a pending script read ends without error; set just before switching
     * to PScriptWaitedToRead.
     */
    private int phaseStack;
    /**
     * Wall-clock time when the current key wait began; auto mode advances once getAutoSpeed()*20
     * ms have passed since then.
     */
    private long autoTimer;
    private boolean autoFlag;
    /**
     * Set in onKeyDown when back closed an overlay, so that the matching onKeyUp does not also
     * show the exit dialog.
     */
    private boolean backKeyFlag= false;
    private boolean gamemenuEnabled;
    private boolean saveDisabled;
    private boolean skipFlag;
    private boolean mesOffFlag;
    /**
     * Permission steps are done; repeat() does nothing else until this is true.
     */
    private boolean flagPermission;
    /**
     * True only after initialize() has run to the end; the lifecycle callbacks check it so they
     * never touch subsystems that are still null.
     */
    private boolean flagInitialize;
    /**
     * Permission state: 0 start, 1 check the next entry, 2 waiting for a system result, 10
     * explanation dialog open, -1 refused; askPermission acts only on 0 and 1, so other values
     * idle the loop.
     */
    private int modePermission;
    /**
     * Count of entries of permissions already checked; entry permissionsIndex-1 is the one being
     * checked.
     */
    private int permissionsIndex;
    public boolean debugFlag;
    /**
     * BGM file and count saved in onPause and replayed in onResume.
     */
    private String bgmFilename;
    private int bgmCount;
    private boolean useSelectFlag;
    private Context context;
    /**
     * When set, the next REPEAT message is posted with zero delay and the flag is cleared;
     * tickScript sets it while skipping so skipped script runs one pass after another.
     */
    public boolean nowait;

    /**
     * Checked one per loop pass, in this order, by askPermission.
     */
    static final String[] permissions = new String[] {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };
    /**
     * Casts the context to Avg; a context that is not an Avg throws ClassCastException.
     */
    public static Avg avg(Context context) {
        return (Avg) context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept for dialog builders and for NavigationBar.load, which runs a few lines below and
        // needs it set first.
        context = this;

        LogUtil.log("onCreate()");

        // デバッグ用 設定
        tDebugConfig= new TDebugConfig(this);

        Window window = getWindow();
        window.setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );

        // Fullscreen is requested only when TCanvas.adjustKindle() returns false.
        if(!TCanvas.adjustKindle()){
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        // Android requires requestWindowFeature before any content is added, so this must stay
        // ahead of addContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Reads the saved hide preference; in multi-window mode the bar is shown whatever the
        // preference says.
        navigationbar.load();
        settings.navigationBarHide= navigationbar.hide;
        if(Build.VERSION.SDK_INT >= 24) {
            if(isInMultiWindowMode()) {
                settings.navigationBarHide = false;
            }
        }
        // ナビゲーションバー非表示
        hideNavigationBar();

        // ハードウェアアクセラレーション / スクリーンを常に点灯
        window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // レイアウト レイヤー
        movie2Layout= new FrameLayout(this);
        // Added before frameLayout, which initialize adds later, so the movie layer lies under the
        // game layer.
        addContentView(movie2Layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        tCanvasDelta= new TCanvasDelta(this);
        tStorageChange= new TStorageChange(this);
        // Both flags start false, so repeat() runs the permission, storage change and initialize
        // steps before any game tick.
        flagInitialize= false;
        flagPermission= false;

        modePermission= 0;

        LogUtil.log("onCreate() end");
    }

    /**
     * 許可を求める
     */
    private void askPermission() {
        // Runtime checks run only on API 23 to 28; any other level marks the step done at once.
        if(Build.VERSION.SDK_INT >= 23
                && Build.VERSION.SDK_INT <= 28) {
            // Each loop pass does one step: this pass only moves from 0 to 1, and each later pass
            // in mode 1 checks one entry.
            if(modePermission == 0) {
                modePermission++;
                permissionsIndex= 0;
            } else if(modePermission == 1) {
                // すべての権限をチェックするまで続ける
                if (permissionsIndex < permissions.length) {
                    permissionsIndex++;
                    String permission = permissions[permissionsIndex - 1];
                    // 権限があるか
                    int checkPermission= checkSelfPermission(permission);
                    if(checkPermission != PackageManager.PERMISSION_GRANTED) {
                        // The write permission first gets an explanation dialog; its OK button
                        // sends the real request.
                        if(permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            permissionMessageDialog(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                    "【ストレージ】\n本アプリでゲームデータの追加ダウンロードおよびセーブデータの保存に使用します。");
                        } else {
                            requestPermissions(new String[]{permission}, 1);
                            // Moves to mode 2 so askPermission idles until
                            // onRequestPermissionsResult answers.
                            modePermission++;
                        }
                    }
                } else {
                    // 終わったことにする
                    flagPermission = true;
                }
            }
        } else {
            flagPermission = true;
        }
    }

    /**
     * Every request uses code 1 and asks for one permission, so only the first result is read; a
     * grant resumes checking and a refusal ends the app through insufficientAuthority.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                        String[] permissions, int[] grantResults) {
        if (requestCode == 1 && grantResults != null && grantResults.length > 0) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                modePermission= 1;
            } else {
                insufficientAuthority();
            }
        }
    }

    /**
     * Mode -1 matches no branch of askPermission, so the loop stops advancing; both the button and
     * cancelling finish the activity.
     */
    private void insufficientAuthority() {
        modePermission = -1;
        AlertDialog.Builder dialog = new AlertDialog.Builder(Avg.this);
        dialog.setTitle(getString(R.string.app_name)).setIcon(R.mipmap.ic_launcher)
                .setMessage("ゲームを実行するための権限が得られませんでした")
                .setPositiveButton("OK", (d, which) -> {
                    finish();
                }).setOnCancelListener(d -> {
                    finish();
                }).show();
    }

    /**
     * Opening the dialog sets mode 10 so the loop waits; OK sends the request and sets mode 2, and
     * back-cancelling counts as a refusal.
     */
    private void permissionMessageDialog(String permission, String message) {
        AlertDialog dialog= new AlertDialog.Builder(Avg.this)
                .setTitle("権限の許可が必要です").setIcon(R.mipmap.ic_launcher)
                .setMessage(message)
                .setPositiveButton("OK", (dialogInterface, i) -> {
                    if (Build.VERSION.SDK_INT >= 23) {
                        requestPermissions(new String[]{permission}, 1);
                        modePermission = 2;
                    }
                }
                ).setOnCancelListener(dialogInterface -> {
                    insufficientAuthority();
                }).create();
        // Touching outside cannot close it, so only the button or back ends the dialog.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        modePermission= 10;
    }

    /**
     * 初期化
     */
    private void initialize() {
        // Without an imei a fixed default string is used; it has even length, so no padding is
        // added.
        if(settings.imei == null) {
            settings.imei = "googleplay";
        }
        String imei= settings.imei;
        // An odd length gets '{' appended so every character has a partner in the pair swap below.
        if((imei.length() & 1) == 1) {
            imei += "{"; // 「{」は「z」の次文字
        }
        char[] encimei= new char[imei.length()];
        // Each pair of characters is swapped and each character XORed with 0x5d; for "abc" the
        // padded "abc{" becomes b^0x5d, a^0x5d, {^0x5d, c^0x5d, and the result is the key given to
        // GlobalData and LocalData.
        for(int i= 0; i < imei.length(); i += 2) {
            encimei[i]= (char)(imei.charAt(i + 1) ^ (char)0x5d);
            encimei[i + 1]= (char)(imei.charAt(i) ^ (char)0x5d);
        }
        settings.imeienc= new String(encimei);

        // tScreenStatus must exist before readSetting, which writes the canvas size and scale into
        // it.
        frameLayout = new FrameLayout(this);
        tScreenStatus= new TScreenStatus();

        // setting.xmlの読み込み
        readSetting();

        // 認証の読み込み
        authentication.load();

        // Flag sizes come from setting.xml, so this must follow readSetting.
        globaldata= new GlobalData(settings.imeienc,
                settings.selectFlagSize,settings.albumFlagSize,settings.memoryFlagSize,18);
        localdata= new LocalData(this, settings.imeienc);

        // Store mode starts at 0 and is applied again after initGlobalFlags if storePackageFlag is
        // still false.
        storePackageFlag= false;
        // cg/bgm の開放可否フラグ
        globaldata.environment.setStoreMode(0);

        int width= tCanvasDelta.getWidth();
        int height= tCanvasDelta.getHeight();
        // 画面関係
        tScreenStatus.screenWidth= width;
        tScreenStatus.screenHeight= height;
        // Wide means the canvas is not 4:3, using integer division: 640x480 gives 480/3*4 = 640,
        // not wide; 768x432 gives 576, not 768, so wide.
        tScreenStatus.wide= ((tScreenStatus.canvasHeight / 3) * 4) != tScreenStatus.canvasWidth;
        // screen width の高さ基準
        float magnification= tScreenStatus.magnification = ((float)height) / tScreenStatus.canvasHeight;
        if((int)(tScreenStatus.canvasWidth * magnification) > width) {
            // screen width の幅基準
            tScreenStatus.magnification= ((float)width) / tScreenStatus.canvasWidth;
        }
        // For these three exact screen and canvas sizes the computed scale is replaced by fixed
        // values; for 854x480 the computed 480/432 = 1.1111 becomes 1.1120.
        if(width == 854 && height == 480
        && tScreenStatus.canvasHeight == 432
        && tScreenStatus.wide) {
            tScreenStatus.magnification= 1.1120f;
        }
        if(width == 800 && height == 480
        && tScreenStatus.canvasHeight == 432
        && tScreenStatus.wide) {
            tScreenStatus.magnification= 1.04167f;
        }
        if(width == 1280
                && tScreenStatus.canvasWidth == 768
                && tScreenStatus.wide) {
            tScreenStatus.magnification= 1.66670f;
        }

        // The scaled canvas is centred: in the 1920x1200 example the surface is 1920x1080, so left
        // is 0 and top is (1200-1080)/2 = 60.
        tScreenStatus.surfaceWidth= (int)(tScreenStatus.canvasWidth * tScreenStatus.magnification);
        tScreenStatus.surfaceHeight= (int)(tScreenStatus.canvasHeight * tScreenStatus.magnification);
        tScreenStatus.left= (width - tScreenStatus.surfaceWidth) / 2;
        tScreenStatus.top= (height - tScreenStatus.surfaceHeight) / 2;

        tScreenStatus.density= getResources().getDisplayMetrics().density;
        tScreenStatus.densityDpi= getResources().getDisplayMetrics().densityDpi;
        tScreenStatus.screenLayout= getResources().getConfiguration().screenLayout;
        tScreenStatus.smallestScreenWidthDp= getResources().getConfiguration().smallestScreenWidthDp;

        tScreenStatus.multiWindow= false;
        if(Build.VERSION.SDK_INT >= 24) {
            tScreenStatus.multiWindow = isInMultiWindowMode();
            if(tScreenStatus.multiWindow) {
                Toast toast = Toast.makeText(this, "本アプリはマルチウィンドウで正常動作しない場合がございます。\nご了承ください。", Toast.LENGTH_SHORT);
                toast.show();
            }
        }

        tScreenStatus.navigationBarHide= settings.navigationBarHide;

        // Bar size is display metrics height minus the canvas-delta height.
        tScreenStatus.barSize= getResources().getDisplayMetrics().heightPixels - tCanvasDelta.getHeight();
        LogUtil.log("displayMetrics.heightPixels:" + height);
        LogUtil.log("tScreenStatus.canvasHeight:" + tScreenStatus.canvasHeight);
        LogUtil.log("tScreenStatus.magnification:" + tScreenStatus.magnification);
        LogUtil.log("tScreenStatus.surfaceWidth:" + tScreenStatus.surfaceWidth);
        LogUtil.log("tScreenStatus.surfaceHeight:" + tScreenStatus.surfaceHeight);
        LogUtil.log("tScreenStatus.left:" + tScreenStatus.left);
        LogUtil.log("tScreenStatus.top:" + tScreenStatus.top);

        loadFont();

        tDownloadFilesBeta= new TDownloadFilesBeta(this);

        // Storage paths come from setting.xml, so this also depends on readSetting having run.
        tStorageBeta= new TStorageBeta(this, settings.storagePath, settings.savePath);
        tStorageBeta.initializePack();

        // ギャラリー
        albumdata = new AlbumData(this);

        // 初期化
        tCanvasDelta.initialize();

        // These overlays all draw into the shared frameLayout and read the shared tScreenStatus;
        // the two memory modes differ only in their last argument, 0 or 1.
        tlog= new TLog(this, frameLayout, tScreenStatus);
        tconfig= new TConfig(this, frameLayout, tScreenStatus);
        tcgmode= new TCgMode(this, frameLayout, tScreenStatus);
        tbgmmode= new TBgmMode(this, frameLayout, tScreenStatus);
        tmemorymode= new TMemoryMode(this, frameLayout, tScreenStatus, 0);
        tmemorymode2= new TMemoryMode(this, frameLayout, tScreenStatus, 1);

        tHttp= new THttp(this, frameLayout);
        tHttp2= new THttp2(this, frameLayout);
        tHttps= new THttps(this);

        tKey= new TKey(tScreenStatus);
        // tKey is the gesture listener; onTouchEvent passes every event to both this detector and
        // tKey.
        this.gestureDetector= new GestureDetector(tKey);

        // ムービー
        tmovie= new TMovie(this, frameLayout, tScreenStatus);
        // tmovie2 exists only when TMovie2Use is set, so every other use checks it for null.
        if(settings.TMovie2Use) {
            // ムービーSRC
            tmovie2 = new TMovie2(this, movie2Layout);
        }

        // プレイヤー
        tmediaplayer= new TMediaPlayer(this);

        // Starting phase; initialStartScript and the loaders may change it on later passes.
        phase= TStatus.PScriptStart;
        ttitlemenu= new TTitleMenu(this);
        tMessageBeta= new TMessageBeta(this);
        tScript= new TScript(this);
        tSaveLoad= new TSaveLoad(this, tScreenStatus, frameLayout);
        tSelect= new TSelect(this);
        tStaffRoll= new TStaffRoll(this);
        tGeneralMap= new TGeneralMap(this);
        tClickableMap= new TClickableMap(this);
        tAuthentication= new TAuthentication(this);

        // addContentView
        LinearLayout.LayoutParams layoutParams= new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        // Added after movie2Layout, so the game layer draws above the movie layer.
        addContentView(frameLayout, layoutParams);

        tMessageBeta.setParentView(frameLayout);

        tCanvasDelta.initializeIconView();

        // debug
        if(tStorageBeta.isExistsDataPath("testfile")) {
            debugFlag= true;
        }

        if(debugFlag) {
            tDebug= new TDebug(context, frameLayout);
            tDebug.showTextView();
            tDebug.showTextView2();
            tDebug.showTextView3();
        }

        // debugdata.txt
        if(tDebugConfig.url_res != null) {
            // The debug URL is split after its last '/': "a/b/c.cgi" gives serverURL "a/b/" and
            // serverCgi "c.cgi"; with no slash or a trailing slash the whole string becomes
            // serverURL and serverCgi keeps the value set in readSetting.
            int index = tDebugConfig.url_res.lastIndexOf('/') + 1;
            if ((index == 0) || (index >= tDebugConfig.url_res.length())) {
                settings.serverURL = tDebugConfig.url_res;
            } else {
                settings.serverURL = tDebugConfig.url_res.substring(0, index);
                settings.serverCgi = tDebugConfig.url_res.substring(index);
            }
        }
        if(tDebugConfig.cid != null) {
            // The debug id list replaces the set, including the default 0, and is saved, so
            // isTrial then depends only on how many ids the list holds.
            authentication.contentSet.clear();
            for(Integer cid : tDebugConfig.cid) {
                authentication.set(cid);
            }
            authentication.save();
        }
        if(tDebugConfig.menuHeight > 0) {
            settings.newMenuHeight = tDebugConfig.menuHeight;
        }

        // ゲームメニュー
        tGameMenuBeta= new TGameMenuBeta(this);

        // globaldata ロード
        if(!tStorageBeta.loadGlobalData()) {
            // ダイアログ
            phase= TStatus.PGlobalSavedataFail;
            notSaveFinish= true;
        }

        // globaldata初期化設定
        globaldata.initGlobalFlags(this);

        if(!storePackageFlag){
            globaldata.environment.setStoreMode(0);
        }

        // Global data is written back only when it loaded successfully.
        if(phase != TStatus.PGlobalSavedataFail) {
            tStorageBeta.saveGlobalData();
        }


        // Stored volumes are applied before the startup script can play anything.
        tmediaplayer.setVolumeBGM(globaldata.environment.getBGMVolume(), false);
        tmediaplayer.setVolumeSE(globaldata.environment.getSEVolume(), false);
        tmediaplayer.setVolumeVoice(globaldata.environment.getVoiceVolume(), false);


        // 強制スキップ設定
        globaldata.flags.setGlobalFlag("$debug_initskip", ((tDebugConfig.initskip)? "1": "0"));

        // スタートアップスクリプトロード
        tScript.loadInitialScript();

        // Set last, so lifecycle callbacks treat the subsystems as ready only after every object
        // above exists.
        flagInitialize= true;
    }

    /**
     * Regaining focus, for example after a dialog closes, hides the navigation bar again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        if(hasFocus) {
            // ナビゲーションバー非表示
            hideNavigationBar();
        }
    }

    /**
     * アプリのリジュームが行われたとき
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        LogUtil.log("onRestart()");
        isRestart = true;
    }

    /**
     * アプリがフォアグランドになって、表示されたとき
     */
    @Override
    protected void onStart() {
        super.onStart();
        LogUtil.log("onStart()");
    }

    /**
     * アプリが入力可能状態になったとき
     */
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.log("onResume()");

        // ナビゲーションバー非表示
        hideNavigationBar();

        // Work is done only after initialize; HTTP clients are dropped, the BGM saved in onPause
        // resumes with its count, and SE tracks 0 to 3 replay on player tracks 1 to 4 only when
        // their saved count is 0.
        if(flagInitialize) {
            tHttp.destroy();
            tHttp2.destroy();
            tHttps.destroy();

            if (bgmFilename != null) {
                tmediaplayer.play(TMediaPlayer.TrackBGM, bgmFilename, false, bgmCount);
            }
            for (int i = 0; i < 4; i++) {
                String filename = localdata.script.getSE(i);
                int count = localdata.script.getSECount(i);
                if (filename != null && filename.length() > 0 && count == 0) {
                    tmediaplayer.play(i + 1, filename, false, count);
                }
            }

            tGameMenuBeta.onResume();

            if(tmovie2 != null) {
                tmovie2.restart();
            }
        }

        // Restarts the loop chain stopped by onPause, only when it is not already running.
        if(!isRepeat) {
            isRepeat = true;
            // multitouch
            handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_REPEAT), REPEAT_INTERVAL);
        }
        isRestart= false;
    }

    /**
     * アプリが停止したとき
     */
    @Override
    protected void onPause() {
        super.onPause();
        LogUtil.log("onPause()");
        // The pending REPEAT message will now be dropped without re-posting, and the queued
        // two-finger menu messages are removed.
        isRepeat = false;
        // multitouch
        mtmenu.removeMultiTouchMenuMessage();

        if(flagInitialize) {
            // Global data is saved on each pause unless loading it failed.
            if(!notSaveFinish) {
                // globaldata 保存
                tStorageBeta.saveGlobalData();
            }

            tmovie.stop();

            if(tmovie2 != null) {
                tmovie2.pause();
            }

            // The playing BGM and its count are read before stopall, since they are needed by
            // onResume.
            bgmFilename = tmediaplayer.getFilenamePlayingBGM();
            bgmCount = tmediaplayer.getCountPlayingBGM();
            tmediaplayer.stopall(false);
            tHttp.destroy();
            tHttp2.destroy();
            tHttps.destroy();
        }
    }

    /**
     * スレッドが停止した時
     */
    @Override
    protected void onStop() {
        super.onStop();
        LogUtil.log("onStop()");
        // Stops movie, media and HTTP again when the activity is no longer visible.
        if(flagInitialize) {
            // movie停止
            tmovie.stop();
            tmediaplayer.stopall(false);
            tHttp.destroy();
            tHttp2.destroy();
            tHttps.destroy();
        }
    }

    /**
     * アプリが破棄されたとき
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        LogUtil.log("onDestroy()");
        // Movie, media, storage and HTTP are released only when they were created.
        if(flagInitialize) {
            // movie解放
            tmovie.destroy();
            tmovie= null;
            tmediaplayer.stopall(false);
            tStorageBeta.destroy();
            tHttp.destroy();
            tHttp2.destroy();
            tHttps.destroy();
        }

        // Screenshot files left in the cache directory are deleted; listFiles returns null when
        // the folder does not exist, so nothing is done then.
        File dir = new File(this.getCacheDir(),"screenshots");
        File [] files = dir.listFiles();
        if(files != null) {
            for(File file: files){
                file.delete();
            }
        }

        // 終了
        if(finishFlag) {
            System.exit(0);
        }
    }

    /**
     * Walks the view tree depth first and drops drawables from each view; ImageButton is tested
     * before ImageView because it is a subclass, and every view has its background cleared.
     */
    public static final void cleanupView(View view) {
        if(view instanceof ImageButton) {
            LogUtil.log("ImageButton");
            ImageButton imgBtn = ((ImageButton)view);
            imgBtn.setImageDrawable(null);
        } else if(view instanceof ImageView) {
            LogUtil.log("ImageView");
            ImageView imgView = ((ImageView)view);
            imgView.setImageDrawable(null);
        } else if(view instanceof SeekBar) {
            LogUtil.log("SeekBar");
            SeekBar seekBar= ((SeekBar)view);
            seekBar.setProgressDrawable(null);
            seekBar.setThumb(null);
        }

        view.setBackgroundDrawable(null);

        if(view instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup)view;
            for(int i= 0, count= vg.getChildCount(); i < count; i++) {
                LogUtil.log("i:" + i);
                cleanupView(vg.getChildAt(i));
            }
        }
    }

    /**
     * マルチタッチでメニュー表示
     */
    MultiTouchMenu mtmenu= new MultiTouchMenu();

    /**
     * Two-finger taps toggle the game menu: MENU fires after 100 ms, and until MENUWAIT fires at
     * 500 ms every loop pass clears tKey so the taps do not also advance the script.
     */
    class MultiTouchMenu {
        private boolean multitouch= false;
        private void multiTouchMessage(Message message) {
            if(message.what == MESSAGE_MT_MENU) {
                if(tGameMenuBeta.canShow()) {
                    tGameMenuBeta.show();
                } else if(tGameMenuBeta.isShow()) {
                    tGameMenuBeta.hide();
                }
            } else if(message.what == MESSAGE_MT_MENUWAIT) {
                multitouch = false;
            }
        }
        /**
         * Called once per loop pass; when both messages are gone the suppression ends even if
         * MENUWAIT was removed by onPause.
         */
        private void multiTouchWaitMessage() {
            if(multitouch) {
                tKey.clear();
                tKey.clearKeyCode();
                if(!isMultiTouchMessage()) {
                    multitouch = false;
                }
            }
        }
        /**
         * Non-short-circuit OR; both checks run and the result is the same as with ||.
         */
        private boolean isMultiTouchMessage() {
            return handler.hasMessages(MESSAGE_MT_MENUWAIT)
                    | handler.hasMessages(MESSAGE_MT_MENU);
        }
        /**
         * Ignored while messages are still pending or the menu is busy, so fast repeated taps
         * queue only one toggle.
         */
        private void openMultiTouchMenu() {
            if(!isMultiTouchMessage() && (tGameMenuBeta == null || !tGameMenuBeta.isBusy())) {
                multitouch = true;
                handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_MT_MENU), 100);
                handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_MT_MENUWAIT), 500);
            }
        }
        private void removeMultiTouchMenuMessage() {
            handler.removeMessages(MESSAGE_MT_MENU);
            handler.removeMessages(MESSAGE_MT_MENUWAIT);
        }
    }

    /**
     * REPEAT runs one loop pass and re-posts itself while isRepeat is true; every other code goes
     * to the two-finger menu.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if(message.what == MESSAGE_REPEAT) {
                if (isRepeat) {
                    mtmenu.multiTouchWaitMessage();
                    repeat();

                    handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_REPEAT), nowait ? 0 : REPEAT_INTERVAL);
                    nowait= false;
                }
            } else {
                mtmenu.multiTouchMessage(message);
            }
        }
    };

    /**
     * Setup steps take whole passes: permissions first, then the storage change, each ending the
     * pass early; initialize runs once and its pass continues into the game ticks.
     */
    private void repeat() {
        if(!flagPermission) {
            askPermission();
            return;
        }
        if(!tStorageChange.isChanging()) {
            tStorageChange.change();
            return;
        }
        if(!flagInitialize) {
            initialize();
        }

        currentTime= SystemClock.uptimeMillis();
        // When HTTP, HTTP2, authentication or the movie report busy, the rest of the pass is
        // skipped, so scripts, messages, media and canvas all pause together.
        if(tHttp.tick(phase)) { return; }
        if(tHttp2.tick()) { return; }
        if(tAuthentication.tick()) { return; }
        if(tmovie != null && tmovie.tick()) { return; }
        // tmovie2 ticks without being able to end the pass.
        if(tmovie2 != null) {
            tmovie2.tick();
        }

        tick();

        tMessageBeta.tick();
        tScript.tickDelay(currentTime);

        if(tDebug != null) {
            tDebug.statusRender();
        }

        tmediaplayer.tick();

        tCanvasDelta.tick();
    }

    /**
     * メイン処理を行う
     */
    private void tick() {
        // A busy download stops the game tick for this pass.
        if(tDownloadFilesBeta.tick()) return;

        // In the script phases, with message shown, config hidden and menu enabled, right starts
        // skip, left starts auto and centre stops either; each handled key is consumed.
        if(phase >= TStatus.PScriptInitialStart && phase < TStatus.PWaitLast && !isMesOffFlag()
        && (tconfig == null || !tconfig.getVisible())
        && isGameMenuEnabled()) {
            if(!getSkipFlag() && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
                // 右⇒強スキップ
                setSkipFlag(true);
                setAutoFlag(false);
                tCanvasDelta.setIconMode(TCanvas.ModeSkip);
                tKey.clear(); tKey.clearKeyCode();
            }

            if(!getAutoFlag() && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                // 左⇒自動送り
                setSkipFlag(false);
                setAutoFlag(true);
                tCanvasDelta.setIconMode(TCanvas.ModeAuto);
                tKey.clear(); tKey.clearKeyCode();
            }

            if((getSkipFlag() || getAutoFlag()) && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
                // 決定⇒止める
                setSkipFlag(false);
                setAutoFlag(false);
                tCanvasDelta.setIconMode(TCanvas.ModeOff);
                tKey.clear(); tKey.clearKeyCode();
            }
        }

        // Phases advance only when no wipe runs, neither log nor config takes the tick and the
        // message window is not hidden by the user.
        if(!tCanvasDelta.isWipe()
        && !tlog.tick()
        && !tconfig.tick()
        && !isMesOffFlag()) {
            if(phase == TStatus.PScriptInitialStart) {
                initialStartScript();
            } else if(phase == TStatus.PScriptInitialStart1) {
                initialStartScript1();
            } else if(phase == TStatus.PScriptLoadStart) {
                loadStartScript();
            } else if(phase == TStatus.PScriptLoad) {
                loadScript();
            } else if(phase == TStatus.PScriptMemoryStart) {
                memoryStartScript();
            } else if(phase == TStatus.PScriptStart) {
                startScript();
            } else if(phase == TStatus.PScriptWaitedToRead) {
                waitedReadScript();
            } else if(phase == TStatus.PScriptTick) {
                tickScript(tKey);
            } else if(phase == TStatus.PTitleStart) {
                // 起動しました
                ttitlemenu.start(0);
                phase= TStatus.PTitleTick;
            } else if(phase == TStatus.PTitleMemoryModeReturn) {
                // 本編遊ぶが選択された
                ttitlemenu.start(1);
                phase= TStatus.PTitleTick;
            } else if(phase == TStatus.PTitleTick) {
                ttitlemenu.tick(tKey);
            } else if(phase == TStatus.PSaveLoadTick) {
                // セーブロード
                tSaveLoad.tick();
            } else if(phase == TStatus.PSelectTick) {
                // 選択肢画面
                tSelect.tick(tKey);
            } else if(phase == TStatus.PClickableMapTick) {
                // マップ
                tClickableMap.tick(tKey);
            } else if(phase == TStatus.PClickableMapEnd) {
                // マップ終了待ち(tKey off)
            } else if(phase == TStatus.PGeneralMapTick) {
                // generalmap
                tGeneralMap.tick(tKey);
            } else if(phase == TStatus.PGeneralMapEnd) {
                // generalmap終了待ち(tKey off)
                tGeneralMap.end();
            } else if(phase == TStatus.PWaitTick) {
                tickWait(tKey);
            } else if(phase == TStatus.PWait2Tick) {
                tickWait2(tKey);
            } else if(phase == TStatus.PKeyWaitTick) {
                tickKeyWait(tKey);
            } else if(phase == TStatus.PSEWaitTick) {
                tickSEWait(tKey);
            } else if(phase == TStatus.PVoiceWaitTick) {
                tickVoiceWait(tKey);
            } else if(phase == TStatus.PBGMWaitTick) {
                tickBGMWait(tKey);
            } else if(phase == TStatus.PStaffRollTick) {
                tStaffRoll.tick(tKey);
            } else if(phase == TStatus.PGlobalSavedataFail) {
                globalSavedataFail();
            } else if(phase == TStatus.PGlobalSavedataFailWait) {
                globalSavedataFailWait();
            } else if(phase == TStatus.PMovieWait) {
                tmovie2.wait(tKey);
            } else if(phase == TStatus.PDownloadFilesWait) {
                downloadFilesWait();
            }
        }

        // ゲームメニュー
        if((tconfig == null || !tconfig.getVisible())
        && isGameMenuEnabled()) {
            if(!isMesOffFlag()) {
                // Accepted in the select phase and in the script phase range, whose upper bound is
                // excluded.
                if(phase == TStatus.PSelectTick || (phase >= TStatus.PScriptInitialStart && phase < TStatus.PWaitLast)) {
                    if(!tlog.getVisible() && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                        // ログ表示
                        // キーダウンのタイミング的にメニューが開きっぱなしになるのを防ぐ
                        if (tGameMenuBeta == null || !tGameMenuBeta.isBusy()) {
                            tlog.show();
                        }
                        tKey.clear();
                        tKey.clearKeyCode();
                    }
                    if(tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
                        // メッセージ非表示
                        if(tMessageBeta.isShow()) {
                            setMesOffFlag(true);
                            tMessageBeta.setUserHide(true);
                        }
                        tKey.clear();
                        tKey.clearKeyCode();

                        tCanvasDelta.invalidate();
                    }
                }
            } else {
                if(tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
                        || tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                        || tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT
                        || tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
                        || tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
                    // メッセージ非表示の解除
                    setMesOffFlag(false);
                    tMessageBeta.setUserHide(false);
                    tKey.clear();
                    tKey.clearKeyCode();

                    tCanvasDelta.invalidate();
                }
            }
        }
    }

    /**
     * cleanScript
     */
    public void cleanScript2() {
        setSkipFlag(false);
        setAutoFlag(false);
        tCanvasDelta.setIconMode(TCanvas.ModeOff);
        setMesOffFlag(false);

        memorymodeFlag= false;

        tHttp.cancel(false);

        tGeneralMap.hide();
        setGameMenuEnabled(false);
        setSaveDisabled(false);

        tStaffRoll.hide();

        tSelect.destroy();

        tMessageBeta.clearFace();
        tMessageBeta.hideWindowAll(0);

        tCanvasDelta.stopMessageWindowShake();

        tmediaplayer.stopall(true);

        localdata.script.setMessage("");
        localdata.script.setMessageMode(0);
        localdata.script.setVoice(null);

        tlog.clear();

        tCanvasDelta.clearCamera();

        if(tmovie2 != null) {
            tmovie2.stop();
            tmovie2.hide();
        }

        tScript.saveMessage= null;
        tScript.tempSave.clear();
        tScript.showItem= false;

        tmediaplayer.disabledToast = false;
    }

    /**
     * cleanScript
     */
    public void cleanScript() {
        cleanScript2();
        tScript.clearDelay();
        tCanvasDelta.clearLayers();
        tCanvasDelta.invalidate();
    }

    /**
     * スタートアップスクリプトを読み込む
     */
    private void initialStartScript() {
        if(tScript.loadScript(settings.startupScript)) {
            phase = TStatus.PScriptStart;
        } else {
            // 問題があったとき タイトルへ
            cleanScript();
            tScript.nextScript("title");
            phase = TStatus.PScriptStart;
        }
    }
    /**
     * A failed load parks in PScriptWaitedToRead with this phase saved, so the load runs again
     * once the pending read ends without error.
     */
    private void initialStartScript1() {
        if(tScript.loadScript(settings.startupScript01)) {
            phase = TStatus.PScriptStart;
        } else {
            phaseStack= phase;
            phase= TStatus.PScriptWaitedToRead;
        }
    }

    /**
     * ゲームロード開始
     */
    private void loadStartScript() {
        // On a failed load this pass ends and nothing else is restored until the retry succeeds.
        if(!tScript.loadScript(localdata.script.getStatus().getName2())) {
            phaseStack= phase;
            phase= TStatus.PScriptWaitedToRead;
            return;
        }

        tScript.clearDelay();
        tScript.setScriptCounter(localdata.script.getStatus().getCounter());

        tMessageBeta.initialize();
        tMessageBeta.setSaveData(localdata.messageWindow);

        String faceFileName= localdata.script.getFaceFileName();
        if(faceFileName != null) {
            // The face file is cleared from the save data before it is applied, so a later restore
            // does not apply it again.
            localdata.script.setFaceFileName(null);

            tMessageBeta.setFace(faceFileName, localdata.script.getFaceX(), localdata.script.getFaceY());
        }

        String bgm= localdata.script.getBGM();
        // An empty or missing BGM stops the track, otherwise it plays with its saved count.
        if(bgm == null || bgm.equals("")) {
            tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
        } else {
            tmediaplayer.play2(TMediaPlayer.TrackBGM, bgm, true, localdata.script.getBGMCount());
        }
        for(int i= 0; i < 4; i++) {
            String filename= localdata.script.getSE(i);
            int count= localdata.script.getSECount(i);
            if(filename != null && filename.length() > 0 && count == 0) {
                tmediaplayer.play(i + 1, filename, false, count);
            }
        }

        tCanvasDelta.clearLayers();
        // layerOrder の各要素は "name:layer1,layer2,..." 形式
        for(int i= 0; i < localdata.layerOrder.size(); i++) {
            String s= localdata.layerOrder.get(i);

            String[] split= s.split(":");
            if(split.length == 2) {
                String[] names= split[1].split(",");
                for(int j= 0; j < names.length; j++) {
                    tCanvasDelta.setLayerOrder(names[j], i);
                }
            }
        }

        // Each saved layer is rebuilt from its parameter string; a layer whose setParam returns
        // false is left out.
        Object[] layers= localdata.layerMap.keySet().toArray();
        for(int i= 0; i < layers.length; i++) {
            String key= (String)layers[i];
            String s= localdata.layerMap.get(key);
            TImageDelta tempImage= new TImageDelta(this, key);
            if(tempImage.setParam(s)) {
                tCanvasDelta.layerMap.put(key, tempImage);
            }
        }

        tCanvasDelta.setWipe("fade", 500);
        tCanvasDelta.invalidate();

        // mes_wait
        if(tMessageBeta.isWait()) {
            tScript.mesWait= true;
        }

        phase= TStatus.PScriptTick;
        setGameMenuEnabled(true);
        tKey.clear();
        tKey.clearKeyCode();
    }

    /**
     * スクリプト読み込み
     */
    private void loadScript() {
        if(!tScript.loadScript(localdata.script.getStatus().getName())) {
            phaseStack= phase;
            phase= TStatus.PScriptWaitedToRead;
            return;
        }
        tScript.setScriptCounter(localdata.script.getStatus().getCounter());

        phase= TStatus.PScriptTick;

        tKey.clear();
        tKey.clearKeyCode();
    }

    /**
     * メモリーモード
     */
    private void memoryStartScript() {
        if(!tScript.loadScript(memoryScriptFile)) {
            phaseStack= phase;
            phase= TStatus.PScriptWaitedToRead;
            return;
        }

        if(memoryLabelName != null) {
            // スクリプトとラベル名の照合
            tScript.gotoLabelorFile(memoryLabelName);
        }

        phase= TStatus.PScriptTick;

        memorymodeFlag= true;

        // メニュー有効
        setGameMenuEnabled(true);

        tKey.clear();
        tKey.clearKeyCode();
    }

    private void startScript() {
        setGameMenuEnabled(true);
        phase= TStatus.PScriptTick;
    }

    /**
     * No error means the pending read finished, so the saved phase runs its load again; otherwise
     * a dialog sends the player to the title.
     */
    private void waitedReadScript() {
        if(tHttp.getErrorStatus() == THttp.StatusNoError) {
            phase= phaseStack;
            return;
        }
        // キャンセルされたとき
        // スクリプトがないとき
        AlertDialog.Builder dialog= new AlertDialog.Builder(context);
        dialog.setMessage("タイトル画面に戻ります");
        dialog.setPositiveButton("確認", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cleanScript();
                phase= TStatus.PTitleStart;
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                cleanScript();
                phase= TStatus.PTitleStart;
            }
        });
        dialog.setCancelable(true);
        dialog.create().show();
        // PWaitedToDialog has no branch in tick(), so the loop idles until a dialog choice sets
        // PTitleStart.
        phase= TStatus.PWaitedToDialog;
    }

    /**
     * メモリーモード
     */
    private boolean memoryStartScript(String s) {
        setGameMenuEnabled(true);
        return true;
    }

    /**
     * スクリプトを実行
     */
    private void tickScript(TKey tKey) {
        if(tGameMenuBeta != null && tGameMenuBeta.isBusy()) { return; }
        if(tconfig != null && tconfig.getVisible()) { return; }
        if(tSaveLoad != null && tSaveLoad.getVisible()) { return; }

        try {
            tScript.tick(currentTime);
        } catch(java.lang.ArrayIndexOutOfBoundsException e) {
            setSkipFlag(false);
            setAutoFlag(false);
            AlertDialog.Builder dialog= new AlertDialog.Builder(context);
            dialog.setMessage("ArrayIndexOutOfBoundsException\n"
                    + localdata.script.getStatus().getName()
                    + ":" + tScript.analysedScript);
            dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                }
            });
            dialog.setCancelable(false);
            dialog.create().show();
        }

        // A script that began loading another file parks the phase until the read ends.
        if(tScript.isLoading()) {
            phaseStack= phase;
            phase= TStatus.PScriptWaitedToRead;
        }
        if(isSkip()) {
            nowait= true;
        }
    }

    /**
     * wait_effect
     */
    private void tickWait(TKey tKey) {
        if(!globaldata.environment.getEffectMode() || isSkip()) {
            setInitScriptTick();
            tKey.clearKeyCode();
        } else if(tScript.scriptWaitTimer <= System.currentTimeMillis()) {
            setInitScriptTick();
            tKey.clearKeyCode();
        } else if(tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            setInitScriptTick();
            tKey.clearKeyCode();
        }
    }

    /**
     * Like tickWait without the effect-mode and skip shortcut, so only the timer or centre end it.
     */
    private void tickWait2(TKey tKey) {
        if(tScript.scriptWaitTimer <= System.currentTimeMillis()) {
            setInitScriptTick();
            tKey.clearKeyCode();
        } else if(tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            setInitScriptTick();
            tKey.clearKeyCode();
        }
    }

    /**
     *　key_wait
     */
    public void startKeyWait() {
        autoTimer= System.currentTimeMillis();
        phase= TStatus.PKeyWaitTick;
    }

    /**
     * Auto advance needs auto mode, getAutoSpeed()*20 ms since startKeyWait and no voice playing:
     * speed 50 gives 1000 ms.
     */
    private void tickKeyWait(TKey tKey) {
        if(isAuto()
        && autoTimer + (globaldata.environment.getAutoSpeed() * 20) < System.currentTimeMillis()
        && (!tmediaplayer.isPlayingVoice())) {
            localdata.script.setVoice(null);
            setInitScriptTick();
        }

        // Centre or skip stops any voice, drops it from the save data and continues, consuming the
        // key.
        if(tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
        || isSkip()) {
            if(tmediaplayer.isPlayingVoice()) {
                tmediaplayer.stopVoice(false);
            }
            localdata.script.setVoice(null);
            setInitScriptTick();
            tKey.clear();
            tKey.clearKeyCode();
        }
    }

    /**
     * se_wait
     */
    public void startSEWait() {
        phase= TStatus.PSEWaitTick;
        tKey.clearKeyCode();
    }

    /**
     * Continues when the sound effect ends, or stops it on centre or skip.
     */
    private void tickSEWait(TKey tKey) {
        if(!tmediaplayer.isPlayingSE()) {
            setInitScriptTick();
        } else if(tKey.getKeyCode()
        == KeyEvent.KEYCODE_DPAD_CENTER
        || isSkip()) {
            if(tmediaplayer.isPlayingSE()) {
                tmediaplayer.stopSE(false);
            }
            setInitScriptTick();
        }
    }

    /**
     * voice_wait
     */
    public void startVoiceWait() {
        phase= TStatus.PVoiceWaitTick;
        tKey.clearKeyCode();
    }

    private void tickVoiceWait(TKey tKey) {
        if(!tmediaplayer.isPlayingVoice()) {
            setInitScriptTick();
        } else if(tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
        || isSkip()) {
            if(tmediaplayer.isPlayingVoice()) {
                tmediaplayer.stopVoice(false);
            }
            setInitScriptTick();
        }
    }

    /**
     * bgm_wait
     */
    public void startBGMWait() {
        phase= TStatus.PBGMWaitTick;
        tKey.clearKeyCode();
    }

    /**
     * Continues when BGM ends or on centre or skip; unlike the SE and voice waits, the music keeps
     * playing.
     */
    private void tickBGMWait(TKey tKey) {
        if(!tmediaplayer.isPlayingBGM()) {
            setInitScriptTick();
        } else if(tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER
        || isSkip()) {
            setInitScriptTick();
        }
    }

    /**
     * Skipping is on when the skip flag is set or the touch is a long press or long move.
     */
    public boolean isSkip() {
        return skipFlag
                || tKey.getStatus() == TKey.S_LongPress
                || tKey.getStatus() == TKey.S_LongMove;
    }

    /**
     * In the script phase range (upper bound included here), hiding sets the icon off and showing
     * again restores the skip or auto icon; when neither is on the icon is left as it is.
     */
    public void setMesOffFlag(boolean mesoffflag) {
        mesOffFlag= mesoffflag;
        if(phase >= TStatus.PScriptInitialStart && phase <= TStatus.PWaitLast) {
            if(!mesOffFlag) {
                if(getSkipFlag()) {
                    tCanvasDelta.setIconMode(TCanvas.ModeSkip);
                } else if(getAutoFlag()) {
                    tCanvasDelta.setIconMode(TCanvas.ModeAuto);
                }
            } else {
                tCanvasDelta.setIconMode(TCanvas.ModeOff);
            }
        }
    }

    /**
     * Repeated key-down events are swallowed except back and menu; back closes the topmost of
     * debug, log, config, save/load or movie, and if none is open it clears backKeyFlag so onKeyUp
     * handles it.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(event.getRepeatCount() > 0) {
            if(keyCode == KeyEvent.KEYCODE_BACK) {
                return false;
            } else if(keyCode == KeyEvent.KEYCODE_MENU) {
                return false;
            } else {
                return true;
            }
        }
        backKeyFlag= false;

        if(keyCode == KeyEvent.KEYCODE_BACK) {
            backKeyFlag= true;
        } else if(keyCode == KeyEvent.KEYCODE_MENU) {
            // メニューの表示切り替え
            if(tGameMenuBeta != null) {
                if(tGameMenuBeta.canShow()) {
                    tGameMenuBeta.show();
                } else if(tGameMenuBeta.isShow()) {
                    tGameMenuBeta.hide();
                }
            }
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }

        if(tDebug != null && tDebug.getVisibility()) {
            tDebug.back();
        } else if(tlog != null && tlog.getVisible()) {
            tlog.hide();
        } else if(tconfig != null && tconfig.getVisible()) {
            tconfig.hide();
        } else if(tSaveLoad != null && tSaveLoad.getVisible()) {
            tSaveLoad.hide();
        } else if(tmovie != null && tmovie.isPlaying()) {
            tmovie.stop();
        } else {
            backKeyFlag= false;
        }
        return false;
    }

    /**
     * A back press not used by onKeyDown is ignored when held 500 ms or more, closes the game menu
     * if shown, is passed to the title menu in PTitleTick, and otherwise asks to quit.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK && !backKeyFlag) {
            // メニュー表示のチェック(長押し)
            if(event.getEventTime() - event.getDownTime() >= 500) {
                return false;
            }

            if(tGameMenuBeta != null && tGameMenuBeta.isShow()) {
                tGameMenuBeta.hide();
                hideNavigationBar();
                return false;
            }

            if(phase == TStatus.PTitleTick) {
                tKey.setKeyCode(KeyEvent.KEYCODE_BACK);
                return false;
            }

            AlertDialog.Builder dialog= new AlertDialog.Builder(context);
            dialog.setMessage("ゲームを終了しますか");
            dialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    avgFinish();
                }
            });
            dialog.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            dialog.setCancelable(true);
            dialog.create().show();
            return false;
        } else if(keyCode == KeyEvent.KEYCODE_MENU) {
            return false;
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Touches close or wait for the game menu first; before initialize tKey is null and touches
     * are dropped.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(tGameMenuBeta != null) {
            if(tGameMenuBeta.isShow()) {
                tGameMenuBeta.hide();
                return true;
            }
            if(tGameMenuBeta.isBusy()) {
                return true;
            }
        }
        // 初期化の前 (権限、データの整理の間) はゲームの入力がない
        if(tKey == null) {
            return true;
        }
        // マルチタッチでメニュー表示
        if((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_POINTER_UP) {
            if(event.getPointerCount() == 2) {
                mtmenu.openMultiTouchMenu();
            }
        }
        this.gestureDetector.onTouchEvent(event);
        tKey.onTouchEvent(event);

        return true;
    }

    /**
     * getApplicationInfo throws NameNotFoundException for a package that is not installed, which
     * leaves the result false.
     */
    private boolean isInstallPackage(String packagename) {
        boolean installed= false;
        PackageManager pm= getPackageManager();
        try {
            pm.getApplicationInfo(packagename, 0);
            installed= true;
        } catch(PackageManager.NameNotFoundException e) {
        }
        return installed;
    }

    /**
     * setting.xml の読み込み
     */
    private void readSetting() {
        settings.serverCgi= "get.cgi";
        XmlResourceParser xml= getResources().getXml(R.xml.xml_setting);
        try {
            for(int eventType= xml.getEventType(); eventType != XmlResourceParser.END_DOCUMENT; eventType= xml.next()) {
                if(eventType == XmlResourceParser.START_TAG) {
                    String name= xml.getName();
                    if(name.equals("ServerURL")) {
                        settings.serverURL= xml.nextText();
                    } else if(name.equals("HelpURL")) {
                        settings.helpURL= xml.nextText();
                    } else if(name.equals("CanvasWidth")) {
                        tScreenStatus.canvasWidth= Integer.parseInt(xml.nextText());
                    } else if(name.equals("CanvasHeight")) {
                        tScreenStatus.canvasHeight= Integer.parseInt(xml.nextText());
                    } else if(name.equals("CanvasScale")) {
                        tScreenStatus.canvasScale= Float.parseFloat(xml.nextText());
                    } else if(name.equals("StoragePath")) {
                        settings.storagePath= xml.nextText();
                    } else if(name.equals("SavePath")) {
                        settings.savePath= xml.nextText();
                    } else if(name.equals("StartupScript")) {
                        settings.startupScript= xml.nextText();
                    } else if(name.equals("StartupScript_sub1")) {
                        settings.startupScript01= xml.nextText();
                    } else if(name.equals("StartupScript_sub2")) {
                        settings.startupScript02= xml.nextText();
                    } else if(name.equals("StartupScript_sub3")) {
                        settings.startupScript03= xml.nextText();
                    } else if(name.equals("StartupScript_sub4")) {
                        settings.startupScript04= xml.nextText();
                    } else if(name.equals("AdultMode")) {
                        settings.adultMode= xml.nextText().equals("true");
                    } else if(name.equals("VoiceUse")) {
                        settings.voiceUse= xml.nextText().equals("true");
                    } else if(name.equals("OhterMenuUse")) {
                        settings.otherMenuUse= xml.nextText().equals("true");
                    } else if(name.equals("OhterMenuFlagNot")) {
                        settings.otherMenuFlagNot= xml.nextText().equals("true");
                    } else if(name.equals("OhterMenuFlagNum")) {
                        settings.otherMenuFlagNum= Integer.parseInt(xml.nextText());
                    } else if(name.equals("TitleBgFlagNum")) {
                        settings.TitleBgFlagNum= Integer.parseInt(xml.nextText());
                    } else if(name.equals("TitleBgFlagNumUse")) {
                        settings.TitleBgFlagNumUse= xml.nextText().equals("true");
                    } else if(name.equals("TitleBgmFlagNum")) {
                        settings.TitleBgmFlagNum= Integer.parseInt(xml.nextText());
                    } else if(name.equals("TitleBgmFlagNumUse")) {
                        settings.TitleBgmFlagNumUse= xml.nextText().equals("true");
                    } else if(name.equals("TitleSeFlagNum")) {
                        settings.TitleSeFlagNum= Integer.parseInt(xml.nextText());
                    } else if(name.equals("TitleSeFlagNumUse")) {
                        settings.TitleSeFlagNumUse= xml.nextText().equals("true");
                    } else if(name.equals("SaveTitleEnabled")) {
                        settings.saveTitleEnabled= xml.nextText().equals("true");
                    } else if(name.equals("SelectFlagSize")) {
                        settings.selectFlagSize= Integer.parseInt(xml.nextText());
                    } else if(name.equals("AlbumFlagSize")) {
                        settings.albumFlagSize= Integer.parseInt(xml.nextText());
                    } else if(name.equals("MemoryFlagSize")) {
                        settings.memoryFlagSize= Integer.parseInt(xml.nextText());
                    } else if(name.equals("TrialLogoX")) {
                        settings.trialLogoX= Integer.parseInt(xml.nextText());
                    } else if(name.equals("TrialLogoY")) {
                        settings.trialLogoY= Integer.parseInt(xml.nextText());
                    } else if(name.equals("TMovie2Use")) {
                        settings.TMovie2Use= xml.nextText().equals("true");
                    } else if(name.equals("NewMenuHeight")) {
                        settings.newMenuHeight= Float.parseFloat(xml.nextText());
                    } else if(name.equals("TrialDisabled")) {
                        settings.trialDisabled= xml.nextText().equals("true");
                    }
                }
            }
        } catch(IOException | XmlPullParserException e) {
        }
    }

    /**
     * setting
     */
    class Settings {
        boolean adultMode;
        boolean newMenuEnabled;
        float newMenuHeight;
        String serverURL;
        String serverCgi;
        String helpURL;
        String storagePath;
        String savePath;
        String startupScript;
        String startupScript01;
        String startupScript02;
        String startupScript03;
        String startupScript04;
        String imei;
        String imeienc;
        String titleURL1;
        String titleURL2;
        boolean voiceUse;
        boolean otherMenuUse;
        boolean otherMenuFlagNot;
        int otherMenuFlagNum;
        int TitleBgFlagNum;
        boolean TitleBgFlagNumUse;
        int TitleBgmFlagNum;
        boolean TitleBgmFlagNumUse;
        int TitleSeFlagNum;
        boolean TitleSeFlagNumUse;
        boolean saveTitleEnabled;
        int selectFlagSize;
        int albumFlagSize;
        int memoryFlagSize;
        int trialLogoX;
        int trialLogoY;
        boolean TMovie2Use;
        boolean trialDisabled;
        boolean navigationBarHide;
    }

    /**
     * Content ids kept in a TreeSet, so get() lists them in ascending order: {0, 3, 7} gives
     * "0,3,7", the form that save writes and load splits.
     */
    class Authentication {
        private static final String PreferencesName = "Authentication";
        private static final String KeyBought = "Bought";
        private static final int DefaultValue = 0;
        private final Set<Integer> contentSet = new TreeSet<Integer>();

        /**
         * The default id 0 is added at construction and after clear, so a set with only that entry
         * counts as trial.
         */
        Authentication() {
            this.initialize();
        }
        private void initialize() {
            contentSet.add(DefaultValue);
        }
        void clear() {
            contentSet.clear();
            initialize();
        }
        void set(int cid) {
            contentSet.add(cid);
        }
        String get() {
            StringBuilder result = new StringBuilder();
            for (Integer cid : contentSet) {
                if (result.length() != 0) {
                    result.append(",");
                }
                result.append(cid);
            }
            return result.toString();
        }
        boolean contains(int key) {
            return contentSet.contains(key);
        }
        /**
         * Trial means exactly one id is present, which is 0 unless the set was cleared and filled
         * with others.
         */
        boolean isTrial() {
            return contentSet.size()==1;
        }
        boolean remove(int key) {
            return contentSet.remove(key);
        }
        void save() {
            SharedPreferences.Editor editor = getSharedPreferences(PreferencesName, Context.MODE_PRIVATE).edit();
            editor.putString(KeyBought, this.get());
            editor.commit();
        }
        /**
         * Adds stored ids to the set without clearing it; with nothing stored the default "0" is
         * read back.
         */
        void load() {
            SharedPreferences preferences = avg(context).getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
            String keys = preferences.getString(KeyBought, String.valueOf(DefaultValue));
            for (String key : keys.split(",")) {
                contentSet.add(Integer.parseInt(key));
            }
        }
    }

    /**
     * Decides whether the navigation bar is hidden: the saved choice wins, otherwise it is hidden
     * except on tablets or screens at least 2:1.
     */
    class NavigationBar {
        static final String PreferencesName= "NavigationBar";
        static final String KeyNavigationBarHide= "NavigationBarHide";

        boolean hide= true;
        boolean tablet= false;
        boolean wide= false;

        void save() {
            SharedPreferences.Editor editor= getSharedPreferences(PreferencesName, MODE_PRIVATE).edit();
            editor.putBoolean(KeyNavigationBarHide, hide);
            editor.commit();
        }
        /**
         * Uses context, so onCreate must set it before calling this.
         */
        void load() {
            tablet= TCanvas.isTablet(getResources().getConfiguration().smallestScreenWidthDp);
            Display display= ((Activity)context).getWindowManager().getDefaultDisplay();
            Point size= new Point(0, 0);
            display.getRealSize(size);

            // 2160x1080 gives 2.0 and counts as wide, 1920x1080 gives 1.78 and does not; a zero
            // width leaves wide false.
            if(size.x != 0) {
                wide= (((float)size.x) / size.y) >= 2.0f;
            }
            SharedPreferences preferences= getSharedPreferences(PreferencesName, MODE_PRIVATE);
            hide= preferences.getBoolean(KeyNavigationBarHide, initial());
        }
        boolean initial() {
            return !tablet && !wide;
        }
    }

    public boolean getAutoFlag() {
        return autoFlag;
    }
    public int getInfomationMessage() {
        return R.string.infomation_dialog_message;
    }
    public int getPhase() {
        return phase;
    }
    public boolean getSaveDisabled() {
        return saveDisabled;
    }
    public boolean getSkipFlag() {
        return skipFlag;
    }
    public boolean isAuto() {
        return autoFlag;
    }
    public boolean isGameMenuEnabled() {
        return gamemenuEnabled;
    }
    public boolean isMemorymodeFlag() {
        return memorymodeFlag;
    }
    public boolean isMesOffFlag() {
        return mesOffFlag;
    }
    public boolean isSelectFlag() {
        return useSelectFlag;
    }
    /**
     * Auto and skip are mutually exclusive: turning one on turns the other off, and turning one
     * off leaves the other unchanged.
     */
    public void setAutoFlag(boolean autoFlag) {
        this.autoFlag = autoFlag;
        if(autoFlag) {
            this.skipFlag = false;
        }
    }
    public void setGameMenuEnabled(boolean enabled) {
        gamemenuEnabled= enabled;
    }
    public void setInitScriptTick() {
        phase= TStatus.PScriptTick;
    }
    public void setMemorymodeFlag(boolean memorymodeFlag) {
        this.memorymodeFlag = memorymodeFlag;
    }
    public void setPhase(int phase) {
        this.phase = phase;
    }
    /**
     * Saves the current phase as the return point for a later wait-to-read.
     */
    public void setPhaseStack() {
        this.phaseStack = phase;
    }
    public void setSaveDisabled(boolean enabled) {
        saveDisabled= enabled;
    }
    public void setSkipFlag(boolean skipFlag) {
        this.skipFlag = skipFlag;
        // オートスキップはあり得ない
        if(skipFlag) {
            autoFlag = false;
        }
    }

    /**
     * Button row from its top position in 64-pixel steps: a top of 40 gives row 0 and finishes the
     * game, a top of 64 gives row 1 and does nothing.
     */
    class ClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            Button button= (Button)v;
            int buttonPos= button.getTop() / 64;
            if(buttonPos == 0) {
                avgFinish();
            }

        }
    }

    /**
     * Both bar methods act only when the hide setting is on, so with it off the system bar state
     * is left alone.
     */
    public void showNavigationBar() {
        if (settings.navigationBarHide) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    public void hideNavigationBar() {
        if (settings.navigationBarHide) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }

    /**
     * AlertDialog を表示する
     * @param title ダイアログタイトル
     * @param message 本文
     * @param positiveText OKボタン表示文字列
     * @param negativeText キャンセルボタン表示文字列
     */
    public void showDialog(String title, String message, String positiveText, String negativeText) {
        AlertDialog.Builder dialog= new AlertDialog.Builder(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });
        dialog.setCancelable(false);
        dialog.create().show();
    }

    /**
     * Moves to the waiting phase before opening the dialog, so it opens only once.
     */
    private void globalSavedataFail() {
        phase= TStatus.PGlobalSavedataFailWait;

        delGlobalData();
    }

    /**
     * Nothing is done in this phase; the loop idles until a dialog button ends the app.
     */
    private void globalSavedataFailWait() {
    }

    /**
     * Every path ends in avgFinish: accepting deletes the save folder first, while refusing or
     * backing out leaves the files as they are.
     */
    private void delGlobalData() {
        notSaveFinish= true;

        AlertDialog.Builder dialog= new AlertDialog.Builder(context);
        dialog.setMessage("システムセーブデータの読み込みに失敗しました\n全セーブデータの削除を行います");
        dialog.setPositiveButton("実行", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                tStorageBeta.rmSaveDir();

                AlertDialog.Builder dialog2= new AlertDialog.Builder(Avg.this.context);
                dialog2.setMessage("削除しました\n\nアプリを終了します");
                dialog2.setPositiveButton("終了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        avgFinish();
                    }
                });
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        avgFinish();
                    }
                });
                dialog2.setCancelable(true);
                dialog2.create().show();
            }
        });
        dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                AlertDialog.Builder dialog2= new AlertDialog.Builder(Avg.this.context);
                dialog2.setMessage("セーブデータの読み込みに失敗したので\n\nアプリを終了します");
                dialog2.setPositiveButton("終了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        avgFinish();
                    }
                });
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        avgFinish();
                    }
                });
                dialog2.setCancelable(true);
                dialog2.create().show();
            }
        });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                AlertDialog.Builder dialog2= new AlertDialog.Builder(Avg.this.context);
                dialog2.setMessage("セーブデータの読み込みに失敗したので\n\nアプリを終了します");
                dialog2.setPositiveButton("終了", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        avgFinish();
                    }
                });
                dialog2.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        avgFinish();
                    }
                });
                dialog2.setCancelable(true);
                dialog2.create().show();
            }
        });
        dialog.setCancelable(true);
        dialog.create().show();
    }

    public void avgAuthentication() {
        tAuthentication.authentication();
    }

    /**
     * Waits for downloads to finish; success goes to the title menu and failure ends the app.
     */
    private void downloadFilesWait() {
        if(!tDownloadFilesBeta.isBusy()) {
            if(tDownloadFilesBeta.getResult()) {
                phase= TStatus.PTitleTick;
            } else {
                avgFinish();
            }
        }
    }

    /**
     * Sets finishFlag before finish, so onDestroy ends the process.
     */
    public void avgFinish() {
        finishFlag= true;
        finish();
    }

    /**
     * On first run font.ttf is unpacked from the asset font.zip into the files folder and reused
     * afterwards; if it is still missing the TCanvas default font is used.
     */
    private void loadFont() {
        String filePath = this.getFilesDir().toString() + "/";
        String fontFile = filePath + "font.ttf";
        if(!new File(fontFile).exists()) {
            try (ZipInputStream zis = new ZipInputStream(this.getResources().getAssets().open("font.zip", AssetManager.ACCESS_STREAMING))) {
                ZipEntry zipEntry;
                // Only the first entry named font.ttf is copied, in 1024-byte chunks, and the
                // search stops after it.
                while ((zipEntry = zis.getNextEntry()) != null) {
                    if (zipEntry.getName().equals("font.ttf")) {
                        BufferedOutputStream bo = null;
                        try {
                            bo = new BufferedOutputStream(new FileOutputStream(fontFile));

                            int length;
                            byte[] bytes = new byte[1024];
                            while ((length = zis.read(bytes)) != -1)
                            {
                                bo.write(bytes, 0, length);
                            }
                        } catch (IOException e) {
                            // 途中までのフォントは残さない (次の起動で展開し直す)
                            new File(fontFile).delete();
                        } finally {
                            if (bo != null) bo.close();
                        }
                        zis.closeEntry();
                        break;
                    }
                    zis.closeEntry();
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        if(new File(fontFile).exists()) {
            typeface = Typeface.createFromFile(fontFile);
        } else {
            typeface = Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle());
        }
    }

    private void loadStartScript(byte data[], int length) {
    }
}
