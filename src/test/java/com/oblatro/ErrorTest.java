/*
 * Shows how the app reports failures to the user. The tests cover no network for a play, an add or
 * a tab load, a server that is down, a second login elsewhere, a track the server will not serve,
 * and a request that fails for another reason. Each test waits for the expected alert title and
 * message, and for some, checks what a dialog button does next.
 */
package com.oblatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.net.NetworkInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.oblatro.stubs.AndroidHost;
import com.oblatro.views.MyLibraryView;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class ErrorTest extends AppTest {

	/** The demo library with Late Train unavailable and an empty playlist. */
	@Override
	protected File library() throws Exception {
		// The (?s) flag lets the dot match newlines, so everything up to Message goes, including
		// the opening element and user that writeLibrary writes again. Late Train is marked
		// unavailable, and an empty playlist p3 is put before p2, so Empty becomes row 1 of the
		// playlists.
		return writeLibrary(Files.readString(AndroidHost.DEMO_LIBRARY.toPath())
				.replaceAll("(?s).*<Message>", "<Message>").replace("</Library>", "")
				.replace("Title=\"Late Train\"", "Title=\"Late Train\" Available=\"false\"")
				.replace("<Playlist Id=\"p2\"", "<Playlist Id=\"p3\" Title=\"Empty\" Tracks=\"\"/><Playlist Id=\"p2\""));
	}

	private static String alertMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	private void disconnect() {
		setNetwork(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
	}

	/**
	 * The Night Crossing add fails offline. The later Play of Open Sea must give a playlist of
	 * exactly its three tracks, so the failed add left nothing behind.
	 */
	@Test
	public void anAddMadeOfflineGivesWayToAPlayOnceOnline() {
		ListView albums = albumsOf(0, "Open Sea", "Night Crossing");
		disconnect();
		contextMenu(albums, 1, "Add to playlist");
		settle(() -> "Error".equals(alertTitle()) && "No network connection".equals(alertMessage()));
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		setNetwork(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
		contextMenu(albums, 0, "Play");
		settle(() -> playing("Morning Light") && host.service.getPlaylistSize() == 3);
	}

	@Test
	public void aLoadOrAnAddThatCannotReachTheServerShowsTheConnectionError() throws Exception {
		// The server is stopped after the albums of Nullpoint load, so opening Signals fails. The
		// progress view must then be hidden again.
		ListView artists = albumsOf(2, "Signals", "Static");
		server.stop();
		shadowOf(artists).performItemClick(0);
		View progress = ((View) artists.getParent()).findViewById(R.id.progress_view);
		settle(() -> "Error".equals(alertTitle()) && "No network connection".equals(alertMessage())
				&& progress.getVisibility() != View.VISIBLE);
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		contextMenu(artists, 1, "Add to playlist");
		settle(() -> "Error".equals(alertTitle()) && "No network connection".equals(alertMessage()));
		// A server is started again before the test ends, for the shared teardown to stop.
		server = AndroidHost.startServer(library());
	}

	@Test
	public void noConnectionShowsTheConnectionErrorOnPlayAndOnATab() {
		logInToLibrary();
		ListView tracks = openAlbum(0, 0);
		disconnect();
		// Playing the first track of Open Sea while offline shows the connection error and leaves
		// the player stopped.
		shadowOf(tracks).performItemClick(0);
		settle(() -> "Error".equals(alertTitle()) && "No network connection".equals(alertMessage()));
		assertFalse(host.service.isPlaying());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		pressBack();
		settle(() -> currentView() instanceof MyLibraryView);
		pressBack();
		// The second back, taken from the library screen, leads to a tab load that needs the
		// network, so the same error shows.
		settle(() -> "Error".equals(alertTitle()) && "No network connection".equals(alertMessage()));
	}

	@Test
	public void aConflictShowsItsDialogWhoseLoginPlaysAgain() throws Exception {
		logInToLibrary();
		// Logs the same account in from a second HTTP client, outside the app, so the app's
		// session is in conflict.
		HttpURLConnection elsewhere = (HttpURLConnection) new URL("http://music-service.example:" + AndroidHost.PORT + "/Login").openConnection();
		elsewhere.setDoOutput(true);
		elsewhere.getOutputStream().write("loginname=demo%40example.com&password=demo123".getBytes());
		assertEquals(200, elsewhere.getResponseCode());

		ListView tracks = openAlbum(0, 1);
		shadowOf(tracks).performItemClick(0);
		settle(() -> "Account in use".equals(alertTitle()));
		assertFalse(host.service.isPlaying());
		// The positive button logs in again and replays the track that was refused, Low Tide, the
		// first track of Night Crossing.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(() -> playing("Low Tide"));
	}

	@Test
	public void aTrackTheServerCannotServeShowsTheTrackErrorWhosePlayNextPlaysTheNext() {
		// Row 1 of Mira Sol's albums is Late Trains. Its first track, Late Train, is unavailable,
		// so the track error shows, and its positive button moves on to Platform Nine.
		contextMenu(albumsOf(1, "Quiet Rooms", "Late Trains"), 1, "Play");
		settle(() -> "Error".equals(alertTitle()) && "Late Train is not available".equals(alertMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle(() -> playing("Platform Nine"));
	}

	@Test
	public void anUnknownErrorShowsTheInternalError() {
		logInToLibrary();
		((ViewGroup) currentView().findViewById(R.id.tabs)).getChildAt(3).performClick();
		settleRows(tabList(R.id.layout_playlists_view), "Road Trip", "Empty", "Late Night");
		// Shuffling the empty playlist ends in an error of no known kind, which the app reports
		// with the generic internal error message.
		contextMenu(tabList(R.id.layout_playlists_view), 1, "Shuffle");
		settle(() -> "Error".equals(alertTitle()) && "An internal error occurred".equals(alertMessage()));
	}
}
