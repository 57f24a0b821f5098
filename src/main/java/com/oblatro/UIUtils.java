/*
 * Static helpers for the user interface: one shows a long-lived toast at the bottom of the screen,
 * built from a custom layout with an icon and a message; the other turns a numeric track status
 * into a localized label.
 */
package com.oblatro;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.oblatro.player.TrackStatus;

public class UIUtils {
	
	/**
	 * Only INFO gets its own icon in showToast; WARNING and ERROR both show the alert icon.
	 */
	public static final class TOAST_TYPE{
		public static final int INFO = 0; 
		public static final int WARNING = 1;
		public static final int ERROR = 2;
	}
	
	public static void showToast(OblatroActivity context, int toastType, String message){
		LayoutInflater inflater = context.getLayoutInflater();
		// The parent passed to inflate is the view with id toast_custom_layout in the given
		// activity; if the activity has no such view, that parent is null.
		View layout = inflater.inflate(R.layout.custom_toast, (ViewGroup) context.findViewById(R.id.toast_custom_layout));

		ImageView image = (ImageView) layout.findViewById(R.id.image);
		image.setImageResource(toastType == TOAST_TYPE.INFO ? android.R.drawable.ic_dialog_info : android.R.drawable.ic_dialog_alert);
		TextView text = (TextView) layout.findViewById(R.id.text);
		text.setText(message);

		// The toast is built around the inflated layout rather than through makeText, so the
		// custom icon and text appear.
		Toast toast = new Toast(context);
		toast.setGravity(Gravity.BOTTOM, 0, 0);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.setView(layout);
		toast.show();
	}
	
	/**
	 * Maps a status to a string resource: PREPARING gives track_status_buffering, while CONNECTING
	 * and any other value give track_status_connecting, so an unknown status, say 99, also reads
	 * as connecting.
	 */
	public static String TrackStatus2String(Context context, int trackStatus){
		String result;
		
		if (trackStatus == TrackStatus.CONNECTING){
			result = context.getString(R.string.track_status_connecting);
		}else if (trackStatus == TrackStatus.PREPARING){
			result = context.getString(R.string.track_status_buffering);
		}else {
			result = context.getString(R.string.track_status_connecting);
		}
		
		return result;
	}

}
