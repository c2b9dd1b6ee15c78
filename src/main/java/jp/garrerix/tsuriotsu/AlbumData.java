/*
 * Reads the listalbum text through avg.tStorageBeta.loadText and keeps one cell per "data:" line.
 * Each cell holds a thumbnail name and its CG names. The getters look cells up by position. The
 * global index numbers every CG in reading order across all cells, so the order of lines in the
 * list fixes each CG's flat number.
 */
package jp.garrerix.tsuriotsu;

import java.util.ArrayList;
import java.util.List;

/**
 * CGモードの一覧 (text/listalbum)
 * 1行1セル「data:サムネイル,CG,CG,...」、CGの順にアルバムフラグを割り当てる
 */
public class AlbumData {
    private final List<String> thumbs = new ArrayList<>();
    private final List<String[]> items = new ArrayList<>();

    AlbumData(Avg avg) {
        List<String> list = avg.tStorageBeta.loadText("listalbum");
        for (String s : list) {
            // Empty lines and lines starting with ';' are skipped, and any line whose prefix
            // before ':' is not "data" is ignored.
            if (s.isEmpty() || s.charAt(0) == ';') {                            //コメント？
                continue;
            }
            int n = s.indexOf(':');
            if (n != -1 && "data".equals(s.substring(0, n))) {
                // For example, "data:t1,a,b" gives thumbnail "t1" and CGs {"a","b"}, while "data:"
                // gives thumbnail "" with no CGs.
                String[] param = s.substring(n + 1).trim().split(",");
                thumbs.add(param[0]);
                String[] cg = new String[param.length - 1];
                System.arraycopy(param, 1, cg, 0, cg.length);
                items.add(cg);
            }
        }
    }

    public int getAlbumItemCount() {
        return items.size();
    }

    /**
     * Despite its name, this returns the number of CGs in the cell.
     */
    public int getAlbumItemIndex(int cell) {
        return items.get(cell).length;
    }

    public String getThumFileName(int cell) {
        return thumbs.get(cell).isEmpty() ? null : thumbs.get(cell);
    }

    public String getAlbumFileName(int cell, int n) {
        return items.get(cell)[n];
    }

    /**
     * Adds the CG counts of all earlier cells; with cells of 2 and 3 CGs, cell 2 with n=1 gives
     * 2+3+1=6.
     */
    public int getAlbumGlobalIndex(int cell, int n) {
        int index = n;
        for (int i = 0; i < cell; i++) {
            index += items.get(i).length;
        }
        return index;
    }

    /**
     * Scans in the same order and returns the first match if a name repeats, or -1 if it is
     * absent.
     */
    public int getAlbumGlobalIndex(String name) {
        int index = 0;
        for (String[] cg : items) {
            for (String s : cg) {
                if (s.equals(name)) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }
}
