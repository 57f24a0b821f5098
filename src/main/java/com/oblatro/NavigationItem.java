package com.oblatro;

/**
 * One row of a navigation list: an item of the library with its id, title and type.
 */
public class NavigationItem {
	private String id;
	private String title;
	private ItemType itemType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public ItemType getItemType() {
		return itemType;
	}

	public void setItemType(ItemType itemType) {
		this.itemType = itemType;
	}

	/**
	 * The parser reuses one instance for every element, so each list entry gets a copy.
	 */
	public NavigationItem copy() {
		NavigationItem item = new NavigationItem();
		item.setId(id);
		item.setTitle(title);
		item.setItemType(itemType);
		return item;
	}
}
