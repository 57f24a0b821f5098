/*
 * Turns media-button broadcasts into player commands. A key-down of play/pause, the headset hook,
 * next, previous or stop is mapped to one of the player service's action strings and broadcast
 * again as a plain intent. Any other action, key or key-up is dropped.
 */
package com.oblatro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

import com.oblatro.player.OblatroPlayerService;

/**
 * Turns the media buttons (headset and remote keys) into the player service's own commands.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction())) {
			return;
		}
		KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		// A press arrives as a down event and then an up event, so acting only on ACTION_DOWN
		// sends one command per press.
		if (event == null || event.getAction() != KeyEvent.ACTION_DOWN) {
			return;
		}
		String command;
		switch (event.getKeyCode()) {
		// The single headset button falls through to the same toggle as play/pause.
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			command = OblatroPlayerService.TOGGLEPAUSE_ACTION;
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			command = OblatroPlayerService.NEXT_ACTION;
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			command = OblatroPlayerService.PREV_ACTION;
			break;
		case KeyEvent.KEYCODE_MEDIA_STOP:
			command = OblatroPlayerService.STOP_ACTION;
			break;
		default:
			return;
		}
		// The new intent carries only the action string, with no extras and no target component.
		context.sendBroadcast(new Intent(command));
	}
}
