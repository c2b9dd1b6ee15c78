/*
 * Reads optional key=value debug settings, one per line, from a file in the app's external files
 * directory when constructed, filling these fields and possibly setting the passed object's debug
 * flag. A missing file throws an IOException, which is caught, so the defaults stay in place.
 */
package jp.garrerix.tsuriotsu;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

class TDebugConfig {

    private static final String DebugConfigFilename = "_config";
    boolean downloadDisabled = false;
    String url_res = null;
    String url_auth = null;
    /**
     * Stays null unless a cid line is read.
     */
    Set<Integer> cid = null;
    boolean initskip = false;
    int menuHeight = 0;

    TDebugConfig(Avg avg){
        File file;
        file = new File(avg.getExternalFilesDir(null), DebugConfigFilename);
        try {
            BufferedReader br = new BufferedReader(new FileReader(file));
            try {
                String line;
                String[] buf;
                while((line = br.readLine()) != null) {
                    //*** for Debug ***
                    System.out.println(line);
                    //*** for Debug ***
                    buf = line.split("=");
                    // Only lines with exactly one '=' are used. Because split drops trailing empty
                    // strings, "url_res=" gives length 1 and is skipped, and "a=b=c" gives length
                    // 3.
                    if(buf.length == 2) {
                        // This can only turn the flag on; any other value leaves it unchanged.
                        if("debug".equals(buf[0]) && "true".equals(buf[1])){
                            avg.debugFlag = true;
                        }else if("url_res".equals(buf[0])){
                            url_res = buf[1];
                        }else if("url_auth".equals(buf[0])){
                            url_auth = buf[1];
                        }else if("downloaddisabled".equals(buf[0])){
                            downloadDisabled = "true".equals(buf[1]);
                        }else if("cid".equals(buf[0])){
                            // For example, cid=3,7 adds 3 and 7. Later cid lines add to the same
                            // set.
                            String[] ids = buf[1].split(",");
                            for(String id : ids){
                                if(cid == null){
                                    cid = new HashSet<>();
                                }
                                cid.add(Integer.parseInt(id));
                            }
                        }else if("initskip".equals(buf[0])){
                            initskip = "true".equals(buf[1]);
                        }else if("menuheight".equals(buf[0])){
                            menuHeight = Integer.parseInt(buf[1]);
                        }
                    }
                }
            } finally {
                // Closing in finally releases the reader even when a read or parse throws.
                br.close();
            }
        }catch(IOException e){
            //Nop
        }
    }
}
