// Stand-in for Box's API 2.0 servers (app, api and upload), which can't be reached from here: one user whose Box is a folder of this machine; the sign-in page approves that user at once and hands out a code, traded for the tokens the later requests must carry.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class BoxServer extends StandInServer {
	/** The user's login, as the account shows it. */
	public static final String USER = "box@example.com";
	private static final String MODIFIED = "yyyy-MM-dd'T'HH:mm:ssXXX";
	private final Set<String> codes = ConcurrentHashMap.newKeySet();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	public BoxServer(File folder) {
		super(folder);
	}

	@Override
	protected void point() {
		// the upload and sign-in addresses fall back to this one
		set("com.fenlerel.boxnet.apiUrl", base);
	}

	@Override
	protected void answer(HttpExchange exchange, String path) throws Exception {
		String method = exchange.getRequestMethod();
		byte[] body = read(exchange.getRequestBody());
		if (path.equals("/api/oauth2/authorize")) {
			String code = "CODE" + (codes.size() + 1);
			codes.add(code);
			redirect(exchange, base + "/done?code=" + code + "&state=" + params(exchange.getRequestURI().getRawQuery()).get("state"));
			return;
		}
		if (path.equals("/api/oauth2/token")) {
			Map<String, String> form = params(new String(body, StandardCharsets.UTF_8));
			if (!codes.remove(String.valueOf(form.get("code"))) && !tokens.contains("refresh:" + form.get("refresh_token"))) {
				reply(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
				return;
			}
			String n = String.valueOf(tokens.size() + 1);
			tokens.add("ACCESS" + n);
			tokens.add("refresh:REFRESH" + n);
			reply(exchange, 200, "application/json", "{\"access_token\":\"ACCESS" + n + "\",\"refresh_token\":\"REFRESH" + n
					+ "\",\"expires_in\":3600,\"token_type\":\"bearer\"}");
			return;
		}
		String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		if (!tokens.contains(auth.substring(auth.indexOf(' ') + 1))) {
			reply(exchange, 401, "application/json", "{\"type\":\"error\",\"status\":401,\"code\":\"unauthorized\"}");
			return;
		}
		String[] parts = path.split("/");
		if (path.equals("/2.0/users/me")) {
			reply(exchange, 200, "application/json", "{\"type\":\"user\",\"id\":\"1\",\"name\":\"Box user\",\"login\":" + quote(USER) + "}");
		} else if (path.matches("/2.0/folders/[^/]+/items")) {
			File folder = folder(parts[3]);
			StringBuilder json = new StringBuilder();
			for (File child : list(folder)) {
				json.append(json.length() == 0 ? "" : ",").append(item(child));
			}
			reply(exchange, 200, "application/json", "{\"total_count\":" + list(folder).length + ",\"offset\":0,\"limit\":1000,\"entries\":[" + json + "]}");
		} else if (path.matches("/2.0/files/[^/]+/content")) {
			reply(exchange, 200, "application/octet-stream", Files.readAllBytes(byId(parts[3]).toPath()));
		} else if (path.matches("/api/2.0/files(/[^/]+)?/content") && method.equals("POST")) {
			Map<String, byte[]> form = parts(exchange, body);
			File file;
			if (parts.length == 6) {
				// a new version of a file
				file = byId(parts[4]);
			} else {
				// the new file's folder in a part of its own, its name in the metadata part
				String parent = new String(form.get("parent_id"), StandardCharsets.UTF_8);
				String name = new String(form.get("metadata"), StandardCharsets.UTF_8).replaceAll("(?s).*\"name\"\\s*:\\s*\"([^\"]*)\".*", "$1");
				file = new File(folder(parent), name);
				if (file.exists()) {
					reply(exchange, 409, "application/json", "{\"type\":\"error\",\"status\":409,\"code\":\"item_name_in_use\"}");
					return;
				}
			}
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(form.get("file"));
			}
			reply(exchange, 201, "application/json", "{\"total_count\":1,\"entries\":[" + item(file) + "]}");
		} else if (path.equals("/2.0/folders") && method.equals("POST")) {
			String json = new String(body, StandardCharsets.UTF_8);
			String name = json.replaceAll("(?s).*\"name\"\\s*:\\s*\"([^\"]*)\".*", "$1");
			String parent = json.replaceAll("(?s).*\"parent\"\\s*:\\s*\\{\\s*\"id\"\\s*:\\s*\"([^\"]*)\".*", "$1");
			File folder = new File(folder(parent), name);
			if (folder.exists() || !folder.mkdir()) {
				reply(exchange, 409, "application/json", "{\"type\":\"error\",\"status\":409,\"code\":\"item_name_in_use\"}");
				return;
			}
			reply(exchange, 201, "application/json", item(folder));
		} else if (path.matches("/2.0/(files|folders)/[^/]+") && method.equals("DELETE")) {
			delete(byId(parts[3]));
			reply(exchange, 204, null, new byte[0]);
		} else {
			reply(exchange, 404, "application/json", "{\"type\":\"error\",\"status\":404,\"code\":\"not_found\"}");
		}
	}

	/** The folder of an id; "0" is the root. */
	private File folder(String id) throws Exception {
		return id.equals("0") ? root : byId(id);
	}

	/** A file or folder as Box describes it. */
	private String item(File file) throws Exception {
		return "{\"type\":\"" + (file.isDirectory() ? "folder" : "file") + "\",\"id\":\"" + id(file) + "\",\"name\":" + quote(file.getName())
				+ ",\"size\":" + (file.isFile() ? file.length() : 0) + ",\"modified_at\":\"" + time(file, MODIFIED) + "\"}";
	}
}
