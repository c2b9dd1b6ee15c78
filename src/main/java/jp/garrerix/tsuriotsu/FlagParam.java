package jp.garrerix.tsuriotsu;

/**
 * スクリプトのフラグ指定 (f1, s2, t3, $name, 数値) の解析結果
 */
class FlagParam {
  /**
   * Plain holder with package access; until set, the ints are 0 and key is null.
   */
  int type;
  int index;
  String key;
}
