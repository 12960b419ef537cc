/*
 * Finds the services that a login, password and domain can be registered with. fetchServiceNames
 * posts a universal-register request, gathers each service-name element into a list through a
 * ServiceNameListener, and sorts that list. onPostExecute hands the list to
 * authorizer.selectServiceAndAuthorize, which narrows it down and starts the sign-in. A connection
 * failure shows a dialog whose two listeners share one answered holder; retry reruns
 * registerUniversal with the same arguments, including options.
 */
package com.evsanor.pressreader.android.core;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.evsanor.pressreader.android.AppContext;
import com.evsanor.pressreader.android.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class ServiceNameLookupTask extends AsyncTask<Void, Void, ServiceAuthorizer.TaskResult<List<String>>> {
	final ServiceAuthorizer authorizer;
	final String login;
	final String password;
	final String domain;
	/**
	 * Kept only so that a retry can pass the same extras back to registerUniversal.
	 */
	final Bundle options;

	ServiceNameLookupTask(ServiceAuthorizer authorizer, String login,
			String password, String domain, Bundle options) {
		this.authorizer = authorizer;
		this.login = login;
		this.password = password;
		this.domain = domain;
		this.options = options;
	}

	@Override protected final ServiceAuthorizer.TaskResult<List<String>> doInBackground(Void[] params) {
		return fetchServiceNames();
	}

	@Override protected final void onPostExecute(ServiceAuthorizer.TaskResult<List<String>> result) {
		if (authorizer.activity.isFinishing()) return;
		if (isCancelled()) return;

		final Holder<Boolean> answered = new Holder<Boolean>(false);
		List<String> serviceNames = null;
		try {
			serviceNames = result.getOrThrow();
		} catch (IOException e) {
			e.printStackTrace();
			// Progress is closed before the retry dialog appears, because registerUniversal shows
			// it again on retry.
			authorizer.dismissProgress();
			new AlertDialog.Builder(authorizer.activity)
				.setMessage(authorizer.activity.getString(R.string.error_connection))
				.setCancelable(false)
				.setPositiveButton(authorizer.activity.getString(R.string.btn_retry), new RetryListener(this, answered))
				.setNegativeButton(authorizer.activity.getString(R.string.btn_cancel), new CancelListener(this, answered))
				.show();
		} catch (Exception e) {
			e.printStackTrace();
			// Any other failure shows the error dialog and records an unsuccessful attempt.
			authorizer.showError(authorizer.activity.getString(R.string.error_user_authorization));
			AppContext.instance.getTracker()
				.trackPage("/pressreader/authorize/authorize_button/unsuccessful");
		}

		// Also reached after a failure, with serviceNames null, which selectServiceAndAuthorize
		// handles by only closing progress.
		if (authorizer.activity.isFinishing())
			return;
		if (isCancelled())
			return;

		authorizer.selectServiceAndAuthorize(login, password, domain, serviceNames);
	}

	private final ServiceAuthorizer.TaskResult<List<String>> fetchServiceNames() {
		try {
			ServiceRegistry serviceRegistry = AppContext.instance.getServiceRegistry();
			ArrayList<String> names = new ArrayList<String>(1);
			HttpRequestHelper helper = new HttpRequestHelper("universal-register");
			helper.checkStatus = false;
			// The request body is the credentials XML followed by a resend-issues element set to
			// 0.
			helper.body = ServiceRegistry.credentialsXml(login, password, domain) + "<resend-issues>0</resend-issues>";
			helper.rootElement.getChild("service-name").setEndTextElementListener(new ServiceNameListener(serviceRegistry, names));
			List<String> serviceNames = null;
			helper.execute(null, authorizer.token);
			// When no names were found, a null list is returned rather than an empty one. Sorting
			// ignores case: ["beta","Alpha"] becomes ["Alpha","beta"].
			if (!names.isEmpty()) {
				Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
				serviceNames = names;
			}
			return new ServiceAuthorizer.TaskResult<List<String>>(serviceNames);
		} catch (Exception e) {
			return new ServiceAuthorizer.TaskResult<List<String>>(e);
		}
	}

	static final class RetryListener implements DialogInterface.OnClickListener {
		final ServiceNameLookupTask task;
		final Holder<Boolean> answered;

		RetryListener(ServiceNameLookupTask task, Holder<Boolean> answered) {
			this.task = task;
			this.answered = answered;
		}

		/**
		 * Starts the whole lookup again, including the progress dialog.
		 */
		@Override public final void onClick(DialogInterface dialog, int which) {
			if (task.authorizer.activity.isFinishing()) return;
			if (answered.value) return;
			answered.value = true;
			task.authorizer.registerUniversal(task.login, task.password, task.domain, task.options);
		}
	}

	static final class CancelListener implements DialogInterface.OnClickListener {
		final ServiceNameLookupTask task;
		final Holder<Boolean> answered;

		CancelListener(ServiceNameLookupTask task, Holder<Boolean> answered) {
			this.task = task;
			this.answered = answered;
		}

		/**
		 * Closes the dialog, then cancels the authorizer's current task.
		 */
		@Override public final void onClick(DialogInterface dialog, int which) {
			if (task.authorizer.activity.isFinishing()) return;
			if (answered.value) return;
			answered.value = true;
			dialog.cancel();
			task.authorizer.cancelTask();
		}
	}
}
