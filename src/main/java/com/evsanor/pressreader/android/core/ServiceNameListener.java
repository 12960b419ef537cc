/*
 * Appends each element's text to the given list in document order, for the caller to read after
 * parsing.
 */
package com.evsanor.pressreader.android.core;

import android.sax.EndTextElementListener;

import java.util.List;

/**
 * Adds the text of each service-name element to names.
 */
final class ServiceNameListener implements EndTextElementListener {
	final List<String> names;

	ServiceNameListener(ServiceRegistry registry, List<String> names) {
		this.names = names;
	}

	@Override
	public final void end(String body) {
		names.add(body);
	}
}
