/*
 * A stand-in for the app's server, which can't be had here: a small working server on the JDK's
 * com.sun.net.httpserver that answers every command the app sends from the records of a data file
 * (stubs/data.txt). A command is a POST of {@code <request>...</request>} to /command; the answer is
 * {@code <response code="0" message="">...</response>}. Codes: 100 unknown account token, 200 wrong
 * login or password, 201 disabled service, 202 the service needs the user's library domain (an
 * HTML message with a link), 203 no account for the social network user, 300 unknown service. A
 * request without a needed element gets HTTP 400, an unknown command 404.
 *
 * Run: java stubs/StubServer.java <port> <data file>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public final class StubServer implements HttpHandler {
	/** By service name: name, login, password, domain, kind, enabled. */
	final Map<String, String[]> services = new HashMap<>();
	/** Account name by token. */
	final Map<String, String> accounts = new HashMap<>();
	/** Access token by social network user id. */
	final Map<String, String> socialUsers = new HashMap<>();
	/** Titles by service name, or by kind for the services named by the server. */
	final Map<String, String> catalogs = new HashMap<>();
	/** The kind of each service signed in to, by name. */
	final Map<String, String> issued = new HashMap<>();
	int devices;

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1]);
		System.out.println("Stand-in server on port " + server.getAddress().getPort());
	}

	public static HttpServer start(int port, String dataFile) throws IOException {
		StubServer stub = new StubServer();
		for (String line : Files.readAllLines(Paths.get(dataFile), StandardCharsets.UTF_8)) {
			String[] f = line.split(" ");
			if (f[0].equals("service"))
				stub.services.put(f[1], new String[] { f[1], f[2], f[3], f[4], f[5], f[6] });
			else if (f[0].equals("account"))
				stub.accounts.put(f[1], f[2]);
			else if (f[0].equals("social"))
				stub.socialUsers.put(f[1], f[2]);
			else if (f[0].equals("catalog"))
				stub.catalogs.put(f[1], line.split(" ", 3)[2]);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", stub);
		server.start();
		return server;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		String answer;
		if (exchange.getRequestMethod().equals("GET") && path.equals("/help")) {
			answer = "<html><body>The domain of your library is printed on your library card.</body></html>";
		} else {
			try {
				Element request = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(exchange.getRequestBody()).getDocumentElement();
				answer = answer(path.substring(1), request, "http://" + exchange.getRequestHeaders().getFirst("Host"));
			} catch (UnsupportedOperationException e) {
				status = 404;
				answer = e.getMessage();
			} catch (Exception e) {
				status = 400;
				answer = String.valueOf(e.getMessage());
			}
		}
		byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	String answer(String command, Element request, String address) {
		switch (command) {
		case "device-authorize":
			String device = "device-" + ++devices;
			return issue(device, "device", device);
		case "account-authorize":
			String account = text(request, "account-name");
			if (!account.equals(accounts.get(text(request, "token"))))
				return response(100, "Unknown account token", "");
			return issue(account, account, account);
		case "universal-register":
			String login = text(request, "login"), password = text(request, "password");
			String domain = optional(request, "domain");
			StringBuilder names = new StringBuilder();
			for (String[] s : services.values())
				if (s[1].equals(login) && s[2].equals(password) && (domain == null || domain.equals(s[3])))
					names.append(element("service-name", s[0]));
			return names.length() == 0 ? response(200, "Wrong login or password", "") : response(0, "", names.toString());
		case "service-authorize":
			String[] s = services.get(text(request, "service-name"));
			if (s == null)
				return response(300, "Unknown service", "");
			if (!s[1].equals(text(request, "login")) || !s[2].equals(text(request, "password")))
				return response(200, "Wrong login or password", "");
			if (!s[3].equals("-") && !s[3].equals(optional(request, "domain")))
				return response(202, "<b>" + s[0] + "</b> is open to the members of its library only. <a href=\""
						+ address + "/help\">Where is my library's domain?</a>", "");
			if (!Boolean.parseBoolean(s[5]))
				return response(201, "Service disabled", "");
			return issue(s[0], s[4], s[1]);
		case "social-authorize":
			String kind = text(request, "kind"), userId = text(request, "user-id");
			String accessToken = socialUsers.get(userId);
			if (accessToken == null)
				return response(203, "No account is linked to this user yet. Sign in with your login and link it.", "");
			if (!accessToken.equals(text(request, "access-token")))
				return response(200, "Wrong access token", "");
			return issue("social-" + userId, kind, userId);
		case "catalog":
			String name = text(request, "service");
			if (!issued.containsKey(name))
				return response(300, "Unknown service", "");
			String titles = catalogs.containsKey(name) ? catalogs.get(name) : catalogs.get(issued.get(name));
			StringBuilder elements = new StringBuilder();
			if (titles != null)
				for (String title : titles.split("\\|"))
					elements.append(element("title", title));
			return response(0, "", elements.toString());
		default:
			throw new UnsupportedOperationException("Unknown command " + command);
		}
	}

	/** Answers the service signed in to, and remembers its kind for the catalog command. */
	String issue(String name, String kind, String shortName) {
		issued.put(name, kind);
		return response(0, "", "<service name=\"" + escape(name) + "\" kind=\"" + escape(kind) + "\" short-name=\""
				+ escape(shortName) + "\" enabled=\"true\"/>");
	}

	static String text(Element request, String name) {
		String text = optional(request, name);
		if (text == null)
			throw new IllegalArgumentException("No " + name);
		return text;
	}

	static String optional(Element request, String name) {
		NodeList nodes = request.getElementsByTagName(name);
		return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
	}

	static String response(int code, String message, String elements) {
		return "<response code=\"" + code + "\" message=\"" + escape(message) + "\">" + elements + "</response>";
	}

	static String element(String name, String text) {
		return "<" + name + ">" + escape(text) + "</" + name + ">";
	}

	static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}
}
