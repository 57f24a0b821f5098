package com.oblatro;

/**
 * A pending request to add every track under an item to the playlist.
 */
public class AddToPlaylistTask {
	private String id;
	private ItemType itemType;
	private String title;
	private boolean playWhenDone;

	public AddToPlaylistTask(String id, ItemType itemType, String title, boolean playWhenDone) {
		this.id = id;
		this.itemType = itemType;
		this.title = title;
		this.playWhenDone = playWhenDone;
	}

	public String getId() {
		return id;
	}

	public ItemType getItemType() {
		return itemType;
	}

	public String getTitle() {
		return title;
	}

	public boolean isPlayWhenDone() {
		return playWhenDone;
	}
}
