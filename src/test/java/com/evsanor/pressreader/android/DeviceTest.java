/*
 * Covers the device and token entry points: account authorization, the internal-memory question,
 * the catalog fetch that follows a sign-in, and retrying or cancelling after a connection error.
 * Most tests allow internal memory first, so the question does not stop the flow.
 */
package com.evsanor.pressreader.android;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;

import com.evsanor.pressreader.android.core.catalog.CatalogHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowStatFs;

public class DeviceTest extends Harness {
	@Test
	public void authorizesTheAccountOfTheToken() throws Exception {
		// Allowed first, so no internal-memory question stands before the result.
		AppContext.instance.getSettings().setInternalMemoryAllowed(true);
		start("token", "tok-1");
		// The server signs in an account under its own name, so the text is the account name A.
		assertEquals("A", shown());

		start("token", "tok-2");
		// An unknown token gets code 100. The dialog joins the code and the message.
		assertEquals("100: Unknown account token", message());
	}

	@Test
	public void asksForInternalMemoryUntilAllowed() throws Exception {
		// 12,900 blocks of 4,096 bytes: 50.4 MB.
		ShadowStatFs.registerStats(AppContext.instance.getFilesDir(), 20000, 12900, 12900);
		start();
		// The question states the free space as 50 for the 50.4 MB set up above.
		assertEquals(activity.getString(R.string.dlg_confirm_use_internal_memory, "50"), message());
		click(BUTTON_NEGATIVE);
		assertFalse(AppContext.instance.getSettings().isInternalMemoryAllowed());
		// Declining leaves the setting false, but the device is still authorized.
		assertEquals("device-1", shown());

		AppContext.instance.getSettings().setInternalMemoryAllowed(true);
		start();
		assertNull(dialog());
		// Once allowed, no question shows. The device counter on the same server has moved on to
		// device-2.
		assertEquals("device-2", shown());
	}

	@Test
	public void updatesTheCatalogOnlyWhenNeededAndNoneRuns() throws Exception {
		AppContext.instance.getSettings().setInternalMemoryAllowed(true);
		SharedPreferences catalog = AppContext.instance.getSharedPreferences("catalog", Context.MODE_PRIVATE);
		start();
		// The fetched titles are saved joined by a newline under the device's service name.
		assertEquals("Daily News\nMorning Post", catalog.getString("device-1", null));

		// A saved entry for A makes needsUpdate false, so no fetch overwrites "Saved".
		catalog.edit().putString("A", "Saved").commit();
		start("token", "tok-1");
		assertEquals("Saved", catalog.getString("A", null));

		// With the flag held, settle would spin through all 2000 rounds, so the executor and
		// looper are run by hand. The flag is cleared only after the task has run.
		CatalogHelper.updating = true;
		launch();
		executor.runAll();
		shadowOf(getMainLooper()).idle();
		CatalogHelper.updating = false;
		assertEquals("device-2", shown());
		// No update started while the flag was set, so device-2 has no saved catalog.
		assertNull(catalog.getString("device-2", null));
	}

	@Test
	public void retriesWithoutServerUntilCancelled() throws Exception {
		AppContext.instance.getSettings().setInternalMemoryAllowed(true);
		int port = server.getAddress().getPort();
		server.stop(0);
		start();
		assertEquals(activity.getString(R.string.error_connection), message());
		// Cancelling the dialog, as the back key does, closes it.
		dialog().cancel();
		settle();
		assertNull(dialog());

		activity.authorizer.startTask();
		settle();
		click(BUTTON_NEGATIVE);
		assertNull(dialog());
		// The negative button ends the task with nothing shown.
		assertEquals("", shown());

		activity.authorizer.startTask();
		settle();
		serverUp(port);
		click(BUTTON_POSITIVE);
		// The restarted server counts devices from zero again, so the retry shows device-1.
		assertEquals("device-1", shown());
	}

	@Test
	public void cancelTaskStopsTheTaskBeforeAnyResult() throws Exception {
		launch();
		// Cancelled while the task still waits on the paused executor, so no result or dialog ever
		// appears.
		activity.authorizer.cancelTask();
		settle();
		assertNull(dialog());
		assertEquals("", shown());
	}
}
