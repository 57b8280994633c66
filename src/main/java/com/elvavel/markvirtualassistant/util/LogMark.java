/*
 * Mirrors the app's log output into files. setData starts background logcat processes, one per
 * level, that write into a folder. The level methods forward to android.util.Log and delete that
 * level's rotated backup, and logFileList reports which level files exist. Every method shares the
 * folder field, which stays empty until setData runs, so earlier calls use paths relative to the
 * process working directory.
 */
package com.elvavel.markvirtualassistant.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class LogMark {

	private static SharedPreferences preferences;
	private static final String pack = "com.elvavel.markvirtualassistant";
	public static final String LOGTAG = "LogMark";
	/**
	 * Holds the given path plus a trailing slash; each file name is appended to it directly.
	 */
	public static String folder = "";

	public static void setData(String path, Context context) {
		folder = path+"/";
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// File capture is on unless the MarkLogFiles preference is stored as false; when it is
		// off, only the folder and preferences are set and no process starts.
		if(preferences.getBoolean("MarkLogFiles", true)) {
			File logFile = new File(folder + "log.debug");
			if(!logFile.exists()) {
				try {
					logFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Logcat writes in threadtime format and rotates at 128 KB, keeping 1 backup named
			// log.debug.1. The filter specs pass ActivityManager at debug, pass the package and
			// LOGTAG tags at this file's level and above, and silence every other tag with *:S.
			// The four blocks below differ only in file name and level letter.
			String[] arg = {
					"logcat",
					"-f",
					folder + "log.debug",
					"-v",
					"threadtime",
					"-r",
					"128",
					"-n",
					"1",
					"ActivityManager:D",
					pack+":D",
					LOGTAG+":D",
					"*:S"
			};
			try {
				// exec returns at once while the process keeps running, so each call to setData
				// with capture on starts five more logcat processes.
				Runtime.getRuntime().exec(arg);
			} catch (IOException e) {
				e.printStackTrace();
			}

			logFile = new File(folder + "log.error");
			if(!logFile.exists()) {
				try {
					logFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			String[] arg1 = {
					"logcat",
					"-f",
					folder + "log.error",
					"-v",
					"threadtime",
					"-r",
					"128",
					"-n",
					"1",
					"ActivityManager:D",
					pack+":E",
					LOGTAG+":E",
					"*:S"
			};
			try {
				Runtime.getRuntime().exec(arg1);
			} catch (IOException e) {
				e.printStackTrace();
			}

			logFile = new File(folder + "log.info");
			if(!logFile.exists()) {
				try {
					logFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			String[] arg2 = {
					"logcat",
					"-f",
					folder + "log.info",
					"-v",
					"threadtime",
					"-r",
					"128",
					"-n",
					"1",
					"ActivityManager:D",
					pack+":I",
					LOGTAG+":I",
					"*:S"
			};
			try {
				Runtime.getRuntime().exec(arg2);
			} catch (IOException e) {
				e.printStackTrace();
			}

			logFile = new File(folder + "log.verbose");
			if(!logFile.exists()) {
				try {
					logFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			String[] arg3 = {
					"logcat",
					"-f",
					folder + "log.verbose",
					"-v",
					"threadtime",
					"-r",
					"128",
					"-n",
					"1",
					"ActivityManager:D",
					pack+":V",
					LOGTAG+":V",
					"*:S"
			};
			try {
				Runtime.getRuntime().exec(arg3);
			} catch (IOException e) {
				e.printStackTrace();
			}

			logFile = new File(folder + "log.warn");
			if(!logFile.exists()) {
				try {
					logFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			String[] arg4 = {
					"logcat",
					"-f",
					folder + "log.warn",
					"-v",
					"threadtime",
					"-r",
					"128",
					"-n",
					"1",
					"ActivityManager:D",
					pack+":W",
					LOGTAG+":W",
					"*:S"
			};
			try {
				Runtime.getRuntime().exec(arg4);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
		// Deleting the .1 backup after each message leaves at most the current file, up to about
		// 128 KB, on disk for that level.
		File logFile = new File(folder + "log.debug.1");
		if(logFile.exists()) logFile.delete();
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
		File logFile = new File(folder + "log.error.1");
		if(logFile.exists()) logFile.delete();
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
		File logFile = new File(folder + "log.info.1");
		if(logFile.exists()) logFile.delete();
	}

	public static void v(String tag, String msg) {
		Log.v(tag, msg);
		File logFile = new File(folder + "log.verbose.1");
		if(logFile.exists()) logFile.delete();
	}

	public static void w(String tag, String msg) {
		Log.w(tag, msg);
		File logFile = new File(folder + "log.warn.1");
		if(logFile.exists()) logFile.delete();
	}

	/**
	 * Returns the absolute paths of the level files that exist, in the array's order. Rotated
	 * backups are never listed, and the list is empty when none exist.
	 */
	public static ArrayList logFileList() {
		ArrayList<String> logFiles = new ArrayList<String>();
		String[] logs = {"log.debug","log.error","log.info","log.verbose","log.warn"};
		for(int i=0;i<logs.length;i++) {
			File logFile = new File(folder + logs[i]);
			if(logFile.exists()) {
				logFiles.add(logFile.getAbsolutePath());
			}
		}

		return logFiles;
	}

}
