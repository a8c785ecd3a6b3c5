// Stand-in for the web sites the program opens or downloads from, which can't be reached from here: the vendor's updates, support and help pages and any address a download is given; it serves the files of a folder (updates.html, support.html, help/<screen>.html, whatever else the folder holds) by their paths, the query left aside.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.file.Files;

public class WebSiteServer extends StandInServer {
	public WebSiteServer(File folder) {
		super(folder);
	}

	@Override
	protected void point() {
		set("com.fenlerel.office.updatesUrl", base + "/updates.html");
		set("com.fenlerel.office.supportUrl", base + "/support.html");
		set("com.fenlerel.office.helpUrl", base + "/help/");
		set("com.fenlerel.office.adBannerUrl", base + "/");
	}

	@Override
	protected void answer(HttpExchange exchange, String path) throws Exception {
		File file = file(path);
		if (file.isDirectory()) {
			file = new File(file, "index.html");
		}
		if (!exchange.getRequestMethod().equals("GET") || !file.isFile()) {
			reply(exchange, 404, "text/plain", "not found");
			return;
		}
		String type = Files.probeContentType(file.toPath());
		reply(exchange, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file.toPath()));
	}
}
