// Stand-in for the vendor's e-mail registration server (reguser_office.php), which can't be reached from here: it records each address sent to it and answers 0, "registered".
package servers;

import com.sun.net.httpserver.HttpExchange;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class MailRegisterServer extends StandInServer {
	/** The addresses registered, in the order they came. */
	public final List<String> addresses = new CopyOnWriteArrayList<String>();

	public MailRegisterServer() {
		super(null);
	}

	@Override
	protected void point() {
		set("com.fenlerel.office.mailRegisterUrl", base + "/reguser_office.php");
	}

	@Override
	protected void answer(HttpExchange exchange, String path) throws Exception {
		String email = params(exchange.getRequestURI().getRawQuery()).get("email");
		if (!path.equals("/reguser_office.php") || email == null || email.isEmpty()) {
			reply(exchange, 404, "text/plain", "");
			return;
		}
		addresses.add(email);
		System.out.println("MailRegisterServer: registered " + email);
		reply(exchange, 200, "text/plain", "0");
	}
}
