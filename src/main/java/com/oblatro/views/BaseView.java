package com.oblatro.views;

import android.app.AlertDialog;
import android.content.Context;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.oblatro.R;

/**
 * A screen of the activity. The screens share one options menu (R.menu.menu) and show their own
 * items of it by index.
 */
public abstract class BaseView extends FrameLayout {

	public BaseView(Context context) {
		super(context);
	}

	/**
	 * Hides what the last screen showed and shows the about item, which every screen has.
	 */
	public void onPrepareOptionsMenu(Menu menu) {
		for (int i = 0; i < menu.size(); i++) {
			menu.getItem(i).setVisible(false);
		}
		menu.findItem(R.id.about_item).setVisible(true);
	}

	public void onOptionsItemSelected(MenuItem menuItem) {
		if (menuItem.getItemId() == R.id.about_item) {
			new AlertDialog.Builder(getContext())
					.setTitle(R.string.app_name)
					.setIcon(android.R.drawable.ic_dialog_info)
					.setMessage(R.string.about_dialog)
					.setPositiveButton(R.string.ok, null)
					.show();
		}
	}

	public abstract void onConnectivityErrorMessage();
}
