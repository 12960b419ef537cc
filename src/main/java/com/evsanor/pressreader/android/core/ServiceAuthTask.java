/*
 * Signs in to one named service with login, password and domain, replacing any earlier sign-in to
 * that service. authorizeInBackground signs out a registered service of the same name and asks the
 * registry to authorize. On failure it may re-run device authorization so the app is not left
 * without a current service. onPostExecute turns each failure type into a dialog built from the
 * nested listeners, and all buttons of one dialog share an answered holder so only the first tap
 * acts. Retry listeners restart through authorizer.authorizeService, cancel listeners call
 * cancelTask, and dismiss listeners only close the dialog.
 */
package com.evsanor.pressreader.android.core;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import com.evsanor.pressreader.android.AppContext;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.CatalogHelper;

import java.io.IOException;

final class ServiceAuthTask
extends AsyncTask<Void, Void, ServiceAuthorizer.TaskResult<Service>> {
	final ServiceAuthorizer authorizer;
	final String serviceName;
	final String login;
	final String password;
	final String domain;

	ServiceAuthTask(ServiceAuthorizer authorizer, String serviceName,
			String login, String password, String domain) {
		this.authorizer = authorizer;
		this.serviceName = serviceName;
		this.login = login;
		this.password = password;
		this.domain = domain;
	}

	@Override protected final ServiceAuthorizer.TaskResult<Service> doInBackground(Void[] params) {
		return authorizeInBackground();
	}

	@Override protected final void onPostExecute(ServiceAuthorizer.TaskResult<Service> result) {
		if (authorizer.activity.isFinishing()) return;
		if (isCancelled()) return;

		// Shared by the two buttons of whichever dialog is built below.
		final Holder<Boolean> answered = new Holder<Boolean>(false);
		Service service = null;
		try {
			service = result.getOrThrow();
		} catch (IOException e) {
			e.printStackTrace();
			new AlertDialog.Builder(authorizer.activity)
				.setMessage(authorizer.activity.getString(R.string.error_connection))
				.setCancelable(false)
				.setPositiveButton(authorizer.activity.getString(R.string.btn_retry), new RetryListener(this, answered))
				.setNegativeButton(authorizer.activity.getString(R.string.btn_cancel), new CancelListener(this, answered))
				.show();
		} catch (HttpRequestHelper.ResponseException e) {
			e.printStackTrace();
			// Codes 200 and 201 have their own texts and go through showError, whose OK button
			// reports onCancel to the listener.
			switch (e.code) {
			case 200:
				authorizer.showError(authorizer.activity.getString(R.string.error_response_200));
				break;
			case 201:
				authorizer.showError(authorizer.activity.getString(R.string.error_response_201));
				break;
			default:
				// The server message is used only when it is non-empty and
				// ErrorCodes.isUserVisible accepts the code; it is parsed as HTML so that links in
				// it can be tapped.
				AlertDialog dialog = new AlertDialog.Builder(authorizer.activity)
					.setMessage(Html.fromHtml(!TextUtils.isEmpty(e.getMessage())
							&& ErrorCodes.isUserVisible(e.code)
							? e.getMessage()
							: authorizer.activity.getString(R.string.error_user_authorization)))
					.setCancelable(false)
					.setPositiveButton(authorizer.activity.getString(R.string.btn_retry), new ResponseDismissListener(this, answered))
					.setNegativeButton(authorizer.activity.getString(R.string.btn_cancel), new ResponseCancelListener(this, answered))
					.create();
				// The dialog's message TextView exists only after show(), so link handling is set
				// afterwards.
				dialog.show();
				((TextView) dialog.findViewById(android.R.id.message))
					.setMovementMethod(LinkMovementMethod.getInstance());
				AppContext.instance.getTracker()
					.trackPage("/pressreader/authorize/social/unsuccessful");
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			new AlertDialog.Builder(authorizer.activity)
				.setMessage(authorizer.activity.getString(R.string.error_user_authorization))
				.setCancelable(false)
				.setPositiveButton(authorizer.activity.getString(R.string.btn_retry), new FailureDismissListener(this, answered))
				.setNegativeButton(authorizer.activity.getString(R.string.btn_cancel), new FailureCancelListener(this, answered))
				.show();
		}

		// Runs after every outcome, including those that have just opened an error dialog.
		authorizer.dismissProgress();

		// Only a kind-A service loads its catalog and reports success. Any other outcome,
		// including a non-null service of another kind, leaves the listener uncalled here.
		if (service != null && service.isKindA()) {
			CatalogHelper.load(service);
			authorizer.notifyListener(true);
		}
	}

	private final ServiceAuthorizer.TaskResult<Service> authorizeInBackground() {
		// Captured before sign-out, because after signOut the service may no longer be current.
		boolean wasCurrent = false;
		try {
			Service existing = ServiceRegistry.getByName(serviceName);
			if (existing != null) {
				wasCurrent = existing.isCurrent();
				// The old sign-in is dropped first, so the new one replaces it rather than
				// existing beside it.
				ServiceRegistry.signOut(existing, false);
			}
			Service service = AppContext.instance.getServiceRegistry().authorizeService(authorizer.token, serviceName, login, password, domain);
			return new ServiceAuthorizer.TaskResult<Service>(service);
		} catch (Exception e) {
			// Restore the device authorization if the previously current service was dropped
			if (wasCurrent && ServiceRegistry.getCurrent() == null) {
				try {
					AppContext.instance.getServiceRegistry().authorizeDevice();
				} catch (Exception e2) {
					// If restoring the device sign-in also fails, that second exception is
					// returned and shown instead of the original one.
					return new ServiceAuthorizer.TaskResult<Service>(e2);
				}
			}
			return new ServiceAuthorizer.TaskResult<Service>(e);
		}
	}

	/**
	 * Starts a fresh ServiceAuthTask with the same credentials and service name; authorizeService
	 * shows the progress dialog again.
	 */
	static final class RetryListener implements DialogInterface.OnClickListener {
		final ServiceAuthTask task;
		final Holder<Boolean> answered;

		RetryListener(ServiceAuthTask task, Holder<Boolean> answered) {
			this.task = task;
			this.answered = answered;
		}

		@Override public final void onClick(DialogInterface dialog, int which) {
			if (task.authorizer.activity.isFinishing()) return;
			if (answered.value) return;
			answered.value = true;
			task.authorizer.authorizeService(task.login, task.password,	task.domain, task.serviceName);
		}
	}

	/**
	 * Used by the connection-error dialog; cancelTask cancels whatever task the authorizer holds
	 * at that moment.
	 */
	static final class CancelListener implements DialogInterface.OnClickListener {
		final ServiceAuthTask task;
		final Holder<Boolean> answered;

		CancelListener(ServiceAuthTask task, Holder<Boolean> answered) {
			this.task = task;
			this.answered = answered;
		}

		@Override public final void onClick(DialogInterface dialog, int which) {
			if (task.authorizer.activity.isFinishing()) return;
			if (answered.value) return;
			answered.value = true;
			dialog.cancel();
			task.authorizer.cancelTask();
		}
	}

	/**
	 * Closes the server-error dialog without retrying, so the listener hears nothing from this
	 * attempt.
	 */
	static final class ResponseDismissListener implements DialogInterface.OnClickListener {
		final ServiceAuthTask task;
		final Holder<Boolean> answered;

		ResponseDismissListener(ServiceAuthTask task, Holder<Boolean> answered) {
			this.task = task;
			this.answered = answered;
		}

		@Override public final void onClick(DialogInterface dialog, int which) {
			if (task.authorizer.activity.isFinishing()) return;
			if (answered.value) return;
			answered.value = true;
			dialog.dismiss();
		}
	}

	static final class ResponseCancelListener implements DialogInterface.OnClickListener {
		final ServiceAuthTask task;
		final Holder<Boolean> answered;

		ResponseCancelListener(ServiceAuthTask task, Holder<Boolean> answered) {
			this.task = task;
			this.answered = answered;
		}

		@Override public final void onClick(DialogInterface dialog, int which) {
			if (task.authorizer.activity.isFinishing()) return;
			if (answered.value) return;
			answered.value = true;
			dialog.cancel();
			task.authorizer.cancelTask();
		}
	}

	/**
	 * Closes the generic-failure dialog without retrying or notifying the listener.
	 */
	static final class FailureDismissListener implements DialogInterface.OnClickListener {
		final ServiceAuthTask task;
		final Holder<Boolean> answered;

		FailureDismissListener(ServiceAuthTask task, Holder<Boolean> answered) {
			this.task = task;
			this.answered = answered;
		}

		@Override public final void onClick(DialogInterface dialog, int which) {
			if (task.authorizer.activity.isFinishing()) return;
			if (answered.value) return;
			answered.value = true;
			dialog.dismiss();
		}
	}

	/**
	 * Cancel button of the generic-failure dialog, handled the same way as the other cancel
	 * listeners.
	 */
	static final class FailureCancelListener implements DialogInterface.OnClickListener {
		final ServiceAuthTask task;
		final Holder<Boolean> answered;

		FailureCancelListener(ServiceAuthTask task, Holder<Boolean> answered) {
			this.task = task;
			this.answered = answered;
		}

		@Override
		public final void onClick(DialogInterface dialog, int which) {
			if (task.authorizer.activity.isFinishing()) return;
			if (answered.value) return;
			answered.value = true;
			dialog.cancel();
			task.authorizer.cancelTask();
		}
	}
}
