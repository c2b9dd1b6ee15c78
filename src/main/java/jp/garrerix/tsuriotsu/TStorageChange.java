/*
 * Moves game data from a folder on shared external storage into the app's own external files
 * directory. The work runs as a state machine: the host calls change() again and again, and each
 * call runs one tick. First it copies the save files, if the settings name a save folder and the
 * old folder holds global.save. Then it moves the pack files listed in a resource XML, after a
 * confirm dialog and a free-space check, with a progress dialog the user can cancel. Background
 * AsyncTasks report back only through the volatile phase and cancelTask fields and by posting this
 * Runnable. Completion flags kept in SharedPreferences make later calls do nothing.
 */
package jp.garrerix.tsuriotsu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.os.SystemClock;
import android.widget.ProgressBar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

//外部ストレージデータ配置変更
//　↓以下に保存形態を変更
//  外部ストレージ上の前バージョンのセーブフォルダを
//  アプリ専用フォルダ上のセーブフォルダに移動
public class TStorageChange implements Runnable{

    /**
     * SharedPreferences file and keys for the two completion flags; save() writes them and the
     * constructor reads them back once through load().
     */
    private static final String PreferencesName = "StorageChange";
    private static final String PreferencesKeySave = "IsChangedSaveData";
    private static final String PreferencesKeyPack = "IsChangedPackData";

    /**
     * Name of the save subfolder, both under the old external folder and under
     * getExternalFilesDir; global.save must exist there for the old folder to count, and its
     * timestamps decide whether to copy.
     */
    private static final String SaveDirectory = "save";
    private final static String GlobalFilename = "global.save";

    //最大ファイルサイズに加えて必要な空き容量の余裕分
    private final static long StorageSizeMargin = 10*1024*1024;

    //進捗表示用のコピー済みサイズ
    private long progressPos;

    /**
     * Non-null only between showProgress and hideProgress; run() and the PPackCopyWait case test
     * progressBar before using it.
     */
    private AlertDialog progressDialog;
    private ProgressBar progressBar;

    /**
     * Must be an Activity, because the tasks call runOnUiThread on it, and an Avg, because the
     * dialog handlers call avgFinish on it.
     */
    private Context context;
    /**
     * storagePathName comes from the StoragePath tag and is the base folder for pack files;
     * savePathName comes from SavePath and falls back to storagePathName.
     */
    private String storagePathName;
    private String savePathName;
    /**
     * During the save stage these are the two save subfolders; checkDownload reassigns them to the
     * old storage folder and the files-dir root. PPackInit and PEnd clear them.
     */
    private File srcPath;
    private File dstPath;
    private List<File> saveFiles;

    /**
     * cancelTask is set by the dialog's cancel handler on the UI thread and read by the copy loops
     * on a background thread, hence volatile.
     */
    private long allFilesSize;
    private volatile boolean cancelTask;
    /**
     * Written by the pack copy thread and read by run() on the UI thread: lastTime throttles
     * progress posts, copySize holds bytes of the current file, and copyFilesSize holds bytes of
     * the files already finished.
     */
    private long lastTime;
    private long copySize;
    private long copyFilesSize;

    /**
     * In-memory copies of the persisted flags; change() stops working once both are true.
     */
    private boolean changedFlagSave = false;
    private boolean changedFlagPack = false;

    /**
     * Both values are measured in checkDownload, and only the largest single file is checked
     * against the free space, never the total.
     */
    private long freeStorageSize; //空き容量
    private long maxFileSize; //最大ファイルサイズ
    private List<File> packFiles;

    /**
     * Phase codes are grouped: 1x for the save stage, 2x for the pack stage, 50 for the error
     * dialog and 10x for the end states.
     */
    private final static int PSaveInit = 10;
    private final static int PSaveCopyWait = 11;

    private final static int PPackInit = 20;
    private final static int PPackCopyConfirm = 21;
    private final static int PPackCopy = 22;
    private final static int PPackCopyWait = 23;

    private final static int PErrorDialog = 50;

    private final static int PEnd = 100;
    private final static int PExit = 101;
    /**
     * Volatile because the background tasks set it to PPackInit, PEnd or PErrorDialog while the UI
     * thread reads it in tick().
     */
    private volatile int phase;

    //セーブファイルのコピータスク
    class SaveTask extends AsyncTask<Void, Void, Void> {

        //Constructor
        public SaveTask(){
            // Clears the shared cancel flag so that no earlier cancel stops this copy.
            cancelTask = false;
        }

        //バックグランド
        @Override protected Void  doInBackground(Void... params) {

            // Copies each regular file by name into dstPath, overwriting files already there and
            // leaving the originals in place. No progress is shown for this stage.
            for (File file : saveFiles) {
                if (file.isFile()) {
                    String filename = file.getName();
                    if (filename != null) {
                        //出力用ファイル
                        File outFile = new File(dstPath, filename);

                        if (!fileCopy(outFile, file)) {
                            // The first failed file stops the stage; the next tick shows the
                            // message.
                            setErrorDialog("データの整理を中断しました。");
                            return null;
                        }
                    }
                }
            }

            // Hands over to the pack stage; the next tick on the UI thread starts it.
            phase = PPackInit;

            return null;
        }

        //タスク開始前
        @Override protected void onPreExecute() {

        }

        //完了
        @Override protected void onPostExecute(Void args) {
        }

        @Override protected void onCancelled() {
        }
    }

    class PackTask extends AsyncTask<Void, Void, Void> {

        /**
         * The TStorageChange itself, posted once after the loop so the last progress figure is
         * folded in.
         */
        Runnable uiTask;
        //Constructor
        public PackTask(Runnable uiTask){
            cancelTask = false;
            this.uiTask = uiTask;
        }

        //バックグランド
        @Override protected Void  doInBackground(Void... params) {

            // Seeds the throttle, so the first progress post comes about 20 ms into the copy.
            lastTime = SystemClock.uptimeMillis();
            for (File file : packFiles) {
                if (file.isFile()) {
                    String filename = file.getName();
                    if (filename != null) {
                        //出力用ファイル
                        File outFile = new File(dstPath, filename);

                        // Each file is moved: its source is deleted only after a full copy. A
                        // cancel partway through leaves the earlier files moved, the partial copy
                        // deleted by fileCopy2, and the later files untouched.
                        if(!fileCopy2(outFile, file) || cancelTask) {
                            setErrorDialog("データの整理を中断しました。");
                            return null;
                        }
                        file.delete();
                    }
                }
            }

            ((Activity)context).runOnUiThread(uiTask);

            // Waits 200 ms after posting the last update; a cancel that arrives in this window
            // still ends in the error dialog, not PEnd.
            try {
                Thread.currentThread().sleep(200);
            } catch (InterruptedException e) {
            }

            if(cancelTask) {
                setErrorDialog("データの整理を中断しました。");
            }else{
                // PEnd makes the next tick close the progress dialog and report the work finished.
                phase = PEnd;
            }

            return null;
        }

        //タスク開始前
        @Override protected void onPreExecute() {

        }

        //完了
        @Override protected void onPostExecute(Void args) {
        }

        @Override protected void onCancelled() {
        }
    }

    public TStorageChange(Context context)
    {
        this.context = context;
        storagePathName = null;
        savePathName = null;
        cancelTask = false;
        progressDialog = null;
        progressBar = null;

        // Always starts at PSaveInit, whatever flags load() reads; only change() consults the
        // flags.
        phase = PSaveInit;
        load();
    }

    private void save()
    {
        // commit() writes synchronously on the caller's thread, so the flags are on disk when tick
        // moves on.
        SharedPreferences.Editor e = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE).edit();
        e.putBoolean(PreferencesKeySave, changedFlagSave);
        e.putBoolean(PreferencesKeyPack, changedFlagPack);
        e.commit();
    }

    private void load()
    {
        // Both default to false, so the first run does the whole process.
        SharedPreferences e = context.getSharedPreferences(PreferencesName, Context.MODE_PRIVATE);
        changedFlagSave = e.getBoolean(PreferencesKeySave, false);
        changedFlagPack = e.getBoolean(PreferencesKeyPack, false);
    }

    //設定ファイルのチェック
    private boolean checkSetting()
    {
        // resフォルダの取得
        XmlResourceParser xml = context.getResources().getXml(R.xml.xml_setting);

        try {
            // Walks the whole resource XML, so the last StoragePath or SavePath tag wins.
            // nextText() moves to the matching END_TAG, and next() carries on from there. Parse
            // errors are swallowed, keeping whatever was read before them.
            int evType = xml.getEventType();

            while(evType != XmlPullParser.END_DOCUMENT){
                if( evType == XmlPullParser.START_TAG ){

                    if(xml.getName().equals("StoragePath")) {
                        storagePathName = xml.nextText();
                    }else if(xml.getName().equals("SavePath")){
                        savePathName = xml.nextText();
                    }
                }

                evType = xml.next();
            }
        } catch (IOException e) {
        } catch (XmlPullParserException e) {
        }

        // Falls back to the storage path, so only a SavePath tag alone or a StoragePath tag alone
        // is enough to go on.
        if(savePathName == null)
            savePathName = storagePathName;

        return ((savePathName != null) ? true : false);
    }

    //ストレージ保存フォルダの存在確認
    private boolean checkExternalStorageSaveFolder() {

        // Looks at <external root>/<savePathName>/save, and accepts it only if global.save is
        // inside.
        srcPath = new File(new File(Environment.getExternalStorageDirectory(), savePathName), SaveDirectory);

        if(srcPath.exists()) {
            File globalfile = new File(srcPath, GlobalFilename);
            return (globalfile.exists());
        }

        return false;
    }

    //ストレージ保存ファイルリストの作成
    private boolean createSrcSaveFileList()
    {
        // Collects only regular files, not subfolders; an empty folder returns false and skips the
        // save copy.
        if(srcPath.exists()) {
            if (srcPath.isDirectory()) {

                saveFiles = new ArrayList<File>();

                for (File file : srcPath.listFiles()) {

                    if (file.isFile()) {

                        saveFiles.add(file);
                    }
                }

                return (saveFiles.size() > 0) ? true : false;
            }
        }

        return false;
    }

    //転送用ディレクトリの存在確認
    private boolean checkExternalSaveFolder()
    {
        //転送用
        dstPath = new File(context.getExternalFilesDir(null), SaveDirectory);

        // If the destination already has a global.save that is strictly newer, the copy is
        // skipped. For example, a source time of 1000 and a destination time of 2000 return false,
        // while equal times still copy and overwrite. A missing destination folder is created.
        if(dstPath.exists()){

            //更新日時の比較
            {
                File srcfile = new File(srcPath, GlobalFilename);
                if (srcfile.exists()) {

                    String filename = GlobalFilename;
                    File outFile = new File(dstPath, filename);

                    if(outFile.exists()){
                        //更新日付の比較
                        {
                            long srcfileTime = srcfile.lastModified();
                            long outFileTime = outFile.lastModified();

                            if (outFileTime > srcfileTime) {
                                return false;
                            }
                        }
                    }
                }
            }
        }else {
            //転送先ディレクトリがなかったら作る
            dstPath.mkdirs();
        }

        return true;
    }

    //ファイルコピー
    private boolean fileCopy(File outFile, File inFile){

        // Reads in 4 KiB chunks until pos reaches the length taken at the start, checking
        // cancelTask after each chunk. Returns false on a cancel or on any exception.
        boolean errFlag = false;
        boolean cancelFlag = false;
        boolean result = true;

        long fileLength = inFile.length();

        FileOutputStream outStream = null;
        FileInputStream inStream = null;

        try {
            byte buf[] = new byte[4096];

            long pos = 0;

            outStream = new FileOutputStream(outFile);
            inStream = new FileInputStream(inFile);

            while (pos < fileLength) {

                int len = inStream.read(buf);
                if (len > 0) {
                    pos = pos + len;
                    outStream.write(buf, 0, len);
                }

                //コピー中断
                if (cancelTask) {
                    result = false;
                    cancelFlag = true;
                    break;
                }
            }

        } catch (Exception e) {
            errFlag = true;
        } finally {
            try {
                // A stream is still null if its constructor threw; the resulting exception falls
                // into the empty catch.
                outStream.close();
            } catch (Exception e) {
            }
            try {
                inStream.close();
            } catch (Exception e) {
            }
        }

        if (cancelFlag) {
            //データの中断破棄
            try {
                // Only a cancelled copy is deleted; after an I/O error the partial file stays.
                outFile.delete();
            } catch (Exception e) {
            }
        }else{
            //日付をコピー
            long d = inFile.lastModified();
            // lastModified() returns 0 when the time is unknown, so the time is copied only when
            // it is known.
            if (d != 0)
                outFile.setLastModified(d);
        }

        if (cancelFlag || errFlag) {
            result = false;
        }

        return result;
    }

    //ファイルコピー
    private boolean fileCopy2(File outFile, File inFile){

        // Same as fileCopy, but it also feeds the progress figures that run() reads.
        boolean errFlag = false;
        boolean cancelFlag = false;
        boolean result = true;

        long fileLength = inFile.length();

        FileOutputStream outStream = null;
        FileInputStream inStream = null;

        try {
            byte buf[] = new byte[4096];

            long pos = 0;

            outStream = new FileOutputStream(outFile);
            inStream = new FileInputStream(inFile);

            // Reset for each file, so copySize never counts bytes from an earlier file.
            copySize = 0;

            while (pos < fileLength) {

                int len = inStream.read(buf);
                if (len > 0) {
                    pos = pos + len;
                    outStream.write(buf, 0, len);
                }

                //コピー中断
                if (cancelTask) {
                    result = false;
                    cancelFlag = true;
                    break;
                }

                long time = SystemClock.uptimeMillis();
                // Posts at most about once every 20 ms. For example, with 5 MiB finished in
                // earlier files and 1 MiB copied so far here, run() sets progressPos to 6 MiB and
                // the bar shows 6144 KiB.
                if((lastTime + 20) < time){
                    lastTime = time;
                    copySize = pos;
                    ((Activity) context).runOnUiThread(this);
                }
            }

        } catch (Exception e) {
            errFlag = true;
        } finally {
            try {
                outStream.close();
            } catch (Exception e) {
            }
            try {
                inStream.close();
            } catch (Exception e) {
            }
        }

        if (cancelFlag) {
            //データの中断破棄
            try {
                outFile.delete();
            } catch (Exception e) {
            }
        }else{
            //日付をコピー
            long d = inFile.lastModified();
            if (d != 0)
                outFile.setLastModified(d);

            // Adds the finished file to the running total, so the next file's copySize can restart
            // at zero without losing these bytes.
            copyFilesSize += outFile.length();
        }

        if (cancelFlag || errFlag) {
            result = false;
        }

        return result;
    }

    //セーブデータのコピー
    private void saveCopy(){
        // Sets the wait phase before starting, so later ticks do not start a second task; the task
        // itself moves the phase on.
        phase = PSaveCopyWait;

        new SaveTask().execute();

        return ;
    }

    //ダウンロードファイルのチェック
    private boolean checkDownload()
    {
        boolean result = false;

        if (savePathName != null) {

            // Both "trial" and "file" tags name a pack file in the old storage folder;
            // checkPackFile adds each one that exists.
            XmlResourceParser xml = context.getResources().getXml(R.xml.xml_downloadfiles2);

            packFiles = new ArrayList<File>();

            // Here srcPath and dstPath are the folder roots, not the save subfolders, so pack
            // files land directly in getExternalFilesDir.
            srcPath = new File(Environment.getExternalStorageDirectory(), storagePathName);
            dstPath = context.getExternalFilesDir(null);
            freeStorageSize = getFreeSpace();
            maxFileSize = 0;
            allFilesSize = 0;

            try {
                int evType = xml.getEventType();

                while(evType != XmlPullParser.END_DOCUMENT){
                    if( evType == XmlPullParser.START_TAG ){

                        if(xml.getName().equals("trial")) {
                            checkPackFile(xml.nextText());
                        }else if(xml.getName().equals("file")) {
                            checkPackFile(xml.nextText());
                        }
                    }

                    evType = xml.next();
                }
            } catch (IOException e) {
            } catch (XmlPullParserException e) {
            }

            // True only if at least one listed file was found.
            result = (packFiles.size() != 0) ? true : false;
        }

        return result;
    }

    /**
     * Skips a name already listed, using a linear scan, and keeps the size figures up to date. For
     * example, a 40 MiB a.pak, a 100 MiB b.pak and then a.pak again give two entries, a max of 100
     * MiB and a total of 140 MiB.
     */
    private void checkPackFile(String filename){
        File inFile = new File(srcPath, filename);
        if(inFile.exists()) {

            boolean f = false;
            for(File temFile : packFiles){
                String fn = temFile.getName();
                if(filename.equals(fn)){
                    f = true;
                    break;
                }
            }
            if(!f) {
                long fileSize = inFile.length();
                if (maxFileSize < fileSize)
                    maxFileSize = fileSize;
                allFilesSize += fileSize;
                packFiles.add(inFile);
            }
        }
    }

    private long getFreeSpace(){
        final StatFs statFs = new StatFs(context.getExternalFilesDir(null).getAbsolutePath());
        // Bytes free on the destination volume: block size times available blocks.
        return statFs.getBlockSizeLong() * statFs.getAvailableBlocksLong();
    }

    private void packCopy()
    {
        phase = PPackCopyWait;

        // Resets the counters, and shows the dialog before the task starts so that progressBar
        // exists when the first post arrives.
        progressPos = 0;
        copyFilesSize = 0;

        showProgress();

        new PackTask(this).execute();

        return ;
    }

    private void showProgress() {

        // Converts 16 dp and 12 dp to pixels for the current screen density.
        int pad1 = (int)(16f * context.getResources().getDisplayMetrics().density); //現時点の解像度での16dp
        int pad2 = (int)(12f * context.getResources().getDisplayMetrics().density); //現時点の解像度での12dp

        progressBar  = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        // The maximum is in KiB so that it fits in an int; 3 GiB gives 3,145,728.
        progressBar.setMax((int)(allFilesSize / 1024));
        progressBar.setProgress(0);

        progressBar.setPadding(pad1, pad2, pad1, pad2);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setIcon(android.R.drawable.ic_dialog_info);
        builder.setTitle("データの再配置");
        builder.setView(progressBar);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                // Back during the copy sets cancelTask; the background loop sees it after its
                // current chunk and ends in the error phase.
                if(phase == PPackCopyWait) {
                    cancelTask = true;
                }
                hideProgress();
            }
        });
        builder.setCancelable(true);
        progressDialog = builder.create();
        progressDialog.setCanceledOnTouchOutside(false); // 領域外タッチ時に閉じない
        progressDialog.show();
    }

    private void hideProgress() {

        // Does nothing when no dialog is showing, so both the error path and the end path can call
        // it.
        if(progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
            progressBar = null;
        }
    }

    private void showErrorDialog(String errMes) {

        // PExit has no case in tick, so later ticks do nothing while this dialog waits to finish
        // the app.
        phase = PExit;

        hideProgress();

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage(errMes);
        builder.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((Avg) context).avgFinish();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                ((Avg) context).avgFinish();
            }
        });
        builder.setCancelable(true);

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    private void showConfirmDialog(String message, String okbutton, String cancelbutton) {

        // The dialog cannot be cancelled or closed by touching outside it. "Yes" sets PPackCopy,
        // which the next tick acts on, and the other button finishes the app.
        phase = PPackCopyConfirm;

        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setIcon(R.mipmap.ic_launcher);
        builder.setMessage(message);
        builder.setPositiveButton(okbutton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                phase = PPackCopy;
            }
        });
        builder.setNegativeButton(cancelbutton, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ((Avg) context).avgFinish();
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface arg0) {
                ((Avg) context).avgFinish();
            }
        });

        builder.setCancelable(false);

        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false); // 領域外タッチ時に閉じない
        dialog.show();
    }

    //状態遷移
    private boolean tick() {

        // Returns true when the whole process is finished or not needed, and false while it is
        // waiting or still working.
        switch (phase) {
            case PSaveInit:
            {
                // Outside Android 8–9 this returns true at once, so change() marks both stages
                // done without copying anything.
                if(!checkOSVersion()){
                    return true;
                }
                // If any of these checks fails, the save copy is skipped and the pack stage
                // starts.
                if(!checkSetting()) {
                    phase = PPackInit;
                    break;
                }else if(!checkExternalStorageSaveFolder()){
                    phase = PPackInit;
                    break;
                }else if(!createSrcSaveFileList()){
                    phase = PPackInit;
                    break;
                }else if(!checkExternalSaveFolder()){
                    phase = PPackInit;
                    break;
                }

                saveCopy();
                break;
            }
            case PSaveCopyWait:
                //コピータスク待ち
                break;
            case PErrorDialog:
                // Background threads only record the message and phase; the dialog is built here,
                // on the UI thread.
                showErrorDialog(errMes);
                break;
            case PPackInit: {
                srcPath = null;
                dstPath = null;
                saveFiles = null;
                cancelTask = false;
                // The save stage is recorded as done before the pack stage begins, whether it
                // copied anything or was skipped.
                changedFlagSave = true;
                save();

                // With no storage path or no pack files found, the work counts as finished.
                if(storagePathName == null){
                    return true;

                }else if(!checkDownload()){
                    return true;
                }else{
                    showConfirmDialog(
                            "シナリオデータの再配置を行います。",
                            "はい",
                            "アプリ終了"
                    );

                    break;
                }
            }
            case PPackCopyWait:
            {
                if(progressBar != null) {
                    // Shows progressPos, which run() computes, in KiB to match the bar's maximum.
                    progressBar.setProgress((int) (progressPos / 1024));
                }
                break;
            }
            case PPackCopyConfirm:
                //確認ダイアログ待ち
                break;
            case PPackCopy:
            {
                // Needs the largest file plus the 10 MiB margin; for example, 300 MiB free and a
                // 295 MiB file gives 305 > 300, so the app ends.
                if(freeStorageSize < (maxFileSize + StorageSizeMargin)){
                    showErrorDialog("空き容量が足りません。アプリを終了します。");
                }else{
                    packCopy();
                }
                break;
            }
            case PEnd:
            {
                // Closes the dialog and drops the file lists before reporting that the work is
                // finished.
                hideProgress();
                srcPath = null;
                dstPath = null;
                saveFiles = null;
                packFiles = null;
                cancelTask = false;
                return true;
            }
        }

        return false;
    }

    //状態遷移を進め、完了したらフラグを保存
    public void change() {


        // Once both flags are true the work is over, and because they are persisted, later
        // launches return here too.
        if(changedFlagSave && changedFlagPack)
            return;

        // Both flags are set and written only when tick reports the work finished.
        if(tick()) {
            changedFlagSave = true;
            changedFlagPack = true;
            save();
        }

        return ;
    }

    //OSのバージョンチェック Android 8〜9のみ対象
    private boolean checkOSVersion(){
        // True only for API levels from Oreo through Pie.
        if( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) &&
                (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) ){
            return true;
        }

        return false;
    }

    /**
     * Message passed from a background task to the PErrorDialog case.
     */
    private String errMes;

    private void setErrorDialog(String mes) {
        // errMes is written before the volatile phase, so a UI thread that reads PErrorDialog also
        // sees the message.
        errMes = mes;
        phase = PErrorDialog;
    }

    public boolean isChanging() {
        // True only once both stages are recorded as finished.
        return (changedFlagSave && changedFlagPack);
    }

    //進捗ダイアログにポストする
    @Override
    public void run() {
        // Runs on the UI thread, and updates only while the progress bar exists.
        if(progressBar != null) {
            progressPos = copyFilesSize + copySize;
        }
    }
}
