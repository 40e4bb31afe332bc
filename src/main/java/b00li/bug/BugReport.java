package b00li.bug;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

/**
 * Crash report: the stack trace of an uncaught exception is kept in the app's files as
 * bug_report.txt, then the exception goes on to the handler that was there before.
 */
public class BugReport implements Thread.UncaughtExceptionHandler {

	private File _file;
	private Thread.UncaughtExceptionHandler _previous;

	private BugReport(File file, Thread.UncaughtExceptionHandler previous) {
		_file = file;
		_previous = previous;
	}

	public static synchronized void initBugReport(Context ctx) {
		Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
		// A second call leaves the installed handler in place, so a report never chains to another
		// BugReport and writes twice.
		if (current instanceof BugReport)
			return;
		Thread.setDefaultUncaughtExceptionHandler(new BugReport(new File(ctx.getFilesDir(), "bug_report.txt"), current));
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		try {
			// FileWriter truncates, so the file holds only the latest crash.
			PrintWriter pw = new PrintWriter(new FileWriter(_file));
			ex.printStackTrace(pw);
			pw.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Passed on only after the file is closed, since the previous handler may end the process.
		if (_previous != null)
			_previous.uncaughtException(thread, ex);
	}
}
