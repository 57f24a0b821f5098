/*
 * Tests the shuffle player, where the server rather than the local playlist picks each track.
 * settleShuffled also checks that the artist, album and genre labels match the service's current
 * track. The tests chain it to walk through next and previous, an expired session, a track's end,
 * pause and resume, and a shuffle the server refuses.
 */
package com.oblatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;

import com.oblatro.player.TrackStatus;
import com.oblatro.views.MyLibraryView;
import com.oblatro.views.PlayerView;
import com.oblatro.views.ShufflePlayerView;

import org.junit.Test;

public class ShuffleTest extends AppTest {

	private TrackItem current() {
		return host.service.getCurrentPlayingTrack();
	}

	/** Waits for the shuffle screen to play a track other than the given one and show it. */
	private TrackItem settleShuffled(String status, TrackItem notThis) {
		// A null notThis accepts any track; otherwise the two tracks are compared by ID, not by
		// title.
		settle(() -> currentView() instanceof ShufflePlayerView && host.service.isPlaying() && current() != null
				&& (notThis == null || !notThis.getId().equals(current().getId()))
				&& current().getTitle().equals(text(R.id.txtTitle)) && status.equals(text(R.id.txtStatus)));
		assertEquals("Artist: " + current().getArtist(), text(R.id.txtArtist));
		assertEquals("Album: " + current().getAlbum(), text(R.id.txtAlbum));
		assertEquals("Genre: " + current().getGenre(), text(R.id.txtGenre));
		return current();
	}

	@Test
	public void shuffleLibraryPlaysWhatTheServerPicks() {
		logInToLibrary();
		shadowOf(activity).clickMenuItem(R.id.shuffle_library);
		TrackItem first = settleShuffled("Shuffling all library", null);
		assertTrue((Boolean) currentView().findViewById(R.id.btnPlay).getTag());

		currentView().findViewById(R.id.btnNext).performClick();
		TrackItem second = settleShuffled("Shuffling all library", first);
		currentView().findViewById(R.id.btnPrev).performClick();
		// Previous returns to the first pick by ID, so the shuffle keeps a history.
		assertEquals(first.getId(), settleShuffled("Shuffling all library", second).getId());
	}

	@Test
	public void nextAfterTheSessionExpiredPlaysTheNextTrack() {
		logInToLibrary();
		shadowOf(activity).clickMenuItem(R.id.shuffle_library);
		TrackItem first = settleShuffled("Shuffling all library", null);
		currentView().findViewById(R.id.btnNext).performClick();
		TrackItem second = settleShuffled("Shuffling all library", first);
		currentView().findViewById(R.id.btnPrev).performClick();
		settleShuffled("Shuffling all library", second);

		// After the sessions expire, next after a previous must still give the second pick, so the
		// history outlives the expired session.
		server.expireSessions();
		currentView().findViewById(R.id.btnNext).performClick();
		assertEquals(second.getId(), settleShuffled("Shuffling all library", first).getId());
	}

	@Test
	public void anItemsShuffleGoesOnToTheNextAtTheEndOfATrack() {
		logInToLibrary();
		contextMenu(tabList(R.id.layout_artists_view), 1, "Shuffle");
		TrackItem first = settleShuffled("Shuffling Mira Sol", null);
		assertEquals("Mira Sol", first.getArtist());
		// Duration is in seconds, so a 60-second track gives 61000 ms, one second past its end.
		playFor(first.getDuration() * 1000 + 1000);
		assertEquals("Mira Sol", settleShuffled("Shuffling Mira Sol", first).getArtist());
	}

	@Test
	public void pauseNowPlayingAndATrackRowThatEndsTheShuffle() {
		logInToLibrary();
		contextMenu(tabList(R.id.layout_artists_view), 2, "Shuffle");
		settleShuffled("Shuffling Nullpoint", null);
		View play = currentView().findViewById(R.id.btnPlay);
		play.performClick();
		settle(() -> host.service.getPlayingState() == TrackStatus.PAUSED && !(Boolean) play.getTag());
		play.performClick();
		settle(() -> host.service.isPlaying() && (Boolean) play.getTag());

		pressBack();
		settle(() -> currentView() instanceof MyLibraryView);
		// While an item shuffle runs, the player menu item reopens the shuffle screen rather than
		// the playlist player.
		shadowOf(activity).clickMenuItem(R.id.player_menu_item);
		settleShuffled("Shuffling Nullpoint", null);

		pressBack();
		ListView tracks = openAlbum(0, 0);
		shadowOf(tracks).performItemClick(1);
		// Playing a track row ends the shuffle: the regular player shows and server shuffle is
		// off.
		settle(() -> currentView() instanceof PlayerView && playing("Salt Wind"));
		assertFalse(host.service.isServerShuffleModeOn());
	}

	@Test
	public void aShuffleTheServerRefusesShowsItsError() {
		logInToLibrary();
		// An ID the server does not know leaves server shuffle off and brings up an error alert.
		activity.startShuffleOnServer("no-such-item", "Nothing");
		settle(() -> "Error".equals(alertTitle()));
		assertEquals("The shuffle could not be started",
				shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(host.service.isServerShuffleModeOn());
	}
}
