/*
 * Runs one-off HTTP GET requests on background threads and hands the results back through a
 * Handler. Each WorkDetect thread works in one of two modes. It either checks only the status code
 * and reports through NetWorkState, or it also reads the body as UTF-8 text and reports through
 * IDataCallBack. The thread posts a Message whose what field names the result, and procMsg turns
 * it into the matching callback on the Handler's thread. The NetWork object keeps every started
 * thread in listWork so that destroy can interrupt them.
 */
package b00li.util;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class NetWork {
    private static final String TAG = "NetWork";
    /**
     * Holds only the thread started most recently; listWork holds all of them.
     */
    private WorkDetect detect = null;
    private List<WorkDetect> listWork = new ArrayList<>();

    public interface NetWorkState {
        void onChangStatu(Result res);
    }

    public interface IDataCallBack {
        void onData(final String data);
        void onError(Exception e);
    }

    /**
     * Status result for NetWorkState. connected is true only for HTTP 200, and code is the
     * response code, or 1 when the request threw.
     */
    public static class Result {
        public boolean connected;
        public int code;
        public String message;

        public Result() {
        }

        public Result(boolean connected, int code) {
            this.connected = connected;
            this.code = code;
        }

        public Result(boolean connected, int code, String message) {
            this.connected = connected;
            this.code = code;
            this.message = message;
        }
    }

    public class WorkDetect extends Thread {
        /**
         * Message codes posted from run to the Handler. The first two serve status-only mode and
         * the last two serve data mode.
         */
        private static final int CONNECTED_SERVER_SUCCESS = 1001;
        private static final int CONNECTED_SERVER_FAILED = 1002;
        private static final int ON_DATA_SUCCESS = 1003;
        private static final int ON_DATA_FAILED = 1004;
        private HttpURLConnection httpURLConnection;
        private NetWorkState _workStateCallBack;
        private IDataCallBack _iDataCallBack;
        private String _domain;
        private Handler _handler;
        /**
         * Picks the mode used in run. True reads the body and uses the data callback; false only
         * reports the status code.
         */
        private boolean _readResponse = false;

        public WorkDetect(final String domain, IDataCallBack callBack) {
            _iDataCallBack = callBack;
            _domain = domain;
            _readResponse = true;
            // new Handler() binds to the Looper of the thread running this constructor, so that
            // thread must have one. Every callback later runs on that thread, not on this worker
            // thread.
            _handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    procMsg(msg);
                }
            };
        }


        public WorkDetect(final String domain, NetWorkState workState) {
            _workStateCallBack = workState;
            _domain = domain;
            _readResponse = false;
            _handler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    procMsg(msg);
                }
            };
        }

        private void procMsg(Message msg) {
            switch (msg.what) {
                case CONNECTED_SERVER_SUCCESS:
                    // arg1 carries the HTTP response code, or 1 when run caught an exception.
                    excuteCallBak(true, msg.arg1);
                    break;
                case CONNECTED_SERVER_FAILED:
                    excuteCallBak(false, msg.arg1);
                    break;
                case ON_DATA_SUCCESS:
                    if (_iDataCallBack != null) {
                        _iDataCallBack.onData((String) msg.obj);
                    }
                    break;
                case ON_DATA_FAILED:
                    if (_iDataCallBack != null) {
                        // Only the status code, or the exception that ended the request, reaches
                        // the data callback on failure; the response body is not read.
                        String error = "HTTP response code:" + msg.arg1;
                        _iDataCallBack.onError(msg.obj instanceof Exception ? (Exception) msg.obj : new Exception(error));
                    }
                    break;
                default:
                    break;
            }
        }

        private void excuteCallBak(boolean b, int code) {
            if (_workStateCallBack != null) {
                _workStateCallBack.onChangStatu(new Result(b, code));
            }
        }

        @Override
        public void run() {
            InputStream ins = null;
            InputStreamReader insReader = null;
            try {
                if (_domain == null) {
                    // A null domain falls back to a fixed default address.
                    _domain = "http://www.baidu.com";
                }
                URL url = new URL(_domain);
                httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestProperty("User-Agent", "Android Application:" + Build.VERSION.SDK_INT);
                httpURLConnection.setRequestProperty("Connection", "close");
                // Connecting and each read are limited to 30 seconds, so a stalled server ends
                // in the error callback.
                httpURLConnection.setConnectTimeout(30000);
                httpURLConnection.setReadTimeout(30000);
                httpURLConnection.connect();

                int code = httpURLConnection.getResponseCode();
                Message msg = new Message();
                // Only 200 counts as success; any other code, including another 2xx such as 204,
                // goes to the failure message.
                if (code == HttpURLConnection.HTTP_OK) {
                    if (_readResponse) {
                        ins = httpURLConnection.getInputStream();
                        insReader = new InputStreamReader(ins, "utf8");

                        char[] chars = new char[1024];
                        String data = new String();
                        int len = 0;
                        // The body is read in chunks of up to 1024 chars and appended. It is
                        // decoded as UTF-8 whatever charset the server declares.
                        while ((len = insReader.read(chars)) != -1) {
                            String s = new String(chars, 0, len);
                            data = data.concat(s);
                        }

                        msg.what = ON_DATA_SUCCESS;
                        msg.obj = data;
                        // sendMessage only queues the result; the callback runs later on the
                        // Handler's thread, never inside run.
                        _handler.sendMessage(msg);
                    } else {
                        msg.what = CONNECTED_SERVER_SUCCESS;
                        msg.arg1 = code;
                        _handler.sendMessage(msg);
                    }
                } else {
                    if (_readResponse) {
                        msg.what = ON_DATA_FAILED;
                        msg.arg1 = code;
                        _handler.sendMessage(msg);
                    }
                    else {
                        msg.what = CONNECTED_SERVER_FAILED;
                        msg.arg1 = code;
                        _handler.sendMessage(msg);
                    }
                }
            } catch (MalformedURLException e) {
                Log.v(TAG, "checked Network Internet Failed,MalformedURLException");
                // The exception callbacks go through the Handler like the other results.
                if (_readResponse) {
                    if (_iDataCallBack != null) {
                        // In data mode the exception itself is posted as obj, so onError receives
                        // the original exception.
                        _handler.obtainMessage(ON_DATA_FAILED, e).sendToTarget();
                    }
                }
                else {
                    // In status mode any exception is reported as a failure with code 1, a value
                    // outside the range of HTTP status codes.
                    _handler.obtainMessage(CONNECTED_SERVER_FAILED, 1, 0).sendToTarget();
                }
                e.printStackTrace();
            } catch (Exception e) {
                Log.v(TAG, "checked Network Internet Failed");
                if (_readResponse) {
                    if (_iDataCallBack != null) {
                        _handler.obtainMessage(ON_DATA_FAILED, e).sendToTarget();
                    }
                }
                else {
                    _handler.obtainMessage(CONNECTED_SERVER_FAILED, 1, 0).sendToTarget();
                }
                e.printStackTrace();
            } finally {
                // Runs only when a connection was opened. It closes the connection's stream and
                // the reader used by the body loop, then disconnects.
                if (httpURLConnection != null) {
                    try {
                        if (httpURLConnection.getInputStream() != null) {
                            httpURLConnection.getInputStream().close();
                        }
                        if (insReader != null) {
                            insReader.close();
                        }
                        if (ins != null)
                            ins.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                        Log.e(TAG, "Close InputStream failed");
                    }
                    httpURLConnection.disconnect();
                    this.currentThread().interrupt();
                }
            }
        }
    }

    public void checkDomain(final String domain, final NetWorkState workState) {
        // Each call starts a new thread at once, and results arrive on the calling thread's
        // Looper. Several checks may run at the same time.
        detect = new WorkDetect(domain, workState);
        detect.start();
        listWork.add(detect);
    }

    public void getJSONFromServer(final String domain, IDataCallBack callBack) {
        detect = new WorkDetect(domain, callBack);
        detect.start();
        listWork.add(detect);
    }

    public void destroy() {
        // interrupt does not cancel blocking socket I/O, so a request already in progress can
        // still post its result after destroy. destroy empties the list either way.
        if (listWork != null) {
            Iterator<WorkDetect> it = listWork.iterator();
            while (it.hasNext()) {
                WorkDetect task = it.next();
                task.interrupt();
                it.remove();
            }
        }
    }
}
