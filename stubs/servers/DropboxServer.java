// Stand-in for Dropbox's API v1 servers (api and api-content), which can't be reached from here: one user whose Dropbox is a folder of this machine; the sign-in hands out a token pair that the later requests must carry.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class DropboxServer extends StandInServer {
	/** The user's name, as the account shows it. */
	public static final String USER = "Dropbox user";
	private static final String MODIFIED = "EEE, dd MMM yyyy HH:mm:ss Z";
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();

	public DropboxServer(File folder) {
		super(folder);
	}

	@Override
	protected void point() {
		set("com.dropbox.client2.apiUrl", base + "/1");
		set("com.dropbox.client2.contentUrl", base + "/1");
	}

	@Override
	protected void answer(HttpExchange exchange, String path) throws Exception {
		String auth = String.valueOf(exchange.getRequestHeaders().getFirst("Authorization"));
		// A request to this path gets a new token pair with no request token or signature checked,
		// unlike Dropbox's OAuth 1.0 exchange, which requires both.
		if (path.equals("/1/oauth/access_token")) {
			String key = "KEY" + (tokens.size() + 1);
			tokens.add(key);
			reply(exchange, 200, "text/plain", "oauth_token=" + key + "&oauth_token_secret=SECRET" + tokens.size());
			return;
		}
		// Only the oauth_token value of the header is checked against the tokens handed out; the
		// request's signature is never checked, as Dropbox does.
		java.util.regex.Matcher token = java.util.regex.Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(auth);
		if (!token.find() || !tokens.contains(token.group(1))) {
			reply(exchange, 401, "application/json", "{\"error\":\"Unauthorized\"}");
			return;
		}
		Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
		if (path.equals("/1/account/info")) {
			reply(exchange, 200, "application/json", "{\"display_name\":" + quote(USER) + ",\"uid\":1}");
		} else if (path.startsWith("/1/metadata/dropbox")) {
			File file = file(path.substring("/1/metadata/dropbox".length()));
			if (!file.exists()) {
				reply(exchange, 404, "application/json", "{\"error\":\"Path not found\"}");
				return;
			}
			StringBuilder json = new StringBuilder(entry(file));
			if (file.isDirectory() && !"false".equals(query.get("list"))) {
				json.setLength(json.length() - 1);
				json.append(",\"contents\":[");
				for (File child : list(file)) {
					json.append(json.charAt(json.length() - 1) == '[' ? "" : ",").append(entry(child));
				}
				json.append("]}");
			}
			reply(exchange, 200, "application/json", json.toString());
		} else if (path.startsWith("/1/files/dropbox/")) {
			File file = file(path.substring("/1/files/dropbox".length()));
			if (!file.isFile()) {
				reply(exchange, 404, "application/json", "{\"error\":\"File not found\"}");
				return;
			}
			reply(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
		} else if (path.startsWith("/1/files_put/dropbox/")) {
			File file = file(path.substring("/1/files_put/dropbox".length()));
			file.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(file)) {
				out.write(read(exchange.getRequestBody()));
			}
			reply(exchange, 200, "application/json", entry(file));
		} else if (path.equals("/1/fileops/delete")) {
			File file = file(query.get("path"));
			if (!file.exists()) {
				reply(exchange, 404, "application/json", "{\"error\":\"Path not found\"}");
				return;
			}
			String json = entry(file);
			delete(file);
			reply(exchange, 200, "application/json", json.substring(0, json.length() - 1) + ",\"is_deleted\":true}");
		} else if (path.equals("/1/fileops/create_folder")) {
			File file = file(query.get("path"));
			if (file.exists() || !file.mkdirs()) {
				reply(exchange, 403, "application/json", "{\"error\":\"There is already a file at the given destination.\"}");
				return;
			}
			reply(exchange, 200, "application/json", entry(file));
		} else {
			reply(exchange, 404, "application/json", "{\"error\":\"Unknown call\"}");
		}
	}

	/** The metadata of a file or folder. */
	private String entry(File file) throws Exception {
		String path = "/" + path(file);
		// The entries here carry no size, icon or root fields, all of which Dropbox's v1 metadata
		// includes.
		String json = "{\"path\":" + quote(path) + ",\"is_dir\":" + file.isDirectory() + ",\"bytes\":" + (file.isFile() ? file.length() : 0)
				+ ",\"modified\":" + quote(time(file, MODIFIED));
		if (file.isFile()) {
			String type = java.net.URLConnection.guessContentTypeFromName(file.getName());
			json += ",\"rev\":" + quote(Long.toHexString(file.lastModified())) + ",\"thumb_exists\":false"
					+ (type != null ? ",\"mime_type\":" + quote(type) : "");
		}
		return json + "}";
	}
}
