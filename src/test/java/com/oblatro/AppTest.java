package com.oblatro;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ViewAnimator;

import com.oblatro.stubs.AndroidHost;
import com.oblatro.stubs.MusicService;
import com.oblatro.views.LoginView;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;

/**
 * Runs the app as a user would: OblatroActivity with its player service, against the music
 * service stand-in on the demo library (or a library that a test writes).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
	protected final AndroidHost host = new AndroidHost();
	protected MusicService server;
	protected OblatroActivity activity;

	@Before
	public void startServer() throws Exception {
		server = AndroidHost.startServer(library());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected File library() throws Exception {
		return AndroidHost.DEMO_LIBRARY;
	}

	protected OblatroActivity start() {
		activity = host.startApp();
		settle(() -> currentView() != null);
		return activity;
	}

	protected View currentView() {
		return ((ViewAnimator) activity.findViewById(R.id.mainViewAnimator)).getCurrentView();
	}

	protected void settle(java.util.function.BooleanSupplier condition) {
		assertTrue("the app did not settle", AndroidHost.settle(condition));
	}
}
