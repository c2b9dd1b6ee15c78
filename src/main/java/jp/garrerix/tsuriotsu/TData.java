/*
 * Holds shared constants: download-state codes, the canvas layer count, message speed levels, the
 * call stack size limit, and the global flag keys for the title image, sound effect, BGM and menu.
 */
package jp.garrerix.tsuriotsu;

class TData {

    // ダウンロード状態
    static final int DownloadedFilesNone = 0;
    static final int DownloadedFilesTryal = 1;
    static final int DownloadedFilesComplete = 2;


    // 描画レイヤの数(Canvas Layer Count)
    static final int ImageLayerCount = 7;

    // メッセージウインドウの描画スピード
    static final int MesSpeedSlow = 0;
    static final int MesSpeedNormal = 1;
    static final int MesSpeedFast = 2;

    // CallStack の最大サイズ
    static final int CallStackSize = 8;

    static final String GlobalFlagTitleImage = "$title_image";
    static final String GlobalFlagTitleSE = "$title_se";
    static final String GlobalFlagTitleBGM = "$title_bgm";
    static final String GlobalFlagTitleMenu = "$title_menu";
}
