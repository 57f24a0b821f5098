/*
 * Bundles the five widget references of one track row (track number, title, album title, duration
 * and a playing-indicator image) behind plain getters and setters; nothing here reads or changes
 * what those widgets display.
 */
package com.oblatro;

import android.widget.ImageView;
import android.widget.TextView;

public class TrackItemViewHolder {
	/**
	 * All five fields start null, so after the no-argument constructor each one stays null until
	 * its setter is called.
	 */
	TextView track_num = null;
	TextView title = null;
	TextView album_title = null;
	TextView duration = null;
	ImageView playingIndicator = null;
	
	public TrackItemViewHolder(){
		super();
	}

	/**
	 * Stores the given widgets as passed, with no null checks, so any argument may be null.
	 */
	public TrackItemViewHolder(TextView track_num, TextView title,
			TextView album_title, TextView duration, ImageView playingIndicator) {
		super();
		this.track_num = track_num;
		this.title = title;
		this.album_title = album_title;
		this.duration = duration;
		this.playingIndicator = playingIndicator;
	}

	public TextView getTrack_num() {
		return track_num;
	}

	public void setTrack_num(TextView track_num) {
		this.track_num = track_num;
	}

	public TextView getTitle() {
		return title;
	}

	public void setTitle(TextView title) {
		this.title = title;
	}

	public TextView getAlbum_title() {
		return album_title;
	}

	public void setAlbum_title(TextView album_title) {
		this.album_title = album_title;
	}

	public TextView getDuration() {
		return duration;
	}

	public void setDuration(TextView duration) {
		this.duration = duration;
	}

	public ImageView getPlayingIndicator() {
		return playingIndicator;
	}

	public void setPlayingIndicator(ImageView playingIndicator) {
		this.playingIndicator = playingIndicator;
	}
	
	
}
