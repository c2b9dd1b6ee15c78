package jp.garrerix.tsuriotsu;

class TStatus {
	public static final int PSelectTick = 30 ;		// 選択肢表示
	public static final int PClickableMapTick = 31 ;	// クリッカブルマップ
	public static final int PClickableMapEnd = 32 ;

	public static final int PGeneralMapTick = 33 ;	// 汎用 イベントマップ
	public static final int PGeneralMapEnd = 34 ;

	public static final int PGlobalSavedataFail = 37;	// グローバルセーブデータ読み込み失敗
	public static final int PGlobalSavedataFailWait = 38;	// グローバルセーブデータ読み込み失敗

	public static final int PBGMWaitTick = 57;			// BGMの演奏完了待ち
	public static final int PKeyWaitStart = 53 ;		// キー待ち
	public static final int PKeyWaitTick = 54 ;			// キー待ち
	public static final int PSEWaitTick = 55 ;			// SE演奏完了待ち
	public static final int PMovieWait = 65 ;			// ムービー演奏完了待ち
	public static final int PVoiceWaitTick = 56 ;		// ボイスの演奏完了待ち
	public static final int PStaffRollTick = 64 ;
	public static final int PWaitStart = 50 ;			// ウェイト用 開始
	public static final int PWait = 50 ;				// ウェイト用
	public static final int PWaitTick = 51 ;			// ウェイト用
	public static final int PWait2Tick = 52 ;			// ウェイト用
	public static final int PWaitLast = 65;
	public static final int PWaitedToDialog = 70 ;		// 待ち後処理で、Dialog 表示シーケンスに移行

	public static final int PScriptStart = 45 ;			// シナリオファイルの処理
	public static final int PScriptLoadStart = 42 ;		// シナリオファイルの読み込み 前処理1
	public static final int PScriptInitialStart = 40 ;	// シナリオファイルの読み込み 前処理2
	public static final int PScriptInitialStart1 = 41 ;	// シナリオファイルの読み込み 前処理3
	public static final int PScriptMemoryStart = 44 ;	// シナリオファイルの読み込み メモリモード 前処理2
	public static final int PScriptLoad = 43 ;			// シナリオファイルのロード 本体
	public static final int PScriptTick = 46 ;			// シナリオファイルの処理 Tick
	public static final int PScriptWaitedToRead = 47 ;	// ウェイト後処理で、シナリオ読み込みTickに移行

	public static final int PTitleStart = 1 ;			// タイトル画面制御
	public static final int PTitleTick = 6 ;			// タイトル画面制御Tick

	public static final int PSaveLoadTick = 20 ;		// セーブデータのロード

	public static final int PDownloadFilesWait = 100 ;	// ファイルのダウンロード待ち

	public static final int PTitleReturn = 2 ;			// タイトルへ戻る
	public static final int PTitleScreenModeReturn = 3 ;
	public static final int PTitleSiteReturn = 4 ;			// サイトへ Link
	public static final int PTitleMemoryModeReturn = 5 ;	// メモリーモードへ移行した場合

	public static final int PMessageWindowOffTick = 60;	// メッセージウィンドウの非表示完了待ち
}
