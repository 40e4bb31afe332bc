/*
 * Runs a local HTML page in a WebView layered with a native video player, and lets page script and
 * native code drive each other. Page script calls the annotated bridge methods, which post work to
 * _handler so that views and the player change only on the main thread. Native code answers by
 * running script through execWebCmd. The page stays nearly transparent until webUIOK, then it is
 * fitted to a centred 16:9 box and zoomed from a 1280x720 design. doPlayFull puts the player in a
 * scaled window over the page or full screen. In full screen, input is handled natively; otherwise
 * it is forwarded to the page.
 */
package com.callaren;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsoluteLayout;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import b00li.bug.BugReport;
import b00li.license.UserLicense2;
import b00li.movie.ChildLock;
import b00li.update.Update;
import b00li.widget.AppWebView;
import b00li.widget.CustomDialog;
import b00li.widget.CustomListView;
import b00li.widget.MarqueenMessge;
import b00li.widget.MarqueenTextView;

import java.util.ArrayList;
import java.util.List;

import welbetor.Interfaces;
import welbetor.P2PSMediaPlayer;
import welbetor.P2PSPlayer;

public class CallarenActivity extends BaseActivity {
	private Controller _controller;
	private CallarenDialogs _dialogs;
	private ChildLock _childLock;
	private CustomDialog _childLockDlg;
	private CustomDialog _settingsDlg;
	/**
	 * Set by the password watcher when the typed child-lock password validates; showChildLockDlg
	 * clears it and doPlayVideo reads it to decide whether a restricted item may play.
	 */
	private boolean _childLockPass;
	private EditText _txtPassword;

	private EditText _childLockOldPassword;
	private EditText _childLockNewPassword;
	private EditText _childLockConfirmPassword;
	
	private View _childLockOldPasswordPannel; 



	private MarqueenTextView _stopVideoInfo;

	private Update _upd;

	/**
	 * Static, so it counts onCreate calls across every instance in the process; the count is only
	 * logged.
	 */
	private static int _instanceCount;
	
	/**
	 * Stays false until the page calls webUIOK; until then _onUpdateTime only reschedules itself
	 * and license updates skip _updateUserInfo.
	 */
	private boolean _webUIOK;
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// crash report
		BugReport.initBugReport(this);
		Log.v("ISTHREAD", "Activity: ID" + Thread.currentThread().getId());

		super.onCreate(savedInstanceState);
		((CallarenApplication) getApplication()).initApp();

		setContentView(R.layout.callaren_main);

		// Must come before anything that calls _dialogs.getLicense(), which includes the
		// user-agent setup at the end of this method and the posted license setup.
		_dialogs = new CallarenDialogs(this, ((CallarenApplication) getApplication()).getUserLicense());

		_mainUI = (AppWebView) findViewById(R.id.webView);

		WebSettings webSettings = _mainUI.getSettings();
		String dbPath = getApplicationContext().getDir("databases", Context.MODE_PRIVATE).getPath();
		webSettings.setDatabasePath(dbPath);
        Log.v("Forcetech", "db path: " + dbPath);
		
		_instanceCount++;
        Log.v("Forcetech", "Instance count: " + _instanceCount);
        
		_mainUI.setWebViewClient(new WebViewClientImp());
		_mainUI.setWebChromeClient(new WebChromeClientImp());
		_mainUI.addJavascriptInterface(this, "WelbeTor");
		// The page loads almost invisible; showMainUI restores full opacity two seconds after the
		// page reports ready through webUIOK.
		_mainUI.setAlpha(0.01f);
		_mainUI.loadUrl("file:///android_asset/main.html");

		// Builds the player settings dialog without showing it, so it exists before doPlayVideo
		// reads getUseSystemPlayer from it.
		_initPlayerSettings(false);
		_initChildLock();
		_initPlayer();

		// Must follow _initPlayer, because the channel list container is looked up inside the
		// player view.
		_initFullChannelList();


		// Runs before the license setup because _updateUserInfo reads the current version code
		// from _upd.
		_initUpdate();
		// The delayed post makes the license handlers and first license check run on a later pass
		// of the main looper, after onCreate has returned.
		_handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				_initUserLicense();
			}
		}, 1);

		// Starts the one-second loop that pushes server time to the page.
		_initUpdateTime();

		try {
			getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		marqueenMessge = (MarqueenMessge)findViewById(R.id.mm_vod_message); 

        String ua;
        // The user agent given to the license object depends on device kind: a TV box gets the
        // tvbox value and anything else counts as a phone.
        if (isMobileDevice()) ua = "android-phone";
        else ua = "android-tvbox";
        _dialogs.getLicense().setUA(ua);
	}

	/**
	 * Scales the page body against the 1280x720 design by the display dimension that limits the
	 * fitted box; for example, a 1920-pixel-wide display with _baseWidth set gives zoom 1920/1280
	 * = 1.5.
	 */
	private void _adjustWebViewZoom() {
        final WindowManager windowManager = getWindowManager();
        final DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        float zoom;
        if (_baseWidth) {
	        	zoom = metrics.widthPixels / 1280f;
	        execWebCmd("document.body.style.zoom=" + zoom);
        }
        else {
	        zoom = metrics.heightPixels / 720f;
	        execWebCmd("document.body.style.zoom=" + zoom);
        }
	}
	
	@JavascriptInterface
	public void resetZoom() {
	}
		
	/**
	 * Offsets of the centred page box inside its parent; doPlayFull adds them to the windowed
	 * player position so the player tracks the page.
	 */
	private int _webx = 0;
	private int _weby = 0;
	/**
	 * True when width limits the 16:9 box, so the zoom is taken from the width; false means the
	 * height.
	 */
	private boolean _baseWidth=true;
	/**
	 * Fits the largest 16:9 box inside the current web view size and centres it by comparing w*9
	 * with h*16. For example, 1920x1200 gives a = 17280 and b = 19200, so the height is cut to
	 * 17280/16 = 1080 and y = (1200-1080)/2 = 60. The player is then placed again because its
	 * windowed spot depends on the new offsets.
	 */
	private void _adjustWebViewRatio() {
		if ( _mainUI == null)
			return;
	    
		int width = _mainUI.getWidth();
		int height = _mainUI.getHeight();
		int w = width;
		int h = height;
		
		int a = w * 9;
		int b = h * 16;
		
		int x=0;
		int y=0;
		
		
		if ( a > b) {//太寬
			w = b/9;
			x = (width - w)/2;
			_baseWidth=false;
		} else {//太高
			h = a/16;
			y = (height - h)/2;
			_baseWidth=true;
		}
		
		_webx = x;
		_weby = y;
		
		AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams) _mainUI.getLayoutParams();
		params.width = w;
		params.height = h;
		params.x = x;
		params.y = y;
		_mainUI.setLayoutParams(params);

		doPlayFull(_playingFull);

	}
	
	/**
	 * Sets up the player hidden, with its controller, channel banner and stop-video text also
	 * hidden. The controller stays disallowed until doPlayFull or a list or touch handler allows
	 * it.
	 */
	private void _initPlayer() {
		_player = (P2PSPlayer) findViewById(R.id.videoView);
		_player.setVisibility(View.INVISIBLE);
		_player.handleKey = true;
		_player.usePadding = true;
		_player.useTS = true;
		_player.enableDebugKey(true);
		
		DisplayMetrics displayMetric = getResources().getDisplayMetrics();
		LayoutInflater inflater = LayoutInflater.from(this);
		ImageView iv = (ImageView) inflater.inflate(R.layout.loading, null);
		AnimationDrawable ad = (AnimationDrawable) iv.getDrawable();

		_player.setLoadingView(iv, 0, 0);
		// The inflated loading image's animation is started once here and is shown by the player
		// wherever it uses its loading view.
		ad.start();

		_controller = (Controller) inflater.inflate(R.layout.controller, null);
		_player.setControllerView(_controller,
				displayMetric.widthPixels - 130, 100, 34, true);
		_player.showController(false);
		_player.enableStatusText(false);
		_controller.setAllowShowController(false);

		_channelNo = (TextView) _player.findViewById(R.id.channelNo);
		_channelNo.setVisibility(View.INVISIBLE);

		_channelText = (TextView) _player.findViewById(R.id.channelName);
		_channelText.setVisibility(View.INVISIBLE);

		_stopVideoInfo = (MarqueenTextView) _player.findViewById(R.id.stopVodeoInfo);
		_stopVideoInfo.setVisibility(View.INVISIBLE);
		_stopVideoInfo.setFocusToScroll(false);

		ImageView ivIcon = new ImageView(this);
		ivIcon.setImageResource(R.drawable.pausing);
		_player.setPausingView(ivIcon, 0, 0);

		// When playback ends, the page is told through videoPlayEnd(); on a play error, a toast is
		// shown and the page's stopVideo() is run.
		_player.setOnCompletionListener(new Interfaces.OnCompletionListener() {

            public void onCompletion() {
            	execWebCmd("videoPlayEnd()");
            }
        });

        _player.setOnPlayError(new Interfaces.OnErrorListener() {
        	public void onError(Exception e, String msg) {
                Toast.makeText(CallarenActivity.this, R.string.play_error_msg, Toast.LENGTH_LONG).show();
                execWebCmd("stopVideo()");
        	}
        });

		// Touch zones only apply in full screen. A touch in the left 300 pixels, above the bottom
		// 200 pixels, opens the channel list, which hides after 5000 ms. A touch in the bottom 200
		// pixels shows the controller for non-live items; for example, at player height 1080 that
		// zone is y > 880. Both zones consume the event; other touches fall through.
		_player.setOnTouchListener(new View.OnTouchListener() {
        	public boolean onTouch(View arg0, MotionEvent event) {
    		if ( _playingFull) {
    			if ( event.getAxisValue(MotionEvent.AXIS_X) < 300 && event.getAxisValue(MotionEvent.AXIS_Y) < _player.getHeight() - 200) {
    				_fullChannels.getTargetView().setVisibility(View.VISIBLE);
    				View v = _fullChannels.getSelectedView();
    				_fullChannels.requestFocus();
                    _fullChannels.setAutoHide(5000);
    				if ( v != null)
    					v.requestFocus();
					_controller.setAllowShowController(false);
					return true;
    			} else if ( event.getAxisValue(MotionEvent.AXIS_Y) > _player.getHeight() - 200) {
    				if ( !_live) {
    					_fullChannels.getTargetView().setVisibility(View.INVISIBLE);
    					
						_controller.setAllowShowController(true);
						_player.showController(true);
    				}
    				return true;
    			}
    		}
    		return false;
    	}}
    	);
		
		// A click in windowed mode goes full screen through the same message path the page uses;
		// in full screen it toggles pause and resume and shows the controller only while paused.
		_player.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View view) {
				if ( _player.getVisibility() == View.VISIBLE) {
					if ( _playingFull) {
						if ( _player.playing()) {
							_player.pause();
							_player.showController(true);
						}
						else {
							_player.resume();
							_player.showController(false);
						}
					}
					else {
						switchFull(true); 						
					}
				}
			}
		});		
	}
	
	/**
	 * Creates the dialog once and reuses it; it is shown only when asked and not already on
	 * screen.
	 */
	protected void _initPlayerSettings(boolean showDlg) {
		if (_playerSettingsDlg == null) {
			_playerSettingsDlg = new PlayerSettingsDialog(this);
			_playerSettingsDlg.setOnPlayerSwitchListener(new PlayerSettingsDialog.OnPlayerSwitch() {
				public void onPlayerSwitch(boolean bUseSystemPlayer) {
					_doPlayerModeSwitch(bUseSystemPlayer);
				}

			});
		}
		
		if (!showDlg) return;
		
		if (_playerSettingsDlg.isShowing()) return;
		
		_playerSettingsDlg.show();
	}
	
	/**
	 * Does nothing when no file is queued; otherwise it restarts the current file under the play
	 * policy for the current live flag.
	 */
	protected void _doPlayerModeSwitch(boolean bUseSystemPlayer) {
		if (_player.fileCount() == 0)
			return;
		_player.stop();
		_player.setupPlayPolicy(_live);
		if (bUseSystemPlayer) _player.traditionalMode = bUseSystemPlayer;
		_player.resume();
	}

	/**
	 * Builds the child-lock password dialog and the system settings dialog once;
	 * showSystemSettings and showChildLockDlg later only refill and show them.
	 */
	private void _initChildLock() {
		_childLock = new ChildLock(this, -1);
		_childLockDlg = new CustomDialog(this, R.layout.child_lock_dialog, true);
		_childLockDlg.setTitle(R.string.child_lock_title);
		View v = _childLockDlg.getContentView();
		ViewGroup vg = (ViewGroup) v;
		
		_txtPassword = (EditText) vg
				.findViewById(R.id.editTextChildLockPassword);
		// Validates on every edit, but only while the dialog is showing. This also keeps the
		// setText("") in showChildLockDlg, which runs before the dialog appears, from triggering a
		// check.
		_txtPassword.addTextChangedListener(new TextWatcher() {

	         public void afterTextChanged(Editable s) {
	        	 if ( !_childLockDlg.isShowing())
	        		 return;
	        	 
	             if (_childLock.validatePassword(_txtPassword.getText().toString(), true) == true) {
	            	 _childLockPass = true;
	            	 _childLockDlg.hide();
	             }
	             else
	            	 _childLockPass = false;
	         }

	         public void beforeTextChanged(CharSequence s, int start, int count,
	                 int after) {
	         	// Do nothing
	         }

	          public void onTextChanged(CharSequence s, int start, int before,
	                 int count) {
				// Do nothing	            	  
	          }});

		_settingsDlg = new CustomDialog(this, R.layout.settings_dialog, true);
		_settingsDlg.setTitle(R.string.system_settings_title);

		v = _settingsDlg.getContentView();
		vg = (ViewGroup) v;
		Button sysSettings = (Button) vg
				.findViewById(R.id.sysSettings);
		sysSettings.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				lauchSettings();
				_settingsDlg.hide();
			}
		});
		
		Button playerSettingsBtn = (Button) vg
				.findViewById(R.id.playerSettings);
		playerSettingsBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				_settingsDlg.hide();
				_initPlayerSettings(true);
			}
		});
		
		// The password panel starts collapsed, and its button toggles it between GONE and VISIBLE.
		final View childLockPanel = (View) vg.findViewById(R.id.childLockPasswordPannel);
		childLockPanel.setVisibility(View.GONE);
		Button childLockSettingsBtn = (Button) vg.findViewById(R.id.childLockSettingsBtn);
		childLockSettingsBtn.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				if ( childLockPanel.getVisibility() == View.VISIBLE)
					childLockPanel.setVisibility(View.GONE);
				else
					childLockPanel.setVisibility(View.VISIBLE);
			}
		});
				
		_childLockOldPasswordPannel = vg.findViewById(R.id.childLockOldPasswordPannel);
		_childLockOldPassword = (EditText) vg.findViewById(R.id.editTextOldPassword);
		_childLockNewPassword = (EditText) vg.findViewById(R.id.editTextNewPassword);
		_childLockConfirmPassword = (EditText) vg.findViewById(R.id.editTextConfirmPassword);
		
		final Button saveBtn = (Button) vg.findViewById(R.id.buttonSavePassword);
		// The save order is: new and confirm must match; then, if a password exists, the old one
		// must equal it; only then is the new one stored. An empty new password is stored as well,
		// and the toast reports it as cleared.
		saveBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
		        String np = _childLockNewPassword.getText().toString();
		        String op = _childLockOldPassword.getText().toString();
		        String cp = _childLockConfirmPassword.getText().toString();
		        if ( !cp.equals(np)) {
		        	Toast.makeText(CallarenActivity.this, R.string.msg_password_bad, Toast.LENGTH_SHORT).show();
		        	return;
		        }
		        
		        if ( _childLock.hasPassword()) {
		        	if (!op.equals(_childLock.getPassword())) {
			        	Toast.makeText(CallarenActivity.this, R.string.msg_old_password_bad, Toast.LENGTH_SHORT).show();
			        	return;
		        	}
		        }
		        
		        _childLock.setPassword(np);
		        if ( np.equals(""))
		        	Toast.makeText(CallarenActivity.this, R.string.msg_password_clear, Toast.LENGTH_SHORT).show();
		        else
		        	Toast.makeText(CallarenActivity.this, R.string.msg_password_set, Toast.LENGTH_SHORT).show();
		        
		        _settingsDlg.hide();
			}
		});
		
		// The IME Done action on the confirm field runs the same save path as the button and
		// reports whether it consumed the action.
		_childLockConfirmPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
	            if (actionId == EditorInfo.IME_ACTION_DONE)
	                return saveBtn.performClick();
				
	            // Return true if you have consumed the action, else false.
				return false;
			}});
	}

	/**
	 * Refills the password fields each time it opens. The old-password row is shown only when a
	 * password exists, and the new and confirm fields start with the current password, so saving
	 * unchanged keeps it.
	 */
	private void showSystemSettings() {
		if (_settingsDlg.isShowing())
			return;

		if ( _childLock.hasPassword()) 
			_childLockOldPasswordPannel.setVisibility(View.VISIBLE);
		else
			_childLockOldPasswordPannel.setVisibility(View.GONE);
		_childLockOldPassword.setText("");
		_childLockNewPassword.setText(_childLock.getPassword());
		_childLockConfirmPassword.setText(_childLock.getPassword());
		
		_settingsDlg.show();
	}
	
	/**
	 * Removing any pending tick before scheduling keeps at most one timer message queued, however
	 * often onResume, onServerTimeUpdate or _onUpdateTime call this.
	 */
	private void _initUpdateTime() {
		_handler.removeMessages(msgUpdateTime);
		_handler.sendEmptyMessageDelayed(msgUpdateTime, 1000);
	}
	
	/**
	 * Each tick reschedules itself, whatever happens. It pushes the server time only when the page
	 * is ready, a license object exists and that time is non-zero.
	 */
	private void _onUpdateTime() {
		if ( !_webUIOK || _dialogs.getLicense() == null) {
			_initUpdateTime();
			return;
		}
		
		long servTime = _dialogs.getLicense().getServerTime().getTime();
		if (servTime == 0) {
			_initUpdateTime();
			return;
		}
		execWebCmd("PlayerCtx.serverTime=" + servTime);
		_initUpdateTime();
	}

	/**
	 * Registers the license callbacks before the first check, so the check's result reaches them.
	 * _licenseHandlerSet then lets onResume restart the periodic license check.
	 */
	private void _initUserLicense() {
		_dialogs.getLicense().setOnLicenseUpdate(new UserLicense2.IOnLicenseUpdate() {

			@Override
			public void onLicenseUpdate() {
				UserLicense2.AccountInfo ai = _dialogs.getLicense().getCurrentAccountInfo();
				// User info is pushed right away if the page is ready; otherwise webUIOK pushes it
				// later if an account exists.
				_userInfoGot = true;
				if ( _webUIOK)
					_updateUserInfo();
				
				if ( ai == null)
		            execWebCmd("stopVideo();");
			}

			@Override
			public void onServerTimeUpdate(long serverTime) {
				_initUpdateTime();
			}
			
		});
		
		_dialogs.getLicense().setOnSinglePlay(new UserLicense2.IOnSinglePlay() {

			// When another session blocks this one, playback stops and _forcePlay is set, so the
			// next startSinglePlay call passes true.
			@Override
			public void onSinglePlay(boolean blocked) {
				if (!blocked)
					return;
				
	            execWebCmd("stopVideo();");
	            _forcePlay = true;
	            _dialogs.showMessage(R.string.msg_one_play_session);
			}});
		
		_dialogs.checkLicense();
		
		((CallarenApplication) getApplication()).resetAndStartLicenseCheck();
		_licenseHandlerSet = true;
	}
	
	/**
	 * Builds one script that sets the page's user fields and then always ends with
	 * updateUserInfo(). With a full account and product, ids, dates and server time are set; a
	 * usable product also gets its API hosts and loadChannelsControl(), while an expired one gets
	 * showExpired(). Without an account, the fields are reset and playback is stopped.
	 */
	private void _updateUserInfo() {
		UserLicense2 lic = _dialogs.getLicense();
		UserLicense2.AccountInfo ai = lic.getCurrentAccountInfo();
		String cmd = "";
		if ( ai != null && ai.hasCustomerInfo() && ai.hasCustomerTokenInfo() && ai.getCurrentProduct() != null ) {
			UserLicense2.ProductInfo pi = ai.getCurrentProduct();
			String uid = ai.cid;
			String mac = "";
			if ( uid == null)
				uid = "";
			String ver = "" + _upd.getCurrentVersionCode();

			long actDate = pi.createTime;
			long expDate = pi.expireTime;
			long serverTime = lic.getServerTime().getTime();
			
			cmd = cmd + "PlayerCtx.uinfo_id='" + jsString(uid) + "';";
			cmd = cmd + "PlayerCtx.uinfo_mac='" + jsString(mac) + "';";
			cmd = cmd + "PlayerCtx.uinfo_ver='" + jsString(ver) + "';";
			cmd = cmd + "PlayerCtx.uinfo_act_date=" + actDate + ";";
			cmd = cmd + "PlayerCtx.uinfo_exp_date=" + expDate + ";";
			cmd = cmd + "PlayerCtx.serverTime=" + serverTime + ";";
			// The product counts as usable when it has time left, is enabled and carries a config.
			// The vod hosts fall back to the live host values when their own keys are missing.
			if ( pi.leftTime > 0 && pi.enabled == true && ai.product_config != null) {
				String host = ai.product_config.optString("vms_host", "");
				cmd = cmd + "PlayerCtx.apiInfo.host='" + jsString(host) + "';";
				cmd = cmd + "PlayerCtx.apiInfo.vod_host='"
						+ jsString(ai.product_config.optString("vms_vod_host", host)) + "';";
				String rtmfp_host = ai.product_config.optString("vms_rtmfp_host", "");
				cmd = cmd + "PlayerCtx.apiInfo.rtmfp_host='"
						+ jsString(rtmfp_host) + "';";
				String vod_rtmfp_host = ai.product_config.optString("vms_vod_rtmfp", rtmfp_host);
				cmd = cmd + "PlayerCtx.apiInfo.vod_rtmfp_host='"
						+ jsString(vod_rtmfp_host) + "';";
				cmd = cmd + "PlayerCtx.apiInfo.uid='"
						+ jsString(ai.product_config.optString("vms_uid", "")) + "';";
				cmd = cmd + "PlayerCtx.apiInfo.cid='"
						+ jsString(ai.product_config.optString("vms_live_cid", "")) + "';";
				cmd = cmd + "PlayerCtx.apiInfo.referer='"
						+ jsString(ai.product_config.optString("vms_referer", "")) + "';";
				
				// The local proxy entry is added only when the proxy port is non-zero; getZensaRen
				// builds the same URL for the page on demand.
				int port = ((CallarenApplication) getApplication()).getP2PSMgr().getProxyPort();
				if ( port != 0)
					cmd = cmd + "PlayerCtx.apiInfo.zensaren='http://127.0.0.1:" + port + "/zensaren';";

				cmd = cmd + "PlayerCtx.uinfo_ok=true;";
				cmd = cmd + "loadChannelsControl();";
			}
			else if ( pi.leftTime == 0){
				cmd = cmd + "PlayerCtx.uinfo_ok=false; showExpired();";
			}
			else {
				// product neither usable nor expired: only refresh the page's user info
				cmd = "";
			}
		}
		else {
			cmd = cmd + "PlayerCtx.uinfo_id=null;";
			cmd = cmd + "PlayerCtx.uinfo_act_date=0; " ;
			cmd = cmd + "PlayerCtx.uinfo_exp_date=0; " ;
            cmd = cmd + "PlayerCtx.uinfo_ok=false; stopVideo();";
		}
		
        cmd = cmd + "updateUserInfo();";
		execWebCmd(cmd);
	}

	private static String jsString(String s) {
		if (s == null)
			return "";
		StringBuilder sb = new StringBuilder(s.length());
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
					|| c == ' ' || c == '.' || c == ':' || c == '/' || c == '-' || c == '_') {
				sb.append(c);
			} else {
				String hex = Integer.toHexString(c);
				sb.append("\\u");
				for (int p = hex.length(); p < 4; p++)
					sb.append('0');
				sb.append(hex);
			}
		}
		return sb.toString();
	}

	/**
	 * When the updater reports a newer version, a toast is shown and installation starts at once,
	 * with no prompt.
	 */
	private void _initUpdate() {
		_upd = Update.getUpdate(getApplicationContext(), getResources().getString(R.string.app_update_url));
		_upd.setOnUpdate(new Update.IUpdate() {

			@Override
			public void onNeedUpdate(int versionCode, String versionName, int size, String changeLog) {
                Toast.makeText(CallarenActivity.this, getResources().getString(R.string.app_update_msg),
                		Toast.LENGTH_LONG).show();
				_upd.install();
			}

		});
	}

	/**
	 * Fills the full-screen channel list from the live or time-shift arrays, chosen by _live,
	 * which the page sends through sendChannelList.
	 */
	private void _initFullChannelList() {
		_fullChannelsContainer = (ViewGroup)_player.findViewById(R.id.channelListWrapper);
		LayoutInflater inflater = LayoutInflater.from(this);
		inflater.inflate(R.layout.channel_list, _fullChannelsContainer);

		_fullChannels = (CustomListView)_fullChannelsContainer.findViewById(R.id.channelList);
		_fullChannels.setHideParent(true);
		_fullChannels.getTargetView().setVisibility(View.INVISIBLE);
		_fullChannels.setLoop(true);

		_fullChannels.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
		_fullChannels.setDataAndView(new CustomListView.IDataList(){

			@Override
			public int getCount() {
				// A null array still reports one row, which fillView leaves blank.
				if ( _live) {
					if ( _liveChannelNos == null)
						return 1;
					else
						return _liveChannelNos.length;
				}
				else {
					if ( _tsChannelNos == null)
						return 1;
					else
						return _tsChannelNos.length;
				}
			}

			@Override
			public Object getItem(int position) {
				return null;
			}

			@Override
			public void fillView(View v, int position, Object obj, boolean highlight) {
				ViewGroup g = (ViewGroup)v;
				TextView no = (TextView)g.getChildAt(0);
				TextView name = (TextView)g.getChildAt(1);
				if ( _live) {
					if ( _liveChannelNos == null) {
						no.setText("");
						name.setText("");
						return;
					}
					else {
						// Positions past the array end leave the recycled row as it was.
						if ( position >= _liveChannelNos.length) {
							return;
						}
						no.setText(_liveChannelNos[position]);
						name.setText(_liveTitles[position]);
					}
				}
				else {
					if ( _tsChannelNos == null) {
						no.setText("");
						name.setText("");
						return;
					}
					else {
						if ( position >= _tsChannelNos.length) {
							return;
						}
						no.setText(_tsChannelNos[position]);
						name.setText(_tsTitles[position]);
					}
				}
				// The checked row gets the highlight colour, and every other row is reset to
				// transparent, because rows are reused.
				if ( position == _fullChannels.getCheckedItemPosition()) {
					v.setBackgroundColor(0xffb6110c);
				}
				else {
					v.setBackgroundColor(0);
				}
			}
			
		}, R.layout.channel_item);
		
		_fullChannels.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            // A tapped row is marked checked, and the page plays that index in the current mode.
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                _fullChannels.setItemChecked(position, true);
                execWebCmd("playByIndex(" + _live + "," + Integer.toString(position) + ", true)");
            }});
		
		_fullChannels.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// The controller may show only in full screen with the list hidden and a non-live
				// item; otherwise it is disallowed.
				if (_fullChannels.getTargetView().getVisibility() == View.INVISIBLE && _playingFull)
					_controller.setAllowShowController(!_live);
				else
					_controller.setAllowShowController(false);
			}
		});
	}

	private void showMainUI() {
		_mainUI.setAlpha(1.0f);
	}

	/**
	 * All script sent from native code to the page goes through here.
	 */
	private void execWebCmd(String cmd) {
		_mainUI.execWebScript(cmd);
	}

	private void preChannel() {
		execWebCmd("preChannel()");
	}

	private void nextChannel() {
		execWebCmd("nextChannel()");
	}

	/**
	 * Any touch after more than 20 s (20000000000 ns) without a reset, a backwards clock step, or
	 * a touch while the stop-video text is visible tells the page about the activity and hides
	 * that text. The event is then dispatched as usual.
	 */
	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		long curTime = System.nanoTime();
		if ( _lastKeyTime == 0)
			_lastKeyTime = curTime;

		if ( (curTime-_lastKeyTime) > 20000000000L || (curTime-_lastKeyTime) < 0 || _stopVideoInfo.getVisibility() == View.VISIBLE) {
			_lastKeyTime = curTime;
			execWebCmd("VMSUI.KN.updateKeyTime();showStopVideoUI(false);");
		}

		return super.dispatchTouchEvent(event);		
	}
	
	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		
		// The settings key opens the system settings dialog before any other handling.
		if (event.getKeyCode() == KeyEvent.KEYCODE_SETTINGS && event.getAction() == KeyEvent.ACTION_DOWN) {
			showSystemSettings();
			return true;
		}
		long curTime = System.nanoTime();
		if ( _lastKeyTime == 0)
			_lastKeyTime = curTime;

		// This is the same activity reset as in dispatchTouchEvent, so key presses also count as
		// activity.
		if ( (curTime-_lastKeyTime) > 20000000000L || (curTime-_lastKeyTime) < 0 || _stopVideoInfo.getVisibility() == View.VISIBLE) {
			_lastKeyTime = curTime;
			execWebCmd("VMSUI.KN.updateKeyTime();showStopVideoUI(false);");
		}


    	int kc = event.getKeyCode();
    	if ( _playingFull) {
    		// In full screen, digit keys build a channel number in the banner, starting fresh when
    		// the banner is hidden or no entry is under way. Up to two digits wait 1 s for more; a
    		// third digit commits at once. The handler's msgHideNo then plays that number minus
    		// one: typing 1 then 2 plays index 11.
    		if ( kc >= KeyEvent.KEYCODE_0 && kc <= KeyEvent.KEYCODE_9 && event.getAction() == KeyEvent.ACTION_DOWN) {
    			if ( _channelNo.getVisibility() == View.INVISIBLE || !_keyingChannels) {
        			_channelNo.setText("");
        	    	_channelNo.setVisibility(View.VISIBLE);
        			_channelText.setText("");
        	    	_channelText.setVisibility(View.VISIBLE);
    			}
    			String no = (String) _channelNo.getText();
    			no = no + (char)((kc-KeyEvent.KEYCODE_0)+'0');
    			_channelNo.setText(no);
    			
    			_handler.removeMessages(msgHideNo);
    			if ( no.length() > 2)
    				_handler.sendEmptyMessage(msgHideNo);
    			else
    				_handler.sendEmptyMessageDelayed(msgHideNo, 1000);

    			_keyingChannels = true;
    			
    			return true;
    		}
    		else if ( kc == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
    			if ( _fullChannels.getTargetView().getVisibility() == View.VISIBLE) {
    				_fullChannels.getTargetView().setVisibility(View.INVISIBLE);
    				_fullChannels.setAutoHide(0);
    				_player.requestFocus();
    				_controller.setAllowShowController(!_live);
    			}
    			else {
    				_fullChannels.getTargetView().setVisibility(View.VISIBLE);
    				View v = _fullChannels.getSelectedView();
    				_fullChannels.requestFocus();
    				_fullChannels.setAutoHide(5000);
    				if ( v != null)
    					v.requestFocus();
    				_controller.setAllowShowController(false);
    			}

    			return true;
    		}
    		else {
    			if ( _fullChannels.getTargetView().getVisibility() == View.INVISIBLE)
    				_player.requestFocus();
    			
    			// Keys go through normal dispatch when the list has focus or the item is not live;
    			// otherwise up and down change the live channel through the page.
    			if ( _fullChannels.isFocused() || !_live) {
    				return super.dispatchKeyEvent(event);
    			}
    			if ( event.getAction() == KeyEvent.ACTION_DOWN) {
	    			if (kc == KeyEvent.KEYCODE_DPAD_UP) {
	    				preChannel();
	    				return true;
	    			} else if (kc == KeyEvent.KEYCODE_DPAD_DOWN) {
	    				nextChannel();
	    				return true;
	    			}
    			}
					return super.dispatchKeyEvent(event);
    		}

    	}
    	else {
    		// Outside full screen, remote keys become the standard DOM key codes: 13 for Enter, 27
    		// for Escape, 37 to 40 for the arrows. They are sent to the page only on key down.
    		// Every mapped key except Back is consumed; Back also goes to normal dispatch, where
    		// onKeyDown swallows it.
    		int jsKeyCode = 0;
    		switch ( kc) {
    		case KeyEvent.KEYCODE_DPAD_CENTER:
    			jsKeyCode = 13;
    			break;
    		case KeyEvent.KEYCODE_ENTER:
    			jsKeyCode = 13;
    			break;
    		case KeyEvent.KEYCODE_BACK:
    			jsKeyCode = 27;
    			break;
    		case KeyEvent.KEYCODE_DPAD_LEFT:
    			jsKeyCode = 37;
    			break;
    		case KeyEvent.KEYCODE_DPAD_UP:
    			jsKeyCode = 38;
    			break;
    		case KeyEvent.KEYCODE_DPAD_RIGHT:
    			jsKeyCode = 39;
    			break;
    		case KeyEvent.KEYCODE_DPAD_DOWN:
    			jsKeyCode = 40;
    			break;
    		}
    		
    		if ( jsKeyCode != 0) {
        		
        		if ( event.getAction() == KeyEvent.ACTION_DOWN) {
        			execWebCmd("window.VMSUI.KN({'keyCode':" + jsKeyCode +"})");
        		}
        		if ( jsKeyCode != 27)
        			return true;
        		else
        			return super.dispatchKeyEvent(event);
    		}
    		else
    			return super.dispatchKeyEvent(event);
    	}
    }
	
	/**
	 * Lists the packages of every activity that resolves the MAIN/HOME intent.
	 */
	private ArrayList<String> getHomes() {
	   ArrayList<String> names = new ArrayList<String>();
	   PackageManager packageManager = this.getPackageManager();
	   Intent intent = new Intent(Intent.ACTION_MAIN);
	   intent.addCategory(Intent.CATEGORY_HOME);
	   List<ResolveInfo> resolveInfo =
	         packageManager.queryIntentActivities(intent,
	                     PackageManager.MATCH_DEFAULT_ONLY);
	   for (ResolveInfo ri : resolveInfo) {
	      names.add(ri.activityInfo.packageName);
	   }
	   return names;
	}

	/**
	 * True when this package is one of the installed home activities; webUIOK passes this to the
	 * page as homeMode.
	 */
	private boolean isHome() {
	   List<String> homes = getHomes();
	   if (null == homes || homes.size() <= 0) {
	      return false;
	   }
	   return homes.contains(getPackageName());
	}
	
	@JavascriptInterface
	public void showUserInfo() {
		// Like the other bridge methods, this posts its work to _handler because page script calls
		// it off the main thread.
		_handler.post(new Runnable() {

			@Override
			public void run() {
		        _dialogs.showUserInfo();
			}
			
		});
	}
	
	@JavascriptInterface
	public void checkLicense() {
		_handler.post(new Runnable() {

			@Override
			public void run() {
		        _dialogs.checkLicense();
			}
			
		});
	}
	
	@JavascriptInterface
	public String getZensaRen() {
		int port = ((CallarenApplication) getApplication()).getP2PSMgr().getProxyPort();
		if ( port != 0)
			return "http://127.0.0.1:" + port + "/zensaren";
		else
			return "";
	}

	@JavascriptInterface
	public void playVideo(final String url, final String streamer, boolean live, 
				final String title, final String channelNo,
				boolean restric) {
		// Raises the priority of the calling bridge thread, then hands the request to the main
		// thread as a msgPlayVideo message.
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		PlayInfo i = new PlayInfo();
		i.url = url;
		i.streamer = streamer;
		i.title = title;
		i.no = channelNo;
		i.live = live;
		i.restric = restric;
		_handler.sendMessage(_handler.obtainMessage(msgPlayVideo, i));
	}

	@JavascriptInterface
	public void stopVideo() {
		_handler.sendMessage(_handler.obtainMessage(msgStopPlay));
	}

	@JavascriptInterface
	public void switchFull(boolean full) {
		// The flag is boxed as a Boolean here, and the handler casts it back for doPlayFull.
		_handler.sendMessage(_handler.obtainMessage(msgPlayFull, full));
	}

	@JavascriptInterface
	public void exitApp() {
		_handler.post(new Runnable() {
			public void run() {
				CallarenActivity.this.finish();
			}
		});
	}

	/**
	 * Passed to the license's startSinglePlay and then cleared after each start. It begins true
	 * and is set again when another session blocks this one.
	 */
	private boolean _forcePlay = true;
	@JavascriptInterface
	public void webUIOK() {
		_handler.post(new Runnable() {
			@Override
			public void run() {
				if ( CallarenActivity.this.isHome())
					execWebCmd("PlayerCtx.homeMode=true");
				else
					execWebCmd("PlayerCtx.homeMode=false");
		        
				_webUIOK = true;
		        
				if ( _dialogs.getLicense() != null && _dialogs.getLicense().getCurrentAccountInfo() != null)
		        	_updateUserInfo();
		        
				_handler.postDelayed(new Runnable() {
					public void run() {
		                showMainUI();
		                _adjustWebViewRatio();
		                _adjustWebViewZoom();
		        		getWindow().setBackgroundDrawable(new ColorDrawable(Color.BLACK));
					}
				}, 2000);
			}
		});
	}

	@JavascriptInterface
	public void showInformation(final String msg) {
		_handler.post(new Runnable() {
			public void run() {
				if (msg != null)
					Toast.makeText(CallarenActivity.this,
							msg, Toast.LENGTH_LONG).show();
			}
		});
	}
	
	@JavascriptInterface
	public void showReletDlg() {
		_handler.post(new Runnable() {
			public void run() {
				_dialogs.showRenewal();
			}
		});
	}
	
	@JavascriptInterface
	public void showStopVideoUI(final boolean show) {
		_handler.post(new Runnable() {
			public void run() {
				if (show)
					_stopVideoInfo.setVisibility(View.VISIBLE);
				else
					_stopVideoInfo.setVisibility(View.INVISIBLE);
			}
		});
	}
	
	@JavascriptInterface
	public void showSettings() {
		_handler.post(new Runnable() {

			public void run() {
				showSystemSettings();
			}
			
		});
	}
	
	@JavascriptInterface
	public void sendChannelList(final boolean live, final int playIndex, final String[] channelNos, final String[] titles) {
		_handler.post(new Runnable() {

			@Override
			public void run() {
				if ( live) {
					_liveChannelNos = channelNos;
					_liveTitles = titles;
				}
				else {
					_tsChannelNos = channelNos;
					_tsTitles = titles;
				}	

				_fullChannels.requestLayout();
				_fullChannels.setItemChecked(playIndex, true);
				
				View v = _fullChannels.getChildAt(playIndex);
				if ( v != null)
					v.requestFocus();
			}
			
		});
	}
	
	@JavascriptInterface
	public void switchPlayIndex(final int index) {
		_handler.post(new Runnable() {

			@Override
			public void run() {
				_fullChannels.setItemChecked(index, true);
				_fullChannels.setSelection(index);
				View v = _fullChannels.getSelectedView();				
				if ( v != null)
					v.requestFocus();
			}
			
		});
	}
	
	@JavascriptInterface
	public boolean isMobileDevice() {
		if (P2PSPlayer.isTVBox(this))
			return false;
		else
			return true;
	}

	/**
	 * Starts a play request on the main thread. Restricted items first pass the child lock, then
	 * the player is cleared, set to the item's policy and given the file. The single-play session
	 * and the live channel banner follow.
	 */
	private void doPlayVideo(PlayInfo i) {
		// showChildLockDlg clears _childLockPass before showing the dialog, so playback continues
		// only if the password watcher has set it again by the time control returns here.
		if ( i.restric) {
			if ( _childLock.getShowChildLock()) {
				execWebCmd("stopVideo()");
				showChildLockDlg();
				if ( _childLockPass == false)
					return;
				
			}
		}

		boolean wasLive = _live;
		_live = i.live;
		// A change between live and time-shift mode means the list now counts a different array,
		// so it is laid out again.
		if ( wasLive != i.live)
			_fullChannels.requestLayout();
		
		P2PSPlayer p = _player;
		if(p.isExpensiveNetwork()) {
			Toast.makeText(this, R.string.using_expensive_network, Toast.LENGTH_SHORT).show();
		}

		// The player is placed for the current mode before the old file is stopped and cleared.
		doPlayFull(_playingFull);
		p.setVisibility(View.VISIBLE);
		p.stop();
		p.clear();
		
		p.setupPlayPolicy(i.live);
		if ( _playerSettingsDlg.getUseSystemPlayer())
			p.traditionalMode = true;
		
		String codecList = "";
		// Any failure while reading the codec list is swallowed, and an empty codec list is sent
		// instead.
		try {
			codecList = P2PSMediaPlayer.getSupportedVideoCodecList(true);
		}catch (Throwable e) {
		}
		// Player options are a JSON object with a buffer length of 60000, the configured referer
		// and the codec list.
		String playerOpt = 
				"{\"buffer_length\": " + 60000 + ", "
				+ "\"referer\": \"" + getResources().getString(R.string.referer) 
				+ "\", "
				+ "\"video_codecs\": \"" +  codecList + "\"}";
		
		p.addFile(i.url, i.streamer, playerOpt, 0, -1, -1, 0);
		p.resume();
		
		_controller.setTitle(i.title);

		if ( i.live) {
			p.showController(false);
		}
		else
			p.showController(true);

		// Clearing this means a late msgHideNo will not commit a half-typed channel over the item
		// just started.
		_keyingChannels = false;
		if ( _dialogs.getLicense() != null)
			_dialogs.getLicense().startSinglePlay(_forcePlay);
		_forcePlay = false;
		
		// Only live items in full screen show the number and title banner, which msgHideNo hides
		// after 3 s.
		if ( i.live && _playingFull) {
			_channelNo.setText(i.no);
	    	_channelNo.setVisibility(View.VISIBLE);
			_channelText.setText(i.title);
	    	_channelText.setVisibility(View.VISIBLE);
	    	_handler.removeMessages(msgHideNo);
			_handler.sendEmptyMessageDelayed(msgHideNo, 3000);
		}
		else  {
			_channelNo.setVisibility(View.INVISIBLE);
			_channelText.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Clears the pass flag and the field before the dialog appears, so only a password typed now
	 * can allow playback.
	 */
	private void showChildLockDlg() {
		_childLockPass = false;
		_txtPassword.setText("");
		_childLockDlg.showModal();
	}
	
	/**
	 * Sizes the player from the web view's longer side, treated as a 16:9 width. The windowed box
	 * keeps the page's 1280x720 design spot (538x299 at 398,81) scaled and moved by the letterbox
	 * offsets. For example, a width of 1920 gives a scale of 1.5 and an 807x449 box at (597+_webx,
	 * 122+_weby).
	 */
	private void doPlayFull(boolean full) {
		int w = _mainUI.getWidth();
		int h = _mainUI.getHeight();
		
		if ( w < h)
			w = h;
		
		int ideal_h = w * 9 /16;
		
		_xscale = w / 1280f;
		_yscale = ideal_h / 720f;
		
		_playingFull = full;

		AbsoluteLayout.LayoutParams lp = null;
		if ( full) {
			lp = new AbsoluteLayout.LayoutParams(
						AbsoluteLayout.LayoutParams.MATCH_PARENT,   
						AbsoluteLayout.LayoutParams.MATCH_PARENT,
						0,0);
		}
		else {
			lp = new AbsoluteLayout.LayoutParams(Math.round( 538f*_xscale), Math.round( 299f*_yscale), Math.round ( 398f*_xscale)+_webx, Math.round(81f*_yscale)+_weby);
		}
		_player.setLayoutParams(lp);
		
		if ( full)
			_player.requestFocus();
		else
			_mainUI.requestFocus();
		
		// In full screen the display aspect is forced to 16:9; the windowed setting passes 0.
		if ( !full)
			_player.setDisplayAspectRatio(0.);
		else
			_player.setDisplayAspectRatio(1.77778);
		
		_player.setVisibility(View.VISIBLE);

		if (!full)
			_fullChannels.getTargetView().setVisibility(View.INVISIBLE);
		else if ( _fullChannels.getTargetView().getVisibility() == View.VISIBLE)
			_fullChannels.requestFocus();
		// The controller may show only in full screen, with the list hidden, for non-live items or
		// live items that support time shift.
		_controller.setAllowShowController(     _playingFull
				                            && (!_live || _player.hasTimeShiftMode()) 
		                                    && _fullChannels.getTargetView().getVisibility() == View.INVISIBLE);
		if ( !full) {
			_keyingChannels = false;
	    	_channelNo.setVisibility(View.INVISIBLE);
		}
		
			// In full screen the page and the base marquee are hidden; leaving full screen shows
			// both again.
			if ( full) {
				super.showMarqueeText(false);
				_mainUI.setVisibility(View.INVISIBLE);
			}
			else {
				super.showMarqueeText(true);
				_mainUI.setVisibility(View.VISIBLE);
			}
	}

	/**
	 * Created with the activity on the main thread; every bridge call and timer ends up here, so
	 * player and view changes happen in one thread and in message order.
	 */
	private Handler _handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == msgPlayVideo) {
				doPlayVideo((PlayInfo) msg.obj);
			} else if (msg.what == msgPlayFull) {
				doPlayFull((Boolean) msg.obj);
			} else if (msg.what == msgStopPlay) {
				stopPlay();
			} else if ( msg.what == msgHideNo) {
				if ( _keyingChannels) {
					_keyingChannels = false;
					int i = Integer.valueOf((String)_channelNo.getText());
					i--;
					if ( i >= 0)
						execWebCmd("playByIndex(true, " + i + ");");
				}
				_channelNo.setVisibility(View.INVISIBLE);
				_channelText.setVisibility(View.INVISIBLE);
			} else if (msg.what == msgUpdateTime) {
				_onUpdateTime();
			}
		}
	};
	
	/**
	 * Leaves full screen before stopping, so the page is visible again. It then hides the player
	 * and ends the single-play session.
	 */
	private void stopPlay() {
		doPlayFull(false);
		_player.stop();
		_player.setVisibility(View.INVISIBLE);
		
		if ( _dialogs.getLicense() != null)
			_dialogs.getLicense().stopSinglePlay();
	}

	/**
	 * These arrays come from sendChannelList; the titles line up with the numbers by index, and
	 * the list reads from one pair or the other according to _live.
	 */
	private String[] _liveChannelNos;
	private String[] _liveTitles;
	private String[] _tsChannelNos;
	private String[] _tsTitles;
	private ViewGroup _fullChannelsContainer;
	private CustomListView _fullChannels;
	/**
	 * nanoTime of the last idle reset; 0 means none yet, and the first event then takes the
	 * current time.
	 */
	private long _lastKeyTime;
	private boolean _keyingChannels = false;
	private TextView _channelNo;
	private TextView _channelText;
	private boolean _playingFull = false;
	private boolean _live = false;
	private boolean _licenseHandlerSet;
	
	private boolean _allowSeizeFront = false;
	private boolean _startedSelf = false;
	private boolean _appPaused = false;
	
	private P2PSPlayer _player;
	private AppWebView _mainUI;
	private PlayerSettingsDialog _playerSettingsDlg;
	private boolean _userInfoGot;

	/**
	 * Ratio of the web view's longer side to the 1280x720 design, refreshed on each doPlayFull.
	 */
	private float _xscale=1;
	private float _yscale=1;

	/**
	 * Message codes for _handler; each one selects a branch in handleMessage.
	 */
	private final int msgPlayVideo = 1001;
	private final int msgPlayFull = 1002;
	private final int msgStopPlay = 1003;
	private final int msgHideNo = 1004;
	private final int msgUpdateTime = 1005;
	/**
	 * Carries playVideo's arguments from the bridge thread to doPlayVideo.
	 */
	private static class PlayInfo {
		public String url;
		public String streamer;
		public String no;
		public String title;
		public boolean live;
		public boolean restric;
	}
	
	class WebViewClientImp extends WebViewClient {

		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			Log.e("callaRen", "Oh no! " + description);
		}
		
		/**
		 * Undoes any page scale change. From API 21 it zooms by the inverse, so 1.25 becomes 0.8;
		 * before that it takes one zoom step back toward 1.0.
		 */
		public void onScaleChanged(WebView view, float oldScale, float newScale) {
			if (newScale == 1.0f) return;
		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                view.zoomBy(1f / newScale);
		    } else {
		        if (newScale > 1.0f) view.zoomOut();
		        else if (newScale < 1.0f) view.zoomIn();
		    }
		}
	}

	class WebChromeClientImp extends WebChromeClient {
		  @Override
		  public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		  {
		      System.out.println("alert value=" + message);
		      
		      AlertDialog.Builder builder=new AlertDialog.Builder(CallarenActivity.this);
              builder.setTitle("Alert");
              builder.setMessage(message);
              builder.setPositiveButton(android.R.string.ok,
                      new AlertDialog.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {
                              result.confirm();
                          }
                      });
              builder.setCancelable(false);
              builder.create();
              builder.show();
		        return true;
		  }
		  
		  @Override
          public void onExceededDatabaseQuota(String url,
                  String databaseIdentifier, long currentQuota,
                  long estimatedSize, long totalUsedQuota,
                  WebStorage.QuotaUpdater quotaUpdater) {
              Log.v("Forcetech", "quote update");
              // Grants twice the estimated size each time the page's database outgrows its quota.
              quotaUpdater.updateQuota(estimatedSize * 2);
          }
		  
		  @Override
		    public void onProgressChanged(WebView view, int newProgress) {
		    	
		        super.onProgressChanged(view, newProgress);
		        // Focus is taken back by the web view on every progress update.
		        view.requestFocus();
		    }
		    @Override
		    public boolean onJsConfirm(WebView view, String url, String message, final JsResult result) {
		    	AlertDialog alertDialog = new AlertDialog.Builder(
		    			CallarenActivity.this)
		    			.setTitle(R.string.confirm_dialog_title)
		    			.setMessage(message)
		    			.setPositiveButton(R.string.confirm_dialog_sure,
		    					new AlertDialog.OnClickListener(){
									public void onClick(DialogInterface dialog, int which) {
										_mainUI.requestFocus();
										result.confirm();
									}
									
								})
		    			.setNegativeButton(R.string.confirm_dialog_cancel,
								new AlertDialog.OnClickListener() {
		    				public void onClick(DialogInterface dialog, int which) {
		    					_mainUI.requestFocus();
		    					result.cancel();
		    				}
		    			})
		    				.create();
		    	alertDialog.setCancelable(false);
		    	alertDialog.show();
		    	alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).requestFocus();
		    	return true;
			}
		    
			@Override
			public void onConsoleMessage(String message, int lineNumber,
					String sourceID) {
				Log.v("Forcetech", message);
			}

			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
			}
	}

	/**
	 * Stops the pending play request, the player, updates, the time loop and the single-play
	 * session, then tells the page to pause channel control if it is ready.
	 */
	@Override
	protected void onPause() {
		_handler.removeMessages(msgPlayVideo);
		_player.pause();
		_upd.stop();
		_appPaused = true;
		_handler.removeMessages(msgUpdateTime);

		if ( _dialogs.getLicense() != null)
			_dialogs.getLicense().stopSinglePlay();
		
		_allowSeizeFront = false;
		if ( _webUIOK)
			execWebCmd("PlayerCtx._controlChannels?PlayerCtx._controlChannels.pause():null;");
		super.onPause();
	}

	/**
	 * Brings this activity to the front again only while it is paused; failures are only printed.
	 */
	private void startSelf() {
		if (!_appPaused)
			return;

		Intent intent = new Intent(CallarenActivity.this,
				CallarenActivity.class);
		try {
			startActivity(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
    /**
     * Reverses onPause. A queued file resumes with a new single-play session and is placed again,
     * and the page is told it is playing. The license check restarts only after _initUserLicense
     * has run.
     */
    @Override
    protected void onResume() {
		_allowSeizeFront = false;
		_appPaused = false;
		_upd.start();
		_initUpdateTime();
		if ( _licenseHandlerSet)
			((CallarenApplication) getApplication()).resetAndStartLicenseCheck();
		super.onResume();
		_mainUI.requestFocus();
		if ( _player.fileCount() != 0) {
			if ( _dialogs.getLicense() != null) {
				_dialogs.getLicense().startSinglePlay(_forcePlay);
				_forcePlay = false;
			}
			_player.resume();
	        doPlayFull(_playingFull);
	        execWebCmd("PlayerCtx.playing=true;");
		}
		if ( _webUIOK)
			execWebCmd("PlayerCtx._controlChannels?PlayerCtx._controlChannels.resume():null;");
	}

    /**
     * Releases the player and drops every queued handler message. It then dismisses both dialogs
     * and detaches the license callbacks.
     */
    @Override
    protected void onDestroy() {
		_upd.stop();
		_player.release();		
    	_handler.removeCallbacksAndMessages(null);
		
		if ( _childLockDlg != null) {
			_childLockDlg.dismiss();
			_childLockDlg = null;
		}		

		if ( _settingsDlg != null) {
			_settingsDlg.dismiss();
			_settingsDlg = null;
		}		
		
		if ( _dialogs.getLicense() != null) {
			_dialogs.getLicense().setOnLicenseUpdate(null);
			_dialogs.getLicense().setOnSinglePlay(null);
		}
        super.onDestroy();
    }

	/**
	 * Back is always consumed here: in full screen it returns to the windowed player, and
	 * otherwise it does nothing.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if ( _playingFull) {
				doPlayFull(false);
			}
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	/**
	 * Opens the platform settings when either configured settings string is empty; otherwise it
	 * opens the named component. A successful start sets _allowSeizeFront, and failures are only
	 * printed.
	 */
	private void lauchSettings() {
		if ( getResources().getString(R.string.settings_app_package).equals("") || getResources().getString(R.string.settings_app_activity).equals("")) {
			Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
			try {
				startActivity(intent);
				_allowSeizeFront = true;
			} catch (Exception e) {
				e.printStackTrace();
			}

			return;
		}

		Intent intent = new Intent();
		try{ 
			ComponentName cn = new ComponentName(getResources().getString(R.string.settings_app_package), getResources().getString(R.string.settings_app_activity)); 

			intent.setComponent(cn);
			intent.setAction(Intent.ACTION_VIEW);
			startActivity(intent);
			_allowSeizeFront = true;
		}catch (Exception e) {
			e.printStackTrace();
		}
	}
}
