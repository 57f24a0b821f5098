/*
 * Drives the library screen as a user would and checks what the lists show. The tests cover
 * drilling down through artists and albums and back, switching tabs with their path titles and row
 * icons, walking folders, filtering rows by typed text, and reloading after the server has
 * forgotten the session. Each test logs in through the shared helpers and waits for the rows by
 * title.
 */
package com.oblatro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

public class BrowseTest extends AppTest {

	/**
	 * The title shown above a tab's list, naming the level being browsed, such as Artists or an
	 * artist's name.
	 */
	private String pathTitle(int tabId) {
		return ((TextView) activity.findViewById(tabId).findViewById(R.id.view_path_title)).getText().toString();
	}

	@Test
	public void drillingDownAndBackAgain() {
		logInToLibrary();
		ListView artists = tabList(R.id.layout_artists_view);
		settleRows(artists, "The Harbour Lights", "Mira Sol", "Nullpoint");
		assertEquals("Artists", pathTitle(R.id.layout_artists_view));

		// Row 2 is Nullpoint, so the list changes in place to its albums and the path title to its
		// name.
		shadowOf(artists).performItemClick(2);
		settleRows(artists, "Signals", "Static");
		assertEquals("Nullpoint", pathTitle(R.id.layout_artists_view));
		shadowOf(artists).performItemClick(1);
		settleRows(artists, "Static Bloom", "Glass Rain");
		assertEquals("Static", pathTitle(R.id.layout_artists_view));

		pressBack();
		settleRows(artists, "Signals", "Static");
		assertEquals("Nullpoint", pathTitle(R.id.layout_artists_view));
		// Going back selects the row that was opened: Static is row 1 of the albums, and Nullpoint
		// is row 2 of the artists below.
		assertEquals(1, artists.getSelectedItemPosition());
		pressBack();
		settleRows(artists, "The Harbour Lights", "Mira Sol", "Nullpoint");
		assertEquals(2, artists.getSelectedItemPosition());
	}

	/**
	 * The index counts indicators in the order the tabs were added, so 3 is the playlists tab. The
	 * icon check compares the resource id the first row's drawable was made from.
	 */
	private void openTab(int index, int tabId, String title, int icon, String... rows) {
		((android.view.ViewGroup) activity.findViewById(R.id.tabs)).getChildAt(index).performClick();
		ListView list = tabList(tabId);
		settleRows(list, rows);
		assertEquals(title, pathTitle(tabId));
		// Child 0 is the first visible row, which is the first row because the list was just
		// loaded.
		ImageView rowIcon = (ImageView) list.getChildAt(0).findViewById(R.id.icon);
		assertEquals(icon, shadowOf(rowIcon.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void eachTabListsItsItemsWhenItBecomesCurrent() {
		logInToLibrary();
		settleRows(tabList(R.id.layout_artists_view), "The Harbour Lights", "Mira Sol", "Nullpoint");
		openTab(1, R.id.layout_albums_view, "Albums", R.drawable.ic_list_album,
				"Open Sea", "Night Crossing", "Quiet Rooms", "Late Trains", "Signals", "Static");
		openTab(2, R.id.layout_genres_view, "Genres", R.drawable.ic_list_genre, "Rock", "Jazz", "Electronic", "Ambient");
		openTab(3, R.id.layout_playlists_view, "Playlists", R.drawable.ic_list_playlist, "Road Trip", "Late Night");
		openTab(4, R.id.layout_folders_view, "Folders", R.drawable.ic_list_folder, "Music");
		openTab(0, R.id.layout_artists_view, "Artists", R.drawable.ic_list_artist, "The Harbour Lights", "Mira Sol", "Nullpoint");

		// Row 1 is the playlist Late Night. Opening it lists its tracks, whose rows take the track
		// icon instead of the playlist icon.
		openTab(3, R.id.layout_playlists_view, "Playlists", R.drawable.ic_list_playlist, "Road Trip", "Late Night");
		shadowOf(tabList(R.id.layout_playlists_view)).performItemClick(1);
		settleRows(tabList(R.id.layout_playlists_view), "Blue Hour", "Glass Rain", "Platform Nine");
		assertEquals(R.drawable.ic_list_track, shadowOf(((ImageView) tabList(R.id.layout_playlists_view)
				.getChildAt(0).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
	}

	@Test
	public void foldersListTheirSubFoldersThenTheirTracks() {
		logInToLibrary();
		openTab(4, R.id.layout_folders_view, "Folders", R.drawable.ic_list_folder, "Music");
		ListView folders = tabList(R.id.layout_folders_view);
		shadowOf(folders).performItemClick(0);
		settleRows(folders, "Rock", "Jazz", "Electronic");
		shadowOf(folders).performItemClick(2);
		// Electronic holds only the folder Nullpoint. Opening that lists its sub-folder Ambient
		// first, then its three tracks.
		settleRows(folders, "Nullpoint");
		shadowOf(folders).performItemClick(0);
		settleRows(folders, "Ambient", "Circuit Garden", "Carrier Wave", "Static Bloom");
	}

	@Test
	public void typingFiltersTheRowsAndClearingBringsThemBack() {
		logInToLibrary();
		ListView artists = tabList(R.id.layout_artists_view);
		settleRows(artists, "The Harbour Lights", "Mira Sol", "Nullpoint");
		// Matching ignores case and finds the text anywhere in the title, so SOL keeps Mira Sol
		// and night keeps Night Crossing. Clearing brings back the full list of the current level.
		artists.setFilterText("SOL");
		settleRows(artists, "Mira Sol");
		artists.clearTextFilter();
		settleRows(artists, "The Harbour Lights", "Mira Sol", "Nullpoint");

		shadowOf(artists).performItemClick(0);
		settleRows(artists, "Open Sea", "Night Crossing");
		artists.setFilterText("night");
		settleRows(artists, "Night Crossing");
		artists.clearTextFilter();
		settleRows(artists, "Open Sea", "Night Crossing");
	}

	@Test
	public void aLoadRefusedForAnOldSessionLogsInAgainAndLoads() throws Exception {
		logInToLibrary();
		ListView artists = tabList(R.id.layout_artists_view);
		settleRows(artists, "The Harbour Lights", "Mira Sol", "Nullpoint");
		// After the restart the old session is unknown, so the load is first refused. The test
		// passes only if the app logs in again and the albums of Mira Sol still appear.
		restartServer();
		shadowOf(artists).performItemClick(1);
		settleRows(artists, "Quiet Rooms", "Late Trains");
		assertEquals("Mira Sol", pathTitle(R.id.layout_artists_view));
	}
}
