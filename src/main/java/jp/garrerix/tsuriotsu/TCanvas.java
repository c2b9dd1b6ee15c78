/*
 * Provides shared screen and display helpers for the game: font selection, bitmap scaling, a
 * pixel-density guess from the canvas height, and translation of Android screen-layout bits into
 * this class's own flag values. The font returned by getFontFamily depends on the static kindle
 * flag. That flag stays false until adjustKindle has run, so adjustKindle must be called first for
 * the font choice to reflect the device. getPixelDensity reads the height of the canvas owned by
 * the Avg found through the given context, so that canvas must already exist.
 */
package jp.garrerix.tsuriotsu;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;

public class TCanvas {

    // 画面に関する定数
    public static final float UI_SIZE_STATUSBAR = 24.0f;
    public static final float UI_SIZE_NAVIGATIONBAR = 48.0f;
    public static final float UI_SIZE_LEGACY_TABLET_STATUSBAR = 25.0f;
    public static final float UI_SIZE_LEGACY_TABLET_NAVIGATIONBAR = 48.0f;
    public static final float UI_SIZE_LEGACY_HANDHELD_STATUSBAR = 25.0f;
    public static final float UI_SIZE_LEGACY_HANDHELD_NAVIGATIONBAR = 42.0f;
    /**
     * getFontFamily returns gpFontFamily on devices not detected as Kindle and amFontFamily on
     * detected Kindle devices.
     */
    public static final Typeface gpFontFamily = Typeface.MONOSPACE;
    public static final Typeface amFontFamily = Typeface.DEFAULT;

    // getFontStyle の戻り値
    public static final int FontStyle = 0;

    // ワイプの種類
    public static final int WipeNone = 0;
    public static final int WipeFlash = 1;
    public static final int WipeFade = 2;
    public static final int WipeFadeInMessage = 3;
    public static final int WipeFadeOutMessage = 4;
    public static final int WipeHTBlind = 5;
    public static final int WipeHBBlind = 6;
    public static final int WipeVLBlind = 7;
    public static final int WipeVRBlind = 8;
    public static final int WipeTtoB = 9;
    public static final int WipeBtoT = 10;
    public static final int WipeLtoR = 11;
    public static final int WipeRtoL = 12;
    public static final int WipeHin = 13;
    public static final int WipeHout = 14;
    public static final int WipeVin = 15;
    public static final int WipeVout = 16;
    public static final int WipeHShutter = 17;
    public static final int WipeVShutter = 18;
    public static final int WipeBoxin = 19;
    public static final int WipeBoxout = 20;
    public static final int WipeRRotate = 21;
    public static final int WipeLRotate = 22;
    public static final int WipeScrollUp = 23;
    public static final int WipeScrollDown = 24;
    public static final int WipeScrollLeft = 25;
    public static final int WipeScrollRight = 26;
    public static final int WipeMaskStep = 27;
    public static final int WipeMask = 28;
    public static final int WipeShake = 29;
    public static final int WipeShakeV = 30;
    public static final int WipeShakeH = 31;
    /**
     * WipeScrollPitch shares the value 1 with WipeFlash, so the two cannot be told apart by value
     * alone.
     */
    public static final int WipeScrollPitch = 1;

    // シェイクの対象
    public static final int ShakeAll = 0;
    public static final int ShakeBg = 1;
    public static final int ShakeMessage = 2;

    public static final int ModeOff = 0;
    public static final int ModeSkip = 1;
    public static final int ModeAuto = 2;

    /**
     * isPhablet treats 480 as exclusive and isTablet treats 600 as inclusive, so a width of
     * exactly 480 counts as neither.
     */
    public static final int HANDHELD_SMALLEST_SCREENWIDTH_DP = 480;
    public static final int TABLET_SMALLEST_SCREENWIDTH_DP = 600;

    /**
     * The layout, long and round flags are distinct powers of two, so the results of
     * getScreenLayout, getScreenLong and getScreenLayoutRound can be OR-ed into one value without
     * clashing; 0 means the category was not recognised.
     */
    public static final int SCREENLAYOUT_SMALL = 1;
    public static final int SCREENLAYOUT_NORMAL = 2;
    public static final int SCREENLAYOUT_LARGE = 4;
    public static final int SCREENLAYOUT_XLARGE = 8;
    public static final int SCREENLAYOUT_LONG_YES = 16;
    public static final int SCREENLAYOUT_LONG_NO = 32;
    public static final int SCREENLAYOUT_ROUND_YES = 64;
    public static final int SCREENLAYOUT_ROUND_NO = 128;
    /**
     * Starts false and changes only when adjustKindle runs.
     */
    public static boolean kindle = false;

    /**
     * Only an "Amazon" manufacturer on an API level below 22 leaves the flag true, because any
     * device at API 22 or higher is forced back to false; the new value is both stored and
     * returned.
     */
    public static boolean adjustKindle(){
        kindle = "Amazon".equals(Build.MANUFACTURER);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1){ // >= 22
            kindle = false;
        }
        return kindle;
    }

    /**
     * Kindleの場合は DEFAULT、それ以外は MONOSPACE のフォントを返す
     */
    public static final Typeface getFontFamily(){
        return (isKindle()) ? amFontFamily : gpFontFamily;
    }

    /**
     * Always returns 0, which is the value of Typeface.NORMAL.
     */
    public static final int getFontStyle(){
        return FontStyle;
    }

    /**
     * 指定サイズのBitmapに指定の倍率をかけたサイズのBitmapを返す
     * @param src 従来のBitmap
     * @param pixel_scale 拡大縮小率
     * @return 指定サイズのBitmap（失敗時は null）
     */
    public static Bitmap scalingBitmap(Bitmap src, float pixel_scale){
        // Returns the same instance when src is null or no scaling is needed, so callers must not
        // recycle src on the assumption that a copy came back.
        if((src == null) || (pixel_scale == 1.0f)){
            return src;
        }
        Bitmap bmp = null;
        int src_w = src.getWidth();
        int src_h = src.getHeight();
        // The sizes are truncated, so 101 px at scale 1.5 gives 151, not 152; a scale that yields
        // 0 or a negative size makes createScaledBitmap throw, and the result is then null.
        int dest_w = (int)(src_w * pixel_scale);
        int dest_h = (int)(src_h * pixel_scale);
        try{
            bmp = Bitmap.createScaledBitmap(src, dest_w, dest_h, true);
        }catch (Exception e){
            bmp = null;
        }
        return bmp;
    }

    /**
     * Buckets by height: below 480 gives 1.0, 640 to 1079 gives 2.0, 1080 to 1439 gives 3.0, and
     * 1440 or more gives 4.0. The gap from 480 to 639 falls through to 1.5, so a height of 600
     * gives 1.5.
     */
    public static float getPixelDensity(Context context){
        int height = Avg.avg(context).tCanvasDelta.getHeight();
        if( height < 480 ){
            return 1.0f;
        }else if( (height >= 640) && (height < 1080) ){
            return 2.0f;
        }else if( (height >= 1080) && (height < 1440) ){
            return 3.0f;
        }else if( height >= 1440 ){
            return 4.0f;
        }
        return 1.5f;
    }

    public static boolean isKindle(){
        return kindle;
    }

    public static boolean isPhablet(int smallestScreenWidthDp){
        return (smallestScreenWidthDp > HANDHELD_SMALLEST_SCREENWIDTH_DP) &&
                (smallestScreenWidthDp < TABLET_SMALLEST_SCREENWIDTH_DP);
    }

    public static boolean isTablet(int smallestScreenWidthDp){
        return (smallestScreenWidthDp >= TABLET_SMALLEST_SCREENWIDTH_DP);
    }

    /**
     * Masks out only the size bits; an undefined size, or any size other than these four, returns
     * 0.
     */
    public static int getScreenLayout(int screenLayout){
        if( (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_NORMAL ){
            // SCREENLAYOUT_NORMAL
            return SCREENLAYOUT_NORMAL;
        }else if( (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_SMALL ){
            // SCREENLAYOUT_SMALL
            return SCREENLAYOUT_SMALL;
        }else if( (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ){
            // SCREENLAYOUT_LARGE
            return SCREENLAYOUT_LARGE;
        }else if( (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE ){
            // SCREENLAYOUT_XLARGE
            return SCREENLAYOUT_XLARGE;
        }
        return 0x00000000;
    }

    public static int getScreenLayoutRound(int screenLayout){
        // The round bits are read only on API 23 or higher; older devices always get 0.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if((screenLayout & Configuration.SCREENLAYOUT_ROUND_MASK) == Configuration.SCREENLAYOUT_ROUND_YES) {
                // SCREENLAYOUT_ROUND_YES
                return SCREENLAYOUT_ROUND_YES;
            }else if((screenLayout & Configuration.SCREENLAYOUT_ROUND_MASK) == Configuration.SCREENLAYOUT_ROUND_NO) {
                // SCREENLAYOUT_ROUND_NO
                return SCREENLAYOUT_ROUND_NO;
            }
        }
        return 0x00000000;
    }

    /**
     * Yields 0 when the long bits are undefined.
     */
    public static int getScreenLong(int screenLayout){
        if( (screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) == Configuration.SCREENLAYOUT_LONG_YES ){
            // SCREENLAYOUT_LONG_YES
            return SCREENLAYOUT_LONG_YES;
        }else if( (screenLayout & Configuration.SCREENLAYOUT_LONG_MASK) == Configuration.SCREENLAYOUT_LONG_NO ){
            // SCREENLAYOUT_LONG_NO
            return SCREENLAYOUT_LONG_NO;
        }
        return 0x00000000;
    }

}
