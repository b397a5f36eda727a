/*
 * Reads long values from one private SharedPreferences file chosen by name at construction, and
 * returns defValue when a key is missing.
 */
package com.bellezo.wpmain.cache;

import android.content.Context;
import android.content.SharedPreferences;

public class SpTool {

	private SharedPreferences mSp;

	public SpTool(Context context, String name) {
		mSp = context.getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	public long getLong(String key, long defValue) {
		return mSp.getLong(key, defValue);
	}
}
