/*
 * Runs an Android service that streams tracks from a remote server through one MediaPlayer, either
 * from a local now-playing list (optionally shuffled on the device) or from a shuffle session kept
 * on the server. Binder calls are posted as loopHandler messages, while widget and media-button
 * intents arrive through mIntentReceiver; both paths end in the same private methods that change
 * the playlist pointers and mState. Network work runs in AsyncUserCommand subclasses, and their
 * onPostExecute results feed back into play(...), login() or handleShuffledTrackResponse. Status
 * goes out through two RemoteCallbackLists, the widget provider, broadcasts and an ongoing
 * notification. A 401 from any server command triggers login(), and a successful login posts
 * PERFORM_TASK, which replays the pending track or shuffle request.
 */
package com.oblatro.player;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.oblatro.AsyncResponse;
import com.oblatro.AsyncUserCommand;
import com.oblatro.OblatroActivity;
import com.oblatro.OblatroUtils;
import com.oblatro.OblatroWidget;
import com.oblatro.MediaButtonIntentReceiver;
import com.oblatro.R;
import com.oblatro.TrackItem;
import com.oblatro.UserCredentials;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.cookie.Cookie;
import org.apache.http.message.BasicNameValuePair;
import org.w3c.dom.Document;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * The fields below are shared by the handler, the broadcast receiver, the MediaPlayer listeners
 * and the onPostExecute methods of the commands, so a change to one path has to keep the pointer
 * and state rules that the others rely on.
 */
public class OblatroPlayerService extends Service {
	private final String TAG = "OblatroPlayerService";

	/**
	 * Each of these strings is used both as the broadcast Intent action and as the extra key in
	 * notifyChange and onLoginSuccess, so a receiver reads the message under the same string it
	 * filtered on.
	 */
	public static final String LOGIN_SUCCESS = "com.oblatro.loginsuccess";
	public static final String LOGIN_ERROR = "com.oblatro.loginerror";
	public static final String CONFLICT_ERROR_MESSAGE = "com.oblatro.conflicterrormessage";
	public static final String GETTING_TRACKURL_ERROR_MESSAGE = "com.oblatro.gettingtrackurlerrormessage";
	public static final String CONNECTIVITY_ERROR_MESSAGE = "com.oblatro.connectivityerrormessage";
	public static final String STARTING_SHUFFLE_ERROR_MESSAGE = "com.oblatro.startingshuffleerrormessage";
	public static final String GETTING_SHUFFLED_TRACK_ERROR_MESSAGE = "com.oblatro.gettingshuffledtrackerrormessage";
	public static final String UNKNOWN_ERROR_MESSAGE = "com.oblatro.unknownerrormessage";
	public static final String CONNECTION_STATE_CHANGED = "com.oblatro.connectionstatechanged";
	public static final String STOP_ACTION = "com.oblatro.musicservicecommand.stop";

	/**
	 * Extra key that mIntentReceiver reads; the value "appwidgetupdate" makes it redraw the
	 * widgets, whatever the action was.
	 */
	public static final String CMDNAME = "command";
	/**
	 * Each of these actions, plus SERVICECMD, is added to the IntentFilter in onCreate and
	 * dispatched in mIntentReceiver.onReceive.
	 */
	public static final String PAUSE_ACTION = "com.oblatro.musicservicecommand.pause";
	public static final String NEXT_ACTION = "com.oblatro.musicservicecommand.next";
	public static final String PREV_ACTION = "com.oblatro.musicservicecommand.prev";
	public static final String TOGGLEPAUSE_ACTION = "com.oblatro.musicservicecommand.togglepause";
	public static final String SHUFFLE_ACTION = "com.oblatro.musicservicecommand.toggleshuffle";
	public static final String LOOP_ACTION = "com.oblatro.musicservicecommand.toggleloop";
	public static final String SHUFFLEALL_ACTION = "com.oblatro.musicservicecommand.toggleserver";
	public static final String SERVICECMD = "com.oblatro.musicservicecommand";

	/**
	 * The same id is passed to every start and stop of the foreground notification, so each new
	 * track replaces the previous notification and a stop removes it.
	 */
	private static final int NOTIFY_ID = 1;
	/**
	 * Static, so every service instance draws from one generator; only addTracksToShuffledPlaylist
	 * uses it.
	 */
	private static Random rnd = new Random();
	/**
	 * RemoteCallbackList drops callbacks whose client process has died; every beginBroadcast below
	 * is paired with finishBroadcast.
	 */
	private RemoteCallbackList<ITrackStatusCallback> mTrackStatusCallbacks = new RemoteCallbackList<ITrackStatusCallback>();
	private RemoteCallbackList<IShuffledTrackCallback> mShuffledTrackCallbacks = new RemoteCallbackList<IShuffledTrackCallback>();

	/**
	 * One player for the whole service life: play(...) resets it for each new track, and onDestroy
	 * releases it, after which it must not be used.
	 */
	private MediaPlayer mp = new MediaPlayer();

	private UserCredentials userCredentials = null;
	/**
	 * Set by onLoginSuccess and cleared by logout; the binder's getCookie returns only its value,
	 * or null before login.
	 */
	private Cookie currentCookie = null;
	/**
	 * Tracks in the order they were added. When shuffleMode is on, shufflePlaylist maps a shuffled
	 * position to an index in playlist; when it is off, shufflePlaylist is kept empty.
	 */
	private List<TrackItem> playlist = new ArrayList<TrackItem>();
	private List<Integer> shufflePlaylist = new ArrayList<Integer>();

	/**
	 * At most one instance of each command is remembered; getTrackUrl, login, startShuffleOnServer
	 * and getShuffledTrack cancel the previous one before starting another, so a stale response
	 * cannot override a newer request.
	 */
	private PlayerCommand playerCommand = null;
	private CloseTrackTransactionCommand closeTrackTransactionCommand = null;
	private LoginCommand loginCommand = null;
	private StartShuffleCommand startShuffleCommand = null;
	private GetShuffledTrackCommand getShuffledTrackCommand = null;

	/**
	 * Positions in shufflePlaylist while shuffleMode is on, otherwise indexes in playlist; -1
	 * means none. Example with three tracks and current 1: prev 0, next 2.
	 */
	private int currTrackIndex = -1, nextTrackIndex = -1, prevTrackIndex = -1;
	/**
	 * startInPauseMode is set when pause arrives before audio has started; play(...) then drops
	 * the fetched URL, and playExternal fetches it again on resume.
	 */
	private boolean shuffleMode = false, repeatMode = false, startInPauseMode = false;
	/**
	 * Id of the track whose URL PlayerCommand is fetching; it stays set after a 401 so
	 * performLastTask can retry the same track once login succeeds.
	 */
	private String currentTaskTrackId = null;
	private TrackItem currentlyPlayingTrack = null;
	/**
	 * Transaction id that the server returned with the current URL; sendCompleteTrack closes it on
	 * the server and clears it.
	 */
	private String currentlyPlayingTrackTransactionId = null;
	// One of the TrackStatus values
	private int mState = TrackStatus.STOPPED;
	/**
	 * Remembers across several call-state changes that playback must resume when the phone returns
	 * to idle.
	 */
	private boolean mResumeAfterCall = false;
	private boolean loggedIn = false;
	/**
	 * Set only by onError when there is no network; the binder exposes it and clears it back to
	 * the empty string.
	 */
	private String lastErrorMessage = "";

	private OblatroWidget mAppWidgetProvider = OblatroWidget.getInstance();

	/**
	 * While true, next and previous tracks come from the server via GetShuffledTrackCommand, and
	 * the local shuffle and repeat toggles are ignored.
	 */
	private boolean serverShuffleMode = false;

	/**
	 * Server position and session id from the last shuffle response; both are sent back with every
	 * getshuffledtrack request and are null until the first response arrives.
	 */
	private Integer serverShuffleCurrentItemIndex = null;
	private String serverShuffleId = null;
	/**
	 * Display name and parents of the running server shuffle; togglePause uses them to restart the
	 * same shuffle, and the shuffled-track callbacks report the name.
	 */
	private ServerShuffleItem serverShuffleItem = null;

	private AudioManager audioManager;
	private ConnectivityManager connectivityManager;

	/**
	 * Set only when a shuffle request gets a 401; performLastTask replays it after login and then
	 * clears it.
	 */
	private LastShuffleOnServerCommand lastShuffleOnServerCommand = null;

	/**
	 * Time of the last pause in milliseconds; onBufferingUpdate compares it with the clock to stop
	 * a long pause.
	 */
	private Long pausedAt = 0L;

	private PhoneStateListener mPhoneStateListener = new PhoneStateListener() {
		private FadeVolumeTask mFadeVolumeTask = null;

		// Pauses for a ringing call (only when the ringer volume is above zero) or an active call,
		// then fades playback back in over 5000 ms when the line goes idle, if it was playing
		// before.
		@Override
		public void onCallStateChanged(int state, String incomingNumber) {
			// Cancels a fade that is still running so two timers never set the volume at the same
			// time.
			if (mFadeVolumeTask != null) {
				mFadeVolumeTask.mTimer.cancel();
			}
			if (state == TelephonyManager.CALL_STATE_RINGING) {
				int ringvolume = audioManager.getStreamVolume(AudioManager.STREAM_RING);
				// With the ringer silenced an incoming call does not interrupt playback; the pause
				// then happens only when the call is answered (OFFHOOK).
				if (ringvolume > 0) {
					// The OR keeps the flag true when OFFHOOK follows RINGING: the first change
					// already paused, so isPlaying() is false by the time the second one arrives.
					mResumeAfterCall = (isPlaying() || mResumeAfterCall);
					pause();
				}

			} else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				mResumeAfterCall = (isPlaying() || mResumeAfterCall);
				pause();
			} else if (state == TelephonyManager.CALL_STATE_IDLE) {
				if (mResumeAfterCall) {
					// The FadeVolumeTask constructor calls onPreExecute before scheduling, so
					// play() resumes the paused player and the timer then raises the volume from
					// 0. With 5000 ms that is 250 steps of 20 ms each.
					mFadeVolumeTask = new FadeVolumeTask(FadeVolumeTask.FADE_IN, 5000) {

						@Override
						public void onPreExecute() {
							play();
						}

						@Override
						public void onPostExecute() {
							mFadeVolumeTask = null;
						}

					};
					// Cleared at once so a later IDLE without a call in between does not start
					// playback again.
					mResumeAfterCall = false;
				}
			}

		}
	};

	/**
	 * Handles actions from widgets, the notification and media buttons on the main thread, calling
	 * the same private methods as loopHandler.
	 */
	private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			final String cmd = intent.getStringExtra(CMDNAME);
			Log.e(TAG, "Service got cmd:" + cmd + ", action:" + action);

			// The widget ids come from the intent extra, and the current mState is drawn without
			// changing playback.
			if ("appwidgetupdate".equals(cmd)) {
				int[] appWidgetIds = intent.getIntArrayExtra("appWidgetIds");
				mAppWidgetProvider.performUpdate(OblatroPlayerService.this, appWidgetIds, null, mState);
			} else if (NEXT_ACTION.equals(action)) {
				// With an empty local list outside server shuffle there is nothing to skip to, so
				// the action stops playback instead.
				if (playlist.size() > 0 || serverShuffleMode) {
					playNextTrack(true);
				} else {
					stop();
				}
			} else if (PREV_ACTION.equals(action)) {
				if (playlist.size() > 0 || serverShuffleMode) {
					playPrevTrack(true);
				} else {
					stop();
				}
			} else if (TOGGLEPAUSE_ACTION.equals(action)) {
				togglePause();
			} else if (SHUFFLE_ACTION.equals(action)) {
				// Local shuffle and repeat only make sense for the local list, so these toggles
				// are ignored while the server chooses the order.
				if (!serverShuffleMode) {
					setShuffleMode(!shuffleMode);
				}
			} else if (SHUFFLEALL_ACTION.equals(action)) {
				// Toggles server shuffle: starts a shuffle of the whole library (null parameters)
				// or, when one is running, leaves it.
				if (!serverShuffleMode) {
					startShuffleOnServer(null);
				} else {
					// Cancelling the pending start keeps its response from restarting server
					// playback after the mode was left.
					if (startShuffleCommand != null) {
						startShuffleCommand.cancel(true);
					}
					stopShuffleOnServer();
					stop();
					if (playlist.size() > 0) {
						playTrack(0);
					}
				}
				notifyWidget(null, mState);
			} else if (LOOP_ACTION.equals(action)) {
				if (!serverShuffleMode) {
					setRepeatMode(!repeatMode);
				}
			} else if (STOP_ACTION.equals(action)) {
				stop();
			} else if (PAUSE_ACTION.equals(action)) {
				pause();
			}
		}

		// Pauses when the state is PLAYING, PREPARING or CONNECTING; otherwise it resumes the
		// current track, restarts the remembered server shuffle, or plays the local list.
		private void togglePause() {
			if (mState != TrackStatus.PAUSED && mState != TrackStatus.STOPPED) {
				pause();
			} else {
				if (currentlyPlayingTrack != null) {
					playExternal();
				} else {
					if (serverShuffleMode) {
						// Builds the {parents, name} pair in the order startShuffleOnServer reads
						// it; with no remembered item it stays null, which means the whole
						// library.
						String[] shuffle = null;
						if (serverShuffleItem != null) {
							shuffle = new String[]{serverShuffleItem.shuffleParents, serverShuffleItem.shuffleNameItem};
						}
						startShuffleOnServer(shuffle);
					} else {
						play();
					}
				}
			}
		}
	};
	/**
	 * Every binder command ends up here, so the private methods run on the thread that owns this
	 * handler instead of on binder threads. Each msg.obj type matches what the binder method put
	 * in.
	 */
	private Handler loopHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
				case PLAYER_COMMANDS.LOGIN_COMMAND:
					// The credentials are kept so that later 401 responses can log in again
					// without asking the client.
					userCredentials = (UserCredentials) msg.obj;
					login();
					break;
				case PLAYER_COMMANDS.PLAY_TRACK_INDEX_COMMAND:
					playExternal((Integer) msg.obj);
					break;
				case PLAYER_COMMANDS.PERFORM_TASK:
					performLastTask();
					break;
				case PLAYER_COMMANDS.ADD_MULTIPLE_TRACKS_COMMAND:
					// obj is the {List<TrackItem>, Boolean startPlaying} array built in
					// addTracksToPlaylist.
					Object[] obj = (Object[]) msg.obj;
					addItemsToNowPlayingList((List<TrackItem>)obj[0], (Boolean) obj[1]);
					break;
				case PLAYER_COMMANDS.STOP_COMMAND:
					stop();
					break;
				case PLAYER_COMMANDS.NEXT_TRACK_COMMAND:
					playNextTrack(true);
					break;
				case PLAYER_COMMANDS.PREV_TRACK_COMMAND:
					playPrevTrack(true);
					break;
				case PLAYER_COMMANDS.PLAY_TRACK_COMMAND:
					playExternal();
					break;
				case PLAYER_COMMANDS.PAUSE_COMMAND:
					pause();
					break;
				case PLAYER_COMMANDS.ADD_TRACK_COMMAND:
					Object[] addTrackObj = (Object[]) msg.obj;
					addToPlaylist((TrackItem)addTrackObj[0], (Boolean) addTrackObj[1]);
					break;
				case PLAYER_COMMANDS.REMOVE_TRACK_COMMAND:
					removeTrackFromNowPlaying((Integer)msg.obj);
					break;
				case PLAYER_COMMANDS.CLEAR_PLAYLIST_COMMAND:
					clearPlaylist();
					break;
				case PLAYER_COMMANDS.SET_REPEAT_COMMAND:
					setRepeatMode((Boolean)msg.obj);
					break;
				case PLAYER_COMMANDS.SET_SHUFFLE_COMMAND:
					setShuffleMode((Boolean) msg.obj);
					break;
				case PLAYER_COMMANDS.SEND_CURRENT_PLAYING_TRACK_STATUS:
					sendTrackStatusUpdatedEvent(currTrackIndex, mState);
					break;
				case PLAYER_COMMANDS.SEND_SHUFFLE_CURRENT_PLAYING_TRACK_STATUS:
					sendShuffledTrackUpdatedEvent(mState);
					break;
				case PLAYER_COMMANDS.START_SHUFFLE_ON_SERVER:
					startShuffleOnServer((String[]) msg.obj);
					break;
				case PLAYER_COMMANDS.STOP_SHUFFLE_ON_SERVER:
					stopShuffleOnServer();
					break;
				case PLAYER_COMMANDS.LOGOUT_COMMAND:
					logout();
					break;
			}
			// Runs after every command, so widgets follow any state the command changed.
			notifyWidget(null, mState);
		}
	};

	/**
	 * prepareAsync finishes later, so this decides from mState what happened meanwhile: PREPARING
	 * starts playback, PAUSED means a pause arrived during preparation and the prepared audio is
	 * stopped, and any other state (for example STOPPED after stop(), or CONNECTING after a new
	 * request) stops it and drops the foreground notification.
	 */
	private MediaPlayer.OnPreparedListener mOnPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			// Callbacks from a player other than the service's field are not acted on, but status
			// is still reported below.
			if (mp == OblatroPlayerService.this.mp) {
				if (mState == TrackStatus.PREPARING) {
					mp.start();
					mState = TrackStatus.PLAYING;
				} else if (mState == TrackStatus.PAUSED) {
					mp.stop();
				} else {
					mp.stop();
					stopForegroundCompat(NOTIFY_ID);
					mState = TrackStatus.STOPPED;
				}
			}
			if (serverShuffleMode) {
				sendShuffledTrackUpdatedEvent(mState);
			} else {
				sendTrackStatusUpdatedEvent(currTrackIndex, mState);
			}
		}
	};

	/**
	 * Returning true marks the error as handled, so MediaPlayer does not also call the completion
	 * listener and skip to the next track.
	 */
	private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.d(TAG, "OnErrorListener");
			// A track-level failure is reported through the status callbacks, while a lost network
			// is reported as a connectivity broadcast with a stored message.
			if (isConnected()) {
				if (serverShuffleMode) {
					sendShuffledTrackUpdatedEvent(TrackStatus.ERROR_PLAYING_TRACK);
				} else {
					sendTrackStatusUpdatedEvent(currTrackIndex, TrackStatus.ERROR_PLAYING_TRACK);
				}
			} else {
				lastErrorMessage = getString(R.string.connectivity_error_message);
				notifyChange(CONNECTIVITY_ERROR_MESSAGE, null);
			}
			return true;
		}
	};

	/**
	 * Closes the finished track's server transaction first, then advances without forcing a wrap,
	 * so the end of the list with repeat off sends PLAYBACK_FINISHED.
	 */
	private MediaPlayer.OnCompletionListener mOnCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			sendCompleteTrack();
			playNextTrack(false);
		}
	};

	/**
	 * Buffering updates serve as a periodic tick: once paused for more than 300 * 1000 ms (five
	 * minutes), the track is stopped and the player reset. The check only happens while updates
	 * still arrive.
	 */
	private MediaPlayer.OnBufferingUpdateListener mOnBufferingUpdateListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {
		  if (mState == TrackStatus.PAUSED) {
		  	if (pausedAt > 0) {
		  		Long now = System.currentTimeMillis();
		  		if (now - pausedAt > 300 * 1000L) {
		  			Log.i(TAG, "Paused timeout, stopping...");
		  			stop();
		  			// stop() calls mp.stop() only when the state was PLAYING; here it was PAUSED,
		  			// so the player is stopped and reset explicitly.
		  			mp.stop();
		  			mp.reset();
		  		}
		  	}
		  }
			Log.d(TAG, "buffering" + percent);
		}
	};

	/**
	 * Order matters here: audioManager must be set before setupReflectionForCupcake, which looks
	 * up methods on its class, and registerForMediaButtons needs those lookups.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		mp.setScreenOnWhilePlaying(true);
		TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// The listener is removed in onDestroy with LISTEN_NONE.
		tmgr.listen(mPhoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);

		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		setupReflectionForCupcake();
		registerForMediaButtons();

		// Each of these actions is routed to mIntentReceiver; the receiver is unregistered in
		// onDestroy.
		IntentFilter commdFilter = new IntentFilter();
		commdFilter.addAction(SERVICECMD);
		commdFilter.addAction(LOOP_ACTION);
		commdFilter.addAction(SHUFFLE_ACTION);
		commdFilter.addAction(PREV_ACTION);
		commdFilter.addAction(NEXT_ACTION);
		commdFilter.addAction(PAUSE_ACTION);
		commdFilter.addAction(TOGGLEPAUSE_ACTION);
		commdFilter.addAction(STOP_ACTION);
		commdFilter.addAction(SHUFFLEALL_ACTION);
		registerReceiver(mIntentReceiver, commdFilter);
	}

	/**
	 * Parameter types used to look up the foreground and media-button methods by reflection.
	 */
	private static final Class[] mStartForegroundSignature = new Class[]{int.class, Notification.class};
	private static final Class[] mStopForegroundSignature = new Class[]{boolean.class};
	private static final Class[] mRegisterMediaButtonsSignature = new Class[]{ComponentName.class};
	private Method mStartForeground;
	private Method mStopForeground;
	private NotificationManager mNotifyManager;

	/**
	 * A null Method makes the compat helpers fall back: setForeground with a plain notify for
	 * foreground, and a manually registered MediaButtonIntentReceiver for media buttons. Each pair
	 * is looked up together, so the two methods of a pair are either both found or both null.
	 */
	private void setupReflectionForCupcake() {
		try {
			mStartForeground = getClass().getMethod("startForeground",
					mStartForegroundSignature);
			mStopForeground = getClass().getMethod("stopForeground",
					mStopForegroundSignature);
		} catch (NoSuchMethodException e) {
			mStopForeground = mStartForeground = null;
		}

		try {
			mRegisterMediaButtons = audioManager.getClass().getMethod("registerMediaButtonEventReceiver",
					mRegisterMediaButtonsSignature);
			mUnregisterMediaButtons = audioManager.getClass().getMethod("unregisterMediaButtonEventReceiver",
					mRegisterMediaButtonsSignature);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
			mUnregisterMediaButtons = mRegisterMediaButtons = null;
		}
	}

	/**
	 * Undoes onCreate: stops audio that is playing, releases the player, kills both callback lists
	 * and removes the receivers and the phone listener.
	 */
	@Override
	public void onDestroy() {
		if (mState == TrackStatus.PLAYING) {
			mp.stop();
			stopForegroundCompat(NOTIFY_ID);
		}
		mp.release();
		mTrackStatusCallbacks.kill();
		mShuffledTrackCallbacks.kill();
		unregisterReceiver(mIntentReceiver);
		unregisterForMediaButtons();
		((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * Every client gets the same binder, whose command methods post to loopHandler.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Broadcasts an Intent whose action is what, with the message (possibly null) as a string
	 * extra under the same key, and also passes what to the widget so it can show the event.
	 */
	private void notifyChange(String what, String message) {
		if (what.equals(CONNECTIVITY_ERROR_MESSAGE)) {
			Log.d(TAG, "CONNECTIVITY_ERROR_MESSAGE from playerService notifyChange");
		}
		Intent i = new Intent(what);
		i.putExtra(what, message);
		sendBroadcast(i);
		notifyWidget(what, mState);
	}

	/**
	 * Converts a list position to a playlist index for clients: in shuffle mode it is looked up in
	 * shufflePlaylist, so with [2, 0, 1] position 0 reports track 2. With no current track the
	 * index is -1. A PLAYING status also puts up the ongoing notification for that track.
	 */
	private void sendTrackStatusUpdatedEvent(int index, int status) {
		if (playlist.size() >= index) {
			int trackIndex;
			if (currTrackIndex == -1) {
				trackIndex = -1;
			} else if (shuffleMode) {
				trackIndex = shufflePlaylist.get(index);
			} else {
				trackIndex = index;
			}
			try {
				Log.d(TAG, "Sending track index: " + trackIndex);
				// beginBroadcast returns how many callbacks are registered, and finishBroadcast
				// must follow before the next beginBroadcast.
				int N = mTrackStatusCallbacks.beginBroadcast();
				for (int i = 0; i < N; i++) {
					mTrackStatusCallbacks.getBroadcastItem(i).trackStatusUpdated(trackIndex, status, currentlyPlayingTrack);
				}
				mTrackStatusCallbacks.finishBroadcast();
			} catch (RemoteException e) {
				Log.e(TAG, "problem in broadcast!", e);
			}

			notifyWidget(null, status);
			if (status == TrackStatus.PLAYING && index >= 0) {
				showNotification(playlist.get(trackIndex));
			}
		}
	}

	private void notifyWidget(String what, int trackStatus) {
		mAppWidgetProvider.notifyChange(this, what, trackStatus);
	}

	/**
	 * Server-shuffle counterpart of sendTrackStatusUpdatedEvent: no index is sent, only the
	 * current track and the shuffle's display name.
	 */
	private void sendShuffledTrackUpdatedEvent(int status) {
		try {
			Log.d(TAG, "Sending shuffled track");
			int N = mShuffledTrackCallbacks.beginBroadcast();
			for (int i = 0; i < N; i++) {
				mShuffledTrackCallbacks.getBroadcastItem(i).shuffledTrackUpdated(status, currentlyPlayingTrack, serverShuffleItem != null ? serverShuffleItem.getShuffleNameItem() : null);
			}
			mShuffledTrackCallbacks.finishBroadcast();
		} catch (RemoteException e) {
			Log.e(TAG, "problem in broadcast!", e);
		}

		notifyWidget(null, status);
		if (status == TrackStatus.PLAYING) {
			showNotification(currentlyPlayingTrack);
		}
	}

	/**
	 * Resumes the player only when it was paused after audio had started; otherwise it fetches the
	 * URL again, by the current track id in server mode or for the current list position, where
	 * Math.max turns -1 into position 0.
	 */
	private void play() {
		if (mp != null && mState == TrackStatus.PAUSED && !startInPauseMode) {
			mp.start();
			mState = TrackStatus.PLAYING;
			if (serverShuffleMode) {
				sendShuffledTrackUpdatedEvent(mState);
			} else {
				sendTrackStatusUpdatedEvent(currTrackIndex, mState);
			}
		} else {
			if (serverShuffleMode) {
				playTrack(currentlyPlayingTrack.getId());
			} else {
				playTrack(Math.max(currTrackIndex, 0));
			}
		}
	}

	/**
	 * Play request from clients. If the pause came before audio started (startInPauseMode),
	 * play(...) dropped that URL, so the flag is cleared and the URL is fetched again; a normal
	 * pause just resumes. When not paused, the current track is fetched again, or the local list
	 * starts at position 0.
	 */
	private void playExternal() {
		if (mState == TrackStatus.PAUSED) {
			if (startInPauseMode) {
				startInPauseMode = false;
				getTrackUrl(currentlyPlayingTrack.getId());
			} else {
				mp.start();
				mState = TrackStatus.PLAYING;
				if (serverShuffleMode) {
					sendShuffledTrackUpdatedEvent(mState);
				} else {
					sendTrackStatusUpdatedEvent(currTrackIndex, mState);
				}
			}
		} else {
			if (currentlyPlayingTrack != null) {
				getTrackUrl(currentlyPlayingTrack.getId());
			} else {
				if (!serverShuffleMode && playlist.size() > 0) {
					playTrack(0);
				}
			}
		}
	}

	public TrackItem getCurrentPlayingTrack() {
		return currentlyPlayingTrack;
	}

	public boolean isPlaying() {
		return mState == TrackStatus.PLAYING;
	}

	/**
	 * Returns one of the TrackStatus constants, read without going through loopHandler.
	 */
	public int getPlayingState() {
		return mState;
	}

	public int getPlaylistSize() {
		return playlist.size();
	}

	public boolean isShuffleModeOn() {
		return shuffleMode;
	}

	public boolean isRepeatModeOn() {
		return repeatMode;
	}

	public boolean isLoggedIn() {
		return loggedIn;
	}

	public boolean isServerShuffleModeOn() {
		return serverShuffleMode;
	}

	/**
	 * Unboxes the value sent in SET_REPEAT_COMMAND; a null Boolean would throw
	 * NullPointerException here.
	 */
	private void setRepeatMode(Boolean repeat) {
		repeatMode = repeat.booleanValue();
		notifyWidget(null, mState);
	}

	/**
	 * Switching on builds a shuffled order with the current track at position 0. Switching off
	 * maps the current shuffled position back to its playlist index before clearing: with [2, 0,
	 * 1] and position 0 over three tracks, the pointers become current 2, prev 1, next -1.
	 */
	protected void setShuffleMode(boolean shuffle) {
		if (shuffleMode != shuffle) {
			Log.d(TAG, "shuffle mode: " + shuffle);
			shuffleMode = shuffle;
			if (shuffle) {
				// Java asserts are checked only when assertions are enabled; these lines state the
				// invariant the code relies on.
				assert (shufflePlaylist.size() == 0);
				fillShuffledPlaylist(currTrackIndex);
			} else {
				// Prepare the change that will take effect in the normal playlist when shuffle mode is turned off.
				if (currTrackIndex >= 0) {
					setPlaylistPointers(shufflePlaylist.get(currTrackIndex));
				} else {
					prevTrackIndex = -1;
					nextTrackIndex = playlist.size() > 0 ? 0 : -1;
				}
				shufflePlaylist.clear();
			}
		}
		notifyWidget(null, mState);
	}

	/**
	 * Milliseconds into the current track as reported by MediaPlayer; -1 only when mp is null.
	 */
	public int getPosition() {
		int currentPosition = -1;
		if (mp != null) {
			Log.d(TAG, "Getting position: " + mp.getCurrentPosition());
			currentPosition = mp.getCurrentPosition();
		}
		return currentPosition;
	}

	/**
	 * Resets server-shuffle state together with the local list, pointers and modes, so the next
	 * local add starts from a clean list. It does nothing outside server mode and does not stop
	 * playback itself; callers call stop() when needed.
	 */
	private void stopShuffleOnServer() {
		if (serverShuffleMode) {
			serverShuffleMode = false;
			serverShuffleCurrentItemIndex = null;
			serverShuffleId = null;

			Log.d("currentlyPlayingTrack", "stopShuffleOnServer");

			currentlyPlayingTrack = null;
			currentlyPlayingTrackTransactionId = null;

			serverShuffleItem = null;
			playlist.clear();
			shufflePlaylist.clear();
			currTrackIndex = -1;
			nextTrackIndex = -1;
			prevTrackIndex = -1;
			shuffleMode = false;
			repeatMode = false;
			startInPauseMode = false;
			currentTaskTrackId = null;
		}
	}

	/**
	 * Stops playback, empties the local list and enters server mode. shuffle is {parents, display
	 * name}; a null or empty array shuffles the whole library. The formatted name and the parents
	 * become serverShuffleItem before StartShuffleCommand runs.
	 */
	private void startShuffleOnServer(String[] shuffle) {
		stop();
		clearPlaylist();
		shuffleMode = false;
		repeatMode = false;

		Log.d("currentlyPlayingTrack", "startShuffleOnServer");

		currentlyPlayingTrack = null;

		// The mode is set before the connectivity check, so it stays on when the request cannot be
		// sent.
		serverShuffleMode = true;

		if (!isConnected()) {
			Log.e(TAG, "can't start shuffle on server no connection");
			notifyChange(CONNECTIVITY_ERROR_MESSAGE, null);
		} else {
			if (startShuffleCommand != null) {
				startShuffleCommand.cancel(true);
			}
			startShuffleCommand = new StartShuffleCommand(this);
			String params = null;
			String serverShuffleItemName = null;
			String format = "%s %s";
			// Example: {"p", ""} sends parents "p" but shows the all-library name, because an
			// empty name falls back to it.
			if (shuffle == null || shuffle.length == 0) {
				serverShuffleItemName = String.format(format, getString(R.string.shuffling), getString(R.string.shuffling_all_library));
			} else {
				params = shuffle[0];
				if (TextUtils.isEmpty(shuffle[1])) {
					serverShuffleItemName = String.format(format, getString(R.string.shuffling), getString(R.string.shuffling_all_library));
				} else {
					serverShuffleItemName = String.format(format, getString(R.string.shuffling), shuffle[1]);
				}
			}
			serverShuffleItem = new ServerShuffleItem(serverShuffleItemName, params);
			startShuffleCommand.execute(params, serverShuffleItemName);
		}
	}

	/**
	 * Runs after a successful login (PERFORM_TASK). In server mode with a saved request, it
	 * replays that request; otherwise it retries the track whose URL request got the 401.
	 */
	private void performLastTask() {
		Log.d(TAG, "performLastTask: HashCode:  " + hashCode());
		if  (serverShuffleMode && lastShuffleOnServerCommand != null) {
			switch (lastShuffleOnServerCommand.getCommandType()) {
				case StartShuffle:
					// The saved params are an Object[] holding {parents, name}; copying through
					// toArray produces the String[] that startShuffleOnServer takes.
					startShuffleOnServer(Arrays.asList(lastShuffleOnServerCommand.getParams()).toArray(new String[lastShuffleOnServerCommand.getParams().length]));
					break;
				case GetNextShuffleTrack:
					// GetNextShuffleTrack params are {index, shuffleId, direction}; only the
					// direction is reused, and the index and id are read again from the fields.
					getShuffledTrack((Integer) lastShuffleOnServerCommand.getParams()[2]);
					break;
			}
			// Cleared so a later login does not replay the same request again.
			lastShuffleOnServerCommand = null;
		} else {
			if (currentTaskTrackId != null) {
				getTrackUrl(currentTaskTrackId);
			}
		}
	}

	private String getCookie() {
		return currentCookie == null ? null : currentCookie.getValue();
	}

	/**
	 * Needs both a network and stored credentials. A login still pending or running is cancelled
	 * first; a cancelled AsyncTask does not run onPostExecute, so only the newest result counts.
	 */
	private void login() {
		if (!isConnected()) {
			Log.e(TAG, "can't login, no connection");
			notifyChange(CONNECTIVITY_ERROR_MESSAGE, null);
		} else if (userCredentials == null) {
			Log.e(TAG, "can't login, no credentials");
			notifyChange(UNKNOWN_ERROR_MESSAGE, null);
		} else {
			if (loginCommand != null && (loginCommand.getStatus() == AsyncTask.Status.PENDING || loginCommand.getStatus() == AsyncTask.Status.RUNNING)) {
				loginCommand.cancel(true);
			}
			loginCommand = new LoginCommand(this);
			loginCommand.execute(userCredentials.getUserName(), userCredentials.getPassword());
		}
	}

	/**
	 * Stops playback, drops the session cookie, leaves server shuffle and resets the modes. The
	 * local list is cleared only when server shuffle was on, because only then does
	 * stopShuffleOnServer act.
	 */
	private void logout() {
		stop();
		currentCookie = null;
		loggedIn = false;
		stopShuffleOnServer();
		shuffleMode = false;
		repeatMode = false;

		notifyWidget(null, mState);
		unregisterForMediaButtons();
	}

	/**
	 * setPackage limits the broadcast to this application's own receivers; unlike notifyChange, it
	 * does not refresh the widget.
	 */
	public void onLoginSuccess(Cookie currentCookie) {
		loggedIn = true;
		this.currentCookie = currentCookie;
		Intent i = new Intent(LOGIN_SUCCESS);
		i.setPackage(getPackageName());
		i.putExtra(LOGIN_SUCCESS, currentCookie.getValue());
		sendBroadcast(i);
	}

	/**
	 * The extra is true only for NetworkInfo.State.CONNECTED; every other state sends false.
	 */
	public void sendConnectionState(NetworkInfo.State state) {
		Intent i = new Intent(CONNECTION_STATE_CHANGED);
		i.putExtra(CONNECTION_STATE_CHANGED, state == NetworkInfo.State.CONNECTED);
		sendBroadcast(i);
	}

	/**
	 * Ramps mp's volume linearly on a Timer thread in 20 ms steps. onPreExecute runs inside the
	 * constructor on the caller's thread, before the first tick; onPostExecute runs on the timer
	 * thread after full or zero volume is set. With millis under 20, mSteps is 0 and the period
	 * division throws ArithmeticException.
	 */
	private abstract class FadeVolumeTask extends TimerTask {
		public static final int FADE_IN = 0;
		public static final int FADE_OUT = 1;
		private int mCurrentStep = 0;
		private int mMode;
		private int mSteps;
		/**
		 * One timer per task, so cancelling it (as the phone listener does) stops only this fade.
		 */
		private final Timer mTimer = new Timer();

		public FadeVolumeTask(int mode, int millis) {
			mMode = mode;
			mSteps = millis / 20;
			onPreExecute();
			mTimer.scheduleAtFixedRate(this, 0, millis / mSteps);
		}

		@Override
		public void run() {
			float volumeValue = 1.0f;
			if (mMode == FADE_OUT) {
				volumeValue *= (float) (mSteps - mCurrentStep) / (float) mSteps;
			} else {
				volumeValue *= (float) mCurrentStep / (float) mSteps;
			}
			mp.setVolume(volumeValue, volumeValue);
			// The last tick sets the end volume before the timer is cancelled, so the fade always
			// lands on 1.0 or 0.0.
			if (mCurrentStep >= mSteps) {
				onPostExecute();
				mTimer.cancel();
			}
			mCurrentStep++;
		}

		public abstract void onPreExecute();

		public abstract void onPostExecute();

	}

	/**
	 * Tells the server that the played track's transaction is finished. The result is the HTTP
	 * status or null on I/O failure, and a failure is only logged.
	 */
	private class CloseTrackTransactionCommand extends AsyncUserCommand {

		private static final String TAG = "CloseTrackTransactionCommand";
		private WeakReference<OblatroPlayerService> context;

		public CloseTrackTransactionCommand(OblatroPlayerService c) {
			context = new WeakReference<OblatroPlayerService>(c);
		}

		protected Object doInBackground(Object... params) {
			String transactionid = (String) params[0];
			String requestStr = String.format("%s/servlet/Metadata?command=closetracktransaction&transactionid=%s", getString(R.string.server_address), transactionid);
			HttpGet httpGet = new HttpGet(requestStr);
			httpGet.addHeader("Pragma", "no-cache");
			try {
				HttpResponse httpResponse = getHttpClient(context.get()).execute(httpGet);
				int status = httpResponse.getStatusLine().getStatusCode();
				// Only the status code is needed, so the request is aborted instead of reading the
				// response body.
				httpGet.abort();
				return Integer.valueOf(status);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Error:" + e.getMessage());
			} catch (ClientProtocolException e) {
				Log.e(TAG, "Error:" + e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, "Error:" + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result == null || ((Integer) result).intValue() != 200) {
				Log.e(TAG, "Close track transaction request failed.");
			}
		}
	}

	/**
	 * The id is cleared once the request has been started, so each transaction is closed at most
	 * once; offline the id stays set.
	 */
	private void sendCompleteTrack() {
		if (currentlyPlayingTrackTransactionId != null) {
			if (isConnected()) {
				closeTrackTransactionCommand = new CloseTrackTransactionCommand(this);
				closeTrackTransactionCommand.execute(currentlyPlayingTrackTransactionId);
				currentlyPlayingTrackTransactionId = null;
			}
		}
	}

	/**
	 * Called from PlayerCommand.onPostExecute with the server's answer. If pause was requested
	 * while fetching, the URL is dropped and playExternal fetches it again later. Otherwise the
	 * player is reset, loaded and prepared asynchronously, and onPrepared starts it.
	 */
	public void play(String trackTransactionId, String trackUrl, String trackLocation) {
		if (startInPauseMode) {
			Log.d(TAG, "Currently asked to be paused");
		} else {
			mp.reset();
			try {
				// For "home" and "transcoder" locations a query parameter is appended with the
				// right separator: "a/b" becomes "a/b?SEND_CONTENT_LENGTH=", and "a/b?x=1" becomes
				// "a/b?x=1&SEND_CONTENT_LENGTH=".
				if (trackLocation.equals("home") || trackLocation.equals("transcoder")) {
					trackUrl += trackUrl.contains("?") ? "&" : "?";
					trackUrl += "SEND_CONTENT_LENGTH=";
				}
				Log.d(TAG, String.format("trackTransactionId: %s, trackUrl: %s, trackLocation: %s", trackTransactionId, trackUrl, trackLocation));
				mp.setDataSource(trackUrl);
				// The transaction id is stored only after setDataSource accepted the URL.
				currentlyPlayingTrackTransactionId = trackTransactionId;
				// reset() clears the listeners, so they are attached again for every track.
				mp.setOnCompletionListener(mOnCompletionListener);
				mp.setOnBufferingUpdateListener(mOnBufferingUpdateListener);
				mp.setOnPreparedListener(mOnPreparedListener);
				mp.setOnErrorListener(mOnErrorListener);

				// PREPARING must be set before prepareAsync: onPrepared starts playback only in
				// this state, and a pause in between changes it to PAUSED.
				mState = TrackStatus.PREPARING;
				mp.prepareAsync();
				if (serverShuffleMode) {
					sendShuffledTrackUpdatedEvent(mState);
				} else {
					sendTrackStatusUpdatedEvent(currTrackIndex, mState);
				}
				// Registered again on each track so this service receives the media buttons after
				// another receiver took them.
				registerForMediaButtons();
			} catch (IllegalArgumentException e) {
				Log.e(TAG, "Error:" + e.getMessage());
			} catch (IllegalStateException e) {
				Log.e(TAG, "Error:" + e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, "Error:" + e.getMessage());
			}
		}
	}

	/**
	 * Names MediaButtonIntentReceiver in this package as the component that receives media button
	 * events.
	 */
	private void registerForMediaButtons() {
		registerMediaButtonsCompat(new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName()));
	}

	private void unregisterForMediaButtons() {
		unregisterMediaButtonsCompat(new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName()));
	}

	/**
	 * Before audio has started (CONNECTING, STOPPED or PREPARING) there is nothing to pause in the
	 * player, so startInPauseMode records the request. Otherwise the player is paused unless it
	 * already is. In every case the foreground notification is removed.
	 */
	private void pause() {
		if (mState == TrackStatus.CONNECTING || mState == TrackStatus.STOPPED || mState == TrackStatus.PREPARING) {
			startInPauseMode = true;
			mState = TrackStatus.PAUSED;
			pausedAt = System.currentTimeMillis();
			if (serverShuffleMode) {
				sendShuffledTrackUpdatedEvent(mState);
			} else {
				sendTrackStatusUpdatedEvent(currTrackIndex, mState);
			}
 		} else {
			if (mState != TrackStatus.PAUSED) {
				mp.pause();
				mState = TrackStatus.PAUSED;
				pausedAt = System.currentTimeMillis();
				if (serverShuffleMode) {
					sendShuffledTrackUpdatedEvent(mState);
				} else {
					sendTrackStatusUpdatedEvent(currTrackIndex, mState);
				}
			}

		}
		stopForegroundCompat(NOTIFY_ID);
	}

	/**
	 * mp.stop() is called only while PLAYING; during PREPARING the player is left to onPrepared,
	 * which sees STOPPED and stops it then.
	 */
	private void stop() {
		Log.d("currentlyPlayingTrack", "stop");
		currentlyPlayingTrack = null;
		if (mState == TrackStatus.PLAYING) {
			mp.stop();
		}
		mState = TrackStatus.STOPPED;
		startInPauseMode = false;
		if (serverShuffleMode) {
			sendShuffledTrackUpdatedEvent(mState);
		} else {
			sendTrackStatusUpdatedEvent(currTrackIndex, mState);
		}

		stopForegroundCompat(NOTIFY_ID);
	}

	/**
	 * The ticker text is "artist-album", or just the album when the artist is empty: artist "A"
	 * and album "B" give "A-B". A null item removes the notification. Tapping it opens
	 * OblatroActivity with the extra "widget" set to true.
	 */
	private void showNotification(TrackItem item) {
		if (item != null) {
			String artistName = item.getArtist();
			String albumName = item.getAlbum();
			String titleName = item.getTitle();

			String tickerText = artistName;
			if (tickerText.length() > 0)
				tickerText += "-";
			tickerText += albumName;

			Notification notification = new Notification();
			notification.flags |= Notification.FLAG_ONGOING_EVENT;
			notification.icon = com.oblatro.R.drawable.widget_ico_notification;
			notification.when = 0;

			Intent intent = new Intent(this, OblatroActivity.class);
			intent.putExtra("widget", true);

			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, 0);
			notification.setLatestEventInfo(this, titleName, tickerText, contentIntent);
			startForegroundCompat(NOTIFY_ID, notification);
		} else {
			stopForegroundCompat(NOTIFY_ID);
		}
	}

	/**
	 * Argument arrays reused by every reflective call below.
	 */
	private Object[] mStartForegroundArgs = new Object[2];
	private Object[] mStopForegroundArgs = new Object[1];
	private Object[] mMediaArgs = new Object[1];

	/**
	 * Uses startForeground when reflection found it; otherwise it falls back to
	 * setForeground(true) and posts the notification itself.
	 */
	void startForegroundCompat(int id, Notification notification) {
		if (mStartForeground != null) {
			mStartForegroundArgs[0] = Integer.valueOf(id);
			mStartForegroundArgs[1] = notification;
			try {
				mStartForeground.invoke(this, mStartForegroundArgs);
			} catch (InvocationTargetException e) {
				Log.w("ApiDemos", "Unable to invoke startForeground", e);
			} catch (IllegalAccessException e) {
				Log.w("ApiDemos", "Unable to invoke startForeground", e);
			}
		} else {
			setForeground(true);
			mNotifyManager.notify(id, notification);
		}
	}

	/**
	 * Passes true so the notification is removed along with the foreground state; the fallback
	 * cancels it by id.
	 */
	void stopForegroundCompat(int id) {
		if (mStopForeground != null) {
			mStopForegroundArgs[0] = Boolean.TRUE;
			try {
				mStopForeground.invoke(this, mStopForegroundArgs);
			} catch (InvocationTargetException e) {
				Log.w("ApiDemos", "Unable to invoke stopForeground", e);
			} catch (IllegalAccessException e) {
				Log.w("ApiDemos", "Unable to invoke stopForeground", e);
			}
		} else {
			mNotifyManager.cancel(id);
			setForeground(false);
		}
	}

	/**
	 * Used only when the AudioManager media-button methods were not found; it is registered
	 * dynamically instead.
	 */
	private MediaButtonIntentReceiver mHeadsetReceiver;
	private Method mUnregisterMediaButtons;
	private Method mRegisterMediaButtons;

	/**
	 * The null check on mHeadsetReceiver keeps the fallback receiver from being registered twice.
	 * Its priority is one above SYSTEM_HIGH_PRIORITY.
	 */
	void registerMediaButtonsCompat(ComponentName name) {
		if (mRegisterMediaButtons != null) {
			mMediaArgs[0] = name;
			try {
				mRegisterMediaButtons.invoke(audioManager, mMediaArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (mHeadsetReceiver == null) {
			mHeadsetReceiver = new MediaButtonIntentReceiver();
			IntentFilter commandFilter = new IntentFilter(Intent.ACTION_MEDIA_BUTTON);
			commandFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY + 1);
			registerReceiver(mHeadsetReceiver, commandFilter);
		}
	}

	void unregisterMediaButtonsCompat(ComponentName name) {
		if (mUnregisterMediaButtons != null) {
			mMediaArgs[0] = name;
			try {
				mUnregisterMediaButtons.invoke(audioManager, mMediaArgs);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else if (mHeadsetReceiver != null) {
			unregisterReceiver(mHeadsetReceiver);
			mHeadsetReceiver = null;
		}
	}

	// Removes a track from the now playing list and adjusts the playlist pointers.
	private void removeTrackFromNowPlaying(int index) {
		// Indexes at or past the end are ignored. In shuffle mode, entries above the removed
		// playlist index shift down by one, and the entry pointing at it is removed. Example: [3,
		// 1, 0, 2], removing track 1, becomes [2, 0, 1] with removed position 1, and the pointers
		// are then adjusted around that position.
		if (index < playlist.size()) {
			playlist.remove(index);
			int removedIdx = index;
			if (shuffleMode) {
				int shuffledPlaylistIdx = -1;
				for (int i = 0; i < shufflePlaylist.size(); i++) {
					int shuffleValue = shufflePlaylist.get(i);
					if (shuffleValue == index) {
						shuffledPlaylistIdx = i;
					} else if (shuffleValue > index) {
						shufflePlaylist.set(i, --shuffleValue);
					}
				}
				assert (shuffledPlaylistIdx >= 0);
				shufflePlaylist.remove(shuffledPlaylistIdx);

				removedIdx = shuffledPlaylistIdx;
			}
			// Next moves down when it lay after the removed slot, and becomes -1 when it no longer
			// fits in the shorter list.
			if (nextTrackIndex > removedIdx) {
				nextTrackIndex -= 1;
			}
			if (nextTrackIndex >= playlist.size()) {
				nextTrackIndex = -1;
			}
			if (currTrackIndex > removedIdx) {
				currTrackIndex -= 1;
			} else if (currTrackIndex == removedIdx) {
				// Removing the current slot leaves no current position; currentlyPlayingTrack
				// itself is not changed here.
				currTrackIndex = -1;
			}
			// With >=, a previous pointer on the removed slot moves to the slot before it: prev 1
			// with slot 1 removed becomes 0, and prev 0 with slot 0 removed becomes -1.
			if (prevTrackIndex >= removedIdx) {
				prevTrackIndex -= 1;
			}
		}
	}

	// Appends the indexes of the newly added tracks to the end of the shufflePlaylist and
	// swaps each of them with a random entry among the tracks that were not played yet.
	private void addTracksToShuffledPlaylist(int aFirstIndexToAdd, int count) {
		// The swap partner is picked from positions that are not played yet: from nextTrackIndex
		// to the end, or from currTrackIndex + 1 when there is no next. Example: five tracks with
		// current 1 and next 2 draw from 2 to 4, and with current -1 and no next all positions
		// qualify. The position being filled is itself in range, so it can keep its own value.
		assert (shuffleMode);
		assert (aFirstIndexToAdd == shufflePlaylist.size()); // since we always append at the end of the shuffle playlist.

		for (int i = aFirstIndexToAdd; i < aFirstIndexToAdd + count; ++i) {
			shufflePlaylist.add(i);
		}

		for (int i = aFirstIndexToAdd; i < aFirstIndexToAdd + count; ++i) {
			int nextInt;
			if (nextTrackIndex < 0) {
				nextInt = rnd.nextInt(playlist.size() - currTrackIndex - 1) + currTrackIndex + 1;
			} else {
				nextInt = rnd.nextInt(playlist.size() - nextTrackIndex) + nextTrackIndex;
			}
			// Swap entries i and nextInt
			int tmp = shufflePlaylist.get(i);
			shufflePlaylist.set(i, shufflePlaylist.get(nextInt));
			shufflePlaylist.set(nextInt, tmp);
		}
	}

	// Handles newly added tracks. Assumes the shufflePlaylist was already extended if necessary.
	// If nothing was playing, the first added track becomes the current one.
	private void handlePlaylistAdditions(int aFirstIndexAdded, int aNewItemsCount) {
		// Example: an empty list with three tracks added gives current 0, next 1, prev -1. When
		// there is no current track and the additions start at index k, prev becomes k - 1, the
		// last track that was already in the list.
		if (aNewItemsCount > 0) {
			if (currentlyPlayingTrack == null) {
				assert (currTrackIndex == -1);
				currentlyPlayingTrack = (shuffleMode ? playlist.get(shufflePlaylist.get(aFirstIndexAdded)) : playlist.get(aFirstIndexAdded));
				currTrackIndex = aFirstIndexAdded;
				nextTrackIndex = currTrackIndex < (playlist.size() - 1) ? currTrackIndex + 1 : -1;
				prevTrackIndex = currTrackIndex - 1;
			} else if (nextTrackIndex < 0) {
				// No next track is set, so the first newly added track becomes the next one.
				nextTrackIndex = aFirstIndexAdded;
			}
		}
	}

	/**
	 * In shuffle mode the track is found through shufflePlaylist; otherwise index is used
	 * directly.
	 */
	private void setCurrentPlaylistItem(int index) {
		assert (index < playlist.size() && index >= 0);
		setPlaylistPointers(index);
		currentlyPlayingTrack = (shuffleMode ? playlist.get(shufflePlaylist.get(index)) : playlist.get(currTrackIndex));
	}

	/**
	 * Example with three entries: index 2 gives next -1 and prev 1; index 0 gives prev -1 and next
	 * 1.
	 */
	private void setPlaylistPointers(int newCurrIndex) {
		assert (newCurrIndex < playlist.size() && newCurrIndex >= 0);
		currTrackIndex = newCurrIndex;
		nextTrackIndex = newCurrIndex >= playlist.size() - 1 ? -1 : currTrackIndex + 1;
		prevTrackIndex = newCurrIndex > 0 ? newCurrIndex - 1 : -1;
	}

	// Plays the track at the given playlist index.
	private void playExternal(int index) {
		// index is a playlist index, not a shuffled position. In shuffle mode the order is rebuilt
		// with that track first, and position 0 is played. Clearing startInPauseMode makes
		// play(...) use the URL that comes back.
		startInPauseMode = false;
		if (shuffleMode) {
			shufflePlaylist.clear();
			fillShuffledPlaylist(index);
			playTrack(0);
		} else {
			playTrack(index);
		}
	}

	/**
	 * Starts from the identity order and lets addTracksToShuffledPlaylist shuffle it, with
	 * nextTrackIndex 0 so every position qualifies. The requested playlist index is then swapped
	 * into position 0: from [2, 0, 1] with index 1, the result is [1, 0, 2], with current 0, next
	 * 1 and prev -1. An index of -1 leaves no current track and next at 0.
	 */
	private void fillShuffledPlaylist(int index) {
		assert (shufflePlaylist.size() == 0);
		currTrackIndex = -1;
		prevTrackIndex = -1;
		nextTrackIndex = playlist.size() > 0 ? 0 : -1;
		addTracksToShuffledPlaylist(0, playlist.size());
		if (index >= 0) {
			int prevItemIndex = shufflePlaylist.indexOf(index);
			assert (prevItemIndex >= 0);
			int tmp = shufflePlaylist.get(0);
			shufflePlaylist.set(0, index);
			shufflePlaylist.set(prevItemIndex, tmp);
			setPlaylistPointers(0);
		}
	}

	/**
	 * index is a position (a shuffled position in shuffle mode). An empty list only removes the
	 * notification. Otherwise the pointers and currentlyPlayingTrack move first, then the URL
	 * request starts.
	 */
	private void playTrack(int index) {
		if (mState == TrackStatus.PLAYING) {
			stop();
		}

		if (playlist.size() == 0) {
			showNotification(null);
		} else {
			setCurrentPlaylistItem(index);

			String trackId;
			int i = shuffleMode ? shufflePlaylist.get(index) : index;
			trackId = playlist.get(i).getId();
			playTrack(trackId);
		}
	}

	private void playTrack(String trackId) {
		getTrackUrl(trackId);
	}

	/**
	 * Offline it sends a connectivity broadcast and leaves mState unchanged. Otherwise it reports
	 * CONNECTING and replaces any PlayerCommand still pending or running; a cancelled AsyncTask
	 * skips onPostExecute, so an older URL cannot start playing.
	 */
	private void getTrackUrl(String trackId) {
		if (!isConnected()) {
			Log.e(TAG, "can't start playing, no connection");
			notifyChange(CONNECTIVITY_ERROR_MESSAGE, null);
		} else {
			mState = TrackStatus.CONNECTING;
			if (serverShuffleMode) {
				sendShuffledTrackUpdatedEvent(mState);
			} else {
				sendTrackStatusUpdatedEvent(currTrackIndex, mState);
			}
			if (playerCommand != null && (playerCommand.getStatus() == AsyncTask.Status.PENDING || playerCommand.getStatus() == AsyncTask.Status.RUNNING)) {
				playerCommand.cancel(true);
			}
			playerCommand = new PlayerCommand(this);
			playerCommand.execute(trackId);
		}
	}

	/**
	 * forceRepeat is true for skips requested by the user and false on track completion.
	 */
	private void playNextTrack(boolean forceRepeat) {
		if (mState == TrackStatus.PLAYING) {
			stop();
		}

		if (serverShuffleMode) {
			getShuffledTrack(SHUFFLED_TRACK_DIRECTION.NEXT);
		} else {
			if (nextTrackIndex >= 0) {
				playTrack(nextTrackIndex);
			} else if (forceRepeat && playlist.size() > 0 || repeatMode && playlist.size() > 0) {
				playTrack(0);
			} else {
				// This will be sent in the regular case of reaching the end of the playlist.
				sendTrackStatusUpdatedEvent(currTrackIndex, TrackStatus.PLAYBACK_FINISHED);
			}
		}
	}

	/**
	 * Sends the last server index and shuffle id (both null before the first response) with the
	 * direction, and replaces any earlier request.
	 */
	private void getShuffledTrack(int direction) {
		if (!isConnected()) {
			Log.e(TAG, "can't get shuffled next track, no connection");
			notifyChange(CONNECTIVITY_ERROR_MESSAGE, null);
		} else {
			if (getShuffledTrackCommand != null) {
				getShuffledTrackCommand.cancel(true);
			}
			getShuffledTrackCommand = new GetShuffledTrackCommand(this);
			getShuffledTrackCommand.execute(serverShuffleCurrentItemIndex, serverShuffleId, direction);
		}
	}

	/**
	 * Integer directions sent as the direction query parameter of getshuffledtrack.
	 */
	private static final class SHUFFLED_TRACK_DIRECTION {
		private static final int PREV = 0;
		private static final int NEXT = 1;
	}

	/**
	 * With no previous position, forceLoop jumps to position 0; without it, a current track is
	 * fetched and played again through playExternal.
	 */
	private void playPrevTrack(boolean forceLoop) {
		if (mState == TrackStatus.PLAYING) {
			stop();
		}

		if (serverShuffleMode) {
			getShuffledTrack(SHUFFLED_TRACK_DIRECTION.PREV);
		} else {
			if (prevTrackIndex >= 0) {
				playTrack(prevTrackIndex);
			} else if (forceLoop) {
				playTrack(0);
			} else if (prevTrackIndex < 0 && currentlyPlayingTrack != null) {
				playExternal();
			}
		}
	}

	/**
	 * With startPlaying the list is replaced: it is cleared, the tracks are appended, the shuffle
	 * order is extended, and the pointers are set. It then calls stopShuffleOnServer and plays
	 * position firstIndexToAdd, which is 0 after the clear, so in shuffle mode that is
	 * shufflePlaylist.get(0).
	 */
	protected void addItemsToNowPlayingList(List<TrackItem> tracks, boolean startPlaying) {
		if (startPlaying) {
			clearPlaylist();
		}
		int firstIndexToAdd = playlist.size();
		for (TrackItem track : tracks) {
			playlist.add(track);
		}
		if (shuffleMode) {
			addTracksToShuffledPlaylist(firstIndexToAdd, playlist.size() - firstIndexToAdd);
		}
		handlePlaylistAdditions(firstIndexToAdd, playlist.size() - firstIndexToAdd);
		if (startPlaying) {
			stopShuffleOnServer();
			playTrack(firstIndexToAdd);
		}
	}

	/**
	 * In shuffle mode with startPlaying, the whole order is rebuilt with the new track first and
	 * position 0 is played. Otherwise the track is slotted into the unplayed part of the shuffle
	 * order or appended, and playback starts at its index only when requested.
	 */
	private void addToPlaylist(TrackItem track, boolean startPlaying) {
		playlist.add(track);
		int newTrackIndex = playlist.size() - 1;
		if (shuffleMode) {
			if (startPlaying) {
				shufflePlaylist.clear();
				fillShuffledPlaylist(newTrackIndex);
				playTrack(0);
			} else {
				addTracksToShuffledPlaylist(newTrackIndex, 1);
				handlePlaylistAdditions(newTrackIndex, 1);
			}
		} else {
			handlePlaylistAdditions(newTrackIndex, 1);
			if (startPlaying) {
				playTrack(newTrackIndex);
			}
		}
	}

	/**
	 * Does not stop playback or clear currentlyPlayingTrack; callers that need that call stop()
	 * first.
	 */
	private void clearPlaylist() {
		playlist.clear();
		if (shuffleMode) {
			shufflePlaylist.clear();
		}
		currTrackIndex = -1;
		nextTrackIndex = -1;
		prevTrackIndex = -1;
	}

	/**
	 * Message.what codes for loopHandler; they must stay distinct. 15 is listed last but sits
	 * between 14 and 16.
	 */
	private static final class PLAYER_COMMANDS {
		private static final int LOGIN_COMMAND = 0;
		private static final int PLAY_TRACK_INDEX_COMMAND = 1;
		private static final int PERFORM_TASK = 2;
		private static final int ADD_MULTIPLE_TRACKS_COMMAND = 3;
		private static final int STOP_COMMAND = 4;
		private static final int NEXT_TRACK_COMMAND = 5;
		private static final int PREV_TRACK_COMMAND = 6;
		private static final int PLAY_TRACK_COMMAND = 7;
		private static final int PAUSE_COMMAND = 8;
		private static final int ADD_TRACK_COMMAND = 9;
		private static final int REMOVE_TRACK_COMMAND = 10;
		private static final int CLEAR_PLAYLIST_COMMAND = 11;
		private static final int SET_REPEAT_COMMAND = 12;
		private static final int SET_SHUFFLE_COMMAND = 13;
		private static final int SEND_CURRENT_PLAYING_TRACK_STATUS = 14;
		private static final int START_SHUFFLE_ON_SERVER = 16;
		private static final int STOP_SHUFFLE_ON_SERVER = 17;
		private static final int LOGOUT_COMMAND = 18;
		private static final int SEND_SHUFFLE_CURRENT_PLAYING_TRACK_STATUS = 15;
	}

	/**
	 * Runs on binder threads. Commands that change state are posted to loopHandler, while the
	 * getters read fields directly without synchronisation.
	 */
	private final IOblatroPlayer.Stub mBinder = new IOblatroPlayer.Stub() {

		@Override
		public String getCookie() throws RemoteException {
			return OblatroPlayerService.this.getCookie();
		}

		@Override
		public void login(String userName, String password) throws RemoteException {
			loopHandler.sendMessage(loopHandler.obtainMessage(PLAYER_COMMANDS.LOGIN_COMMAND, new UserCredentials(userName, password)));
		}

		@Override
		public void logout() throws RemoteException {
			loopHandler.sendMessage(loopHandler.obtainMessage(PLAYER_COMMANDS.LOGOUT_COMMAND, null));
		}

		@Override
		public void play() throws RemoteException {
			loopHandler.sendMessage(loopHandler.obtainMessage(PLAYER_COMMANDS.PLAY_TRACK_COMMAND, null));
		}

		@Override
		public void playIndex(int index) throws RemoteException {
			// The int is boxed into msg.obj; the handler casts it back to Integer and treats it as
			// a playlist index.
			loopHandler.sendMessage(loopHandler.obtainMessage(PLAYER_COMMANDS.PLAY_TRACK_INDEX_COMMAND, index));
		}

		@Override
		public void playNextTrack() throws RemoteException {
			loopHandler.sendMessage(loopHandler.obtainMessage(PLAYER_COMMANDS.NEXT_TRACK_COMMAND, null));
		}

		@Override
		public void playPrevTrack() throws RemoteException {
			loopHandler.sendMessage(loopHandler.obtainMessage(PLAYER_COMMANDS.PREV_TRACK_COMMAND, null));
		}

		@Override
		public boolean isPlaying() throws RemoteException {
			return OblatroPlayerService.this.isPlaying();
		}

		@Override
		public void pause() throws RemoteException {
			loopHandler.sendMessage(loopHandler.obtainMessage(PLAYER_COMMANDS.PAUSE_COMMAND, null));
		}

		@Override
		public void stop() throws RemoteException {
			loopHandler.sendMessage(loopHandler.obtainMessage(PLAYER_COMMANDS.STOP_COMMAND, null));
		}

		@Override
		public void addTracksToPlaylist(List<TrackItem> items, boolean startPlaying) throws RemoteException {
			loopHandler.sendMessage(loopHandler.obtainMessage(PLAYER_COMMANDS.ADD_MULTIPLE_TRACKS_COMMAND, new Object[] { items, Boolean.valueOf(startPlaying) }));
		}

		@Override
		public void addTrackToPlaylist(TrackItem item, boolean startPlaying) throws RemoteException {
			loopHandler.sendMessage(loopHandler.obtainMessage(PLAYER_COMMANDS.ADD_TRACK_COMMAND, new Object[] {item, Boolean.valueOf(startPlaying)}));
		}

		@Override
		public void removeTrackFromPlaylist(int index) throws RemoteException {
			// The index is a playlist index; removeTrackFromNowPlaying maps it through the shuffle
			// order itself.
			loopHandler.sendMessage(loopHandler.obtainMessage(PLAYER_COMMANDS.REMOVE_TRACK_COMMAND, index));
		}

		@Override
		public void clearPlaylist() throws RemoteException {
			loopHandler.sendMessage(loopHandler.obtainMessage(PLAYER_COMMANDS.CLEAR_PLAYLIST_COMMAND, null));
		}

		@Override
		public List<TrackItem> getPlaylist() throws RemoteException {
			// Returns the service's own list field rather than a separate list.
			return playlist;
		}

		@Override
		public void getCurrentPlayingTrackStatusAsync() throws RemoteException {
			loopHandler.sendMessage(loopHandler.obtainMessage(PLAYER_COMMANDS.SEND_CURRENT_PLAYING_TRACK_STATUS, null));
		}

		@Override
		public void getShuffleCurrentPlayingTrackStatusAsync() throws RemoteException {
			loopHandler.sendMessage(loopHandler.obtainMessage(PLAYER_COMMANDS.SEND_SHUFFLE_CURRENT_PLAYING_TRACK_STATUS, null));
		}

		@Override
		public void setRepeat(boolean repeat) throws RemoteException {
			loopHandler.sendMessage(loopHandler.obtainMessage(PLAYER_COMMANDS.SET_REPEAT_COMMAND, Boolean.valueOf(repeat)));
		}

		@Override
		public boolean getRepeat() throws RemoteException {
			return isRepeatModeOn();
		}

		@Override
		public void setShuffle(boolean shuffle) throws RemoteException {
			loopHandler.sendMessage(loopHandler.obtainMessage(PLAYER_COMMANDS.SET_SHUFFLE_COMMAND, Boolean.valueOf(shuffle)));
		}

		@Override
		public boolean getShuffle() throws RemoteException {
			return isShuffleModeOn();
		}

		@Override
		public int getPosition() throws RemoteException {
			return OblatroPlayerService.this.getPosition();
		}

		@Override
		public void registerTrackStatusCallback(ITrackStatusCallback cb) throws RemoteException {
			// Null callbacks are ignored instead of being registered.
			if (cb != null) {
				mTrackStatusCallbacks.register(cb);
			}
		}

		@Override
		public void unregisterTrackStatusCallback(ITrackStatusCallback cb) throws RemoteException {
			if (cb != null) {
				mTrackStatusCallbacks.unregister(cb);
			}
		}

		@Override
		public void registerShuffledTrackCallback(IShuffledTrackCallback cb) throws RemoteException {
			if (cb != null) {
				mShuffledTrackCallbacks.register(cb);
			}
		}

		@Override
		public void unregisterShuffledTrackCallback(IShuffledTrackCallback cb) throws RemoteException {
			if (cb != null) {
				mShuffledTrackCallbacks.unregister(cb);
			}
		}

		@Override
		public boolean isLoggedIn() throws RemoteException {
			return loggedIn;
		}

		@Override
		public void startShuffleOnServer(String parents, String shuffleItem) throws RemoteException {
			// {parents, shuffleItem} in the order startShuffleOnServer expects; an empty
			// shuffleItem falls back to the all-library name.
			loopHandler.sendMessage(loopHandler.obtainMessage(PLAYER_COMMANDS.START_SHUFFLE_ON_SERVER, new String[] {parents, shuffleItem}));
		}

		@Override
		public void stopShuffleOnServer() throws RemoteException {
			loopHandler.sendMessage(loopHandler.obtainMessage(PLAYER_COMMANDS.STOP_SHUFFLE_ON_SERVER));
		}

		@Override
		public boolean getServerShuffleMode() throws RemoteException {
			return serverShuffleMode;
		}

		@Override
		public boolean isServerShuffleItemMode() throws RemoteException {
			// True only when the running server shuffle was limited by non-empty parents.
			return serverShuffleItem != null &&  !TextUtils.isEmpty(serverShuffleItem.getShuffleParents());
		}

		@Override
		public String getLastErrorMessage() throws RemoteException {
			return lastErrorMessage;
		}

		@Override
		public void clearLastErrorMessage() throws RemoteException {
			lastErrorMessage = "";
		}

	};

	/**
	 * Asks the server for a playable URL for a track id. The result is an AsyncResponse that
	 * carries the body only on status 200, or null on I/O failure; onPostExecute then plays it,
	 * logs in again or reports an error.
	 */
	private class PlayerCommand extends AsyncUserCommand {

		private static final String TAG = "PlayerCommand";
		private WeakReference<OblatroPlayerService> context;

		public PlayerCommand(OblatroPlayerService c) {
			context = new WeakReference<OblatroPlayerService>(c);
		}

		protected Object doInBackground(Object... params) {
			// The field is written here on the background thread so that, after a 401,
			// performLastTask can retry the same id.
			currentTaskTrackId = (String) params[0];
			String requestStr = String.format("%s/servlet/Metadata?command=playtrack&mediaid=%s", getString(R.string.server_address), currentTaskTrackId);
			HttpGet httpGet = new HttpGet(requestStr);
			httpGet.addHeader("Pragma", "no-cache");
			try {
				HttpResponse httpResponse = getHttpClient(context.get()).execute(httpGet);
				int status = httpResponse.getStatusLine().getStatusCode();
				AsyncResponse asyncResponse = new AsyncResponse();
				asyncResponse.setStatus(status);
				// For other statuses the body is only logged, and onPostExecute decides from the
				// status alone.
				if (status == 200) {
					byte[] response = OblatroUtils.readBytes(httpResponse.getEntity().getContent());
					asyncResponse.setResponse(response);
				} else {
					byte[] response = OblatroUtils.readBytes(httpResponse.getEntity().getContent());
					Log.e(TAG, new String(response));
					// Cancels the HTTP connection
					httpGet.abort();
				}
				return asyncResponse;
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Error:" + e.getMessage());
			} catch (ClientProtocolException e) {
				Log.e(TAG, "Error:" + e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, "Error:" + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (result == null) {
				currentTaskTrackId = null;
				mState = TrackStatus.ERROR_PLAYING_TRACK;
			} else {
				AsyncResponse asyncResponse = (AsyncResponse) result;
				int status = asyncResponse.getStatus();

				if (status == 200) {
					try {
						DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
						DocumentBuilder db = dbf.newDocumentBuilder();
						InputSource s = new InputSource(new ByteArrayInputStream(asyncResponse.getResponse()));
						Document document = db.parse(s);

						String trackTransactionId = document.getDocumentElement().getAttribute("TransactionId");
						String trackUrl = document.getDocumentElement().getAttribute("Url");
						String trackLocation = document.getDocumentElement().getAttribute("Location");

						// If any attribute is missing, the root's first child node is taken as the
						// error text, with the internal error string when its value is null.
						if (TextUtils.isEmpty(trackTransactionId) || TextUtils.isEmpty(trackUrl) || TextUtils.isEmpty(trackLocation)) {
							String error = document.getDocumentElement().getChildNodes().item(0).getNodeValue();
							notifyChange(GETTING_TRACKURL_ERROR_MESSAGE, error == null ? getString(R.string.internal_error) : error);
						} else {
							play(trackTransactionId, trackUrl, trackLocation);
						}
						// Cleared only after a 200 has been handled; on 401 it stays set for the
						// retry.
						currentTaskTrackId = null;
					} catch (ParserConfigurationException e) {
						Log.e(TAG, "Error:" + e.getMessage());
					} catch (FactoryConfigurationError e) {
						Log.e(TAG, "Error:" + e.getMessage());
					} catch (SAXException e) {
						Log.e(TAG, "Error:" + e.getMessage());
						mState = TrackStatus.ERROR_PLAYING_TRACK;
						notifyChange(UNKNOWN_ERROR_MESSAGE, getString(R.string.internal_error));
					} catch (IOException e) {
						Log.e(TAG, "Error:" + e.getMessage());
					}
				} else if (status == 401) {
					// login() keeps currentTaskTrackId, and its success posts PERFORM_TASK, which
					// fetches this track again.
					login();
				} else if (status == 409) {
					// A 409 stops with the conflict broadcast instead of a generic error.
					mState = TrackStatus.STOPPED;
					notifyChange(CONFLICT_ERROR_MESSAGE, null);
				} else {
					mState = TrackStatus.ERROR_PLAYING_TRACK;
					notifyChange(UNKNOWN_ERROR_MESSAGE, getString(R.string.internal_error));
				}
			}
		}
	}

	/**
	 * Posts loginname and password as a URL-encoded form to /Login on the secure server address,
	 * and returns the status code or null on I/O failure.
	 */
	public class LoginCommand extends AsyncUserCommand {

		private static final String TAG = "LoginCommand";
		public static final String OBLATRO_COOKIE_DOMAIN = "media-host.example";
		private WeakReference<OblatroPlayerService> context;

		public LoginCommand(OblatroPlayerService c) {
			context = new WeakReference<OblatroPlayerService>(c);
		}

		protected Object doInBackground(Object... params) {
			String requestStr = String.format("%s/Login", getString(R.string.secure_server_address));
			HttpPost httpPost = new HttpPost(requestStr);
			try {
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
				nameValuePairs.add(new BasicNameValuePair("loginname", (String) params[0]));
				nameValuePairs.add(new BasicNameValuePair("password", (String) params[1]));
				httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
				HttpResponse httpResponse = getHttpClient(context.get()).execute(httpPost);
				int statusCode = httpResponse.getStatusLine().getStatusCode();
				// Only the status is needed; the cookie is read later from the client's cookie
				// store.
				httpPost.abort();
				return Integer.valueOf(statusCode);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Error:" + e.getMessage());
			} catch (ClientProtocolException e) {
				Log.e(TAG, "Error:" + e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, "Error:" + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Cleared so the next login() finds no task to cancel.
			loginCommand = null;
			if (result == null) {
				notifyChange(LOGIN_ERROR, getString(R.string.internal_error));
			} else {
				int statusCode = ((Integer) result).intValue();
				if (statusCode == 200) {
					// Picks the cookie named "HST" from the client's cookie store. PERFORM_TASK is
					// posted on every 200, even when no such cookie is found.
					List<Cookie> cookies = getHttpClient(context.get()).getCookieStore().getCookies();
					for (Cookie cookie : cookies) {
						if (TextUtils.equals(cookie.getName(), "HST")) {
							onLoginSuccess(cookie);
							break;
						}
					}
					loopHandler.sendMessage(loopHandler.obtainMessage(PLAYER_COMMANDS.PERFORM_TASK, null));
				} else if (statusCode == 401) {
					// A 401 here means the credentials were refused, reported as a login error
					// rather than a retry.
					notifyChange(LOGIN_ERROR, getString(R.string.incorrect_username_or_password));
				} else {
					notifyChange(UNKNOWN_ERROR_MESSAGE, getString(R.string.internal_error));
				}
			}
		}
	}

	/**
	 * Asks the server for the next or previous track of a shuffle session. params are
	 * {currentIndex Integer, shuffleId String, direction Integer}; the result is a
	 * ShuffleTrackResponse, or null on any exception.
	 */
	private class GetShuffledTrackCommand extends AsyncUserCommand {

		private static final String TAG = "GetShuffledTrackCommand";
		private WeakReference<OblatroPlayerService> context;

		public GetShuffledTrackCommand(OblatroPlayerService c) {
			context = new WeakReference<OblatroPlayerService>(c);
		}

		protected Object doInBackground(Object... params) {

			Integer currentIndex = (Integer) params[0];
			String currentShuffleId = (String) params[1];
			// A null id (before the first response) is sent as an empty string.
			currentShuffleId = currentShuffleId != null ? currentShuffleId : "";
			Integer direction = (Integer) params[2];
			try {
				String requestStr = String.format("%s/Shuffle?command=getshuffledtrack&currentindex=%d&shuffleid=%s&direction=%d",
						getString(R.string.server_address),
						currentIndex,
						currentShuffleId,
						direction);
				HttpGet httpGet = new HttpGet(requestStr);
				httpGet.addHeader("Pragma", "no-cache");

				HttpResponse httpResponse = getHttpClient(context.get()).execute(httpGet);
				int status = httpResponse.getStatusLine().getStatusCode();
				ShuffleTrackResponse shuffleTrackResponse = null;

				if (status == 200) {
					XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
					ShuffleTrackXmlHandler shuffleTrackXmlHandler = new ShuffleTrackXmlHandler();
					xr.setContentHandler(shuffleTrackXmlHandler);
					xr.parse(new InputSource(httpResponse.getEntity().getContent()));
					shuffleTrackResponse = shuffleTrackXmlHandler.getShuffleTrackResponse();
				} else {
					byte[] response = OblatroUtils.readBytes(httpResponse.getEntity().getContent());
					Log.e(TAG, new String(response));
					shuffleTrackResponse = new ShuffleTrackResponse(null, null, null, new String(response));
					// Non-200 bodies become the error message, and the request is saved so a 401
					// can be replayed after login.
					shuffleTrackResponse.setLastShuffleOnServerCommand(new LastShuffleOnServerCommand(LastShuffleCommandType.GetNextShuffleTrack, params));
					// Cancels the HTTP connection
					httpGet.abort();
				}
				if (shuffleTrackResponse != null) {
					shuffleTrackResponse.setStatus(status);
				}
				return shuffleTrackResponse;
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Error:" + e.getMessage());
			} catch (ClientProtocolException e) {
				Log.e(TAG, "Error:" + e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, "Error:" + e.getMessage());
			} catch (SAXException e) {
				Log.e(TAG, "Error:" + e.getMessage());
			} catch (ParserConfigurationException e) {
				Log.e(TAG, "Error:" + e.getMessage());
			} catch (FactoryConfigurationError e) {
				Log.e(TAG, "Error:" + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			handleShuffledTrackResponse(result);
		}
	}

	/**
	 * Shared by the start and next/previous commands. A track in the response becomes current and
	 * its URL is fetched. Without a track: 401 saves the request and logs in; an error text leaves
	 * server shuffle and reports it as a start or a get error according to the saved command;
	 * anything else, including a null result, is an unknown error.
	 */
	private void handleShuffledTrackResponse(Object result) {
		if (result != null) {
			ShuffleTrackResponse shuffleTrackResponse = (ShuffleTrackResponse) result;
			if (shuffleTrackResponse.getShuffledTrack() != null) {
				currentlyPlayingTrack = shuffleTrackResponse.getShuffledTrack();
				serverShuffleCurrentItemIndex = shuffleTrackResponse.getCurrentIndex();
				serverShuffleId = shuffleTrackResponse.getShuffleId();
				playTrack(currentlyPlayingTrack.getId());
			} else {
				if (shuffleTrackResponse.getStatus() == 401) {
					lastShuffleOnServerCommand = shuffleTrackResponse.getLastShuffleOnServerCommand();
					login();
				} else if (!TextUtils.isEmpty(shuffleTrackResponse.getErrorMessage())) {
					stopShuffleOnServer();
					// 200 responses carry no saved command, so an Error element in them is
					// reported as a get-track error even when the shuffle was just starting.
					if (shuffleTrackResponse.getLastShuffleOnServerCommand() != null &&
							shuffleTrackResponse.getLastShuffleOnServerCommand().getCommandType() == LastShuffleCommandType.StartShuffle) {
						notifyChange(STARTING_SHUFFLE_ERROR_MESSAGE, shuffleTrackResponse.getErrorMessage());
					} else {
						notifyChange(GETTING_SHUFFLED_TRACK_ERROR_MESSAGE, shuffleTrackResponse.getErrorMessage());
					}
				} else {
					notifyChange(UNKNOWN_ERROR_MESSAGE, getString(R.string.internal_error));
				}
			}
		} else {
			notifyChange(UNKNOWN_ERROR_MESSAGE, getString(R.string.internal_error));
		}
	}

	/**
	 * Connected when mobile, Wi-Fi or, on devices that report it, WiMAX is connected; with no
	 * ConnectivityManager it returns false.
	 */
	public boolean isConnected() {
		boolean connected;
		if (connectivityManager != null) {
			NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo wimaxInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
			// getNetworkInfo returns null for a network type the device does not have, so WiMAX is
			// checked only when present.
			if (wimaxInfo != null) {
				connected = (mobileInfo != null && mobileInfo.isConnected()) || wifiInfo.isConnected() || wimaxInfo.isConnected();
			} else {
				connected = (mobileInfo != null && mobileInfo.isConnected()) || wifiInfo.isConnected();
			}
		} else {
			connected = false;
		}
		return connected;
	}

	private enum LastShuffleCommandType {
		StartShuffle,
		GetNextShuffleTrack
	}

	/**
	 * Keeps the raw AsyncTask params so performLastTask can rebuild the request in the order the
	 * command read them.
	 */
	private class LastShuffleOnServerCommand {
		LastShuffleCommandType commandType;
		Object[] params;

		public LastShuffleOnServerCommand(LastShuffleCommandType commandType, Object[] params) {
			this.commandType = commandType;
			this.params = params;
		}

		public LastShuffleCommandType getCommandType() {
			return commandType;
		}

		public Object[] getParams() {
			return params;
		}
	}

	/**
	 * The name is shown to the shuffled-track callbacks; the parents limit the shuffle, and null
	 * or empty means the whole library.
	 */
	class ServerShuffleItem {

		String shuffleNameItem;
		String shuffleParents;

		public ServerShuffleItem(String shuffleNameItem, String shuffleParents) {
			this.shuffleNameItem = shuffleNameItem;
			this.shuffleParents = shuffleParents;
		}

		public String getShuffleNameItem() {
			return shuffleNameItem;
		}

		public String getShuffleParents() {
			return shuffleParents;
		}
	}

	/**
	 * params are {parents, display name}; only parents is sent. It is URL-encoded as UTF-8 and
	 * appended only when not empty: "a b" becomes "&parents=a+b".
	 */
	private class StartShuffleCommand extends AsyncUserCommand {

		private static final String TAG = "StartShuffleCommand";
		private WeakReference<OblatroPlayerService> context;

		public StartShuffleCommand(OblatroPlayerService c) {
			context = new WeakReference<OblatroPlayerService>(c);
		}

		protected Object doInBackground(Object... params) {
			String parents = (String) params[0];

			try {
				String requestStr = String.format("%s/Shuffle?command=startshuffle", getString(R.string.server_address));
				if (parents != null && parents.length() > 0) {
					requestStr += "&parents=" + URLEncoder.encode(parents, "UTF-8");
				}
				HttpGet httpGet = new HttpGet(requestStr);
				httpGet.addHeader("Pragma", "no-cache");
				HttpResponse httpResponse = getHttpClient(context.get()).execute(httpGet);
				int status = httpResponse.getStatusLine().getStatusCode();

				ShuffleTrackResponse shuffleTrackResponse = null;

				if (status == 200) {
					XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
					ShuffleTrackXmlHandler shuffleTrackXmlHandler = new ShuffleTrackXmlHandler();
					xr.setContentHandler(shuffleTrackXmlHandler);
					xr.parse(new InputSource(httpResponse.getEntity().getContent()));
					shuffleTrackResponse = shuffleTrackXmlHandler.getShuffleTrackResponse();
				} else {
					byte[] response = OblatroUtils.readBytes(httpResponse.getEntity().getContent());
					Log.e(TAG, new String(response));
					shuffleTrackResponse = new ShuffleTrackResponse(null, null, null, new String(response));
					shuffleTrackResponse.setLastShuffleOnServerCommand(new LastShuffleOnServerCommand(LastShuffleCommandType.StartShuffle, params));
					// Cancels the HTTP connection
					httpGet.abort();
				}
				if (shuffleTrackResponse != null) {
					shuffleTrackResponse.setStatus(status);
				}
				return shuffleTrackResponse;
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, "Error:" + e.getMessage());
			} catch (ClientProtocolException e) {
				Log.e(TAG, "Error:" + e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, "Error:" + e.getMessage());
			} catch (SAXException e) {
				Log.e(TAG, "Error:" + e.getMessage());
			} catch (ParserConfigurationException e) {
				Log.e(TAG, "Error:" + e.getMessage());
			} catch (FactoryConfigurationError e) {
				Log.e(TAG, "Error:" + e.getMessage());
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			handleShuffledTrackResponse(result);
		}
	}

	/**
	 * Filled either from the parsed XML or, for a non-200 status, with the raw body as
	 * errorMessage; the HTTP status is set after construction.
	 */
	class ShuffleTrackResponse {
		TrackItem shuffledTrack = null;
		Integer currentIndex = null;
		String shuffleId = null;
		String errorMessage = null;
		int status;
		LastShuffleOnServerCommand lastShuffleOnServerCommand = null;

		public ShuffleTrackResponse(TrackItem shuffledTrack, Integer currentIndex, String shuffleId, String errorMessage) {
			super();
			this.shuffledTrack = shuffledTrack;
			this.currentIndex = currentIndex;
			this.shuffleId = shuffleId;
			this.errorMessage = errorMessage;
		}

		public TrackItem getShuffledTrack() {
			return shuffledTrack;
		}

		public String getErrorMessage() {
			return errorMessage;
		}

		public void setStatus(int status) {
			this.status = status;
		}

		public int getStatus() {
			return status;
		}

		public Integer getCurrentIndex() {
			return currentIndex;
		}

		public LastShuffleOnServerCommand getLastShuffleOnServerCommand() {
			return lastShuffleOnServerCommand;
		}

		public void setLastShuffleOnServerCommand(LastShuffleOnServerCommand lastShuffleOnServerCommand) {
			this.lastShuffleOnServerCommand = lastShuffleOnServerCommand;
		}

		public void setShuffleId(String shuffleId) {
			this.shuffleId = shuffleId;
		}

		public String getShuffleId() {
			return shuffleId;
		}
	}

	/**
	 * SAX handler that collects the Shuffle element's attributes, a Track element and the text of
	 * an Error element; getShuffleTrackResponse builds the result after parsing.
	 */
	class ShuffleTrackXmlHandler extends DefaultHandler {

		StringBuffer errorMessageBuff = null;
		boolean buffering = false;

		TrackItem shuffledTrack = null;
		Integer currentIndex = null;
		String shuffleId = null;

		@Override
		public void startElement(String uri, String localName, String qName, Attributes atts) {
			if (localName.equalsIgnoreCase("Shuffle")) {
				String currIndexStr = atts.getValue("CurrentIndex");
				// An empty or absent CurrentIndex leaves currentIndex null, which is later sent
				// back to the server.
				if (!TextUtils.isEmpty(currIndexStr)) {
					currentIndex = Integer.valueOf(currIndexStr);
				}
				shuffleId = atts.getValue("ShuffleId");
			} else if (localName.equalsIgnoreCase("Track")) {
				// A new TrackItem is built for each Track element, so with several of them only
				// the last one is kept.
				shuffledTrack = new TrackItem();
				shuffledTrack.fillFromAttributes(atts);
			} else if (localName.equalsIgnoreCase("Error")) {
				// The parser may deliver text in several chunks, so characters appends them while
				// buffering is on, between the start and end of Error.
				errorMessageBuff = new StringBuffer("");
				buffering = true;
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			if (buffering) {
				errorMessageBuff.append(ch, start, length);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (localName.equalsIgnoreCase("Error")) {
				buffering = false;
			}
		}

		/**
		 * errorMessage is null when no Error element was seen, which handleShuffledTrackResponse
		 * treats as having no error text.
		 */
		public ShuffleTrackResponse getShuffleTrackResponse() {
			return new ShuffleTrackResponse(shuffledTrack, currentIndex, shuffleId, errorMessageBuff != null ? errorMessageBuff.toString() : null);
		}
	}
}
