/*
 * Indexes pack archives in the data directory and extracts single entries from them, into memory
 * or as a file in the app's files directory. initialize must run first: it takes pack names
 * grouped by directory type, from a directory scan when downloads are disabled or from the
 * download list otherwise, and reads each pack's header into packTable. read and copy look a name
 * up through getFileStat, open the pack at the entry's index and undo the XOR on the leading
 * encsize bytes.
 */
package jp.garrerix.tsuriotsu;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"IOStreamConstructor", "ResultOfMethodCallIgnored", "DataFlowIssue"})
class TPack {
	// offset and size locate an entry in its pack; encsize counts the XORed leading bytes;
	// nameindex is the pack's position in its directory type's list.
	private class FileStat {
		int offset;
		int size;
		int encsize;
		int nameindex;
	}
	
	private Avg avg;
	private Map<String, List<String>> packFilenameList;
	// Maps directory type to entry name to location; rebuilt from scratch by initialize.
	private Map<String, Map<String, FileStat>> packTable = new HashMap<>();
	
	/* constructor */
	TPack(Avg avg) {
		this.avg = avg;
	}
	
	void initialize() {
		packFilenameList = avg.tDebugConfig.downloadDisabled ?
					getLocalPackList() :
					avg.tDownloadFilesBeta.getPackList();
		packTable.clear();
		// makePackTable overwrites an existing entry, so a name found in several packs resolves to
		// the pack that comes last in its list.
		for (String key : packFilenameList.keySet()) {
			List<String> v = packFilenameList.get(key);
			for (int i = 0; i <v.size(); i++) {
				String packname = v.get(i);
				makePackTable(key, packname, i);
			}
		}
	}

	private Map<String, List<String>> getLocalPackList() {
		List<String> packFileList = new ArrayList<>();
		File f = avg.tStorageBeta.getDataPath();
		File[] files = f.listFiles();
		for (File file : files) {
			if (file.isFile()) {
				packFileList.add(file.getName());
			}
		}
		return avg.tDownloadFilesBeta.makePackList(packFileList);
	}

	private void makePackTable(String dirtype, String packname, int nameindex) {
		Map<String, FileStat> filestat = packTable.get(dirtype);
		if (filestat == null) {
			filestat = new HashMap<>();
			packTable.put(dirtype, filestat);
		}

		File file = new File(avg.tStorageBeta.getDataPath(), packname);
		try (DataInputStream dis = new DataInputStream(new FileInputStream(file.getAbsolutePath()))) {
			int n = 0;

			// The first two header ints are skipped; the third gives the byte length of the entry
			// table that the loop counts down.
			dis.readInt();
			dis.readInt();
			n = dis.readInt() ^ TStorageBeta.EncryptCodeDWORD;
			n ^= TStorageBeta.EncryptCodeDWORD;
			byte[] arr = new byte[256];
			// Each entry takes 9 fixed bytes plus its path, e.g. a 10-byte path consumes 19 bytes
			// of n.
			while (n > 0) {
				int offset = dis.readInt() ^ TStorageBeta.EncryptCodeDWORD;

				int size = dis.readInt() ^ TStorageBeta.EncryptCodeDWORD;

				int sizeofpath = (dis.read() ^ TStorageBeta.EncryptCode);
				// The length comes from one byte, so a path is at most 255 bytes and fits arr.
				dis.read(arr, 0, sizeofpath);
				for (int i = 0; i < sizeofpath; i++) {
					arr[i] ^= TStorageBeta.EncryptCode;
				}
				String filename = new String(arr, 0, sizeofpath, "SJIS");

				// entry header: offset(4) + size(4) + path length(1) + path
				n -= (sizeofpath + 9);
				FileStat stat = filestat.get(filename);
				if (stat == null) {
					stat = new FileStat();
					filestat.put(filename, stat);
				}
				stat.offset = offset;
				stat.size = size;
				stat.encsize = size;
				stat.nameindex = nameindex;

				// Only the first 64 bytes of .ogg, .png and .jpg entries are XORed, e.g. a
				// 1000-byte png gets encsize 64, while a 30-byte png or any other type is XORed
				// whole.
				if (size >= 0x40) {
					if (filename.length() > 4) {
						String ext = filename.substring(filename.length() - 4);
						if (ext.equals(".ogg") || ext.equals(".png") || ext.equals(".jpg")) {
							stat.encsize = 0x40;
						}
					}
				}
			}
		} catch (IOException e) {
			// Entries read before a failure stay in the table.
			;
		}
	}

	private class GetFileStatResult {
		String filename;
		FileStat fileStat;
		String packname;
	}

	// Tries each candidate name from TStorageBetaExt until one is in the table; returns null when
	// the directory type, the name or the pack list is missing.
	private GetFileStatResult getFileStat(String dir, String name, int ext) {
		GetFileStatResult ret = null;
		Map<String, FileStat> filestat = packTable.get(dir);
		if (filestat != null) {
			ret = new GetFileStatResult();
			TStorageBetaExt betaExt = new TStorageBetaExt(name, ext);
			for (;;) {
				ret.filename = betaExt.getNext();
				if (ret.filename == null) {
					break;
				}
				ret.fileStat = filestat.get(ret.filename);
				if (ret.fileStat != null) {
					break;
				}
			}
			if (ret.fileStat != null) {
				List<String> filenameList = packFilenameList.get(dir);
				if (filenameList != null) {
					ret.packname = filenameList.get(ret.fileStat.nameindex);
				} else {
					ret = null;
				}
			} else {
				ret = null;
			}
		}
		return ret;
	}

	// Returns the map's key-set view, or null for an unknown directory type.
	Set<String> getFileList(String dir) {
		Set<String> ret = null;
		Map<String, FileStat> filestat = packTable.get(dir);
		if (filestat != null) {
			ret = filestat.keySet();
		}
		return ret;
	}

	byte[] read(String dir, String name, int ext) {
		boolean success = true;
		byte[] result = null;
		GetFileStatResult rst = getFileStat(dir, name, ext);
		if (rst != null) {
			try (RandomAccessFile packFile = new RandomAccessFile(new File(avg.tStorageBeta.getDataPath(), rst.packname), "r")) {
				packFile.seek(rst.fileStat.offset);
				result = new byte[rst.fileStat.size];
				int restsize = rst.fileStat.size;
				// Repeats until the entry is filled or the pack ends; request is the fill offset
				// reached so far.
				do {
					int request = rst.fileStat.size - restsize;
					int rc = packFile.read(result, request, restsize);
					if (rc != -1) {
						restsize -= rc;
					} else {
						break;
					}
				} while (restsize > 0);
				for (int i = 0; i < rst.fileStat.encsize; i++) {
					result[i] ^= TStorageBeta.EncryptCode;
				}
			} catch (IOException e) {
				success = false;
			}
		} else {
			success = false;
		}
		if (!success) {
			result = null;
		}
		return result;
	}

	// Writes the decoded entry into the files directory under its pack name and returns that path,
	// or null on lookup or IO failure.
	String copy(String dir, String name, int ext) {
		boolean success = true;
		GetFileStatResult rst = getFileStat(dir, name, ext);
		if (rst != null) {
			File file = new File(avg.getFilesDir().getPath(), rst.filename);
			try (RandomAccessFile packFile = new RandomAccessFile(new File(avg.tStorageBeta.getDataPath(), rst.packname), "r");
				 FileOutputStream fileOutputStream = new FileOutputStream(file)) {
				packFile.seek(rst.fileStat.offset);
				int bufsize = 4096;
				byte[] result = new byte[bufsize];

				// encrypted head part
				int restsize = rst.fileStat.encsize;
				do {
					int request = (bufsize < restsize) ? bufsize : restsize;
					int read = packFile.read(result, 0, request);
					if (read > 0) {
						restsize -= read;
						for (int i = 0; i < read; i++) {
							result[i] ^= TStorageBeta.EncryptCode;
						}
						fileOutputStream.write(result, 0, read);
					} else {
						break;
					}
				} while (restsize > 0);

				// plain remainder
				restsize = (rst.fileStat.size - rst.fileStat.encsize);
				do {
					int request = (bufsize < restsize) ? bufsize : restsize;
					int read = packFile.read(result, 0, request);
					if (read > 0) {
						fileOutputStream.write(result, 0, read);
						restsize -= read;
					} else {
						break;
					}
				} while (restsize > 0);

			} catch (IOException e) {
				success = false;
			}
		} else {
			success = false;
		}
		String ret = null;
		if (success) {
			ret = new File(avg.getFilesDir().getPath(), rst.filename).getAbsolutePath();
		}
		return ret;
	}
}
