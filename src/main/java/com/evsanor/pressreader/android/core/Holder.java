/*
 * Lets an anonymous listener hand a result back, since it cannot assign a captured local.
 */
package com.evsanor.pressreader.android.core;

/**
 * A mutable value that anonymous classes and listeners can share.
 */
public final class Holder<T> {
	public T value;

	public Holder(T value) {
		this.value = value;
	}
}
