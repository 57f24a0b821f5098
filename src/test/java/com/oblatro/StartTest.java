package com.oblatro;

import static org.junit.Assert.assertTrue;

import com.oblatro.views.LoginView;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void startShowsTheLoginScreen() {
		start();
		assertTrue(currentView() instanceof LoginView);
	}
}
