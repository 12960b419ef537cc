/*
 * Coordinates device, credential and social sign-in for one activity. startTask runs device
 * authorization. registerUniversal looks up the service names for a login; the names come back to
 * selectServiceAndAuthorize and end in authorizeService. authorizeSocial runs on its own. The task
 * classes call back into dismissProgress, showError, showRetryDialog and notifyListener, and every
 * entry point overwrites the task field, so cancelTask reaches only the most recent task.
 */
package com.evsanor.pressreader.android.core;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;

import com.evsanor.pressreader.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the sign-in flows. Each entry point shows progress dialog 1 and starts one AsyncTask on the
 * thread pool. That task is kept in task so cancelTask can stop it. Results reach listener through
 * onResult or onCancel.
 */
public class ServiceAuthorizer extends ActivityHelper {
	/**
	 * onResult comes from notifyListener, and onCancel comes from the OK button of showError.
	 */
	public interface AuthorizationListener {
		void onResult(boolean success);
		void onCancel();
	}

	/**
	 * May be null; notifyListener and showError check it before calling.
	 */
	public AuthorizationListener listener;
	/**
	 * Sent with each request; when empty, DeviceAuthTask authorizes the device instead of an
	 * account.
	 */
	public String token;
	final boolean silent;

	public ServiceAuthorizer(Activity activity) {
		this(activity, false);
	}

	public ServiceAuthorizer(Activity activity, boolean silent) {
		super(activity);
		this.silent = silent;
	}

	@Override
	public void cancelTask() {
		// A null task, or one already cancelled, is left alone. cancel(true) may interrupt the
		// worker thread, and AsyncTask then skips onPostExecute.
		if (task != null && !task.isCancelled()) {
			task.cancel(true);
		}
	}

	@Override
	public final void startTask() {
		// A pending or running task blocks a second start, while a finished one is replaced. The
		// other entry points start their tasks without this check.
		if (task != null && (task.getStatus() == AsyncTask.Status.PENDING || task.getStatus() == AsyncTask.Status.RUNNING)) {
			return;
		}
		task = new DeviceAuthTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Does nothing here; DeviceAuthTask calls it with the current token when the account state is
	 * active.
	 */
	public void showStatus(String token) {}

	public boolean canRetry() {
		return false;
	}

	public void showRetryDialog(final String errorMessage) {
		if (activity.isFinishing()) return;
		try {
			final Holder<Boolean> answered = new Holder<Boolean>(false);
			// The dialog stays cancelable, so the back key reaches onCancel, which cancels the
			// task just as the Cancel button does.
			new AlertDialog.Builder(activity).setMessage(errorMessage).setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (activity.isFinishing()) return;
					if (answered.value) return;
					answered.value = true;
					dialog.dismiss();
					cancelTask();
				}
			}).setPositiveButton(activity.getString(R.string.btn_retry), new DialogInterface.OnClickListener() {
				@Override public final void onClick(DialogInterface dialog, int which) {
					if (activity.isFinishing()) return;
					if (answered.value) return;
					answered.value = true;
					dialog.dismiss();
					// Retry starts a new device task directly, without startTask's
					// pending-or-running check.
					task = new DeviceAuthTask(ServiceAuthorizer.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				}
			}).setNegativeButton(activity.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				@Override public final void onClick(DialogInterface dialog, int which) {
					if (activity.isFinishing()) return;
					if (answered.value) return;
					answered.value = true;
					dialog.dismiss();
					cancelTask();
				}
			}).show();
		} catch (Exception e) {
			// Errors while building or showing the dialog are only logged.
			e.printStackTrace();
		}
	}

	AsyncTask<Void, Void, ?> task = null;

	/**
	 * Account state read by DeviceAuthTask: accountName selects the account to authorize, and
	 * active switches onPostExecute to showStatus.
	 */
	static final class AuthState {
		public String accountName;
		public boolean active;
	}

	void dismissProgress() {
		try {
			// dismissDialog throws IllegalArgumentException when dialog 1 was never shown through
			// showDialog. Catching it lets callers invoke this more than once.
			activity.dismissDialog(1);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The OK button reports onCancel, not onResult(false).
	 */
	final void showError(final String errorMessage) {
		dismissProgress();
		// Posted to the UI thread so that showError can be called from any thread.
		activity.runOnUiThread(new Runnable() {
			@Override public final void run() {
				new AlertDialog.Builder(activity)
					.setTitle(R.string.error_dialog_title)
					.setMessage(errorMessage)
					.setPositiveButton(activity.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
						@Override public final void onClick(DialogInterface dialog, int which) {
							if (activity.isFinishing()) return;
							dialog.dismiss();
							if (listener != null)
								listener.onCancel();
						}
					}).show();
			}
		});
	}

	protected final void notifyListener(boolean success) {
		if (listener != null)
			listener.onResult(success);
	}

	public final void registerUniversal(final String login, final String password, final String domain,
			Bundle extras) {
		if (activity.isFinishing()) return;
		activity.showDialog(1);
		task = new ServiceNameLookupTask(this, login, password, domain, extras)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public final void selectServiceAndAuthorize(final String login, final String password, final String domain,
			List<String> serviceNames) {
		// The lookup task passes null on failure or when no names came back; this only closes
		// progress and does not notify the listener.
		if (serviceNames == null) {
			dismissProgress();
			return;
		}

		final Holder<Boolean> answered = new Holder<Boolean>(false);
		int initialNamesCount = serviceNames.size();
		List<String> serviceNameStrings = new ArrayList<String>();

		// Skips names whose registered service is kind A, enabled, and has a shortName equal to
		// the login, ignoring case. For example, ["A","B"] with A already active for this login
		// leaves ["B"], which is then authorized directly.
		for (String s : serviceNames) {
			Service service = ServiceRegistry.getByName(s);
			if (service != null && service.isKindA() && service.shortName.equalsIgnoreCase(login)
					&& service.enabled)
				continue;
			serviceNameStrings.add(s);
		}

		if (activity.isFinishing()) return;
		dismissProgress();

		// When every name was filtered out, the already-activated error is shown. When one name
		// remains, it is authorized without asking. Otherwise a picker lists the remaining names.
		if (initialNamesCount > 0 && serviceNameStrings.isEmpty()) {
			dismissProgress();
			showError(activity.getString(R.string.error_user_name_is_already_activated));
			return;
		} else if (serviceNameStrings.size() == 1) {
			authorizeService(login, password, domain, serviceNameStrings.get(0));
			return;
		} else {
			dismissProgress();
			final String[] names = serviceNameStrings.toArray(
					new String[serviceNameStrings.size()]);
			AlertDialog.Builder builder = new AlertDialog.Builder(activity);
			builder.setTitle(activity.getString(R.string.authorization_select_service));
			builder.setItems(names, new DialogInterface.OnClickListener() {
				@Override public final void onClick(DialogInterface dialog, int which) {
					if (activity.isFinishing()) return;
					if (answered.value) return;
					answered.value = true;
					dialog.dismiss();
					// which indexes names, the same array that was passed to setItems.
					authorizeService(login, password, domain, names[which]);
				}
			});
			builder.show();
		}
	}

	public final void authorizeService(final String login, final String password, final String domain,
			final String serviceName) {
		if (activity.isFinishing()) return;
		activity.showDialog(1);
		task = new ServiceAuthTask(this, serviceName, login, password, domain).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
	}

	public final void authorizeSocial(String userId, String accessToken, String networkName) {
		if (activity.isFinishing())
			return;
		activity.showDialog(1);
		task = new SocialAuthTask(this, userId, accessToken, networkName).executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Carries either the task's value or its exception from doInBackground to onPostExecute; a
	 * null value with no error is a normal result.
	 */
	public static final class TaskResult<T> {
		private T value;
		private Exception error;

		public TaskResult(T value) { this.value = value; }
		public TaskResult(Exception error) { this.error = error; }

		/**
		 * The error takes precedence when set, so callers can sort failures with catch clauses by
		 * exception type.
		 */
		public final T getOrThrow() throws Exception {
			if (error != null) {
				throw error;
			}
			return value;
		}
	}
}
