package util;

/** コンソールのテキストの種類 */
public enum OutputKind {
	/** プログラムの出力とお知らせ */
	OTHER,
	ERROR,
	/** コマンドのエコー */
	ECHO
}
