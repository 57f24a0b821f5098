/*
 * Plays tracks through the library and the player screen and checks what the service and the
 * screen show. It covers track-row clicks and the context-menu Play, Add and Remove actions. It
 * also covers the play, next, previous, repeat and shuffle buttons, the playing-row indicator, the
 * end of each track, and a login renewed after a server restart. Most tests start from
 * playOpenSea, which leaves a three-track playlist playing its first track.
 */
package com.oblatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;

import com.oblatro.player.TrackStatus;
import com.oblatro.views.MyLibraryView;
import com.oblatro.views.PlayerView;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PlayTest extends AppTest {

	private ListView playlist() {
		return (ListView) currentView().findViewById(R.id.list_view);
	}

	/**
	 * A track counts as playing only when the player screen shows and both the service and the
	 * title label name it.
	 */
	private void settlePlaying(String title) {
		settle(() -> currentView() instanceof PlayerView && playing(title) && title.equals(text(R.id.txtPlayingTrack)));
	}

	private void back() {
		pressBack();
		settle(() -> currentView() instanceof MyLibraryView);
	}

	@Test
	public void aTrackRowPlaysAtOnce() {
		logInToLibrary();
		ListView tracks = openAlbum(2, 1);
		shadowOf(tracks).performItemClick(0);
		settlePlaying("Static Bloom");
		assertEquals("Static by Nullpoint", text(R.id.txtArtistAlbumTrack));
		assertEquals("4:36", text(R.id.txtTotalTrackTime));
		playFor(2500);
		// 2500 ms shows as 0:02, counted in whole seconds without rounding up.
		assertEquals("0:02", text(R.id.txtCurrentTrackTime));
		// Exactly one server transaction stays open while one track streams.
		assertEquals(1, server.openTransactions());
	}

	@Test
	public void aDeviceWithoutAMobileRadioPlays() {
		logInToLibrary();
		setNetwork(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
		// A null mobile network entry stands for a device with no mobile radio; playback must
		// still start.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(openAlbum(2, 1)).performItemClick(0);
		settlePlaying("Static Bloom");
	}

	@Test
	public void theContextMenuPlaysOrAddsAnItemsTracks() {
		playOpenSea();
		assertEquals(3, host.service.getPlaylistSize());
		back();
		ListView artists = tabList(R.id.layout_artists_view);
		contextMenu(artists, 1, "Add to playlist");
		contextMenu(artists, 0, "Add to playlist");
		// The second add arrives while the first is still running and is answered with this toast;
		// the adds leave the playing track unchanged.
		assertEquals("Still adding Night Crossing to the playlist", ShadowToast.getTextOfLatestToast());
		settle(() -> host.service.getPlaylistSize() == 5);
		assertEquals("Morning Light", host.service.getCurrentPlayingTrack().getTitle());

		contextMenu(artists, 0, "Play");
		settlePlaying("Morning Light");
		// Play on an item replaces the playlist rather than adding to it, so the size returns to
		// 3.
		settle(() -> host.service.getPlaylistSize() == 3 && playlist().getCount() == 3);
	}

	@Test
	public void onATrackRowTheContextMenuActsOnThatTrack() {
		playOpenSea();
		back();
		ListView tracks = tabList(R.id.layout_artists_view);
		shadowOf(tracks).performItemClick(1);
		settleRows(tracks, "Low Tide", "Starboard");
		contextMenu(tracks, 1, "Add to playlist");
		settle(() -> host.service.getPlaylistSize() == 4);
		// Adding a track appends it: the fourth entry, index 3, is the added track.
		assertEquals("Starboard", activity.getPlaylist().get(3).getTitle());
		contextMenu(tracks, 0, "Play");
		settlePlaying("Low Tide");
		// Play on a track row adds the track instead of replacing the playlist: 3 + 1 added + 1
		// played = 5.
		assertEquals(5, host.service.getPlaylistSize());
	}

	@Test
	public void thePlayerScreensControls() {
		playOpenSea();
		View play = currentView().findViewById(R.id.btnPlay);
		play.performClick();
		// The play button's tag holds whether it shows playing, and pausing sets it to false.
		settle(() -> host.service.getPlayingState() == TrackStatus.PAUSED && !(Boolean) play.getTag());
		play.performClick();
		settlePlaying("Morning Light");

		currentView().findViewById(R.id.btnNext).performClick();
		settlePlaying("Salt Wind");
		currentView().findViewById(R.id.btnPrev).performClick();
		settlePlaying("Morning Light");

		shadowOf(playlist()).performItemClick(2);
		settlePlaying("Lighthouse");
		settle(() -> playlist().getChildAt(2).findViewById(R.id.play_indicator).getVisibility() == View.VISIBLE);
		// Only the playing row shows the indicator.
		assertEquals(View.GONE, playlist().getChildAt(0).findViewById(R.id.play_indicator).getVisibility());

		ImageButton repeat = (ImageButton) currentView().findViewById(R.id.btnRepeat);
		repeat.performClick();
		settle(() -> host.service.isRepeatModeOn());
		assertEquals(R.drawable.loop_enabled, shadowOf(repeat.getDrawable()).getCreatedFromResId());

		ImageButton shuffle = (ImageButton) currentView().findViewById(R.id.btnShuffle);
		shuffle.performClick();
		settle(() -> host.service.isShuffleModeOn());
		assertEquals(R.drawable.shuffle_enabled, shadowOf(shuffle.getDrawable()).getCreatedFromResId());
		Set<String> visited = new HashSet<String>();
		visited.add(host.service.getCurrentPlayingTrack().getTitle());
		for (int i = 0; i < 2; i++) {
			String before = host.service.getCurrentPlayingTrack().getTitle();
			currentView().findViewById(R.id.btnNext).performClick();
			settle(() -> host.service.isPlaying() && !before.equals(host.service.getCurrentPlayingTrack().getTitle()));
			visited.add(host.service.getCurrentPlayingTrack().getTitle());
		}
		// With shuffle on, two nexts in a three-track playlist must reach the other two tracks
		// without repeating one.
		assertEquals(3, visited.size());

		contextMenu(playlist(), 1, "Remove from playlist");
		settle(() -> host.service.getPlaylistSize() == 2 && playlist().getCount() == 2);
		contextMenu(playlist(), 0, "Clear playlist");
		settle(() -> host.service.getPlaylistSize() == 0 && playlist().getCount() == 0);
	}

	/**
	 * getChildAt counts only on-screen rows, so the row's position is shifted by the first visible
	 * one: with rows 2 to 6 on screen, row 5 is child 3.
	 */
	private int indicator(int row) {
		return playlist().getChildAt(row - playlist().getFirstVisiblePosition()).findViewById(R.id.play_indicator).getVisibility();
	}

	@Test
	public void removingARowAboveThePlayingTrackKeepsItsIndicator() {
		playOpenSea();
		shadowOf(playlist()).performItemClick(2);
		settlePlaying("Lighthouse");
		contextMenu(playlist(), 0, "Remove from playlist");
		// Removing row 0 moves the playing track from row 2 to row 1, and the indicator has to
		// move with it.
		settle(() -> playlist().getCount() == 2 && playlist().getChildCount() == 2);
		assertEquals(View.GONE, indicator(0));
		assertEquals(View.VISIBLE, indicator(1));
	}

	@Test
	public void theIndicatorFollowsThePlayingTrackInALongScrolledPlaylist() {
		playOpenSea();
		back();
		pressBack();
		settleRows(tabList(R.id.layout_artists_view), "The Harbour Lights", "Mira Sol", "Nullpoint");
		contextMenu(tabList(R.id.layout_artists_view), 1, "Add to playlist");
		// The second artist adds four tracks to the three already queued, giving 7.
		settle(() -> host.service.getPlaylistSize() == 7);
		shadowOf(activity).clickMenuItem(R.id.player_menu_item);
		settle(() -> currentView() instanceof PlayerView && playlist().getCount() == 7 && playlist().getLastVisiblePosition() >= 3);

		// Scrolls bit by bit, so the rows that leave the top are reused below, then selects the last.
		settle(() -> {
			playlist().scrollListBy(50);
			return playlist().getLastVisiblePosition() == 6 && playlist().getFirstVisiblePosition() > 1;
		});
		playlist().setSelection(6);
		currentView().findViewById(R.id.btnNext).performClick();
		settlePlaying("Salt Wind");
		// Next from the first track plays row 1, and any reused row now on screen must have
		// dropped its indicator.
		for (int row = playlist().getFirstVisiblePosition(); row <= playlist().getLastVisiblePosition(); row++) {
			assertEquals("row " + row, row == 1 ? View.VISIBLE : View.GONE, indicator(row));
		}
	}

	@Test
	public void aTrackAddedWhileTheLastShuffledTrackPlaysComesNext() {
		playOpenSea();
		currentView().findViewById(R.id.btnShuffle).performClick();
		settle(() -> host.service.isShuffleModeOn());
		// Two nexts under shuffle reach the last of the three tracks not yet played.
		for (int i = 0; i < 2; i++) {
			String before = host.service.getCurrentPlayingTrack().getTitle();
			currentView().findViewById(R.id.btnNext).performClick();
			settle(() -> host.service.isPlaying() && !before.equals(host.service.getCurrentPlayingTrack().getTitle()));
		}
		back();
		ListView tracks = tabList(R.id.layout_artists_view);
		shadowOf(tracks).performItemClick(1);
		settleRows(tracks, "Low Tide", "Starboard");
		// Row 0 is added twice, so a duplicate added while the last shuffled track plays must also
		// come next.
		for (int row : new int[] {0, 1, 0}) {
			int size = host.service.getPlaylistSize();
			contextMenu(tracks, row, "Add to playlist");
			settle(() -> host.service.getPlaylistSize() == size + 1);
			activity.playNext();
			String title = titles(tracks).get(row);
			settle(() -> playing(title));
		}
	}

	@Test
	public void theEndOfATrackClosesItAndPlaysTheNextUntilTheEnd() {
		playOpenSea();
		assertEquals(1, server.openTransactions());
		// Each playFor runs past the end of the playing track. The transaction count stays at 1
		// across the switch, so the finished track's transaction is closed as the next one opens.
		playFor(215000);
		settlePlaying("Salt Wind");
		assertEquals(1, server.openTransactions());
		playFor(188000);
		settlePlaying("Lighthouse");
		playFor(244000);
		// After the last track the player stops, closes its transaction and shows the play button
		// as not playing.
		settle(() -> host.service.getPlayingState() == TrackStatus.STOPPED && server.openTransactions() == 0);
		assertFalse((Boolean) currentView().findViewById(R.id.btnPlay).getTag());
	}

	@Test
	public void withRepeatTheEndOfThePlaylistPlaysTheFirstAgain() {
		playOpenSea();
		currentView().findViewById(R.id.btnRepeat).performClick();
		shadowOf(playlist()).performItemClick(2);
		settlePlaying("Lighthouse");
		playFor(244000);
		settlePlaying("Morning Light");
	}

	@Test
	public void aTrackRefusedForAnOldSessionLogsInAgainAndPlays() throws Exception {
		logInToLibrary();
		ListView tracks = openAlbum(1, 0);
		// The server restarts between listing the tracks and playing one, so the click must log in
		// again before the track plays.
		restartServer();
		shadowOf(tracks).performItemClick(1);
		settlePlaying("Paper Moon Walk");
	}
}
