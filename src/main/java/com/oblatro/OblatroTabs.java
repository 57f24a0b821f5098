package com.oblatro;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The strip of tab indicators of an OblatroTabHost.
 */
public class OblatroTabs extends LinearLayout {

	public OblatroTabs(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
	}
}
