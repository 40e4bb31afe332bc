/*
 * Drives the login, sign-up, renewal, change-password and user-info dialogs by typing into their
 * fields and clicking their buttons, with the activity started through an AnsweringServer. Input
 * in the wrong format gets a toast and sends no request, which count() confirms. Well-formed input
 * sends one request, which last() returns as JSON, and the server refuses it. After each refusal,
 * assertRefused checks that the toast shows, the dialog stays open and the saved account is
 * unchanged. shown() tells the dialogs apart by a view id that only the expected one contains.
 */
package com.callaren;

import static com.callaren.AnsweringServer.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// The account dialogs of CallarenDialogs, typed into and clicked through the activity.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-television-mdpi")
public class DialogsTest {
	/**
	 * A new server for each test, closed after it.
	 */
	private final AnsweringServer _s = new AnsweringServer();

	@After
	public void end() {
		_s.close();
	}

	/**
	 * Takes the most recent dialog and requires that it is showing and holds viewId.
	 */
	private static Dialog shown(int viewId) {
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		assertNotNull(d.findViewById(viewId));
		return d;
	}

	// the first dialog: log in or sign up
	private static void assertLoginChoice() {
		assertNotNull(shown(R.id.buttonSignup).findViewById(R.id.buttonLogin));
	}

	private static void type(Dialog d, int id, String text) {
		((EditText) d.findViewById(id)).setText(text);
	}

	private static void click(Dialog d, int id) throws InterruptedException {
		d.findViewById(id).performClick();
		// settle() follows every click, so the checks after it on toasts, requests and the saved
		// account run only once it returns.
		settle();
	}

	private static void assertToast(CallarenActivity a, int resId) {
		assertEquals(a.getString(resId), ShadowToast.getTextOfLatestToast());
	}

	private static String text(Dialog d, int id) {
		return ((TextView) d.findViewById(id)).getText().toString();
	}

	// the server's refusal: its toast, the dialog stays, the saved account (null: none) is as it was
	private static void assertRefused(CallarenActivity a, Dialog d, String saved) {
		assertToast(a, R.string.msg_bad_password);
		assertTrue(d.isShowing());
		assertEquals(saved, savedAccount());
	}

	@Test
	public void logInRefused() throws Exception {
		_s.start();
		CallarenActivity a = _s.startActivity();
		click(shown(R.id.buttonSignup), R.id.buttonLogin);
		Dialog d = shown(R.id.editTextID);
		// This ID is refused locally, so no login request is counted.
		type(d, R.id.editTextID, "ABCS12345678");
		click(d, R.id.buttonLogin);
		assertToast(a, R.string.msg_bad_id_format);
		assertEquals(0, _s.count("login"));

		// With a leading space and lower-case letters this ID passes the format check, and the
		// request's cid must equal CID.
		type(d, R.id.editTextID, " abcs123456789");
		type(d, R.id.editTextPassword, "pw");
		click(d, R.id.buttonLogin);
		JSONObject req = _s.last("login");
		assertEquals(CID, req.getString("cid"));
		assertEquals("pw", req.getString("password"));
		assertRefused(a, d, null);
		// The login button is enabled again after the refusal, so the user can retry.
		assertTrue(d.findViewById(R.id.buttonLogin).isEnabled());
	}

	@Test
	public void signUpRefused() throws Exception {
		_s.start();
		CallarenActivity a = _s.startActivity();
		click(shown(R.id.buttonLogin), R.id.buttonSignup);
		Dialog d = shown(R.id.editTextSN);
		// Eight digits fail the code-format check, and nine pass it.
		type(d, R.id.editTextSN, "12345678");
		click(d, R.id.buttonSignup);
		assertToast(a, R.string.msg_bad_activate_code_format);
		type(d, R.id.editTextSN, "123456789");
		click(d, R.id.buttonSignup);
		// With a valid code but no password, the password toast comes next. Then mismatched
		// confirmations are caught before any register request is sent.
		assertToast(a, R.string.msg_bad_password);
		type(d, R.id.editTextPassword, "pw");
		type(d, R.id.editTextPasswordConfirm, "pv");
		click(d, R.id.buttonSignup);
		assertToast(a, R.string.msg_password_not_match);
		assertEquals(0, _s.count("register"));

		type(d, R.id.editTextPasswordConfirm, "pw");
		click(d, R.id.buttonSignup);
		JSONObject req = _s.last("register");
		assertEquals("123456789", req.getString("sn"));
		assertEquals("pw", req.getString("password"));
		assertRefused(a, d, null);
	}

	@Test
	public void expiredShowsRenewalWhichIsRefused() throws Exception {
		// Saving an account whose second argument is 0 before startup makes the renewal dialog the
		// first one shown.
		saved(account(null, 0));
		_s.start();
		CallarenActivity a = _s.startActivity();
		Dialog d = shown(R.id.buttonRenew);
		type(d, R.id.editTextSN, "12345");
		click(d, R.id.buttonRenew);
		assertToast(a, R.string.msg_bad_activate_code_format);
		assertEquals(0, _s.count("charge"));
		type(d, R.id.editTextSN, "123456789");
		click(d, R.id.buttonRenew);
		assertEquals("123456789", _s.last("charge").getString("sn"));
		assertRefused(a, d, account(null, 0));

		// renewal without login
		license().logout();
		a.showReletDlg();
		// idle() runs whatever showReletDlg queued on the main looper, so the toast and dialog
		// exist before they are checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertToast(a, R.string.msg_need_login);
		assertLoginChoice();
	}

	@Test
	public void changePasswordRefused() throws Exception {
		saved(account("t", 200000));
		_s.start();
		CallarenActivity a = _s.startActivity();
		a.showUserInfo();
		shadowOf(Looper.getMainLooper()).idle();
		// The change-password dialog is reached from the user-info dialog, which is the one
		// holding the logout button.
		click(shown(R.id.buttonLogout), R.id.buttonChangePassword);
		Dialog d = shown(R.id.editTextOldPassword);
		assertEquals(CID, text(d, R.id.editTextID));
		// Clicking with every field empty gives the bad-password toast.
		click(d, R.id.buttonChangePassword);
		assertToast(a, R.string.msg_password_bad);
		type(d, R.id.editTextOldPassword, "old");
		type(d, R.id.editTextNewPassword, "new");
		type(d, R.id.editTextNewPasswordConfirm, "neu");
		click(d, R.id.buttonChangePassword);
		assertToast(a, R.string.msg_password_not_match);
		assertEquals(0, _s.count("change_password"));

		type(d, R.id.editTextNewPasswordConfirm, "new");
		click(d, R.id.buttonChangePassword);
		JSONObject req = _s.last("change_password");
		assertEquals("old", req.getString("password"));
		assertEquals("new", req.getString("new_password"));
		assertRefused(a, d, account("t", 200000));
	}

	@Test
	public void userInfoOfSavedAccountThenLogOut() throws Exception {
		saved(account("t", 3 * 86400 - 1));
		// The server is never started here. With a saved account, startup opens no dialog.
		CallarenActivity a = _s.startActivity();
		assertNull(ShadowDialog.getLatestDialog());	// a session: no dialog
		a.showUserInfo();
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = shown(R.id.textID);
		SimpleDateFormat f = new SimpleDateFormat("yyyy/MM/dd");
		assertEquals(CID, text(d, R.id.textID));
		// CREATED and EXPIRES are multiplied by 1000 because Date takes milliseconds.
		assertEquals(f.format(new Date(CREATED * 1000)), text(d, R.id.textSignupDate));
		assertEquals(f.format(new Date(EXPIRES * 1000)), text(d, R.id.textExpireDate));
		// For an account value of 3 * 86400 - 1, the left-day field reads 2.
		assertEquals("2", text(d, R.id.textLeftDay));

		click(d, R.id.buttonLogout);
		assertLoginChoice();
		assertNull(savedAccount());
	}
}
