/*
 * Loads and stores game resources and save files, looking each resource up first in the APK assets
 * and then in a TPack, and keeping global, read-flag and per-slot saves under a save directory.
 * The constructor resolves the data, save and local directories, creates a .nomedia marker and
 * indexes the five asset folders into assetsSet, and loaders later read that index. Text, images
 * and sounds split "folder/name" paths and fall back from assets to the pack. Save files use a
 * one-byte tag that says whether the following bytes were XORed with EncryptCode. A one-entry
 * StorageCache holds the most recent bytes put by filename.
 */
package jp.garrerix.tsuriotsu;

import android.app.AlertDialog;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Environment;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class TStorageBeta {
    private static final String SaveDirectory = "save";
    private static final String KidokuFilename = "kidoku.save";
    private static final String GlobalFilename = "global.save";
    private static final String NomediaFilename = ".nomedia";

    private static final String RegexTextFilename = ".*txt$";
    private static final String RegexSoundFilename = ".*ogg$";

    static final String GroupScript = "script";
    static final String GroupText = "text";
    static final String GroupImage = "img";
    static final String GroupChr = "chr";
    static final String GroupSound = "sound";

    static final int EncryptCode = 0xA7;
    static final int EncryptCodeDWORD = 0xA7A7A7A7;

    /**
     * Maps each asset folder name to the file names listed in it; a folder whose listing failed
     * has no entry, so asset lookups in it return null.
     */
    private final Map<String,Set<String>> assetsSet = new HashMap<>();

    private Avg avg;

    private File dataPath;
    private File savePath;
    private File localPath;

    private StorageCache cache = new StorageCache();

    private TPack tPack;

    /**
     * An empty or null path name makes makeBasePath fall back to the app's external files
     * directory, and with API 26 or later the names are ignored altogether; the pack object must
     * exist before any loader runs.
     */
    TStorageBeta(Avg avg, String dataPathname, String savePathname) {
        this.avg = avg;
        localPath = avg.getFilesDir();

        //dataPathname != null and length == 0 is external files path.
        dataPath = makeBasePath(dataPathname, null);
        //savePathname != null and length == 0 is external save path.
        savePath = makeBasePath(savePathname, SaveDirectory);

        makeNomedia();

        tPack = new TPack(avg);

        // Only these folders are indexed, so assets in any other folder are never found by
        // loadBytesFromAssets and loading falls through to the pack.
        String[] strFold = {GroupScript,GroupText,GroupImage,GroupChr,GroupSound};
        for (String fold : strFold) {
            AssetManager assetManager = avg.getAssets();
            try {
                String[] files = assetManager.list(fold);
                assetsSet.put(fold,new HashSet<>(Arrays.asList(files)));
            } catch (Exception ignored) {}
        }
    }

    /**
     * Deletes every .ogg file in the internal files directory, which is where copySound writes
     * sounds taken from assets, and prints the directory listing before and after for inspection.
     */
    public void destroy() {      
        String[] arr1 = localPath.list();
        for (String aStr : arr1) {
            if (aStr.matches(RegexSoundFilename)) {
                new File(localPath,aStr).delete();
            }
            System.out.println(aStr);
        }

        String[] arr2 = localPath.list();
        for (String aStr : arr2) {
            System.out.println(aStr);
        }
    }

    /**
     * With select null the directory is the base itself, otherwise a subfolder of it; for example
     * savePath on API 26 or later becomes the external files directory plus "save", while dataPath
     * is the external files directory itself.
     */
    private File makeBasePath(String name, @SuppressWarnings("SameParameterValue") String select) {
        // On API >= 26 the given name is ignored and the app's external files dir is used.
        String target = name;
        if (Build.VERSION.SDK_INT >= 26) {
            target = null;
        }

        if (target != null && !target.isEmpty()) {
            // getExternalSd returns null, so this branch always continues with the primary
            // external storage directory.
            File path = getExternalSd();
            if (path == null) {
                path = Environment.getExternalStorageDirectory();
            }
            File base;
            if (select == null) {
                base = new File(path, target);
            } else {
                base = new File(new File(path, target), select);
            }
            // mkdirs failure is not checked, so the returned File may name a directory that does
            // not exist.
            if (!base.exists()) {
                base.mkdirs();
            }
            return base;
        }

        if (select != null && !select.isEmpty()) {
            File base = new File(avg.getExternalFilesDir(null), select);
            if (!base.exists()) {
                base.mkdirs();
            }
            return base;
        }

        return avg.getExternalFilesDir(null);
    }

    private File getExternalSd() {
        return null;
    }

    /**
     * Puts a .nomedia file in the save directory so media scanners skip the JPEG save thumbnails
     * written there; a failed create is ignored.
     */
    private void makeNomedia() {
        File file2 = new File(savePath, NomediaFilename);
        if (!file2.exists()) {
            try {
                file2.createNewFile();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Delegates to the pack; pack-backed reads depend on the pack having been initialized here
     * first.
     */
    void initializePack() {
        tPack.initialize();
    }

    /**
     * Names come from both assets and the pack with everything from the last ".src" onward
     * removed, so "intro.src" lists as "intro"; a name present in both sources appears twice, and
     * the result is sorted.
     */
    List<String> getScriptList() {
        Set<String> assetNames = assetsSet.get(GroupScript);
        Set<String> packNames = tPack.getFileList(GroupScript);

        List<String> list = new ArrayList<>();

        if (assetNames != null) {
            for (String name : assetNames) {
                int remove = name.lastIndexOf(".src");
                if (remove != -1) {
                    name = name.substring(0, remove);
                }
                list.add(name);
            }
        }

        if (packNames != null) {
            for (String name : packNames) {
                int remove = name.lastIndexOf(".src");
                if (remove != -1) {
                    name = name.substring(0, remove);
                }
                list.add(name);
            }
        }

        Collections.sort(list);
        return list;
    }

    /**
     * The role value is handed to TStorageBetaExt together with the folder's listing, and the name
     * it returns is the one opened; a null name, an unindexed folder or any read error gives null.
     */
    private byte[] loadBytesFromAssets(String fold, String fname, int role) {
         Set<String> asset = assetsSet.get(fold);
         if (asset == null || asset.size() <= 0) {
             return null;
         }

        TStorageBetaExt ext = new TStorageBetaExt(fname,role);
        String replace = ext.getFilename(asset);
        if (replace == null) {
            return null;
        }

        AssetManager assetManager = avg.getAssets();
        File file = new File(fold, replace);
        try (DataInputStream stream = new DataInputStream(assetManager.open(file.getPath()))) {
            // The whole asset is sized from available(), and the loop repeats read until that many
            // bytes arrive or the stream ends, because a single read may return fewer bytes.
            int available = stream.available();
            byte[] buffer = new byte[available];
            for (int remaining = available; remaining > 0; ) {
                int read = stream.read(buffer, available - remaining, remaining);
                if (read == -1) {
                    break;
                }
                remaining -= read;
            }
            return buffer;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Marker that, when found at the very start of a buffer, means the bytes are stored as plain
     * text and must not be XORed.
     */
    private final byte[] nonencode = { ';', 'n', 'o', 'n', ' ', 'e', 'n', 'c', 'o', 'd', 'e' };

    /**
     * Decodes in place and returns the same array: a buffer beginning with the 11-byte ";non
     * encode" marker is left untouched, any other buffer has each byte XORed with 0xA7, and null
     * passes through as null.
     */
    private byte[] checkNonEncode(byte[] buf) {
        if (buf != null) {
            boolean flag = buf.length >= nonencode.length;
            for (int idx = 0; flag && idx < nonencode.length; ++idx) {
                if (nonencode[idx] != buf[idx]) {
                    flag = false;
                    break;
                }
            }

            if (!flag) {
                for (int idx = 0; idx < buf.length; ++idx) {
                    buf[idx] = (byte)(buf[idx] ^ EncryptCode);
                }
            }
        }
        return buf;
    }

    /**
     * Text assets are looked up with role 1 and are XOR-decoded unless they carry the plain-text
     * marker.
     */
    private byte[] loadTextFromAssets(String fold, String fname) {
        return checkNonEncode(loadBytesFromAssets(fold,fname,1));
    }

    /**
     * Splits at the first slash, so "scn/a" reads name "a" from folder "scn", while a bare name is
     * read from the "text" folder.
     */
    List<String> loadText(String filename) {
        int separator = filename.indexOf('/');
        if (separator == -1) {
            return loadText(GroupText, filename);
        }
        String fold = filename.substring(0, separator);
        String fname = filename.substring(separator + 1);
        return loadText(fold, fname);
    }

    /**
     * Reads only from the "text" assets with role 0, with no pack fallback, and returns null when
     * the asset is missing.
     */
    List<String> loadTextADat(String filename) {
        byte[] bytes = loadBytesFromAssets(GroupText, filename, 0);
        bytes = checkNonEncode(bytes);
        if (bytes == null) {
            return null;
        }
        return encodeText(bytes);
    }

    /**
     * Assets take precedence over the pack; bytes returned by the pack are passed to encodeText as
     * they are, without checkNonEncode.
     */
    List<String> loadText(String fold, String fname) {
        byte[] bytes = loadTextFromAssets(fold, fname);
        if (bytes == null) {
            bytes = tPack.read(fold, fname, 1);
            if (bytes == null) {
                return null;
            }
        }
        return encodeText(bytes);
    }

    /**
     * Appends ".txt" unless the name already ends in "txt", so "memo" reads dataPath/memo.txt; a
     * missing file or read error returns null.
     */
    List<String> loadTextFromDataPath(String aFilename) {
        String filename = aFilename;
        if (!filename.matches(RegexTextFilename)) {
            filename += ".txt";
        }

        File file = new File(dataPath, filename);
        if (!file.isFile()) {
            return null;
        }

        try (FileInputStream fis = new FileInputStream(file)) {
            // Sized from available() and filled by one read, whose byte count is not checked.
            int available = fis.available();
            byte[] buffer = new byte[available];
            //noinspection ResultOfMethodCallIgnored
            fis.read(buffer, 0, available);
            return encodeText(checkNonEncode(buffer));
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Returns lines only when aFilename matches the single entry last stored in the cache,
     * otherwise null.
     */
    List<String> loadTextCache(String aFilename) {
        byte[] bytes = cache.get(aFilename);
        if (bytes == null) {
            return null;
        }
        return encodeText(bytes);
    }

    /**
     * Decodes the bytes as Shift_JIS and splits them into lines without terminators; if decoding
     * throws, the lines read so far are returned, and only null input returns null.
     */
    List<String> encodeText(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        List<String> list = new ArrayList<>();
        try (BufferedReader reader =
                     new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bytes), "SJIS"))) {
            while (true) {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }
                list.add(line);
            }
        } catch (Exception ignored) {
        }
        return list;
    }

    /**
     * Same folder split as loadText, with "img" as the default folder.
     */
    Bitmap loadImage(String aFilename) {
        int separator = aFilename.indexOf('/');
        if (separator == -1) {
            return loadImage(GroupImage, aFilename);
        }
        String fold = aFilename.substring(0, separator);
        String fname = aFilename.substring(separator + 1);
        return loadImage(fold, fname);
    }

    Bitmap loadImage(String fold, String fname) {
        return loadImage(fold, fname, true);
    }

    /**
     * Assets are tried with role 2 and then the pack; a missing or undecodable image returns null
     * and shows a toast, plus an OK dialog when showMessage is true, except for the name
     * "capture", which stays silent.
     */
    Bitmap loadImage(String fold, String fname, boolean showMessage) {
        byte[] bytes = loadBytesFromAssets(fold, fname, 2);

        if (bytes == null) {
            bytes = tPack.read(fold, fname, 2);
        }

        Bitmap bitmap = null;
        if (bytes != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            // ARGB_8888 is tried first; on OutOfMemoryError the GC is requested and decoding is
            // retried at ARGB_4444, which uses half the bytes per pixel, and an error in that
            // retry is not caught.
            try {
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            } catch (OutOfMemoryError ignored) {
                System.gc();
                // possible OutOfMemory, use another config.
                options.inPreferredConfig = Bitmap.Config.ARGB_4444;
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            }
        }

        if (bitmap == null && !"capture".equals(fname)) {
            Toast.makeText(avg, "file not found: " + fold +"/" + fname, Toast.LENGTH_SHORT).show();
            if (showMessage) {
                new AlertDialog.Builder(avg).setMessage("file not found: " + fold + "/" + fname)
                        .setPositiveButton("OK", (dialog, which) -> {
                        }).setCancelable(true).create().show();
            }
        }

        return bitmap;
    }

    /**
     * Splits at the first slash like loadText, with "se" as the default folder.
     */
    String copySound(String filename) {
        int idx = filename.indexOf('/');
        if (idx == -1) {
            return copySound("se", filename);
        }
        String fold = filename.substring(0, idx);
        String fname = filename.substring(idx + 1);
        return copySound(fold, fname);
    }

    /**
     * ".ogg" is appended unless the name already ends in "ogg". Assets are always searched in the
     * "sound" folder whatever fold says, while the pack fallback uses fold. The returned path is
     * that of a file the media player can open.
     */
    String copySound(String fold, String fname) {
        String filename = fname;
        if (!filename.matches(RegexSoundFilename)) {
            filename += ".ogg";
        }

        byte[] bytes = loadBytesFromAssets(GroupSound,filename, 0);
        if (bytes != null) {
            // The copy goes into the internal files directory, where destroy later deletes it; a
            // write error returns null instead of the path.
            File dstFile = new File(localPath, filename);
            try (OutputStream stream = new FileOutputStream(dstFile)) {
                stream.write(bytes,0,bytes.length);
            } catch (Exception ignored) {
                return null;
            }
            return dstFile.getAbsolutePath();
        }

        return tPack.copy(fold, filename, 0);
    }

    /**
     * Only the last path component is used as the raw resource name, so "bgm/title" looks up raw
     * resource "title", while the copy is written to localPath under the full name; an unknown
     * resource or a copy error returns null.
     */
    String copyFilePack2(String filename) {
        File newPath = new File(localPath, filename);
        Resources resources = avg.getResources();

        File file = new File(filename);
        String name = file.getName();
        int resId = resources.getIdentifier(name, "raw", avg.getPackageName());
        if (resId != 0) {
            InputStream inputStream = resources.openRawResource(resId);
            // set once all bytes are written, even if closing the output fails afterwards
            boolean copied = false;
            try (FileOutputStream out = new FileOutputStream(newPath)) {
                byte[] buff = new byte[4096];
                int read;
                while ((read = inputStream.read(buff)) > 0) {
                    out.write(buff, 0, read);
                }
                copied = true;
            } catch (IOException ignored) {
            } finally {
                try {
                    inputStream.close();
                } catch (IOException ignored) {
                }
            }
            return copied ? newPath.getAbsolutePath() : null;
        }
        return null;
    }
    /**
     * XORs only when the stored tag says so: a tag of 0 forces decoding, and -83 is 0x0A XOR 0xA7
     * as a signed byte, so files written in debug mode carry a plain 10 and are left unchanged.
     */
    private void enc(int aCode, byte[] buf) {
        // -83 is the '\n' tag byte after encryption
        if (aCode == 0 || aCode == -83) {
            for (int idx = 0; idx < buf.length; ++idx) {
                buf[idx] = (byte)(buf[idx] ^ EncryptCode);
            }
        }
    }

    /**
     * global.save layout is tag, digest length, MD5 digest of the plain data, then the data; every
     * part except the data is a single byte or the digest. Outside debug mode all four parts are
     * XORed, so the tag becomes -83 and the length 16 is stored as 0xB7.
     */
    void saveGlobalData() {
        try (BufferedOutputStream bufferedOutputStream =
                     new BufferedOutputStream(new FileOutputStream(new File(savePath, GlobalFilename)))) {
            final int LoadStatusByteTag = '\n';

            byte[] tag = { LoadStatusByteTag };
            byte[] data = avg.globaldata.saveBeta();


            // The digest is computed before encoding so that loadGlobalData can check it against
            // the decoded data.
            byte[] digest = MessageDigest.getInstance("MD5").digest(data);
            byte[] digestLength = { (byte) digest.length };
            if (!avg.debugFlag) {
                enc(0, data);
                enc(0, digestLength);
                enc(0, digest);
                enc(0, tag);
            }

            bufferedOutputStream.write(tag);
            bufferedOutputStream.write(digestLength);
            bufferedOutputStream.write(digest);
            bufferedOutputStream.write(data);
        } catch (Exception ignored) {
        }

        try (BufferedOutputStream bufferedOutputStream =
                     new BufferedOutputStream(new FileOutputStream(new File(savePath, KidokuFilename )))) {
            // The read-flag file is XORed in every build, debug or not, and loadGlobalData always
            // decodes it with code 0 to match.
            byte[] buffer = avg.globaldata.flags.saveKidokuFlags();
            enc(0, buffer);
            bufferedOutputStream.write(buffer);
        } catch (Exception ignored) {
        }
    }

    /**
     * A missing global.save counts as success with defaults kept; a file of two bytes or fewer, a
     * read error or a digest mismatch returns false, and kidoku.save is then not read.
     */
    public boolean loadGlobalData() {
        File globalFile = new File(savePath, GlobalFilename );
        if (!globalFile.isFile()) {
            return true;
        }

        boolean success = false;
        try (BufferedInputStream bufferedInputStream =
                     new BufferedInputStream(new FileInputStream(globalFile))) {
            if (bufferedInputStream.available() <= 2) {
                return false;
            }

            byte[] flagByte = new byte[1];
            //noinspection ResultOfMethodCallIgnored
            bufferedInputStream.read(flagByte);

            byte[] digestLength = new byte[1];
            //noinspection ResultOfMethodCallIgnored
            bufferedInputStream.read(digestLength);
            // The first byte is the tag written by saveGlobalData, and it decides whether the
            // length, digest and data are decoded.
            enc(flagByte[0], digestLength);
            int digestSize = digestLength[0];

            // At least one data byte must follow the digest; otherwise success stays false and the
            // method returns false.
            if ( bufferedInputStream.available() > digestSize) {

                byte[] savedDigest = new byte[digestSize];
                //noinspection ResultOfMethodCallIgnored
                bufferedInputStream.read(savedDigest);
                enc(flagByte[0], savedDigest);

                // All remaining bytes are taken as the data, matching saveGlobalData which writes
                // the data last.
                byte[] data = new byte[bufferedInputStream.available()];
                //noinspection ResultOfMethodCallIgnored
                bufferedInputStream.read(data);
                enc(flagByte[0], data);
                byte[] digest = MessageDigest.getInstance("MD5").digest(data);
                boolean isCheckSuccess;
                // Every byte is compared, and a length other than the 16 bytes of an MD5 digest
                // also fails the check, so loadBeta only runs on data that matches its stored
                // digest.
                if (digestSize != digest.length) {
                    isCheckSuccess = false;
                } else {
                    isCheckSuccess = true;
                    for(int i = 0; i < digestSize; i++) {
                        if(savedDigest[i] != digest[i]) {
                            isCheckSuccess = false;
                        }
                    }
                }

                if (isCheckSuccess) {
                    avg.globaldata.loadBeta(avg, data);
                    success = true;
                }
            }
        } catch (Exception ignored) {
            return false;
        }

        if (!success) {
            return false;
        }

        // Read-flag data is read to the end in 4096-byte chunks; a missing or unreadable
        // kidoku.save is ignored and the method still returns true.
        try (BufferedInputStream bufferedInputStream =
                     new BufferedInputStream(new FileInputStream(new File(savePath, KidokuFilename )))) {
            try (ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream()) {

                byte[] buffer = new byte[4096];
                int bytesRead;

                while ((bytesRead = bufferedInputStream.read(buffer, 0, buffer.length)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, bytesRead);
                }

                byte[] buffer2 = byteArrayOutputStream.toByteArray();
                enc(0, buffer2);
                avg.globaldata.flags.loadKidokuFlags(buffer2);
            }
        } catch (Exception ignored) {
        }
        return true;
    }

    /**
     * Slot file layout: tag, three 16-bit little-endian lengths (imeienc, save title, message),
     * the three strings, the tag again, then the local data; for example a 300-byte title is
     * stored as 0x2C, 0x01.
     */
    void saveLocalData(LocalData local, String filename) {
        final int LoadStatusByteTag = '\n';

        try (BufferedOutputStream bufferedOutputStream =
                     new BufferedOutputStream(new FileOutputStream(new File(savePath, filename )))) {
            byte[] data = avg.localdata.saveBeta();

            // ---------------------------------------
            String imeienc = avg.settings.imeienc;
            String saveTitle = avg.localdata.script.getSaveTitle();
            String message = avg.localdata.script.getMessage();
            // When the script has no message, the visible choice captions are used, else the
            // script's saved message, so the slot list still has text to show.
            if (message == null || message.length() == 0) {
                if (avg.tSelect.getVisible()) {
                    message = avg.tSelect.getCaptions();
                } else if (avg.tScript.saveMessage != null) {
                    message = avg.tScript.saveMessage;
                }
            }
            // ---------------------------------------
            byte[] tag = { LoadStatusByteTag };
            byte[] imeiencBytes = { };
            byte[] saveTitleBytes = { };
            byte[] messageBytes = { };

            // Null strings become zero-length fields, and their bytes are skipped when writing.
            if (imeienc != null) {
                imeiencBytes = imeienc.getBytes();
            }
            if (saveTitle != null) {
                saveTitleBytes = saveTitle.getBytes();
            }
            if (message != null) {
                messageBytes = message.getBytes();
            }

            // As in saveGlobalData, debug mode leaves the tag at 10 and everything unencoded, so
            // the loaders skip decoding.
            if (!avg.debugFlag) {
                enc(0, tag);
                enc(0, imeiencBytes);
                enc(0, saveTitleBytes);
                enc(0, messageBytes);
                enc(0, data);
            }

            bufferedOutputStream.write(tag);
            bufferedOutputStream.write(imeiencBytes.length & 0xFF);
            bufferedOutputStream.write((imeiencBytes.length >> 8) & 0xFF);
            bufferedOutputStream.write(saveTitleBytes.length & 0xFF);
            bufferedOutputStream.write((saveTitleBytes.length >> 8) & 0xFF);
            bufferedOutputStream.write(messageBytes.length & 0xFF);
            bufferedOutputStream.write((messageBytes.length >> 8) & 0xFF);
            if (imeiencBytes.length > 0) {
                bufferedOutputStream.write(imeiencBytes);
            }
            if (saveTitleBytes.length > 0) {
                bufferedOutputStream.write(saveTitleBytes);
            }
            if (messageBytes.length > 0) {
                bufferedOutputStream.write(messageBytes);
            }

            // ---------------------------------------
            bufferedOutputStream.write(tag);
            bufferedOutputStream.write(data);
        } catch (Exception ignored) {
        }
    }

    /**
     * Skips the three strings plus one byte for the second tag, so with lengths 4, 10 and 20 it
     * skips 35 bytes before reading the data; any exception returns false.
     */
    boolean loadLocalData(LocalData local, String filename) {
        try (BufferedInputStream bufferedInputStream =
                     new BufferedInputStream(new FileInputStream(new File(savePath, filename )))) {
            byte[] tag = new byte[1];
            //noinspection ResultOfMethodCallIgnored
            bufferedInputStream.read(tag);        // cipher tag

            byte[] sizes = new byte[ 2 + 2 + 2 ];
            //noinspection ResultOfMethodCallIgnored
            bufferedInputStream.read(sizes);
            int imeiencSize = (sizes[0] & 0xFF) | ((sizes[1] & 0xFF) << 8);
            int saveTitleSize = (sizes[2] & 0xFF) | ((sizes[3] & 0xFF) << 8);
            int messageSize = (sizes[4] & 0xFF) | ((sizes[5] & 0xFF) << 8);
            byte[] skipped = new byte[imeiencSize+saveTitleSize+messageSize+1];
            //noinspection ResultOfMethodCallIgnored
            bufferedInputStream.read(skipped);       // skip

            byte[] data = new byte[bufferedInputStream.available()];
            //noinspection ResultOfMethodCallIgnored
            bufferedInputStream.read(data);
            enc(tag[0], data);

            local.loadBeta(data);
        } catch (Exception ignored) {
            return false;
        }
        return true;
    }

    /**
     * Reads only the header strings for a save list; a field of length zero stays null, and on any
     * error the result is {"error", null, null}.
     */
    public String[] loadLocalDataStrings(String filename) {
        // [0] imeienc [1] save title [2] message
        String[] results = new String[3];
        try (BufferedInputStream bufferedInputStream =
                     new BufferedInputStream(new FileInputStream(new File(savePath, filename)))) {
            byte[] tag = new byte[1];
            //noinspection ResultOfMethodCallIgnored
            bufferedInputStream.read(tag);        // cipher tag

            byte[] sizes = new byte[ 2 + 2 + 2 ];
            //noinspection ResultOfMethodCallIgnored
            bufferedInputStream.read(sizes);
            int imeiencSize = (sizes[0] & 0xFF) | ((sizes[1] & 0xFF) << 8); // imeienc
            int saveTitleSize = (sizes[2] & 0xFF) | ((sizes[3] & 0xFF) << 8); // save title
            int messageSize = (sizes[4] & 0xFF) | ((sizes[5] & 0xFF) << 8); // message

            if (imeiencSize > 0) {
                byte[] data = new byte[imeiencSize];
                //noinspection ResultOfMethodCallIgnored
                bufferedInputStream.read(data);
                enc(tag[0], data);
                results[0] = new String(data);
            }

            if (saveTitleSize > 0) {
                byte[] data = new byte[saveTitleSize];
                //noinspection ResultOfMethodCallIgnored
                bufferedInputStream.read(data);
                enc(tag[0], data);
                results[1] = new String(data);
            }

            if (messageSize > 0) {
                byte[] data = new byte[messageSize];
                //noinspection ResultOfMethodCallIgnored
                bufferedInputStream.read(data);
                enc(tag[0], data);
                results[2] = new String(data);
            }
        } catch (Exception ignored) {
            results[0] = "error";
            results[1] = null;
            results[2] = null;
        }
        return results;
    }

    boolean isExistsDataPath(String filename) {
        return new File(dataPath, filename).exists();
    }

    /**
     * Returns the whole save-directory file sized from available(), or null when it cannot be
     * opened or read.
     */
    byte[] getStorageSavePath(String filename) {
        try (FileInputStream fis = new FileInputStream(new File(savePath, filename))) {
            int available = fis.available();
            byte[] buffer = new byte[available];
            //noinspection ResultOfMethodCallIgnored
            fis.read(buffer,0,available);
            return buffer;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Updates the one-entry cache before writing, so getCache and loadTextCache return these bytes
     * even if the file write fails.
     */
    void putStorage(String filename, byte[] aBytes) {
        cache.put(filename, aBytes);
        File file = new File(dataPath, filename);
        try (FileOutputStream stream = new FileOutputStream(file)) {
            stream.write(aBytes);
        } catch (IOException ignored) {
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 86 into the data directory; errors are ignored.
     */
    void putStorageJpegDataPath(String filename, Bitmap bitmap) {
        try (FileOutputStream fos = new FileOutputStream(new File(dataPath, filename))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 86, fos);    // JPEG quality
        } catch (Exception ignored) {
        }
    }

    /**
     * Same JPEG writing as putStorageJpegDataPath, but into the save directory.
     */
    void putStorageJpegSagePath(String filename, Bitmap bitmap) {
        try (FileOutputStream fos = new FileOutputStream(new File(savePath, filename))) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 86, fos);    // JPEG quality
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the file's last-modified time as "yyyy/MM/dd HH:mm", or null when the file does not
     * exist.
     */
    String getTimeStampSavePath(String filename) {
        File f = new File(savePath, filename);
        if (f.exists()) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.JAPANESE);
            return dateFormat.format(new Date(f.lastModified()));
        }
        return null;
    }

    void rmDataFile(String filename) {
        File file = new File(dataPath, filename );
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    /**
     * Only the last name component is used, under the internal files directory; File.delete
     * removes a directory only when it is empty.
     */
    void rmDataFolder(String foldname) {
        File file = new File(avg.getFilesDir().getPath(),new File(foldname).getName());
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    void rmSaveFile(String filename) {
        File file = new File(savePath, filename);
        if (file.exists()) {
            //noinspection ResultOfMethodCallIgnored
            file.delete();
        }
    }

    void rmSaveDir() {
        rm2(savePath);
    }

    /**
     * Deletes depth-first, removing each directory's children before the directory itself so that
     * the final delete can succeed.
     */
    private void rm2(File f) {
        if (!f.exists()) {
            return;
        }

        if (f.isFile()) {
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        } else if (f.isDirectory()) {
            for (File subdir : f.listFiles()) {
                rm2(subdir);
            }
            //noinspection ResultOfMethodCallIgnored
            f.delete();
        }
    }

    void putCache(String filename, byte[] buf) {
        cache.put(filename, buf);
    }

    byte[] getCache(String aFilename) {
        return cache.get(aFilename);
    }

    /**
     * Holds one filename and its bytes; each put replaces the previous entry, and get returns data
     * only for an exact filename match.
     */
    private class StorageCache {
        public String filename;
        public byte[] data;

        public byte[] get(String aFilename) {
            if (filename != null && filename.equals(aFilename)) {
                return data;
            }
            return null;
        }

        public void put(String aFilename, byte[] buf) {
            filename = aFilename;
            data = buf;
        }
    }

    /**
     * Directory used by loadTextFromDataPath, putStorage and the dataPath JPEG and delete helpers.
     */
    File getDataPath() {
        return dataPath;
    }
}
