// Stand-in for the vendor's font download server, which can't be reached from here: it serves the two font packs (pdffonts.zip for the PDF viewer, fonts2.zip for the documents), each a zip of the free fonts on the class path (PDFBox's Liberation Sans).
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FontServer extends StandInServer {
	/** The fonts of each pack, as class path resources. */
	public static final String[] FONTS = { "org/apache/pdfbox/resources/ttf/LiberationSans-Regular.ttf" };

	public FontServer() {
		super(null);
	}

	@Override
	protected void point() {
		set("com.fenlerel.office.pdf.fonts.url", base + "/pdffonts.zip");
		set("com.fenlerel.office.fonts.url", base + "/fonts2.zip");
	}

	@Override
	protected void answer(HttpExchange exchange, String path) throws Exception {
		if (!path.equals("/pdffonts.zip") && !path.equals("/fonts2.zip")) {
			reply(exchange, 404, "text/plain", "");
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String font : FONTS) {
				zip.putNextEntry(new ZipEntry(font.substring(font.lastIndexOf('/') + 1)));
				try (InputStream in = FontServer.class.getClassLoader().getResourceAsStream(font)) {
					zip.write(read(in));
				}
				zip.closeEntry();
			}
		}
		reply(exchange, 200, "application/zip", bytes.toByteArray());
	}
}
