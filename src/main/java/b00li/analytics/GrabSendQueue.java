/*
 * Keeps analytics submissions in a persistent queue of numbered files and sends them oldest first
 * from a worker thread started by the constructor. post() only adds a valid task to _pendingTasks
 * under that list's lock. The worker restores the range from index.stat and reloads stored tasks.
 * It then loops: it gives pending tasks consecutive indexes, saves each as "<index>.stat", trims
 * to MAX_QUEUE_SIZE and sends the head. Only the worker touches _tasks and the indexes, and it
 * sleeps 10 s when nothing moved.
 */
package b00li.analytics;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

class GrabSendQueue {
    interface SendCallBack {
        void onOK();

        void onFail(Exception exception);
    }

    interface ObjectSerializer {
        String serialize();
    }

    interface TaskSerializer {
        Map<String, String> serialize();
    }

    /**
     * Storage and transport backend; the queue calls clear() when the stored range is empty or
     * rejected, and clear(begin, end) with the stored range before reloading.
     */
    interface SendQueueIo {
        void clear();

        void clear(long begin, long end);

        void saveFile(String filename, String contents) throws IOException;

        String readFile(String filename) throws IOException;

        void removeFile(String filename);

        void send(Map<String, String> params) throws IOException;
    }

    /**
     * Most tasks held at once; extractPendings drops the oldest beyond it, and _loadIndex rejects
     * a stored range longer than this.
     */
    final static int MAX_QUEUE_SIZE = 4096;
    final String _appId;
    final String _secret;
    SendQueueIo _io;
    /**
     * Index of the oldest kept task; _endIndex is the next index to assign, so files lie in the
     * half-open range start..end.
     */
    long _startIndex;
    long _endIndex;
    // region field

    List<GrabSend> _tasks;
    List<GrabSend> _pendingTasks;
    boolean _closed;
    Thread _workerThread;
    // endregion

    GrabSendQueue(SendQueueIo io, String appId, String secret) {
        _appId = appId;
        _secret = secret;
        _tasks = new LinkedList<>();
        _pendingTasks = new LinkedList<>();
        _io = io;
        _startIndex = 0;
        _endIndex = 0;

        _workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                workerProc();
            }
        });
        _workerThread.start();
    }

    private void workerProc() {
        _loadIndex();
        _loadTasks();

        // Ends only when the sleep is interrupted, as close() does; an interrupt arriving outside
        // the sleep stays flagged and makes the next sleep throw.
        for (; ; ) {
            boolean sendTo = false;

            if (extractPendings()) {
                sendTo = true;
            }

            if (sendOne()) {
                sendTo = true;
            }

            if (!sendTo) {
                try {
                    Thread.sleep(1000 * 10);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
    }

    private void _loadIndex() {
        try {
            String v = _io.readFile("index.stat");
            if (v == null || v.equals("")) {
                return;
            }

            JSONObject jobj = new JSONObject(v);
            _startIndex = jobj.getLong("start");
            _endIndex = jobj.getLong("end");
            long count = _endIndex - _startIndex;
            // A negative or oversized range, e.g. start 10 and end 5, goes to the catch, which
            // resets both indexes to 0 and clears storage.
            if (count < 0 || count > MAX_QUEUE_SIZE) {
                throw new RuntimeException("Bad index.stat");
            }
            if (_endIndex < 0 || _startIndex < 0) {
                throw new RuntimeException("Bad index.stat");
            }
        } catch (Exception e) {
            _startIndex = 0;
            _endIndex = 0;
            _tasks.clear();
            _io.clear();
        }
    }

    /**
     * Reloads stored tasks from the range. A file that fails to read or parse is skipped. The
     * survivors are then renumbered so they end at _endIndex and saved under those numbers.
     * Example: range 5..10 with one bad file gives 4 tasks indexed 6..9, and start becomes 6.
     */
    private void _loadTasks() {
        long count = _endIndex - _startIndex;
        if (count == 0) {
            try {
                _io.clear();
            } catch (Exception e) {
            }
        } else {
            _io.clear(_startIndex, _endIndex);
        }

        for (long i = 0; i < count; ++i) {
            try {
                // The long sum is formed before the string join, so start 5 and i 2 read "7.stat";
                // unreadable files are skipped.
                GrabSend task = new GrabSend(new JSONObject(_io.readFile(_startIndex + i + ".stat")));
                task._stored = true;
                task._removed = false;
                _tasks.add(task);
            } catch (Exception e) {
            }
        }

        if (!_tasks.isEmpty()) {
            _startIndex = _endIndex - _tasks.size();

            long index = _startIndex;
            for (GrabSend task : _tasks) {
                task._index = index++;
            }
            // Saved again under their new numbers, so each file name matches its task.
            _saveTasks(_tasks);
            _saveIndex();
        }
    }

    private boolean extractPendings() {
        List<GrabSend> tmpPendings;
        synchronized (_pendingTasks) {
            if (_pendingTasks.isEmpty()) {
                return false;
            }

            // Copied and cleared under the lock so the file writes below run without blocking
            // post().
            tmpPendings = new LinkedList<GrabSend>(_pendingTasks);
            _pendingTasks.clear();
        }

        for (GrabSend task : tmpPendings) {
            // Indexes continue from the range end: with end 10 and three tasks they get 10, 11, 12
            // and end becomes 13.
            task._index = _endIndex++;
        }

        _saveTasks(tmpPendings);
        _tasks.addAll(tmpPendings);

        // At 4097 tasks the head is dropped and its file deleted, and start moves to the new
        // head's index.
        while (_tasks.size() > MAX_QUEUE_SIZE) {
            GrabSend task = _tasks.get(0);

            _tasks.remove(0);
            _removeTask(task);
            _startIndex = _tasks.get(0)._index;
        }

        _saveIndex();
        return true;
    }

    private void _saveTasks(List<GrabSend> tasks) {
        for (GrabSend task : tasks) {
            _saveTask(task);
        }
    }

    GrabSendQueue post(GrabSession session) throws JSONException {
        // Index 0 is provisional; extractPendings assigns the real one, and an invalid task is
        // dropped without notice.
        GrabSend task = new GrabSend(0, session);

        if (!task.getValid()) {
            return this;
        }

        synchronized (_pendingTasks) {
            _pendingTasks.add(task);
        }
        return this;
    }

    private void _saveIndex() {
        JSONObject jobj = new JSONObject();

        try {
            jobj.put("start", _startIndex);
            jobj.put("end", _endIndex);
            _io.saveFile("index.stat", jobj.toString());
        } catch (Exception e) {
        }
    }


    private void _saveTask(GrabSend task) {
        if (task._removed) {
            return;
        }

        try {
            _io.saveFile(task._index + ".stat", task.toJSON().toString());
            task._stored = true;
        } catch (IOException e) {
        } catch (JSONException e) {
        }
    }

    private void _removeTask(GrabSend task) {
        task._removed = true;

        if (!task._stored) {
            return;
        }

        _io.removeFile(task._index + ".stat");
    }

    String getAppId() {
        return _appId;
    }

    /**
     * Time of the last failed send; starting at 0 lets the first send go at once.
     */
    long _lastFailedTime;

    void close() {
        _closed = true;
        _workerThread.interrupt();
    }

    private boolean sendOne() {
        if (_tasks.isEmpty()) {
            return false;
        }

        if (Math.abs(System.currentTimeMillis() - _lastFailedTime) < 1000 * 30) {
            return false;
        }

        GrabSend task = _tasks.get(0);

        Map<String, String> obj;
        try {
            obj = task.makeSubmitParams(_appId, _secret);
        } catch (Exception e1) {
            // Params that cannot be built drop the task for good, advancing start just as a
            // successful send does.
            _tasks.remove(0);
            _removeTask(task);
            _startIndex = task._index + 1;
            _saveIndex();
            return !_tasks.isEmpty();
        }

        try {
            _io.send(obj);
        } catch (IOException e) {
            // The task stays at the head and is retried once 30 s have passed.
            _lastFailedTime = System.currentTimeMillis();
            return false;
        }

        _tasks.remove(0);
        _removeTask(task);

        _startIndex = task._index + 1;
        _saveIndex();

        return !_tasks.isEmpty();
    }
}
