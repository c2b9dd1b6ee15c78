/*
 * Keeps a local set of data files in line with a server-side list, using a state machine that
 * advances one step per tick call. The constructor loads a saved status table that maps each file
 * name to its content id, group, size, MD5 and ready flag, and start arms the machine. Each tick
 * then fetches the list, merges it into the table, asks the user to confirm, and downloads every
 * file that is not ready, one at a time, verifying size and MD5 and saving the table after each
 * success. Dialog buttons change phase from outside tick; PhaseDialogWait has no case, so tick
 * just returns true until a button moves it on.
 */
package jp.garrerix.tsuriotsu;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

class TDownloadFilesBeta {
	/**
	 * One row of the status table; ready becomes true either after a download passes the size and
	 * MD5 checks or when the saved status file says so.
	 */
	class FileStatus {
		int contentId;
		String group;
		int size;
		String hash;
		boolean ready;

		FileStatus(int _ci, String _g, int _s, String _h, boolean _r) {
			contentId = _ci;
			group = _g;
			size = _s;
			hash = _h;
			ready = _r;
		}
	}

	/**
	 * Parsed form of a name shaped name.cid.version.os.pack; compareTo orders by name, then cid,
	 * then version and ignores os, so sorting lists each name's packs in ascending cid and version
	 * order.
	 */
	class PACK implements Comparable<PACK> {
		String name;
		int cid;
		int version;
		String os;

		PACK(String s1, int i1, int i2, String s2) {
			name = s1;
			cid = i1;
			version = i2;
			os = s2;
		}

		String get() {
			// Rebuilds the name from its parsed parts, so "a.01.2.x.pack" comes back as
			// "a.1.2.x.pack" because parseInt drops leading zeros.
			return name + "." + cid + "." + version + "." + os + ".pack";
		}

		public int compareTo(PACK p) {
			int r = name.compareTo(p.name);
			if (r == 0) {
				r = Integer.compare(cid, p.cid);
				if (r == 0) {
					r = Integer.compare(version, p.version);
				}
			}
			return r;
		}
	}

	private final static int PhaseNone = 0;
	private final static int PhaseGetList = 1;
	private final static int PhaseGetListWait = 2;
	private final static int PhaseFileDownload = 3;
	private final static int PhaseFileDownloadWait = 4;
	private final static int PhaseEnd = 9;
	private final static int PhaseDialogWait = 99;

	private final static String FileStatusName = "file_status";
	private final static String ListFileName = "list.txt";

	private final static String MessageDownloading = "ダウンロード中";

	private Avg avg;
	private int connectFontColor = Color.WHITE;

	/**
	 * Files queued in this run, in the TreeMap's key order; fileIndex is the one being fetched and
	 * totalSize sums the bytes of those already verified, which is the base of the progress bar.
	 */
	private List<String> dlFiles = new ArrayList<String>();
	private Map<String, FileStatus> fileStatus = new TreeMap<String, FileStatus>();
	private int phase;
	/**
	 * Phase that the retry button of an error dialog returns to.
	 */
	private int retryPhase;
	/**
	 * forceRetry is set from outside, and isForceRetry reports it only until a list has been
	 * fetched and merged in this run.
	 */
	private boolean forceRetry;
	private boolean downloadList;
	private int retry;
	private int fileIndex;
	private long totalSize;
	private ProgressDialog progressDialog;
	private LinearLayout connectLayout;

	TDownloadFilesBeta(Avg _a) {
		avg = _a;
		loadFileStatus();
		getPackList();
	}

	/**
	 * When downloads are disabled, phase is left as it is, so a fresh instance stays in PhaseNone
	 * and tick returns false at once.
	 */
	void start(int _cfc) {
		forceRetry = false;
		downloadList = false;
		if (!avg.tDebugConfig.downloadDisabled) {
			connectFontColor = _cfc;
			phase = PhaseGetList;
		}
	}

	/**
	 * Returns false when idle or on the step that finishes; returns true while work or a dialog is
	 * pending.
	 */
	boolean tick() {
		switch (phase) {
			case PhaseNone: {
				return false;
			}
			case PhaseGetList: {
				showConnect();
				setVisibleConnect(true);
				avg.tStorageBeta.putCache(null, null);
				// The reply is stored under the list file name and read back from the cache in the
				// next phase.
				avg.tHttp.executeCgi3(ListFileName, "mode=list&os=a&com=" + avg.authentication.get(), false);
				phase = PhaseGetListWait;
				break;
			}
			case PhaseGetListWait: {
				if (!avg.tHttp.isBusy()) {
					int code = avg.tHttp.getErrorStatus();
					avg.tHttp.clearErrorStatus();
					if (code == THttp.StatusNoError) {
						List<String> ls = avg.tStorageBeta.loadTextCache(ListFileName);
						// A usable list line has exactly six comma fields: content id, group,
						// file, size and MD5 are taken from fields 0, 2, 3, 4 and 5. Lines with
						// any other count are skipped.
						for (String line : ls) {
							String[] a = line.split(",");
							if (a.length == 6) {
								int ci = Integer.parseInt(a[0]);
								String grp = a[2];
								String file = a[3];
								int size = Integer.parseInt(a[4]);
								String md5 = a[5];
								// Drops entries whose local path would resolve outside the data
								// directory, such as "../x.pack".
								if (!isInDataPath(file)) {
									continue;
								}
								// An entry with the same hash and size stays ready unless its
								// local file is gone. Any change resets the entry and deletes the
								// old copy so it is fetched again. New entries start not ready.
								// Entries that no longer appear in the list stay in the table.
								if (fileStatus.containsKey(file)) {
									FileStatus fs = fileStatus.get(file);
									if (fs.hash.equals(md5) && (fs.size == size)) {
										if (!isExists(file)) {
											fs.ready = false;
										}
									}
									else {
										fs.ready = false;
										fs.contentId = ci;
										fs.group = grp;
										fs.size = size;
										fs.hash = md5;
										deleteFile(file);
									}
								}
								else {
									fileStatus.put(file, new FileStatus(ci, grp, size, md5, false));
								}
							}
						}
						dlFiles.clear();
						fileIndex = 0;
						totalSize = 0;
						long ts = 0;
						// ts sums the sizes of the queued files and later becomes the progress
						// maximum.
						for (String file : fileStatus.keySet()) {
							FileStatus fs = fileStatus.get(file);
							if (fs.ready == false) {
								dlFiles.add(file);
								ts += fs.size;
							}
						}
						if (dlFiles.size() > 0) {
							showDLConfirmDialog(ts);
						}
						else {
							phase = PhaseEnd;
						}
						// Set even when nothing needs downloading, which clears isForceRetry for
						// the rest of this run.
						downloadList = true;
					}
					else {
						setVisibleConnect(false);
						// If the list cannot be fetched but every known file is already ready, the
						// run ends quietly with the existing data; otherwise the user is offered a
						// retry of the list fetch.
						if (getResult()) {
							phase = PhaseEnd;
						}
						else {
							retryPhase = PhaseGetList;
							showErrorDialog2();
						}
					}
				}
				break;
			}
			case PhaseFileDownload: {
				if (fileIndex < dlFiles.size()) {
					String file = dlFiles.get(fileIndex);
					String lfile = getLocalName(file);
					setVisibleConnect(true);
					// The request carries "contentId,file", while the target is the local name,
					// where a trailing mp4 becomes dat.
					avg.tHttp2.execute(lfile, fileStatus.get(file).contentId + "," + file);
					if (avg.debugFlag == false) {
						setProgressMessage(MessageDownloading);
					}
					else {
						setProgressMessage(MessageDownloading + "\n" + file);
					}
					phase = PhaseFileDownloadWait;
				}
				else {
					avg.tStorageBeta.initializePack();
					phase = PhaseEnd;
				}
				break;
			}
			case PhaseFileDownloadWait: {
				if (!avg.tHttp2.isBusy()) {
					int code = avg.tHttp2.getErrorStatus();
					avg.tHttp2.clearErrorStatus();
					String file = dlFiles.get(fileIndex);
					boolean errorflag = false;
					if (code == THttp2.StatusNoError) {
						FileStatus fs = fileStatus.get(file);
						// Size and MD5 must both match. The ready flag is saved at once, so an
						// interrupted run resumes with only the remaining files.
						if (getFileSize(file) == fs.size && checkMD5(file, fs.hash)) {
							retry = 0;
							fs.ready = true;
							saveFileStatus();
							totalSize += fs.size;
							// setProgress shows its argument plus totalSize in KiB; passing 0
							// right after totalSize grows shows exactly the finished files.
							setProgress(0);
							++fileIndex;
							phase = PhaseFileDownload;
						}
						else {
							errorflag = true;
						}
					}
					else {
						errorflag = true;
					}
					// A failed file is deleted. retry counts 1, 2, 3, so the third failure in a
					// row shows a dialog instead of refetching; an IO error status picks the
					// storage dialog.
					if (errorflag) {
						deleteFile(file);
						setVisibleConnect(false);

						if (++retry < 3) {
							phase = PhaseFileDownload;
						}
						else {
							retry = 0;
							retryPhase = PhaseFileDownload;
							if (code == THttp2.StatusIOError) {
								showErrorDialog3();
							}
							else {
								showErrorDialog2();
							}
						}
					}
				}
				break;
			}
			// Clears the indicator and progress dialog and returns false once; later ticks return
			// false from PhaseNone.
			case PhaseEnd: {
				hideConnect();
				hideProgress();
				phase = PhaseNone;
				return false;
			}
		}
		return true;
	}

	/**
	 * True when downloads are disabled; false while a forced retry is pending, when the table is
	 * empty, or when any entry is not ready.
	 */
	boolean getResult() {
		if (avg.tDebugConfig.downloadDisabled) {
			return true;
		}
		if (isForceRetry()) {
			return false;
		}
		if (fileStatus.size() == 0) {
			return false;
		}
		for (FileStatus fs : fileStatus.values()) {
			if (fs.ready == false) {
				return false;
			}
		}
		return true;
	}

	Map<String, List<String>> getPackList() {
		List<String> fs = new ArrayList<String>();
		for (String file : fileStatus.keySet()) {
			if (fileStatus.get(file).ready) {
				fs.add(file);
			}
		}
		return makePackList(fs);
	}

	/**
	 * Keeps names with more than four dot parts that end in "pack"; e.g. "bg.2.1.a.pack" and
	 * "bg.1.3.a.pack" give {"bg": ["bg.1.3.a.pack", "bg.2.1.a.pack"]}.
	 */
	Map<String, List<String>> makePackList(List<String> fs) {
		List<PACK> ps = new ArrayList<PACK>();
		for (String file : fs) {
			String[] a = file.split("\\.");
			if (a.length > 4 && a[a.length - 1].equals("pack")) {
				ps.add(new PACK(a[0], Integer.parseInt(a[1]), Integer.parseInt(a[2]), a[3]));
			}
		}
		Collections.sort(ps);
		Map<String, List<String>> pl = new HashMap<String, List<String>>();
		for (PACK p : ps) {
			List<String> l = pl.get(p.name);
			if (l == null) {
				l = new ArrayList<String>();
				pl.put(p.name, l);
			}
			l.add(p.get());
		}
		return pl;
	}

	/**
	 * Built once; later calls do nothing until hideConnect clears connectLayout.
	 */
	private void showConnect() {
		if (connectLayout == null) {
			// One size, 24 scaled by magnification, is used as both the spinner width and the text
			// pixel size.
			float size = 24 * avg.tScreenStatus.magnification;
			connectLayout = new LinearLayout(avg);
			connectLayout.setGravity(Gravity.END);
			FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(avg.tScreenStatus.surfaceWidth,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			clp.leftMargin = avg.tScreenStatus.left;
			clp.topMargin = avg.tScreenStatus.top;
			avg.frameLayout.addView(connectLayout, clp);
			{
				ProgressBar progressBar = new ProgressBar(avg);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) size, LinearLayout.LayoutParams.FILL_PARENT);
				connectLayout.addView(progressBar, lp);
			}
			{
				TextView textView = new TextView(avg);
				textView.setText("通信中");
				textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				textView.setTextColor(connectFontColor);
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				connectLayout.addView(textView, lp);
			}
		}
	}

	private void hideConnect() {
		if (connectLayout != null) {
			avg.frameLayout.removeView(connectLayout);
			connectLayout = null;
		}
	}

	private void setVisibleConnect(boolean flag) {
		if (connectLayout != null) {
			connectLayout.setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
		}
	}

	/**
	 * The back key cancels any running download and ends the run; entries already marked ready
	 * stay saved.
	 */
	private void showProgress() {
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(avg);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			setProgressMessage("\n");
			setProgressMax(0);
			progressDialog.setCancelable(true);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setOnCancelListener(i -> {
				if (avg.tHttp2.isBusy()) {
					avg.tHttp2.cancel();
				}
				phase = PhaseEnd;
			});
			progressDialog.show();
		}
	}

	private void hideProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	private void setProgressMessage(String msg) {
		if (progressDialog != null) {
			progressDialog.setMessage(msg);
		}
	}

	private void setProgressMax(long ts) {
		if (progressDialog != null) {
			if (ts == 0) {
				ts = 1;
			}
			// The maximum is in KiB, e.g. 5,000,000 bytes gives 4882.
			progressDialog.setMax((int) (ts / 1024));
			progressDialog.setProgress(0);
		}
	}

	void setProgress(long p) {
		if (progressDialog != null) {
			// Adds first and then divides, so p is a byte count on top of the bytes already
			// finished.
			progressDialog.setProgress((int) ((p + totalSize) / 1024));
		}
	}

	/**
	 * Rows are contentId, group, file, size, hash, ready, which is the order loadFileStatus reads
	 * back. Write errors are ignored and the table stays only in memory.
	 */
	private void saveFileStatus() {
		try (FileWriter fw = new FileWriter(avg.getFilesDir() + "/" + FileStatusName);
				PrintWriter pw = new PrintWriter(new BufferedWriter(fw));) {
			for (String file : fileStatus.keySet()) {
				FileStatus fs = fileStatus.get(file);
				pw.println(fs.contentId + "," + fs.group + "," + file + "," + fs.size + "," + fs.hash + "," + fs.ready);
			}
		}
		catch (IOException e) {
		}
	}

	/**
	 * A missing status file leaves the table empty, so every listed file is downloaded. A row
	 * whose group or name contains a comma no longer splits into six fields and is skipped.
	 */
	private void loadFileStatus() {
		fileStatus.clear();
		try (FileReader fr = new FileReader(avg.getFilesDir() + "/" + FileStatusName);
				BufferedReader br = new BufferedReader(fr);) {
			String line;
			while ((line = br.readLine()) != null) {
				String[] a = line.split(",");
				if (a.length == 6) {
					int ci = Integer.parseInt(a[0]);
					String grp = a[1];
					String file = a[2];
					int size = Integer.parseInt(a[3]);
					String md5 = a[4];
					boolean ready = Boolean.parseBoolean(a[5]);
					fileStatus.put(file, new FileStatus(ci, grp, size, md5, ready));
				}
			}
		}
		catch (IOException e) {
		}
	}

	// mp4 files are stored locally with a .dat extension
	private String getLocalName(String file) {
		// Regex anchored at the end, so "movie.mp4" maps to "movie.dat".
		return file.replaceAll("mp4$", "dat");
	}

	/**
	 * Appending the separator to the base keeps a sibling directory such as "data2" from matching
	 * the prefix "data".
	 */
	private boolean isInDataPath(String file) {
		try {
			File base = new File(avg.tStorageBeta.getDataPath(), ".").getCanonicalFile();
			File f = new File(avg.tStorageBeta.getDataPath(), getLocalName(file)).getCanonicalFile();
			String bp = base.getPath();
			if (!bp.endsWith(File.separator)) {
				bp += File.separator;
			}
			return f.getPath().startsWith(bp);
		}
		catch (IOException e) {
			return false;
		}
	}

	private boolean isExists(String file) {
		File f = new File(avg.tStorageBeta.getDataPath(), getLocalName(file));
		return f.exists();
	}

	private void deleteFile(String file) {
		File f = new File(avg.tStorageBeta.getDataPath(), getLocalName(file));
		f.delete();
	}

	/**
	 * Removes every local copy, the status file and the table, so getResult returns false
	 * afterwards.
	 */
	void deleteFiles() {
		for (String file : fileStatus.keySet()) {
			deleteFile(file);
		}
		File f = new File(avg.getFilesDir(), FileStatusName);
		f.delete();
		fileStatus.clear();
	}

	private long getFileSize(String file) {
		File f = new File(avg.tStorageBeta.getDataPath(), getLocalName(file));
		return f.length();
	}

	/**
	 * If the file cannot be opened, d is never set and the result is false. The digest is compared
	 * as lower-case hex, so the listed hash must be lower-case too.
	 */
	private boolean checkMD5(String file, String md5) {
		MessageDigest d = null;
		try (InputStream fis = new FileInputStream(new File(avg.tStorageBeta.getDataPath(), getLocalName(file)))) {
			d = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[4096];
			int l;
			while ((l = fis.read(buffer, 0, 4096)) >= 0) {
				d.update(buffer, 0, l);
			}
		}
		catch (IOException | NoSuchAlgorithmException e) {
		}
		if (d != null) {
			byte[] a = d.digest();
			StringBuilder b = new StringBuilder();
			for (byte di : a) {
				b.append(String.format("%02x", di));
			}
			return b.toString().equals(md5);
		}
		return false;
	}

	private void showErrorDialog1() {
		new AlertDialog.Builder(avg)
				.setMessage("通信に失敗しました")
				.setPositiveButton("とじる", (d, i) -> {
					phase = PhaseEnd;
				})
				.setOnCancelListener((d) -> {
					phase = PhaseEnd;
				})
				.setCancelable(true)
				.create()
				.show();
		phase = PhaseDialogWait;
	}

	/**
	 * Touching outside does not close the dialog, but the back key cancels it and ends the run;
	 * retry resumes at retryPhase.
	 */
	private void showErrorDialog2() {
		AlertDialog d = new AlertDialog.Builder(avg)
				.setMessage("通信に失敗しました")
				.setPositiveButton("再実行", (dl, i) -> {
					phase = retryPhase;
				})
				.setNegativeButton("終了", (dl, i) -> {
					phase = PhaseEnd;
				})
				.setOnCancelListener((dl) -> {
					phase = PhaseEnd;
				})
				.setCancelable(true)
				.create();
		d.setCanceledOnTouchOutside(false);
		d.show();
		phase = PhaseDialogWait;
	}

	private void showErrorDialog3() {
		AlertDialog d = new AlertDialog.Builder(avg)
				.setMessage("ストレージへのアクセスに失敗しました\n十分な空き容量があるか確認してください")
				.setPositiveButton("再実行", (dl, i) -> {
					phase = retryPhase;
				})
				.setNegativeButton("終了", (dl, i) -> {
					phase = PhaseEnd;
				})
				.setOnCancelListener((dl) -> {
					phase = PhaseEnd;
				})
				.setCancelable(true)
				.create();
		d.setCanceledOnTouchOutside(false);
		d.show();
		phase = PhaseDialogWait;
	}

	/**
	 * Confirming opens the progress dialog sized to the bytes to fetch, resets retry and starts
	 * the first download.
	 */
	private void showDLConfirmDialog(long size) {
		AlertDialog d = new AlertDialog.Builder(avg)
				.setMessage("ゲームデータをダウンロードします\n※通信量が多いためWifi接続を推奨します")
				.setPositiveButton("実行", (dl, i) -> {
					showProgress();
					setProgressMax(size);
					retry = 0;
					phase = PhaseFileDownload;
				})
				.setNegativeButton("終了", (dl, i) -> {
					phase = PhaseEnd;
				})
				.setOnCancelListener((dl) -> {
					phase = PhaseEnd;
				})
				.setCancelable(true)
				.create();
		d.setCanceledOnTouchOutside(false);
		d.show();
		phase = PhaseDialogWait;
	}

	boolean isBusy() {
		return phase != PhaseNone;
	}

	boolean isForceRetry() {
		return forceRetry && !downloadList;
	}

	void setForceRetry() {
		forceRetry = true;
	}
}
