package planserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the plan server that the app logs in to and uploads plans to, which can't be had
 * here. It listens on this machine's loopback address, checks names and passwords against the
 * accounts that it is given, and stores each upload under the user's id.
 *
 *   POST /mLogin.php   form username, password   answers "confirmed:<user id>" or "failed"
 *   POST /mUpload.php?userid=ID&filename=NAME    the body is the file; 200, or 403 for no such id
 *
 * Start it with: java stubs/planserver/UploadServer.java PORT USER:PASSWORD [USER:PASSWORD ...]
 */
public class UploadServer {

	private final HttpServer server;
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, String> ids = new HashMap<String, String>();
	private final Map<String, byte[]> uploads = new ConcurrentHashMap<String, byte[]>();

	/** accounts maps each user name to its password; the users get the ids 1, 2, ... in order. */
	public UploadServer(int port, Map<String, String> accounts) throws IOException {
		for (Map.Entry<String, String> account : accounts.entrySet()) {
			passwords.put(account.getKey(), account.getValue());
			ids.put(account.getKey(), String.valueOf(ids.size() + 1));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/mLogin.php", this::login);
		server.createContext("/mUpload.php", this::upload);
		server.start();
	}

	/** The address to point the app at, as http://host:port. */
	public String address() {
		InetSocketAddress at = server.getAddress();
		return "http://" + at.getAddress().getHostAddress() + ":" + at.getPort();
	}

	/** What the user of that id uploaded under that file name, or null. */
	public byte[] uploaded(String userID, String fileName) {
		return uploads.get(userID + "/" + fileName);
	}

	public void stop() {
		server.stop(0);
	}

	private void login(HttpExchange exchange) throws IOException {
		Map<String, String> form = parse(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
		String user = form.get("username");
		boolean known = user != null && passwords.containsKey(user)
				&& passwords.get(user).equals(form.get("password"));
		answer(exchange, 200, known ? "confirmed:" + ids.get(user) : "failed");
	}

	private void upload(HttpExchange exchange) throws IOException {
		Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
		byte[] body = readAll(exchange.getRequestBody());
		String userID = query.get("userid");
		if (userID == null || !ids.containsValue(userID) || query.get("filename") == null) {
			answer(exchange, 403, "unknown user");
			return;
		}
		uploads.put(userID + "/" + query.get("filename"), body);
		answer(exchange, 200, "ok");
	}

	private static Map<String, String> parse(String form) {
		Map<String, String> fields = new HashMap<String, String>();
		if (form == null) return fields;
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
					URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		return fields;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	private static void answer(HttpExchange exchange, int status, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		Map<String, String> accounts = new LinkedHashMap<String, String>();
		for (int i = 1; i < args.length; i++) {
			String[] account = args[i].split(":", 2);
			accounts.put(account[0], account[1]);
		}
		UploadServer server = new UploadServer(Integer.parseInt(args[0]), accounts);
		System.out.println("Plan server stand-in at " + server.address());
	}
}
