/*
 * Checks which options-menu items each screen shows and that clicking them leads to the right
 * place: the about dialog, the player, the library, the library shuffle, and an artist's shuffle
 * from the context menu. A second test plays a track, logs out and logs back in. It checks that
 * logout stops playback and that library browsing works again afterwards.
 */
package com.oblatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.ListView;

import com.oblatro.views.LoginView;
import com.oblatro.views.MyLibraryView;
import com.oblatro.views.PlayerView;
import com.oblatro.views.ShufflePlayerView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class MenuTest extends AppTest {

	/**
	 * Collects the IDs of the visible items in menu order, so the assertions compare order as well
	 * as membership.
	 */
	private List<Integer> visibleItems() {
		Menu menu = optionsMenu();
		List<Integer> visible = new ArrayList<Integer>();
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				visible.add(menu.getItem(i).getItemId());
			}
		}
		return visible;
	}

	private void settleScreen(Class<?> screen) {
		settle(() -> screen.isInstance(currentView()));
	}

	@Test
	public void eachScreenShowsItsOwnItemsAndTheyWork() {
		start();
		assertEquals(Arrays.asList(R.id.about_item), visibleItems());
		shadowOf(activity).clickMenuItem(R.id.about_item);
		assertEquals("Oblatro plays the music of your library.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

		logIn("demo@example.com", "demo123");
		// Login counts as finished once the library shows and the message dialog has appeared.
		settle(() -> currentView() instanceof MyLibraryView && org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof DialogUserMessage);
		List<Integer> library = Arrays.asList(R.id.prev_menu_item, R.id.next_menu_item, R.id.player_menu_item,
				R.id.logout_item, R.id.about_item, R.id.shuffle_library);
		assertEquals(library, visibleItems());
		shadowOf(activity).clickMenuItem(R.id.player_menu_item);
		settleScreen(PlayerView.class);
		List<Integer> player = Arrays.asList(R.id.library_menu_item, R.id.logout_item, R.id.about_item, R.id.shuffle_library);
		assertEquals(player, visibleItems());
		shadowOf(activity).clickMenuItem(R.id.library_menu_item);
		settleScreen(MyLibraryView.class);

		// Starting the library shuffle removes the shuffle-library item from the shuffle screen
		// and, after returning, from the library menu too, so six library items become five.
		shadowOf(activity).clickMenuItem(R.id.shuffle_library);
		settle(() -> currentView() instanceof ShufflePlayerView && host.service.isPlaying());
		assertEquals(Arrays.asList(R.id.library_menu_item, R.id.logout_item, R.id.about_item), visibleItems());
		shadowOf(activity).clickMenuItem(R.id.library_menu_item);
		settleScreen(MyLibraryView.class);
		assertEquals(Arrays.asList(R.id.prev_menu_item, R.id.next_menu_item, R.id.player_menu_item,
				R.id.logout_item, R.id.about_item), visibleItems());

		// Unlike the library shuffle, a single artist's shuffle keeps the shuffle-library item on
		// the shuffle screen, giving four items instead of three.
		contextMenu(tabList(R.id.layout_artists_view), 0, "Shuffle");
		settle(() -> currentView() instanceof ShufflePlayerView && host.service.isPlaying()
				&& "Shuffling The Harbour Lights".equals(text(R.id.txtStatus)));
		assertEquals(Arrays.asList(R.id.library_menu_item, R.id.logout_item, R.id.about_item, R.id.shuffle_library),
				visibleItems());
	}

	@Test
	public void logoutStopsThePlayerAndLoggingInAgainWorks() {
		logInToLibrary();
		ListView tracks = openAlbum(1, 0);
		shadowOf(tracks).performItemClick(0);
		settle(() -> currentView() instanceof PlayerView && host.service.isPlaying());
		shadowOf(activity).clickMenuItem(R.id.logout_item);
		// Logout counts as finished only when the login screen shows and the service reports being
		// logged out; playback must have stopped by then.
		settle(() -> currentView() instanceof LoginView && !host.service.isLoggedIn());
		assertTrue(!host.service.isPlaying());

		logIn("demo@example.com", "demo123");
		settle(() -> currentView() instanceof MyLibraryView && host.service.isLoggedIn());
		ListView artists = tabList(R.id.layout_artists_view);
		// After the new login the artist list starts from the top, and opening the second artist
		// lists its two entries, so browsing works with the new session.
		settleRows(artists, "The Harbour Lights", "Mira Sol", "Nullpoint");
		shadowOf(artists).performItemClick(1);
		settleRows(artists, "Quiet Rooms", "Late Trains");
	}
}
