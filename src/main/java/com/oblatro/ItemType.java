/*
 * Lists the kinds of browsable item, and getTitle maps each constant to a capitalised display
 * word.
 */
package com.oblatro;

public enum ItemType {
	folder, machine, album, artist, genre, playlist, track;
	
	/**
	 * A null itemType throws on the switch; the default branch is not reached by the seven current
	 * constants.
	 */
	public static String getTitle(ItemType itemType) {
		String title;

		switch (itemType) {
		case folder:
			title = "Folder";
			break;
		case machine:
			title = "Machine";
			break;
		case album:
			title = "Album";
			break;
		case artist:
			title = "Artist";
			break;
		case genre:
			title = "Genre";
			break;
		case playlist:
			title = "Playlist";
			break;
		case track:
			title = "Track";
			break;
		default:
			title = "";
			break;
		}

		return title;
	}
}
