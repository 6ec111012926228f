/*
 * Forwards each write, flush and close to first and then second; if first throws, second never
 * gets that call.
 */
package util;

import java.io.IOException;
import java.io.Writer;

/** 二つのWriterに同じテキストを書き込む */
public class DupWriter extends Writer {
	private final Writer first;
	private final Writer second;

	/** コンストラクタ */
	public DupWriter(Writer first, Writer second) {
		this.first = first;
		this.second = second;
	}

	public void write(char[] cbuf, int off, int len) throws IOException {
		first.write(cbuf, off, len);
		second.write(cbuf, off, len);
	}

	public void flush() throws IOException {
		first.flush();
		second.flush();
	}

	public void close() throws IOException {
		first.close();
		second.close();
	}
}
