/*
 * Builds candidate file names by appending extensions chosen by a mode, then picks the first
 * candidate found in a given set. Each instance keeps a cursor, so each getNext call advances
 * through its mode's candidates and returns null once they run out. getFilename drives that loop,
 * and no shown code resets the cursor, so an instance serves one search.
 */
package jp.garrerix.tsuriotsu;

import java.util.Set;

//ベータ版からの配置対応のための拡張子自動判別
public class TStorageBetaExt {

    /**
     * Modes pick the candidate list: none uses the bare name, text tries .src then .txt, image
     * tries .png then .jpg, and sound tries only .ogg.
     */
    static final int ModeNone = 0;
    static final int ModeText = 1;
    static final int ModeImage = 2;
    static final int ModeSound = 3;

    static final String ExtScript = ".src";
    static final String ExtText = ".txt";
    static final String ExtPng = ".png";
    static final String ExtJpg = ".jpg";
    static final String ExtOgg = ".ogg";

    private String filename;
    private int mode;
    private int index;

    TStorageBetaExt(String filename, int mode) {
        this.filename = filename;
        this.mode = mode;
        index = 0;
    }

    //get filename
    String getNext() {

        String s = null;

        switch (mode) {
            case ModeText:
                switch (index) {
                    case 0:
                        s = filename + ExtScript;
                        break;
                    case 1:
                        s = filename + ExtText;
                        break;
                }
                break;
            case ModeImage:
                switch (index) {
                    case 0:
                        s = filename + ExtPng;
                        break;
                    case 1:
                        s = filename + ExtJpg;
                        break;
                }
                break;
            case ModeSound:
                switch (index) {
                    case 0:
                        s = filename + ExtOgg;
                        break;
                }
                break;
            case ModeNone:
                switch (index) {
                    case 0:
                        s = filename;
                        break;
                }
                break;
        }

        // Index grows even past the end, so later calls keep returning null; an unknown mode gives
        // null at once.
        ++index;
        return s;
    }

    //セットに含まれるファイル名を候補から取得
    String getFilename(Set<String> filenames) {

        String s;

        // Example: name "a" in image mode with set {"a.jpg"} tries "a.png", misses, then returns
        // "a.jpg". If nothing matches, null from getNext ends the loop.
        while (true) {
            s = getNext();
            if (s != null) {
                if (filenames.contains(s)) {
                    break;
                }
            } else {
                s = null;
                break;
            }
        }

        return s;
    }
}
