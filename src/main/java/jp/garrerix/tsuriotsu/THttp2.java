/*
 * Downloads a file from the configured server into the app's data directory, resuming after any
 * bytes already saved there. A caller starts a download with execute and then calls tick once per
 * frame: tick returns true while the background Task is preparing, connecting, downloading or
 * waiting on a retry dialog. Once the task ends, tick copies the task's error code into
 * errorStatus and drops the task. For the retry outcome, tick restarts with the saved file names.
 * Only one Task exists at a time, and isBusy stays true until tick has collected the outcome.
 */
package jp.garrerix.tsuriotsu;

import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class THttp2 {

	// モジュール終了
	public void destroy(){
		// cancel(true) may interrupt the background thread; onCancelled then marks the task ended
		// with StatusCancel, but tick must still run to clear the task.
		if(task!=null){
			task.cancel(true);
		}
	}

	// 実行
	public void execute(String fileLocal,String fileServer){
		// A call while a task exists is ignored, so the saved file names and errorStatus keep
		// their old values.
		if(task==null) {
			errorStatus = StatusNoError;
			this.fileLocal = fileLocal;
			this.fileServer = fileServer;
			task = new Task(context);
			// The parameters are the server URL, the local file name under the data path, and the
			// value sent as "com"; the context must be an Avg.
			task.execute(((Avg) context).settings.serverURL+((Avg) context).settings.serverCgi, fileLocal, fileServer);
		}
	}

	// status
	public final static int StatusNoError = 0;      // 正常
	public final static int StatusError = 1;        // エラー
	public final static int StatusIOError = 2;      // IOエラー
	public final static int StatusCancel = 3;       // キャンセル

	// 毎フレーム呼びだし
	public boolean tick(){

		if(task!=null) {
			switch (task.getHttpStatus()) {
			case Task.STATUS_NONE:      // 準備状態
			case Task.STATUS_CONNECT:   // 接続中
			case Task.STATUS_DOWNLOAD:  // ダウンロード中
			case Task.STATUS_DIALOGWAIT:// リトライダイアログ表示中
				return true;
			case Task.STATUS_END:       // 完了
				// The task's error code is copied before the reference is dropped, because it
				// cannot be read afterwards.
				errorStatus = task.getErrorStatus();
				task = null;
				break;
			// task is cleared first so the null check in execute passes; the new request resumes
			// from the file's current length.
			case Task.STATUS_DIALOGRETRY:// リトライ
				alertDialogBuilder = null;	// 消す
				task = null;
				execute(fileLocal, fileServer);
				break;
			case Task.STATUS_DIALOGCANCEL:// リトライキャンセル
				alertDialogBuilder = null;  // 消す
				task = null;
				break;
			}
		}
		// false means idle, or finished during this call; the caller then reads getErrorStatus.
		return false;
	}

	public void cancel(){
		if(task!=null){
			task.cancel(true);
		}
	}


	// 状態破棄
	public void clearErrorStatus(){
		errorStatus = StatusNoError;
	}

	// 状態取得
	public int getErrorStatus(){
		return errorStatus;
	}
	// 状態取得
	public boolean isBusy(){
		return(task!=null);
	}

	// contextclass
	private Context context;

	// ダイアログ
	AlertDialog.Builder alertDialogBuilder = null;

	// セーブファイル
	private String fileLocal;

	// セーブファイル
	private String fileServer;

	// status
	private int errorStatus;

	/**
	 * Null when idle; set by execute and cleared only in tick.
	 */
	private Task task;

	/**
	 * Constructor
	 */
	public THttp2(Context context, FrameLayout addView) {
		this.context = context;
	}

	/**
	 * ダウンロードタスク
	 */
	class Task extends AsyncTask<String, Void, Boolean> {
		public Task(Context context){
			this.context = context;
			status = STATUS_NONE;
		}

		private Context context;

		private static final int STATUS_NONE = 0;
		private static final int STATUS_CONNECT = 1;
		private static final int STATUS_DOWNLOAD = 2;
		private static final int STATUS_END = 3;
		private static final int STATUS_DIALOGWAIT = 4;
		private static final int STATUS_DIALOGRETRY = 5;
		private static final int STATUS_DIALOGCANCEL = 6;

		/**
		 * Written on both the UI thread and the background thread, and read by tick.
		 */
		private int status;                                 // 動作状態
		private int errorStatus;							// 種類

		private long readsize;
		private long contentlength;

		@Override
		protected void onPreExecute() {
			// バックグラウンドの処理前に呼ばれる
            status = STATUS_CONNECT;
			readsize = 0;
			contentlength = 0;
			errorStatus = StatusNoError;
		}

		@Override
		protected Boolean doInBackground(String... params) {
			boolean result = true;
			byte[] buf = new byte[1024];
			int len = 0;
			long offset = 0;

			String server = params[0];
			String fileName = params[1];
            String command = params[2];

			File saveFile = new File(((Avg)context).tStorageBeta.getDataPath(), fileName);
            String filepath = saveFile.getAbsolutePath();

			LogUtil.log("savepath:"+filepath);

			File dlFile = new File(filepath);

			// 既存ファイルの続きから取得する
			if (dlFile.exists()) {
				offset = dlFile.length();
			}

			FileOutputStream fileOutput = null;
			try {
				fileOutput = new FileOutputStream(filepath, true);
			} catch (IOException e1) {
				errorStatus = StatusIOError;
				return false;
			}

			InputStream inputStream = null;
			URL url = null;
			HttpURLConnection http = null;

			try {
                url = new URL(server);
				LogUtil.log("url:"+url.toString());
				http = (HttpURLConnection) url.openConnection();
				http.setReadTimeout(30000);
				http.setConnectTimeout(30000);
				http.setRequestMethod("POST");
				http.setDoInput(true);
				http.setDoOutput(true);

				OutputStreamWriter outStream = new OutputStreamWriter(http.getOutputStream(), "UTF-8");
				// Form body, for example "mode=get&os=a&com=<command>&offset=4096".
				outStream.write("mode=get&os=a&com=" + command +"&offset=" + offset);
				outStream.flush();
				outStream.close();
				if(!isCancelled()) http.connect();

				if(!isCancelled()) inputStream = http.getInputStream();

				if(!isCancelled()) {
					contentlength = http.getContentLength();
					LogUtil.log("http.getContentLength():" + contentlength);
				}

				status = STATUS_DOWNLOAD;
				// Stops on cancel or when read returns 0 or -1. Progress reports the whole file
				// size: offset 4096 plus 1024 bytes read gives 5120.
				while ((!isCancelled()) && (len = inputStream.read(buf)) > 0) {
					fileOutput.write(buf, 0, len);
					readsize += len;
					((Avg) context).tDownloadFilesBeta.setProgress((int) (readsize + offset));
				}

				// getContentLength is -1 when unknown, which skips the check; otherwise the length
				// covers only this response, so it is compared with readsize, not readsize+offset.
				if (contentlength >= 0 && readsize != contentlength) errorStatus = StatusError;

				inputStream.close();
				http.disconnect();

			} catch (FileNotFoundException e) {
				errorStatus = StatusError;
				e.printStackTrace();
			} catch (IOException e) {
				errorStatus = StatusIOError;
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Close failures are ignored so the method can still report the outcome.
				try {
					if (http != null) http.disconnect();
					if (inputStream != null) inputStream.close();
					fileOutput.close();
				} catch (Exception e) {
				}
			}

			if(isCancelled()) {
				status = STATUS_END;
				errorStatus = StatusCancel;
			}
			return result;
		}

		// 終了状態取得
		public long getReadsize(){ return readsize; }
		public long getContentLength(){ return contentlength; }
		public int getHttpStatus(){
			return status;
		}
		/**
		 * The DIALOG states are never set inside the task, so this setter is the only way into
		 * them.
		 */
		public void setHttpStatus(int httpStatus){
			status = httpStatus;
		}
		public int getErrorStatus(){ return errorStatus; }

		@Override
		protected void onPostExecute(Boolean result) {
			// バックグラウンドの処理の後に呼ばれる
			status = STATUS_END;
		}

		/**
		 * Runs instead of onPostExecute after cancel, so both paths end in STATUS_END.
		 */
		@Override
		protected void onCancelled() {
			// 取り消されると onPostExecute は呼ばれない
			status = STATUS_END;
			errorStatus = StatusCancel;
		}
	}
}
