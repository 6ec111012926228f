/*
 * Holds a workspace's settings and file list. Settings come from a string map. loadContents walks
 * baseDir into sources and hiddens, and saveContents writes text in the configured encoding and
 * records its path. uploadFile posts one file as a multipart/form-data request. buf, running and
 * out are public for a host such as a console to poll.
 */
package util;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * コンテキストの基底。ワークスペースのソースをコンパイルして実行する。
 */
public class TrivialContext {
	/** multipart/form-dataの境界 */
	private static final String BOUNDARY = "----------------3243F6A8885A308D31319";

	protected File baseDir;
	protected String classpath;
	protected String encoding;
	protected String output;
	protected String upload;
	/** baseDirからの相対パス('/'区切り) */
	protected ArrayList<String> sources = new ArrayList<String>();
	/** '.'で始まる名前を含むパス */
	protected ArrayList<String> hiddens = new ArrayList<String>();
	public ContextBuffer buf;
	public volatile boolean running;
	protected Process process;
	/** 実行中のプログラムの標準入力 */
	public OutputStream out;

	/** コンストラクタ */
	public TrivialContext(HashMap<String, String> map) {
		initialize(map);
	}

	/** mapから標準の設定を読み込む */
	protected void initialize(HashMap<String, String> map) {
		// Only baseDir and encoding get defaults ("." and UTF-8); output and upload stay null when
		// their keys are absent.
		baseDir = new File(map.getOrDefault("baseDir", "."));
		encoding = map.getOrDefault("encoding", "UTF-8");
		output = map.get("output");
		upload = map.get("upload");
	}

	/** baseDirのファイルを一覧する */
	protected void loadContents() throws IOException {
		// mkdirs runs first because File.listFiles returns null for a missing directory, which the
		// loop in listFiles would not survive.
		baseDir.mkdirs();
		sources.clear();
		hiddens.clear();
		listFiles(baseDir, "", false);
	}

	private void listFiles(File dir, String prefix, boolean hidden) {
		for (File file : dir.listFiles()) {
			String path = prefix + file.getName();
			// A leading '.' hides everything below that folder, so .git/config and a/.cache/x go
			// to hiddens and a/b.c goes to sources.
			boolean h = hidden || file.getName().startsWith(".");
			if (file.isDirectory()) {
				listFiles(file, path + "/", h);
			} else {
				(h ? hiddens : sources).add(path);
			}
		}
	}

	/** テキストをencodingでbaseDir/pathに保存する */
	protected void saveContents(String path, String contents) throws IOException {
		File file = new File(baseDir, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), contents.getBytes(encoding));
		// Saving the same path twice leaves a single entry in sources.
		if (!sources.contains(path)) sources.add(path);
	}

	/** ファイルを一つmultipart/form-dataのパートとして書く */
	protected void uploadSingleFile(String path, DataOutputStream dos, byte[] bytes, String encoding) throws IOException {
		// Each part opens with CRLF and the boundary line, so the closing line written by
		// uploadFile also starts with CRLF; the path is sent as the filename in the given
		// encoding.
		dos.write(String.format("\r\n--%s\r\nContent-Disposition: form-data; name=\"file\"; filename=\"%s\"\r\n\r\n",
								BOUNDARY, path).getBytes(encoding));
		File file = new File(path);
		if (!file.isAbsolute()) file = new File(baseDir, path);
		try (InputStream in = new FileInputStream(file)) {
			int len;
			while ((len = in.read(bytes)) >= 0) {
				dos.write(bytes, 0, len);
			}
		}
	}

	/** ファイルをurlにアップロードする */
	protected void uploadFile(String path, String url) throws IOException {
		URLConnection con = new URL(url).openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
		try (DataOutputStream dos = new DataOutputStream(con.getOutputStream())) {
			uploadSingleFile(path, dos, new byte[1024], encoding);
			dos.writeBytes(String.format("\r\n--%s--\r\n", BOUNDARY));
		}
		try (InputStream in = con.getInputStream()) {
			// For an HTTP URL, reading the response completes the exchange and turns an error
			// status into an IOException; the body itself is discarded.
			in.readAllBytes();
		}
	}

	/** 実行中のJVMのjavaコマンド */
	protected String findJavaExecutable() {
		return new File(System.getProperty("java.home"), "bin/java").getPath();
	}
}
