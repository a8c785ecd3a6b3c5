// Stand-in for SugarSync's API and provisioning servers, which can't be reached from here: the users it knows (sign-up adds one) share one folder of this machine; a sign-in with the right password hands out the token the later requests must carry. It answers on a plain socket: the program reads the sign-in reply's Content-Type header under that exact spelling, which com.sun.net.httpserver would rewrite.
package servers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SugarSyncServer extends StandInServer {
	/** The user the start's servers know, and the password. */
	public static final String USER = "sugarsync@example.com";
	public static final String PASSWORD = "secret";
	private static final String MODIFIED = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";
	private final Map<String, String> users = new ConcurrentHashMap<String, String>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private ServerSocket server;

	public SugarSyncServer(File folder) {
		super(folder);
	}

	/** A user who can sign in with that password. */
	public SugarSyncServer addUser(String email, String password) {
		users.put(email, password);
		return this;
	}

	@Override
	protected void point() {
		set("com.fenlerel.sugarsync.apiUrl", base);
		set("com.fenlerel.sugarsync.provisioningUrl", base);
	}

	@Override
	protected void listen() throws IOException {
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		base = "http://localhost:" + server.getLocalPort();
		Thread thread = new Thread("SugarSyncServer") {
			public void run() {
				while (!server.isClosed()) {
					try (Socket socket = server.accept()) {
						answer(socket.getInputStream(), socket.getOutputStream());
					} catch (IOException e) {
					}
				}
			}
		};
		thread.setDaemon(true);
		thread.start();
	}

	@Override
	protected void halt() {
		try {
			server.close();
		} catch (IOException e) {
		}
	}

	private void answer(InputStream in, OutputStream out) throws IOException {
		String[] line0 = readLine(in).split(" ");
		if (line0.length < 2) {
			return;
		}
		String method = line0[0], path = line0[1];
		boolean chunked = false;
		int length = 0;
		String auth = null;
		for (String line; (line = readLine(in)).length() > 0; ) {
			String lower = line.toLowerCase();
			if (lower.startsWith("transfer-encoding:") && lower.contains("chunked")) {
				chunked = true;
			} else if (lower.startsWith("content-length:")) {
				length = Integer.parseInt(line.substring(15).trim());
			} else if (lower.startsWith("authorization:")) {
				auth = line.substring(14).trim();
			}
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (chunked) {
			for (int size; (size = Integer.parseInt(readLine(in).trim(), 16)) > 0; readLine(in)) {
				readFully(in, body, size);
			}
			readLine(in);
		} else {
			readFully(in, body, length);
		}
		requests.add(method + " " + path + " " + auth);
		String[] reply;
		try {
			reply = answer(method, path.split("\\?")[0], auth, body.toByteArray());
		} catch (Exception e) {
			e.printStackTrace();
			reply = new String[] { "500 Internal Server Error", "", "" };
		}
		byte[] bytes = reply[2].getBytes(StandardCharsets.ISO_8859_1);
		String headers = reply[1] + (bytes.length > 0 ? "Content-Type: application/xml; charset=UTF-8\r\n" : "");
		out.write(("HTTP/1.1 " + reply[0] + "\r\n" + headers + "Content-Length: " + bytes.length + "\r\nConnection: close\r\n\r\n")
				.getBytes(StandardCharsets.UTF_8));
		out.write(bytes);
		out.flush();
	}

	/** The status, the headers and the body (its bytes as ISO-8859-1 text) of the reply. */
	private String[] answer(String method, String path, String auth, byte[] body) throws Exception {
		String text = new String(body, StandardCharsets.UTF_8);
		if (method.equals("POST") && path.equals("/users")) {
			String email = element(text, "email");
			if (users.containsKey(email)) {
				return new String[] { "400 Bad Request", "", "" };
			}
			users.put(email, element(text, "password"));
			return new String[] { "201 Created", "", "" };
		}
		if (method.equals("POST") && path.equals("/authorization")) {
			String password = users.get(element(text, "username"));
			if (password == null || !password.equals(element(text, "password"))) {
				return new String[] { "401 Unauthorized", "", "" };
			}
			String token = base + "/authorization/TOKEN" + (tokens.size() + 1);
			tokens.add(token);
			return new String[] { "201 Created", "Location: " + token + "\r\n",
					"<authorization><user>" + base + "/user/1</user></authorization>" };
		}
		if (auth == null || !tokens.contains(auth)) {
			return new String[] { "401 Unauthorized", "", "" };
		}
		String[] parts = path.split("/");
		if (method.equals("GET") && path.endsWith("/contents")) {
			File folder = path.startsWith("/user/") ? root : byId(parts[2]);
			StringBuilder xml = new StringBuilder();
			for (File child : list(folder)) {
				String name = escape(child.getName());
				if (child.isDirectory()) {
					xml.append("<collection type=\"folder\"><displayName>").append(name).append("</displayName><ref>").append(base)
							.append("/folder/").append(id(child)).append("</ref></collection>");
				} else {
					xml.append("<file><displayName>").append(name).append("</displayName><ref>").append(base).append("/file/")
							.append(id(child)).append("</ref><size>").append(child.length()).append("</size><lastModified>")
							.append(time(child, MODIFIED)).append("</lastModified><presentOnServer>true</presentOnServer></file>");
				}
			}
			int count = list(folder).length;
			return new String[] { "200 OK", "", new String(("<collectionContents start=\"0\" hasMore=\"false\" end=\"" + (count - 1) + "\">" + xml
					+ "</collectionContents>").getBytes(StandardCharsets.UTF_8), StandardCharsets.ISO_8859_1) };
		}
		if (method.equals("POST")) {
			// a new folder or (empty) file in a folder
			File folder = path.startsWith("/user/") ? root : byId(parts[2]);
			boolean isFolder = text.contains("<folder>");
			File item = new File(folder, element(text, "displayName"));
			if (item.exists() || !(isFolder ? item.mkdir() : item.createNewFile())) {
				return new String[] { "400 Bad Request", "", "" };
			}
			return new String[] { "201 Created", "Location: " + base + (isFolder ? "/folder/" : "/file/") + id(item) + "\r\n", "" };
		}
		File item = byId(parts[2]);
		if (!item.exists()) {
			return new String[] { "404 Not Found", "", "" };
		}
		if (method.equals("GET") && path.endsWith("/data")) {
			return new String[] { "200 OK", "", new String(Files.readAllBytes(item.toPath()), StandardCharsets.ISO_8859_1) };
		}
		if (method.equals("PUT") && path.endsWith("/data")) {
			try (FileOutputStream out = new FileOutputStream(item)) {
				out.write(body);
			}
			return new String[] { "204 No Content", "", "" };
		}
		if (method.equals("DELETE")) {
			delete(item);
			return new String[] { "204 No Content", "", "" };
		}
		return new String[] { "404 Not Found", "", "" };
	}

	/** The text of the first element of that name, unescaped. */
	private static String element(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">(.*?)</" + name + ">", Pattern.DOTALL).matcher(xml);
		return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&") : null;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		for (int c; (c = in.read()) >= 0 && c != '\n'; ) {
			if (c != '\r') {
				line.append((char) c);
			}
		}
		return line.toString();
	}

	private static void readFully(InputStream in, ByteArrayOutputStream out, int size) throws IOException {
		for (int c; size-- > 0 && (c = in.read()) >= 0; ) {
			out.write(c);
		}
	}
}
