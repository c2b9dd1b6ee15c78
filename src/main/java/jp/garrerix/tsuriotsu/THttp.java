/*
 * Downloads or posts data over HTTP on a background AsyncTask and lets a frame-driven caller poll
 * for progress through tick. execute and executeCgi3 save the request so it can be replayed, then
 * start Task with a URL built from the Avg context's settings. Task reads the response and,
 * depending on the mode string, writes it straight to a file or hands the bytes to the Avg storage
 * as storage or cache. The caller keeps calling tick: it returns true while the task runs or an
 * error dialog is open, copies the task's error status at the end, and restarts or drops the task
 * when the dialog buttons set the shared task status. Only one task runs at a time, since both
 * start methods do nothing while task is non-null.
 */
package jp.garrerix.tsuriotsu;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class THttp {
	
	// ダウンロード状況用ステータス
	public static final int StatusNoError=0;
	public static final int StatusError=1;
	public static final int StatusIOError=2;
	public static final int StatusCancel=3;
	
	private Context context;
	private Task task;
	/**
	 * Result of the last finished request, copied from Task at STATUS_END, or StatusCancel when
	 * the error dialog is cancelled; it is reset by clearErrorStatus or by a new start.
	 */
	private int errorStatus;
	private String version;
	private String filename;
	private String mode;
	private String param;
	/**
	 * Selects which start method a dialog retry replays, using the saved filename, mode or param.
	 */
	private int retryMode;
	private boolean errordialog;
	private static final int RetryModeNormal=0;
	private static final int RetryModeCgi3=3;
	AlertDialog.Builder alertDialogBuilder = null;
	
	public THttp(Context context, FrameLayout layout) {
		this.context = context;
	}
	/**
	 * Cancels the running task but leaves task set, so isBusy stays true and new starts are
	 * refused until tick sees the task end.
	 */
	public void destroy(){
		if (task!=null){
			task.cancel(true);			
		}
	}
	public void execute(String filename,String mode){
		execute(filename, mode,true);
	}
	public void execute(String filename,String mode,boolean errordialog){
		if (task==null){
			errorStatus=StatusNoError;
			this.errordialog=errordialog;
			this.filename=filename;
			this.mode=mode;
			retryMode=RetryModeNormal;
			task = new Task(context);
			// Arguments are URL, target filename, save mode and HTTP method, in the order
			// doInBackground reads them; for example, mode "save" stores the body with putStorage
			// after the download.
			task.execute(((Avg)context).settings.serverURL+filename,filename,mode,"get");
		}		
	}
	public void executeCgi3(String filename,String param,boolean errordialog){
		if (task==null){
			errorStatus=StatusNoError;
			this.errordialog=errordialog;
			this.filename=filename;
			this.param=param;
			retryMode=RetryModeCgi3;
			task = new Task(context);
			// Posts param as a UTF-8 body to the CGI address; the empty mode string makes Task use
			// SAVENONE, so the response is put into the cache under filename.
			task.execute(((Avg)context).settings.serverURL+((Avg)context).settings.serverCgi,filename,"","post",this.param);
		}
	}
	/**
	 * Call once per frame while waiting; returns true while connecting, downloading, showing the
	 * dialog or after a retry restarts the request, and false once the request is finished or
	 * cancelled, or when no task exists.
	 */
	public boolean tick(int phase){
		if (task!=null ){
			switch (task.getHttpStatus()) {
			//=================
			case Task.STATUS_NONE:
			case Task.STATUS_CONNECT:
			//=================
				break;
			//=========
			case Task.STATUS_DOWNLOAD:
			//========================
				break;
			//================
			case Task.STATUS_END:				
			//===================
				LogUtil.log("doHttp():THttp.STATUS_END");
				// Copied here so getErrorStatus stays valid after task is set to null.
				errorStatus = task.getErrorStatus();
				if (errorStatus != THttp.StatusNoError && errordialog){
					alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setTitle("通信エラー");
					alertDialogBuilder.setMessage("データがダウンロードできませんでした");

					// リトライボタンの設定
					alertDialogBuilder.setPositiveButton("リトライ", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {

							// Only marks the task; the restart itself happens on the next tick in
							// the STATUS_DIALOGRETRY branch.
							task.setHttpStatus(Task.STATUS_DIALOGRETRY);							
						}
					});

					// キャンセルボタンの設定
					alertDialogBuilder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							task.setHttpStatus(Task.STATUS_DIALOGCANCEL);
							// Overrides the copied error so the caller sees StatusCancel rather
							// than the network error.
							errorStatus = StatusCancel;							
						}
					});
					alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener(){

						// Dismissing the dialog, which setCancelable allows, counts the same as
						// pressing the cancel button.
						public void onCancel(DialogInterface d) {
							task.setHttpStatus(Task.STATUS_DIALOGCANCEL);
							errorStatus = StatusCancel;							
						}						
					});
					alertDialogBuilder.setCancelable(true);
					AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
					// Keeps tick returning true without building the dialog again until a button
					// changes the status.
					task.setHttpStatus(Task.STATUS_DIALOGWAIT);
					return true;
				}
				// Success, or an error with dialogs disabled, releases the task so isBusy reports
				// false and a new request may start.
				task = null;
				return false;
			//=================
			case Task.STATUS_DIALOGWAIT:
			//===========================
				return true;
			//=================
			case Task.STATUS_DIALOGRETRY:
			//============================
				alertDialogBuilder = null;
				// task must be cleared first because both start methods ignore calls while a task
				// exists.
				task = null;
				switch (retryMode){
				case RetryModeCgi3:
					executeCgi3(filename, param, errordialog);
					break;
				case RetryModeNormal:
					execute(filename,mode,errordialog);
					break;
				default:
					return false;
				}
				return true;
			//=====================
			case Task.STATUS_DIALOGCANCEL:
			//==============================
				alertDialogBuilder = null;
				task = null;
				return false;
				
			default:
				//todo:異常戻り値
				return false;
			}
			
			// Reached from the none, connect and download states, which just keep waiting.
			return true;
		}		
		return false;		
	}	
	/**
	 * The flag replaces the one given at start, so passing false ends a cancel without the error
	 * dialog; cancellation still reaches tick as STATUS_END with StatusCancel.
	 */
	public void cancel(boolean errordialog) {
		if (task != null) {
			this.errordialog = errordialog;
			task.cancel(true);
		}
	}

	public void clearErrorStatus(){
		errorStatus = StatusNoError;
	}
	public int getErrorStatus(){
		return errorStatus;
	}
	public boolean isBusy(){
		if (task == null){
			return false;
		}
		else{
			return true;
		}
	}
	
	/**
	 * Runs one HTTP request off the UI thread; status is written by the worker and by the UI
	 * callbacks and read by tick to drive the state machine.
	 */
	class Task extends AsyncTask<String, Void, byte[]>{
		//statusの種類
		//===================
		/*------------------*/
		// 非通信              //
		//===================
		private static final int STATUS_NONE=0;
		/*------------------*/
		// 接続中 キャンセル可 //
		// 処理開始時への分岐  //
		//===================
		private static final int STATUS_CONNECT=1;
		/*------------------*/
		// ダウンロード中/キャンセル可 //
		// 戻り値を返すとonPostExecuteを呼び出す //
		//===================================
		private static final int STATUS_DOWNLOAD=2;
		/*-----------------------------------*/
		// 処理終了 errorStatus返し //
		//===================================
		private static final int STATUS_END=3;
		/*-------------------------------*/
		// ダイアログ表示中/呼び出し側で処理 //
		//==========================
		private static final int STATUS_DIALOGWAIT=4;
		/*--------------------------*/
		// ダイアログリトライ //
		//==================
		private static final int STATUS_DIALOGRETRY=5;
		/*-----------------*/
		// ダイアログキャンセル //
		//====================
		private static final int STATUS_DIALOGCANCEL=6;
		/*-------------------*/
		private int status;
		private String filename;
		private Context context;
		private long readsize;//ダウンロードサイズ
		private long contentlength;//総サイズ
		private int errorStatus;
		//保存方法
		private static final int SAVENONE=0;
		private static final int SAVEAFTER=1;
		private static final int SAVEDIRECT=2;
		private static final int SAVEPACK=3;
		/**
		 * Chosen from the mode string: "save" gives SAVEAFTER, "direct" gives SAVEDIRECT, and any
		 * other string gives SAVENONE.
		 */
		private int savemode;

		public Task(Context context){
			this.context = context;
			status = STATUS_NONE;
		}

		@Override
		protected byte[] doInBackground(String... urls) {
			String urlstr =	urls[0];
			FileOutputStream downloadfileop=null;
			HttpURLConnection http = null;
			ByteArrayOutputStream byteArrayBuffer = null;
			String outputdirect=null;
			InputStream inputStream = null;
			int buffSize = 1024;
			byte buff[] = new byte[buffSize];
			filename = urls[1];
			
			//===============
			//保存方法取得
			//===============
			if (urls[2].equals("save")){
				savemode = SAVEAFTER;
			} 
			else
				if (urls[2].equals("direct")){
					savemode = SAVEDIRECT;
					// Direct mode opens the output file under the storage data path before
					// connecting, so a file that cannot be created fails early with StatusIOError.
					outputdirect=new File(((Avg)context).tStorageBeta.getDataPath().getAbsolutePath(),filename).getAbsolutePath();
					LogUtil.log("THttp#doInBackground:SAVEDIRECT:"+outputdirect);
					try {
						LogUtil.log("filename:"+filename);						
						downloadfileop = new FileOutputStream(outputdirect);
					} catch (IOException e) {
						errorStatus=StatusIOError;
						return null;
					}
				} else {
					savemode = SAVENONE;
				}
			try {
				URL url = new URL(urlstr);
				LogUtil.log("getDataFromURL:url:" + url.toString());
				http = (HttpURLConnection) url.openConnection();
				// Both timeouts are 15000 ms, that is 15 seconds.
				http.setReadTimeout(15000);
				http.setConnectTimeout(15000);
				byteArrayBuffer = null;
				// http method の取得
				// POST、GETはここで指定。
				if (urls[3].equals("add")) {
					http.setRequestMethod("POST");
					http.setRequestProperty("hogehoge", "test hogehoge");
				} else if (urls[3].equals("get")) {
					http.setRequestMethod("GET");
				} else {
					// Any other method string, such as the "post" from executeCgi3, sends urls[4]
					// as the request body; setDoOutput must be set before getOutputStream is
					// called.
					http.setRequestMethod("POST");
					http.setDoInput(true);
					http.setDoOutput(true);
					OutputStreamWriter writer = new OutputStreamWriter(
							http.getOutputStream(), "UTF-8");
					writer.write(urls[4]);
					writer.flush();
					writer.close();
				}
				// Each step checks for cancellation, so a cancel during connect stops before the
				// body is read.
				if (!isCancelled()) http.connect();
				if (!isCancelled()) inputStream = http.getInputStream();
				if (!isCancelled()) {
					contentlength=http.getContentLength();
					LogUtil.log("http.getContentLength():"+contentlength);
					if (savemode == SAVEAFTER || savemode == SAVENONE){
						byteArrayBuffer = new ByteArrayOutputStream();
					}
				}
				status = STATUS_DOWNLOAD;
				while (true){
					if (isCancelled()) break;
					int readlen = inputStream.read(buff);
					// read returns -1 at the end of the stream, which ends the loop.
					if (readlen <= 0) break;
					if (savemode == SAVEDIRECT) downloadfileop.write(buff, 0, readlen);
					else if (savemode == SAVEPACK) downloadfileop.write(buff,0,readlen);	
					else byteArrayBuffer.write(buff, 0, readlen);
					readsize+=readlen;
				}
				if (byteArrayBuffer != null) byteArrayBuffer.close();
				// 処理の終了でエラーが無いかチェック。
				if (contentlength >= 0 && readsize!=contentlength){
					errorStatus=StatusError;					
				}
				inputStream.close();					
				http.disconnect();
			} catch (IOException e) {
				errorStatus=StatusIOError;
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try{
					if (http != null) {
						http.disconnect();
					}
					if (inputStream != null){
						inputStream.close();
					}
					if (byteArrayBuffer != null){
						byteArrayBuffer.close();
					}
					if (downloadfileop != null){
						downloadfileop.close();
						// A failed direct download is deleted so no truncated file remains.
						if (errorStatus!=StatusNoError){//失敗時ファイル削除
							LogUtil.log("delete:"+outputdirect);
							new File(outputdirect).delete();
						} else {//ダウンロード時サイズ確認
							try {
								FileInputStream fileOp = new FileInputStream(outputdirect);
								long length=fileOp.available();
								fileOp.close();
								// Checks the written file again: a 0-byte file, or one whose size
								// differs from a known content length, is treated as an error and
								// removed.
								if ((contentlength >= 0 && length!=contentlength)||length==0){
									errorStatus=StatusError;								
									new File(outputdirect).delete();
								}
							}
							catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
				catch (Exception e) {
					// 後始末での失敗は無視する
				}
			}
			// AsyncTask does not call onPostExecute for a cancelled task, so the end state and
			// StatusCancel are set here for tick to see.
			if (isCancelled()){
				status=STATUS_END;
				errorStatus=StatusCancel;				
				byteArrayBuffer = null;
			}
			// Bytes are returned only for buffered modes without error; direct mode always returns
			// null because its data is already in the file, so onPostExecute takes its null
			// branch.
			if (byteArrayBuffer != null && errorStatus == StatusNoError){
				return byteArrayBuffer.toByteArray();
			} else {
				return null;
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected void onPostExecute(byte[] result) {
			// A null result covers both failures and successful direct downloads, and each leads
			// to putCache with null arguments.
			if (result != null) {
				if (savemode == SAVEAFTER) {
					((Avg) context).tStorageBeta.putStorage(filename, result);
				} else if (savemode == SAVENONE) {
					LogUtil.log("save cache:" + filename);
					((Avg) context).tStorageBeta.putCache(filename, result);
				}
			} else {
				((Avg) context).tStorageBeta.putCache(null, null);
			}
			// Setting STATUS_END last means tick reads errorStatus only after the result has been
			// stored.
			status = STATUS_END;
		}

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before doInBackground and resets the counters, so each new
			// Task starts from zero.
			status=STATUS_CONNECT;
			readsize=0;
			contentlength=0;
			errorStatus=THttp.StatusNoError;
		}
		//--------------------
		//各種設定関数
		//--------------------
		public long getContentLength(){return contentlength;}
		public long getReadsize(){
			return readsize;
		}
		public int getHttpStatus()
		{
			return status;
		}

		public void setHttpStatus(int setstatus)
		{
			status=setstatus;
		}

		public int getErrorStatus(){return errorStatus;}				
	}	
}
