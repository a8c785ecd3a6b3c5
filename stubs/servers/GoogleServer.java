// Stand-in for Google's sign-in (OAuth 2.0 for installed apps), user info and Drive API v2 servers, which can't be reached from here: one user whose My Drive is a folder of this machine. The sign-in page approves that user at once (unless told the user denies) with a code, traded for the tokens the later requests must carry; cloud print (CloudPrintServer) takes the same tokens.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class GoogleServer extends StandInServer {
	/** The user's address, as the account shows it. */
	public static final String USER = "google@example.com";
	private static final String FOLDER = "application/vnd.google-apps.folder";
	private static final String MODIFIED = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'";
	private final AtomicInteger count = new AtomicInteger();
	/** The codes, access tokens and refresh tokens handed out, each with the scopes asked for. */
	private final Map<String, String> codes = new ConcurrentHashMap<String, String>();
	private final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	private final Map<String, String> refreshTokens = new ConcurrentHashMap<String, String>();
	/** The files that resumable uploads write to, by upload id. */
	private final Map<String, File> uploads = new ConcurrentHashMap<String, File>();
	private volatile boolean approving = true;

	public GoogleServer(File folder) {
		super(folder);
	}

	@Override
	protected void point() {
		set("com.fenlerel.gdrive.oauthUrl", base + "/o/oauth2/");
		set("com.fenlerel.gdrive.apiUrl", base + "/");
	}

	/** Whether the user at the sign-in page approves the program's access (else denies it). */
	public void setApproving(boolean approving) {
		this.approving = approving;
	}

	/** The access tokens handed out so far expire; the refresh tokens get new ones. */
	public void expireAccessTokens() {
		tokens.clear();
	}

	/** The user takes back the program's access: no token handed out so far is taken. */
	public void revoke() {
		tokens.clear();
		refreshTokens.clear();
	}

	/** The scopes of a valid access token, null for any other. */
	public String scopes(String token) {
		return token == null ? null : tokens.get(token);
	}

	@Override
	protected void answer(HttpExchange exchange, String path) throws Exception {
		String method = exchange.getRequestMethod();
		Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
		byte[] body = body(exchange);
		if (path.equals("/o/oauth2/auth")) {
			String code = "CODE" + count.incrementAndGet();
			codes.put(code, String.valueOf(query.get("scope")));
			redirect(exchange, base + "/o/oauth2/approval?response=" + (approving ? "code%3D" + code : "error%3Daccess_denied"));
		} else if (path.equals("/o/oauth2/approval")) {
			String response = query.get("response");
			reply(exchange, 200, "text/html", "<html><head><title>" + (response.startsWith("code=") ? "Success " : "Denied ") + response
					+ "</title></head><body></body></html>");
		} else if (path.equals("/o/oauth2/token")) {
			Map<String, String> form = params(new String(body, StandardCharsets.UTF_8));
			String scopes = "authorization_code".equals(form.get("grant_type")) ? codes.remove(String.valueOf(form.get("code")))
					: refreshTokens.get(String.valueOf(form.get("refresh_token")));
			if (scopes == null) {
				reply(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
				return;
			}
			String access = "ACCESS" + count.incrementAndGet();
			tokens.put(access, scopes);
			String refresh = "";
			if (form.containsKey("code")) {
				refresh = "REFRESH" + count.incrementAndGet();
				refreshTokens.put(refresh, scopes);
				refresh = ",\"refresh_token\":\"" + refresh + "\"";
			}
			reply(exchange, 200, "application/json", "{\"access_token\":\"" + access + "\"" + refresh + ",\"expires_in\":3600,\"token_type\":\"Bearer\"}");
		} else if (scopes(bearer(exchange)) == null) {
			reply(exchange, 401, "application/json", "{\"error\":{\"code\":401,\"message\":\"Invalid Credentials\"}}");
		} else if (path.equals("/oauth2/v2/userinfo")) {
			reply(exchange, 200, "application/json", "{\"id\":\"1\",\"email\":" + quote(USER) + ",\"verified_email\":true}");
		} else if (path.equals("/drive/v2/files") && method.equals("GET")) {
			reply(exchange, 200, "application/json", list(String.valueOf(query.get("q"))));
		} else if (path.startsWith("/download/")) {
			reply(exchange, 200, "application/octet-stream", Files.readAllBytes(item(path.substring(10)).toPath()));
		} else if (path.startsWith("/upload/drive/v2/files")) {
			upload(exchange, path, query, body);
		} else if (path.equals("/drive/v2/files") && method.equals("POST")) {
			// a new folder, or an empty file
			JSONObject file = new JSONObject(new String(body, StandardCharsets.UTF_8));
			File item = new File(parent(file), file.getString("title"));
			if (FOLDER.equals(file.optString("mimeType")) ? !item.mkdir() : !item.createNewFile()) {
				reply(exchange, 409, "application/json", "{\"error\":{\"code\":409,\"message\":\"exists\"}}");
				return;
			}
			reply(exchange, 200, "application/json", file(item));
		} else if (path.startsWith("/drive/v2/files/")) {
			File item = item(path.substring(16));
			if (!item.exists()) {
				reply(exchange, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"File not found\"}}");
			} else if (method.equals("DELETE")) {
				delete(item);
				reply(exchange, 204, null, new byte[0]);
			} else {
				reply(exchange, 200, "application/json", file(item));
			}
		} else {
			reply(exchange, 404, "application/json", "{\"error\":{\"code\":404,\"message\":\"Not Found\"}}");
		}
	}

	/** The access token of the request's Authorization header. */
	static String bearer(HttpExchange exchange) {
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		return auth == null ? null : auth.substring(auth.indexOf(' ') + 1);
	}

	/** The files of a listing's query: in a folder (by title too), or shared with the user (none). */
	private String list(String q) throws Exception {
		StringBuilder items = new StringBuilder();
		Matcher parent = Pattern.compile("'(.*?)' in parents").matcher(q);
		Matcher title = Pattern.compile("title='(.*)'").matcher(q);
		boolean titled = title.find();
		if (parent.find()) {
			for (File child : list(item(parent.group(1)))) {
				if (!titled || child.getName().equals(title.group(1).replace("\\'", "'").replace("\\\\", "\\"))) {
					items.append(items.length() == 0 ? "" : ",").append(file(child));
				}
			}
		}
		return "{\"kind\":\"drive#fileList\",\"items\":[" + items + "]}";
	}

	/**
	 * A media upload: a resumable one is opened (for a new file or a file's new content) and its
	 * content then sent in one or more parts; a multipart one carries the metadata and content.
	 */
	private void upload(HttpExchange exchange, String path, Map<String, String> query, byte[] body) throws Exception {
		String id = query.get("upload_id");
		if (id == null && "resumable".equals(query.get("uploadType"))) {
			File target = path.length() > 23 ? item(path.substring(23)) : new File(parent(new JSONObject(new String(body, StandardCharsets.UTF_8))),
					new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("title"));
			id = String.valueOf(count.incrementAndGet());
			uploads.put(id, target);
			exchange.getResponseHeaders().set("Location", base + "/upload/drive/v2/files?uploadType=resumable&upload_id=" + id);
			reply(exchange, 200, null, new byte[0]);
			return;
		}
		File target;
		long start = 0, total = -1;
		if (id != null) {
			target = uploads.get(id);
			Matcher range = Pattern.compile("bytes (\\d+)-\\d+/(\\d+)").matcher(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Range")));
			if (range.find()) {
				start = Long.parseLong(range.group(1));
				total = Long.parseLong(range.group(2));
			}
		} else {
			// multipart/related: the metadata part, then the content part
			String text = new String(body, StandardCharsets.ISO_8859_1);
			String boundary = text.substring(0, text.indexOf("\r\n"));
			String[] parts = text.split(Pattern.quote(boundary));
			String meta = parts[1].substring(parts[1].indexOf("\r\n\r\n") + 4).trim();
			String content = parts[2].substring(parts[2].indexOf("\r\n\r\n") + 4);
			body = content.substring(0, content.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
			JSONObject file = new JSONObject(new String(meta.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			target = path.length() > 23 ? item(path.substring(23)) : new File(parent(file), file.getString("title"));
		}
		try (FileOutputStream out = new FileOutputStream(target, start > 0)) {
			out.write(body);
		}
		if (total >= 0 && target.length() < total) {
			exchange.getResponseHeaders().set("Range", "bytes=0-" + (target.length() - 1));
			reply(exchange, 308, null, new byte[0]);
			return;
		}
		uploads.remove(id);
		reply(exchange, 200, "application/json", file(target));
	}

	/** The folder a new file's metadata names as its parent; the root when none. */
	private File parent(JSONObject file) throws Exception {
		return file.has("parents") && file.getJSONArray("parents").length() > 0
				? item(file.getJSONArray("parents").getJSONObject(0).getString("id")) : root;
	}

	/** The file or folder of an id; "root" is My Drive. */
	private File item(String id) throws IOException {
		return id.equals("root") ? root : byId(id);
	}

	/** A file or folder as Drive v2 describes it. */
	private String file(File file) throws Exception {
		String type = file.isDirectory() ? FOLDER : java.net.URLConnection.guessContentTypeFromName(file.getName());
		String json = "{\"kind\":\"drive#file\",\"id\":\"" + id(file) + "\",\"title\":" + quote(file.getName()) + ",\"mimeType\":"
				+ quote(type != null ? type : "application/octet-stream") + ",\"editable\":true,\"modifiedDate\":\"" + time(file, MODIFIED) + "\"";
		if (file.isFile()) {
			json += ",\"fileSize\":\"" + file.length() + "\",\"downloadUrl\":\"" + base + "/download/" + id(file) + "\"";
		}
		return json + "}";
	}
}
