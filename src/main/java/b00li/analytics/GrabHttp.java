/*
 * Small HTTP client over HttpURLConnection: httpGET fetches a URL and httpPOST sends a map as a
 * form-encoded body. Both read the whole response body, from the error stream when the server
 * answers with an error status, and record the status code in an HttpResult. httpGET catches every
 * failure and returns what it gathered, while httpPOST lets I/O errors reach the caller after
 * trying to fill in the status code.
 */
package b00li.analytics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Map;

public class GrabHttp {
    /**
     * result stays null and statusCode stays -1 when no response body or status was obtained.
     */
    public static class HttpResult {
        public String result = null;
        public int statusCode = -1;
    }

    public static HttpResult httpGET(String url) {
        HttpResult ret = new HttpResult();
        URLConnection conn = null;
        InputStream is = null;

        try {
            conn = new URL(url).openConnection();
            if (conn instanceof HttpURLConnection) {
                HttpURLConnection cc = (HttpURLConnection) conn;
                cc.setRequestMethod("GET");
                // Only the connect timeout is set; reads use the connection's default.
                cc.setConnectTimeout(20*1000);
                cc.connect();

                try {
                    is = cc.getInputStream();
                } catch (IOException e) {
                    is = cc.getErrorStream();
                    if (is == null) throw e;
                }

                // readLine drops line terminators, so a multi-line body comes back joined into one
                // string; the reader uses the platform default charset.
                BufferedReader in = new BufferedReader(new InputStreamReader(is));
                StringBuffer buf = new StringBuffer();
                String tmp;
                while ((tmp = in.readLine()) != null) buf.append(tmp);
                ret.result = buf.toString();
            } else {
                throw new IOException("Not supported connection type");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Read in finally so the status is set even after a read failure; if
                // getResponseCode fails, statusCode stays -1.
                if (conn != null && conn instanceof HttpURLConnection)
                    ret.statusCode = ((HttpURLConnection)conn).getResponseCode();
            } catch (Exception ignored) {

            }

            if (is != null) {
                try {
                    is.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return ret;
    }

    /**
     * Each entry becomes key=value encoded with URLEncoder in UTF-8, joined by '&'; for example
     * {a: "x y", b: "1"} is sent as a=x+y&b=1, in the map's iteration order.
     */
    public static HttpResult httpPOST(String url, Map<String, String> params) throws IOException {
        HttpResult ret = new HttpResult();
        URLConnection conn = null;
        OutputStream os = null;
        InputStream is = null;

        try {
            conn = new URL(url).openConnection();
            if (conn instanceof HttpURLConnection) {
                HttpURLConnection cc = (HttpURLConnection) conn;
                cc.setRequestMethod("POST");
                cc.setDoOutput(true);
                cc.setConnectTimeout(20*1000);
                cc.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                cc.setRequestProperty("Connection", "Keep-Alive");
                cc.connect();

                StringBuilder ss = new StringBuilder();
                for (Map.Entry<String, String> entry: params.entrySet()) {
                    if (ss.length() != 0) ss.append('&');
                    ss.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    ss.append('=');
                    ss.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                }

                // The output stream is closed and nulled before reading the response so the
                // finally block does not close it a second time.
                os = conn.getOutputStream();
                os.write(ss.toString().getBytes("UTF-8"));
                os.flush();
                os.close(); os = null;

                try {
                    is = conn.getInputStream();
                } catch (IOException e) {
                    is = ((HttpURLConnection)conn).getErrorStream();
                    if (is == null) throw e;
                }

                BufferedReader in = new BufferedReader(new InputStreamReader(is));
                StringBuffer buf = new StringBuffer();
                String tmp;
                while ((tmp = in.readLine()) != null) buf.append(tmp);
                ret.result = buf.toString();
            } else {
                throw new IOException("Not supported connection type");
            }
        } finally {
            // With no catch clause, IOExceptions from connecting, writing or reading reach the
            // caller once this block has captured the status and closed the streams.
            try {
                if (conn != null && conn instanceof HttpURLConnection)
                    ret.statusCode = ((HttpURLConnection) conn).getResponseCode();
            } catch (Exception ignored) {

            }

            if (is != null) {
                try {
                    is.close();
                } catch (Exception ignored) {
                }
            }

            if (os != null) {
                try {
                    os.close();
                } catch (Exception ignored) {
                }
            }
        }

        return ret;
    }

}
