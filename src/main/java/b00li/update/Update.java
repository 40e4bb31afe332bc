/*
 * Checks a remote JSON description of the app's latest build. When its version code is higher than
 * the installed one, the installer is downloaded into the app's files directory; partial downloads
 * are resumed and the file is checked against the listed MD5 hash. The JSON of the current
 * download target is cached next to the APK as the package name plus ".json", so a restart can
 * both report the last known update and resume the same file. start spawns a polling thread that
 * repeats every retry interval until stop. Once a verified APK exists, _ready is set and the
 * IUpdate callback is posted through the Handler, after which install hands the file to the system
 * installer.
 */
package b00li.update;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;

import b00li.util.MD5Util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

public class Update {

    /**
     * Receives the installed and the downloaded version whenever a verified installer is ready. It
     * runs on the thread whose Looper backs the Handler.
     */
    public interface IUpdate {
        void onNeedUpdate(int oldVersion, String oldVersionName, int newVersion, String newVersionName);
    }

    /**
     * Parsed form of the update JSON. json keeps the raw text so saveAppInfo can write it back
     * unchanged.
     */
    public static class AppInfo {
       public String json;
        public int versionCode;
        public String versionName;
        public String installerUrl;
        public long fileSize;
        public String fileHash;
        public boolean forceUpdate;
        public String whatsNew;
    }

    private Handler _handler;
    private Thread _downloadThread;
    private Context _app;
    private String _appInfoUrl;
    private int _currentVersionCode;
    private String _currentVersionName;
    private IUpdate _onUpdate;
    /**
     * Delay between polls, in milliseconds; 300 * 1000 is five minutes.
     */
    private int _retryTime = 300 * 1000;
    /**
     * Starts as the cached info from a previous run, or null. It is replaced on the Handler thread
     * when a new download is verified.
     */
    private AppInfo _newAppInfo;
    private String _packageName;
    private String _downloadPath;
    private boolean _ready = false;

    public Update(Context app, String appInfoUrl) throws PackageManager.NameNotFoundException {
        _app = app;
        _downloadPath = app.getFilesDir().getAbsolutePath();

        _packageName = _app.getApplicationInfo().packageName;

        PackageInfo appInfo = _app.getPackageManager().getPackageInfo(_packageName, PackageManager.GET_SIGNATURES);
        _currentVersionCode = appInfo.versionCode;
        _currentVersionName = appInfo.versionName;

        _appInfoUrl = appInfoUrl;
        // The no-argument Handler binds to the constructing thread's Looper, so construction needs
        // a thread that has one, and callbacks later run there.
        _handler = new Handler();
        _newAppInfo = getLocalAppInfo();
    }

    public int getCurrentVersionCode(){
        return _currentVersionCode;
    }
    public AppInfo getNewAppInfo(){
        return _newAppInfo;
    }

    static private Update gGlobalUpdate = null;

    /**
     * Lazily creates one shared instance, and later calls ignore their arguments. If the package
     * lookup fails, null is returned and creation is tried again on the next call.
     */
    public static Update getUpdate(Context context, String appInfoUrl){
        if(gGlobalUpdate == null) {
            try {
                gGlobalUpdate = new Update(context, appInfoUrl);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        return gGlobalUpdate;
    }

    public void setOnUpdate(IUpdate onUpdate) {
        _onUpdate = onUpdate;
    }

    public void setRetryTime(int retryTimeMS) {
        _retryTime = retryTimeMS;
    }

    public void stop() {
        // Clearing _downloadThread ends the loop, because the worker compares itself to this field
        // before each poll and between download chunks. The interrupt wakes the worker from sleep.
        Thread dlThread = _downloadThread;
        if (dlThread == null)
            return;
        try {
            dlThread.interrupt();
        }catch (Exception e){
            e.printStackTrace();
        }
        _downloadThread = null;
    }

    public void start() {

        // A second start while a thread is running does nothing. After stop, a new thread can be
        // started.
        if (_downloadThread != null)
            return;

        _downloadThread = new Thread() {
            public void run() {
                download(this);
            }
        };

        _downloadThread.start();
    }

    public boolean getReady(){return _ready;}

    public boolean install(){
        // Only true after getInstaller has verified the APK in this process, even if a complete
        // file was left on disk by an earlier run.
        if(!_ready)
            return false;

        try {
            Intent installIntent = new Intent(Intent.ACTION_INSTALL_PACKAGE);
            // From Android N, file URIs cannot be handed to other apps. The file is therefore
            // shared through FileProvider with authority package name plus ".provider", which must
            // match the provider the app declares.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                installIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);//表示授予该URI临时访问权限
                File f = new File(_downloadPath, _packageName + ".apk");
                Uri uri = FileProvider.getUriForFile(_app, _packageName + ".provider", f);
                installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
            }else {
                installIntent.setDataAndType(Uri.fromFile(new File(_downloadPath, _packageName + ".apk")),
                    "application/vnd.android.package-archive");
                installIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            _app.startActivity(installIntent);
        }catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    // Polls the app info URL until stopped; downloads and verifies a newer installer when available.
    private void download(Thread currentThread) {

        while (true) {
            if (currentThread != _downloadThread)
                break;

            AppInfo appInfo = getAppInfo();
            // A failed fetch, or a version not above the installed one, just waits for the next
            // poll.
            if ((appInfo == null) || (appInfo.versionCode <= _currentVersionCode)) {
                try {
                    Thread.sleep(_retryTime);
                } catch (InterruptedException e) {
                    break;
                }
                continue;
            }

            // getInstaller runs again on every cycle, even after success. When the file is already
            // complete, it only re-checks the hash, and the callback is posted again.
            if (!getInstaller(appInfo, currentThread)) {
                _ready = false;
            } else {
                _ready = true;
                // _newAppInfo and the callback are touched on the Handler's thread, not on the
                // worker.
                _handler.post(new Runnable() {
                    @Override
                    public void run() {
                        _newAppInfo = appInfo;
                        if (_onUpdate != null) {
                            _onUpdate.onNeedUpdate(_currentVersionCode, _currentVersionName, appInfo.versionCode, appInfo.versionName);
                        }
                    }
                });
            }

            try {
                Thread.sleep(_retryTime);
            } catch (InterruptedException e) {
                break;
            }
        }
    }

    private AppInfo paseAppInfo(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        AppInfo appInfo = new AppInfo();
        // verCode arrives as a string and must parse as an int. verCode, hashCode, installer and
        // fileSize are required, while forceUpdate, name and whatsNew default to false or empty.
        // Any JSON or number error reaches the callers' catch blocks and yields null.
        appInfo.versionCode = Integer.parseInt(o.getString("verCode"));
        // Lowercased before it is compared with the hash computed from the downloaded file.
        appInfo.fileHash = o.getString("hashCode").toLowerCase();
        appInfo.installerUrl = o.getString("installer");

        appInfo.fileSize = o.getLong("fileSize");

        appInfo.forceUpdate = o.optBoolean("forceUpdate");
        appInfo.versionName = o.optString("name");
        appInfo.whatsNew = o.optString("whatsNew");
        appInfo.json = json;

        return appInfo;
    }

    private AppInfo getAppInfo() {
        try {
            URL url = new URL(_appInfoUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
                // Reads the whole body as UTF-8. Any network, HTTP or parse failure returns null,
                // which download treats as no update.
                InputStream in = conn.getInputStream();
                InputStreamReader reader = new InputStreamReader(in, "utf8");
                char buffer[] = new char[1024];
                String str = new String();

                while (true) {
                    int n = reader.read(buffer);
                    if (n == -1)
                        break;
                    String s = new String(buffer, 0, n);
                    str = str.concat(s);
                }

                return paseAppInfo(str);
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private AppInfo getLocalAppInfo(){
        // Reads the info saved by saveAppInfo for the last download target. A missing, unreadable
        // or invalid file gives null.
        File infoFile = new File(_downloadPath, _packageName + ".json");
        if(!infoFile.exists())
            return null;
        if(!infoFile.isFile())
            return null;
        if(!infoFile.canRead())
            return null;
        try {
            FileInputStream filein = new FileInputStream(infoFile);
            try {
                InputStreamReader reader = new InputStreamReader(filein, "utf8");
                char buffer[] = new char[1024];
                String str = new String();

                while (true) {
                    int n = reader.read(buffer);
                    if (n == -1)
                        break;
                    String s = new String(buffer, 0, n);
                    str = str.concat(s);
                }

                return paseAppInfo(str);
            } finally {
                filein.close();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }

    private boolean saveAppInfo(AppInfo appInfo){
        File infoFile = new File(_downloadPath, _packageName + ".json");
        try {
            FileOutputStream fileout = new FileOutputStream(infoFile);
            try {
                fileout.write(appInfo.json.getBytes(Charset.forName("utf8")));
            }
            finally {
                fileout.close();
            }
            return true;
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    private boolean getInstaller(AppInfo appInfo, Thread currentThread) {
        RandomAccessFile out = null;
        HttpURLConnection conn = null;
        try {
            File installer = new File(_downloadPath, _packageName + ".apk");

            AppInfo localInfo = getLocalAppInfo();
            // The partial APK is kept only if the cached info has the same size, version and hash.
            // Otherwise bytes from a different build would be resumed, so the file is deleted.
            if(localInfo == null || (appInfo.fileSize != localInfo.fileSize) || (appInfo.versionCode != localInfo.versionCode) || !appInfo.fileHash.equals(localInfo.fileHash))
            {
                installer.delete();
            }

            // The new info is saved before downloading, so an interrupted transfer can resume
            // against it on a later cycle or run.
            saveAppInfo(appInfo);
            out = new RandomAccessFile(installer, "rw");
            long fileSize = out.length();
            // A file longer than expected cannot be a prefix of the target, so it is recreated
            // empty.
            if (fileSize > appInfo.fileSize) {
                out.close();
                out=null;
                installer.delete();
                out = new RandomAccessFile(installer, "rw");
                fileSize = 0;
            }
            if (fileSize < appInfo.fileSize) {// download part

                URL url = new URL(appInfo.installerUrl);
                conn = (HttpURLConnection) url.openConnection();
                // Asks only for the missing tail: with 4000 of 10000 bytes on disk, the header is
                // bytes=4000-.
                conn.addRequestProperty("Range", "bytes=" + fileSize + "-");
                InputStream input = conn.getInputStream();
                // On 206, the tail is appended at offset 4000. On any other successful response,
                // writing starts at offset 0 and overwrites the old bytes.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL) {
                    out.seek(fileSize);
                }

                byte buffer[] = new byte[1024];
                int n = 0;

                while (true) {
                    n = input.read(buffer);
                    if (n == -1)
                        break;
                    // stop, or a replaced thread, aborts the transfer. The short file then fails
                    // the length check and is resumed later.
                    if (currentThread != _downloadThread)
                        break;
                    out.write(buffer, 0, n);
                }

                // A transfer that ended early keeps its partial file for the next attempt instead
                // of deleting it.
                if (out.length() != appInfo.fileSize)
                    return false;
            }

            // Grants read and execute to everyone, and write to the owner only.
            installer.setReadable(true, false);
            installer.setWritable(true, true);
            installer.setExecutable(true, false);

            String hashCode = MD5Util.getFileMD5String(installer);

            // A hash mismatch deletes the file, so the next cycle downloads it from scratch.
            if (hashCode == null || !hashCode.equals(appInfo.fileHash)) {
                installer.delete();
                return false;
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }finally {
            // Closing the file and disconnecting happen on every exit path, including the early
            // returns above.
            try {
                if(out!=null)
                    out.close();
                if (conn != null) {
                    conn.disconnect();
                }

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
}
