package welbetor;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's own client of P2PSService: binds it for the life of the application and tells it the
 * app is in the foreground, enables local storage when asked, and reads the proxy port.
 */
public class P2PSMgr
{
	public static class P2PFileSubStreamInfo
	{
		public String vsid;
		public int width;
		public int height;
	}

	public static class P2PSFileInfo
	{
		public String name;
		public int duration;
		public String vid;
		public String vsid;
		public boolean live;
		public P2PFileSubStreamInfo[] streams;
	}

	private Context _ctx;
	private IP2PSRemote _remote;
	private ServiceConnection _svcConn;

	/**
	 * enableLocalStorage true adds cache roots on local storage (IP2PSRemote.enableLocalStorage),
	 * in the app's private folder when usingAppCacheRoot is true, else on the SD cards and the
	 * external storage. false leaves the service's cache roots as they are.
	 */
	public P2PSMgr(Context ctx, final boolean enableLocalStorage, final boolean usingAppCacheRoot)
	{
		_ctx = ctx;
		// Started as well as bound, so the service keeps running after unbind.
		Intent intent = new Intent(ctx, P2PSService.class);
		ctx.startService(intent);
		_svcConn = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				// In the same process asInterface gives the local object, else a proxy.
				IP2PSRemote remote = IP2PSRemote.Stub.asInterface(service);
				try {
					remote.setBackground(false);
					if (enableLocalStorage)
						remote.enableLocalStorage(true, usingAppCacheRoot);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				// Published only after setup, so getProxyPort never reaches a remote that was not
				// yet told the app is in the foreground.
				_remote = remote;
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				// BIND_AUTO_CREATE binds again when the service is restarted.
				_remote = null;
			}
		};
		if (!ctx.bindService(intent, _svcConn, Context.BIND_AUTO_CREATE))
			Log.e("P2PSService", "Bind to manager failed");
	}

	/**
	 * 0 until the service is bound.
	 */
	public int getProxyPort()
	{
		// Read once into a local: close or a disconnect may clear the field meanwhile.
		IP2PSRemote remote = _remote;

		if (remote == null)
			return 0;

		try {
			// A dead service throws RemoteException, so this gives 0.
			return remote.getProxyPort();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return 0;
	}

	public void close()
	{
		ServiceConnection svc = _svcConn;
		// The field is cleared first, so a second close does nothing.
		_svcConn = null;
		_remote = null;

		if (svc == null)
			return;

		try {
			_ctx.unbindService(svc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads the service's file description JSON. null when the service knows no such file.
	 */
	public static P2PSFileInfo getFileInfo(IP2PSRemote remote, String vsid) throws RemoteException, JSONException
	{
		if (vsid == null)
			return null;

		String json = remote.getFileInfo(vsid);

		// An empty string, like null, means no such file.
		if (json == null || json.equals(""))
			return null;

		// Malformed JSON throws JSONException to the caller; missing keys give "", 0 and false.
		JSONObject obj = new JSONObject(json);
		P2PSFileInfo info = new P2PSFileInfo();
		info.name = obj.optString("name");
		info.duration = obj.optInt("duration");
		info.vid = obj.optString("vid");
		info.vsid = obj.optString("vsid");
		info.live = obj.optBoolean("live");

		JSONArray streams = obj.optJSONArray("streams");

		// Without streams the array stays null, not empty.
		if (streams != null)
		{
			info.streams = new P2PFileSubStreamInfo[streams.length()];

			for (int i = 0; i < streams.length(); ++i)
			{
				// A stream that is not an object throws JSONException.
				JSONObject s = streams.getJSONObject(i);
				P2PFileSubStreamInfo stream = new P2PFileSubStreamInfo();
				stream.vsid = s.optString("vsid");
				stream.width = s.optInt("width");
				stream.height = s.optInt("height");
				info.streams[i] = stream;
			}
		}

		return info;
	}
}
