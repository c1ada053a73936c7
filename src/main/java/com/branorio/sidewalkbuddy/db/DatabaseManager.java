/*
 * Saves and reads int, String and boolean values by key in the app's private shared preferences,
 * using static fields that initialize sets.
 */
package com.branorio.sidewalkbuddy.db;

import android.content.Context;
import android.content.SharedPreferences;

public class DatabaseManager {
	
	private static SharedPreferences prefs = null;
	/**
	 * One editor is shared by every setData call.
	 */
	private static SharedPreferences.Editor edit = null;
	
	
	/**
	 * Must run first, or setData and getData dereference null fields.
	 */
	public static void initialize(Context context)
	{
		prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		edit = prefs.edit();
	}
	
	public static void setData(String key, int value)
	{
		edit.putInt(key, value);
		// commit writes synchronously, so the value is saved before this returns.
		edit.commit();
	}
	
	public static void setData(String key, String value)
	{
		edit.putString(key, value);
		edit.commit();
	}
	
	public static void setData(String key, boolean value)
	{
		edit.putBoolean(key, value);
		edit.commit();
	}
	
	public static int getData(String key, int defaultValue)
	{
		// Returns defaultValue when the key holds nothing.
		return prefs.getInt(key,defaultValue);
	}
	
	public static String getData(String key, String defaultValue)
	{
		return prefs.getString(key,defaultValue);
	}
	
	public static boolean getData(String key, boolean defaultValue)
	{
		return prefs.getBoolean(key,defaultValue);
	}
}
