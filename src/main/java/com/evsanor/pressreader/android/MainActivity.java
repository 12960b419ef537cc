/*
 * Picks the entry point from the launching Intent's extras and hands it to a ServiceAuthorizer,
 * registering itself as its listener before anything starts. The authorizer reports back through
 * onResult or onCancel, and the result replaces the text of the single TextView. Only the login
 * key is checked before user_id, so an Intent carrying both goes the login way.
 */
package com.evsanor.pressreader.android;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.TextView;

import com.evsanor.pressreader.android.core.ServiceAuthorizer;
import com.evsanor.pressreader.android.core.ServiceRegistry;

/**
 * The launcher. Its Intent extras choose the entry point: login, password and domain look up the
 * matching services; user_id, access_token and network_name sign in through a social network;
 * otherwise the device, or the account of the token extra, is authorized. The outcome shows in one
 * TextView.
 */
public class MainActivity extends Activity implements ServiceAuthorizer.AuthorizationListener {
	/**
	 * Package-private so the tests can call the authorizer again on the same activity.
	 */
	ServiceAuthorizer authorizer;
	TextView view;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		view = new TextView(this);
		setContentView(view);
		// getExtras gives null for an Intent with no extras. The empty Bundle makes every
		// containsKey false, so a bare launch authorizes the device.
		Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		authorizer = new ServiceAuthorizer(this);
		// Set before any task starts, so no result can arrive with no listener.
		authorizer.listener = this;
		// Null when the extra is absent. It is set for all three paths, not only the device one.
		authorizer.token = extras.getString("token");
		if (extras.containsKey("login")) {
			authorizer.registerUniversal(extras.getString("login"), extras.getString("password"),
					extras.getString("domain"), extras);
		} else if (extras.containsKey("user_id")) {
			authorizer.authorizeSocial(extras.getString("user_id"), extras.getString("access_token"),
					extras.getString("network_name"));
		} else {
			authorizer.startTask();
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Always a ProgressDialog, whatever the id. Harness.dialog ignores it, since a
		// ProgressDialog is not an appcompat AlertDialog.
		return new ProgressDialog(this);
	}

	@Override
	public void onResult(boolean success) {
		// On success the text is the name of the registry's current service, which
		// ServiceRegistry.authorize sets before it returns. For example, the first device sign-in
		// against a fresh test server shows device-1.
		view.setText(success ? ServiceRegistry.getCurrent().name : getString(R.string.error_user_authorization));
	}

	@Override
	public void onCancel() {
		view.setText(R.string.result_cancelled);
	}
}
