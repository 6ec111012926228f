/*
 * Stand-in for the compile service (C to a Java Main.class) and the upload server, which can't
 * be had here. It builds with the machine's gcc; the Main.class it answers runs that executable.
 * Start: java stubs/CompileServer.java PORT UPLOADDIR (listens on 127.0.0.1 only).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.tools.ToolProvider;

public class CompileServer {
	public static void main(String[] args) throws Exception {
		File uploadDir = new File(args[1]);
		uploadDir.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		server.createContext("/compile", ex -> {
			try {
				File dir = Files.createTempDirectory("compile").toFile();
				List<String> command = new ArrayList<>(List.of("gcc", "-o", "main"));
				for (String path : store(ex, dir, false)) {
					String suffix = path.substring(path.lastIndexOf('.') + 1);
					if (suffix.matches("(?i)c|cc|cpp|cxx|cp|c\\+\\+")) {
						command.add(path);
						if (!suffix.equals("c")) command.set(0, "g++");
					}
				}
				Process gcc = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
				byte[] messages = gcc.getInputStream().readAllBytes();
				if (gcc.waitFor() != 0) {
					answer(ex, "text/plain", messages);
					return;
				}
				File main = new File(dir, "Main.java");
				Files.writeString(main.toPath(), "public class Main { public static void main(String[] a) throws Exception {"
						+ " java.util.List<String> c = new java.util.ArrayList<>(java.util.List.of(\""
						+ new File(dir, "main").getPath() + "\")); c.addAll(java.util.List.of(a));"
						+ " System.exit(new ProcessBuilder(c).inheritIO().start().waitFor()); } }");
				ToolProvider.getSystemJavaCompiler().run(null, null, null, main.getPath());
				answer(ex, "application/octet-stream", Files.readAllBytes(new File(dir, "Main.class").toPath()));
			} catch (Exception e) {
				answer(ex, "text/plain", e.toString().getBytes());
			}
		});
		server.createContext("/upload", ex -> {
			try {
				answer(ex, "text/plain", ("stored " + store(ex, uploadDir, true) + "\n").getBytes());
			} catch (Exception e) {
				answer(ex, "text/plain", e.toString().getBytes());
			}
		});
		server.start();
	}

	/** Stores each multipart file under dir (by its base name when flat) and lists their paths. */
	static List<String> store(HttpExchange ex, File dir, boolean flat) throws Exception {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = type.substring(type.indexOf("boundary=") + 9);
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		List<String> paths = new ArrayList<>();
		for (String part : body.split(Pattern.quote("\r\n--" + boundary))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher m = Pattern.compile("filename=\"([^\"]*)\"").matcher(part);
			if (end < 0 || !m.find() || m.start() > end) continue;
			String path = new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
			if (flat) path = new File(path).getName();
			if (path.startsWith("/") || Arrays.asList(path.split("/")).contains("..")) throw new IllegalArgumentException("refused: " + path);
			File file = new File(dir, path);
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), part.substring(end + 4).getBytes(StandardCharsets.ISO_8859_1));
			paths.add(path);
		}
		return paths;
	}

	static void answer(HttpExchange ex, String type, byte[] bytes) throws java.io.IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(200, bytes.length);
		ex.getResponseBody().write(bytes);
		ex.close();
	}
}
