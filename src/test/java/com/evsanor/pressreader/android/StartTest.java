/*
 * Runs the device entry point with no extras: accepting the internal-memory question saves the
 * permission, and device-1 shows with no dialog left.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import org.junit.Test;

public class StartTest extends Harness {
	@Test
	public void authorizesTheDeviceAndShowsIt() throws Exception {
		start();
		click(DialogInterface.BUTTON_POSITIVE);
		assertNull(dialog());
		assertTrue(AppContext.instance.getSettings().isInternalMemoryAllowed());
		assertEquals("device-1", shown());
	}
}
