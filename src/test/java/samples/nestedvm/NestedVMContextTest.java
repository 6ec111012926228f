/*
 * Tests NestedVMContext against a compile and upload server started as a separate java process on
 * a free local port. Each workspace lives in a JUnit temporary folder. A test configures a context
 * from a settings map, then checks files in the workspace, text taken from the buffer, and files
 * reaching the upload folder. read accumulates text per OutputKind across calls, because each take
 * empties the buffer.
 */
package samples.nestedvm;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import util.OutputKind;

public class NestedVMContextTest {
	private static Process server;
	private static String url;
	private static File uploads;

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/** コンソールから取り出したテキスト(種類ごと) */
	private final Map<OutputKind, StringBuilder> console = new EnumMap<OutputKind, StringBuilder>(OutputKind.class);

	/** READMEのとおりにスタンドインを起動する */
	@BeforeClass
	public static void startServer() throws Exception {
		int port;
		// Binding port 0 lets the system pick a free port, which is released again so the server
		// can bind it.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		uploads = tmp.newFolder();
		server = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
				"stubs/CompileServer.java", "" + port, uploads.getPath()).inheritIO().start();
		url = "http://127.0.0.1:" + port;
		// Tries to connect every 100 ms until the server accepts; the 302nd failure, after about
		// 30 s, rethrows its error.
		for (int i = 0; ; i++) {
			try (Socket socket = new Socket("127.0.0.1", port)) {
				return;
			} catch (IOException e) {
				if (i > 300) throw e;
				Thread.sleep(100);
			}
		}
	}

	@AfterClass
	public static void stopServer() {
		server.destroy();
	}

	private NestedVMContext configure(File baseDir, String... settings) throws IOException {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("baseDir", baseDir.getPath());
		map.put("compiler", url + "/compile");
		// settings are name/value pairs, so an odd count throws ArrayIndexOutOfBoundsException; a
		// pair can override baseDir or compiler.
		for (int i = 0; i < settings.length; i += 2) map.put(settings[i], settings[i + 1]);
		NestedVMContext context = new NestedVMContext();
		context.configure(map);
		return context;
	}

	private File sample() throws IOException {
		File ws = tmp.newFolder();
		Files.copy(new File("sample/main.c").toPath(), new File(ws, "main.c").toPath());
		return ws;
	}

	private String read(NestedVMContext context, OutputKind kind) {
		for (Map.Entry<OutputKind, String> e : context.buf.take()) {
			console.computeIfAbsent(e.getKey(), k -> new StringBuilder()).append(e.getValue());
		}
		// Concatenating with "" turns a kind that never appeared into "null" instead of throwing,
		// so contains checks just fail.
		return "" + console.get(kind);
	}

	@Test
	public void compilesOnConfigureAndOnSave() throws Exception {
		File ws = tmp.newFolder();
		Files.writeString(new File(ws, "main.c").toPath(), "#include \"greet.h\"\nint main(void) { return GREET; }\n");
		Files.writeString(new File(ws, "greet.h").toPath(), "#define GREET 0\n");
		NestedVMContext context = configure(ws);
		File mainClass = new File(ws, "Main.class");
		assertTrue(mainClass.exists());
		// configure alone produced Main.class and the success message; a later compileCProgram
		// returns null.
		assertTrue(read(context, OutputKind.OTHER).contains("Compilation Finished!"));
		assertNull(context.compileCProgram());

		Thread.sleep(100); // ファイルの時刻の刻みより後に保存する
		// A failed save returns the compiler messages, adds them as ERROR and removes Main.class;
		// a successful save returns null and rebuilds it.
		String messages = context.save("bad.c", "int broken(");
		assertTrue(messages, messages.contains("error"));
		assertTrue(read(context, OutputKind.ERROR).contains(messages));
		assertFalse(mainClass.exists());
		assertNull(context.save("bad.c", "int fixed(void) { return 0; }\n"));
		assertTrue(mainClass.exists());
	}

	@Test
	public void compileReportsAServiceThatNeverAnswers() throws Exception {
		try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"))) {
			// The socket accepts the compile request but never replies, and the returned message
			// and the ERROR text must both be "Connection timed out.".
			new Thread(() -> {
				try { silent.accept(); } catch (IOException e) { }
			}).start();
			File ws = tmp.newFolder();
			File source = new File(ws, "main.c");
			Files.writeString(source.toPath(), "int main(void) { return 0; }\n");
			File mainClass = new File(ws, "Main.class");
			mainClass.createNewFile();
			mainClass.setLastModified(source.lastModified() + 1000);
			NestedVMContext context = configure(ws, "compiler", "http://127.0.0.1:" + silent.getLocalPort() + "/compile");
			assertTrue(mainClass.delete());
			String messages = context.compileCProgram();
			assertEquals("Connection timed out.", messages.trim());
			assertTrue(read(context, OutputKind.ERROR).contains(messages));
		}
	}

	@Test
	public void runsWithOutputFileAndUploadThenExecs() throws Exception {
		File ws = sample();
		NestedVMContext context = configure(ws, "output", "out.txt", "upload", url + "/upload");
		context.run(new String[] {"a", "b"});
		context.out.write("hello\n".getBytes());
		context.out.flush();
		// Polls up to 300 times at 100 ms until OTHER text contains color:orange, then checks the
		// output file and the upload.
		for (int i = 0; i < 300 && !read(context, OutputKind.OTHER).contains("color:orange"); i++) Thread.sleep(100);
		String output = read(context, OutputKind.OTHER);
		assertTrue(output, output.contains("arg 1: a\narg 2: b\ninput? read: hello\n"));
		assertTrue(output.contains("[output redirected to: "));
		assertTrue(read(context, OutputKind.ECHO).contains(" Main a b "));
		String file = Files.readString(new File(ws, "out.txt").toPath());
		assertEquals("arg 1: a\narg 2: b\ninput? read: hello\n", file);
		// The upload handler stores files under their base name, so out.txt lands directly in the
		// uploads folder.
		assertEquals(file, Files.readString(new File(uploads, "out.txt").toPath()));

		// Closing the process's input gives the sample end of input, so readAllBytes can reach end
		// of output.
		Process process = context.exec(new String[] {"x", "y"});
		process.getOutputStream().close();
		assertTrue(new String(process.getInputStream().readAllBytes()).contains("arg 1: x\narg 2: y\n"));
	}

	@Test
	public void consoleRunsTheSample() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		InputStream stdin = System.in;
		PrintStream stdout = System.out;
		// The second line reaches the program only if running is already set when main reads it.
		System.setIn(new ByteArrayInputStream("run a b\nhello\n".getBytes()));
		System.setOut(new PrintStream(out, true));
		try {
			NestedVMConsole.main(new String[] {"baseDir=" + sample(), "compiler=" + url + "/compile"});
		} finally {
			System.setIn(stdin);
			System.setOut(stdout);
		}
		assertTrue(out.toString(), out.toString().contains("arg 1: a\narg 2: b\ninput? read: hello\n"));
	}
}
