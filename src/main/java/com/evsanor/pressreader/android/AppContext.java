/*
 * Sets up the app's shared objects once per process in onCreate and publishes the instance through
 * a static field. HttpRequestHelper, CatalogHelper and StorageUtils reach the config, files
 * directory and preferences through that field, and the tests overwrite config.serverUrl.
 */
package com.evsanor.pressreader.android;

import android.app.Application;

import com.evsanor.pressreader.android.core.ServiceRegistry;

/**
 * The Application named in the manifest. It holds the settings, the config read from res/values,
 * the service registry and the tracker.
 */
public class AppContext extends Application {
	/**
	 * Null until onCreate finishes. Every static reader assumes the Application has been created
	 * first.
	 */
	public static AppContext instance;

	public Config config;
	private Settings settings;
	private ServiceRegistry serviceRegistry;
	private Tracker tracker;

	@Override
	public void onCreate() {
		super.onCreate();
		config = new Config();
		config.kind = getString(R.string.config_kind);
		config.serverUrl = getString(R.string.config_server_url);
		settings = new Settings(this);
		serviceRegistry = new ServiceRegistry();
		tracker = new Tracker();
		// Assigned last, so a reader that sees the instance also sees config, settings, registry
		// and tracker already built.
		instance = this;
	}

	public Settings getSettings() {
		return settings;
	}

	public ServiceRegistry getServiceRegistry() {
		return serviceRegistry;
	}

	public Tracker getTracker() {
		return tracker;
	}

	public static final class Config {
		/** The account name for token authorization and the kind asked for in social sign-in. */
		public String kind;
		/** The server address that each command name is appended to. */
		public String serverUrl;
	}
}
