/*
 * Gives every test a fresh server, a paused executor for AsyncTasks, and a registry emptied of the
 * services the tests use. The helpers launch MainActivity with Intent extras and settle until no
 * work is left. Others read what the TextView, the latest dialog and the Tracker log show.
 */
package com.evsanor.pressreader.android;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.ServiceRegistry;
import com.evsanor.pressreader.android.core.catalog.CatalogHelper;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

import stubs.StubServer;

/**
 * Starts the stand-in server on a free port, points the server address setting at it and runs the
 * launcher Activity's tasks on demand.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
	/**
	 * Replaced each time serverUp runs, so it always refers to the server running now.
	 */
	HttpServer server;
	/**
	 * Queued tasks run only when runAll is called, which lets tests act between launching and the
	 * result.
	 */
	final PausedExecutorService executor = new PausedExecutorService();
	MainActivity activity;

	@Before
	public void setUp() throws Exception {
		serverUp(0);
		// Sends AsyncTask work to the paused executor instead of running it in the background.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		// The registry is static, so it outlives the Application of the test before.
		for (Service service : new Service[] { ServiceRegistry.getCurrent(), ServiceRegistry.getByName("alpha"),
				ServiceRegistry.getByName("Beta"), ServiceRegistry.getByName("Gamma") }) {
			// getByName gives null for a name never signed in, and signOut would fail on null.
			if (service != null)
				ServiceRegistry.signOut(service, false);
		}
	}

	@After
	public void tearDown() throws Exception {
		// Finishes pending work first, so that no task is still talking to the server when it
		// stops.
		settle();
		server.stop(0);
	}

	/** Starts the stand-in server on port, 0 for a free one, and points the server address at it. */
	void serverUp(int port) throws Exception {
		server = StubServer.start(port, "stubs/data.txt");
		AppContext.instance.config.serverUrl = "http://localhost:" + server.getAddress().getPort() + "/";
	}

	/** Creates the launcher Activity with the given extras, as name and value pairs; its task waits. */
	void launch(String... extras) {
		Intent intent = new Intent(AppContext.instance, MainActivity.class);
		// Extras come in name and value pairs. An odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < extras.length; i += 2)
			intent.putExtra(extras[i], extras[i + 1]);
		// setup runs onCreate, so the authorizer's task is queued but has not run yet.
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
	}

	void start(String... extras) throws Exception {
		launch(extras);
		settle();
	}

	/** Runs the queued tasks and the main looper until neither has work and no catalog update runs. */
	void settle() throws Exception {
		for (int i = 0; i < 2000; i++) {
			// The looper is idled first so that delivered results can queue further tasks for
			// runAll.
			shadowOf(getMainLooper()).idle();
			if (executor.runAll() == 0 && !CatalogHelper.updating)
				break;
			// A catalog update runs on a real thread, not the executor, so this waits in 1 ms
			// steps for at most about 2000 rounds.
			Thread.sleep(1);
		}
		shadowOf(getMainLooper()).idle();
	}

	static AlertDialog dialog() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Returns null for a ProgressDialog, which is not an appcompat AlertDialog, and for a
		// dialog that has been dismissed.
		return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
	}

	static String message() {
		// Requires a showing dialog; otherwise this throws NullPointerException.
		return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
	}

	void click(int button) throws Exception {
		dialog().getButton(button).performClick();
		settle();
	}

	void clickItem(int position) throws Exception {
		ListView list = dialog().getListView();
		// A fresh view from the adapter is passed along, since performItemClick needs one.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, list.getAdapter().getItemId(position));
		settle();
	}

	static String tracked() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Tracker");
		// Returns the last page tracked, or null when nothing was tracked.
		return logs.isEmpty() ? null : logs.get(logs.size() - 1).msg;
	}

	String shown() {
		return activity.view.getText().toString();
	}
}
