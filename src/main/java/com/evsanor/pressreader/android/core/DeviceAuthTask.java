/*
 * Authorizes the device or an account off the UI thread, then decides what the user sees.
 * loadService runs in the background and wraps either the Service or the thrown exception in a
 * TaskResult. onPostExecute unwraps it on the UI thread, where getOrThrow rethrows, so each
 * failure type gets its own retry message through the authorizer. On success it may first ask, in
 * a dialog whose two button listeners share one answered flag, whether internal memory may be
 * used. It then starts a catalog update if one is due.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.evsanor.pressreader.android.AppContext;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.CatalogHelper;

import java.io.IOException;

final class DeviceAuthTask extends AsyncTask<Void, Void, ServiceAuthorizer.TaskResult<Service>> {
	final ServiceAuthorizer authorizer;
	/**
	 * Created fresh for each task, so accountName starts null and active starts false; loadService
	 * and onPostExecute read it to choose their branches.
	 */
	private ServiceAuthorizer.AuthState state = new ServiceAuthorizer.AuthState();

	DeviceAuthTask(ServiceAuthorizer authorizer) {
		this.authorizer = authorizer;
	}

	@Override protected final ServiceAuthorizer.TaskResult<Service> doInBackground(Void[] params) {
		return loadService();
	}

	@Override protected final void onPostExecute(ServiceAuthorizer.TaskResult<Service> result) {
		// Nothing is shown once the activity is finishing or the task has been cancelled.
		if (authorizer.activity.isFinishing()) return;
		if (isCancelled()) return;

		if (state.active) {
			authorizer.showStatus(authorizer.token);
			return;
		}

		try {
			if (result.getOrThrow() != null) {
				// Without external storage, ask before using internal memory
				if (!StorageUtils.hasExternalStorage() && !AppContext.instance.getSettings().isInternalMemoryAllowed()) {
					// Free internal space in whole megabytes, truncated by integer division:
					// 52,953,088 bytes / 1,048,576 gives "50".
					String mb = Long.toString(StorageUtils.getAvailableBytes(StorageUtils.getInternalStorage())
							/ (1024 * 1024));
					String message = authorizer.activity
							.getString(R.string.dlg_confirm_use_internal_memory, mb);
					final Holder<Boolean> answered = new Holder<Boolean>(false);
					Activity activity = authorizer.activity;
					// A child activity hosts its dialog through its parent.
					Activity context = authorizer.activity.isChild()
							? activity.getParent() : activity;
					new AlertDialog.Builder(context)
						.setCancelable(false)
						.setMessage(message)
						.setPositiveButton(R.string.btn_yes, new AcceptMemoryListener(authorizer, answered, true))
						.setNegativeButton(R.string.btn_no, new DeclineMemoryListener(authorizer, answered, true))
						.show();
				} else {
					authorizer.notifyListener(true);
				}
				// Runs right after the dialog is shown, without waiting for the user's answer.
				CatalogHelper catalogHelper = CatalogHelper.load(result.getOrThrow());
				if (catalogHelper != null && catalogHelper.needsUpdate() && !catalogHelper.updating)
					catalogHelper.update();
			} else {
				authorizer.showRetryDialog(authorizer.activity.getString(R.string.error_device_authorization));
			}
		} catch (IOException e) {
			e.printStackTrace();
			authorizer.showRetryDialog(authorizer.activity.getString(R.string.error_connection));
		} catch (HttpRequestHelper.ResponseException e) {
			e.printStackTrace();
			String message = e.getMessage();
			if (TextUtils.isEmpty(message)) {
				message = authorizer.activity.getString(R.string.error_device_authorization);
			}
			// Shown as code plus message; for example, code 500 with an empty message gives "500:
			// " followed by the device-authorization error text.
			authorizer.showRetryDialog(e.code + ": " + message);
		} catch (Exception e) {
			e.printStackTrace();
			authorizer.showRetryDialog(authorizer.activity.getString(R.string.error_device_authorization));
		}
	}

	private final ServiceAuthorizer.TaskResult<Service> loadService() {
		try {
			Service service;
			// With no token the device itself is authorized. With a token, the account named in
			// state is used, falling back to the configured kind when that name is empty.
			if (TextUtils.isEmpty(authorizer.token)) {
				service = AppContext.instance.getServiceRegistry().authorizeDevice();
			} else if (!TextUtils.isEmpty(state.accountName) && state.active) {
				service = null;
			} else {
				String accountName = TextUtils.isEmpty(state.accountName)
						? AppContext.instance.config.kind
						: state.accountName;
				service = AppContext.instance.getServiceRegistry().authorizeAccount(authorizer.token, accountName);
			}
			return new ServiceAuthorizer.TaskResult<Service>(service);
		} catch (Exception e) {
			return new ServiceAuthorizer.TaskResult<Service>(e);
		}
	}
}
