/*
 * Shows the playlist and playback controls, sends user actions to the OblatroActivity and draws
 * the playback state the activity reports back. The adapter reads the `playlist` list directly, so
 * syncPlaylist, addTrack, addTracks, removeTrack and clearPlaylist change that list and then
 * notify the adapter. updateTrackStatus turns each status callback into title text, total
 * duration, the play button state and the playing-row indicator. It also starts or stops a Handler
 * loop that redraws the elapsed-time counter. The shuffle, repeat and play buttons keep their
 * on/off state in their view tags, which the click listeners read.
 */
package com.oblatro.views;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblatro.OblatroActivity;
import com.oblatro.OblatroUtils;
import com.oblatro.R;
import com.oblatro.TrackItem;
import com.oblatro.TrackItemViewHolder;
import com.oblatro.player.TrackStatus;
import com.oblatro.player.TrackStatusCallback;

import java.util.ArrayList;
import java.util.List;

public class PlayerView extends BaseView {
	private static final String TAG = "PlayerView";
	/**
	 * The only message type the handler acts on; each one redraws the elapsed-time counter.
	 */
	private static final int REFRESH = 0;
	/**
	 * Item ids for the playlist context menu; contextMenuItemListener branches on them.
	 */
	static final int MENU_ITEM_REMOVE_ITEM = 1;
	static final int MENU_ITEM_CLEAN_PLAYLIST = 2;
	private PlayerAdapter playerAdapter = null;
	private ListView listView = null;
	private ImageButton btnPlay, btnPrev, btnNext;
	private TextView txtPlayingTrack, txtArtistAlbum,
			txtCurrentTrackTime, txtDurationTrackTime;
	private ImageButton btnRepeat;
	private ImageButton btnShuffle;
	private final OblatroActivity context;
	/**
	 * The ArrayAdapter is built on this exact list instance, so it must be changed in place and
	 * never reassigned, and each change must be followed by notifyDataSetChanged.
	 */
	private List<TrackItem> playlist = new ArrayList<TrackItem>();

	/**
	 * -1 means no row shows the playing indicator; other values are positions in playlist, which
	 * are also ListView positions.
	 */
	private int currentPlayingTrackIndex = -1;
	/**
	 * Values of 0 or less blank the total-time text and keep the elapsed counter empty. It is
	 * passed to makeTimeString unscaled, while the player position is divided by 1000 first.
	 */
	private long duration = -1;
	/**
	 * Each REFRESH redraws the counter and queues the next one after the delay refreshNow returns.
	 * The loop keeps running until REFRESH messages are removed on pause, onStop or a connectivity
	 * error.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(final Message msg) {
			switch (msg.what) {
			case REFRESH:
				final long next = refreshNow();
				queueNextRefresh(next);
				break;
			default:
				break;
			}

		}
	};

	View.OnCreateContextMenuListener createContextMenuListener = new OnCreateContextMenuListener() {

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			menu.setHeaderTitle("Playlist");
			menu.add(Menu.NONE, MENU_ITEM_REMOVE_ITEM, Menu.NONE,
					context.getString(R.string.remove_single_item_from_playlist))
					.setOnMenuItemClickListener(contextMenuItemListener);
			menu.add(Menu.NONE, MENU_ITEM_CLEAN_PLAYLIST, Menu.FIRST,
					context.getString(R.string.remove_multiple_items_from_playlist))
					.setOnMenuItemClickListener(contextMenuItemListener);
		}
	};

	MenuItem.OnMenuItemClickListener contextMenuItemListener = new MenuItem.OnMenuItemClickListener() {

		@Override
		public boolean onMenuItemClick(MenuItem item) {
			// Cleaning the playlist needs no row, but removing one needs the long-pressed row's
			// position, which comes from the menu info.
			if (item.getItemId() == MENU_ITEM_CLEAN_PLAYLIST) {
				context.cleanPlaylist();
			} else if (item.getItemId() == MENU_ITEM_REMOVE_ITEM) {
				AdapterView.AdapterContextMenuInfo info;
				try {
					info = (AdapterView.AdapterContextMenuInfo) item
							.getMenuInfo();
				} catch (ClassCastException e) {
					Log.e(TAG, "bad menuInfo", e);
					return false;
				}
				// info.position is the adapter position of the row that was long-pressed.
				context.removeTrackFromPlaylist(info.position);
			}
			return true;
		}
	};

	AdapterView.OnItemClickListener listItemListener = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parentView, View view,
				int position, long arg3) {
			context.playIndex(position);
		}
	};

	OnClickListener btnPlayListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			ImageButton playButton = (ImageButton) v;
			// The tag holds the state last set by updatePlayingButtonState. The icon is not
			// changed here; it follows the next status update.
			boolean isPlaying = (Boolean) playButton.getTag();
			if (isPlaying) {
				context.pause();
			} else {
				context.play();
			}
		}
	};

	OnClickListener btnPrevListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			context.playPrev();
		}
	};

	OnClickListener btnNextListener = new OnClickListener() {

		@Override
		public void onClick(View v) {
			context.playNext();
		}
	};

	OnClickListener btnRepeatListener = new OnClickListener() {

		@Override
		public void onClick(View v) {

			ImageButton repeatButton = (ImageButton) v;
			// The tag starts as false in the constructor and is reset in syncPlaylist, so the
			// unboxing cast always finds a Boolean.
			boolean newSetting = !(Boolean) repeatButton.getTag();
			context.setRepeatMode(newSetting);
			if (newSetting == true) {
				repeatButton.setImageResource(R.drawable.loop_enabled);
			} else {
				repeatButton.setImageResource(R.drawable.loop);
			}
			repeatButton.setTag(newSetting);
		}
	};

	OnClickListener btnShuffleListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			ImageButton shuffleButton = (ImageButton) v;
			boolean newSetting = !(Boolean) shuffleButton.getTag();
			context.setShuffleMode(newSetting);
			if (newSetting == true) {
				shuffleButton.setImageResource(R.drawable.shuffle_enabled);
			} else {
				shuffleButton.setImageResource(R.drawable.shuffle);
			}
			shuffleButton.setTag(newSetting);

		}

	};

	private class PlayerAdapter extends ArrayAdapter<TrackItem> {
		Context context;

		public PlayerAdapter(Context context, int textViewResourceId) {
			// Passing the shared playlist means the adapter reads the outer list rather than
			// keeping its own.
			super(context, textViewResourceId, playlist);
			this.context = context;
		}

		/**
		 * The view holder is stored on the TrackItem's tag, and the row's tag holds the item it
		 * shows. This lets updatePlayingTrackPosition toggle one row's indicator without
		 * rebinding the list.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			TrackItem item = getItem(position);
			TrackItemViewHolder holder = null;
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.playertrackitem_row, null);
			} else {
				// The recycled row no longer shows its previous item, so that item loses a holder
				// that still points at this row.
				TrackItem previous = (TrackItem) convertView.getTag();
				// The old item loses its holder only if that holder still points at this row's
				// indicator. If the item has since been bound to another row, its holder points
				// there and is kept.
				if (previous.getTag() != null && ((TrackItemViewHolder) previous.getTag()).getPlayingIndicator() == convertView.findViewById(R.id.play_indicator)) {
					previous.setTag(null);
				}
				// Reuses the shown item's holder when it has one; every view reference in it is
				// overwritten below.
				holder = (TrackItemViewHolder) item.getTag();
				convertView.setAnimation(null);
			}
			if (holder == null) {
				holder = new TrackItemViewHolder();
			}

			TextView track_num = (TextView) convertView
					.findViewById(R.id.track_num);
			// Numbering is one-based, so position 0 shows "1. ".
			track_num.setText("" + (position + 1) + ". ");
			holder.setTrack_num(track_num);

			TextView track_title = (TextView) convertView
					.findViewById(R.id.track_title);
			track_title.setText(item.getTitle());
			track_title.setSingleLine();
			holder.setTitle(track_title);

			TextView albumLabel = (TextView) convertView
					.findViewById(R.id.album_label);
			// Album "A" with artist "B" gives "A by B"; a null album with artist "B" gives " by
			// B"; a blank artist leaves only the album.
			String temp = "";
			if (item.getAlbum() != null) {
				temp = item.getAlbum();
			}
			if (item.getArtist() != null && !item.getArtist().trim().equals("")) {
				temp = temp + " by " + item.getArtist();
			}
			albumLabel.setText(temp);
			albumLabel.setSingleLine();
			holder.setAlbum_title(albumLabel);

			TextView duration = (TextView) convertView
					.findViewById(R.id.duration);
			duration.setText(OblatroUtils.makeTimeString(
					convertView.getContext(), item.getDuration()));
			holder.setDuration(duration);

			ImageView playingIndicator = (ImageView) convertView
					.findViewById(R.id.play_indicator);
			playingIndicator.setImageResource(R.drawable.player_play_indicator);
			// Visibility is recomputed from currentPlayingTrackIndex on every bind, so a recycled
			// row does not keep another row's indicator.
			playingIndicator
					.setVisibility(currentPlayingTrackIndex == position ? View.VISIBLE
							: View.GONE);
			holder.setPlayingIndicator(playingIndicator);
			// These two links are how updatePlayingTrackPosition finds a row's indicator and how a
			// recycled row finds its previous item.
			item.setTag(holder);
			convertView.setTag(item);
			return convertView;
		}

	}

	/**
	 * Inflates the player layout into this view and wires every listener. The play, shuffle and
	 * repeat tags start false until syncPlaylist or a status update sets them.
	 */
	public PlayerView(OblatroActivity context) {
		super(context);
		this.context = context;
		context.getLayoutInflater().inflate(R.layout.player, this, true);
		listView = (ListView) findViewById(R.id.list_view);
		playerAdapter = new PlayerAdapter(listView.getContext(),
				android.R.layout.simple_list_item_1);
		listView.setAdapter(playerAdapter);
		listView.setOnItemClickListener(listItemListener);
		listView.setOnCreateContextMenuListener(createContextMenuListener);

		View topPanel = findViewById(R.id.top_panel);
		btnShuffle = (ImageButton) topPanel.findViewById(R.id.btnShuffle);
		btnShuffle.setOnClickListener(btnShuffleListener);
		btnShuffle.setTag(false);
		btnRepeat = (ImageButton) topPanel.findViewById(R.id.btnRepeat);
		btnRepeat.setOnClickListener(btnRepeatListener);
		btnRepeat.setTag(false);
		txtPlayingTrack = ((TextView) topPanel
				.findViewById(R.id.txtPlayingTrack));
		txtArtistAlbum = ((TextView) topPanel
				.findViewById(R.id.txtArtistAlbumTrack));

		View playerControl = findViewById(R.id.player_control);
		btnPlay = ((ImageButton) playerControl.findViewById(R.id.btnPlay));
		btnPlay.setOnClickListener(btnPlayListener);
		btnPlay.setTag(false);
		btnPrev = ((ImageButton) playerControl.findViewById(R.id.btnPrev));
		btnPrev.setOnClickListener(btnPrevListener);
		btnNext = ((ImageButton) playerControl.findViewById(R.id.btnNext));
		btnNext.setOnClickListener(btnNextListener);
		txtCurrentTrackTime = ((TextView) playerControl
				.findViewById(R.id.txtCurrentTrackTime));
		txtDurationTrackTime = ((TextView) playerControl
				.findViewById(R.id.txtTotalTrackTime));
	}

	public void syncPlaylist() {
		// Emptied and refilled in place because the adapter holds this instance.
		playlist.clear();
		List<TrackItem> itemsList = context.getPlaylist();
		if (itemsList != null && itemsList.size() > 0) {
			playlist.addAll(itemsList);
		}
		playerAdapter.notifyDataSetChanged();
		// The status is requested here but not used in this method.
		context.getCurrentPlayingTrackStatusAsync();
		// The mode buttons are re-read from the activity because their tags otherwise change only
		// on taps.
		boolean repeatMode = context.getRepeatMode();
		btnRepeat
				.setImageResource(repeatMode ? R.drawable.loop_enabled
						: R.drawable.loop);
		btnRepeat.setTag(repeatMode);
		boolean shuffleMode = context.getShuffleMode();
		btnShuffle
				.setImageResource(shuffleMode ? R.drawable.shuffle_enabled
						: R.drawable.shuffle);
		btnShuffle.setTag(shuffleMode);
	}

	public void addTrack(TrackItem item) {
		// The adapter later sets view-holder tags on the object stored here, which is the one
		// copy() returned.
		playlist.add(item.copy());
		playerAdapter.notifyDataSetChanged();
	}

	public void addTracks(List<TrackItem> items) {
		for (TrackItem trackItem : items) {
			playlist.add(trackItem.copy());
		}
		playerAdapter.notifyDataSetChanged();
	}

	/**
	 * currentPlayingTrackIndex is cleared when the removed row is the playing one, and moves up
	 * with its row when a row above it is removed.
	 */
	public void removeTrack(int position) {
		playlist.remove(position);
		// Example: with row 3 playing, removing row 1 moves the index to 2, removing row 3 sets it
		// to -1, and removing row 5 leaves it at 3.
		if (currentPlayingTrackIndex == position){
			currentPlayingTrackIndex  = -1;
		} else if (currentPlayingTrackIndex > position) {
			currentPlayingTrackIndex--;
		}
		playerAdapter.notifyDataSetChanged();
	}

	public void clearPlaylist() {
		playlist.clear();
		playerAdapter.notifyDataSetChanged();
	}

	public void updateTrackStatus(TrackStatusCallback trackStatusCallback) {
		int status = trackStatusCallback.getTrackStatus();
		TrackItem track = trackStatusCallback.getCurrentPlayingTrack();
		boolean isPlaying = false;
		String trackVendorInfo = null;
		if (status == TrackStatus.PLAYING) {
			// Starts the refresh loop almost at once. A null track keeps the previous duration.
			queueNextRefresh(1);
			duration = track != null ? track.getDuration().longValue()
					: duration;
			isPlaying = true;
			updatePlayingTrackPosition(trackStatusCallback.getTrackIndex());
		} else if (status == TrackStatus.PAUSED) {
			// Stops the refresh loop, so the counter keeps its last text.
			mHandler.removeMessages(REFRESH);
			duration = track != null ? track.getDuration().longValue()
					: duration;
			isPlaying = false;
			updatePlayingTrackPosition(trackStatusCallback.getTrackIndex());
		} else if (status == TrackStatus.CONNECTING) {
			// Connecting and preparing show this status text in place of album and artist. They
			// count as playing for the button, and a duration of 0 blanks the total time.
			trackVendorInfo = context.getString(R.string.track_status_connecting);
			isPlaying = true;
			duration = 0;
			updatePlayingTrackPosition(trackStatusCallback.getTrackIndex());
		} else if (status == TrackStatus.PREPARING) {
			trackVendorInfo = context.getString(R.string.track_status_buffering);
			isPlaying = true;
			duration = 0;
			updatePlayingTrackPosition(trackStatusCallback.getTrackIndex());
		} else if (status == TrackStatus.ERROR_PLAYING_TRACK) {
			isPlaying = false;
			duration = 0;
			// Error, finished and stopped clear the indicator. These branches do not remove
			// REFRESH messages, but with duration 0 any later refresh writes empty text.
			updatePlayingTrackPosition(-1);
			if (track != null) {
				context.showError(OblatroActivity.DIALOG_ERROR_MESSAGES.DIALOG_ERROR_PLAYING_TRACK, track.getTitle());
			}
		} else if (status == TrackStatus.PLAYBACK_FINISHED || status == TrackStatus.STOPPED) {
			isPlaying = false;
			duration = 0;
			updatePlayingTrackPosition(-1);
		}

		// Runs for every status. An unrecognized status leaves isPlaying false and duration
		// unchanged.
		updatePlayingTrackTitles(track, trackVendorInfo);
		updateDuration();
		updatePlayingButtonState(isPlaying);
	}

	public void resetPlayerStatus() {
		updatePlayingButtonState(false);
	}

	private void updatePlayingTrackTitles(TrackItem track,
			String trackVendorInfo) {
		if (track == null) {
			// While the loading text is shown, a null track leaves it in place; otherwise the
			// default title replaces it.
			if (!TextUtils.equals(txtPlayingTrack.getText(),
					context.getString(R.string.playlist_loading_items))) {
				updatePlayerStatus(context.getString(R.string.playlist_default_track_title),"", 0);
			}
		} else {
			// Status text from connecting or preparing takes priority over album and artist.
			if (TextUtils.isEmpty(trackVendorInfo)) {
				trackVendorInfo = "";
				if (track.getAlbum() != null) {
					trackVendorInfo += track.getAlbum();
				}
				if (track.getArtist() != null && !TextUtils.equals(track.getArtist(), "")) {
					trackVendorInfo = trackVendorInfo + " by "
							+ track.getArtist();
				}
			}
			updatePlayerStatus(TextUtils.isEmpty(track.getTitle()) ? context.getString(R.string.playlist_default_track_title) :track.getTitle(), trackVendorInfo,
					track.getDuration());
		}
	}

	public void updatePlayerStatus(String trackTitle, String trackVendorInfo, long tmpDuration) {
		// Null or empty strings are written as "".
		txtPlayingTrack.setText(TextUtils.isEmpty(trackTitle) ? "" : trackTitle);
		txtArtistAlbum.setText(TextUtils.isEmpty(trackVendorInfo) ? "" : trackVendorInfo);
	}

	public void updateDuration() {
		txtDurationTrackTime.setText(duration > 0 ? OblatroUtils
				.makeTimeString(context, duration) : "");
	}
	
	public void updatePlayingTrackPosition(int newPlayingTrackIndex){
		// Hides the old row's indicator only when the index is in range. The holder is null if
		// that row was never bound.
		if (playlist.size() > 0 && currentPlayingTrackIndex >= 0 && currentPlayingTrackIndex < playlist.size()){
			TrackItemViewHolder trackItemViewHolder = (TrackItemViewHolder) playerAdapter.getItem(currentPlayingTrackIndex).getTag();
			if (trackItemViewHolder != null && trackItemViewHolder.getPlayingIndicator().getVisibility() == View.VISIBLE) {
				trackItemViewHolder.getPlayingIndicator().setVisibility(View.GONE);
			}
		}
		currentPlayingTrackIndex = newPlayingTrackIndex;
		if (newPlayingTrackIndex >= 0 && newPlayingTrackIndex < playlist.size()){
			// If the new row has no holder yet, getView shows its indicator when it binds, because
			// it checks currentPlayingTrackIndex, which is updated above.
			TrackItemViewHolder trackItemViewHolder = (TrackItemViewHolder) playlist.get(newPlayingTrackIndex).getTag();
			if (trackItemViewHolder != null) {
				trackItemViewHolder.getPlayingIndicator().setVisibility(View.VISIBLE);
			}
		}
	}

	public int getPlaylistSize() {
		return playlist != null ? playlist.size() : 0;
	}

	private void updatePlayingButtonState(boolean isPlaying) {
		// The background and tag are set together so btnPlayListener reads the state the icon
		// shows.
		btnPlay.setBackgroundResource(isPlaying ? R.drawable.player_pause_selector
				: R.drawable.player_play_selector);
		btnPlay.setTag(isPlaying);
	}

	private void queueNextRefresh(long delay) {
		// The new message is not yet queued, so removeMessages clears only older pending
		// refreshes, leaving at most one.
		final Message msg = mHandler.obtainMessage(REFRESH);
		mHandler.removeMessages(REFRESH);
		mHandler.sendMessageDelayed(msg, delay);
	}

	private long refreshNow() {
		long pos = context.getPosition();
		// pos 2300 gives remaining 700, so the next tick lands at 3000 on a second boundary, and
		// 2300 / 1000 = 2 is passed to makeTimeString.
		long remaining = 1000 - (pos % 1000);
		if ((pos >= 0) && (duration > 0)) {
			txtCurrentTrackTime.setText(OblatroUtils.makeTimeString(context,
					pos / 1000));
			if (context.isPlaying()) {
				txtCurrentTrackTime.setVisibility(View.VISIBLE);
			} else {
				// blink the counter
				int vis = txtCurrentTrackTime.getVisibility();
				// When not playing, the counter toggles visibility and the next tick comes after
				// 500 instead of the aligned delay.
				txtCurrentTrackTime.setVisibility(vis == View.INVISIBLE ? View.VISIBLE
						: View.INVISIBLE);
				remaining = 500;
			}

		} else {
			txtCurrentTrackTime.setText("");
		}
		return remaining;
	}

	public void onStop() {
		// Stops the refresh loop so no more redraws are queued.
		mHandler.removeMessages(REFRESH);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Items are addressed by position, so this depends on the order of the menu built before
		// this call.
		menu.getItem(2).setVisible(true);
		menu.getItem(4).setVisible(true);
		menu.getItem(6).setVisible(context.isShowShuffleAllLibrary());
	}

	@Override
	public void onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		if (item.getItemId() == R.id.library_menu_item) {
			context.showLibraryView();
		} else if (item.getItemId() == R.id.logout_item) {
			context.logout();
		} else if (item.getItemId() == R.id.shuffle_library) {
			context.startShuffleOnServer(new String[] {}, null);
		}
	}

	@Override
	public void onConnectivityErrorMessage() {
		// Shows the play icon and stops the counter refresh, since no further status may arrive.
		updatePlayingButtonState(false);
		mHandler.removeMessages(REFRESH);
	}

}
