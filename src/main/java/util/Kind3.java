package util;

/** コンソールのテキストの種類 */
public enum Kind3 {
	/** プログラムの出力とお知らせ */
	OTHER,
	ERROR,
	/** コマンドのエコー */
	ECHO
}
