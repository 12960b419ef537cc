/*
 * Covers the user_id, access_token and network_name entry point. It checks the replacement of a
 * signed-in service, the server's error answers with their tracked pages, and a retry after the
 * server comes back.
 */
package com.evsanor.pressreader.android;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.core.ServiceRegistry;

import org.junit.Test;

public class SocialTest extends Harness {
	@Test
	public void signsOutTheCurrentServiceAndSignsInThroughTheNetwork() throws Exception {
		start("login", "bob", "password", "pass", "domain", "lib.example");
		// Signing in through the network drops Gamma. The server names the new service social-
		// followed by the user id.
		start("user_id", "1001", "access_token", "fb-token", "network_name", "facebook");
		assertEquals("social-1001", shown());
		assertNull(ServiceRegistry.getByName("Gamma"));
	}

	@Test
	public void errors() throws Exception {
		start("user_id", "1001", "access_token", "wrong", "network_name", "facebook");
		// A wrong access token gets code 200.
		assertEquals(activity.getString(R.string.error_response_200), message());

		start("user_id", "1002", "access_token", "fb-token", "network_name", "facebook");
		// Code 203 is shown as the server's own message, and the failure is tracked under the
		// network name.
		assertEquals("No account is linked to this user yet. Sign in with your login and link it.", message());
		assertTrue(tracked().endsWith("/authorize/social/facebook/unsuccessful"));

		// Without an access_token, the generic error shows and is tracked under twitter.
		start("user_id", "1001", "network_name", "twitter");
		assertEquals(activity.getString(R.string.error_user_authorization), message());
		assertTrue(tracked().endsWith("/authorize/social/twitter/unsuccessful"));
	}

	@Test
	public void withoutServer() throws Exception {
		int port = server.getAddress().getPort();
		server.stop(0);
		start("user_id", "1001", "access_token", "fb-token", "network_name", "facebook");
		assertEquals(activity.getString(R.string.error_connection), message());
		serverUp(port);
		click(BUTTON_POSITIVE);
		// After the restart, the positive button retries and signs in.
		assertEquals("social-1001", shown());

		server.stop(0);
		launch("user_id", "1001", "access_token", "fb-token", "network_name", "facebook");
		// Finished before its task runs, so no error dialog may appear once the task fails.
		activity.finish();
		settle();
		assertNull(dialog());
	}
}
