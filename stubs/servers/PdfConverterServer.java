// Stand-in for the vendor's PDF conversion server (pdf-service.example/api/pdf), which can't be reached from here: a PDF posted to it becomes a job that converts its text (Apache PDFBox's text extraction) into a plain document, an RTF for .doc (the word editor reads it by its content) or a CSV for .xls (one row a line); other formats fail.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;

public class PdfConverterServer extends StandInServer {
	/** A job's state as the program reads it: 0 queued, 1 converting, 2 done, 3 failed. */
	private final Map<String, Integer> states = new ConcurrentHashMap<String, Integer>();
	private final Map<String, byte[]> results = new ConcurrentHashMap<String, byte[]>();
	private final AtomicInteger count = new AtomicInteger();
	private final ExecutorService converter = Executors.newSingleThreadExecutor();

	public PdfConverterServer() {
		super(null);
	}

	@Override
	protected void point() {
		set("com.fenlerel.pdfconverter.url", base + "/api/pdf");
	}

	@Override
	protected void answer(HttpExchange exchange, String path) throws Exception {
		if (path.equals("/api/pdf") && exchange.getRequestMethod().equals("POST")) {
			Map<String, byte[]> parts = parts(exchange, body(exchange));
			final String id = String.valueOf(count.incrementAndGet());
			final byte[] pdf = parts.get("file");
			final String format = parts.containsKey("output_format") ? new String(parts.get("output_format"), StandardCharsets.UTF_8) : "";
			states.put(id, 0);
			job(exchange, id, 0);
			converter.execute(() -> convert(id, pdf, format));
		} else if (path.startsWith("/api/pdf/") && states.containsKey(path.substring(9))) {
			String id = path.substring(9);
			int state = states.get(id);
			if (state == 2) {
				reply(exchange, 200, "application/octet-stream", results.remove(id));
				states.remove(id);
			} else {
				job(exchange, id, state);
			}
		} else {
			reply(exchange, 404, "text/plain", "");
		}
	}

	/** A job's state as read once: a job done since is fetched by the next poll, never reported as 2 in XML. */
	private void job(HttpExchange exchange, String id, int state) throws Exception {
		reply(exchange, 200, "application/xml", "<job><jobId>" + id + "</jobId><state>" + state + "</state></job>");
	}

	private void convert(String id, byte[] pdf, String format) {
		states.put(id, 1);
		try (PDDocument document = Loader.loadPDF(pdf)) {
			PDFTextStripper stripper = new PDFTextStripper();
			stripper.setSortByPosition(true);
			StringBuilder out = new StringBuilder();
			if (format.equals("0")) {
				out.append("{\\rtf1\\ansi\\deff0{\\fonttbl{\\f0 Arial;}}\\f0\\fs24\n");
				for (int page = 1; page <= document.getNumberOfPages(); page++) {
					stripper.setStartPage(page);
					stripper.setEndPage(page);
					for (String line : stripper.getText(document).split("\r?\n")) {
						out.append(rtf(line)).append("\\par\n");
					}
					out.append(page < document.getNumberOfPages() ? "\\page\n" : "");
				}
				out.append("}");
			} else if (format.equals("4")) {
				for (String line : stripper.getText(document).split("\r?\n")) {
					out.append('"').append(line.replace("\"", "\"\"")).append("\"\r\n");
				}
			} else {
				throw new IllegalArgumentException("no converter to format " + format);
			}
			results.put(id, out.toString().getBytes(StandardCharsets.UTF_8));
			states.put(id, 2);
			System.out.println("PdfConverterServer: job " + id + " converted to format " + format);
		} catch (Exception e) {
			states.put(id, 3);
			System.out.println("PdfConverterServer: job " + id + " failed: " + e);
		}
	}

	/** A line of text in RTF: its control characters escaped, other than ASCII as \\uN. */
	private static String rtf(String text) {
		StringBuilder out = new StringBuilder();
		for (char c : text.toCharArray()) {
			if (c == '\\' || c == '{' || c == '}') {
				out.append('\\').append(c);
			} else if (c > 127) {
				out.append("\\u").append((int) (short) c).append('?');
			} else {
				out.append(c);
			}
		}
		return out.toString();
	}

	@Override
	protected void halt() {
		super.halt();
		converter.shutdownNow();
	}
}
