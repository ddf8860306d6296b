package com.priravia.object;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;

/**
 * Base for a settings row bound to one key in the default SharedPreferences. Subclasses supply the
 * view.
 */
public abstract class Pref implements Cloneable {
	protected String title;
	protected String key;
	protected Object defValue;
	protected Context context;
	protected LayoutInflater inflater;
	protected SharedPreferences preferences;
	public Pref(Context context,
			    String title, 
			    String key, 
			    Object defValue) {
		this.title = title;
		this.key = key;
		this.context = context;
		this.defValue = defValue;
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}
	

	protected void persistBoolean(boolean value) {
        // Writes only when the value differs from the stored one, or from defValue when nothing is
        // stored. defValue must be a non-null Boolean, or the cast or the unboxing throws.
        if (value != getPersistedBoolean((Boolean)defValue)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean(key, value);
            editor.apply();
        }
    }

	
    protected Boolean getPersistedBoolean(boolean defaultReturnValue) {
        return preferences.getBoolean(key, defaultReturnValue);
    }
    
    protected void persistInt(int value) {
        // Same rule as persistBoolean, so defValue must be a non-null Integer.
        if (value != getPersistInt((Integer)defValue)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putInt(key, value);
            editor.apply();
        }
    }
    
    protected int getPersistInt(int defaultReturnValue) {
        return preferences.getInt(key, defaultReturnValue);
    }
    
    protected void persistString(String value) {
        if (value != getPersistedString((String)defValue)) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(key, value);
            editor.apply();
        }
    }

	
    protected String getPersistedString(String defaultReturnValue) {
        return preferences.getString(key, defaultReturnValue);
    }
    
	public abstract View getView(); 
	
	/**
	 * The copy is shallow and shares context, inflater and preferences with the original.
	 */
	@Override
	public Pref clone() throws CloneNotSupportedException {
		return (Pref)super.clone();
	}
}
