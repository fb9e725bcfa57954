/*
 * Activity base whose subclasses get a success-or-error result callback.
 */
package com.callato.android;

import android.app.Activity;

abstract public class UserAccount extends Activity {

	public abstract void result(boolean isError);
}
