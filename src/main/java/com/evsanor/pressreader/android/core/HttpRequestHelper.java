/*
 * Sends one XML command over HTTP and reads the answer with android.sax. Callers set body and
 * attach listeners to children of rootElement before calling execute. The constructor's own
 * listener on the root records code and message. execute writes the request, rejects a non-200
 * status, streams the reply through the parser so every child listener fires, and only afterwards
 * enforces code 0.
 */
package com.evsanor.pressreader.android.core;

import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.AppContext;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.InputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.SAXParserFactory;

/**
 * One command to the server: POSTs
 * {@code <request><token/><service/>body</request>} to the server address followed by the command
 * name, and parses the answer, {@code <response code="0" message="">...</response>}, through
 * rootElement. Code 0 is OK.
 */
public final class HttpRequestHelper {
	public static final class ResponseException extends Exception {
		/**
		 * Holds either the HTTP status, when the reply was not 200, or the response's code
		 * attribute.
		 */
		public final int code;

		ResponseException(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	final String command;
	/**
	 * When cleared, execute returns normally for any code, and code and message are left for the
	 * caller to read.
	 */
	public boolean checkStatus = true;
	/**
	 * Inserted into the request without escaping, so it must already be well-formed XML, as built
	 * by element.
	 */
	public String body = "";
	public final RootElement rootElement = new RootElement("response");
	int code;
	String message;

	public HttpRequestHelper(String command) {
		this.command = command;
		// Fires when the parser meets the response root, before any listener on its children.
		rootElement.setStartElementListener(new StartElementListener() {
			@Override public final void start(Attributes attributes) {
				// The code attribute must be present and numeric. Otherwise parseInt throws
				// NumberFormatException, which leaves execute through the parse call.
				code = Integer.parseInt(attributes.getValue("code"));
				message = attributes.getValue("message");
			}
		});
	}

	/**
	 * Throws IOException when the server can't be reached, and ResponseException for an HTTP status
	 * other than 200 or, when checkStatus is set, a code other than 0.
	 */
	public void execute(Service service, String token) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(AppContext.instance.config.serverUrl + command)
				.openConnection();
		try {
			// Asking for output makes HttpURLConnection send a POST.
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			// Example: token tok-1, no service and body <account-name>A</account-name> give
			// <request><token>tok-1</token><account-name>A</account-name></request>. A null token
			// leaves out the token element.
			String request = "<request>" + element("token", token)
					+ (service != null ? element("service", service.name) : "") + body + "</request>";
			OutputStream out = connection.getOutputStream();
			out.write(request.getBytes(StandardCharsets.UTF_8));
			// Closing the stream finishes the request body before the status is read.
			out.close();
			// The status is checked before any parsing, so an error page is never handed to the
			// XML parser.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new ResponseException(connection.getResponseCode(), connection.getResponseMessage());
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// android.sax matches elements by namespace URI and local name, which the parser
			// reports only in namespace-aware mode.
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(rootElement.getContentHandler());
			InputStream in = connection.getInputStream();
			try {
				reader.parse(new InputSource(in));
			} finally {
				in.close();
			}
		} finally {
			// Runs on every path, including a failed parse or a thrown ResponseException.
			connection.disconnect();
		}
		// Checked only after the whole reply is parsed, so child listeners have already run even
		// when the code is an error.
		if (checkStatus && code != 0)
			throw new ResponseException(code, message);
	}

	/** An XML element with value as its escaped text, or nothing for a null value. */
	static String element(String name, String value) {
		// htmlEncode escapes markup characters: element("login", "a&b") gives
		// <login>a&amp;b</login>. A null value drops the element entirely rather than sending it
		// empty.
		return value == null ? "" : "<" + name + ">" + TextUtils.htmlEncode(value) + "</" + name + ">";
	}
}
