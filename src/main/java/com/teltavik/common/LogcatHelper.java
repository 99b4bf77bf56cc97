/*
 * Keeps one helper per name in a static map. start launches a LogDumper thread that runs logcat
 * filtered to this process id and appends each line to log-yyyyMMdd.log in a folder of that name
 * on external storage; stop ends it. A started helper ignores further start calls until stopped.
 * The file name takes the day start ran, so a run that passes midnight keeps writing to the first
 * day's file.
 */
package com.teltavik.common;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Copies this process's logcat output into a file in a folder of the helper's name on external
 * storage, one helper per name.
 */
public class LogcatHelper {
	/**
	 * Guarded by the synchronized getInstance. Entries are never removed, so a name maps to the
	 * same helper for the life of the process.
	 */
	private static final Map<String, LogcatHelper> INSTANCES = new HashMap<String, LogcatHelper>();

	private final String name;
	private LogDumper logDumper = null;

	private LogcatHelper(String name, Context context) {
		this.name = name;
	}

	public static synchronized LogcatHelper getInstance(String name, Context context) {
		LogcatHelper helper = INSTANCES.get(name);
		if (helper == null) {
			helper = new LogcatHelper(name, context);
			INSTANCES.put(name, helper);
		}
		return helper;
	}

	public synchronized void start() {
		if (logDumper != null) {
			return;
		}
		File logDir = new File(Environment.getExternalStorageDirectory(), name);
		logDir.mkdirs();
		String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
		logDumper = new LogDumper(String.valueOf(Process.myPid()), new File(logDir, "log-" + day + ".log"));
		logDumper.start();
	}

	public synchronized void stop() {
		if (logDumper != null) {
			logDumper.stopLogs();
			logDumper = null;
		}
	}

	private static class LogDumper extends Thread {
		private final String pid;
		private final File file;
		private volatile boolean running = true;
		private java.lang.Process logcatProc;

		LogDumper(String pid, File file) {
			this.pid = pid;
			this.file = file;
		}

		/**
		 * Clears running and kills the logcat process so a blocked readLine returns. Because this
		 * is synchronized with the exec block in run, a stop that comes before exec makes run
		 * return without starting logcat.
		 */
		synchronized void stopLogs() {
			running = false;
			if (logcatProc != null) {
				logcatProc.destroy();
			}
		}

		@Override
		public void run() {
			// Opened in append mode, so several starts on the same day add to one file.
			try (FileOutputStream out = new FileOutputStream(file, true)) {
				synchronized (this) {
					if (!running) {
						return;
					}
					logcatProc = Runtime.getRuntime().exec(new String[] { "logcat", "-v", "time", "--pid=" + pid });
				}
				BufferedReader reader = new BufferedReader(new InputStreamReader(logcatProc.getInputStream()));
				String line;
				// running is checked once per line, and destroying the process ends the stream, so
				// the loop exits after at most the line being read.
				while (running && (line = reader.readLine()) != null) {
					out.write((line + "\n").getBytes());
					out.flush();
				}
			} catch (IOException e) {
				Log.e("LogcatHelper", "logcat copy failed: " + e.getMessage());
			} finally {
				// Kills logcat on every exit path, including an IOException, so no child process
				// outlives the thread.
				synchronized (this) {
					if (logcatProc != null) {
						logcatProc.destroy();
					}
				}
			}
		}
	}
}
