// Stand-in for OneDrive's Live Connect servers (the token endpoint and the REST API v5.0), which can't be reached from here: one user whose OneDrive is a folder of this machine; the token endpoint hands out the tokens the later requests must carry.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class OneDriveServer extends StandInServer {
	/** The user's address, as the account shows it. */
	public static final String USER = "onedrive@example.com";
	private static final String UID = "user1";
	private static final String UPDATED = "yyyy-MM-dd'T'HH:mm:ssZ";
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	public OneDriveServer(File folder) {
		super(folder);
	}

	@Override
	protected void point() {
		set("com.microsoft.live.apiUrl", base + "/v5.0");
		set("com.microsoft.live.authUrl", base);
	}

	@Override
	protected void answer(HttpExchange exchange, String path) throws Exception {
		String method = exchange.getRequestMethod();
		byte[] body = read(exchange.getRequestBody());
		if (path.equals("/oauth20_token.srf")) {
			Map<String, String> form = params(new String(body, StandardCharsets.UTF_8));
			if (form.containsKey("refresh_token") && !tokens.contains("refresh:" + form.get("refresh_token"))) {
				reply(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
				return;
			}
			String n = String.valueOf(tokens.size() + 1);
			tokens.add("LIVE" + n);
			tokens.add("refresh:REFRESH" + n);
			reply(exchange, 200, "application/json", "{\"access_token\":\"LIVE" + n + "\",\"refresh_token\":\"REFRESH" + n + "\",\"token_type\":\"bearer\"}");
			return;
		}
		String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		if (!tokens.contains(auth.substring(auth.indexOf(' ') + 1))) {
			reply(exchange, 401, "application/json", "{\"error\":{\"code\":\"request_token_invalid\",\"message\":\"The access token isn't valid.\"}}");
			return;
		}
		String rest = path.substring("/v5.0/".length());
		if (rest.equals("me")) {
			reply(exchange, 200, "application/json", "{\"id\":\"" + UID + "\",\"name\":\"OneDrive user\",\"emails\":{\"account\":" + quote(USER) + "}}");
		} else if (rest.equals(UID + "/skydrive/shared")) {
			reply(exchange, 200, "application/json", "{\"data\":[]}");
		} else if (rest.endsWith("/files") && method.equals("GET")) {
			StringBuilder json = new StringBuilder();
			for (File child : list(item(rest.substring(0, rest.length() - 6)))) {
				json.append(json.length() == 0 ? "" : ",").append(item(child));
			}
			reply(exchange, 200, "application/json", "{\"data\":[" + json + "]}");
		} else if (rest.contains("/files/") && method.equals("PUT")) {
			int at = rest.lastIndexOf("/files/");
			File file = new File(item(rest.substring(0, at)), rest.substring(at + 7));
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(body);
			}
			reply(exchange, 201, "application/json", "{\"id\":\"" + id(file) + "\",\"name\":" + quote(file.getName()) + "}");
		} else if (rest.endsWith("/content")) {
			reply(exchange, 200, "application/octet-stream", Files.readAllBytes(item(rest.substring(0, rest.length() - 8)).toPath()));
		} else if (method.equals("POST")) {
			String name = new String(body, StandardCharsets.UTF_8).replaceAll("(?s).*\"name\"\\s*:\\s*\"([^\"]*)\".*", "$1");
			File folder = new File(item(rest), name);
			if (folder.exists() || !folder.mkdir()) {
				reply(exchange, 400, "application/json", "{\"error\":{\"code\":\"resource_already_exists\",\"message\":\"The resource already exists.\"}}");
				return;
			}
			reply(exchange, 201, "application/json", item(folder));
		} else if (method.equals("DELETE")) {
			delete(item(rest));
			reply(exchange, 204, null, new byte[0]);
		} else {
			reply(exchange, 200, "application/json", item(item(rest)));
		}
	}

	/** The file or folder of an id; the user's "skydrive" is the root. */
	private File item(String id) throws Exception {
		if (id.equals(UID + "/skydrive") || id.equals("me/skydrive")) {
			return root;
		}
		return byId(id.substring(id.indexOf('.') + 1));
	}

	@Override
	protected String id(File file) throws java.io.IOException {
		return (file.isDirectory() ? "folder." : "file.") + super.id(file);
	}

	/** A file or folder as Live Connect describes it. */
	private String item(File file) throws Exception {
		return "{\"id\":\"" + id(file) + "\",\"name\":" + quote(file.getName()) + ",\"type\":\"" + (file.isDirectory() ? "folder" : "file")
				+ "\",\"size\":" + (file.isFile() ? file.length() : 0) + ",\"updated_time\":\"" + time(file, UPDATED) + "\"}";
	}
}
