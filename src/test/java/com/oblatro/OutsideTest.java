/*
 * Exercises the player service from outside the app's screens, using Robolectric shadows. Every
 * test plays an album through playOpenSea. It then acts through the home-screen widget,
 * media-button broadcasts, simulated phone call states, the shuffle-all broadcast or the
 * foreground notification's content intent. Each step waits for the service or the screen to
 * react. The widget test reads drawable resource IDs back from the widget's image views to check
 * each button's state.
 */
package com.oblatro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.oblatro.player.OblatroPlayerService;
import com.oblatro.player.TrackStatus;
import com.oblatro.stubs.AndroidHost;
import com.oblatro.views.MyLibraryView;
import com.oblatro.views.PlayerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAppWidgetManager;

/** The ways into the player from outside the screens: widget, media buttons, calls, notification. */
public class OutsideTest extends AppTest {

	private ShadowAppWidgetManager widgets() {
		return shadowOf(AppWidgetManager.getInstance(activity));
	}

	/**
	 * Returns the drawable resource a widget image was created from, so a button's state can be
	 * compared with an R.drawable ID.
	 */
	private static int image(View widget, int id) {
		return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void theWidgetShowsThePlayerAndItsButtonsReachTheService() throws Exception {
		start();
		int widgetId = widgets().createWidget(OblatroWidget.class, R.layout.widget);
		View widget = widgets().getViewFor(widgetId);
		// Before anything plays, the widget keeps its title hidden.
		assertEquals(View.INVISIBLE, widget.findViewById(R.id.widget_title).getVisibility());

		playOpenSea();
		// The widget view is fetched again after each change, and its images are read from that
		// fresh view.
		widget = widgets().getViewFor(widgetId);
		assertEquals("Morning Light by The Harbour Lights", ((TextView) widget.findViewById(R.id.widget_title)).getText().toString());
		assertEquals(R.drawable.widget_pause_selector, image(widget, R.id.widget_playpause));
		assertEquals(R.drawable.widget_ico_oblatro, image(widget, R.id.widget_icon));
		assertEquals(R.drawable.widget_shuffle_btn_on, image(widget, R.id.widget_shuffle));

		widget.findViewById(R.id.widget_playpause).performClick();
		settle(() -> host.service.getPlayingState() == TrackStatus.PAUSED);
		assertEquals(R.drawable.widget_play_selector, image(widgets().getViewFor(widgetId), R.id.widget_playpause));
		widget.findViewById(R.id.widget_playpause).performClick();
		settle(() -> host.service.isPlaying());
		widget.findViewById(R.id.widget_next).performClick();
		settle(() -> playing("Salt Wind"));
		widget.findViewById(R.id.widget_prev).performClick();
		settle(() -> playing("Morning Light"));
		widget.findViewById(R.id.widget_shuffle).performClick();
		widget.findViewById(R.id.widget_loop).performClick();
		settle(() -> host.service.isShuffleModeOn() && host.service.isRepeatModeOn());
		assertEquals(R.drawable.widget_shuffle_btn_ind, image(widgets().getViewFor(widgetId), R.id.widget_shuffle));
		assertEquals(R.drawable.widget_loop_btn_ind, image(widgets().getViewFor(widgetId), R.id.widget_loop));

		// Shuffle-all turns on server shuffle, and the local shuffle button then shows as off even
		// though it was switched on just before.
		widgets().getViewFor(widgetId).findViewById(R.id.widget_shuffle_all).performClick();
		settle(() -> host.service.isServerShuffleModeOn() && host.service.isPlaying());
		widget = widgets().getViewFor(widgetId);
		assertEquals(R.drawable.widget_shuffle_all_btn_ind, image(widget, R.id.widget_shuffle_all));
		assertEquals(R.drawable.widget_shuffle_btn_off, image(widget, R.id.widget_shuffle));

		// With the server stopped, skipping to the next track fails and the widget icon turns to
		// its error image. A new server built from the same library is then stored back in the
		// server field.
		server.stop();
		widget.findViewById(R.id.widget_next).performClick();
		settle(() -> image(widgets().getViewFor(widgetId), R.id.widget_icon) == R.drawable.widget_ico_oblatro_error);
		server = AndroidHost.startServer(library());
	}

	@Test
	public void mediaButtonsReachTheService() {
		playOpenSea();
		press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
		settle(() -> host.service.getPlayingState() == TrackStatus.PAUSED);
		press(KeyEvent.KEYCODE_HEADSETHOOK);
		settle(() -> host.service.isPlaying());
		press(KeyEvent.KEYCODE_MEDIA_NEXT);
		settle(() -> playing("Salt Wind"));
		press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
		settle(() -> playing("Morning Light"));
		press(KeyEvent.KEYCODE_MEDIA_STOP);
		settle(() -> host.service.getPlayingState() == TrackStatus.STOPPED);
	}

	/**
	 * Sends a key down and then a key up as separate media-button broadcasts, as a hardware button
	 * would.
	 */
	private void press(int keyCode) {
		activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
		activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON)
				.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, keyCode)));
	}

	@Test
	public void aCallPausesAndItsEndPlaysAgain() {
		playOpenSea();
		TelephonyManager telephony = (TelephonyManager) host.service.getSystemService(Context.TELEPHONY_SERVICE);
		((AudioManager) host.service.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		// Plays 3000 ms before the call, so the later position check can tell resuming apart from
		// starting over.
		playFor(3000);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		settle(() -> host.service.getPlayingState() == TrackStatus.PAUSED);
		// Answering the call keeps the player paused; only the return to idle plays again, from a
		// position of at least 3000 ms.
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
		settle(() -> host.service.getPlayingState() == TrackStatus.PAUSED);
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
		settle(() -> host.service.isPlaying());
		assertTrue("the track started again", host.service.getPosition() >= 3000);

		// A destroyed service no longer hears calls.
		host.service.onDestroy();
		shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
		playFor(100);
		assertEquals(TrackStatus.PLAYING, host.service.getPlayingState());
	}

	@Test
	public void serverShuffleSwitchedOffLeavesAnEmptyPlayer() {
		playOpenSea();
		// The same broadcast toggles server shuffle: the first one turns it on, and the second
		// turns it off and stops the player.
		activity.sendBroadcast(new Intent(OblatroPlayerService.SHUFFLEALL_ACTION));
		settle(() -> host.service.isServerShuffleModeOn() && host.service.isPlaying());
		activity.sendBroadcast(new Intent(OblatroPlayerService.SHUFFLEALL_ACTION));
		settle(() -> !host.service.isServerShuffleModeOn() && host.service.getPlayingState() == TrackStatus.STOPPED);
		pressBack();
		settle(() -> currentView() instanceof MyLibraryView);
		// The server shuffle left no playlist behind, so the player opens with no rows.
		shadowOf(activity).clickMenuItem(R.id.player_menu_item);
		settle(() -> currentView() instanceof PlayerView
				&& ((android.widget.ListView) currentView().findViewById(R.id.list_view)).getChildCount() == 0);
	}

	@Test
	public void theNotificationWhilePlayingOpensThePlayer() {
		playOpenSea();
		Notification notification = shadowOf(host.service).getLastForegroundNotification();
		assertTrue(shadowOf(host.service).isLastForegroundNotificationAttached());
		// Going back to the library first means the later switch to the player can only come from
		// the notification's intent.
		pressBack();
		settle(() -> currentView() instanceof MyLibraryView);
		// The running activity (singleTask) gets the intent between its pause and its resume.
		host.controller.pause().newIntent(shadowOf(notification.contentIntent).getSavedIntent()).resume();
		settle(() -> currentView() instanceof PlayerView);
	}
}
