/*
 * Keeps the signed-in services in static state shared by every instance and thread. The four
 * authorize methods differ only in command and request body. The private authorize sends the
 * request without a service element, builds a Service from the reply's service attributes, and
 * registers it under the class lock. signOut and the getters take the same lock, so the map and
 * current never appear out of step.
 */
package com.evsanor.pressreader.android.core;

import android.sax.StartElementListener;
import android.text.TextUtils;

import org.xml.sax.Attributes;

import java.util.HashMap;
import java.util.Map;

/**
 * The services signed in to, by name, and the current one. Each authorize method asks the server,
 * registers the service in its answer as current and returns it, or null when the answer holds none.
 */
public final class ServiceRegistry {
	/**
	 * Keyed by name, so a later sign-in to the same name replaces the earlier object.
	 * CredentialsTest expects the Gamma from a second sign-in not to be the first one.
	 */
	private static final Map<String, Service> services = new HashMap<String, Service>();
	private static Service current;

	public Service authorizeDevice() throws Exception {
		// With a null token and an empty body the request is just <request></request>.
		return authorize("device-authorize", null, "");
	}

	public Service authorizeAccount(String token, String accountName) throws Exception {
		// A null accountName leaves only the token in the request.
		return authorize("account-authorize", token, HttpRequestHelper.element("account-name", accountName));
	}

	public Service authorizeService(String token, String serviceName, String login, String password, String domain)
			throws Exception {
		// The order is service-name, login, password, then domain when it is not empty.
		return authorize("service-authorize", token, HttpRequestHelper.element("service-name", serviceName)
				+ credentialsXml(login, password, domain));
	}

	public Service authorizeSocial(String token, String kind, String userId, String accessToken) throws Exception {
		return authorize("social-authorize", token, HttpRequestHelper.element("kind", kind)
				+ HttpRequestHelper.element("user-id", userId) + HttpRequestHelper.element("access-token", accessToken));
	}

	private Service authorize(String command, String token, String body) throws Exception {
		// The listener runs inside the parse, so it stores the service here for the code after
		// execute.
		final Holder<Service> answer = new Holder<Service>(null);
		HttpRequestHelper helper = new HttpRequestHelper(command);
		helper.body = body;
		// Must be attached before execute, because listeners fire only during parsing. If the
		// reply holds several service elements, the last one wins.
		helper.rootElement.getChild("service").setStartElementListener(new StartElementListener() {
			@Override public final void start(Attributes attributes) {
				Service service = new Service();
				service.name = attributes.getValue("name");
				service.kind = attributes.getValue("kind");
				service.shortName = attributes.getValue("short-name");
				// parseBoolean gives false for a missing attribute or any value other than "true"
				// in any letter case.
				service.enabled = Boolean.parseBoolean(attributes.getValue("enabled"));
				answer.value = service;
			}
		});
		// execute throws for a non-zero code, so a failed sign-in never reaches the registration
		// below.
		helper.execute(null, token);
		if (answer.value != null) {
			synchronized (ServiceRegistry.class) {
				// Put and assignment share one lock, so no reader sees the new service in the map
				// but not yet current.
				services.put(answer.value.name, answer.value);
				current = answer.value;
			}
		}
		return answer.value;
	}

	/**
	 * Drops service from the registry; it is no longer current. Every caller passes false for
	 * notify, and nothing here acts on it.
	 */
	public static synchronized void signOut(Service service, boolean notify) {
		// Removes whatever object is stored under the name. current is cleared only when it is
		// this very object.
		services.remove(service.name);
		if (current == service)
			current = null;
	}

	public static synchronized Service getByName(String name) {
		return services.get(name);
	}

	public static synchronized Service getCurrent() {
		return current;
	}

	/** The login, password and, when given, domain elements of a request. */
	public static String credentialsXml(String login, String password, String domain) {
		// credentialsXml("ann", "secret", "") gives <login>ann</login><password>secret</password>;
		// a null or empty domain is left out.
		return HttpRequestHelper.element("login", login) + HttpRequestHelper.element("password", password)
				+ (TextUtils.isEmpty(domain) ? "" : HttpRequestHelper.element("domain", domain));
	}
}
