/*
 * Serves a library of 300 artists with one track each, so the artist list needs two pages. It
 * checks that the paginator text, the row count and the enabled state of the menu's previous and
 * next items agree on each page.
 */
package com.oblatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;

public class PagingTest extends AppTest {

	/** 300 artists, one track each. */
	@Override
	protected File library() throws Exception {
		StringBuilder tracks = new StringBuilder();
		for (int i = 1; i <= 300; i++) {
			// Zero-padded artist numbers keep name order equal to number order, so Artist 257
			// follows Artist 256.
			tracks.append(String.format("<Track Id=\"t%d\" Title=\"Song %d\" Artist=\"Artist %03d\" Album=\"Album %d\""
					+ " Genre=\"Pop\" Duration=\"60\" Folder=\"Music\"/>", i, i, i, i));
		}
		return writeLibrary(tracks.toString());
	}

	private void assertPage(String text, int rows, boolean prev, boolean next) {
		ListView artists = tabList(R.id.layout_artists_view);
		TextView paginator = (TextView) activity.findViewById(R.id.layout_artists_view).findViewById(R.id.paginator_text);
		settle(() -> paginator.getText().toString().equals(text) && artists.getCount() == rows);
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.prev_menu_item).isVisible());
		assertEquals(prev, menu.findItem(R.id.prev_menu_item).isEnabled());
		assertEquals(next, menu.findItem(R.id.next_menu_item).isEnabled());
	}

	@Test
	public void theMenuPagesThroughMoreThan256Items() {
		logInToLibrary();
		// A page holds 256 rows: page 1 runs from Artist 001 to Artist 256, and page 2 holds the
		// remaining 300 − 256 = 44.
		assertPage("Page 1/2", 256, false, true);
		assertEquals("Artist 001", titles(tabList(R.id.layout_artists_view)).get(0));
		shadowOf(activity).clickMenuItem(R.id.next_menu_item);
		assertPage("Page 2/2", 44, true, false);
		assertEquals("Artist 257", titles(tabList(R.id.layout_artists_view)).get(0));
		shadowOf(activity).clickMenuItem(R.id.prev_menu_item);
		assertPage("Page 1/2", 256, false, true);
	}

	@Test
	public void aListOfOnePageHasNoPages() {
		logInToLibrary();
		assertPage("Page 1/2", 256, false, true);
		shadowOf(tabList(R.id.layout_artists_view)).performItemClick(0);
		// An artist's one-entry list clears the paginator text and disables both items, while the
		// previous item stays visible.
		assertPage("", 1, false, false);
	}
}
