// Stand-in for the vendor's house-ad server (mobile/adv/), which can't be reached from here, and for no ad network: it answers the ads it was given, at most two, in the program's form (title, subtitle, page, then the low, mid and high density icon addresses, a line each), and serves each ad's icon, a square of one colour.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public class AdServer extends StandInServer {
	private static final int[] COLOURS = { 0x2E7D32, 0xC62828 };
	/** Each ad's title, subtitle and page. */
	private final List<String[]> ads = new CopyOnWriteArrayList<String[]>();

	public AdServer() {
		super(null);
	}

	/** Adds an ad whose tap opens the page. */
	public AdServer add(String title, String subtitle, String page) {
		ads.add(new String[] { title, subtitle, page });
		return this;
	}

	@Override
	protected void point() {
		set("com.fenlerel.office.adsUrl", base + "/mobile/adv/");
	}

	@Override
	protected void answer(HttpExchange exchange, String path) throws Exception {
		if (path.equals("/mobile/adv/")) {
			StringBuilder out = new StringBuilder();
			for (int i = 0; i < ads.size() && i < 2; i++) {
				String icon = base + "/mobile/adv/icon" + i + ".png\n";
				out.append(ads.get(i)[0]).append('\n').append(ads.get(i)[1]).append('\n').append(ads.get(i)[2]).append('\n')
						.append(icon).append(icon).append(icon);
			}
			reply(exchange, 200, "text/plain", out.toString());
		} else if (path.matches("/mobile/adv/icon[01]\\.png") && path.charAt(16) - '0' < ads.size()) {
			BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < 48; y++) {
				for (int x = 0; x < 48; x++) {
					image.setRGB(x, y, COLOURS[path.charAt(16) - '0']);
				}
			}
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			ImageIO.write(image, "png", png);
			reply(exchange, 200, "image/png", png.toByteArray());
		} else {
			reply(exchange, 404, "text/plain", "");
		}
	}
}
