package com.evsanor.pressreader.android.core;

import android.content.DialogInterface;

import com.evsanor.pressreader.android.AppContext;

/**
 * Allows internal memory, then reports flag. answered is shared with the decline button, so only
 * the first tap counts.
 */
final class AcceptMemoryListener implements DialogInterface.OnClickListener {
	final ServiceAuthorizer authorizer;
	final Holder<Boolean> answered;
	final boolean flag;

	AcceptMemoryListener(ServiceAuthorizer authorizer, Holder<Boolean> answered, boolean flag) {
		this.authorizer = authorizer;
		this.answered = answered;
		this.flag = flag;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		if (authorizer.activity.isFinishing()) return;
		if (answered.value) return;
		answered.value = true;
		dialog.cancel();
		AppContext.instance.getSettings().setInternalMemoryAllowed(true);
		authorizer.notifyListener(flag);
	}
}
