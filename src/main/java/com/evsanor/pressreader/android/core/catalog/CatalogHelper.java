/*
 * Caches each service's titles in the catalog preferences file, keyed by service name and joined
 * by newlines. load reads an entry back, and needsUpdate reports one never saved. update replaces
 * the entry from the server's catalog command on a new thread and holds the static updating flag
 * meanwhile, which Harness.settle waits on.
 */
package com.evsanor.pressreader.android.core.catalog;

import android.content.Context;
import android.content.SharedPreferences;
import android.sax.EndTextElementListener;
import android.text.TextUtils;

import com.evsanor.pressreader.android.AppContext;
import com.evsanor.pressreader.android.core.HttpRequestHelper;
import com.evsanor.pressreader.android.core.Service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A service's catalog: the titles it offers, saved in SharedPreferences under the service name, one
 * title a line. A catalog never saved needs an update from the server. updating is set while one
 * runs.
 */
public final class CatalogHelper {
	/**
	 * Volatile because the worker thread clears it while other threads read it. Static, so it
	 * covers every helper at once.
	 */
	public static volatile boolean updating;

	final Service service;
	List<String> titles;

	private CatalogHelper(Service service, List<String> titles) {
		this.service = service;
		this.titles = titles;
	}

	private static SharedPreferences preferences() {
		return AppContext.instance.getSharedPreferences("catalog", Context.MODE_PRIVATE);
	}

	/** The saved catalog of service, or null for no service. */
	public static CatalogHelper load(Service service) {
		if (service == null)
			return null;
		String saved = preferences().getString(service.name, null);
		// The saved value "Daily News\nMorning Post" loads as [Daily News, Morning Post]. An empty
		// string loads as an empty list, so a saved empty catalog needs no update.
		return new CatalogHelper(service, saved == null ? null : Arrays.asList(TextUtils.split(saved, "\n")));
	}

	public boolean needsUpdate() {
		return titles == null;
	}

	/** Fetches the catalog from the server off the UI thread and saves it. */
	public void update() {
		// Set on the calling thread before the worker starts, so a check straight after update
		// already sees true.
		updating = true;
		new Thread(new Runnable() {
			@Override public final void run() {
				try {
					final List<String> fetched = new ArrayList<String>();
					HttpRequestHelper helper = new HttpRequestHelper("catalog");
					// Titles are collected in document order.
					helper.rootElement.getChild("title").setEndTextElementListener(new EndTextElementListener() {
						@Override public final void end(String body) {
							fetched.add(body);
						}
					});
					// The request names the service and carries no token.
					helper.execute(service, null);
					// commit writes synchronously, but on the worker thread, so the UI thread is
					// not blocked.
					preferences().edit().putString(service.name, TextUtils.join("\n", fetched)).commit();
				} catch (Exception e) {
					// On failure nothing is written, so a catalog never saved still needs an
					// update next time.
					e.printStackTrace();
				} finally {
					// Cleared on success and on failure alike, so waiters never hang on a failed
					// fetch.
					updating = false;
				}
			}
		}).start();
	}
}
