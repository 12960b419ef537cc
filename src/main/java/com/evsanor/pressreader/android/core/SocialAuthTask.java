/*
 * Signs in with a social network's user id and access token. authorizeSocialInBackground signs out
 * whatever service is current, then authorizes with the configured kind; unlike the credential
 * flow, it does not restore device authorization when this fails. onPostExecute maps each failure
 * type to a dialog built from the nested listeners, with one answered holder per dialog. It
 * records unsuccessful attempts under a page path that includes networkName and reports success
 * only for a kind-A service. Retry reruns authorizer.authorizeSocial with the same values, cancel
 * listeners call cancelTask, and dismiss listeners only close the dialog.
 */
package com.evsanor.pressreader.android.core;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;

import com.evsanor.pressreader.android.AppContext;
import com.evsanor.pressreader.android.R;
import com.evsanor.pressreader.android.core.catalog.CatalogHelper;

import java.io.IOException;

final class SocialAuthTask extends AsyncTask<Void, Void, ServiceAuthorizer.TaskResult<Service>> {
	final ServiceAuthorizer authorizer;
	final String userId;
	final String accessToken;
	final String networkName;

	SocialAuthTask(ServiceAuthorizer authorizer, String userId,
			String accessToken, String networkName) {
		this.authorizer = authorizer;
		this.userId = userId;
		this.accessToken = accessToken;
		this.networkName = networkName;
	}

	@Override protected final ServiceAuthorizer.TaskResult<Service> doInBackground(
			Void[] params) {
		return authorizeSocialInBackground();
	}
	@Override protected final void onPostExecute(ServiceAuthorizer.TaskResult<Service> result) {
		// Only cancellation stops this early. Whether the activity is finishing is checked at each
		// dialog instead, so progress dismissal and generic-failure tracking still run.
		if (isCancelled()) return;

		final Holder<Boolean> answered = new Holder<Boolean>(false);
		Service service = null;
		try {
			service = result.getOrThrow();
		} catch (IOException e) {
			e.printStackTrace();
			if (!authorizer.activity.isFinishing()) {
				new AlertDialog.Builder(authorizer.activity)
					.setMessage(authorizer.activity.getString(R.string.error_connection))
					.setCancelable(false)
					.setPositiveButton(authorizer.activity.getString(R.string.btn_retry), new RetryListener(this, answered))
					.setNegativeButton(authorizer.activity.getString(R.string.btn_cancel), new CancelListener(this, answered))
					.show();
			}
		} catch (HttpRequestHelper.ResponseException e) {
			e.printStackTrace();
			// Codes 200 and 201 get their own texts through showError.
			switch (e.code) {
			case 200:
				authorizer.showError(authorizer.activity.getString(R.string.error_response_200));
				break;
			case 201:
				authorizer.showError(authorizer.activity.getString(R.string.error_response_201));
				break;
			default:
				if (!authorizer.activity.isFinishing()) {
					// The server text is used only when it is non-empty and
					// ErrorCodes.isUserVisible accepts the code. Unlike the credential flow, it is
					// shown as plain text, not parsed as HTML.
					new AlertDialog.Builder(authorizer.activity)
						.setMessage(!TextUtils.isEmpty(e.getMessage())
								&& ErrorCodes.isUserVisible(e.code)
								? e.getMessage()
								: authorizer.activity.getString(R.string.error_user_authorization))
						.setCancelable(false)
						.setPositiveButton(authorizer.activity.getString(R.string.btn_retry), new ResponseDismissListener(this, answered))
						.setNegativeButton(authorizer.activity.getString(R.string.btn_cancel), new ResponseCancelListener(this, answered))
						.show();
					// Recorded only when the dialog was shown; for example, networkName "abc"
					// records "/pressreader/authorize/social/abc/unsuccessful".
					AppContext.instance.getTracker()
						.trackPage("/pressreader/authorize/social/" + networkName + "/unsuccessful");
				}
				break;
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (!authorizer.activity.isFinishing()) {
				new AlertDialog.Builder(authorizer.activity)
					.setMessage(authorizer.activity.getString(R.string.error_user_authorization))
					.setCancelable(false)
					.setPositiveButton(authorizer.activity.getString(R.string.btn_retry), new FailureDismissListener(this, answered))
					.setNegativeButton(authorizer.activity.getString(R.string.btn_cancel), new FailureCancelListener(this, answered))
					.show();
			}
			// Recorded even when the activity is finishing, because it sits outside the dialog's
			// guard.
			AppContext.instance.getTracker()
				.trackPage("/pressreader/authorize/social/" + networkName + "/unsuccessful");
		}

		authorizer.dismissProgress();

		// The catalog loads and the listener hears success only for a kind-A service; other
		// outcomes end with only the progress dialog closed.
		if (service != null && service.isKindA()) {
			CatalogHelper.load(service);
			authorizer.notifyListener(true);
		}
	}

	private final ServiceAuthorizer.TaskResult<Service> authorizeSocialInBackground() {
		try {
			// Any current service is signed out, not only one matching this network.
			Service current = ServiceRegistry.getCurrent();
			if (current != null) {
				ServiceRegistry.signOut(current, false);
			}
			ServiceRegistry serviceRegistry = AppContext.instance.getServiceRegistry();
			// The account kind comes from the app config; networkName is used only for tracking
			// and retry.
			Service service = serviceRegistry.authorizeSocial(authorizer.token, AppContext.instance.config.kind,
					userId, accessToken);
			return new ServiceAuthorizer.TaskResult<Service>(service);
		} catch (Exception e) {
			return new ServiceAuthorizer.TaskResult<Service>(e);
		}
	}

	/**
	 * Starts a new SocialAuthTask through authorizeSocial, which shows the progress dialog again.
	 */
	static final class RetryListener implements DialogInterface.OnClickListener {
		final SocialAuthTask task;
		final Holder<Boolean> answered;

		RetryListener(SocialAuthTask task, Holder<Boolean> answered) {
			this.task = task;
			this.answered = answered;
		}

		@Override public final void onClick(DialogInterface dialog, int which) {
			if (task.authorizer.activity.isFinishing()) return;
			if (answered.value) return;
			answered.value = true;
			task.authorizer.authorizeSocial(task.userId, task.accessToken, task.networkName);
		}
	}

	/**
	 * Cancel button of the connection-error dialog.
	 */
	static final class CancelListener implements DialogInterface.OnClickListener {
		final SocialAuthTask task;
		final Holder<Boolean> answered;

		CancelListener(SocialAuthTask task, Holder<Boolean> answered) {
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
	 * Closes the server-error dialog only; the listener hears nothing from this attempt.
	 */
	static final class ResponseDismissListener implements DialogInterface.OnClickListener {
		final SocialAuthTask task;
		final Holder<Boolean> answered;

		ResponseDismissListener(SocialAuthTask task, Holder<Boolean> answered) {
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
	 * Cancel button of the server-error dialog.
	 */
	static final class ResponseCancelListener implements DialogInterface.OnClickListener {
		final SocialAuthTask task;
		final Holder<Boolean> answered;

		ResponseCancelListener(SocialAuthTask task, Holder<Boolean> answered) {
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
		final SocialAuthTask task;
		final Holder<Boolean> answered;

		FailureDismissListener(SocialAuthTask task, Holder<Boolean> answered) {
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
	 * Cancel button of the generic-failure dialog.
	 */
	static final class FailureCancelListener implements DialogInterface.OnClickListener {
		final SocialAuthTask task;
		final Holder<Boolean> answered;

		FailureCancelListener(SocialAuthTask task, Holder<Boolean> answered) {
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
}
