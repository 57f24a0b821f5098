/*
 * Holds one library track, filled from a SAX Track element, copied for each list entry and passed
 * between components in a Parcel. Its fields add artist, album, genre and duration to
 * NavigationItem's id, title and type.
 */
package com.oblatro;

import android.os.Parcel;
import android.os.Parcelable;

import org.xml.sax.Attributes;

/**
 * A track of the library. The duration is in seconds. The tag holds a row's views and is not
 * parcelled.
 */
public class TrackItem extends NavigationItem implements Parcelable {
	private String artist;
	private String album;
	private String genre;
	private Long duration = 0L;
	private Object tag = null;

	public TrackItem() {
		// The type is fixed to track here. fillFromAttributes sets it again, so an instance reused
		// by the parser stays a track.
		setItemType(ItemType.track);
	}

	/**
	 * Reads the attributes of a Track element. A missing or non-numeric Duration gives 0.
	 */
	public void fillFromAttributes(Attributes attributes) {
		setId(attributes.getValue("Id"));
		setTitle(attributes.getValue("Title"));
		setItemType(ItemType.track);
		artist = attributes.getValue("Artist");
		album = attributes.getValue("Album");
		genre = attributes.getValue("Genre");
		try {
			duration = Long.valueOf(attributes.getValue("Duration"));
		} catch (NumberFormatException e) {
			duration = 0L;
		}
	}

	@Override
	public TrackItem copy() {
		TrackItem item = new TrackItem();
		item.setId(getId());
		item.setTitle(getTitle());
		item.artist = artist;
		item.album = album;
		item.genre = genre;
		item.duration = duration;
		return item;
	}

	public String getArtist() {
		return artist;
	}

	public String getAlbum() {
		return album;
	}

	public String getGenre() {
		return genre;
	}

	public Long getDuration() {
		return duration;
	}

	public Object getTag() {
		return tag;
	}

	public void setTag(Object tag) {
		this.tag = tag;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order is id, title, artist, album, genre, duration. createFromParcel must read
		// in exactly that order, or the fields shift into one another.
		dest.writeString(getId());
		dest.writeString(getTitle());
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(genre);
		dest.writeLong(duration);
	}

	public static final Parcelable.Creator<TrackItem> CREATOR = new Parcelable.Creator<TrackItem>() {
		public TrackItem createFromParcel(Parcel in) {
			TrackItem item = new TrackItem();
			item.setId(in.readString());
			item.setTitle(in.readString());
			item.artist = in.readString();
			item.album = in.readString();
			item.genre = in.readString();
			// The item type is not parcelled; the constructor restores it as track.
			item.duration = in.readLong();
			return item;
		}

		public TrackItem[] newArray(int size) {
			return new TrackItem[size];
		}
	};
}
