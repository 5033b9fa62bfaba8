/*
 * Provides a static logging front end over android.util.Log that can also copy each message, with
 * a timestamp, into an app-private file. Each level has four overloads. The message-only ones pass
 * getTag() as the tag to the tag overloads, which check enableLog and logLevel, append getTag() to
 * the tag, write to Log and hand the text to println. File output needs two steps: init must open
 * the stream and enableLogStorage must be called. close releases the stream so that a later init
 * can open it again. All state is static and shared by every caller.
 */
package com.dorvilor.utils;

import android.content.Context;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Date;

public class ArtisanDebug 
{
	/**
	 * A message is emitted only when logLevel is at or below its level. With the default DEBUG
	 * (2), v and i calls are dropped, while d, w and e calls pass.
	 */
	public static final int VERBOSE = 0;
	public static final int INFO    = 1;
	public static final int DEBUG   = 2;
	public static final int WARN    = 3;
	public static final int ERROR   = 4;

	private static String TAG =  "ARTISAN";
	private static boolean enableLog = true;
	/**
	 * File storage is off by default, so after init opens the file nothing is written to it until
	 * enableLogStorage() is called.
	 */
	private static boolean enableLogStorage = false;
	private static final String STARS = "*******";

	public static int logLevel = DEBUG;
	private static PrintStream stream;

	/**
	 * Opens the file only while stream is null, so repeated calls do nothing once it is open.
	 * MODE_APPEND keeps earlier contents across runs. On failure the error goes to Logcat and
	 * stream stays null, which leaves file output off for good until another init succeeds.
	 */
	public static void init(Context context, String logfile) 
	{
		if(enableLog)
		{
			if (stream == null) {
				try {
					FileOutputStream out = context.openFileOutput(logfile, Context.MODE_PRIVATE | Context.MODE_APPEND);
					stream = new PrintStream(out);
				} catch (Exception ex) {
					Log.e(TAG, "Error in creating Log File: " + ex.getMessage());
				} finally {
					// The finally block also runs after a failure, hence the null check. The
					// greeting line is written only if storage was already enabled, because
					// println checks enableLogStorage.
					if (stream != null)
						println("New Log file created...");
				}
			}
		}
	}
	
	/**
	 * Wraps the message in star banners and logs it at DEBUG level, so it is hidden when logLevel
	 * is WARN or higher.
	 */
	public static void important(final String msg) 
	{
		d(getTag(), STARS +" "+ msg + " "+ STARS);
	}

	public static void i(final String msg) 
	{
		i(getTag(), msg);
	}

	public static void i(final String msg, final Throwable tr) 
	{
		i(getTag(), msg, tr);
	}

	public static void i(String tag, final String msg) 
	{
		if(enableLog && logLevel <= INFO)
		{
			// The caller label from getTag() is appended to the given tag. Through the
			// one-argument overloads the tag is itself a getTag() result taken one frame
			// shallower, so the two labels can name different frames.
			tag = tag + getTag();
			Log.i(tag, msg);
			println(tag + " " + msg);
		}
	}

	public static void i(String tag, final String msg, final Throwable tr) 
	{
		if(enableLog && logLevel <= INFO)
		{
			tag = tag + getTag();
			Log.i(tag, msg, tr);
			// The file copy puts the full stack trace text on the lines after the message, and
			// Logcat receives the Throwable separately.
			println(tag + " " + msg + "\n" + Log.getStackTraceString(tr));
		}
	}

	public static void v(final String msg) 
	{
		v(getTag(), msg);
	}

	public static void v(final String msg, final Throwable tr) 
	{
		v(getTag(), msg, tr);
	}

	public static void v(String tag, final String msg) 
	{
		if(enableLog && logLevel <= VERBOSE)
		{
			tag = tag + getTag();
			Log.v(tag, msg);
			println(tag + " " + msg);
		}
	}

	public static void v(String tag, final String msg, final Throwable tr) 
	{
		if(enableLog && logLevel <= VERBOSE)
		{
			tag = tag + getTag();
			Log.v(tag, msg, tr);
			println(tag + " " + msg + "\n" + Log.getStackTraceString(tr));
		}
	}

	public static void d(final String msg) {
		d(getTag(), msg);
	}

	public static void d(final String msg, final Throwable tr) {
		d(getTag(), msg, tr);
	}

	public static void d(String tag, final String msg) 
	{

		if(enableLog && logLevel <= DEBUG)
		{
			tag = tag + getTag();
			Log.d(tag, msg);
			println(tag + " " + msg);
		}
	}

	public static void d(String tag, final String msg, final Throwable tr) 
	{
		if(enableLog && logLevel <= DEBUG)
		{
			tag = tag + getTag();
			Log.d(tag, msg, tr);
			println(tag + " " + msg + "\n" + Log.getStackTraceString(tr));
		}
	}

	public static void w(final String msg) 
	{
		w(getTag(), msg);
	}

	public static void w(final String msg, final Throwable tr) 
	{
		w(getTag(), msg, tr);
	}

	public static void w(String tag, final String msg) 
	{
		if(enableLog && logLevel <= WARN)
		{
			tag = tag + getTag();
			Log.w(tag, msg);
			println(tag + " " + msg);
		}
	}

	public static void w(String tag, final String msg, final Throwable tr) 
	{
		if(enableLog && logLevel <= WARN)
		{
			tag = tag + getTag();
			Log.w(tag, msg, tr);
			println(tag + " " + msg + "\n" + Log.getStackTraceString(tr));
		}
	}

	public static void e(final String msg) 
	{
		e(getTag(), msg);
	}

	public static void e(final String msg, final Throwable tr) 
	{
		e(getTag(), msg, tr);
	}

	public static void e(String tag, final String msg) 
	{
		if(enableLog && logLevel <= ERROR)
		{
			tag = tag + getTag();
			Log.e(tag, msg);
			println(tag + " " + msg);
		}
	}

	public static void e(String tag, final String msg, final Throwable tr) 
	{
		if(enableLog && logLevel <= ERROR)
		{
			tag = tag + getTag();
			Log.e(tag, msg, tr);
			println(tag + " " + msg + "\n" + Log.getStackTraceString(tr));
		}
	}

	/**
	 * Writes only when a stream is open and storage is enabled. Each line starts with
	 * Date.toString() and is flushed at once, so the file is current after every call.
	 */
	private static void println(String message) 
	{
		if (stream != null &&  enableLogStorage) 
		{
			stream.println(new Date(System.currentTimeMillis()).toString() + " :  " + message);
			stream.flush();
		}
	}

	/**
	 * Setting stream back to null is what lets a later init reopen the file.
	 */
	public static void close() 
	{
		if (stream != null)
			stream.close();
		stream = null;
	}

	/**
	 * Builds a caller label from stack frame 4, with the package stripped after the last dot. If
	 * there is no dot, lastIndexOf gives -1 and +1 makes 0, so the whole name is kept. The result
	 * is "Class @ line: N" when the frame text contains "EventHandler_", otherwise
	 * "Class#method():N", for example "Foo#bar():42". Because the index is fixed, the frame it
	 * names depends on how deep in this class it is called.
	 */
	static String getTag() 
	{
		StackTraceElement[] mStackTrace = Thread.currentThread().getStackTrace();
		String mClassName = mStackTrace[4].getClassName();
		mClassName = mClassName.substring(mClassName.lastIndexOf(".") + 1);
		String mMethodName = mStackTrace[4].getMethodName();
		int mLineNumber = mStackTrace[4].getLineNumber();

		if (mClassName.equals("ARDebug")) 
		{
			return "";
		}
		if (mStackTrace[4].toString().contains("EventHandler_")) 
		{
			return mClassName + " @ line: " + mLineNumber;
		} 
		else 
		{
			return mClassName + "#" + mMethodName + "():" + mLineNumber;
		}
	}

	public static boolean isEnableLog() 
	{
		return enableLog;
	}

	public static void enableArtisanLog() 
	{
		ArtisanDebug.enableLog = true;
	}

	public static void disableArtisanLog() 
	{
		ArtisanDebug.enableLog = false;
	}

	public static void disableLogStorage() 
	{
		ArtisanDebug.enableLogStorage = false;
	}

	public static void enableLogStorage() 
	{
		ArtisanDebug.enableLogStorage = true;
	}

	/**
	 * The level is not range-checked. Any value above ERROR (4) silences every level, and any
	 * value at or below VERBOSE (0) lets everything through.
	 */
	public static void setLogLevel(int level) {
		logLevel = level;
	}
}
