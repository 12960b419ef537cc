package com.evsanor.pressreader.android.core;

import android.content.DialogInterface;

import com.evsanor.pressreader.android.AppContext;

/**
 * Turns internal memory off, then reports success to the listener. The authorization result therefore
 * does not depend on the answer.
 */
final class DeclineMemoryListener implements DialogInterface.OnClickListener {
	final ServiceAuthorizer authorizer;
	final Holder<Boolean> answered;
	final boolean success;

	DeclineMemoryListener(ServiceAuthorizer authorizer, Holder<Boolean> answered, boolean success) {
		this.authorizer = authorizer;
		this.answered = answered;
		this.success = success;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (authorizer.activity.isFinishing()) return;
		if (answered.value) return;
		answered.value = true;
		dialog.cancel();
		AppContext.instance.getSettings().setInternalMemoryAllowed(false);
		authorizer.notifyListener(success);
	}
}
