/*
 * Keeps console text as (kind, text) entries under the buffer's lock, for a host to collect. Text
 * arrives from direct add calls, from Writers handed out by getWriter, and from one reader thread
 * per connected stream. take returns everything added since the previous take, in order.
 */
package util;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.AbstractMap.SimpleEntry;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * コンテキストのコンソール(HTMLテキスト)。ホストが表示する。
 */
public class ContextBuffer {
	/** まだホストが取り出していないテキスト */
	private List<Map.Entry<OutputKind, String>> added = new ArrayList<Map.Entry<OutputKind, String>>();

	/** テキストを追加する */
	public synchronized void add(OutputKind kind, String text) {
		added.add(new SimpleEntry<OutputKind, String>(kind, text));
	}

	/** 前回から追加されたテキストを順に取り出す */
	public synchronized List<Map.Entry<OutputKind, String>> take() {
		// Swapping in a fresh list rather than copying lets add keep appending while the caller
		// walks the returned list, which nothing else references afterwards.
		List<Map.Entry<OutputKind, String>> ret = added;
		added = new ArrayList<Map.Entry<OutputKind, String>>();
		return ret;
	}

	/** 書いたテキストがバッファに入るWriter。閉じてもバッファはそのまま */
	public PrintWriter getWriter(final OutputKind kind) {
		return new PrintWriter(new Writer() {
			public void write(char[] cbuf, int off, int len) {
				add(kind, new String(cbuf, off, len));
			}
			public void flush() { }
			public void close() { }
		});
	}

	/** ストリームが終わるまでテキストをバッファに入れる */
	public void connect(OutputKind kind, InputStream in) {
		connect(kind, in, null);
	}

	/** 上と同じ。バイトをcopyにも書き、終わったら閉じる */
	public void connect(final OutputKind kind, final InputStream in, final OutputStream copy) {
		final Reader reader = new InputStreamReader(copy == null ? in : new FilterInputStream(in) {
			public int read(byte[] b, int off, int len) throws IOException {
				int n = super.read(b, off, len);
				// Only positive counts are copied, so the -1 at end of stream writes nothing.
				if (n > 0) copy.write(b, off, n);
				return n;
			}
		});
		new Thread(new Runnable() {
			public void run() {
				char[] cbuf = new char[1024];
				int len;
				try {
					while ((len = reader.read(cbuf)) >= 0) {
						add(kind, new String(cbuf, 0, len));
					}
					reader.close();
					if (copy != null) copy.close();
				} catch (IOException e) {
					// A read or close error ends the thread with the exception's message added as
					// ERROR.
					add(OutputKind.ERROR, e.getMessage());
				}
			}
		}).start();
	}
}
