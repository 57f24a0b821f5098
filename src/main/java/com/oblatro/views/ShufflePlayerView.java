/*
 * Shows the track currently playing in shuffle mode: a status line, the title, artist, album and
 * genre rows, the duration, a ticking position, and play, previous and next buttons that call back
 * into the activity. Status reports come in through updateTrackStatus, which sets the shared
 * duration field and the play button's Boolean tag; the click listener reads that tag to choose
 * between pause and play. A Handler loop of REFRESH messages calls refreshNow, which polls the
 * activity's position, and then reschedules itself. Position and duration text are shown only
 * while duration is above zero.
 */
package com.oblatro.views;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.oblatro.OblatroActivity;
import com.oblatro.OblatroUtils;
import com.oblatro.R;
import com.oblatro.TrackItem;
import com.oblatro.player.ShuffledTrackStatusCallback;
import com.oblatro.player.TrackStatus;

public class ShufflePlayerView extends BaseView {
	
	private final OblatroActivity context;
	
	private ImageButton btnPlay = null;
	private ImageButton btnPrev = null;
	private ImageButton btnNext = null;
	private TextView txtCurrentTrackTime = null;
	private TextView txtDurationTrackTime = null;
	private TextView txtTrackStatus = null;
	private TextView txtTrackTitle = null;
	private TextView txtTrackArtist = null;
	private TextView txtTrackAlbum = null;
	private TextView txtTrackGenre = null;
	private static final int REFRESH = 0;
	/**
	 * Starts at -1 until a status arrives. Any value of zero or below blanks both the duration and
	 * the position text. It is passed to makeTimeString as it is, while the position is divided by
	 * 1000 first.
	 */
	private long duration = -1; 
		
	public ShufflePlayerView(OblatroActivity context) {
		super(context);
		
		this.context = context;
						
		context.getLayoutInflater().inflate(R.layout.shuffle_player, this, true);
				
		final View trackStatus = findViewById(R.id.shuffle_status);
		txtTrackStatus = (TextView)trackStatus.findViewById(R.id.txtStatus);
		
		final View trackProperties = findViewById(R.id.track_properties);
		txtTrackTitle = (TextView)trackProperties.findViewById(R.id.txtTitle);
		txtTrackArtist = (TextView)trackProperties.findViewById(R.id.txtArtist);
		txtTrackAlbum = (TextView)trackProperties.findViewById(R.id.txtAlbum);
		txtTrackGenre = (TextView)trackProperties.findViewById(R.id.txtGenre);
		
		final View playerControl = findViewById(R.id.player_control);
		btnPlay = (ImageButton)playerControl.findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(btnPlayListener);
		// The click listener casts this tag to Boolean, so it must be set before any click; false
		// makes the first click call play().
		btnPlay.setTag(false);
		
		btnPrev = (ImageButton)playerControl.findViewById(R.id.btnPrev);
		btnPrev.setOnClickListener(btnPrevListener);
		
		btnNext = (ImageButton)playerControl.findViewById(R.id.btnNext);
		btnNext.setOnClickListener(btnNextListener);
		txtCurrentTrackTime = (TextView)playerControl.findViewById(R.id.txtCurrentTrackTime);
		txtDurationTrackTime = (TextView)playerControl.findViewById(R.id.txtTotalTrackTime);
	}

	/**
	 * Only starts the request. Nothing in this view changes until updateTrackStatus is called with
	 * the result.
	 */
	public void syncCurrentTrack() {
		context.getCurrentShufflePlayingTrackStatusAsync();
	}
	
	/**
	 * Maps the reported status to the status text, the duration and the button state. PLAYING is
	 * the only status that starts the refresh loop, and PAUSED stops it; any other status leaves a
	 * pending refresh as it is. A value that is not a TrackStatus leaves the text null and the
	 * duration unchanged.
	 */
	public void updateTrackStatus(final ShuffledTrackStatusCallback trackStatusCallback) {
		
		final int status = trackStatusCallback.getTrackStatus();
		final TrackItem track = trackStatusCallback.getCurrentPlayingTrack();
		boolean enablePlay = false;
		String statusStr = null;
		
		if(status == TrackStatus.PLAYING) {
			// A delay of 1 ms makes the first position update almost immediate. queueNextRefresh
			// drops any pending refresh first, so repeated PLAYING reports do not stack extra
			// loops.
			queueNextRefresh(1);
			statusStr = trackStatusCallback.getShuffleItemName();
			// A null track keeps the previous duration rather than clearing it.
			duration = track != null ? track.getDuration() : duration;
			enablePlay = true;
		} else if(status == TrackStatus.PAUSED) {
			mHandler.removeMessages(REFRESH);
			duration = track != null ? track.getDuration() : duration;
			statusStr = trackStatusCallback.getShuffleItemName();
			enablePlay = false;
		} else if(status == TrackStatus.CONNECTING) {
			statusStr = context.getString(R.string.track_status_connecting);
			enablePlay = true;
			// Zero blanks the duration text and makes refreshNow clear the position while
			// connecting.
			duration = 0; 
		} else if(status == TrackStatus.PREPARING) {
			statusStr = context.getString(R.string.track_status_buffering);
			enablePlay = true;
			duration = 0; 
		} else if(status == TrackStatus.ERROR_PLAYING_TRACK) {
			enablePlay = false;
			duration = 0;
			statusStr = "Error Playing track";
		} else if(status == TrackStatus.PLAYBACK_FINISHED || status == TrackStatus.STOPPED) {
			enablePlay = false;
			duration = 0;
			statusStr = trackStatusCallback.getShuffleItemName();
		}
		
		// With a null track this call changes nothing, so the status line keeps its previous text
		// even though statusStr was computed.
		updatePlayingTrackTitles(track, statusStr);
		updateDuration();
		updatePlayingButtonState(enablePlay);
	}
	
	private void updatePlayingTrackTitles(final TrackItem track, final String status) {
		if(track != null) {
			txtTrackStatus.setText(status);
			txtTrackTitle.setText(track.getTitle());
		
			// Empty or null fields hide their row instead of showing a bare label.
			if(TextUtils.isEmpty(track.getArtist())) { 
				txtTrackArtist.setVisibility(View.GONE);
			} else {
				txtTrackArtist.setText("Artist: " + track.getArtist());
				txtTrackArtist.setVisibility(View.VISIBLE);
			}

			if(TextUtils.isEmpty(track.getAlbum())) {
				txtTrackAlbum.setVisibility(View.GONE);
			} else {
				txtTrackAlbum.setText("Album: " + track.getAlbum());
				txtTrackAlbum.setVisibility(View.VISIBLE);
			}

			if(TextUtils.isEmpty(track.getGenre())) {
				txtTrackGenre.setVisibility(View.GONE);
			} else {
				txtTrackGenre.setText("Genre: " + track.getGenre());
				txtTrackGenre.setVisibility(View.VISIBLE); 
			}
		}
	}
	
	/**
	 * Only the text rows are cleared; the duration, position and button state stay as they were.
	 */
	public void cleanTitles() {
		txtTrackStatus.setText("");
		txtTrackTitle.setText("");
		txtTrackArtist.setVisibility(View.GONE);
		txtTrackAlbum.setVisibility(View.GONE);
		txtTrackGenre.setVisibility(View.GONE);
	}
	
	public void updateDuration() {
		// For example, duration 0 or -1 gives an empty label, and 185 is formatted by
		// makeTimeString.
		txtDurationTrackTime.setText(this.duration > 0 ? OblatroUtils.makeTimeString(context, this.duration) : "");
	}
	
	private void updatePlayingButtonState(boolean enable) {
		btnPlay.setBackgroundResource(enable ? R.drawable.player_pause_selector : R.drawable.player_play_selector);
		// true means the button now shows the pause icon, so the next click pauses.
		btnPlay.setTag(enable);
	}
	
	// Updates the current position; returns the delay until the next refresh
	private long refreshNow() {
		long next = 0;
		
		final long pos = context.getPosition();
		// The delay lines the next tick up with the next whole second: pos 3250 gives 1000 - 250 =
		// 750 ms. A negative pos such as -1 gives 1000 - (-1) = 1001, because Java's % keeps the
		// sign.
		next = 1000 - (pos % 1000);
		
		if(pos >= 0 && this.duration > 0) {
			txtCurrentTrackTime.setText(OblatroUtils.makeTimeString(context, pos / 1000));
		
			if(context.isPlaying()) {
				txtCurrentTrackTime.setVisibility(View.VISIBLE);
			} else {
				// Blink the position while not playing
				final int vis = txtCurrentTrackTime.getVisibility();
				txtCurrentTrackTime.setVisibility(vis == View.INVISIBLE ? View.VISIBLE : View.INVISIBLE);
				// Half-second ticks make the hidden and shown phases each last 500 ms.
				next = 500;
			}
		} else {
			txtCurrentTrackTime.setText("");
		}
		
		return next;
	}
	
	public void onStop() {
		mHandler.removeMessages(REFRESH);
	}
	
	private void queueNextRefresh(long delay) {
		
        // The obtained message is not queued yet, so the following removeMessages clears only
        // older pending refreshes and never this one. At most one REFRESH is pending through this
        // path.
        Message msg = mHandler.obtainMessage(REFRESH);
        mHandler.removeMessages(REFRESH);
        mHandler.sendMessageDelayed(msg, delay);
    }
		
	private Handler mHandler = new Handler() {
        
		@Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case REFRESH: {
                    long next = refreshNow();
                    // Each refresh schedules the next one. The loop runs until
                    // removeMessages(REFRESH) is called on PAUSED, in onStop or on a
                    // connectivity error.
                    queueNextRefresh(next);
                	break;
                }
                
                default:
                	break;
            }
        }
    };
    
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		
		// Items are addressed by position, so these calls depend on the menu's item order.
		menu.getItem(2).setVisible(true);
		menu.getItem(4).setVisible(true);
		menu.getItem(6).setVisible(context.isServerShuffleItemMode());
	}
	
	@Override
	public void onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);

		if(item.getItemId() == R.id.library_menu_item) {
			context.showLibraryView();
		} else if (item.getItemId() == R.id.logout_item) {
			context.logout();
		} else if(item.getItemId() == R.id.shuffle_library) {
			// Passes an empty array and a null second argument.
			context.startShuffleOnServer(new String[0], null);
		}	
	}
	
	@Override
	public void onConnectivityErrorMessage() {
		updatePlayingButtonState(false);
		mHandler.removeMessages(REFRESH);
	}
	
	View.OnClickListener btnPlayListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			ImageButton btnPlay = (ImageButton)view; 
			// A true tag means updateTrackStatus last saw a status that shows the pause icon:
			// PLAYING, CONNECTING or PREPARING.
			final boolean playing = (Boolean)btnPlay.getTag();
			if(playing) {
				context.pause();
			} else {
				context.play();
			}
		}
	};

	View.OnClickListener btnPrevListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			context.playPrev();
		}
	};

	View.OnClickListener btnNextListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			context.playNext();
		}
	};
}
