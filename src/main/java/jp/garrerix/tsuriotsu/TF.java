/*
 * Static helpers for padded decimal and lowercase hex formatting, lenient string-to-number
 * parsing, tokenising bracketed command lines into a name plus attribute map, drawing bitmaps
 * unscaled, hex/character dumps of byte buffers, half-width character tests, and clamping or
 * wrapping integers. The members share no state. dump builds its rows with toHex and its text
 * column with dumpchar, and parseCommand strips value quotes through trimQuote.
 */
package jp.garrerix.tsuriotsu;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Pair;

import java.util.HashMap;
import java.util.Map;

// 共通関数集
public class TF {

	// 数値を文字列に変換
	public static String toStr(int v, int width) {
		// Only non-negative values are padded with leading spaces up to width. toStr(42, 5) gives
		// "   42", while toStr(-3, 5) and values already at least width long come back unpadded.
		String ret;
		ret = "" + v;
		if (v >= 0) {
			while (ret.length() < width)
				ret = " " + ret;
		}
		return ret;
	}

	// 数値を文字列に変換
	public static String toStr0(int v, int width) {
		// Zero padding is skipped for negatives so that -7 never becomes "0-7". toStr0(7, 3) gives
		// "007".
		String ret;
		ret = "" + v;
		if (v >= 0) {
			while (ret.length() < width)
				ret = "0" + ret;
		}
		return ret;
	}

	// 数値を16進数文字列に変換
	public static String toHex(int v, int digit) {
		byte[] ret = new byte[digit];
		byte c;
		// Digits are filled from the right, taking the low 4 bits and then shifting, so only the
		// low digit*4 bits appear. toHex(0x1ab, 2) gives "ab" and toHex(-1, 4) gives "ffff".
		for (int i = (digit - 1); i >= 0; i--) {
			ret[i] = 0x30;
			c = (byte) ((v & 0x0f) + 0x30);
			ret[i] = c;
			// Nibbles 10 to 15 first land on 0x3a..0x3f; adding 0x27 moves them to lowercase
			// 'a'..'f'. For 11: 0x3b + 0x27 = 0x62, which is 'b'.
			if (c > 0x39) {
				ret[i] = (byte) (c + 0x27);
			}
			v >>= 4;
		}
		return new String(ret);
	}

	// 文字列を数値に変換
	public static int strToInt(String str)
	{
		int ret = 0;
		// Every failure returns 0, including a null str (length() throws) and malformed text, so
		// the caller cannot tell it from a real zero.
		try {
			if (str.length() > 2
					&& "0x".equals(str.substring(0, 2))) {
				// Only a lowercase "0x" prefix selects hex. The text is parsed as a long and then
				// narrowed, so "0xffffffff" gives -1. "0x" alone is not longer than 2, fails
				// Integer parsing and yields 0.
				ret = (int) Long.parseLong(str.substring(2, str.length()), 16);
			}
			else {
				ret = Integer.valueOf(str);
			}
		} catch (Exception e) {
			ret = 0;
		}
		return (ret);
	}

	// 文字列を数値に変換
	public static float strToFloat(String str)
	{
		float ret = 0;
		try {
			if (str.length() > 2
					&& "0x".equals(str.substring(0, 2))) {
				// The hex value is narrowed to int before widening to float, so "0x10" gives 16.0.
				ret = (int) Long.parseLong(str.substring(2, str.length()), 16);
			}
			else {
				ret = Float.valueOf(str);
			}
		} catch (Exception e) {
			ret = 0;
		}
		return (ret);
	}

	/**
	 * Returns the index of the first character at or after index that is not a space or tab, or
	 * line.length() if there is none.
	 */
	public static int skipSpace(String line, int index) {
		int i, max;
		char ch;
		for (i = index, max = line.length(); i < max; i++) {
			ch = line.charAt(i);
			if (ch != ' ' && ch != '\t')
				break;
		}
		return i;
	}

	/**
	 * Returns the index of the next space or tab, or line.length(), marking the end of the current
	 * word.
	 */
	public static int skipWord(String line, int index) {
		int i, max;
		char ch;
		for (i = index, max = line.length(); i < max; i++) {
			ch = line.charAt(i);
			if (ch == ' ' || ch == '\t')
				break;
		}
		return i;
	}

	static String trimQuote(String value) {
		int len;
		char begin, end;
		if (value != null) {
			// len > 0 requires at least two characters. One matching pair of ' or " is removed,
			// inner text and backslashes are kept, and mismatched ends such as 'a" are left as
			// they are.
			len = value.length() - 1;
			if (len > 0) {
				end = value.charAt(len);
				begin = value.charAt(0);
				if (begin == end && (begin == '\'' || begin == '"')) {
					value = value.substring(1, len);
				}
			}
		}
		return value;
	}

	/**
	 * For "bg file='a b.png' wait]" at idx 0 this returns 23 (just past ']'), name "bg" and attrs
	 * {file="a b.png", wait=null}. A null line returns idx unchanged, name "" and an empty map.
	 */
	static Pair<Integer, Pair<String, Map<String, String>>> parseCommand(
			String line, int idx) {
		Map<String, String> attrs = new HashMap<String, String>();
		String name = "";
		int i = idx;
		if (line != null) {
			int max = line.length();
			// 空白読み飛ばし
			for (; idx < max; idx++) {
				char c = line.charAt(idx);
				if (c != ' ' && c != '\t')
					break;
			}
			// コマンドの切り出し
			for (i = idx; i < max; i++) {
				char c = line.charAt(i);
				if (c == ' ' || c == '\t' || c == ']')
					break;
			}
			name = (i > idx) ? line.substring(idx, i) : "";
			// パラメータの解析
			String key = "";
			String arg;
			// States: 0 between attributes, 1 in a key, 2 after a bare key, 3 after '=', 4 in a
			// value, 5/6 inside double or single quotes. Inside quotes, spaces and ']' do not end
			// the value.
			int status = 0;
			int kidx = i;
			boolean closed = false; // ']' で終了したか
			while (!closed && i < max) {
				char c = line.charAt(i);
				switch (status) {
				case 0: // 空白読み飛ばし中
					if (c == ' ' || c == '\t') {
						i++;
					}
					else if (c == ']') {
						closed = true;
						i++;
					}
					else {
						status = 1;
						kidx = i++;
					}
					break;
				case 1: // キーの取り出し中
					if (c == ' ' || c == '\t' || c == '=' || c == ']') {
						key = line.substring(kidx, i);
						if (c == '=') {
							status = 3;
							kidx = ++i;
						}
						else if (c == ']') {
							attrs.put(key, null);
							closed = true;
							i++;
						}
						else {
							status = 2;
							i++;
						}
					}
					else {
						i++;
					}
					break;
				case 2: // キーのみの読み取り中
					if (c == '=') {
						status = 3;
						kidx = ++i;
					}
					else if (c == ']') {
						attrs.put(key, null);
						closed = true;
						i++;
					}
					else if (c == ' ' || c == '\t') {
						i++;
					}
					else {
						// A second word after a bare key stores the first key with a null value
						// and starts the new key at this character.
						attrs.put(key, null);
						key = "";
						status = 1;
						kidx = i++;
					}
					break;
				case 3: // 値の読み取り待ち
					if (c == ' ' || c == '\t') {
						i++;
					}
					else if (c == ']') {
						attrs.put(key, null);
						closed = true;
						i++;
					}
					else {
						status = 4;
						// i is not advanced, so this character is read again in state 4, where an
						// opening quote switches to state 5 or 6.
						kidx = i;
					}
					break;
				case 4: // 値の読み取り中
					if (c == ' ' || c == '\t' || c == ']') {
						arg = line.substring(kidx, i);
						attrs.put(key, trimQuote(arg));
						if (c == ']') {
							closed = true;
							i++;
						}
						else {
							key = "";
							status = 0;
							i++;
						}
					}
					else if (c == '"') {
						status = 5;
						i++;
					}
					else if (c == '\'') {
						status = 6;
						i++;
					}
					else if (c == '\\') {
						// A backslash skips the next character so an escaped quote or ']' does not
						// end the value. The backslash stays in the stored text, and i can move
						// past max.
						i += 2;
					}
					else {
						i++;
					}
					break;
				case 5: // ダブルクォート内
					if (c == '"') {
						status = 4;
						i++;
					}
					else if (c == '\\') {
						i += 2;
					}
					else {
						i++;
					}
					break;
				case 6: // シングルクォート内
					if (c == '\'') {
						status = 4;
						i++;
					}
					else if (c == '\\') {
						i += 2;
					}
					else {
						i++;
					}
					break;
				}
			}
			// ']' が無いまま行末に達した場合は残りを値とする
			if (!closed && key.length() > 0) {
				// A value left in states below 4 (such as "key=") is stored as null. Math.min
				// keeps the substring in range after a trailing backslash.
				attrs.put(key, status < 4 ? null : trimQuote(line.substring(kidx, Math.min(i, max))));
			}
		}
		return new Pair<Integer, Pair<String, Map<String, String>>>(i,
				new Pair<String, Map<String, String>>(name, attrs));
	}

	// 画像描画
	static public void DrawBitmap(Canvas canvas, Bitmap img, int x, int y) {
		// Draws the whole bitmap at its own size with its top-left corner at (x, y), using no
		// Paint.
		Rect src, dst;
		int width = img.getWidth();
		int height = img.getHeight();
		src = new Rect(0, 0, width, height);
		dst = new Rect(x, y, x + width, y + height);
		canvas.drawBitmap(img, src, dst, null);
	}

	// ダンプして表示する
	public static String dump(byte buf[], int ofs, int len) {
		// Each row holds 16 bytes: the count since ofs as 4 hex digits, each byte as 2 hex digits,
		// then the characters. temp keeps the current row for dumpchar.
		byte temp[] = new byte[16];
		String result = "";
		int y, cnt;
		// 各行ループ
		for (cnt = 0, y = 0; cnt < len; cnt++, ofs++) {
			// ダンプして,一時記憶
			temp[y] = buf[ofs];
			if (y == 0)
				result += TF.toHex(cnt, 4) + " ";
			result += TF.toHex(buf[ofs] & 0xff, 2) + " ";
			// 最後？
			y = (y + 1) & 0x0f;
			if (y == 0) { // 改行
				result += dumpchar(temp, 16);
				result += "\n";
			}
		}
		// まだデータが残っていたら
		if (y != 0) {
			// 空白を挟む
			for (int k = y; k < 16; k++)
				result += "   ";
			// The padding above adds three spaces for each missing byte so a short row's text
			// column lines up. With 5 leftover bytes that is 11 × 3 = 33 spaces.
			result += dumpchar(temp, y);
			result += "\n";
		}
		return result;
	}

	/**
	 * Printable ASCII (32–126) and bytes 0xa0–0xdf are copied as they are. Other negative bytes
	 * are decoded with the next byte as one two-byte Shift_JIS character, and f skips that second
	 * byte. Everything else becomes '.'.
	 */
	public static String dumpchar(byte buf[], int len) {
		byte b;
		boolean f = false;
		String result = "";
		// すべてループ
		for (int j = 0; j < len; j++) {
			if (f) {
				f = false;
				continue;
			}
			b = buf[j];
			if ((b >= 32 && b < 127) || (b >= (byte) 0xa0 && b <= (byte) 0xdf)) {
				result += (char) buf[j];
			}
			else {
				// A lead byte in the last position has no partner in the row, so it prints '.'. A
				// double-byte character split across two rows is shown as dots.
				if (buf[j] < 0 && j < (len - 1)) {
					try {
						result += new String(buf, j, 2, "SJIS");
						f = true;
						continue;
					} catch (Exception e) {
					}
				}
				result += ".";
			}
		}
		return result;
	}

	public static boolean isHankaku(char c) {
		// Returns false for the listed symbols, for everything from 256 up to U+FF60, and for
		// anything above U+FF9F. What remains true is 0–255 apart from the listed signs, plus
		// U+FF61–U+FF9F.
		if (c == '\u00b4' || // 'ACUTE ACCENT';
				c == '\u00a8' || // 'DIAERESIS';
				c == '\uff3c' || // 'FULLWIDTH REVERSE SOLIDUS';
				c == '\u00b1' || // 'PLUS-MINUS SIGN';
				c == '\u00d7' || // 'MULTIPLICATION SIGN';
				c == '\u00f7' || // 'DIVISION SIGN';
				c == '\u00b0' || // 'DEGREE SIGN';
				c == '\uffe0' || // 'FULLWIDTH CENT SIGN';
				c == '\uffe1' || // 'FULLWIDTH POUND SIGN';
				c == '\u00a7' || // 'SECTION SIGN';
				c == '\uffe2' || // 'FULLWIDTH NOT SIGN';
				c == '\u00b6' || // 'PILCROW SIGN';
				(c >= 256 && c < 0xff61) || (c > 0xff9f)) {
			return false;
		}
		return true;
	}

	// ------------------------------------------------------------------
	// 特殊計算

	// 上限リミット
	public static int limit(int i, int max) {
		// Clamps to the closed range [0, max]. limit(120, 100) gives 100 and limit(-5, 100) gives
		// 0.
		if (i >= max) {
			i = max;
		}
		else if (i < 0) {
			i = 0;
		}
		return i;
	}

	// 剰余リミット
	public static int round(int i, int max) {
		// Wraps by a single max, so results stay in [0, max) only for inputs in [-max, 2*max).
		// round(105, 100) gives 5, round(-3, 100) gives 97 and round(100, 100) gives 0.
		if (i >= max) {
			i -= max;
		}
		else if (i < 0) {
			i += max;
		}
		return i;
	}
}
