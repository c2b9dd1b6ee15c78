/*
 * Waits for the player to tap an image and uses the colour of the tapped pixel to tell the script
 * which region was chosen. setBitmap loads the hidden map image, and start clears pending input
 * and switches Avg into the clickable-map phase. Each tick then reads a tap, stores the pixel's
 * RGB in local flag 0 and hands control back to the script phase. setBitmap must precede tick,
 * because tick reads the bitmap's size.
 */
package jp.garrerix.tsuriotsu;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Locale;

class TClickableMap {

    private Avg avg;
    private String bitmapname;
    private Bitmap bitmap;

    TClickableMap(Context context){
        // The context must be the Avg activity itself, otherwise this cast throws.
        avg = (Avg)context;
    }

    void setBitmap(String filename){
        // The previous image is recycled before being replaced, so bitmaps from earlier calls must
        // not be used elsewhere.
        if(bitmap != null){
            bitmap.recycle();
            bitmap = null;
        }
        bitmapname = filename;
        bitmap = avg.tStorageBeta.loadImage(bitmapname);
    }

    void start(){
        // Clearing the key state keeps a tap made before the map appeared from being taken as the
        // choice.
        avg.tKey.clear();
        avg.tKey.clearKeyCode();
        avg.setPhase(TStatus.PClickableMapTick);
        if(avg.debugFlag){
            // デバッグ時はクリック判定用の画像をレイヤとして表示する
            avg.tCanvasDelta.setLayer("_clickablemap_debug_", bitmapname, 0, 0, 1.0f, 1.0f, 0, 128, 31, false);
        }
    }

    void tick(TKey key){
        TPoint point;
        if((point = keyAction(key)) != null){
            // A tap outside the image has already been consumed by keyAction, and the phase is
            // left unchanged, so play keeps waiting for another tap.
            if(
                (point.x >= 0) && (point.x < bitmap.getWidth()) &&
                (point.y >= 0) && (point.y < bitmap.getHeight())
            ){
                // クリック位置の色(RGB)をローカルフラグ0に格納する
                int color = (bitmap.getPixel(point.x, point.y) & 0x00ffffff);
                avg.localdata.flags.setLocalFlag(0, color);
                avg.setPhase(TStatus.PScriptTick);
                if(avg.debugFlag){
                    avg.tCanvasDelta.deleteLayer("_clickablemap_debug_");
                }
                LogUtil.log(String.format(Locale.US, "point %d,%d,%06x", point.x, point.y, color));
            }
        }
    }

    /**
     * Only single, double and long taps count, and the key is cleared so each tap is read once;
     * any other status returns null and leaves the key untouched.
     */
    private TPoint keyAction(TKey key){
        int status = key.getStatus();
        if(( status == TKey.S_SingleTap ) || ( status == TKey.S_DoubleTap ) || ( status == TKey.S_LongTap )){
            TPoint point = key.getUpPoint();
            key.clear();
            key.clearKeyCode();
            return point;
        }
        return null;
    }
}
