/*
 * Wraps a SharedPreferences.Editor and passes each call on to it, returning this wrapper rather
 * than the inner editor so chained calls stay on it. copy adds a bulk transfer from other
 * preferences; nothing is saved until commit or apply.
 */
package com.obledor.smartphone.preferences;

import android.content.SharedPreferences;

import java.util.Map;
import java.util.Set;

/**
 * Editor for Storage. Changes take effect on commit or apply.
 */
public class Editor implements SharedPreferences.Editor {

	private SharedPreferences.Editor mEditor;

	/**
	 * Package-private, so only code in this package wraps an editor.
	 */
	Editor(SharedPreferences.Editor editor) {
		mEditor = editor;
	}

	/**
	 * Puts every entry of the given preferences, keeping each value's type.
	 */
	@SuppressWarnings("unchecked")
	public void copy(SharedPreferences input) {
		// Keys already put in this editor are overwritten by the input's values; keys the input
		// lacks are left alone, since nothing is removed.
		for (Map.Entry<String, ?> entry : input.getAll().entrySet()) {
			String key = entry.getKey();
			Object value = entry.getValue();
			if (value instanceof String) {
				mEditor.putString(key, (String) value);
			} else if (value instanceof Integer) {
				mEditor.putInt(key, (Integer) value);
			} else if (value instanceof Long) {
				mEditor.putLong(key, (Long) value);
			} else if (value instanceof Float) {
				mEditor.putFloat(key, (Float) value);
			} else if (value instanceof Boolean) {
				mEditor.putBoolean(key, (Boolean) value);
			} else if (value instanceof Set) {
				// The unchecked cast holds because preferences store only sets of strings.
				mEditor.putStringSet(key, (Set<String>) value);
			}
		}
	}

	public Editor putString(String key, String value) {
		mEditor.putString(key, value);
		return this;
	}

	public Editor putStringSet(String key, Set<String> values) {
		mEditor.putStringSet(key, values);
		return this;
	}

	public Editor putInt(String key, int value) {
		mEditor.putInt(key, value);
		return this;
	}

	public Editor putLong(String key, long value) {
		mEditor.putLong(key, value);
		return this;
	}

	public Editor putFloat(String key, float value) {
		mEditor.putFloat(key, value);
		return this;
	}

	public Editor putBoolean(String key, boolean value) {
		mEditor.putBoolean(key, value);
		return this;
	}

	public Editor remove(String key) {
		mEditor.remove(key);
		return this;
	}

	public Editor clear() {
		mEditor.clear();
		return this;
	}

	public boolean commit() {
		// commit writes at once and reports whether the write succeeded; apply writes in the
		// background and reports nothing.
		return mEditor.commit();
	}

	public void apply() {
		mEditor.apply();
	}
}
