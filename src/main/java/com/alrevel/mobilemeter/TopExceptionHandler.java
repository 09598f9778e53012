/*
 * Turns an uncaught exception into a text report of the exception and its direct cause with their
 * stack frames, saves it to the first free crashlog_N.txt in the connection log folder, and
 * schedules StartupActivity to launch about 100 ms later. It then finishes the given activity,
 * passes the exception to the default handler captured at construction, and exits with status 2.
 */
package com.alrevel.mobilemeter;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.alrevel.management.utils.VelletiaFileUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Writes a crash report to a numbered file, schedules StartupActivity to relaunch, then hands the
 * exception to the prior handler.
 */
public class TopExceptionHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Read in the constructor, before StartupActivity installs this object, so it holds the
	 * earlier handler.
	 */
	private Thread.UncaughtExceptionHandler defaultUEH;
	private Activity app = null;

	public TopExceptionHandler(Activity app) {
		this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		this.app = app;
	}

	public void uncaughtException(Thread t, Throwable e) {
		StackTraceElement[] arr = e.getStackTrace();
		String report = e.toString() + "\n\n";
		report += "--------- Stack trace ---------\n\n";
		for (int i = 0; i < arr.length; i++) {
			report += "    " + arr[i].toString() + "\n";
		}
		report += "-------------------------------\n\n";

		// The underlying exception, if any, is found with getCause
		report += "--------- Cause ---------\n\n";
		// One level of cause is included.
		Throwable cause = e.getCause();
		if (cause != null) {
			report += cause.toString() + "\n\n";
			arr = cause.getStackTrace();
			for (int i = 0; i < arr.length; i++) {
				report += "    " + arr[i].toString() + "\n";
			}
		}
		report += "-------------------------------\n\n";

		// Write stack trace to a local file.
		String path = VelletiaFileUtils.CONNECTION_LOG_FOLDER.getPath();
		try {
			File CrashLogDir = new File(path);
			CrashLogDir.mkdirs();

			boolean fileNameAvailable = false;
			int fileNameIndex = 0;
			File crashLogFile;
			// Tries crashlog_0.txt, crashlog_1.txt and so on; if 0 and 1 exist, the report goes to
			// crashlog_2.txt.
			while(!fileNameAvailable) {
				String fileName = "crashlog_" + fileNameIndex + ".txt";
				crashLogFile = new File(CrashLogDir.getAbsolutePath() + File.separator + fileName);
				fileNameIndex++;
				if (!crashLogFile.exists()) {
					crashLogFile.createNewFile();
					fileNameAvailable = true;
					try {
						RandomAccessFile raf = new RandomAccessFile(crashLogFile, "rw");
						// writeBytes keeps only the low eight bits of each char.
						raf.writeBytes(report);
						raf.close();
					} catch (IOException ioe) {
						ioe.printStackTrace();
					}
				}
			}
		} catch (IOException ex) {
			// File errors are caught here, so the restart below is still scheduled.
			report += "--------- FILE CREATE ERROR ---------\n\n";
			report += ex.getMessage();
			report += "-------------------------------\n\n";
			ex.printStackTrace();
		}

		Intent intent = new Intent(app, StartupActivity.class);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
				Intent.FLAG_ACTIVITY_CLEAR_TASK |
				Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_ONE_SHOT lets the pending intent be used once; the RTC alarm is set on wall-clock
		// time before the process ends.
		PendingIntent pendingIntent = PendingIntent.getActivity(MobileMeterApplication.getInstance().getBaseContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);

		//Following code will restart your application after 100 milliseconds
		AlarmManager mgr = (AlarmManager)MobileMeterApplication.getInstance().getBaseContext().getSystemService(Context.ALARM_SERVICE);
		mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);

		app.finish();
		// The earlier handler runs after the restart is scheduled; exit(2) ends the process if
		// that handler returns.
		defaultUEH.uncaughtException(t, e);
		System.exit(2);
	}
}
