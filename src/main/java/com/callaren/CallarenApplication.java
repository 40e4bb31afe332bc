/*
 * Owns the P2PSMgr and UserLicense2 shared by the activities and keeps the license refreshed.
 * initApp creates them once and must run before startLicenseCheck, which uses its handler. Each
 * check is a delayed runnable whose callback schedules the next one, so at most one check is
 * pending. The next check comes 1 second after a reset or a network or server error, and otherwise
 * two hours later.
 */
package com.callaren;

import android.app.Application;
import android.os.Handler;
import android.util.Log;

import b00li.license.UserLicense2;

import welbetor.P2PSMgr;

public class CallarenApplication extends Application {

	private P2PSMgr			_mgr;
	private UserLicense2	_license;
	private Handler			_handler;
	private boolean			_firstTimeCheckLicense = true;
	
	@Override
	public void onCreate() {

		super.onCreate();
		Log.v("ISTHREAD", "APP: ID" + Thread.currentThread().getId());
	}

	public void	initApp()
	{
		if (_handler != null)	return;
		_handler = new Handler();

		_mgr = new P2PSMgr(this, false, false);

		String[] servers = getResources().getStringArray(R.array.user_license_servers);
		// The license is created only when the first server entry is non-empty. An empty array or
		// a single empty entry leaves getUserLicense returning null.
		if (servers.length != 0 && !(servers.length == 1 && servers[0].equals("")))
		{
			_license = new UserLicense2(this, _mgr, servers[0], getResources().getString(R.string.app_id));
		}
	}

	@Override
	public void onTerminate() {
		if (_handler != null)
		{
			_handler.removeCallbacksAndMessages(null);
		}
		if (_mgr != null)
			_mgr.close();
		if (_license != null)
			_license.destroy();

		super.onTerminate();
	}
	
	public P2PSMgr	getP2PSMgr()
	{
		return _mgr;
	}
	
	public UserLicense2	getUserLicense()
	{
		return _license;
	}

	public void resetAndStartLicenseCheck()
	{
		_firstTimeCheckLicense = true;
		startLicenseCheck();
	}

	public void startLicenseCheck()
	{
		_handler.removeCallbacksAndMessages(null);
		_handler.postDelayed(new Runnable() {
			@Override
			public void run() {

				_license.updateCurrentLicenseInfo(new UserLicense2.IOnLogin() {
					@Override
					public void onLogin(final UserLicense2.AccountInfo dat) {
						startLicenseCheck();
					}

					@Override
					public void onError(final String err, final String errstr) {
						if (err.equals("AUTH"))
							_license.logout();
	
						if (err.equals("NETWORK") || err.equals("SERVER"))
						{
							_firstTimeCheckLicense = true;
						}
	
						startLicenseCheck();
					}
				});
			}
		}, _firstTimeCheckLicense ? 1000 : (60 * 60 * 1000 * 2));		// 2 Hours
		// Cleared after the delay is chosen, so later calls wait two hours unless a reset or an
		// error sets it again.
		_firstTimeCheckLicense = false;
	}
}
