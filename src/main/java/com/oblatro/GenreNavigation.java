package com.oblatro;

import android.view.View;

public class GenreNavigation extends BaseNavigation {
	
	@Override
	public void createView(View view, OblatroActivity activity){
		super.createView(view, activity);
		this.getViewPathTitle().setText("Genres");
	}
	
	@Override
	protected String getViewType(){
		return ItemType.genre.toString();
	}
	
	@Override
	public void loadView() {
		// Only the first load builds the root task. Later calls reuse the current task, so a
		// deeper position survives reloads.
		if (this.currentNavigationTask == null) {
			
    		// Root task with id "-1", starting at index 0 and asking for one page of items.
    		setCurrentNavigationTask(new NavigationTask("-1","Genres",ItemType.genre, 0, ITEMS_PER_PAGE, NavigationDirection.FORWARD, null));
    	}
		this.loadView(this.currentNavigationTask);
	}
}
