/*
 * Drives the login, password and domain entry point against the server Harness starts. It checks
 * which service gets signed in, the choice list, the error dialogs and their buttons, and which
 * pages are tracked. Each step launches the activity or calls its authorizer again, then settles
 * so that queued tasks and looper messages finish before the assertions read the TextView or the
 * latest dialog.
 */
package com.evsanor.pressreader.android;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class CredentialsTest extends Harness {
	@Test
	public void signsInToTheOneServiceThatMatches() throws Exception {
		// With the domain given, only Gamma is expected to match, so it is signed in without a
		// choice and becomes current.
		start("login", "bob", "password", "pass", "domain", "lib.example");
		assertEquals("Gamma", shown());
		assertTrue(ServiceRegistry.getByName("Gamma").isCurrent());
	}

	@Test
	public void choosesFromTheSortedMatchesAndDropsTheActivatedOnes() throws Exception {
		// Without a domain, ann matches more than one service. alpha is expected before Beta, an
		// order a plain case-sensitive comparison would reverse.
		start("login", "ann", "password", "secret");
		assertEquals("alpha", dialog().getListView().getAdapter().getItem(0));
		assertEquals("Beta", dialog().getListView().getAdapter().getItem(1));
		clickItem(0);
		assertEquals("alpha", shown());

		// alpha is signed in under ann, so Beta is the one left and is signed in without asking.
		activity.authorizer.registerUniversal("ann", "secret", null, null);
		settle();
		assertEquals("Beta", shown());

		// With both matches now signed in under ann, nothing is left to offer, and the
		// already-activated error shows.
		activity.authorizer.registerUniversal("ann", "secret", null, null);
		settle();
		assertEquals(activity.getString(R.string.error_user_name_is_already_activated), message());
	}

	@Test
	public void lookupFailures() throws Exception {
		// A wrong password is expected to leave the latest dialog closed.
		start("login", "ann", "password", "wrong");
		assertFalse(ShadowDialog.getLatestDialog().isShowing());

		// With no password extra, the generic authorization error shows and the login button's
		// failure is tracked.
		start("login", "ann");
		assertEquals(activity.getString(R.string.error_user_authorization), message());
		assertTrue(tracked().endsWith("/authorize/authorize_button/unsuccessful"));
	}

	@Test
	public void signInErrors() throws Exception {
		// dan's service is expected to be disabled. Confirming that error ends the flow as
		// cancelled.
		start("login", "dan", "password", "pass");
		assertEquals(activity.getString(R.string.error_response_201), message());
		click(BUTTON_POSITIVE);
		assertEquals(activity.getString(R.string.result_cancelled), shown());

		// The arguments here are login, password, domain and service name.
		activity.authorizer.authorizeService("ann", "wrong", null, "alpha");
		settle();
		assertEquals(activity.getString(R.string.error_response_200), message());

		// An unknown service gets the generic error and is tracked as a social failure.
		activity.authorizer.authorizeService("ann", "secret", null, "Omega");
		settle();
		assertEquals(activity.getString(R.string.error_user_authorization), message());
		assertTrue(tracked().endsWith("/authorize/social/unsuccessful"));

		// Code 202 is meant for the user: its HTML message, with a link that responds to taps.
		start("login", "bob", "password", "pass");
		TextView message = (TextView) dialog().findViewById(android.R.id.message);
		assertEquals("Gamma is open to the members of its library only. Where is my library's domain?",
				message.getText().toString());
		URLSpan link = ((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class)[0];
		assertEquals(AppContext.instance.config.serverUrl + "help", link.getURL());
		// Without LinkMovementMethod, the link would show but not respond to taps.
		assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
	}

	@Test
	public void signsOutTheOldSessionAndRestoresTheDeviceWhenTheNewOneFails() throws Exception {
		// Signing in to Gamma twice replaces its registry entry. A failed third attempt removes
		// Gamma, and device-1 shows that the device was authorized for the first time on this
		// server only after that failure.
		start("login", "bob", "password", "pass", "domain", "lib.example");
		Service old = ServiceRegistry.getByName("Gamma");
		activity.authorizer.authorizeService("bob", "pass", "lib.example", "Gamma");
		settle();
		assertTrue(ServiceRegistry.getByName("Gamma") != old);

		activity.authorizer.authorizeService("bob", "wrong", "lib.example", "Gamma");
		settle();
		assertNull(ServiceRegistry.getByName("Gamma"));
		assertEquals("device-1", ServiceRegistry.getCurrent().name);
	}

	@Test
	public void retriesWithoutServer() throws Exception {
		// The port is kept so that serverUp can restart the server at the same address.
		int port = server.getAddress().getPort();
		server.stop(0);
		start("login", "ann", "password", "secret");
		assertEquals(activity.getString(R.string.error_connection), message());
		click(BUTTON_NEGATIVE);
		assertNull(dialog());

		// Calling again while the server is down brings back the connection error. Retrying after
		// the restart shows the list, where item 1 is Beta.
		activity.authorizer.registerUniversal("ann", "secret", null, null);
		settle();
		serverUp(port);
		click(BUTTON_POSITIVE);
		server.stop(0);
		clickItem(1);
		assertEquals(activity.getString(R.string.error_connection), message());
		serverUp(port);
		click(BUTTON_POSITIVE);
		assertEquals("Beta", shown());
	}
}
