// Stand-in for Google Cloud Print's server, which can't be reached from here: it keeps the user's printers and the jobs sent to them (queued, never printed), and takes the access tokens that GoogleServer handed out for the cloud print scope.
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class CloudPrintServer extends StandInServer {
	/** A job sent to a printer. */
	public static class Job {
		public final String id, printerId, title, contentType;
		public final byte[] content;
		final long created = System.currentTimeMillis();
		final int pages;

		Job(String id, String printerId, String title, String contentType, byte[] content) {
			this.id = id;
			this.printerId = printerId;
			this.title = title;
			this.contentType = contentType;
			this.content = content;
			this.pages = pages(content);
		}

		/** The pages of a PDF, else one. */
		private static int pages(byte[] content) {
			try (org.apache.pdfbox.pdmodel.PDDocument pdf = org.apache.pdfbox.Loader.loadPDF(content)) {
				return pdf.getNumberOfPages();
			} catch (Exception notPdf) {
				return 1;
			}
		}
	}

	private final GoogleServer google;
	/** The printers by id, each with its name. */
	private final Map<String, String> printers = new java.util.LinkedHashMap<String, String>();
	public final List<Job> jobs = new CopyOnWriteArrayList<Job>();
	private final AtomicInteger count = new AtomicInteger();
	/** What each printer can be set to, in a printer's details: its paper size. */
	private static final String CAPABILITIES = ",\"capabilities\":[{\"name\":\"psk:PageMediaSize\",\"displayName\":\"Paper size\",\"type\":\"Feature\","
			+ "\"options\":[{\"name\":\"psk:ISOA4\",\"displayName\":\"A4\",\"default\":true},{\"name\":\"psk:NorthAmericaLetter\",\"displayName\":\"Letter\"}]}]";

	/** A server whose user (GoogleServer's) has one printer of that name. */
	public CloudPrintServer(GoogleServer google, String printer) {
		super(null);
		this.google = google;
		printers.put("printer1", printer);
	}

	@Override
	protected void point() {
		set("com.fenlerel.gcp.serverUrl", base + "/cloudprint/");
	}

	@Override
	protected void answer(HttpExchange exchange, String path) throws Exception {
		byte[] body = read(exchange.getRequestBody());
		Map<String, String> query = params(exchange.getRequestURI().getRawQuery());
		String scopes = google.scopes(GoogleServer.bearer(exchange));
		if (scopes == null || !scopes.contains("/auth/cloudprint")) {
			reply(exchange, 403, "application/json", "{\"success\":false,\"message\":\"User credentials required\"}");
			return;
		}
		String command = path.substring("/cloudprint/".length());
		String printerId = query.get("printerid");
		StringBuilder json = new StringBuilder();
		if (command.equals("search") || command.equals("printer")) {
			for (Map.Entry<String, String> printer : printers.entrySet()) {
				if (printerId == null || printerId.equals(printer.getKey())) {
					// A printer's details list only a paper-size capability here, whereas Cloud
					// Print gives each printer its full set of capabilities.
					json.append(json.length() == 0 ? "" : ",").append("{\"id\":").append(quote(printer.getKey())).append(",\"name\":")
							.append(quote(printer.getValue())).append(",\"displayName\":").append(quote(printer.getValue()))
							.append(",\"connectionStatus\":\"ONLINE\",\"status\":\"\",\"queuedJobsCount\":").append(queued(printer.getKey()))
							.append(command.equals("printer") ? CAPABILITIES : "").append("}");
				}
			}
			reply(exchange, 200, "application/json", "{\"success\":true,\"printers\":[" + json + "]}");
		} else if (command.equals("submit") && printers.containsKey(printerId)) {
			Map<String, byte[]> form = parts(exchange, body);
			Job job = submit(printerId, new String(form.get("title"), StandardCharsets.UTF_8), new String(form.get("contentType"), StandardCharsets.UTF_8),
					form.get("file"));
			reply(exchange, 200, "application/json", "{\"success\":true,\"message\":\"Print job added.\",\"job\":" + job(job) + "}");
		} else if (command.equals("jobs")) {
			for (int i = jobs.size() - 1; i >= 0; i--) {
				if (printerId == null || printerId.equals(jobs.get(i).printerId)) {
					json.append(json.length() == 0 ? "" : ",").append(job(jobs.get(i)));
				}
			}
			reply(exchange, 200, "application/json", "{\"success\":true,\"jobs\":[" + json + "]}");
		} else if (command.equals("deletejob")) {
			boolean deleted = jobs.removeIf(job -> job.id.equals(query.get("jobid")));
			reply(exchange, 200, "application/json", "{\"success\":" + deleted + ",\"message\":\"" + (deleted ? "Print job deleted." : "No such job.") + "\"}");
		} else {
			reply(exchange, 200, "application/json", "{\"success\":false,\"message\":\"Unknown request.\"}");
		}
	}

	/** Queues a job for the printer, as a print from any of the user's devices does. */
	public Job submit(String printerId, String title, String contentType, byte[] content) {
		Job job = new Job("job" + count.incrementAndGet(), printerId, title, contentType, content);
		jobs.add(job);
		System.out.println("CloudPrintServer: job " + job.id + " \"" + job.title + "\" (" + job.contentType + ", " + job.content.length
				+ " bytes, " + job.pages + " page(s)) queued for " + printers.get(printerId));
		return job;
	}

	private int queued(String printerId) {
		int n = 0;
		for (Job job : jobs) {
			n += job.printerId.equals(printerId) ? 1 : 0;
		}
		return n;
	}

	private String job(Job job) {
		// Every job stays QUEUED and keeps its update time equal to its creation time, unlike
		// Cloud Print, whose jobs move on to IN_PROGRESS and DONE once the printer takes them.
		return "{\"id\":" + quote(job.id) + ",\"printerid\":" + quote(job.printerId) + ",\"title\":" + quote(job.title) + ",\"printerName\":"
				+ quote(printers.get(job.printerId)) + ",\"status\":\"QUEUED\",\"contentType\":" + quote(job.contentType) + ",\"createTime\":\""
				+ job.created + "\",\"updateTime\":\"" + job.created + "\",\"numberOfPages\":\"" + job.pages + "\"}";
	}
}
