/*
 * Lays out a tab strip and a content frame, both found by id in setup(), which must run before any
 * addTab. Each addTab inflates an icon indicator, hides that tab's content view and records its
 * TabSpec. setCurrentTab shows one content view, marks its indicator selected and tells the
 * listener. TabSpec, built through newTabSpec and its chained setters, carries the tag, icon and
 * content id.
 */
package com.oblatro;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * Tab host of the library: a strip of icon indicators (R.id.tabs) over the contents
 * (R.id.tabcontent). A click on an indicator shows that tab's content and hides the others. The
 * first tab added is current.
 */
public class OblatroTabHost extends LinearLayout {

	public interface OnTabChangeListener {
		void onTabChanged(String tabId);
	}

	private OblatroTabs tabWidget;
	private FrameLayout tabContent;
	private final List<TabSpec> tabSpecs = new ArrayList<TabSpec>();
	private int currentTab = -1;
	private OnTabChangeListener onTabChangeListener;

	public OblatroTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup() {
		tabWidget = (OblatroTabs) findViewById(R.id.tabs);
		tabContent = (FrameLayout) findViewById(R.id.tabcontent);
	}

	public TabSpec newTabSpec(String tag) {
		return new TabSpec(tag);
	}

	public void addTab(TabSpec tabSpec) {
		View indicator = LayoutInflater.from(getContext()).inflate(R.layout.tab_indicator_icon, tabWidget, false);
		((ImageView) indicator.findViewById(R.id.icon)).setImageDrawable(tabSpec.indicator);
		// A width of 0 with a weight of 1 shares the strip equally, so with five tabs each
		// indicator takes a fifth of the width.
		indicator.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
		// Captured before the add, so the index is this tab's position in both tabSpecs and the
		// strip's children. The third tab added gets 2.
		final int index = tabSpecs.size();
		indicator.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setCurrentTab(index);
			}
		});
		tabWidget.addView(indicator);
		tabSpecs.add(tabSpec);
		// Each new content view starts hidden. For the first tab, setCurrentTab(0) then shows it,
		// so a listener set after that first add never hears of tab 0.
		tabContent.findViewById(tabSpec.contentId).setVisibility(View.GONE);
		if (currentTab == -1) {
			setCurrentTab(0);
		}
	}

	public void setCurrentTab(int index) {
		// Re-selecting the current tab changes nothing and does not call the listener.
		if (index == currentTab) {
			return;
		}
		for (int i = 0; i < tabSpecs.size(); i++) {
			// Indicator i must be child i of the strip, which holds while only addTab adds
			// children to it.
			tabContent.findViewById(tabSpecs.get(i).contentId).setVisibility(i == index ? View.VISIBLE : View.GONE);
			tabWidget.getChildAt(i).setSelected(i == index);
		}
		currentTab = index;
		if (onTabChangeListener != null) {
			onTabChangeListener.onTabChanged(getCurrentTabTag());
		}
	}

	public String getCurrentTabTag() {
		// Null until the first tab is added.
		return currentTab >= 0 ? tabSpecs.get(currentTab).tag : null;
	}

	public OblatroTabs getTabWidget() {
		return tabWidget;
	}

	public void setOnTabChangedListener(OnTabChangeListener listener) {
		this.onTabChangeListener = listener;
	}

	public class TabSpec {
		private final String tag;
		private Drawable indicator;
		private int contentId;

		private TabSpec(String tag) {
			this.tag = tag;
		}

		public TabSpec setIndicator(Drawable icon) {
			this.indicator = icon;
			return this;
		}

		public TabSpec setContent(int viewId) {
			this.contentId = viewId;
			return this;
		}
	}
}
