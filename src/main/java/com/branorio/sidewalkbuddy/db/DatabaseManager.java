package com.branorio.sidewalkbuddy.db;

import android.content.Context;
import android.content.SharedPreferences;

public class DatabaseManager {
	
	private static SharedPreferences prefs = null;
	private static SharedPreferences.Editor edit = null;
	
	
	/**
	 * Must run before any setData or getData call; until then prefs and edit are null and every
	 * call throws.
	 */
	public static void initialize(Context context)
	{
		prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		edit = prefs.edit();
	}
	
	/**
	 * commit blocks the calling thread until the value is written to disk.
	 */
	public static void setData(String TAG, int value)
	{
		edit.putInt(TAG, value);
		edit.commit();
	}
	
	public static void setData(String TAG, String value)
	{
		edit.putString(TAG, value);
		edit.commit();
	}
	
	public static void setData(String TAG, boolean value)
	{
		edit.putBoolean(TAG, value);
		edit.commit();
	}
	
	public static int getData(String TAG, int defaultValue)
	{
		return prefs.getInt(TAG,defaultValue);
	}
	
	public static String getData(String TAG, String defaultValue)
	{
		return prefs.getString(TAG,defaultValue);
	}
	
	public static boolean getData(String TAG, boolean defaultValue)
	{
		return prefs.getBoolean(TAG,defaultValue);
	}
}
