package jp.garrerix.tsuriotsu;

class TCharacter {

	boolean isName; //名前描画中ならtrue
	char character; //表示するキャラクター コードの場合は空白にしておく
	String excharacter; //コードの場合の文字列
	int color; //現在の描画色
	int pitch; //基本ピッチ+前方の色文字の描画幅を含む
	int wait; //描画用ウェイト
}
