/*
 * Checks that the artist navigation history turns into text and back unchanged. A fresh navigation
 * has empty text and no way back. Text loaded into one navigation comes out identical from a
 * second navigation.
 */
package com.oblatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NavigationStateTest {

	@Test
	public void theHistoryGoesToTextAndBack() {
		// Three history entries of six fields each, with fields split by ~|~ and entries by ~-~.
		String state = "-1~|~Artists~|~artist~|~0~|~256~|~FORWARD"
				+ "~-~ar1~|~The Harbour Lights~|~artist~|~0~|~256~|~FORWARD"
				+ "~-~al2~|~Open Sea~|~album~|~256~|~256~|~FORWARD";
		ArtistNavigation navigation = new ArtistNavigation();
		assertEquals("", navigation.getCurrentState());
		assertFalse(navigation.backExist());

		navigation.setCurrentState(state);
		assertEquals(state, navigation.getCurrentState());
		assertTrue(navigation.backExist());

		ArtistNavigation restored = new ArtistNavigation();
		restored.setCurrentState(navigation.getCurrentState());
		assertEquals(state, restored.getCurrentState());
	}
}
