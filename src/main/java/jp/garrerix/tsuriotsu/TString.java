/*
 * Splits one line of script text into drawable characters, expanding backslash escapes for line
 * breaks, color, wait, numbered external glyphs and a heart, and gives each character a horizontal
 * pitch. A constructor strips a leading @ as a centering flag, then calls makeNameWidth, which
 * consumes a leading 【...】 name line and records where the body starts. getCharacter is the one
 * reader every other method goes through. It advances stringIndex and changes a single shared
 * TCharacter, so makeStringWidth saves and restores the position and color around its trial run.
 */
package jp.garrerix.tsuriotsu;

import android.graphics.Paint;

// ----------------------------------------------------------------------------
// TString テキスト一行の解析
// ----------------------------------------------------------------------------
public class TString {
	// --------------------------------------------
	// インスタンス変数
	// --------------------------------------------
	// 文字
	private String string;
	// ここまで読みだした位置
	private int stringIndex;
	
	// 位置のリセット
	private int startIndex;

	// 直前の文字(\等が来る)
	private char escape;

	// 初期の色：#ffffffff
	private static final int DefaultColor = 0xffffffff;
	/**
	 * Color that resetStringIndex restores; the constant above is used only by the constructor
	 * that takes no color.
	 */
	private int defaultColor;

	// 一文字
	private TCharacter character;
	
	// フォントサイズ
	private int fontsize;
	
	// 文字送り半角補正
	private int pitchsizeAd;

	// 強引に文字の幅を分解して、名前の部分を取り出す
	private String name;
	
	// 名前の表示幅
	private int nameWidth;

	// 文字の表示幅
	public int stringWidth;
	
	// センタリングするかどうか
	public boolean center;
	
	// --------------------------------------------
	// コンストラクタ
	// --------------------------------------------
	TString(String initstr, int color, int fontsize, int aPitchsizeAd, Paint tpaint) {
		if(initstr.length() > 0 && initstr.charAt(0) == '@') {
			this.string = initstr.substring(1);
			this.center = true;
		} else {
			this.string = initstr;
			this.center = false;
		}
		this.stringIndex = 0;
		this.escape = 0;
		this.character = new TCharacter();
		this.defaultColor = color;
		this.character.color = color;
		this.character.wait = 0;
		this.character.isName = false;
		this.fontsize = fontsize;
		this.pitchsizeAd = 0;
		this.name = "";
		// 即名前だけを取り出しておく！
		this.nameWidth = makeNameWidth(tpaint);

		// 強引に名前の部分を作っているので、ここで、バグチェックを行っておきます
		// 出だし文字が半角！？なんてこった・・・
		if(this.nameWidth != 0 && this.string.length() > 2 && this.string.substring(0, 2).equals("\\\u3010")) {
			this.name = "";
			this.nameWidth = 0;
			this.stringIndex = 0;
			this.startIndex = 0;
		}

	}

	/**
	 * Same parsing as the other constructor, but defaultColor comes from DefaultColor instead of a
	 * parameter.
	 */
	TString(String initstr, int fontsize, int aPitchsizeAd, Paint tpaint) {
		if(initstr.length() > 0 && initstr.charAt(0) == '@') {
			this.string = initstr.substring(1);
			this.center = true;
		} else {
			this.string = initstr;
			this.center = false;
		}
		this.stringIndex = 0;
		this.escape = 0;
		this.character = new TCharacter();
		this.defaultColor = DefaultColor;
		this.character.color = DefaultColor;
		this.character.wait = 0;
		this.character.isName = false;
		this.fontsize = fontsize;
		this.pitchsizeAd = 0;
		this.name = "";
		// 即名前だけを取り出しておく！
		this.nameWidth = makeNameWidth(tpaint);

		// 強引に名前の部分を作っているので、ここで、バグチェックを行っておきます
		// 出だし文字が半角！？なんてこった・・・
		if(this.nameWidth != 0 && this.string.length() > 2 && this.string.substring(0, 2).equals("\\\u3010")) {
			this.name = "";
			this.nameWidth = 0;
			this.stringIndex = 0;
			this.startIndex = 0;
		}
	}

	// --------------------------------------------
	// 処理：設定
	// --------------------------------------------
	// ここまで読みだした位置をリセット
	public void resetStringIndex() {
		// Returns to startIndex, the first character after any name line, and to the line's
		// initial color, so a redraw does not re-read the name.
		this.stringIndex = this.startIndex;
		this.character.color = this.defaultColor;
	}
	
	// 一文字取得 TCharacterを返す、Paintがnullの場合は半角の幅をフォントサイズの半分とする
	public TCharacter getCharacter(Paint paint) {
		// 範囲外
		if(this.string == null || this.stringIndex >= this.string.length()) {
			// Null is returned only when the position is already at or past the end. A \c, \w or
			// \f that ends the string instead returns the character value 0 with pitch 0.
			return null;
		}

		// 一文字取得
		this.character.excharacter = "";

		// while文で入っているが、返すときこの階層になる場合は実質IFと変わりない
		while(this.stringIndex < this.string.length()) {
			// 一文字切り取り
			this.character.character = this.string.charAt(this.stringIndex);

			// エスケープされた
			if(this.escape != 0) {
				// \nで改行
				if(this.character.character == 'n') {
					// 改行文字を返す（通常は返ってこない文字）
					this.character.character = '\n';
					
					// インデックスを進める
					this.stringIndex = this.stringIndex + 1;
					
					this.escape = 0;
					break;
				}
				// \c0xff00ffffで色変更
				else if(this.character.character == 'c') {
					// getParam starts at the c and leaves stringIndex on the first character after
					// the number, so the loop goes on to the next real character without
					// advancing. For example, \c0xff00ff00A sets the color from the parsed
					// 0xff00ff00 and then yields A.
					this.character.color = getParam();
					this.character.character = 0;
					
					// パラメータのものが続く場合もあり・これはここで進めないようにする getParam的な話 \n等は改行
					
					this.escape = 0;
					continue;
				}
				// \w1000でウェイト
				else if(this.character.character == 'w') {
					// Works like \c. The wait stays on the shared character until another \w or \f
					// replaces it, because nothing here resets it.
					this.character.wait = getParam();
					this.character.character = 0;
					
					// パラメータのものが続く場合もあり・これはここで進めないようにする getParam的な話 \n等は改行
					
					this.escape = 0;
					continue;
				}
				// \fでウェイト（-2）
				else if(this.character.character == 'f') {
					// Sets wait to -2. Unlike \c and \w there is no number to read, so the index
					// is stepped past the f here.
					this.character.wait = -2;
					this.character.character = 0;
					
					// インデックスを進める
					this.stringIndex = this.stringIndex + 1;
					
					this.escape = 0;
					continue;
				}
				// \0??で外字
				else if(this.character.character >= '0' && this.character.character <= '9') {
					// 3桁で統一させる
					this.character.excharacter = "exch" + String.format("%03d", getParam());

					// 読み込みで+1していくので、ここでは0指定
					this.stringIndex = this.stringIndex - 1;

					// getParam parses the digits after the first one, so \012 gives an excharacter
					// of exch plus the parsed 12 padded to three places. stringIndex was moved
					// back one so that the shared advance below lands just after the number, and 外
					// is returned as the glyph.
					this.character.character = '外';
					this.escape = 0;
				}
				// \hでハートに置き換え
				else if(this.character.character == 'h') {
					// 2665に置き換え
					this.character.character = '\u2665';
					this.escape = 0;
				}
				// 予備文字
				else {
					// Any other escaped character, including a second backslash or 【, falls
					// through to the shared advance and is returned as itself.
					this.escape = 0;
				}
				
			}
			// エスケープ開始は\で
			else if(this.character.character == '\\') {
				// The backslash is stored and the loop goes on, so a lone escape start is never
				// returned as a character.
				this.escape = this.character.character;

				// インデックスを進める
				this.stringIndex = this.stringIndex + 1;
				continue;
			}
			
			// インデックスを進める
			this.stringIndex = this.stringIndex + 1;
			
			break;
		}
		
		// 文字送り
		if(this.character.character < 0x20) {
			// Line breaks, and the 0 left by a trailing \c, \w or \f, take no space.
			this.character.pitch = 0;
		} else if(TF.isHankaku(this.character.character)) {
			// With a Paint, the width of a half-width character is measured from the source
			// character just consumed at stringIndex - 1. Without one it is half the font size,
			// e.g. 24 gives 12.
			if(paint != null) {
				// 半角文字はピッチを測る
				this.character.pitch = (int)paint.measureText(this.string, this.stringIndex - 1, this.stringIndex) + this.pitchsizeAd;
			} else {
				this.character.pitch = (this.fontsize / 2) + this.pitchsizeAd;
			}
		} else {
			this.character.pitch = this.fontsize + this.pitchsizeAd;
		}
		
		// 名前を取るため　【 】で挟まれた部分は名前とする
		if(this.character.character == '【') {
			// isName stays set on the shared character across calls until 】 is read, so every
			// character from the opening bracket on reports it.
			this.character.isName = true;
		} else if(this.character.character == '】') {
			this.character.isName = false;
		}

		// Every call returns this same object, so callers must read its fields before the next
		// call.
		return this.character;
	}
	
	// 文字列を得る 意味は読み込んで一文字ずつ取り出し、連結することで文字列を得る
	public String getString() {
		TCharacter wtchar;
		String wstring = "";
		
		while(true) {
			// Reads with a null Paint from the current position to the end, leaving the position
			// there. Escapes are expanded, so line breaks appear as \n and command escapes add
			// nothing.
			wtchar = this.getCharacter(null);
			
			// 終わり
			if(wtchar == null) {
				break;
			}
			
			wstring += wtchar.character;
		}
		return wstring;
	}
	
	// 書き込む前に名前の部分だけを取り出しておく
	public int makeNameWidth(Paint tpaint) {
		TCharacter wtchar;
		int wuidth = 0;
		
		if(this.string == null) {
			return 0;
		}

		// A name is taken only when the first returned character is 【; otherwise the read is
		// undone by going back to index 0.
		wtchar = this.getCharacter(tpaint);
		if(wtchar == null || wtchar.character != '【') {
			this.stringIndex = 0;
		} else {
			while(true) {
				// 改行で終わり
				if(wtchar.character == '\n') {
					// The line break has already been consumed, so startIndex below points at the
					// body's first character.
					break;
				}
				// The width includes both brackets' pitches. The name gets every other character
				// up to the line break, so text after 】 on that line joins the name too.
				wuidth += wtchar.pitch;
				
				if(wtchar.character != '【' && wtchar.character != '】') {
					this.name += wtchar.character;
				}
				
				wtchar = this.getCharacter(tpaint);
				if(wtchar == null) {
					break;
				}
			}
		}
		this.startIndex = this.stringIndex;
		
		return wuidth;
	}

	// --------------------------------------------
	// 内部処理：設定
	// --------------------------------------------
	// 数値を取り出す
	private int getParam() {
		// Called with stringIndex on the command letter or first digit, and reads the number from
		// the next character. For \w1000x it reads 1000 and leaves stringIndex on x. With a 0x
		// prefix, up to eight hex digits are scanned, and the prefix stays in the text given to
		// strToInt. With no digits it returns 0 and only steps past the letter.
		int indexnow = this.stringIndex;
		int j, numf16;
		
		
		j = indexnow + 1;

		
		numf16 = 0;
		
		if(indexnow + 2 <= this.string.length() - 1 &&
			// 0x付きで16進数あるとき
			this.string.charAt(indexnow + 1) == '0' &&
			this.string.charAt(indexnow + 2) == 'x') {
			indexnow += 2;
			j = indexnow + 1;
			
			numf16 = 1;
		}
		
		// 16進数の桁数
		int hexcount = 0;
		
		// 数字ではない文字を数値ないと判別
		for(; j < this.string.length(); j++) {
			char nowchar = this.string.charAt(j);
			
			if(numf16 != 0) {
				// 16進数は最大8桁
				if(hexcount >= 8) {
					break;
				}
				if((nowchar < '0' || nowchar > '9') &&
					(nowchar < 'A' || nowchar > 'F')&&
					(nowchar < 'a' || nowchar > 'f')) {
					break;
				}
				hexcount++;
			} else {
				if(nowchar < '0' || nowchar > '9') {
					break;
				}
			}
		}
		
		int strlen = 0;
		
		if(j > this.stringIndex + 1) {
			strlen = TF.strToInt(this.string.substring(this.stringIndex + 1, j));
		}
		this.stringIndex = j;
		
		return strlen;
	}

	// --------------------------------------------
	// 外部処理：取得
	// --------------------------------------------
	
	// 色を取得
	public int getColor() {
		return this.character.color;
	}
	
	// 改行までの文字列の幅を取得
	public void makeStringWidth(Paint tpaint) {
		// Runs getCharacter up to the next line break to total the pitches. Index and color are
		// saved because that run advances and changes them.
		int nowindex = this.stringIndex;
		int nowcolor = this.character.color;

		this.stringWidth = 0;
		while(true) {
			TCharacter wtchar = this.getCharacter(tpaint);
			// 終わり（取れない場合か改行でも終わり）
			if(wtchar == null || wtchar.character == '\n') {
				break;
			}
			
			this.stringWidth += wtchar.pitch;
		}

		// 読み込みインデックスと色を復元
		this.stringIndex = nowindex;
		this.character.color = nowcolor;
	}
	
	// 名前だけを取得
	public String getName() {
		return name;
	}
	
	// 名前部分の幅を取得
	public int getNameWidth(boolean drawname) {
		// With drawname set, two font sizes are taken off, the width the two brackets have when
		// measured full-width; e.g. a font size of 24 subtracts 48.
		return nameWidth - (drawname ? (fontsize * 2) : 0);
	}
	
	// 元の文字列を取得
	public String getStringtext() {
		return string;
	}

	// 読み出し位置を先頭に戻す
	public void setDefaultStringIndex() {
		// Unlike resetStringIndex, this goes to index 0, before any name line, and keeps the
		// current color.
		this.stringIndex = 0;
	}
}
