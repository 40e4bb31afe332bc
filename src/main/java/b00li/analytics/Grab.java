/*
 * Collects app usage statistics as sessions and hands them to a send queue, and also serves as
 * that queue's storage and network backend. A single instance is created by initialize; its
 * constructor loads or creates the device id, prepares a private queue directory under the app's
 * data dir, and installs a process-wide crash handler. The app session is started by
 * beginAppSession or lazily by getAppSession, then a Handler heartbeat posts it again every 30
 * seconds; appPause, appReusme and appQuit stop and restart that heartbeat. An optional watchdog
 * thread reports an ANR when a task it queued on the handler has not run within 5.5 seconds. Queue
 * files live only in the queue directory, and each file method does nothing when that directory is
 * unusable.
 */
package b00li.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Debug;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.Map;

import org.json.JSONException;

public class Grab implements GrabSendQueue.SendQueueIo, Handler.Callback {

    static final String QUEUE_NAME = "grab_send_queue";
    /**
     * Heartbeat period in milliseconds (30 000 ms); the same value is written into useTimeDelta on
     * each heartbeat post.
     */
    static final int APP_POST_DELAY = 1000 * 30;
    static final int MSG_APP_POST_HEART_BEAT = 101;

    /**
     * Set once by initialize and never cleared here, so later initialize calls return the first
     * instance and ignore their arguments.
     */
    static Grab _singleInstance;

    private Context _appCtx;
    private String _from;
    private String _url;
    /**
     * _localQueueDir is null when the directory could not be created or is not a readable,
     * writable directory; every SendQueueIo method checks this first.
     */
    private String _localQueueDir, _oomPath;
    private String _deviceId;

    private Thread _mainThread;
    private Thread _anrThread;
    private boolean _crashOnANR;
    /**
     * Set by the watchdog thread and cleared by a task on the handler's thread, so volatile makes
     * each side see the other's write.
     */
    private volatile boolean _anrStarting;

    private GrabAPPSession _appSess;
    private GrabSendQueue _queue;

    /**
     * getAppSession compares this with getSessionAge() / 1000 to decide whether the current app
     * session is too old.
     */
    private long _maxAppSessionAge;
    /**
     * Set by appPause and cleared by appReusme and appQuit; lets appReusme skip the resume post
     * when the app was not paused.
     */
    private boolean _appPaused;

    private Handler _handler;

    /**
     * Order matters: the device id is loaded before any session can be built, and the queue
     * directory is resolved before the queue that uses this object for file I/O is created.
     */
    private Grab(Context ctx, String url, String appId, String appKey,
                 String from, long maxAppSessionAge) {
        GrabAppSessionFiller.initDensity(ctx);

        _maxAppSessionAge = maxAppSessionAge;
        _appCtx = ctx;
        _url = url;
        _from = from;
        // new Handler(callback) binds to the constructing thread's Looper, so heartbeats and the
        // watchdog's probe task run on that thread.
        _handler = new Handler(this);

        _loadDeviceId();

        File localQueueDir = new File(_appCtx.getApplicationInfo().dataDir + "/" + QUEUE_NAME);
        // Heap dump target written by the crash handler on OutOfMemoryError.
        _oomPath = _appCtx.getApplicationInfo().dataDir + "/oom.hprof";
        _localQueueDir = localQueueDir.getAbsolutePath();
        if (!localQueueDir.exists()) {
            Log.v("Grab", "Creating stat queue dir: " + localQueueDir.getAbsolutePath());
            if (!localQueueDir.mkdir()) {
                Log.e("Grab", "Error to create stat queue dir: " + localQueueDir.getAbsolutePath());
                _localQueueDir = null;
            }
        } else if (!localQueueDir.canRead() || !localQueueDir.canWrite() || !localQueueDir.isDirectory()) {
            Log.e("Grab", "Stat queue dir can't write: " + localQueueDir.getAbsolutePath());
            _localQueueDir = null;
        }

        _queue = new GrabSendQueue(this, appId, appKey);
        setupCrashHandler();
    }

    /**
     * Initialize Grab
     */
    public static Grab initialize(Context ctx, String url, String appId, String appKey,
                                  String from, long maxAppSessionAge) {

        // Returns the existing instance unchanged; arguments of later calls are ignored.
        if (_singleInstance != null) return _singleInstance;
        _singleInstance = new Grab(ctx, url, appId, appKey, from, maxAppSessionAge);
        return _singleInstance;
    }

    /**
     * Get singleton instance of Grab
     */
    public static Grab getInstance() {
        if (_singleInstance == null) {
            throw new RuntimeException("Grab.initialize is not called");
        }
        return _singleInstance;
    }

    /**
     * Create a new app session for statistics
     */
    public void beginAppSession() {
        // An open app session is ended and posted before it is replaced; endSession also clears
        // _appSess and the heartbeat because it is the current session.
        if (_appSess != null) {
            try {
                endSession(_appSess);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            _appSess = null;
        }

        // Cancelling here and scheduling below keeps at most one heartbeat message pending.
        _handler.removeMessages(MSG_APP_POST_HEART_BEAT);

        GrabAPPSession sess = new GrabAPPSession();
        sess.deviceId.setValue(_deviceId);
        sess.app.id.setValue(_queue.getAppId());
        if (_from != null) sess.app.from.setValue(_from);

        GrabAppSessionFiller.fill(sess, _appCtx);
        _appSess = sess;
        try {
            // A posting failure is only logged; the session stays current and the heartbeat is
            // still scheduled.
            post(sess);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        _handler.sendEmptyMessageDelayed(MSG_APP_POST_HEART_BEAT, APP_POST_DELAY);
    }

    /**
     * Return an existed app session or create a new app session
     */
    public GrabAPPSession getAppSession() {
        String aid = null;
        if (_appSess != null) {
            // Example with _maxAppSessionAge 3600: an age of 1 800 000 gives 1800 and the session
            // is reused; 4 000 000 gives 4000 and a new session is started.
            if (_appSess.getSessionAge() / 1000 < _maxAppSessionAge) return _appSess;
            // The account id is copied before beginAppSession ends the old session, then set on
            // the new one so it carries over across expiry.
            if (_appSess.accountId.getHasValue()) aid = _appSess.accountId.getValue();
        }

        beginAppSession();
        if (aid != null) _appSess.accountId.setValue(aid);

        return _appSess;
    }

    /**
     * Post a statistics session
     */
    public void post(GrabSession sess) throws JSONException {

        // Unchanged sessions are skipped, so repeated heartbeats with no new data enqueue nothing.
        if (!sess.getChanged())
            // Nothing changed, don't post it
            return;

        _queue.post(sess);
    }

    /**
     * End a statistics session
     */
    public void endSession(GrabSession sess) throws JSONException {
        // Null and already-ended sessions are ignored, so ending a session twice posts it only
        // once.
        if (sess == null) return;

        // Check if it has ended
        if (sess.getEnded()) return;

        // Clearing _appSess and the heartbeat first stops handleMessage from posting a session
        // that is being ended.
        if (sess == _appSess) {
            _appSess = null;
            _handler.removeMessages(MSG_APP_POST_HEART_BEAT);
        }

        sess.endSession();
        post(sess);
    }

    /**
     * Create a new video statistics session
     */
    public GrabVideoSession beginVideoSession(String url, String name) {
        // Video sessions are not kept here; the caller holds them and passes them to post and
        // endSession.
        GrabVideoSession sess = new GrabVideoSession();
        sess.deviceId.setValue(_deviceId);
        sess.app.id.setValue(_queue.getAppId());
        if (_from != null) sess.app.from.setValue(_from);
        sess.meta.url.setValue(url);
        if (name != null) sess.meta.name.setValue(name);
        GrabVideoSessionFiller.fill(sess, _appCtx);
        return sess;
    }

    /**
     * Trigger on App entering background
     */
    public void appPause() {
        _appPaused = true;

        if (_appSess != null) {
            try {
                _appSess.appPause();
                post(_appSess);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // The heartbeat stays stopped while paused; appReusme schedules it again.
            _handler.removeMessages(MSG_APP_POST_HEART_BEAT);
        }
    }

    /**
     * Trigger on App leaving background
     */
    public void appReusme() {
        // getAppSession runs before the paused check, so a missing or expired session is replaced
        // even when resume comes without a prior pause.
        getAppSession();
        if (!_appPaused) return;
        _appPaused = false;

        if (_appSess != null) {
            try {
                _appSess.appResume();
                post(_appSess);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Rescheduling replaces any heartbeat queued by getAppSession, keeping one pending
        // message.
        _handler.removeMessages(MSG_APP_POST_HEART_BEAT);
        _handler.sendEmptyMessageDelayed(MSG_APP_POST_HEART_BEAT, APP_POST_DELAY);
    }

    /**
     * Trigger on App quit
     */
    public void appQuit() {
        // Reset so an appReusme after quit only starts a new session and posts no resume event.
        _appPaused = false;

        if (_appSess != null) {
            try {
                endSession(_appSess);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            _appSess = null;
        }

        _handler.removeMessages(MSG_APP_POST_HEART_BEAT);
    }

    /**
     * Shutdown Grab
     */
    public void shutdown() {
        // The watchdog's sleep is interrupted, which ends its loop;
        // removeCallbacksAndMessages(null) drops pending heartbeats and probe tasks. The crash
        // handler stays installed.
        _queue.close();
        if (_anrThread != null) {
            _anrThread.interrupt();
        }
        _handler.removeCallbacksAndMessages(null);
    }

    /**
     * Trigger on App crash
     */
    void appCrash(String errMsg, String errDetail) {
        // With no app session nothing is recorded; otherwise the crash is stored and the session
        // ended, which posts it.
        if (_appSess != null) {
            _appSess.appCrash(errMsg, errDetail);
            try {
                endSession(_appSess);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Setup ANR detector
     */
    public Grab setupANR(boolean crashAnr) {
        // The flag is updated even when the watchdog already runs, so a later call can switch
        // between throwing and reporting.
        _crashOnANR = crashAnr;
        if (_anrThread != null) return this;

        // The thread calling setupANR is the one whose stack is copied into the ANR error.
        _mainThread = Thread.currentThread();
        _anrThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (true) {
                    _anrStarting = true;
                    // Each round sets the flag and queues a task at the front of the handler's
                    // queue that clears it; if the handler's thread is blocked, the task cannot
                    // run and the flag is still set after the sleep.
                    _handler.postAtFrontOfQueue(new Runnable() {
                        @Override
                        public void run() {
                            _anrStarting = false;
                        }
                    });

                    try {
                        // 5.5 s allowance per probe; an interrupt from shutdown exits the loop
                        // here.
                        Thread.sleep(5500);
                    } catch (InterruptedException e) {
                        break;
                    }

                    if (_anrStarting) {
                        RuntimeException err = new RuntimeException("ANR on main thread");
                        err.setStackTrace(_mainThread.getStackTrace());

                        if (_crashOnANR) {
                            // Thrown on the watchdog thread, ending it and reaching the default
                            // handler from setupCrashHandler, which records it as EXCEPTION and
                            // then calls the previous handler.
                            throw err;
                        }

                        StringWriter sw = new StringWriter();
                        err.printStackTrace(new PrintWriter(sw));
                        String stack = sw.toString();
                        if (_appSess != null) {
                            // The session only records the ANR here; it is not ended or posted by
                            // this thread.
                            _appSess.appCrash("ANR", stack);
                        }
                    }
                }
            }
        });

        _anrThread.start();
        return this;
    }

    /**
     * Setup crash handler
     */
    void setupCrashHandler() {
        // The previous default handler is kept and called last, so the platform's usual crash
        // handling still runs after the report.
        final Thread.UncaughtExceptionHandler oldHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable err) {
                if (err instanceof OutOfMemoryError) {
                    try {
                        // Dump failures are ignored so the crash is still reported.
                        Debug.dumpHprofData(_oomPath);
                    } catch (IOException e) {
                        // ignore
                    }
                }
                StringWriter sw = new StringWriter();
                err.printStackTrace(new PrintWriter(sw));
                String stack = sw.toString();
                appCrash("EXCEPTION", stack);

                if (oldHandler != null)
                    oldHandler.uncaughtException(t, err);
            }
        });
    }

    /**
     * Returns the bytes delivered by one read into a 65 536-byte buffer, decoded as UTF-8; a
     * missing or empty file gives an empty string.
     */
    private static String readFileAsString(String filePath) throws IOException {
        String fileData = "";
        File file = new File(filePath);
        FileInputStream in = null;
        try {
            if (!file.exists()) return "";
            in = new FileInputStream(file);
            byte[] tmp = new byte[65536];
            int size = in.read(tmp);
            if (size > 0) fileData = new String(tmp, 0, size, "UTF-8");
        } finally {
            if (in != null) try {
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return fileData;
    }

    @Override
    public String readFile(String fn) throws IOException {
        // Without a usable queue directory every file reads as empty.
        if (_localQueueDir == null) return "";
        return readFileAsString(_localQueueDir + "/" + fn);
    }

    @Override
    public void saveFile(String fn, String data) throws IOException {
        if (_localQueueDir == null) return;

        String fp = _localQueueDir + "/" + fn;
        // FileOutputStream truncates an existing file, so each save replaces its earlier contents.
        FileOutputStream out = new FileOutputStream(fp);
        try {
            out.write(data.getBytes(Charset.forName("UTF-8")));
        } finally {
            out.close();
        }
    }

    @Override
    public void removeFile(String fn) {
        if (_localQueueDir == null) return;

        File fp = new File(_localQueueDir + "/" + fn);
        try {
            fp.delete();
        } catch (Exception ignored) {

        }
    }

    @Override
    public void clear() {
        if (_localQueueDir == null) return;

        File dir = new File(_localQueueDir);
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) return;
        for (int i = 0; i < files.length; i++) {
            try {
                files[i].delete();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Keeps .stat files whose numeric prefix lies in [st, ed) and deletes other numbered .stat
     * files; other extensions and non-numeric prefixes are left. Example with st 5, ed 8: 5.stat
     * and 7.stat stay, 4.stat and 8.stat are deleted, a.stat stays.
     */
    @Override
    public void clear(long st, long ed) {
        if (_localQueueDir == null) return;

        File file = new File(_localQueueDir);
        File[] files = file.listFiles();
        if (files == null || files.length == 0) return;
        for (int i = 0; i < files.length; i++) {
            String fn = files[i].getName();
            if (!fn.endsWith(".stat")) continue;

            int p = fn.indexOf(".");
            if (p == -1) continue;

            try {
                long idx = Long.parseLong(fn.substring(0, p));
                if (idx >= st && idx < ed) continue;
                files[i].delete();
            } catch (NumberFormatException e) {
            } catch (Exception ignore) {
            }
        }
    }

    @Override
    public void send(Map<String, String> params) throws IOException {

        // Any status from 100 to 399 counts as sent, e.g. 302 returns; 500, or -1 when no code was
        // read, throws with the response body as message so the queue sees a failure.
        GrabHttp.HttpResult ret = GrabHttp.httpPOST(_url, params);
        if (ret.statusCode >= 100 && ret.statusCode < 400) return;
        throw new IOException(ret.result != null ? ret.result : "Unknown");
    }

    @Override
    public boolean handleMessage(Message msg) {
        // If a session exists, getAppSession may swap in a fresh one when it is too old, then the
        // 30 s interval is recorded and the session posted; the next beat is rescheduled even with
        // no session.
        if (msg.what == MSG_APP_POST_HEART_BEAT) {
            if (_appSess != null) {
                getAppSession(); // create app session if expired

                try {
                    _appSess.useTimeDelta.setValue((double) APP_POST_DELAY);
                    post(_appSess);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            _handler.removeMessages(MSG_APP_POST_HEART_BEAT);
            _handler.sendEmptyMessageDelayed(MSG_APP_POST_HEART_BEAT, APP_POST_DELAY);
        }
        // Returning false lets the Handler also call its own handleMessage, which does nothing for
        // a plain Handler.
        return false;
    }

    private void _loadDeviceId() {
        SharedPreferences preferences = _appCtx.getSharedPreferences(QUEUE_NAME, Context.MODE_PRIVATE);
        String uid = preferences.getString("deviceId", null);
        // A stored id is reused only if it has exactly 32 characters; otherwise a new one is
        // generated and saved with commit, which writes synchronously.
        if (uid == null || uid.length() != 32) {
            uid = GrabDeviceId.generateDeviceId(_appCtx);
            preferences.edit().putString("deviceId", uid).commit();
        }
        _deviceId = uid;
    }

}
