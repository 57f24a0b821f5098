/*
 * Start-up tests built on AppTest: a plain start shows the login view, and a user name and
 * password saved in the LoginPrefs preferences beforehand lead to the library view instead.
 */
package com.oblatro;

import static org.junit.Assert.assertTrue;

import com.oblatro.views.LoginView;
import com.oblatro.views.MyLibraryView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTest {

	@Test
	public void startShowsTheLoginScreen() {
		start();
		assertTrue(currentView() instanceof LoginView);
	}

	@Test
	public void savedCredentialsLogInByThemselves() {
		// commit writes the preferences at once, so the values are stored before start is called.
		RuntimeEnvironment.getApplication().getSharedPreferences("LoginPrefs", 0).edit()
				.putString("username", "demo@example.com").putString("password", "demo123").commit();
		start();
		settle(() -> currentView() instanceof MyLibraryView);
	}
}
