/*
 * Tests the sign-up form. The terms dialog must be accepted to reach it. A valid form saves the
 * credentials to shared preferences and logs in, and an email already in use gives an error alert.
 * Each local check on the fields gives its own toast while the form stays open.
 */
package com.oblatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import com.oblatro.views.MyLibraryView;
import com.oblatro.views.SignUpView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class SignUpTest extends AppTest {

	private View openSignUp() {
		start();
		currentView().findViewById(R.id.sign_up).performClick();
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Terms of use", alertTitle());
		// Accepting the terms with the positive button opens the form.
		terms.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(() -> currentView() instanceof SignUpView);
		return currentView();
	}

	private static void fill(View form, String email, String reEmail, String password, String rePassword) {
		((EditText) form.findViewById(R.id.email)).setText(email);
		((EditText) form.findViewById(R.id.re_email)).setText(reEmail);
		((EditText) form.findViewById(R.id.password)).setText(password);
		((EditText) form.findViewById(R.id.re_password)).setText(rePassword);
		form.findViewById(R.id.sign_up_done).performClick();
	}

	@Test
	public void signingUpSavesTheCredentialsAndLogsIn() {
		View form = openSignUp();
		// The confirming email differs from the first only in letter case and is still accepted;
		// the first field is what gets saved.
		fill(form, "new@example.com", "NEW@example.com", "secret_1", "secret_1");
		settle(() -> currentView() instanceof MyLibraryView);
		assertEquals("new@example.com", activity.getSharedPreferences("LoginPrefs", 0).getString("username", null));
		assertEquals("secret_1", activity.getSharedPreferences("LoginPrefs", 0).getString("password", null));
	}

	@Test
	public void aTakenEmailShowsTheSignUpError() {
		View form = openSignUp();
		fill(form, "demo@example.com", "demo@example.com", "secret1", "secret1");
		settle(() -> "Sign up failed".equals(alertTitle()));
		assertTrue(currentView() instanceof SignUpView);
	}

	@Test
	public void eachLocalCheckGivesItsToast() {
		View form = openSignUp();
		// Each fill breaks one rule and keeps the others valid, so every toast is tied to a single
		// check.
		fill(form, "no-at-sign", "no-at-sign", "secret1", "secret1");
		assertEquals("Please enter a valid email", toastText());
		fill(form, "a@example.com", "b@example.com", "secret1", "secret1");
		assertEquals("The emails do not match", toastText());
		// A five-letter password falls below the six-character minimum.
		fill(form, "a@example.com", "a@example.com", "short", "short");
		assertEquals("The password must have 6 to 40 characters", toastText());
		// A space is not among the allowed letters, digits and ' _ -.
		fill(form, "a@example.com", "a@example.com", "sec ret1", "sec ret1");
		assertEquals("The password may hold only letters, digits and ' _ -", toastText());
		fill(form, "a@example.com", "a@example.com", "secret1", "secret2");
		assertEquals("The passwords do not match", toastText());
		assertTrue(currentView() instanceof SignUpView);
	}
}
