/*
 * Holds UI state for an activity: the current view number, the player service handle, the selected
 * tab tag and a map of per-view state strings. Every member is a plain get/set pair with no
 * validation.
 */
package com.oblatro;

import com.oblatro.player.IOblatroPlayer;

import java.util.Map;
import java.util.TreeMap;

public class ActivityState {
	
	private int currentView;
	private IOblatroPlayer playerService = null;
	private String currentTabTag = null;
	/**
	 * TreeMap keeps the view keys sorted; the getter returns this live map, and the setter stores
	 * the caller's map itself rather than a copy.
	 */
	private Map<String, String> viewsState = new TreeMap<String, String>();

	public IOblatroPlayer getPlayerService() {
		return playerService;
	}
	
	public void setPlayerService(IOblatroPlayer playerService) {
		this.playerService = playerService;
	}

	public String getCurrentTabTag() {
		return currentTabTag;
	}
	
	public void setCurrentTabTag(String currentTabTag) {
		this.currentTabTag = currentTabTag;
	}

	
	public int getCurrentView() {
		return currentView;
	}

	
	public void setCurrentView(int currentView) {
		this.currentView = currentView;
	}


	
	public Map<String, String> getViewsState() {
		return viewsState;
	}


	
	public void setViewsState(Map<String, String> viewsState) {
		this.viewsState = viewsState;
	}
}
