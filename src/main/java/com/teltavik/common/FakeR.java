/*
 * Resolves a resource id at run time from its type and name in the context's package.
 * getIdentifier returns 0 when no such resource exists.
 */
package com.teltavik.common;

import android.content.Context;

/**
 * Looks up the app's resource ids by type and name, so plugin code needs no R class of its own.
 */
public class FakeR {
	private Context context;

	public FakeR(Context context) {
		this.context = context;
	}

	public int getId(String type, String name) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
