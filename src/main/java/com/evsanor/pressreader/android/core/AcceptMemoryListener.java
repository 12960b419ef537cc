package com.evsanor.pressreader.android.core;

import android.content.DialogInterface;

import com.evsanor.pressreader.android.AppContext;

/**
 * Allows internal memory, then reports success. answered is shared with the decline button, so only
 * the first tap counts.
 */
final class AcceptMemoryListener implements DialogInterface.OnClickListener {
	final ServiceAuthorizer authorizer;
	final Holder<Boolean> answered;
	final boolean success;

	AcceptMemoryListener(ServiceAuthorizer authorizer, Holder<Boolean> answered, boolean success) {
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
		AppContext.instance.getSettings().setInternalMemoryAllowed(true);
		authorizer.notifyListener(success);
	}
}
