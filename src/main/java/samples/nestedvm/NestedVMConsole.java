/*
 * Builds a settings map from key=value arguments and configures a NestedVMContext with it, then
 * reads commands from standard input. While a program is running, each line goes to that program's
 * input; otherwise the line must be run or compile. A daemon thread prints the context's buffer
 * every 50 ms, and at end of input the program's input is closed before a last print.
 */
package samples.nestedvm;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import util.OutputKind;

/**
 * ホストの代わりをする短いコンソール。引数はkey=valueの設定。
 */
public class NestedVMConsole {
	public static void main(String[] args) throws Exception {
		final HashMap<String, String> map = new HashMap<String, String>();
		for (String arg : args) {
			int eq = arg.indexOf('=');
			// The split is at the first '=', so "a=b=c" maps a to "b=c"; an argument without '='
			// gives eq = -1 and substring throws.
			map.put(arg.substring(0, eq), arg.substring(eq + 1));
		}
		final NestedVMContext context = new NestedVMContext();
		context.configure(map);

		// コンソールの内容を表示し続ける
		Thread printer = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						print(context);
						Thread.sleep(50);
					}
				} catch (InterruptedException e) { }
			}
		});
		printer.setDaemon(true);
		printer.start();

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null) {
			// An empty line splits to one empty word, so it falls through to the usage message
			// unless a program is running.
			String[] words = line.trim().split("\\s+");
			if (context.running) { // 実行中のプログラムへの入力
				context.out.write((line + "\n").getBytes());
				context.out.flush();
			} else if (words[0].equals("run")) {
				context.run(Arrays.copyOfRange(words, 1, words.length));
			} else if (words[0].equals("compile")) {
				context.compileCProgram();
			} else {
				System.err.println("usage: run ARGS... | compile");
			}
		}

		// 入力の終わり。プログラムの終了とプロンプトを待つ
		if (context.running) context.out.close();
		while (context.running) Thread.sleep(50);
		Thread.sleep(200);
		printer.interrupt();
		// This last print, after the printer is interrupted, drains text added since its final
		// pass; print is synchronized, so the two calls never interleave.
		print(context);
	}

	/** 追加されたテキストを表示する。ERRORは標準エラーへ */
	private static synchronized void print(NestedVMContext context) {
		for (Map.Entry<OutputKind, String> e : context.buf.take()) {
			(e.getKey() == OutputKind.ERROR ? System.err : System.out).print(e.getValue());
		}
		System.out.flush();
		System.err.flush();
	}
}
