/*
 * Keeps the current licence account in memory and in the "user_license" preferences, and talks to
 * the licence server for it. Every request goes through _call, which adds app_id and ua and runs
 * the request on a single worker thread. _deliver then posts each answer to the main thread,
 * taking server_time and message from it first. The account calls (login, register, refresh,
 * charge, account_info) share _accountAnswer, which parses the result into an AccountInfo. Only
 * updateCurrentLicenseInfo saves that account itself; the others hand it to their callback
 * unsaved. While started, single play repeats its call every minute, and a counter makes calls
 * from an older start do nothing.
 */
package b00li.license;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import welbetor.P2PSMgr;

/**
 * Client of the licence server. Each call POSTs a JSON object {"app_id", "ua", ...} to <server>/<api>
 * on a background thread; the server answers {"result": {...}, "server_time": seconds, "message": text}
 * or {"error": code, "message": text}. Results and errors are delivered on the main thread.
 * Error codes: the server's own (AUTH, DUP, NOTFOUND, BANED, ...), NETWORK when no answer comes,
 * SERVER for an answer that cannot be read.
 */
public class UserLicense2 {

	public interface IOnLogin {
		void onLogin(AccountInfo info);
		void onError(String code, String msg);
	}

	public interface IOnAPIResult {
		void onSuccess(JSONObject result);
		void onError(String code, String msg);
	}

	public interface IOnHardwarePrint {
		void onHardwarePrint(String hardwarePrint);
	}

	/**
	 * onLicenseUpdate fires after saveAccount and after logout of a held account;
	 * onServerTimeUpdate gets milliseconds from every answer that carries server_time, on the main
	 * thread.
	 */
	public interface IOnLicenseUpdate {
		void onLicenseUpdate();
		void onServerTimeUpdate(long serverTime);
	}

	/**
	 * blocked true has already stopped single play before this is called; errors never reach it.
	 */
	public interface IOnSinglePlay {
		void onSinglePlay(boolean blocked);
	}

	public static class ProductInfo {
		public String pid;
		// seconds
		public long createTime;
		public long expireTime;
		public long leftTime;
		public boolean enabled;
	}

	/**
	 * An account as the server describes it: {"cid", "account": {..} (older account scheme),
	 * "customer": {..}, "token": session token (given only while the account may play),
	 * "products": [{"pid", "create_time", "expire_time", "left_time", "enabled"}], "product_config": {..}}.
	 * The same form is saved in the preferences.
	 */
	public static class AccountInfo {
		/**
		 * Null only for data read from the preferences, since server answers are parsed strictly.
		 */
		public String cid;
		public ProductInfo[] products;
		public JSONObject product_config;
		private JSONObject _account;
		private JSONObject _customer;
		private String _token;

		public boolean hasAccountInfo() {
			return _account != null;
		}

		public boolean hasCustomerInfo() {
			return _customer != null;
		}

		public boolean hasCustomerTokenInfo() {
			return _token != null && _token.length() != 0;
		}

		public ProductInfo getCurrentProduct() {
			if (products == null || products.length == 0)
				return null;
			// The first listed product counts as current; null when the list is missing or empty.
			return products[0];
		}

		// Takes what the refreshed info holds; its token always replaces ours (none means no session).
		public void updateAccountInfo(AccountInfo info) {
			if (info.cid != null)
				cid = info.cid;
			if (info.products != null)
				products = info.products;
			if (info.product_config != null)
				product_config = info.product_config;
			if (info._account != null)
				_account = info._account;
			if (info._customer != null)
				_customer = info._customer;
			_token = info._token;
		}

		// strict: the object must name its cid (a server answer), else JSONException.
		public static AccountInfo fromJSON(JSONObject obj, boolean strict) throws JSONException {
			AccountInfo info = new AccountInfo();
			info.cid = strict ? obj.getString("cid") : obj.optString("cid", null);
			info._account = obj.optJSONObject("account");
			info._customer = obj.optJSONObject("customer");
			// An absent token stays null, which hasCustomerTokenInfo reports as no session.
			info._token = obj.optString("token", null);
			info.product_config = obj.optJSONObject("product_config");
			JSONArray arr = obj.optJSONArray("products");
			if (arr != null) {
				info.products = new ProductInfo[arr.length()];
				for (int i = 0; i < arr.length(); i++) {
					// An entry that is not an object throws and fails the whole parse; missing
					// product fields default to null, 0 or false.
					JSONObject p = arr.getJSONObject(i);
					ProductInfo pi = new ProductInfo();
					pi.pid = p.optString("pid", null);
					pi.createTime = p.optLong("create_time");
					pi.expireTime = p.optLong("expire_time");
					pi.leftTime = p.optLong("left_time");
					pi.enabled = p.optBoolean("enabled");
					info.products[i] = pi;
				}
			}
			return info;
		}

		/**
		 * Android's JSONObject.put with a null value removes the key, so absent parts are left out
		 * of the saved form and come back as null through fromJSON(obj, false).
		 */
		private JSONObject toJSON() throws JSONException {
			JSONObject obj = new JSONObject();
			obj.put("cid", cid);
			obj.put("account", _account);
			obj.put("customer", _customer);
			obj.put("token", _token);
			obj.put("product_config", product_config);
			if (products != null) {
				JSONArray arr = new JSONArray();
				for (ProductInfo pi : products) {
					JSONObject p = new JSONObject();
					p.put("pid", pi.pid);
					p.put("create_time", pi.createTime);
					p.put("expire_time", pi.expireTime);
					p.put("left_time", pi.leftTime);
					p.put("enabled", pi.enabled);
					arr.put(p);
				}
				obj.put("products", arr);
			}
			return obj;
		}
	}

	private interface IOnAnswer {
		void onAnswer(JSONObject result, String code, String msg);
	}

	static private final String PREFS = "user_license";
	/**
	 * In milliseconds: one single_play call per 60000 ms while playing.
	 */
	static private final int SINGLE_PLAY_PERIOD = 60 * 1000;

	private Context _ctx;
	private P2PSMgr _mgr;
	private String _server;
	private String _appId;
	private String _ua = "";
	private Handler _handler = new Handler(Looper.getMainLooper());
	private ExecutorService _worker = Executors.newSingleThreadExecutor();
	private SharedPreferences _prefs;
	private AccountInfo _account;
	private String _message = "";
	private long _serverTime = 0;		// ms, as received
	private long _serverTimeAt;			// elapsedRealtime when received
	private IOnLicenseUpdate _onLicenseUpdate;
	private IOnSinglePlay _onSinglePlay;
	private int _singlePlayId = 0;		// changes on each start/stop, so stale answers are dropped
	private boolean _singlePlaying = false;

	public UserLicense2(Context ctx, P2PSMgr mgr, String server, String appId) {
		_ctx = ctx;
		_mgr = mgr;
		_server = server;
		_appId = appId;
		_prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// A saved account that cannot be parsed is skipped, so the instance starts with no
		// account.
		String saved = _prefs.getString("account", null);
		if (saved != null) {
			try {
				_account = AccountInfo.fromJSON(new JSONObject(saved), false);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public void destroy() {
		stopSinglePlay();
		// Drops answers not yet delivered and pending single-play retries, so no callback runs
		// after this; shutdownNow also interrupts a running request.
		_handler.removeCallbacksAndMessages(null);
		_worker.shutdownNow();
	}

	public void setUA(String ua) {
		_ua = ua;
	}

	public void setOnLicenseUpdate(IOnLicenseUpdate l) {
		_onLicenseUpdate = l;
	}

	public void setOnSinglePlay(IOnSinglePlay l) {
		_onSinglePlay = l;
	}

	public String getMessage() {
		return _message;
	}

	// Date(0) while no answer has told the server time.
	public Date getServerTime() {
		if (_serverTime == 0)
			return new Date(0);
		// Server time moved on by the device's elapsed clock: server_time 1000 s gives 1000000 ms,
		// and 5000 ms later this returns Date(1005000).
		return new Date(_serverTime + SystemClock.elapsedRealtime() - _serverTimeAt);
	}

	public AccountInfo getCurrentAccountInfo() {
		return _account;
	}

	public String getLastCid() {
		// last_cid survives logout, which removes only "account"; empty string when no account
		// with a cid was ever saved.
		return _prefs.getString("last_cid", "");
	}

	// The cid of a saved account of the older scheme (no customer info), or null.
	public String getOldVersionCid() {
		if (_account == null || _account.hasCustomerInfo())
			return null;
		return _account.cid;
	}

	public void saveAccount(AccountInfo info) {
		try {
			SharedPreferences.Editor ed = _prefs.edit().putString("account", info.toJSON().toString());
			if (info.cid != null)
				ed.putString("last_cid", info.cid);
			ed.apply();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// The in-memory account and the listener are updated even when serialising failed.
		_account = info;
		_notifyLicenseUpdate();
	}

	public void logout() {
		// The saved copy is removed even when none is held; the listener hears only when an
		// account was held.
		_prefs.edit().remove("account").apply();
		if (_account == null)
			return;
		_account = null;
		_notifyLicenseUpdate();
	}

	public void getHardwarePrint(final IOnHardwarePrint cb) {
		_worker.execute(new Runnable() {
			@Override
			public void run() {
				final String hp = _hardwarePrint();
				_handler.post(new Runnable() {
					@Override
					public void run() {
						cb.onHardwarePrint(hp);
					}
				});
			}
		});
	}

	/**
	 * The parsed account is passed to cb but not saved; saveAccount must be called to keep it.
	 */
	public void loginByCid(String cid, String password, String hardwarePrint, String pid, IOnLogin cb) {
		JSONObject req = new JSONObject();
		_put(req, "cid", cid);
		_put(req, "password", password);
		_put(req, "hardware_print", hardwarePrint);
		_put(req, "pid", pid);
		_call("login", req, _accountAnswer(cb));
	}

	public void registerByNo(String sn, String password, IOnLogin cb) {
		JSONObject req = new JSONObject();
		_put(req, "sn", sn);
		_put(req, "password", password);
		_call("register", req, _accountAnswer(cb));
	}

	public void refreshAccount(AccountInfo info, String hardwarePrint, String pid, IOnLogin cb) {
		JSONObject req = new JSONObject();
		_put(req, "cid", info.cid);
		// Uses the token of info, not of the current account.
		_put(req, "token", info._token);
		_put(req, "hardware_print", hardwarePrint);
		_put(req, "pid", pid);
		_call("refresh", req, _accountAnswer(cb));
	}

	// Charges the current account with the serial number sn.
	public void chargeCid(String sn, IOnLogin cb) {
		// With no current account the request carries no cid or token.
		JSONObject req = _currentAccountRequest();
		_put(req, "sn", sn);
		_call("charge", req, _accountAnswer(cb));
	}

	public void changePasswordForCid(String cid, String password, String newPassword, final IOnAPIResult cb) {
		JSONObject req = new JSONObject();
		_put(req, "cid", cid);
		_put(req, "password", password);
		_put(req, "new_password", newPassword);
		_call("change_password", req, new IOnAnswer() {
			@Override
			public void onAnswer(JSONObject result, String code, String msg) {
				// A non-null code means the call failed, and result is then null.
				if (code != null)
					cb.onError(code, msg);
				else
					cb.onSuccess(result);
			}
		});
	}

	// Asks the server for the current state of the current account, saves it and reports it.
	public void updateCurrentLicenseInfo(final IOnLogin cb) {
		JSONObject req = _currentAccountRequest();
		// Here _hardwarePrint runs on the calling thread, unlike in getHardwarePrint.
		_put(req, "hardware_print", _hardwarePrint());
		_call("account_info", req, _accountAnswer(new IOnLogin() {
			@Override
			public void onLogin(AccountInfo info) {
				saveAccount(info);
				cb.onLogin(info);
			}
			@Override
			public void onError(String code, String msg) {
				cb.onError(code, msg);
			}
		}));
	}

	// Holds the one-play session of this device while playing; force takes it from another device.
	public void startSinglePlay(boolean force) {
		// The id tells this start apart: start gives 1, stop gives 2, so a retry or answer from
		// start 1 arriving later is ignored.
		_singlePlayId++;
		_singlePlaying = true;
		_singlePlayCall(_singlePlayId, force);
	}

	public void stopSinglePlay() {
		// Pending retries stay posted; the changed id makes them do nothing.
		_singlePlayId++;
		_singlePlaying = false;
	}

	private void _singlePlayCall(final int id, boolean force) {
		JSONObject req = _currentAccountRequest();
		_put(req, "hardware_print", _hardwarePrint());
		try {
			req.put("force", force);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		_call("single_play", req, new IOnAnswer() {
			@Override
			public void onAnswer(JSONObject result, String code, String msg) {
				// Ignored when a start or stop came after this call was made.
				if (id != _singlePlayId || !_singlePlaying)
					return;
				// An error counts as not blocked: the call is tried again after
				// SINGLE_PLAY_PERIOD, and no callback is made for it.
				boolean blocked = code == null && result.optBoolean("blocked");
				if (blocked) {
					stopSinglePlay();
				} else {
					_handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (id == _singlePlayId && _singlePlaying)
								_singlePlayCall(id, false);
						}
					}, SINGLE_PLAY_PERIOD);
				}
				if (code == null && _onSinglePlay != null)
					_onSinglePlay.onSinglePlay(blocked);
			}
		});
	}

	private void _notifyLicenseUpdate() {
		if (_onLicenseUpdate != null)
			_onLicenseUpdate.onLicenseUpdate();
	}

	private JSONObject _currentAccountRequest() {
		JSONObject req = new JSONObject();
		if (_account != null) {
			_put(req, "cid", _account.cid);
			_put(req, "token", _account._token);
		}
		return req;
	}

	/**
	 * Only String values; a null value removes the key, so a null cid or token is left out of the
	 * request.
	 */
	private static void _put(JSONObject obj, String name, String value) {
		try {
			obj.put(name, value);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * MD5 of "ANDROID_ID|MANUFACTURER|MODEL" as 32 lower-case hex digits; if digesting fails, the
	 * joined string itself is returned.
	 */
	private String _hardwarePrint() {
		String id = Settings.Secure.getString(_ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
		String s = id + "|" + Build.MANUFACTURER + "|" + Build.MODEL;
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : md5)
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (Exception e) {
			return s;
		}
	}

	private IOnAnswer _accountAnswer(final IOnLogin cb) {
		return new IOnAnswer() {
			@Override
			public void onAnswer(JSONObject result, String code, String msg) {
				if (code != null) {
					cb.onError(code, msg);
					return;
				}
				AccountInfo info;
				try {
					// Strict parsing turns an answer without cid into a SERVER error carrying the
					// exception's message.
					info = AccountInfo.fromJSON(result, true);
				} catch (JSONException e) {
					cb.onError("SERVER", e.getMessage());
					return;
				}
				cb.onLogin(info);
			}
		};
	}

	// POSTs req to <server>/<api> on the worker thread; the answer goes to cb on the main thread.
	private void _call(final String api, final JSONObject req, final IOnAnswer cb) {
		// Put last, so they replace any same-named fields a caller set.
		_put(req, "app_id", _appId);
		_put(req, "ua", _ua);
		// A single-thread executor, so requests run one at a time in the order they were made.
		_worker.execute(new Runnable() {
			@Override
			public void run() {
				String body = null;
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(_server + "/" + api).openConnection();
					conn.setConnectTimeout(10000);
					conn.setReadTimeout(15000);
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
					OutputStream out = conn.getOutputStream();
					out.write(req.toString().getBytes("UTF-8"));
					out.close();
					// For a status of 400 or more the error stream is read, so the server's error
					// JSON is still parsed.
					InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
					if (in != null) {
						ByteArrayOutputStream buf = new ByteArrayOutputStream();
						byte[] b = new byte[4096];
						int n;
						while ((n = in.read(b)) > 0)
							buf.write(b, 0, n);
						in.close();
						body = buf.toString("UTF-8");
					}
					conn.disconnect();
				} catch (IOException e) {
					// Any I/O failure, timeouts included, is reported as NETWORK with the
					// exception text.
					_deliver(cb, null, "NETWORK", e.toString(), null);
					return;
				}
				JSONObject ans = null;
				try {
					// A missing or non-JSON body leaves ans null.
					ans = new JSONObject(body);
				} catch (Exception e) {
				}
				// An answer such as {"message":"x"}, with neither error nor a result object, is
				// reported as SERVER with the raw body as message.
				if (ans == null || (!ans.has("error") && ans.optJSONObject("result") == null)) {
					_deliver(cb, null, "SERVER", body, null);
					return;
				}
				// When both are present, error wins.
				if (ans.has("error"))
					_deliver(cb, null, ans.optString("error"), ans.optString("message"), ans);
				else
					_deliver(cb, ans.optJSONObject("result"), null, null, ans);
			}
		});
	}

	private void _deliver(final IOnAnswer cb, final JSONObject result, final String code, final String msg,
			final JSONObject ans) {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				// The clock is set before cb runs, so callbacks already see the new server time;
				// error answers update it too.
				if (ans != null && ans.has("server_time")) {
					_serverTime = ans.optLong("server_time") * 1000L;
					_serverTimeAt = SystemClock.elapsedRealtime();
					if (_onLicenseUpdate != null)
						_onLicenseUpdate.onServerTimeUpdate(_serverTime);
				}
				// The message is kept only from successful answers.
				if (ans != null && result != null && ans.has("message"))
					_message = ans.optString("message");
				cb.onAnswer(result, code, msg);
			}
		});
	}
}
