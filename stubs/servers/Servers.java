// The stand-in servers together, as the start runs them: each service's server on a free port of this machine, the program's settings pointed at them.
package servers;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class Servers {
	/**
	 * Starts every stand-in server; the storage services (Dropbox, Box, OneDrive, SugarSync and
	 * Google Drive) keep their files in the folder, and the web site serves its files; the house-ad
	 * server has one ad, whose page is on that site.
	 */
	public static List<StandInServer> start(File folder) throws IOException {
		folder.mkdirs();
		GoogleServer google = new GoogleServer(folder);
		WebSiteServer site = new WebSiteServer(folder);
		AdServer ads = new AdServer();
		List<StandInServer> servers = Arrays.asList(new DropboxServer(folder), new BoxServer(folder), new OneDriveServer(folder),
				new SugarSyncServer(folder).addUser(SugarSyncServer.USER, SugarSyncServer.PASSWORD), google,
				new CloudPrintServer(google, "Local printer"), new MailRegisterServer(), new FontServer(),
				new PdfConverterServer(), site, ads);
		for (StandInServer server : servers) {
			server.start();
			System.out.println("servers: " + server.getClass().getSimpleName() + " at " + server.getBase());
		}
		ads.add("Dictionary", "Look words up", site.getBase() + "/dictionary.html");
		return servers;
	}
}
