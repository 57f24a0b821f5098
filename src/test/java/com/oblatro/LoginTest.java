/*
 * Drives the login screen through three outcomes. Correct credentials lead to the library, with
 * its artist list and a pager of server messages. A rejected password leaves the login screen
 * under an error alert. An empty field is refused with a toast.
 */
package com.oblatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import com.oblatro.views.LoginView;
import com.oblatro.views.MyLibraryView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class LoginTest extends AppTest {

	@Test
	public void rightCredentialsShowTheLibraryItsArtistsAndTheMessages() {
		start();
		logIn("demo@example.com", "demo123");
		// The assertions below read the message dialog, so the test waits for it before checking
		// the screen.
		settle(() -> ShadowDialog.getLatestDialog() instanceof DialogUserMessage);
		assertTrue(currentView() instanceof MyLibraryView);
		ListView artists = (ListView) activity.findViewById(R.id.layout_artists_view).findViewById(R.id.list_view);
		settle(() -> artists.getCount() == 3);
		assertEquals("The Harbour Lights", ((NavigationItem) artists.getItemAtPosition(0)).getTitle());

		DialogUserMessage messages = (DialogUserMessage) ShadowDialog.getLatestDialog();
		TextView message = (TextView) messages.findViewById(R.id.dialog_usrmsg_message);
		TextView count = (TextView) messages.findViewById(R.id.dialog_usrmsg_count);
		assertEquals("Welcome to Oblatro!", message.getText().toString());
		// With two messages the pager starts on the first, so previous is disabled; one step of
		// next reaches the last, which disables next and enables previous.
		assertEquals("1 of 2", count.getText().toString());
		assertFalse(messages.findViewById(R.id.dialog_button_prev).isEnabled());
		messages.findViewById(R.id.dialog_button_next).performClick();
		assertEquals("2 of 2", count.getText().toString());
		assertFalse(messages.findViewById(R.id.dialog_button_next).isEnabled());
		assertTrue(messages.findViewById(R.id.dialog_button_prev).isEnabled());
	}

	@Test
	public void wrongCredentialsShowTheLoginError() {
		start();
		logIn("demo@example.com", "wrong");
		settle(() -> "Login failed".equals(alertTitle()));
		assertTrue(currentView() instanceof LoginView);
	}

	@Test
	public void anEmptyFieldGivesItsToast() {
		start();
		logIn("", "demo123");
		// The toasts are read without settle, so each empty-field check must answer at once on
		// submit.
		assertEquals("Please enter your email", toastText());
		logIn("demo@example.com", "");
		assertEquals("Please enter your password", toastText());
	}
}
