/*
 * Drives a chain of account dialogs over a license object that does the network calls and keeps
 * the saved account. The dialogs are the entry screen, sign-in, sign-up, user info, renewal,
 * change password and a message box, each built on first use and then reused. Every dialog change
 * goes through switchDialog, which hides the dialog held in _current before showing the next, so
 * _current is the one piece of shared state that hideCurrent, showCurrent and isShowing act on.
 * Button handlers read the fields, validate them locally, disable the button, call the license
 * object and re-enable the button in both callback branches. Server error codes become toasts
 * through showError, and checkLicense decides which dialog, if any, to open for the saved account.
 */
package com.callaren;

import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import b00li.license.UserLicense2;
import b00li.license.UserLicense2.AccountInfo;
import b00li.license.UserLicense2.IOnAPIResult;
import b00li.license.UserLicense2.IOnHardwarePrint;
import b00li.license.UserLicense2.IOnLogin;
import b00li.license.UserLicense2.ProductInfo;
import b00li.widget.CustomDialog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Holds one context and one license object for its whole life; every dialog is created against
 * that context.
 */
public class CallarenDialogs {
	
	/**
	 * Each dialog field stays null until its getter first builds it, and the built dialog is then
	 * reused for the life of this object.
	 */
	private CustomDialog _dlgLoginMain = null;
	private CustomDialog _dlgLogin = null;
	private CustomDialog _dlgRegister = null;
	private CustomDialog _dlgUserInfo = null;
	private CustomDialog _dlgChangePwd = null;
	/**
	 * Set only by switchDialog; null until the first switch, and not cleared when its dialog is
	 * hidden, so showCurrent can bring the same dialog back.
	 */
	private CustomDialog _current = null;
	private CustomDialog _dlgRenew = null;
	private CustomDialog _dlgMsgDlg = null;
	
	private UserLicense2 _lic = null;
	private Context _ctx = null;
	
	public CallarenDialogs(Context ctx, UserLicense2 lic) {
		_ctx = ctx;
		_lic = lic;
	}

	
	public UserLicense2 getLicense() {
		return _lic;
	}
	
	
	/**
	 * Hides without forgetting the dialog, so _current still points at it afterwards.
	 */
	public void hideCurrent() {
		if (_current != null)
			_current.hide();
	}
	
	public void showCurrent() {
		if (_current != null)
			_current.show();
	}
	
	public CustomDialog getCurrent() {
		return _current;
	}
	
	/**
	 * dlg must be non-null. When it is already current it is only shown again, not hidden first;
	 * otherwise the old dialog is hidden before the new one becomes current.
	 */
	public void switchDialog(CustomDialog dlg) {
		if (_current == dlg) {
			_current.show();
			return;
		}
		hideCurrent();
		_current = dlg;
		dlg.show();
	}

		
	
	public void checkLicense() {
		UserLicense2.AccountInfo info = _lic.getCurrentAccountInfo();
		// No account, or one without customer info, falls back to the older cid kept by the
		// license object; with no such cid the session is dropped and the entry screen opens.
		if (info == null || !info.hasCustomerInfo()) {
			// current cid(account) is not a CustomerInfo
			String cid = _lic.getOldVersionCid();
			if (cid == null) {
				_lic.logout();
				switchDialog(getLoginMain());
				return;
			}
			// The older account is logged in again by cid and the device's hardware print with no
			// password. On success the returned account is saved and no dialog changes; on any
			// error the session is dropped and the entry screen opens.
			_lic.getHardwarePrint(new IOnHardwarePrint() {
				@Override
				public void onHardwarePrint(String token) {
					_lic.loginByCid(cid, null, token, null, new IOnLogin() {
						@Override
						public void onError(String code, String err) {
							_lic.logout();
							switchDialog(getLoginMain());
						}
						@Override
						public void onLogin(AccountInfo info) {
							_lic.saveAccount(info);
						}
					});
				}
			});
			return;
		}
		
		// A token means the session is usable, so no dialog is opened.
		if (info.hasCustomerTokenInfo()) {
			// we get the token, everything is ok
			return;
		}
		ProductInfo product = info.getCurrentProduct();
		// Only a product whose leftTime is exactly 0 leads to renewal. No product, or any other
		// leftTime, logs out: leftTime 0 opens renewal, while leftTime 3600 with no token opens
		// the entry screen.
		if (product == null || product.leftTime != 0){
			// no token (session) found
			_lic.logout();
			switchDialog(getLoginMain());
			return;
		}
		// an expired product
		showRenewal();
	}
	
	
	// main dialog 
	public CustomDialog getLoginMain() {
		// Built once; later calls return the cached dialog unchanged.
		if (_dlgLoginMain != null)
			return _dlgLoginMain;
		
		_dlgLoginMain = new CustomDialog(_ctx, R.layout.login_main_dialog, false);
		_dlgLoginMain.noDIM = true;
		ViewGroup dialogContent = (ViewGroup)_dlgLoginMain.getContentView();
		final Button btnLogin = (Button)dialogContent.findViewById(R.id.buttonLogin);
		btnLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchDialog(getLogin());
			}
		});
		
		final Button btnSignup = (Button)dialogContent.findViewById(R.id.buttonSignup); 
		btnSignup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchDialog(getSignup());
			}
		});

		return _dlgLoginMain;
	}

	
	
	// sign-in dialog
	public CustomDialog getLogin() {
		// An existing sign-in dialog is refilled by _prepareLogin, so each return to it shows the
		// last cid and an empty password.
		if (_dlgLogin != null) {
			_prepareLogin();
			return _dlgLogin;
		}
		
		_dlgLogin = new CustomDialog(_ctx, R.layout.login_dialog, false);
		_dlgLogin.noDIM = true;
		_prepareLogin();
		
		ViewGroup dialogContent = (ViewGroup)_dlgLogin.getContentView();
		final Button btnLogin = (Button)dialogContent.findViewById(R.id.buttonLogin);
		btnLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_handleLogin();
			}
		});
		
		// Backing out of sign-in returns to the entry screen rather than just closing.
		_dlgLogin.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				switchDialog(getLoginMain());
			}
		});
		
		return _dlgLogin;
	}
	
	
	// some helpers
	private void _prepareLogin() {
		// last user name
		ViewGroup dialogContent = (ViewGroup)_dlgLogin.getContentView();
		// Needs _dlgLogin to exist already, which is why getLogin builds the dialog before calling
		// this.
		EditText btnUserName = (EditText) dialogContent.findViewById(R.id.editTextID);
		btnUserName.setText(_lic.getLastCid());
		EditText btnPassword = (EditText) dialogContent.findViewById(R.id.editTextPassword);
		btnPassword.setText("");
	}
	
	
	/**
	 * Accepts exactly "IS" followed by 12 digits, such as "IS123456789012"; other lengths are
	 * rejected before the pattern is compiled. acc must be non-null.
	 */
	static boolean validateOldAccount(String acc) {
		if (acc.length() != 14) {
			return false;
		}
		Pattern p = Pattern.compile("^IS[0-9]{12}$");
		Matcher m = p.matcher(acc);
		return m.matches();
	}
	
	/**
	 * A 13-character id must be four characters from A–F or S followed by nine digits, such as
	 * "ABCS123456789". Any other length is checked against the older format instead, so
	 * "IS123456789012" (14 characters) also passes. Letters are case-sensitive.
	 */
	static boolean validateAccount(String acc) {
		if (acc.length() != 13)
			return validateOldAccount(acc);
		Pattern p = Pattern.compile("^[A-FS]{4}[0-9]{9}$");
		Matcher m = p.matcher(acc);
		return m.matches();
	}

	/**
	 * Exactly nine ASCII digits, such as "123456789"; "12345678" fails on length and "12345678A"
	 * fails the pattern.
	 */
	static boolean validateSN(String acc) {
		if (acc.length() != 9) {
			return false;
		}
		Pattern p = Pattern.compile("^[0-9]{9}$");
		Matcher m = p.matcher(acc);
		return m.matches();
	}

	
	private void _handleLogin() {
		ViewGroup dialogContent = (ViewGroup)_dlgLogin.getContentView();
		// user name
		EditText eCid = (EditText) dialogContent.findViewById(R.id.editTextID);
		// Trimmed and upper-cased before validation, so an id typed in lower case still matches
		// the upper-case pattern.
		final String cid = eCid.getText().toString().trim().toUpperCase(); 
		if (!validateAccount(cid)) {
			showTips(R.string.msg_bad_id_format);
			return;
		}
		// password
		final EditText ePassword = (EditText) dialogContent.findViewById(R.id.editTextPassword);
		final String pwd = ePassword.getText().toString();
		
		final Button btnLogin = (Button)dialogContent.findViewById(R.id.buttonLogin);
		
		// Disabled so another tap cannot start a second login while this one is pending; both
		// callback branches enable it again.
		btnLogin.setEnabled(false);
		
		// The hardware print is fetched first because loginByCid takes it as its third argument.
		_lic.getHardwarePrint(new IOnHardwarePrint() {
			@Override
			public void onHardwarePrint(String hardwarePrint) {
				_lic.loginByCid(cid, pwd, hardwarePrint, null, new IOnLogin() {
					@Override
					public void onError(String err, String msg) {
						btnLogin.setEnabled(true);
						showError(err, msg);
					}
					@Override
					public void onLogin(UserLicense2.AccountInfo info) {
						btnLogin.setEnabled(true);
						onLoginFirstStep(info);
					}
				});
			}
		});
	}
	
	
	private void onLoginFirstStep(AccountInfo info) {
		// A reply that arrives after the sign-in dialog was closed or replaced is dropped, so it
		// neither saves an account nor changes dialogs.
		if (!_dlgLogin.isShowing())
			return;
		if (!info.hasAccountInfo() && !info.hasCustomerInfo())
			return;
		String pid = null;
		if (info.products != null && info.products.length != 0)
			pid = info.products[0].pid;
		
		// Saved before any follow-up. showRenewal below looks up the current account from the
		// license object rather than using info.
		_lic.saveAccount(info);
		
		// Hidden before any follow-up dialog. When the product is enabled and has time left,
		// nothing else is shown and login ends with no dialog open.
		hideCurrent();
		
		ProductInfo validProduct = info.getCurrentProduct();
		// A disabled product shows a message. Otherwise leftTime of 0 or below shows a tip and
		// then renewal; here negative values also lead to renewal, unlike in checkLicense.
		if (validProduct != null) {
			if (!validProduct.enabled)
				showMessage(R.string.msg_service_disabled);
			else if (validProduct.leftTime <= 0) {
				showTips(R.string.msg_service_expired);
				showRenewal();
			}
			return;
		}
		showMessage(R.string.msg_no_product);
	}
	
	
	
	/**
	 * Maps known server codes to localized toasts. Any other code is shown raw together with msg.
	 * code must be non-null, because equals is called on it.
	 */
	private void showError(String code, String msg) {
		if (code.equals("AUTH"))
			Toast.makeText(_ctx, R.string.msg_bad_password, Toast.LENGTH_LONG).show();
		else if (code.equals("NETWORK"))
			Toast.makeText(_ctx, R.string.auth_activate_statu_network_error, Toast.LENGTH_LONG).show();
		else if (code.equals("SERVER"))
			Toast.makeText(_ctx, R.string.msg_server_not_recognized, Toast.LENGTH_LONG).show();
		else if (code.equals("DUP"))
			Toast.makeText(_ctx, R.string.msg_account_exists, Toast.LENGTH_LONG).show();
		else if (code.equals("NOTFOUND"))
			Toast.makeText(_ctx, R.string.msg_account_not_found, Toast.LENGTH_LONG).show();		
		else if (code.equals("BANED"))
			Toast.makeText(_ctx, R.string.msg_baned, Toast.LENGTH_LONG).show();		
		else {
			Toast.makeText(_ctx, "SERVER ERROR\nCODE: " + code + "\nMSG: " + msg, Toast.LENGTH_LONG).show();
		}
	}
	
	
	
	public CustomDialog getSignup() {
		// An existing sign-up dialog is cleared by _prepareSignup, so no serial number or password
		// carries over between visits.
		if (_dlgRegister != null) {
			_prepareSignup();
			return _dlgRegister;
		}
		
		_dlgRegister = new CustomDialog(_ctx, R.layout.register_dialog, false);
		_dlgRegister.noDIM = true;
		_prepareSignup();
		ViewGroup dialogContent = (ViewGroup)_dlgRegister.getContentView();
		
		final Button btnSignup = (Button)dialogContent.findViewById(R.id.buttonSignup);
		btnSignup.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_handleSignup();
			}
		});
		
		// Backing out of sign-up returns to the entry screen.
		_dlgRegister.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				switchDialog(getLoginMain());
			}
		});

		
		return _dlgRegister;
	}
	
	
	// some helpers
	private void _prepareSignup() {
		// Clears the serial number and both password fields; needs _dlgRegister to exist already.
		ViewGroup dialogContent = (ViewGroup)_dlgRegister.getContentView();
		EditText eSn = (EditText) dialogContent.findViewById(R.id.editTextSN);
		eSn.setText("");
		
		EditText btnPassword = (EditText) dialogContent.findViewById(R.id.editTextPassword);
		btnPassword.setText("");
		EditText btnPasswordConfirm = (EditText) dialogContent.findViewById(R.id.editTextPasswordConfirm);
		btnPasswordConfirm.setText("");
	}
	
	
	
	private void onSignupFirstStep(final AccountInfo acInfo) {
		// Dropped when the sign-up dialog is no longer showing, as with sign-in.
		if (!_dlgRegister.isShowing())
			return;
		if (!acInfo.hasAccountInfo() && !acInfo.hasCustomerInfo())
			return;
		// The first product's pid, or null when there are no products, is passed to refreshAccount
		// as the product to refresh.
		String pid = null;
		if (acInfo.products != null && acInfo.products.length != 0)
			pid = acInfo.products[0].pid;
		_lic.refreshAccount(acInfo, null, pid, new IOnLogin() {
			@Override
			public void onError(String code, String msg) {
				showError(code, msg);
			}
			@Override
			public void onLogin(AccountInfo info) {
				// Checked again because the user may have left the dialog while the refresh was
				// pending.
				if (!_dlgRegister.isShowing())
					return;
				// The refreshed data is merged into the registration result and that merged object
				// is saved, not the refresh reply alone.
				acInfo.updateAccountInfo(info);
				_lic.saveAccount(acInfo);
				hideCurrent();
			}
		});
	}
	
	
	// signup.
	private void _handleSignup() {
		ViewGroup dialogContent = (ViewGroup)_dlgRegister.getContentView();
		// serial number
		EditText eSn = (EditText) dialogContent.findViewById(R.id.editTextSN);
		// The serial is trimmed before validation, but the passwords below are taken exactly as
		// typed.
		final String sn = eSn.getText().toString().trim();
		// Checks run in this order: serial format, password not empty, confirmation not empty,
		// then the two match. The first failure shows a toast and stops.
		if (!validateSN(sn)) {
			Toast.makeText(_ctx, R.string.msg_bad_activate_code_format, Toast.LENGTH_LONG).show();
			return;
		}

		EditText ePassword = (EditText) dialogContent.findViewById(R.id.editTextPassword);
		final String password = ePassword.getText().toString();
		if (password.equals("")) {
			Toast.makeText(_ctx, R.string.msg_bad_password, Toast.LENGTH_LONG).show();
			return;
		}
		
		
		EditText ePasswordConfirm = (EditText) dialogContent.findViewById(R.id.editTextPasswordConfirm);
		String passwordConfirm = ePasswordConfirm.getText().toString();
		if (passwordConfirm.equals("")) {
			Toast.makeText(_ctx, R.string.msg_bad_password, Toast.LENGTH_LONG).show();
			return;
		}
		if (!password.equals(passwordConfirm)) {
			Toast.makeText(_ctx, R.string.msg_password_not_match, Toast.LENGTH_LONG).show();
			return;
		}

		final Button btnRegister = (Button)dialogContent.findViewById(R.id.buttonSignup); 

		_ctx.getResources().getString(R.string.app_id);

		btnRegister.setEnabled(false);
		// Registration runs in two server steps: registerByNo here, then refreshAccount in
		// onSignupFirstStep.
		_lic.registerByNo(sn, password, new IOnLogin() {
			@Override
			public void onError(String err, String msg) {
				btnRegister.setEnabled(true);
				showError(err, msg);
			}
			@Override
			public void onLogin(AccountInfo info) {
				btnRegister.setEnabled(true);
				onSignupFirstStep(info);
			}
		});
	}

	// sign-out from app
	private void _handleLogout() {
		// Drops the session and makes the entry screen current.
		_lic.logout();
		switchDialog(getLoginMain());
		return;
	}

	
	public boolean isShowing() {
		// False when no dialog has been switched to yet.
		if (_current == null)
			return false;
		return _current.isShowing();
	}
	
	// session expired
	public void showRenewal() {
		UserLicense2.AccountInfo info = _lic.getCurrentAccountInfo();
		// Renewal needs a logged-in account with customer info; without one the user is told to
		// log in and sent to the entry screen.
		if (info == null || !info.hasCustomerInfo()) {
			Toast.makeText(_ctx, R.string.msg_need_login, Toast.LENGTH_LONG).show();
			_lic.logout();
			switchDialog(getLoginMain());
			return;
		}
		switchDialog(getRenewal());
	}
	
	// renewal
	public CustomDialog getRenewal() {
		// The cached renewal dialog is not reset on reuse, so a serial typed earlier stays in the
		// field.
		if (_dlgRenew != null)
			return _dlgRenew;
		
		_dlgRenew = new CustomDialog(_ctx, R.layout.renew_dialog, false);
		_dlgRenew.noDIM = true;
		ViewGroup dialogContent = (ViewGroup)_dlgRenew.getContentView();
		
		final Button btnRenew = (Button)dialogContent.findViewById(R.id.buttonRenew);
		btnRenew.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_renew();
			}
		});
		
		// Backing out of renewal goes to the user-info dialog rather than to the entry screen.
		_dlgRenew.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				switchDialog(getUserInfo());
			}
		});	

		
		
		return _dlgRenew;
	}

	
	private void showTips(int resId) {
		Toast.makeText(_ctx, resId, Toast.LENGTH_LONG).show();
	}
	
	private void _renew() {
		ViewGroup dialogContent = (ViewGroup)_dlgRenew.getContentView();
		EditText eSn = (EditText) dialogContent.findViewById(R.id.editTextSN);
		final String sn = eSn.getText().toString().trim();
		// The account is checked before the serial format, so a missing login is reported even
		// when the serial is also malformed.
		UserLicense2.AccountInfo info = _lic.getCurrentAccountInfo();
		if (info == null || !info.hasCustomerInfo()) {
			showTips(R.string.msg_need_login);
			return;
		}
		if (!validateSN(sn)) {
			showTips(R.string.msg_bad_activate_code_format);
			return;
		}

		final Button btnRenew = (Button)dialogContent.findViewById(R.id.buttonRenew);
		btnRenew.setEnabled(false);
		// On success the returned account is saved, then user info opens; getUserInfo refreshes
		// its fields, so the new expiry is shown.
		_lic.chargeCid(sn, new IOnLogin() {
			@Override
			public void onError(String err, String msg) {
				showError(err, msg);
				btnRenew.setEnabled(true);
			}
			@Override
			public void onLogin(AccountInfo info) {
				_lic.saveAccount(info);
				btnRenew.setEnabled(true);
				switchDialog(getUserInfo());
			}
		});	
	}
	
	
	// user info
	public CustomDialog getUserInfo() {
		// An existing user-info dialog is refreshed from the current account each time it is
		// fetched.
		if (_dlgUserInfo != null) {
			_updateUserInfo();
			return _dlgUserInfo;
		}
		
		_dlgUserInfo = new CustomDialog(_ctx, R.layout.user_info_dialog, false);
		_dlgUserInfo.noDIM = true;
		ViewGroup dialogContent = (ViewGroup)_dlgUserInfo.getContentView();
		_updateUserInfo();
		
		Button btnServer = (Button)dialogContent.findViewById(R.id.buttonRenew);
		btnServer.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchDialog(getRenewal());
			}
		});
		
		Button btnChangePwd = (Button)dialogContent.findViewById(R.id.buttonChangePassword);
		btnChangePwd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				switchDialog(getChangePwd());
			}
		});
		
		Button btnLogout = (Button)dialogContent.findViewById(R.id.buttonLogout);
		btnLogout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// _handleLogout already makes the entry screen current, so the following switch
				// only shows it again.
				_handleLogout();
				switchDialog(getLoginMain());
			}
		});
		
		return _dlgUserInfo;
	}
	
	
	
	
	private void _updateUserInfo() {
		ViewGroup dialogContent = (ViewGroup)_dlgUserInfo.getContentView();

		AccountInfo userInfo = _lic.getCurrentAccountInfo();
		// Each field shows "N/A" unless the account, its product or the package lookup supplies a
		// value.
		String cid = "N/A";
		String signupDate = "N/A";
		String expireDate = "N/A";
		String leftDays = "N/A";
		// The cid is shown only for accounts that have customer info.
		if (userInfo != null && userInfo.hasCustomerInfo())
			cid = userInfo.cid;
		ProductInfo p = null;
		// The do-while(false) lets each break skip the date formatting when there is no account or
		// no current product.
		do {
			if (userInfo == null)
				break;
			p = userInfo.getCurrentProduct();
			if (p == null)
				break;
			// product times are in seconds
			SimpleDateFormat formatter = new SimpleDateFormat ("yyyy/MM/dd");
			Date date = new Date();
			// Seconds are turned into milliseconds, and the 1000L factor makes the multiplication
			// run in long.
			date.setTime(p.createTime * 1000L);
			signupDate = formatter.format(date);
			date.setTime(p.expireTime * 1000L); 
			expireDate = formatter.format(date);
			// Whole days by integer division, truncated: 200000 seconds gives "2".
			leftDays = "" + (p.leftTime / 86400L);
		}while(false);
		
		String version = "N/A";
		// Any failure while reading package info leaves the version as "N/A" instead of breaking
		// the dialog.
		try {
			PackageManager pm = _ctx.getPackageManager();
			PackageInfo pi = pm.getPackageInfo(_ctx.getApplicationInfo().packageName, PackageManager.GET_SIGNATURES);
			version = "" + pi.versionCode;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		TextView tv = (TextView)dialogContent.findViewById(R.id.textID);
		tv.setText(cid);
		tv = (TextView)dialogContent.findViewById(R.id.textSignupDate);
		tv.setText(signupDate);
		tv = (TextView)dialogContent.findViewById(R.id.textExpireDate);
		tv.setText(expireDate);
		tv = (TextView)dialogContent.findViewById(R.id.textLeftDay);
		tv.setText(leftDays);
		tv = (TextView)dialogContent.findViewById(R.id.textVersion);
		tv.setText(version);
	}
	
	public void showUserInfo() {
		UserLicense2.AccountInfo ui = _lic.getCurrentAccountInfo();
		// Needs a token, which is stricter than showRenewal, which accepts customer info alone.
		if (ui == null || !ui.hasCustomerTokenInfo()){
			switchDialog(getLoginMain());
			return;
		}
		switchDialog(getUserInfo());
	}
	
	// change password dialog
	public CustomDialog getChangePwd() {
		// An existing change-password dialog is reset, so old entries never carry over.
		if (_dlgChangePwd != null) {
			_resetChangePwd();
			return _dlgChangePwd;
		}
		
		_dlgChangePwd = new CustomDialog(_ctx, R.layout.change_password_dialog, false);
		_dlgChangePwd.noDIM = true;
		ViewGroup dialogContent = (ViewGroup)_dlgChangePwd.getContentView();

		final Button btnChangePwd = (Button)dialogContent.findViewById(R.id.buttonChangePassword);
		btnChangePwd.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				_handleChangePwd();
			}
		});
		_resetChangePwd();
		
		return _dlgChangePwd;
	}
	
	private void _resetChangePwd() {
		ViewGroup dialogContent = (ViewGroup)_dlgChangePwd.getContentView();
		EditText eUserName = (EditText) dialogContent.findViewById(R.id.editTextID);
		// The id field is prefilled with the last cid used and all three password fields are
		// emptied.
		eUserName.setText(_lic.getLastCid());
		EditText eOldPassword = (EditText) dialogContent.findViewById(R.id.editTextOldPassword);
		eOldPassword.setText("");
		EditText eNewPassword = (EditText) dialogContent.findViewById(R.id.editTextNewPassword);
		eNewPassword.setText("");
		EditText eNewPasswordConfirm = (EditText) dialogContent.findViewById(R.id.editTextNewPasswordConfirm);
		eNewPasswordConfirm.setText("");
	}
	

	private void _handleChangePwd() {
		ViewGroup dialogContent = (ViewGroup)_dlgChangePwd.getContentView();
		EditText eUserName = (EditText) dialogContent.findViewById(R.id.editTextID);
		// The cid is sent as typed, with no trim, upper-casing or format check, unlike sign-in;
		// the old password is checked only by the server.
		final String cid = eUserName.getText().toString();
		EditText eOldPassword = (EditText) dialogContent.findViewById(R.id.editTextOldPassword);
		final String oldPassword = eOldPassword.getText().toString();
		EditText eNewPassword = (EditText) dialogContent.findViewById(R.id.editTextNewPassword);
		final String newPassword = eNewPassword.getText().toString();
		EditText eNewPasswordConfirm = (EditText) dialogContent.findViewById(R.id.editTextNewPasswordConfirm);
		String newPasswordConfirm = eNewPasswordConfirm.getText().toString();
		
		// An empty new password or a confirmation that differs shows a tip and moves focus to the
		// field at fault.
		if (newPassword.length() == 0) {
			showTips(R.string.msg_password_bad);
			dialogContent.findViewById(R.id.editTextNewPassword).requestFocus();
			return;
		}
		if (!newPassword.equals(newPasswordConfirm)) {
			showTips(R.string.msg_password_not_match);
			dialogContent.findViewById(R.id.editTextNewPasswordConfirm).requestFocus();
			return;
		}
		
		final Button btnChangePwd = (Button)dialogContent.findViewById(R.id.buttonChangePassword);
		btnChangePwd.setEnabled(false);
		_lic.changePasswordForCid(cid, oldPassword, newPassword, new IOnAPIResult() {
			@Override
			public void onError(final String err, final String msg) {
				btnChangePwd.setEnabled(true);
				showError(err, msg);
			}
			@Override
			public void onSuccess(JSONObject jobj) {
				btnChangePwd.setEnabled(true);
				try {
					// The success reply is parsed into an account and saved. If parsing throws,
					// the error is only printed and the dialog is still hidden.
					_lic.saveAccount(UserLicense2.AccountInfo.fromJSON(jobj, true));
				} catch (Exception e) {
					e.printStackTrace();
				}
				hideCurrent();
			}
		});
	}
	
	
	// message dialog
	public void showMessage(int resId) {
		// The text is set before switching. The message dialog then becomes current, so OK or
		// cancel hides it and the dialog shown before stays hidden.
		CustomDialog dlg = getMsgDialog();
		ViewGroup dialogContent = (ViewGroup)dlg.getContentView();
		TextView textView = (TextView)dialogContent.findViewById(R.id.dialog_msg_text);
		textView.setText(resId);
		switchDialog(dlg);
	}

	public void showMessage(String msg) {
		CustomDialog dlg = getMsgDialog();
		ViewGroup dialogContent = (ViewGroup)dlg.getContentView();
		TextView textView = (TextView)dialogContent.findViewById(R.id.dialog_msg_text);
		textView.setText(msg);
		switchDialog(dlg);
	}
	
	public CustomDialog getMsgDialog() {
		// One shared message dialog, so a second message replaces the text of the first.
		if (_dlgMsgDlg != null) {
			return _dlgMsgDlg;
		}
		
		_dlgMsgDlg = new CustomDialog(_ctx, R.layout.msg_dialog, false);
		_dlgMsgDlg.noDIM = true;
		ViewGroup dialogContent = (ViewGroup)_dlgMsgDlg.getContentView();

		final Button btnOK = (Button)dialogContent.findViewById(R.id.buttonOK);
		btnOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				hideCurrent();
			}
		});

		// Cancelling behaves like OK: the message is hidden and no other dialog is opened.
		_dlgMsgDlg.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				hideCurrent();
			}
		});	

		
		return _dlgMsgDlg;
	}	
	
	

	public void disposeAll() {
	}
	
	
}
