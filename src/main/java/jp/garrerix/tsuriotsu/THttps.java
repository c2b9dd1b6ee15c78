/*
 * Runs a payment check over HTTPS and follows it from a game loop that calls tick once per frame.
 * HttpsGetTask does the GET on a background thread and exposes its text through result and finish.
 * In PhaseWait, tick reads that text line by line; a "pay=1" line sets and saves the
 * authentication on the Avg context and shows a confirmation dialog. PhaseCloseWait then holds
 * until that dialog clears visible, and PhaseNone follows. Cancelling the progress dialog sets
 * PhaseCancel, which tick also returns to PhaseNone.
 */
package jp.garrerix.tsuriotsu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class THttps {

	// モジュール終了
	public void destroy() {
		// cancel(true) interrupts the background request, and onCancelled marks the task finished.
		if(task!=null) task.cancel(true);
		hideProgress();
		phase = PhaseNone;
	}

	// 状態マシン

	private final static int PhaseNone = 0;
	private final static int PhaseWait = 1;
	private final static int PhaseCloseWait = 2;
	private final static int PhaseCancel = 3;

	private int phase;

	// 毎フレーム呼びだし
	public boolean tick(){
		String result = "";

		switch(phase){
		case PhaseNone:
			break;
		case PhaseWait:
			// Keeps waiting while no task exists or the task has not yet signalled finish from
			// onPostExecute or onCancelled.
			if(task==null || !task.finish) return(true);	// 終了待ち

			result = task.result;
	        try {
				// A failed or non-200 request yields "", which splits to one empty entry, so the
				// debug toast shows "null" and no directive matches.
				String[] directiveArray = result.split("\n");

				// デバッグモードならばすべて表示する
				if (((Avg) context).debugFlag && directiveArray.length > 0) {
					StringBuilder sb = new StringBuilder();
					sb.append(directiveArray[0]);
					for (int i = 1; i < directiveArray.length; i++) {
						sb.append(",");
						sb.append(directiveArray[i]);
					}
					String toastMessage = sb.toString();
					if (toastMessage == null || toastMessage.length() == 0) {
						toastMessage = "null";
					}
					Toast.makeText(context, toastMessage, Toast.LENGTH_LONG).show();
				}

			for(String directive : directiveArray){
				// Only exact key=value pairs count: "pay=1" splits to ["pay","1"], while "pay=1=2"
				// gives three parts and is ignored.
				String[] setArray = directive.split("=");
				if(setArray.length==2){
					if(setArray[0].equals("pay")){
						try {
							// trim lets "pay= 1 " match as well.
							if (setArray[1].trim().equals("1")) {
								((Avg)context).authentication.set(1);
								((Avg)context).authentication.save();

								showConfirmDialog();
							}
						}
						catch (IndexOutOfBoundsException e3) {
						}
					}
				}
			}
	        }
	        catch (NullPointerException e1) {
	        }

			// Dropping the finished task keeps destroy from cancelling it later.
			task = null;				// 死んだ
			hideProgress();
			phase = PhaseCloseWait;
			break;
		case PhaseCloseWait:
			// visible is true only after showConfirmDialog, so without a "pay=1" line this falls
			// through to PhaseNone on the same tick.
			if(visible) return(true);	// 終了待ち
			phase = PhaseNone;
			break;
		case PhaseCancel:
			phase = PhaseNone;
			break;
		}
		return(false);
	}

	// contextclass
	private Context context;
	private boolean visible;

	// http通信用等
	private HttpsGetTask task;
	private ProgressDialog progressDialog;
	/**
	 * Milliseconds, applied separately to connecting and to reading.
	 */
	private static final int TimeOut = 30000;

	/**
	 * Constructor
	 */
	public THttps(Context context){
		this.context = context;
		task = null;
		phase = PhaseNone;
		progressDialog = null;
		visible = false;

    }

	/**
	 * 認証
	 */
	public boolean authentication(){
		// Only clears the dialog flag and always reports success.
		visible = false;
		return(true);
    }

    private final static class HttpsGetTask extends AsyncTask<String, Void, String> {

        /**
         * These fields are written in onPostExecute or onCancelled, which run on the UI thread,
         * and tick reads them there.
         */
        String result = "";
		boolean finish = false;

		// 証明書とホスト名を検証しない接続を作る
		private HttpsURLConnection makeOreOreHttpsURLConnection(URL url) throws IOException, NoSuchAlgorithmException, KeyManagementException {
			HttpsURLConnection https_con = (HttpsURLConnection) url.openConnection();
			https_con.setHostnameVerifier(new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					return true;
				}
			});
			TrustManager[] tmpX509Manager = {
					new X509TrustManager() {
						@Override
						public X509Certificate[] getAcceptedIssuers() {
							return new X509Certificate[0];
						}

						@Override
						public void checkServerTrusted(X509Certificate[] xcl, String string) throws CertificateException {
						}

						@Override
						public void checkClientTrusted(X509Certificate[] xcl, String string) throws CertificateException {
						}
					}
			};
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, tmpX509Manager, new SecureRandom());
			https_con.setSSLSocketFactory(sc.getSocketFactory());
			return https_con;
		}

		/**
		 * Background recieve
		 */
        @Override
        protected String doInBackground(String... params) {	// "pay=1"

            StringBuilder response = new StringBuilder();
			HttpsURLConnection con = null;
			InputStream inputStream = null;
			BufferedReader br = null;
			InputStreamReader inputStreamReader = null;

			try {
				// params[0] is the URL and params[1] is sent as the imei_no request header.
				con = makeOreOreHttpsURLConnection(new URL(params[0]));
				con.setRequestProperty("imei_no", params[1]);
				con.setConnectTimeout(TimeOut);
				con.setReadTimeout(TimeOut);
				con.connect();

				// Any status other than 200 leaves the response empty.
				if (con.getResponseCode() == HttpURLConnection.HTTP_OK) {
					inputStream = con.getInputStream();
					String encoding = con.getContentEncoding();
					// When the server sends no Content-Encoding header, UTF-8 is used to decode
					// the body.
					if (encoding == null) encoding = "UTF-8";
					inputStreamReader = new InputStreamReader(inputStream, encoding);
					br = new BufferedReader(inputStreamReader);

					String line;
					while ((line = br.readLine()) != null) {
						// readLine strips line endings, so "\n" is re-added to give tick the
						// separators it splits on.
						response.append(line).append("\n");
					}
				}
			} catch (IOException | NoSuchAlgorithmException | KeyManagementException e) {
				// Discards any lines read before the failure, so callers see either the full body
				// or "".
				response.setLength(0);
			} finally {
				if (con != null) {
					con.disconnect();
				}
				if (inputStreamReader != null) {
					try {
						inputStreamReader.close();
					} catch (IOException e) {
					}
				}
				if (br != null) {
					try {
						br.close();
					} catch (IOException e) {
					}
				}
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
					}
				}
			}
            return response.toString();
        }
		/**
		 * キャンセル
		 */
		@Override
        protected void onCancelled(){
			finish = true;
		}

		/**
		 * callback
		 */
		@Override
        protected void onPostExecute(String result){
			this.result = result;
			finish = true;
		}
    }

	/**
	 * prrogress表示
	 */
	private void showProgress() {
		// Only one progress dialog exists at a time, so repeated calls do nothing while one is
		// showing.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setMessage("認証中");
			progressDialog.setCancelable(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					if (task != null) task.cancel(true);
					// The next tick turns PhaseCancel into PhaseNone and reads no result.
					phase = PhaseCancel;
				}
			});
			progressDialog.show();
		}
	}

	/**
	 * prrogress隠す
	 */
	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			// Clearing the reference lets showProgress build a new dialog later and makes repeated
			// hide calls harmless.
			progressDialog = null;
		}
	}

	/**
	 * 認証dialog
	 */
	private void showConfirmDialog(){
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setIcon(R.mipmap.ic_launcher);
		dialog.setMessage("課金認証されました");
		dialog.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int button) {
				// Clearing visible lets tick leave PhaseCloseWait.
				visible = false;
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){

			@Override
			public void onCancel(DialogInterface dialog) {
				visible = false;
			}
		});
		dialog.setCancelable(true);
		dialog.create().show();
		// Set after show so that tick holds PhaseCloseWait until the close button or a cancel
		// resets it.
		visible = true;
		((Avg)context).tCanvasDelta.setWipe("fade", 1000);
	}
}
