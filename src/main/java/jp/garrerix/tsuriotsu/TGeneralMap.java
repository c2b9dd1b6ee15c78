/*
 * A tappable image menu with up to 30 slots, each showing a bitmap split into three equal vertical
 * bands (normal, focused, disabled), with optional alpha-based hit testing. The caller configures
 * background, sound effect and items, then calls start, which sets the Avg phase to
 * PGeneralMapTick, applies the background and a fade wipe, and shows the map. Each tick passes the
 * touch state to keyAction. Once an item is picked, its index goes into result, the map hides and
 * clears, and the phase becomes PGeneralMapEnd. end then writes result to local flag 0 and calls
 * setInitScriptTick.
 */
package jp.garrerix.tsuriotsu;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class TGeneralMap {
	/**
	 * Sizes the three parallel slot arrays. Every index passed to the setters must be 0–29, or the
	 * array access throws.
	 */
	private static final int ItemCount = 30; // アイテム数

	private Context context; // 親
	private Item[] items; // アイテム
	/**
	 * Kept apart from Item.disabled so a slot can be disabled before its item exists. setItem
	 * copies the flag in.
	 */
	private boolean[] disabled; // 無効かどうか
	private String[] message; // メッセージ
	private boolean visible; // 表示されているかどうか
	private String bgname; // 背景のファイル名
	private String sename; // SEのファイル名
	private int wx, wy; // ウィンドウ設定X,Y
	private int wc; // ウィンドウ設定値
	/**
	 * Picks with an index at or above this value switch the background layer to "black" before the
	 * closing fade.
	 */
	private int blackOutIndex; // 暗転開始の指定
	private int result; // リザルト

	public TGeneralMap(Context context) {
		this.context = context;
		items = new Item[ItemCount];
		disabled = new boolean[ItemCount];
		message = new String[ItemCount];
		visible = false;
	}

	// 初期化
	public void initialize() {
		for (int i = 0; i < items.length; i++) {
			items[i] = null;
			disabled[i] = false;
			message[i] = null;
		}
		bgname = null;
		sename = null;
	}

	// 隠す
	public void hide() {
		visible = false;
		// Clearing every slot means items, background and sound effect must be set again before
		// the next start.
		initialize();
	}

	// 開始
	public void start(int wipe, int blackOutIndex) {
		this.blackOutIndex = blackOutIndex;
		((Avg)context).setPhase(TStatus.PGeneralMapTick);
		((Avg)context).setSkipFlag(false);
		((Avg)context).setAutoFlag(false);
		if (bgname != null) {
			((Avg)context).tCanvasDelta.setLayer("bg", bgname, 0, 0, 1.0f, 0, 255, 0);
		}
		((Avg)context).tCanvasDelta.setWipe("fade", wipe);
		// show comes before invalidate so the first redraw already includes the items.
		show();
		((Avg)context).tCanvasDelta.invalidate();
	}

	// 終了
	public void end() {
		((Avg)context).localdata.flags.setLocalFlag(0, result);
		((Avg)context).setInitScriptTick();
	}

	// アイテムの設定
	public void setItem(int index, String filename, int x, int y, String message) {
		if (items[index] != null) {
			items[index] = null;
		}
		// Each call loads the image again through tStorageBeta and replaces any item already in
		// the slot.
		items[index] = new Item(((Avg)context).tStorageBeta.loadImage(filename), x, y);
		items[index].disabled = disabled[index];
		this.message[index] = message;
	}

	// アイテムの無効化
	public void setDisabled(int index) {
		disabled[index] = true;
		if (items[index] != null) {
			items[index].disabled = true;
		}
	}

	// アイテムの有効化
	public void setEnabled(int index) {
		disabled[index] = false;
		if (items[index] != null) {
			items[index].disabled = false;
		}
	}

	// 透過判定の設定
	public void setTrans(int index, int mode) {
		if (items[index] != null) {
			items[index].setTransMode(mode);
		}
	}

	// 毎フレームの更新
	public void tick(TKey key) {
		// keyAction returns a slot index only when a tap ends on a focused item, and -1 otherwise.
		if ((result = keyAction(key)) >= 0) {
			if (result >= blackOutIndex) {
				if (bgname != null) {
					((Avg)context).tCanvasDelta.setLayer("bg", "black", 0,
							0, 1.0f, 0, 255, 0);
				}
				((Avg)context).tCanvasDelta.setWipe("fade", 500);
			}
			// hide drops all items before the phase change, leaving result as the only trace of
			// the pick.
			hide();
			((Avg)context).setPhase(TStatus.PGeneralMapEnd);
		}
	}

	// キーアクション
	private int keyAction(TKey key) {
		// Down focuses the first enabled item under the press. The tap kinds pick the focused
		// item. Moves focus only the item containing both the press and the current point. A fling
		// over an item consumes the key.
		int keyStatus = key.getStatus();

		// 押下位置のアイテムにフォーカス
		if (keyStatus == TKey.S_Down) {
			TPoint p = key.getDownPoint();
			for (int i = 0; i < items.length; i++) {
				if (!disabled[i] && p != null && items[i] != null
						&& items[i].checkPos(p.x, p.y)) {
					items[i].setFocused(true);
					break;
				}
			}
			return -1;
		}

		// フォーカス中のアイテムを選択
		if (keyStatus == TKey.S_SingleTap || keyStatus == TKey.S_DoubleTap || keyStatus == TKey.S_LongTap) {
			// If several items are focused, the highest index wins, and focus is cleared on every
			// enabled item.
			int selected = -1;
			for (int i = 0; i < items.length; i++) {
				if (!disabled[i] && items[i] != null) {
					if (items[i].getFocused()) {
						if (sename != null) {
							((Avg)context).tmediaplayer.play(TMediaPlayer.TrackSE0, "se/" + sename, false, 1);
						}
						selected = i;
					}
					items[i].setFocused(false);
				}
			}
			// The key is consumed even when no item was focused.
			key.clear();
			key.clearKeyCode();
			return selected;
		}

		// 押下位置と現在位置が同じアイテムにフォーカス（先頭の1つのみ）
		if (keyStatus == TKey.S_Move || keyStatus == TKey.S_LongMove) {
			TPoint down = key.getDownPoint();
			TPoint current = key.getCurrentPoint();
			// Only the lowest-index item that matches gets focus, which agrees with render
			// painting low indices on top.
			boolean first = true;
			for (int i = 0; i < items.length; i++) {
				if (!disabled[i] && items[i] != null) {
					if (down != null && current != null
							&& items[i].checkPos(down.x, down.y)
							&& items[i].checkPos(current.x, current.y)
							&& first) {
						items[i].setFocused(true);
						first = false;
					}
					else {
						items[i].setFocused(false);
					}
				}
			}
			return -1;
		}

		// アイテム上の操作ならキーを消費してフォーカス解除
		if (keyStatus == TKey.S_Fling) {
			TPoint p = key.getDownPoint();
			for (int i = 0; i < items.length; i++) {
				if (!disabled[i] && items[i] != null) {
					if (p != null && items[i].checkPos(p.x, p.y)) {
						key.clear();
						key.clearKeyCode();
					}
					items[i].setFocused(false);
				}
			}
		}

		return -1;
	}

	// 描画
	public void render(Canvas canvas) {
		if (! visible) {
			return;
		}

		// Drawing from the last slot to the first paints lower indices over higher ones where
		// items overlap.
		for (int i = items.length - 1; i >= 0; i--)  {
			if (items[i] != null) {
				items[i].render(canvas);
			}
		}
	}

	// background設定
	public void setBG(String filename) {
		bgname = filename;
	}

	// SE設定
	public void setSe(String filename) {
		sename = filename;
	}

	// ウィンドウ設定
	public void setWindow(int x, int y, int color) {
		wx = x;
		wy = y;
		wc = color;
	}

	// 表示する
	public void show() {
		visible = true;
	}

	// InnerClass : アイテム
	class Item {
		private boolean visible;
		private boolean focus;
		private boolean disabled; // 無効
		private int x;
		private int y;
		private int trans; // 透過判定に使う段（負なら判定しない）
		private Bitmap image; // 画像（通常・フォーカス・無効の3段）

		Item(Bitmap image, int x, int y) {
			this.image = image;
			this.x = x;
			this.y = y;
			visible = true;
			focus= false;
			trans = -1;
		}

		// 描画
		private void render(Canvas canvas) {
			if (image != null && visible) {
				Bitmap img = image;
				int width = img.getWidth();
				// Each band is a third of the bitmap height. For a 90-pixel image the bands are
				// 0–30, 30–60 and 60–90, and disabled takes priority over focus.
				int height = img.getHeight() / 3;
				int start, last;
				Rect src, dst;
				// 書きこみ
				if (disabled) {
					start = height * 2;
					last = start + height;
				}
				else if (focus) {
					start = height;
					last = start + height;
				}
				else {
					start = 0;
					last = height;
				}
				src = new Rect(0, start, width, last);
				dst = new Rect(x, y, x + width, y + height);
				canvas.drawBitmap(img, src, dst, null);
			}
		}

		// 位置をチェック
		private boolean checkPos(int x, int y) {
			// getVisible checks image for null before it is dereferenced. The hit box is one band
			// in size. With trans >= 0, the pixel at the same offset in band trans must have
			// non-zero alpha.
			if (getVisible()
					&& this.x <= x && x < this.x + image.getWidth()
					&& this.y <= y && y < this.y + image.getHeight() / 3) {
				if (trans >= 0) {
					int col = y - this.y + (image.getHeight() / 3) * trans;
					int pix = image.getPixel(x - this.x, col) & 0xff000000;
					return (pix != 0);
				}
				return true;
			}
			return false;
		}

		// focusの設定
		private void setFocused(boolean on) {
			// The 100 ms fade is requested only when focus really changes, so repeated move events
			// do not restart it.
			if (focus != on) {
				((Avg)context).tCanvasDelta.setWipe("fade", 100);
			}
			this.focus = on;
		}

		// focusの取得
		private boolean getFocused() {
			return focus && image != null;
		}

		// 表示の取得
		private boolean getVisible() {
			return visible && image != null;
		}

		// X取得
		private int getX() {
			return x;
		}

		// Y取得
		private int getY() {
			return y;
		}

		//位置セット
		private void setPos(int x, int y) {
			this.x = x;
			this.y = y;
		}

		// 透過判定モードセット
		private void setTransMode(int trans) {
			this.trans = trans;
		}

		// 表示の設定
		private void setVisible(boolean visible) {
			this.visible = visible;
		}
	}
}
