/*
 * Describes one navigation request: which item id and type to list, a display title, a paging
 * window given by a first index and a count, the direction of travel and an optional parent
 * position. It is a mutable holder with getters and setters and no checks.
 */
package com.oblatro;

public class NavigationTask {
	private String id;
    private ItemType itemType = null;
    private String title;
	private int firstIndex;
	private int count;
	private NavigationDirection navigationDirection;
	/**
	 * Boxed so it can be null; the root tasks built by the navigation classes pass null here.
	 */
	private Integer parentPosition = null;
	
	/**
	 * Argument order differs from the field order: title comes before itemType.
	 */
	public NavigationTask(String id, String title, ItemType itemType, int firstIndex, int count, 
			NavigationDirection navigationDirection, Integer parentPosition) {
		this.id = id;
		this.itemType = itemType;
		this.title = title;
		this.firstIndex = firstIndex;
		this.count = count;
		this.navigationDirection = navigationDirection;
		this.parentPosition = parentPosition;
	}
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public ItemType getItemType() {
		return itemType;
	}

	public void setItemType(ItemType itemType) {
		this.itemType = itemType;
	}
	
	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}
	
	public void setFirstIndex(int firstIndex) {
		this.firstIndex = firstIndex;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setNavigationDirection(NavigationDirection navigationDirection) {
		this.navigationDirection = navigationDirection;
	}
	
	public int getFirstIndex() {
		return firstIndex;
	}

	public int getCount() {
		return count;
	}

	public NavigationDirection getNavigationDirection() {
		return navigationDirection;
	}

	public void setParentPosition(Integer parentPosition) {
		this.parentPosition = parentPosition;
	}

	public Integer getParentPosition() {
		return parentPosition;
	}

}
