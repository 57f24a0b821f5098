package com.oblatro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.oblatro.stubs.AndroidHost;
import com.oblatro.stubs.MusicService;
import com.oblatro.views.MyLibraryView;
import com.oblatro.views.PlayerView;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as a user would: OblatroActivity with its player service, against the music
 * service stand-in on the demo library (or a library that a test writes).
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public abstract class AppTest {
	protected final AndroidHost host = new AndroidHost();
	protected MusicService server;
	protected OblatroActivity activity;

	@Before
	public void startServer() throws Exception {
		server = AndroidHost.startServer(library());
	}

	@After
	public void stopServer() {
		// The app's one HTTP client outlives the test: its connections to this server go with it.
		AsyncUserCommand.getHttpClient(null).getConnectionManager().closeIdleConnections(0, TimeUnit.MILLISECONDS);
		server.stop();
	}

	protected File library() throws Exception {
		return AndroidHost.DEMO_LIBRARY;
	}

	protected OblatroActivity start() {
		activity = host.startApp();
		settle(() -> currentView() != null);
		return activity;
	}

	/** Logs in from the login screen as a user does, and waits for the answer. */
	protected void logIn(String user, String password) {
		View login = currentView();
		((EditText) login.findViewById(R.id.username)).setText(user);
		((EditText) login.findViewById(R.id.password)).setText(password);
		login.findViewById(R.id.login).performClick();
	}

	protected void logInToLibrary() {
		start();
		logIn("demo@example.com", "demo123");
		settle(() -> currentView() instanceof MyLibraryView && ShadowDialog.getLatestDialog() instanceof DialogUserMessage);
		ShadowDialog.getLatestDialog().dismiss();
	}

	/** The title of the alert dialog showing now, or null. */
	protected static String alertTitle() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getTitle()) : null;
	}

	protected static String toastText() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.text)).getText().toString();
	}

	/** The list of a library tab (R.id.layout_artists_view and the others). */
	protected ListView tabList(int tabId) {
		return (ListView) currentView().findViewById(tabId).findViewById(R.id.list_view);
	}

	/** Waits for a tab's list to finish loading and show the given rows, by title. */
	protected void settleRows(ListView list, String... titles) {
		View progress = ((View) list.getParent()).findViewById(R.id.progress_view);
		settle(() -> progress.getVisibility() != View.VISIBLE && java.util.Arrays.asList(titles).equals(titles(list)));
	}

	protected static java.util.List<String> titles(ListView list) {
		java.util.List<String> titles = new java.util.ArrayList<String>();
		for (int i = 0; i < list.getCount(); i++) {
			titles.add(((NavigationItem) list.getItemAtPosition(i)).getTitle());
		}
		return titles;
	}

	/** Long-presses a row and picks an item of the context menu that shows, as a user does. */
	protected void contextMenu(ListView list, int position, String itemTitle) {
		settle(() -> list.getChildCount() > position - list.getFirstVisiblePosition());
		list.showContextMenuForChild(list.getChildAt(position - list.getFirstVisiblePosition()));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		for (int i = 0; i < menu.getListView().getCount(); i++) {
			if (String.valueOf(((MenuItem) menu.getListView().getItemAtPosition(i)).getTitle()).equals(itemTitle)) {
				shadowOf(menu).clickOnItem(i);
				return;
			}
		}
		throw new AssertionError("no " + itemTitle + " in the context menu");
	}

	/** The options menu as the current screen prepares it. */
	protected Menu optionsMenu() {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		activity.onPrepareOptionsMenu(menu);
		return menu;
	}

	/** Writes a library file for the music service stand-in. */
	protected static File writeLibrary(String body) throws Exception {
		File library = File.createTempFile("library", ".xml");
		library.deleteOnExit();
		java.nio.file.Files.writeString(library.toPath(), "<Library MinimumVersion=\"1.0\">"
				+ "<User Name=\"demo@example.com\" Password=\"demo123\"/><Message>Hello</Message>" + body + "</Library>");
		return library;
	}

	/** The text of a view of the current screen. */
	protected String text(int id) {
		return ((TextView) currentView().findViewById(id)).getText().toString();
	}

	/** Lets the player play on for the given time. */
	protected static void playFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
	}

	/** Opens the library's artists, the artist and the album at the given rows. */
	protected ListView openAlbum(int artist, int album) {
		ListView list = tabList(R.id.layout_artists_view);
		settle(() -> list.getCount() == 3);
		shadowOf(list).performItemClick(artist);
		settle(() -> list.getCount() > 0 && list.getItemAtPosition(0) instanceof NavigationItem
				&& ((NavigationItem) list.getItemAtPosition(0)).getItemType() == ItemType.album);
		shadowOf(list).performItemClick(album);
		settle(() -> list.getCount() > 0 && list.getItemAtPosition(0) instanceof TrackItem);
		return list;
	}

	/** Logs in and opens the artist at the given row of the artists tab, which shows these albums. */
	protected ListView albumsOf(int artist, String... albums) {
		logInToLibrary();
		ListView artists = tabList(R.id.layout_artists_view);
		shadowOf(artists).performItemClick(artist);
		settleRows(artists, albums);
		return artists;
	}

	/** Plays the album Open Sea of The Harbour Lights (three tracks) from its context menu. */
	protected void playOpenSea() {
		contextMenu(albumsOf(0, "Open Sea", "Night Crossing"), 0, "Play");
		settle(() -> currentView() instanceof PlayerView && playing("Morning Light")
				&& ((ListView) currentView().findViewById(R.id.list_view)).getCount() == 3);
	}

	/** True while the player service plays the track of that title. */
	protected boolean playing(String title) {
		return host.service.isPlaying() && title.equals(host.service.getCurrentPlayingTrack().getTitle());
	}

	/** Restarts the music service, which forgets its sessions: the app's next request gets a 401. */
	protected void restartServer() throws Exception {
		stopServer();
		server = AndroidHost.startServer(library());
	}

	/** Sets the state of the mobile and the wifi network. */
	protected void setNetwork(NetworkInfo.DetailedState detailedState, NetworkInfo.State state) {
		ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
			shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailedState, type, 0, true, state));
		}
	}

	protected void pressBack() {
		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	protected View currentView() {
		return ((ViewAnimator) activity.findViewById(R.id.mainViewAnimator)).getCurrentView();
	}

	protected void settle(java.util.function.BooleanSupplier condition) {
		assertTrue("the app did not settle", AndroidHost.settle(condition));
	}
}
