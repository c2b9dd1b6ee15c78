/*
 * Scrolls the lines of a text file upward across the screen over a given time, measured by the
 * uptime clock. start loads the lines, resets the scroll and switches the phase to PStaffRollTick.
 * tick, called each frame, derives the scroll distance from elapsed time and then waits once the
 * time is up. It returns to PScriptStart on a long press at any point, or during the wait on
 * DPAD_CENTER or 15 seconds after the end. render draws the visible lines only while scrolling or
 * waiting.
 */
package jp.garrerix.tsuriotsu;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.util.List;

public class TStaffRoll {
	private Context context;
	private List<String> list; 
	private final int modeHide = 0;
	private final int modeTick = 1;
	private final int modeWait = 2;
	private int mode;
	/**
	 * Total scroll distance in pixels, lines × pitch; 50 lines give 1500.
	 */
	private int countMax;
	private int count;
	private long startTime,endTime;
	private int pitch = 30,fontPitch = 24,fontColor = Color.WHITE,shadowColor = Color.BLACK,bgColor = Color.BLACK,fontSize = 20;

	public TStaffRoll(Context context) {
		this.context = context;
		mode = modeHide;
	}

	/**
	 * time is the scroll duration in milliseconds. If the file cannot be loaded, the script tick
	 * is resumed and the mode stays unchanged. A first line matching ";non encode" is a marker and
	 * is dropped.
	 */
	public void start(int fontColor,int shadowColor,int time,String filename) {
		list = ((Avg)context).tStorageBeta.loadText(filename); // テキストファイルをリストに保持
		if ( list == null ) {
			((Avg)context).setInitScriptTick();
			return;
		} else if ( list.get(0).matches(";non encode.*") )
			list.remove(0);
		((Avg)context).tKey.clear();
		((Avg)context).tKey.clearKeyCode();
		count = 0;
		countMax = list.size()*pitch;
		mode = modeTick;
		startTime = SystemClock.uptimeMillis(); 
		endTime = startTime + time;
		this.fontColor = fontColor;
		this.shadowColor = shadowColor;
		((Avg)context).setPhase(TStatus.PStaffRollTick);
	}

	public void tick(TKey tkey) {
		if (mode != modeHide) {
			long time = SystemClock.uptimeMillis();
			// The wait after scrolling lasts 15 seconds, then control returns to the script on its
			// own.
			if (mode == modeWait && time >= endTime + 15*1000) {
				tkey.clear();
				tkey.clearKeyCode();
				mode = modeHide;
				((Avg)context).setPhase(TStatus.PScriptStart);
			}

			// A long press skips the roll in either mode.
			if (tkey.getStatus() == TKey.S_LongPress) {
				tkey.clear();
				tkey.clearKeyCode();
				mode = modeHide;
				((Avg)context).setPhase(TStatus.PScriptStart);
			} else if (mode == modeTick) {
				// Scroll grows linearly with elapsed time. countMax 1500 over 60000 ms with 30000
				// ms elapsed gives count 750.
				count = Math.round(countMax * (time - startTime) / (endTime - startTime));
				if (time >= endTime) mode = modeWait;
				((Avg)context).tCanvasDelta.invalidate();
			} else {
				if (tkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
					tkey.clear();
					tkey.clearKeyCode();
					mode = modeHide;
					((Avg)context).setPhase(TStatus.PScriptStart);
				}
			}
		}
	}

	public boolean render(Canvas canvas) {
		if (mode != modeTick && mode != modeWait) return false;
        	Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
       	 	textPaint.setTextSize(fontSize);
        	textPaint.setColor(fontColor);
        	textPaint.setTypeface(((Avg)context).typeface);
       	 	textPaint.setAntiAlias(true);

        	Paint textPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
       	 	textPaint2.setTextSize(fontSize);
        	textPaint2.setColor(shadowColor);
       	 	textPaint2.setAntiAlias(true);
       	 	textPaint2.setStrokeWidth(3);
        	textPaint2.setAlpha(255);
        	textPaint2.setTypeface(((Avg)context).typeface);
        	textPaint2.setStyle(Paint.Style.STROKE);

		for(int i=0;i<list.size();i++){
			// Line i starts at the bottom edge and rises as count grows. With canvasHeight 480,
			// count 750 and i 10, y = 480 - 750 + 300 = 30.
			int y = ((Avg)context).tScreenStatus.canvasHeight - count + pitch*i;
			// Lines more than fontPitch above the top are skipped; later lines sit lower, so the
			// first line past the bottom margin ends the loop.
			if (y < -fontPitch) continue;
			if (y >= ((Avg)context).tScreenStatus.canvasHeight + fontPitch) break;
			String text = list.get(i);
			int x = ( ((Avg)context).tScreenStatus.canvasWidth - (int)textPaint.measureText(text) ) / 2;
			// A transparent shadow colour skips the outline pass.
			if (shadowColor != Color.TRANSPARENT) canvas.drawText(text, 0, text.length(), x, y, textPaint2);
			canvas.drawText(text, 0, text.length(), x, y, textPaint);
		}
		return true;
	}

	/**
	 * Stops drawing and ticking without changing the phase.
	 */
	public void hide() {
		mode = modeHide;
	}

	public void destroy() {}
}
