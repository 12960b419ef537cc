/*
 * Holds the attributes of one service element. isCurrent compares identity, so an equal-named copy
 * is not current.
 */
package com.evsanor.pressreader.android.core;

/**
 * A service as the server describes it. shortName is the user name it is signed in under.
 */
public final class Service {
	public String name;
	public String kind;
	public String shortName;
	public boolean enabled;

	public boolean isKindA() {
		return "A".equals(kind);
	}

	public boolean isCurrent() {
		return ServiceRegistry.getCurrent() == this;
	}
}
