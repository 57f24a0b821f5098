/*
 * Hosts every screen of the app as children of one ViewAnimator and drives a separate player
 * service through its binder interface. On create it only runs a version check; start() loads the
 * saved credentials and calls login(), which starts and binds the service the first time, and the
 * connection callback then builds all views and either reuses the service's existing session or
 * logs in again. Results come back as broadcasts caught by mStatusListener and as binder callbacks
 * for track status; both are turned into messages on loopHandler so that view updates run on the
 * main thread. The playerService field, the view fields and userCredentials are shared by all of
 * this, and most playback methods expect the service to be bound already.
 */
package com.oblatro;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.ViewAnimator;

import com.oblatro.R;
import com.oblatro.player.IOblatroPlayer;
import com.oblatro.player.IShuffledTrackCallback;
import com.oblatro.player.ITrackStatusCallback;
import com.oblatro.player.OblatroPlayerService;
import com.oblatro.player.ShuffledTrackStatusCallback;
import com.oblatro.player.TrackStatusCallback;
import com.oblatro.views.BaseView;
import com.oblatro.views.LoginView;
import com.oblatro.views.MyLibraryView;
import com.oblatro.views.PlayerView;
import com.oblatro.views.ShufflePlayerView;
import com.oblatro.views.SignUpView;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.impl.cookie.BasicClientCookie;

public class OblatroActivity extends Activity {

	private static final String TAG = "OblatroActivity";
	/**
	 * Name of the private preferences file that holds the saved username and password;
	 * onSignUpFailed clears the whole file.
	 */
	private static final String PREFS = "LoginPrefs";
	private MyLibraryView libraryView;
	private LoginView loginView;
	private ConnectivityManager connectivityManager = null;
	private PlayerView playerView;
	private ShufflePlayerView shufflePlayerView;

	private SignUpView signUpView;

	/**
	 * Kept so that the same intent serves startService, bindService and the later stopService in
	 * logout.
	 */
	private Intent playerIntent = null;
	/**
	 * Null until onServiceConnected runs, and set back to null on disconnect and on logout;
	 * login() uses the null to decide between binding and a remote login call.
	 */
	private IOblatroPlayer playerService = null;
	private InputMethodManager imm = null;

	private ViewAnimator mainContentLayout;

	/**
	 * Created on the first showProgress call and then reused, so its title and message are the
	 * ones from that first call.
	 */
	private ProgressDialog pd = null;

	private UserCredentials userCredentials = new UserCredentials();

	/**
	 * True when the activity was opened with the "widget" extra; onServiceConnected clears it
	 * after routing to the player screen once.
	 */
	private boolean isWidget = false;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this has to come before
		// setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oblatro_layout);

		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		mainContentLayout = (ViewAnimator) findViewById(R.id.mainViewAnimator);

		// Only the version check starts here; no service binding or login happens in onCreate
		// itself.
		VersionCheckCommand vc = new VersionCheckCommand(OblatroActivity.this);
		vc.execute();
	}

	public void start() {
		loadCredentials();
		login();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replaces the stored intent so that the extras read in onResume come from the newest
		// launch and not the first one.
		setIntent(intent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		isWidget = getIntent().getBooleanExtra("widget", false);
		// Both extras are reset on the stored intent, so a later resume without a new intent is
		// not treated as a widget launch again.
		getIntent().putExtra("widget", false);
		getIntent().putExtra("conflict", false);
		Log.i("OblatroPlayerService", "Activity onResume:" + isWidget);

		if (isWidget) {
			// If the service is not bound yet, isLoggedIn stays false and the login screen is
			// shown with the stored credentials.
			boolean isLoggedIn = false;
			try {
				if (playerService != null) {
					shufflePlayerView.syncCurrentTrack();
					isLoggedIn = playerService.isLoggedIn();
				}

			} catch (RemoteException e) {
				e.printStackTrace();
			}
			if (!isLoggedIn) {
				loadCredentials();
				showLoginView();
			} else
				showSuitableView();
		} else {
			// On an ordinary resume the screen is only re-chosen when a player screen is showing,
			// because the playlist or the shuffle mode may have changed meanwhile.
			View currentView = mainContentLayout.getCurrentView();
			if (currentView instanceof PlayerView
					|| currentView instanceof ShufflePlayerView) {
				showSuitableView();

			}
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Both player views are told to stop while the activity is not in the foreground.
		if (playerView != null)
			playerView.onStop();
		if (shufflePlayerView != null)
			shufflePlayerView.onStop();
	}

	/**
	 * Removing all children first keeps a repeated connection from stacking duplicate views; the
	 * add order gives sign-up, login, library, player and shuffle player the child indices 0 to 4,
	 * and the login screen is shown at the end.
	 */
	public void createViews() {
		mainContentLayout.removeAllViews();
		createSignUpView();
		createLoginView();
		createMyLibraryView();
		createPlayerView();
		createShufflePlayerView();
		showLoginView();

	}

	/**
	 * Adds the view if it is not yet a child, then switches to it only when the current view is of
	 * a different class. For example, if an older PlayerView instance is current and a new
	 * PlayerView is passed, the display does not change.
	 */
	public void showView(View view) {
		int viewIndex = mainContentLayout.indexOfChild(view);
		if (viewIndex == -1) {
			mainContentLayout.addView(view);
			viewIndex = mainContentLayout.indexOfChild(view);
		}

		View currentView = mainContentLayout.getCurrentView();
		if (!currentView.getClass().equals(view.getClass()))
			mainContentLayout.setDisplayedChild(viewIndex);
	}

	private static final String OBLATRO_USERNAME = "username";
	private static final String OBLATRO_PASSWORD = "password";

	/**
	 * Missing keys come back as empty strings, which is the state userCredentials.isEmpty() is
	 * checked against in the connection callback.
	 */
	public void loadCredentials() {
		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		userCredentials.setUserName(settings.getString(OBLATRO_USERNAME, ""));
		userCredentials.setPassword(settings.getString(OBLATRO_PASSWORD, ""));
	}

	/**
	 * Title and message are applied only when the dialog is first built, so a second call with
	 * different text shows the first call's text again. The dialog cannot be cancelled by the user
	 * and stays until hideProgress.
	 */
	public void showProgress(String title, String message) {
		if (pd == null) {
			pd = new ProgressDialog(OblatroActivity.this);
			pd.setTitle(title);
			pd.setMessage(message);
			pd.setIndeterminate(true);
			pd.setCancelable(false);
		}
		pd.show();
	}

	/**
	 * Safe to call when no dialog was ever created or when it is already hidden; both checks
	 * simply skip the dismiss.
	 */
	public void hideProgress() {
		if (pd != null)
			if (pd.isShowing())
				pd.dismiss();
	}

	/**
	 * On connect, the binder is wrapped, both status callbacks are registered and all views are
	 * built before any session check, so the screens exist for whatever route follows.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			playerService = IOblatroPlayer.Stub.asInterface(service);
			try {
				playerService.registerTrackStatusCallback(mTrackStatusCallback);
				playerService
						.registerShuffledTrackCallback(mShuffledTrackCallback);
				createViews();
				if (shufflePlayerView != null)
					shufflePlayerView.syncCurrentTrack();

				// An existing session in the service is reused instead of logging in again
				if (playerService.isLoggedIn()) {
					// A logged-in service with an empty cookie is treated as no session, and
					// control falls through to the stored-credentials login below.
					String cookie = playerService.getCookie();
					if (!TextUtils.isEmpty(cookie)) {
						setCookie(cookie);
						hideProgress();
						// A widget launch goes to the player or shuffle screen once; clearing the
						// flag makes later connections open the library instead.
						if (isWidget) {
							showSuitableView();
							isWidget = false;
						} else
							showLibraryView();
						libraryView.loadSelectedView();
						if (playerView != null)
							playerView.syncPlaylist();
						if (shufflePlayerView != null)
							shufflePlayerView.syncCurrentTrack();
						return;
					}
				}
				// With no stored credentials nothing more happens and the login screen built by
				// createViews stays on display.
				if (!userCredentials.isEmpty())
					login();
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage());
			}

		}

		// Only the references are dropped; the next show call for each screen sees a null field
		// and builds a fresh view.
		public void onServiceDisconnected(ComponentName className) {
			libraryView = null;
			playerView = null;
			shufflePlayerView = null;
			playerService = null;
		}
	};

	/**
	 * Each recognised action is forwarded to loopHandler as a message; actions not in the list are
	 * ignored.
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.oblatro.loginsuccess")) {
				// The session cookie is taken from the bound player service
				String cookie = null;
				if (playerService != null) {
					try {
						cookie = playerService.getCookie();
					} catch (RemoteException e) {
						Log.e(TAG, e.getMessage());
					}
				}
				if (TextUtils.isEmpty(cookie))
					return;
				loopHandler
						.sendMessage(loopHandler.obtainMessage(
								PLAYER_SERVICE_MESSAGES.LOGIN_SUCCESS_COMMAND,
								cookie));
			} else if (action.equals("com.oblatro.connectionstatechanged")) {
				// The extra under the same key as the action is a boolean and is passed on boxed
				// as the message object.
				boolean isConnectionFailed = intent.getExtras().getBoolean(
						"com.oblatro.connectionstatechanged");
				loopHandler
						.sendMessage(loopHandler
								.obtainMessage(
										PLAYER_SERVICE_MESSAGES.CONNECTION_STATE_CHANGED_MESSAGE,
										isConnectionFailed));
			} else if (action.equals("com.oblatro.loginerror")) {
				// The string extra is handed to loginFailed, which shows it as the text of the
				// login error dialog.
				String cookie = intent.getExtras().getString(
						"com.oblatro.loginerror");
				loopHandler.sendMessage(loopHandler.obtainMessage(
						PLAYER_SERVICE_MESSAGES.LOGIN_ERROR_COMMAND, cookie));
			} else if (action
					.equals("com.oblatro.conflicterrormessage")) {
				loopHandler.sendMessage(loopHandler
						.obtainMessage(
								PLAYER_SERVICE_MESSAGES.CONFLICT_ERROR_MESSAGE,
								null));
			} else if (action
					.equals("com.oblatro.connectivityerrormessage")) {
				loopHandler.sendMessage(loopHandler.obtainMessage(
						PLAYER_SERVICE_MESSAGES.CONNECTIVITY_ERROR_MESSAGE,
						null));
			} else if (action
					.equals("com.oblatro.gettingtrackurlerrormessage")) {
				String errorMessage = intent
						.getExtras()
						.getString(
								"com.oblatro.gettingtrackurlerrormessage");
				loopHandler.sendMessage(loopHandler.obtainMessage(
						PLAYER_SERVICE_MESSAGES.GETTING_TRACKURL_ERROR_MESSAGE,
						errorMessage));
			} else if (action
					.equals("com.oblatro.unknownerrormessage")) {
				String errorMessage = intent.getExtras().getString(
						"com.oblatro.unknownerrormessage");
				loopHandler.sendMessage(loopHandler.obtainMessage(
						PLAYER_SERVICE_MESSAGES.UNKNOWN_ERROR_MESSAGE,
						errorMessage));
			} else if (action
					.equals("com.oblatro.gettingshuffledtrackerrormessage")) {
				String errorMessage = intent
						.getExtras()
						.getString(
								"com.oblatro.gettingshuffledtrackerrormessage");
				loopHandler
						.sendMessage(loopHandler
								.obtainMessage(
										PLAYER_SERVICE_MESSAGES.GETTING_SHUFFLED_TRACK_ERROR_MESSAGE,
										errorMessage));
			} else if (action
					.equals("com.oblatro.startingshuffleerrormessage")) {
				String errorMessage = intent
						.getExtras()
						.getString(
								"com.oblatro.startingshuffleerrormessage");
				loopHandler.sendMessage(loopHandler.obtainMessage(
						PLAYER_SERVICE_MESSAGES.STARTING_SHUFFLE_ERROR_MESSAGE,
						errorMessage));
			}
		}
	};

	/**
	 * Message codes for loopHandler; they only need to be distinct from one another.
	 */
	private static final class PLAYER_SERVICE_MESSAGES {
		private static final int LOGIN_SUCCESS_COMMAND = 0;
		private static final int LOGIN_ERROR_COMMAND = 1;
		private static final int CHANGE_TRACK_STATUS = 2;
		private static final int CHANGE_SHUFFLE_TRACK_STATUS = 3;
		private static final int GETTING_TRACKURL_ERROR_MESSAGE = 4;
		private static final int CONFLICT_ERROR_MESSAGE = 5;
		private static final int UNKNOWN_ERROR_MESSAGE = 6;
		private static final int CONNECTION_STATE_CHANGED_MESSAGE = 7;
		private static final int CONNECTIVITY_ERROR_MESSAGE = 8;
		private static final int GETTING_SHUFFLED_TRACK_ERROR_MESSAGE = 9;
		private static final int STARTING_SHUFFLE_ERROR_MESSAGE = 10;
	}

	/**
	 * Public ids accepted by showError, one per dialog layout that showError builds.
	 */
	public static final class DIALOG_ERROR_MESSAGES {
		public static final int DIALOG_LOGIN_ERROR_MESSAGE = 0;
		public static final int DIALOG_CONFLICT_MESSAGE = 1;
		public static final int DIALOG_GET_TRACK_URL_ERROR_MESSAGE = 2;
		public static final int DIALOG_UNKNOWN_ERROR_MESSAGE = 3;
		public static final int DIALOG_ERROR_PLAYING_TRACK = 4;
		public static final int DIALOG_ERROR_NO_CONNECTION = 5;
		public static final int DIALOG_SIGN_UP_ERROR_MESSAGE = 6;
		public static final int DIALOG_START_SHUFFLING_FAILED = 7;
		public static final int DIALOG_GETTING_SHUFFLED_TRACK_FAILED = 8;
	}

	/**
	 * Created on the main thread together with the activity, so handleMessage always runs there,
	 * including work that starts on binder threads.
	 */
	private Handler loopHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case PLAYER_SERVICE_MESSAGES.LOGIN_SUCCESS_COMMAND:
				// The message object is the cookie string read from the service in
				// mStatusListener.
				onLoginSuccess((String) msg.obj);
				break;
			case PLAYER_SERVICE_MESSAGES.LOGIN_ERROR_COMMAND:
				loginFailed((String) msg.obj);
				break;
			case PLAYER_SERVICE_MESSAGES.CHANGE_TRACK_STATUS:
				changeTrackStatus((TrackStatusCallback) msg.obj);
				break;
			case PLAYER_SERVICE_MESSAGES.CHANGE_SHUFFLE_TRACK_STATUS:
				changeShuffleTrackStatus((ShuffledTrackStatusCallback) msg.obj);
				break;
			case PLAYER_SERVICE_MESSAGES.GETTING_TRACKURL_ERROR_MESSAGE:
				// The player's status display is reset before the dialog, whose positive button
				// lets the user skip to the next track.
				if (playerView != null)
					playerView.resetPlayerStatus();
				showError(DIALOG_ERROR_MESSAGES.DIALOG_GET_TRACK_URL_ERROR_MESSAGE,
						(String) msg.obj);
				break;
			case PLAYER_SERVICE_MESSAGES.UNKNOWN_ERROR_MESSAGE:
				// The service's text is dropped here; the dialog shows a fixed internal-error
				// string.
				showError(DIALOG_ERROR_MESSAGES.DIALOG_UNKNOWN_ERROR_MESSAGE,
						null);
				break;
			case PLAYER_SERVICE_MESSAGES.CONFLICT_ERROR_MESSAGE:
				showError(DIALOG_ERROR_MESSAGES.DIALOG_CONFLICT_MESSAGE, null);
				break;
			case PLAYER_SERVICE_MESSAGES.CONNECTIVITY_ERROR_MESSAGE:
				onConnectivityErrorMessage();
				break;
			case PLAYER_SERVICE_MESSAGES.GETTING_SHUFFLED_TRACK_ERROR_MESSAGE:
				// Both shuffle failures wipe the shuffle screen's titles before showing their
				// dialog.
				if (shufflePlayerView != null)
					shufflePlayerView.cleanTitles();
				showError(
						DIALOG_ERROR_MESSAGES.DIALOG_GETTING_SHUFFLED_TRACK_FAILED,
						(String) msg.obj);
				break;
			case PLAYER_SERVICE_MESSAGES.STARTING_SHUFFLE_ERROR_MESSAGE:
				if (shufflePlayerView != null)
					shufflePlayerView.cleanTitles();
				showError(DIALOG_ERROR_MESSAGES.DIALOG_START_SHUFFLING_FAILED,
						(String) msg.obj);
				break;
			}
		}
	};

	/**
	 * Called by the service on a binder thread; the three values are packed into one
	 * TrackStatusCallback object and handed to the main thread.
	 */
	private ITrackStatusCallback mTrackStatusCallback = new ITrackStatusCallback.Stub() {

		@Override
		public void trackStatusUpdated(int index, int status,
				TrackItem currentPlayingTrack) throws RemoteException {
			loopHandler.sendMessage(loopHandler.obtainMessage(
					PLAYER_SERVICE_MESSAGES.CHANGE_TRACK_STATUS,
					new TrackStatusCallback(index, status, currentPlayingTrack)));

		}
	};

	/**
	 * Same hand-off as above for shuffle status, which also carries the shuffled title.
	 */
	private IShuffledTrackCallback mShuffledTrackCallback = new IShuffledTrackCallback.Stub() {

		@Override
		public void shuffledTrackUpdated(int status,
				TrackItem currentPlayingTrack, String shuffledTitle)
				throws RemoteException {
			loopHandler.sendMessage(loopHandler.obtainMessage(
					PLAYER_SERVICE_MESSAGES.CHANGE_SHUFFLE_TRACK_STATUS,
					new ShuffledTrackStatusCallback(status,
							currentPlayingTrack, shuffledTitle)));

		}
	};

	/**
	 * The receiver is registered before the service is started, so broadcasts sent while the
	 * service logs in are not missed.
	 */
	private void bindPlayerService() {
		IntentFilter f = new IntentFilter();
		f.addAction("com.oblatro.loginsuccess");
		f.addAction("com.oblatro.loginerror");
		f.addAction("com.oblatro.conflicterrormessage");
		f.addAction("com.oblatro.connectivityerrormessage");
		f.addAction("com.oblatro.unknownerrormessage");
		f.addAction("com.oblatro.gettingtrackurlerrormessage");
		f.addAction("com.oblatro.connectionstatechanged");
		f.addAction("com.oblatro.gettingshuffledtrackerrormessage");
		f.addAction("com.oblatro.startingshuffleerrormessage");
		registerReceiver(mStatusListener, f);
		playerIntent = new Intent(this, OblatroPlayerService.class);
		// Starting the service as well as binding keeps it running on its own until logout calls
		// stopService, not only while bound.
		startService(playerIntent);
		// When binding fails only a log line is written; playerService stays null and a later
		// login() will try to bind again.
		if (!bindService(playerIntent, mConnection, Context.BIND_AUTO_CREATE)) {
			Log.e(TAG, "Binding to service failed " + mConnection);
		}
	}

	@Override
	protected void onDestroy() {
		if (playerView != null)
			playerView.onStop();
		// Callbacks, receiver and binding are released only when a service reference exists; after
		// logout they were already released there.
		if (playerService != null) {
			try {
				playerService
						.unregisterTrackStatusCallback(mTrackStatusCallback);
				playerService
						.unregisterShuffledTrackCallback(mShuffledTrackCallback);
				unregisterReceiver(mStatusListener);
				unbindService(mConnection);

			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage());
			}
		}

		super.onDestroy();
	}

	/**
	 * The order matters: the views stop first, the service is told to log out while still bound,
	 * then callbacks, receiver and binding are released and the service is stopped. Explicitly
	 * unbinding does not invoke onServiceDisconnected, so the fields are cleared here by hand, and
	 * the null playerService makes the next login() bind from scratch.
	 */
	public void logout() {
		try {
			if (playerView != null)
				playerView.onStop();
			if (shufflePlayerView != null)
				shufflePlayerView.onStop();
			playerService.logout();
			playerService.unregisterTrackStatusCallback(mTrackStatusCallback);
			playerService
					.unregisterShuffledTrackCallback(mShuffledTrackCallback);
			playerService = null;
			unregisterReceiver(mStatusListener);
			unbindService(mConnection);

			stopService(playerIntent);
			libraryView = null;
			playerView = null;
			shufflePlayerView = null;
			showLoginView();

		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}

	}

	/**
	 * Runs in two passes when unbound: the first call only binds, and onServiceConnected calls
	 * login() again, which then sends the stored username and password to the service. The
	 * progress dialog is shown only when credentials exist and the login or sign-up screen is
	 * current.
	 */
	public void login() {
		try {
			View v = mainContentLayout.getCurrentView();
			if (!userCredentials.isEmpty()
					&& ((v instanceof LoginView) || ((v instanceof SignUpView)))) {
				showProgress(getString(R.string.login_progress_title),
						getString(R.string.login_progress_message));
			}
			if (playerService == null)
				bindPlayerService();
			else
				playerService.login(userCredentials.getUserName(),
						userCredentials.getPassword());

		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * The cookie is installed before anything else so that HTTP commands started next already
	 * carry the session, and the credentials are saved only after a successful login.
	 */
	private void onLoginSuccess(String cookieStr) {
		setCookie(cookieStr);
		hideProgress();
		saveCredentials(userCredentials.getUserName(),
				userCredentials.getPassword());

		// From the login or sign-up screen the user is moved to the library; on any other screen
		// the library repeats its last task, which covers a re-login triggered mid-session.
		View v = mainContentLayout.getCurrentView();
		if ((v instanceof LoginView) || (v instanceof SignUpView)) {
			if (libraryView == null)
				createMyLibraryView();
			libraryView.loadSelectedView();
			showLibraryView();
		} else if (libraryView != null)
			libraryView.performLastTask();

		// The user-messages request is sent only when some network is connected.
		if (isConnected()) {
			UserMessagesCommand userMessagesCommand = new UserMessagesCommand(
					OblatroActivity.this);
			userMessagesCommand.execute();
		}

	}

	/**
	 * Replaces every cookie in the shared HTTP client with one cookie named "HST" holding the
	 * session value and a fixed domain. The store is locked for the clear and the add, so another
	 * thread using the same store does not see it empty between the two steps.
	 */
	private void setCookie(String cookieStr) {
		synchronized (AsyncUserCommand.getHttpClient(
				OblatroActivity.this.getApplicationContext())
				.getCookieStore()) {
			AsyncUserCommand.getHttpClient(
					OblatroActivity.this.getApplicationContext())
					.getCookieStore().clear();
			BasicClientCookie cookie = new BasicClientCookie(
					"HST", cookieStr);
			cookie.setDomain("music-service.example");

			AsyncUserCommand
					.getHttpClient(
							OblatroActivity.this.getApplicationContext())
					.getCookieStore().addCookie(cookie);
		}
	}

	/**
	 * The progress dialog is hidden first so the error dialog is not covered by it.
	 */
	private void loginFailed(String message) {
		hideProgress();
		showError(DIALOG_ERROR_MESSAGES.DIALOG_LOGIN_ERROR_MESSAGE, message);
	}

	protected void changeTrackStatus(TrackStatusCallback trackStatusCallback) {
		if (playerView != null)
			playerView.updateTrackStatus(trackStatusCallback);
	}

	/**
	 * Casts the current view to BaseView, so every child of the layout is expected to extend it.
	 */
	private void onConnectivityErrorMessage() {
		showError(DIALOG_ERROR_MESSAGES.DIALOG_ERROR_NO_CONNECTION, null);
		BaseView v = (BaseView) mainContentLayout.getCurrentView();
		v.onConnectivityErrorMessage();
	}

	protected void changeShuffleTrackStatus(
			ShuffledTrackStatusCallback trackStatusCallback) {
		if (shufflePlayerView != null)
			shufflePlayerView.updateTrackStatus(trackStatusCallback);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return (super.onCreateOptionsMenu(menu));
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Menu preparation and item handling are both passed to whichever screen is showing, and
		// true is always returned.
		BaseView v = (BaseView) mainContentLayout.getCurrentView();
		v.onPrepareOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		BaseView v = (BaseView) mainContentLayout.getCurrentView();
		v.onOptionsItemSelected(item);
		return true;
	}

	public void showLibraryView() {
		if (libraryView == null)
			createMyLibraryView();
		showView(libraryView);

	}

	/**
	 * Creates the player view if it was dropped on disconnect or logout, and reloads its playlist
	 * from the service only when asked.
	 */
	public void showPlayerView(boolean synchPlayList) {
		if (playerView == null)
			createPlayerView();

		if (synchPlayList)
			playerView.syncPlaylist();
		showView(playerView);

	}

	/**
	 * Chooses the shuffle screen while the service is in server shuffle mode and the playlist
	 * screen otherwise.
	 */
	public void showRelevantPlayerView() {
		if (isServerShuffle())
			showShuffleView();
		else
			showPlayerView(true);
	}

	private void showShuffleView() {
		if (shufflePlayerView == null)
			createShufflePlayerView();

		shufflePlayerView.syncCurrentTrack();
		showView(shufflePlayerView);

	}

	/**
	 * In server shuffle the local playlist is cleared in the service and in the view before the
	 * shuffle screen is shown. Otherwise the playlist is reloaded first, and with zero tracks the
	 * library is shown instead of an empty player.
	 */
	private void showSuitableView() {
		if (isServerShuffle()) {
			cleanPlaylist();
			showShuffleView();
			shufflePlayerView.syncCurrentTrack();
		} else {
			if (playerView == null)
				createPlayerView();
			playerView.syncPlaylist();
			if (playerView.getPlaylistSize() > 0)
				showPlayerView(true);
			else
				showLibraryView();
		}

	}

	/**
	 * The folder list is sent as one comma-joined string: {"a", "b"} becomes "a,b", and a null
	 * array becomes an empty string.
	 */
	public void startShuffleOnServer(String[] loadedFolders,
			String shufflingItemName) {

		String parents = null;
		if (loadedFolders != null)
			parents = TextUtils.join(",", loadedFolders);
		else
			parents = "";

		startShuffleOnServer(parents, shufflingItemName);
	}

	/**
	 * The shuffle screen is shown and the playlist view emptied before the remote call, so the
	 * user already sees the shuffle state while the service starts it.
	 */
	public void startShuffleOnServer(String parents, String shufflingItemName) {
		try {

			showShuffleView();
			if (playerView != null)
				playerView.clearPlaylist();

			playerService.startShuffleOnServer(parents, shufflingItemName);
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back leaves a player screen for the library, steps back inside the current library tab
		// and clears its filter text, or leaves sign-up for login; everything else goes to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			View v = mainContentLayout.getCurrentView();
			if (v instanceof PlayerView || v instanceof ShufflePlayerView) {
				showLibraryView();
				return true;
			}

			if (v instanceof MyLibraryView) {
				BaseNavigation baseView = libraryView.getCurrentTabView();
				if (baseView != null && baseView.backExist()) {
					baseView.goBack();
					libraryView.clearFilteredTextInCurrentView();
					return true;
				}
			}
			if (v instanceof SignUpView) {
				showLoginView();
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Updates the in-memory credentials and writes them to the preferences file; commit writes
	 * synchronously, so the values are stored when this returns.
	 */
	public void saveCredentials(String username, String password) {

		if (userCredentials == null)
			userCredentials = new UserCredentials();
		userCredentials.setUserName(username);
		userCredentials.setPassword(password);

		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString(OBLATRO_USERNAME, username);
		editor.putString(OBLATRO_PASSWORD, password);
		editor.commit();
	}

	public void play() {
		try {
			playerService.play();
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void playIndex(int index) {
		try {
			playerService.playIndex(index);
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void pause() {
		try {
			playerService.pause();
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void stop() {
		try {
			playerService.stop();
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void playPrev() {
		try {
			playerService.playPrevTrack();
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void playNext() {
		try {
			playerService.playNextTrack();
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	/**
	 * Returns false when the remote call fails.
	 */
	public boolean isPlaying() {
		try {
			return playerService.isPlaying();
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
		return false;
	}

	/**
	 * Returns -1 when the service is not bound or the remote call fails.
	 */
	public int getPosition() {
		if (playerService != null)
			try {
				return playerService.getPosition();
			} catch (RemoteException e) {
				Log.e(TAG, e.getMessage());
			}
		return -1;
	}

	public void getCurrentPlayingTrackStatusAsync() {
		try {
			playerService.getCurrentPlayingTrackStatusAsync();
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void getCurrentShufflePlayingTrackStatusAsync() {
		try {
			playerService.getShuffleCurrentPlayingTrackStatusAsync();
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void removeTrackFromPlaylist(int position) {
		try {
			// The track is removed in the service first and then from the view at the same index,
			// so both lists keep the same order.
			playerService.removeTrackFromPlaylist(position);
			playerView.removeTrack(position);

		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void cleanPlaylist() {
		try {
			playerService.clearPlaylist();
			if (playerView != null)
				playerView.clearPlaylist();
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public List<TrackItem> getPlaylist() {
		try {
			return playerService.getPlaylist();
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}

		return null;
	}

	public void addTrackToPlaylist(TrackItem item, boolean autoPlay) {
		try {
			// Any server shuffle is stopped before a track is added, so the local playlist becomes
			// the active source again.
			playerService.stopShuffleOnServer();
			playerService.addTrackToPlaylist(item, autoPlay);
			playerView.addTrack(item);
			if (autoPlay)
				showPlayerView(false);
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}

	}

	public void addTracksToPlaylist(List<TrackItem> tracksToAdd,
			boolean autoPlay) {
		try {
			playerService.stopShuffleOnServer();
			// The view is updated before the service call here, the reverse of the single-track
			// case.
			playerView.addTracks(tracksToAdd);
			playerService.addTracksToPlaylist(tracksToAdd, autoPlay);
			// With an empty list and autoPlay there is nothing to start, so the player shows the
			// default track title with no artwork and a zero value.
			if (tracksToAdd.size() == 0 && autoPlay) {
				playerView
						.updatePlayerStatus(
								getString(R.string.playlist_default_track_title),
								null, 0L);
			}
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}

	}

	/**
	 * Returns false when the service is unbound or the remote call fails; getRepeatMode below
	 * works the same way.
	 */
	public boolean getShuffleMode() {
		if (playerService == null)
			return false;
		try {
			return playerService.getShuffle();
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
		return false;
	}

	public void setShuffleMode(boolean shuffleMode) {
		try {
			playerService.setShuffle(shuffleMode);
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public boolean getRepeatMode() {
		if (playerService == null)
			return false;
		try {
			return playerService.getRepeat();
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
		return false;
	}

	public void setRepeatMode(boolean repeatMode) {
		try {
			playerService.setRepeat(repeatMode);
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
	}

	public void showUpgradeDialog() {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				OblatroActivity.this);
		dialogBuilder.setIcon(android.R.drawable.ic_dialog_info);
		dialogBuilder.setTitle(R.string.app_name);
		dialogBuilder.setPositiveButton(R.string.ok,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						// Confirming the upgrade dialog closes the activity.
						OblatroActivity.this.finish();
					}
				});
		dialogBuilder.setMessage(getString(R.string.upgrade_dialog_msg));
		dialogBuilder.show();
	}

	/**
	 * Any progress dialog is hidden first. Each case sets the message and title, and the create()
	 * results are not used; the single show() at the end builds and displays the dialog.
	 */
	public void showError(int id, String message) {
		hideProgress();
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(
				OblatroActivity.this);
		dialogBuilder.setIcon(android.R.drawable.ic_dialog_alert);

		switch (id) {
		case DIALOG_ERROR_MESSAGES.DIALOG_LOGIN_ERROR_MESSAGE:
			dialogBuilder.setMessage(message);
			dialogBuilder.setTitle(R.string.login_error_title)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		case DIALOG_ERROR_MESSAGES.DIALOG_CONFLICT_MESSAGE:
			dialogBuilder.setMessage(R.string.conflict_error_message);
			dialogBuilder
					.setTitle(R.string.conflict_error_title)
					.setPositiveButton(R.string.login_btn,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									// The conflict dialog lets the user log in again with the
									// stored credentials.
									login();
								}
							})
					.setNegativeButton(R.string.cancel_btn,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		case DIALOG_ERROR_MESSAGES.DIALOG_SIGN_UP_ERROR_MESSAGE:
			dialogBuilder.setMessage(message);
			dialogBuilder.setTitle(R.string.sign_up_error_title)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		case DIALOG_ERROR_MESSAGES.DIALOG_GET_TRACK_URL_ERROR_MESSAGE:
			dialogBuilder.setMessage(message);
			dialogBuilder
					.setTitle(R.string.error)
					.setPositiveButton(R.string.play_next_track_btn,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									playNext();
								}
							})
					.setNegativeButton(R.string.cancel_btn,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		case DIALOG_ERROR_MESSAGES.DIALOG_UNKNOWN_ERROR_MESSAGE:
			dialogBuilder.setMessage(R.string.internal_error);
			dialogBuilder.setTitle(R.string.error)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		case DIALOG_ERROR_MESSAGES.DIALOG_ERROR_PLAYING_TRACK:
			// The error-playing-track string is used as a format pattern with the given message as
			// its argument.
			String errorMessage = String.format(
					getString(R.string.error_playing_track), message);
			dialogBuilder.setMessage(errorMessage);
			dialogBuilder.setTitle(R.string.error)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		case DIALOG_ERROR_MESSAGES.DIALOG_ERROR_NO_CONNECTION:
			dialogBuilder.setMessage(R.string.connectivity_error_message);
			dialogBuilder.setTitle(R.string.error)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		case DIALOG_ERROR_MESSAGES.DIALOG_START_SHUFFLING_FAILED:
			dialogBuilder.setMessage(R.string.shuffle_error_title);
			dialogBuilder.setTitle(R.string.error)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		case DIALOG_ERROR_MESSAGES.DIALOG_GETTING_SHUFFLED_TRACK_FAILED:
			dialogBuilder.setMessage(message);
			dialogBuilder.setTitle(R.string.error)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();
			break;
		default:
			// Ids with no case of their own show the given message under the internal-error title.
			dialogBuilder.setMessage(message);
			dialogBuilder.setTitle(R.string.internal_error)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {

								}
							}).create();

		}
		dialogBuilder.show();
	}

	/**
	 * Shows the player with an empty list and a loading title while the items are fetched
	 * elsewhere.
	 */
	public void addMenuItemToPlaylist() {
		showPlayerView(true);
		playerView.clearPlaylist();
		playerView.updatePlayerStatus(
				getString(R.string.playlist_loading_items), null, 0L);
	}

	private void createPlayerView() {
		playerView = new PlayerView(this);
		addViewToContentLayout(playerView);
	}

	private void createShufflePlayerView() {
		shufflePlayerView = new ShufflePlayerView(this);
		addViewToContentLayout(shufflePlayerView);
	}

	private void createMyLibraryView() {
		libraryView = new MyLibraryView(this);
		addViewToContentLayout(libraryView);
	}

	private void createLoginView() {
		loginView = new LoginView(this);
		addViewToContentLayout(loginView);
	}

	private void createSignUpView() {
		signUpView = new SignUpView(OblatroActivity.this);
		addViewToContentLayout(signUpView);
	}

	/**
	 * Appends at the end, so the child index follows the creation order.
	 */
	private void addViewToContentLayout(View view) {
		mainContentLayout.addView(view);
	}

	/**
	 * Logs in with whatever userCredentials holds at this point.
	 */
	public void onSignUpSuccess() {
		login();
	}

	public void onSignUpFailed(String responseError) {

		SharedPreferences settings = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		// Clears the whole preferences file, so the saved username and password are both removed.
		editor.clear();
		editor.commit();

		showError(DIALOG_ERROR_MESSAGES.DIALOG_SIGN_UP_ERROR_MESSAGE,
				responseError);
	}

	public void showUserMessages(ArrayList<String> userMessages) {
		View v = mainContentLayout.getCurrentView();
		// Messages are shown only past the login and sign-up screens and only when the list has at
		// least one entry.
		if (!(v instanceof LoginView) && !(v instanceof SignUpView)
				&& userMessages.size() > 0) {
			DialogUserMessage userMessageDialog = new DialogUserMessage(
					OblatroActivity.this, userMessages);
			userMessageDialog.show();
		}
	}

	/**
	 * The input method manager is looked up once on first use and then cached.
	 */
	public InputMethodManager getImm() {
		if (imm == null)
			imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		return imm;
	}

	public UserCredentials getUserCredentials() {
		return userCredentials;
	}

	public void showSignUpView() {
		showView(signUpView);

	}

	public void showLoginView() {
		if (loginView == null)
			createLoginView();
		// The login fields are refilled from userCredentials each time the screen is shown, so
		// credentials loaded since the last visit appear.
		loginView.updateFields(userCredentials);
		showView(loginView);

	}

	/**
	 * True when any one of mobile, Wi-Fi or WiMAX reports a connection; for example, Wi-Fi
	 * connected with no mobile info gives true, and a missing connectivity manager gives false.
	 */
	public boolean isConnected() {
		boolean isConnected = false;

		if (connectivityManager != null) {
			final NetworkInfo mobile = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			final NetworkInfo wifi = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			final NetworkInfo wimax = connectivityManager
					.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);

			// Devices without a given radio return no info for that network type
			isConnected = (mobile != null && mobile.isConnected())
					|| (wifi != null && wifi.isConnected())
					|| (wimax != null && wimax.isConnected());
		}
		return isConnected;
	}

	/**
	 * Returns false when the remote call fails.
	 */
	public boolean isServerShuffle() {
		try {
			return playerService.getServerShuffleMode();
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
		return false;
	}

	public boolean isServerShuffleItemMode() {
		try {
			return playerService.isServerShuffleItemMode();
		} catch (RemoteException e) {
			Log.e(TAG, e.getMessage());
		}
		return false;
	}

	/**
	 * False only when server shuffle is on and not in item mode; with shuffle off, or shuffle on
	 * in item mode, the result is true.
	 */
	public boolean isShowShuffleAllLibrary() {
		boolean isShuffle = isServerShuffle();
		if (!isShuffle || (isShuffle && isServerShuffleItemMode()))
			return true;
		return false;
	}
}
