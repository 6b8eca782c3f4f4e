/*
 * Thin wrapper over android.util.Log that writes every message under one shared tag, with each
 * level gated by its own static boolean. Only ERROR starts true, so only the e() variants produce
 * output unless those flags change. setup replaces the tag for all later calls.
 */
package com.rentavel.lib.utils;

import android.util.Log;

public class LogUtil {

	public static enum DebugLevel {VERBOSE, INFO, DEBUG, WARNING, ERROR, NONE};
	
	private static DebugLevel DEBUG_LEVEL = DebugLevel.DEBUG;
	private static String DEBUG_TAB = "Example Application";
	
	private static boolean VERBOSE = false;
	private static boolean INFO = false;
	private static boolean DEBUG = false;
	private static boolean WRANING = false;
	private static boolean ERROR = true;
	
	public static void setup(DebugLevel debuglevel, String debug_tab_name)
	{
		DEBUG_LEVEL = debuglevel;
		DEBUG_TAB = debug_tab_name;
	}
	
	public static void v(String message) {
		if(VERBOSE)
		{
			Log.v(DEBUG_TAB, message);
		}
	}

	/**
	 * Title variants join as "title: message". The exception form of e() and i() use " :" instead,
	 * and i2() uses a single space.
	 */
	public static void v(String title, String message) {
		if(VERBOSE)
		{
			Log.v(DEBUG_TAB,title + ": " + message);
		}
	}

	public static void d(String message) {
		if(DEBUG)
		{
			Log.d(DEBUG_TAB, message);
		}
	}

	public static void d(String title, String message) {
		if(DEBUG)
		{
			Log.d(DEBUG_TAB, title + ": " + message);
		}
	}

	public static void w(String message) {
		if(WRANING)
		{
			Log.w(DEBUG_TAB, message);
		}
	}

	public static void w(String title, String message) {
		if(WRANING)
		{
			Log.w(DEBUG_TAB, title + ": " + message);
		}
	}

	public static void e(String message) {
		if(ERROR)
		{
			Log.e(DEBUG_TAB, message);
		}
	}

	public static void e(String title, String message) {
		if(ERROR)
		{
			Log.e(DEBUG_TAB, title + ": " + message);
		}
	}

	public static void e(String title, String message, Exception ex) {
		if(ERROR)
		{
			Log.e(DEBUG_TAB, title + " :" + message, ex);
		}
	}

	/**
	 * Passing the exception lets Log append its stack trace.
	 */
	public static void e(String message, Exception ex) {
		if(ERROR)
		{
			Log.e(DEBUG_TAB, message, ex);
		}
	}

	public static void i(String title, String message) {
		if(INFO)
		{
			Log.i(DEBUG_TAB,title + " :" + message);
		}
	}

	public static void i2(String title, String message) {
		if(INFO)
		{
			Log.i(DEBUG_TAB,title + " " + message);
		}
	}

}
