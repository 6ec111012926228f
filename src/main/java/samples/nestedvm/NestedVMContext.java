/*
 * Turns the workspace's C and C++ sources into a Java class and runs it. configure fills the
 * context fields, then loading contents triggers compileCProgram. compileCProgram posts the whole
 * source set as a multipart request to the compiler URL, then either stores the returned bytes as
 * Main.class or hands back the reply text as error output. run and exec start a java process on
 * class Main with the workspace classpath. run also wires that process's streams into the shared
 * buffer and starts a watcher thread that clears the running state when the process exits.
 */
package samples.nestedvm;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import util.ContextBuffer;
import util.DupWriter;
import util.OutputKind;
import util.TrivialContext;

/**
 * コンテキスト[ワークスペース](NestedVMを使うための設定)。
 */
public class NestedVMContext extends TrivialContext {
	/** プロンプト文字列 */
	private static final String PROMPT = "<span style='color:orange;'>WappenNestedVM&gt; </span>";

	/**
	 * Compiler endpoint address, read from the "compiler" map key; once set, later configure calls
	 * keep the first value.
	 */
	private String compiler;

	/** コンストラクタ */
	public NestedVMContext() throws IOException {
		this(new HashMap<String, String>());
	}

	/** コンストラクタ */
	public NestedVMContext(HashMap<String, String> map) throws IOException {
		super(map);
	}

	/** mapからコンフィグを読み込む */
	public void configure(HashMap<String, String> map) throws IOException {
		// 標準のフィールド変数をセット
		initialize(map);

		// 独自属性を取得
		if (compiler == null) {
			compiler = map.get("compiler");
		}
		// An existing buffer is reused rather than replaced when configure runs again.
		if (buf == null) {
			buf = new ContextBuffer();
		}

		// このクラスで使うベースディレクトリを設定
		classpath = baseDir.getCanonicalPath();
		// The trailing separator ends the single entry, giving for example "/work/ws:" on Unix;
		// prepareArgs passes this string after -classpath.
		classpath += File.pathSeparator;

		// コンテンツをロードしソースをコンパイル
		loadContents();
	}

	/** コンテンツをロードする */
	@Override
	protected void loadContents() throws IOException {

		// 標準のコンテンツをロード
		super.loadContents();

		// コンパイラを使ってコンパイル
		compileCProgram();
	}

	/** パスから拡張子（'.'を含む）を取り出す。拡張子が無ければ空文字列 */
	private static String extractSuffix(String path) {
		// Takes the last dot anywhere in the path, so "src/main.CPP" gives ".CPP" and "Makefile"
		// gives "".
		int dot = path.lastIndexOf('.');
		return dot < 0 ? "" : path.substring(dot);
	}

	private static boolean isCSourceSuffix(String suffix) {
		// Lower-casing lets ".CPP" or ".C" match the same list.
		suffix = suffix.toLowerCase();
		return (suffix.equals(".c")
					|| suffix.equals(".cc")
					|| suffix.equals(".cpp")
					|| suffix.equals(".cxx")
					|| suffix.equals(".cp")
					|| suffix.equals(".c++"));
	}

	private static boolean isCHeaderSuffix(String suffix) {
		suffix = suffix.toLowerCase();
		return (suffix.equals(".h")
					|| suffix.equals(".hh")
					|| suffix.equals(".hpp")
					|| suffix.equals(".hxx")
					|| suffix.equals(".hp")
					|| suffix.equals(".h++"));
	}

	/*
	 * わぺんかんぱいる
	 */
	/** C-programをコンパイルして */
	public String compileCProgram(PrintWriter out, PrintWriter errOut) throws IOException {
		StringWriter sw = new StringWriter();
		PrintWriter err = new PrintWriter(new DupWriter(sw, errOut));

		URL compilerURL = new URL(compiler);

		ArrayList<String> uploads = new ArrayList<String>();
		boolean newer = false;
		// Time of the last compiled class, or 0 when there is none, so every existing source file
		// counts as newer.
		long modified; {
			final File target = new File(baseDir, "Main.class");
			if (target.exists())
				modified = target.lastModified();
			else
				modified = 0;
		}

		/* 最初に表示されているソースをチェック */
		for (String path: sources) {
			String suffix = extractSuffix(path);
			if (isCSourceSuffix(suffix) || isCHeaderSuffix(suffix)) {
				// One changed file is enough to set newer, but every C file is still queued,
				// because the whole set is uploaded together.
				newer |= new File(baseDir, path).lastModified() > modified;
				System.err.println(path);
				uploads.add(path);
			}
		}

		/* 隠れたファイルを確認する */
		for (String path: hiddens) {
			String suffix = extractSuffix(path);
			if (isCSourceSuffix(suffix) || isCHeaderSuffix(suffix)) {
				newer |= new File(baseDir, path).lastModified() > modified;
				System.err.println(path);
				uploads.add(path);
			}
		}

		if (!newer) {
			/* ソースが更新されていないので処理を抜ける */
			return null;
		}


		/* コンパイラへのセットアップ */
		{
			final File target = new File(baseDir, "Main.class");
			// Removing the old class first means a failed or timed-out compile leaves no
			// Main.class, so the next call sees modified as 0 and recompiles.
			target.delete();
		}

		URLConnection urlCon = compilerURL.openConnection();
		System.err.println("openConnection");
		urlCon.setDoOutput(true);
		urlCon.setUseCaches(false);
		// A reply must start arriving within 10 seconds or reading fails.
		urlCon.setReadTimeout(10000);

		final String BOUNDARY = "----------------3243F6A8885A308D31319";
		urlCon.setRequestProperty("Content-Type",
									String.format("multipart/form-data; boundary=%s", BOUNDARY));


		byte[] bytes = new byte[1024];
		try (DataOutputStream dos = new DataOutputStream(urlCon.getOutputStream())) {
			/* 各ファイルを順にアップロードする */
			for (String uploadPath : uploads) {
				// Each queued path is written into the same request body, in the order the lists
				// were scanned.
				uploadSingleFile(uploadPath, dos, bytes, encoding);
			}

			/* 終端処理 */
			dos.writeBytes(String.format("\r\n--%s--\r\n", BOUNDARY));

			dos.flush();
		}
		System.err.println("sent");

		// A null content type is treated as no answer, and the message is returned as the error
		// text.
		String type = urlCon.getContentType();
		if (type == null) {
			err.println("Connection timed out.");
			err.flush(); err.close();
			System.err.println("Connection timed out.");
			return sw.toString();
		}
		// Only this exact type is taken as a compiled class; a type with extra parameters falls to
		// the text branch.
		if (type.equals("application/octet-stream")) {
			InputStream is = urlCon.getInputStream();
			{
				final File target = new File(baseDir, "Main.class");
				if (target.exists()) target.delete();
				// The response stream is closed together with the file, and the copy runs until
				// read returns -1.
				try (is; OutputStream tout = new FileOutputStream(target)) {
					byte[] bytebuf = new byte[1024];
					int len;

					while ((len = is.read(bytebuf)) >= 0) {
						tout.write(bytebuf, 0, len);
					}
				}
				System.err.println("octet-stream/written.");
				buf.add(OutputKind.OTHER, "Compilation Finished!\r\n");
			}
		} else {
			// plain/html/xhtml
			InputStream is = urlCon.getInputStream();
			// Any other reply is compiler diagnostics; err wraps sw together with errOut, and sw's
			// contents are returned after err is closed.
			try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
				String line;
				while ((line = br.readLine()) != null) {
					err.println(line);
				}
			}
			err.flush(); err.close();
			System.err.println("plain-text/written.");
			return sw.toString();
		}

		// A null result means a class was written; text means there were errors.
		return null;
	}


	/** C-programをコンパイルして */
	public String compileCProgram() throws IOException {
		// Sends normal output to the buffer's OTHER channel and diagnostics to its ERROR channel.
		final PrintWriter out = buf.getWriter(OutputKind.OTHER);
		final PrintWriter err = buf.getWriter(OutputKind.ERROR);
		return compileCProgram(out, err);
	}

	/** runコマンドの実装 */
	public int run(String[] userArgs) throws IOException {
		// 実行中ならば処理を抜ける
		if (running) { return 0; }

		// argsを文字列配列の形にする。プログラム起動用。
		final String[] args = prepareArgs(userArgs);
		// javaの実行時、環境変数を引き継ぐ必要性がないので、空配列を渡す。
		final String[]	envp = new String[0];

		// 実行コマンドを文字列化（テキストエコー用の文字列）
		final StringBuilder sb = new StringBuilder();
		sb.append("java"); sb.append(" ");
		// The loop starts at 1 to show "java" instead of the executable path, so the user args
		// {"a"} echo as "java -classpath /work/ws: Main a ".
		for (int i = 1; i < args.length; ++i) {
			sb.append(args[i]);
			sb.append(' ');
		}

		// 実行コマンドをテキストエコーする
		buf.add(OutputKind.ECHO, 
				new StringBuilder().append("<span style='color:green;'>")
				.append(sb.toString()).append("</span>\r\n").toString());

		// プロセッサ（Java Interpreter）をフォークする
		this.process = Runtime.getRuntime().exec(args, envp, this.baseDir);

		// 実行中フラグを立てる
		this.running = true;

		// ストリームの接続
		final File outfile;
		// With no output file the process's stdout goes only to the buffer; otherwise it is also
		// copied into the named file under baseDir.
		if (this.output == null) { // 標準出力の接続
			outfile = null;
			buf.connect(OutputKind.OTHER, process.getInputStream());
		} else { // ファイルにも出力する
			outfile = new File(this.baseDir, this.output);
			buf.connect(OutputKind.OTHER, process.getInputStream(), new FileOutputStream(outfile));
		}
		buf.connect(OutputKind.ERROR, process.getErrorStream());

		// 書き込み用のストリームを初期化
		this.out = this.process.getOutputStream();

		// プロセスの終了を監視するスレッドを開始する
		new Thread (new Runnable() {
			// Waits for the process, then reports any redirection, clears running and process, and
			// prints the prompt, so a new run is accepted only after this finishes.
			public void run() {
				// 終了まで待機
				try {process.waitFor();} catch (InterruptedException ie) { }
				// 出力先ファイルが指定されているか
				if (NestedVMContext.this.output != null) {

					// 出力ファイルのパスを取得
					String path;
					try {
						path = outfile.getCanonicalPath();
					} catch (IOException e) {
						// If the path cannot be resolved, the message shows "null" and the upload
						// receives null.
						path = null;
					}

					// テキストを出力
					{
						String message = String.format("<span style='color:grey;'>[output redirected to: <a href='#' onclick='view(\"%s\"); return false;'>%s</a>]</span>%n",
														NestedVMContext.this.output, path);
						buf.add(OutputKind.OTHER, message);
					}

					// サーバーにアップロード
					if (NestedVMContext.this.upload != null) {
						try {
							NestedVMContext.this.uploadFile(path, NestedVMContext.this.upload);
						} catch (IOException e) {
							buf.add(OutputKind.ERROR, e.getMessage());
						}
					}
				}
				// 実行が終了したのでフラグの設定を変更する
				NestedVMContext.this.running = false;
				// プロセスも終了
				NestedVMContext.this.process = null;
				buf.add(OutputKind.OTHER, PROMPT);
			}
		}).start();
		return 0;
	}

	/**
	 * Processをフォークする
	 * @return フォークしたプロセス
	 */
	public Process exec(String[] userArgs) throws IOException {
		// argsを文字列配列の形にする。プログラム起動用。
		final String[] args = prepareArgs(userArgs);
		// javaの実行時、環境変数を引き継ぐ必要性がないので、空配列を渡す。
		final String[]	envp = new String[0];

		// Unlike run, this sets no running flag and connects no streams; the caller owns the
		// returned process.
		return Runtime.getRuntime().exec(args, envp, this.baseDir);
	}

	/** 実行用引数配列の取得 */
	private String[] prepareArgs(String[] userArgs) {
		final String javaCommand = findJavaExecutable();
		final String className = "Main";

		/* 文字列配列の形にする */
		int i = 0;
		// Four fixed entries come first, so user args {"x","y"} give [java, -classpath, classpath,
		// Main, x, y].
		final String[] args = new String[4+userArgs.length];
		args[i++] = javaCommand;
		args[i++] = "-classpath";
		args[i++] = this.classpath;
		args[i++] = className;
		for (String arg : userArgs) args[i++] = arg;

		return args;
	}

	/** コンテンツを保存して、コンパイルする */
	public String save(String path, String contents) throws IOException {
		// カレントバッファをセーブ
		saveContents(path, contents);

		// プリコンパイルを実行
		return compileCProgram();
	}
}
