package com.callaren;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import welbetor.P2PSService;

/**
 * The host's part under Robolectric, which does not create a service on bindService: builds
 * P2PSService and registers its binder for the intents that the app binds with.
 */
public class Host {

	public static P2PSService bindService() {
		Application app = RuntimeEnvironment.getApplication();
		// A real unbind does not call onServiceDisconnected, so this keeps the test from calling
		// it either.
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		// create() runs onCreate, as the system does before binding.
		P2PSService svc = Robolectric.buildService(P2PSService.class).create().get();
		Intent intent = new Intent(app, P2PSService.class);
		// Only intents equal to this one get the binder; P2PSMgr binds with the same component.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, P2PSService.class), svc.onBind(intent));
		return svc;
	}
}
