/*
 * A logging facade whose level methods all have empty bodies, so every call is dropped.
 * getStackTraceString returns no trace text.
 */
package com.alrevel.uhhdebugglog;

public class Log
{
	/**
	 * Nothing in this class reads the flag.
	 */
	static final boolean LOG = false;	

	public static void d( String tag, String msg ) {}
	
	public static void d( String tag, String msg, Throwable tr ) {}
	
	public static void e( String tag, String msg ) {}
	
	public static void e( String tag, String msg, Throwable tr ) {}

	public static String getStackTraceString( Throwable tr )
	{
		return "";
	}	
	
	public static void i( String tag, String msg ) {}
	
	public static void i( String tag, String msg, Throwable tr ) {}
	
	public static void v( String tag, String msg ) {}

	public static void v( String tag, String msg, Throwable tr ) {}

	public static void w( String tag, String msg ) {}

	public static void w( String tag, String msg, Throwable tr ) {}
}
