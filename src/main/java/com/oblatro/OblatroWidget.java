/*
 * Home-screen widget provider that draws the player's state into RemoteViews and wires the widget
 * buttons to intents. On a system update it first draws a default layout, with the title hidden
 * and every button opening the activity, and then broadcasts an update command for the running
 * service to answer. The player service calls notifyChange, which does nothing unless a widget is
 * placed. It may launch the activity for a conflict, then runs performUpdate. That method sets the
 * title, play/pause, icon, shuffle and loop images from service state, relinks the buttons and
 * pushes the views to the given ids or to every instance.
 */
package com.oblatro;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.oblatro.player.OblatroPlayerService;
import com.oblatro.player.TrackStatus;

public class OblatroWidget extends AppWidgetProvider {
    /**
     * Value that onUpdate puts in the broadcast's "command" extra.
     */
    public static final String CMD_APP_WIDGET_UPDATE = "appwidgetupdate";
    private static final String PACKAGE_NAME = "com.oblatro";

    protected static final String TAG = OblatroWidget.class.getSimpleName();

    /**
     * Created lazily; getInstance is synchronized so concurrent first calls still produce a single
     * instance.
     */
    private static OblatroWidget sInstance;

    public static synchronized OblatroWidget getInstance() {
        if (sInstance == null) {
            sInstance = new OblatroWidget();
        }
        return sInstance;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
    	defaultAppWidget(context, appWidgetIds);
        
        // FLAG_RECEIVER_REGISTERED_ONLY limits delivery to receivers registered at runtime, so
        // only a running component can answer with the real state.
        final Intent updateIntent = new Intent("com.oblatro.musicservicecommand");
        updateIntent.putExtra("command", CMD_APP_WIDGET_UPDATE);
        updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, appWidgetIds);
        updateIntent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        context.sendBroadcast(updateIntent);        
    }

    /**
     * Initialize given widgets to default state, where the title is hidden
     * and every button opens the activity.
     */
    private void defaultAppWidget(Context context, int[] appWidgetIds) {
        // Passing a null service and null what to linkButtons fails every condition there, so all
        // buttons get the activity-opening intent.
        final RemoteViews views = new RemoteViews(PACKAGE_NAME, R.layout.widget);
        views.setViewVisibility(R.id.widget_title, View.INVISIBLE);
        linkButtons(context, views, null, null);
        pushUpdate(context, appWidgetIds, views);
    }
    
    private void pushUpdate(Context context, int[] appWidgetIds, RemoteViews views) {
        // Update specific list of appWidgetIds if given, otherwise default to all
        final AppWidgetManager gm = AppWidgetManager.getInstance(context);
        // Null ids mean every instance of this provider is updated through its ComponentName;
        // notifyChange relies on this.
        if (appWidgetIds != null) {
            gm.updateAppWidget(appWidgetIds, views);
        } else {
            gm.updateAppWidget(new ComponentName(context, this.getClass()), views);
        }
    }
    
    /**
     * Check against {@link AppWidgetManager} if there are any instances of this widget.
     */
    private boolean hasInstances(Context context) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(context,
                this.getClass()));
        return (appWidgetIds.length > 0);
    }
    
    public void notifyChange(OblatroPlayerService oblatroPlayerService, String what, int trackStatus) {
    	// Skips all work when no widget instance is placed.
    	if(hasInstances(oblatroPlayerService)){
    		boolean conflict = false;
    		// Only this exact action string counts as a conflict; it opens the activity at once
    		// with the widget and conflict extras before the widget is redrawn.
    		if(what != null && "com.oblatro.conflicterrormessage".equals(what)){
    			conflict = true;
    		}
    		
    		if(conflict) {
    			Intent intent = new Intent(oblatroPlayerService, OblatroActivity.class);
		        intent.putExtra("widget", true);
		        intent.putExtra("conflict", conflict);
		        PendingIntent p = PendingIntent.getActivity(oblatroPlayerService, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		        try {
					p.send();
				} catch (PendingIntent.CanceledException e) {
					e.printStackTrace();
				}
    		}
    		
    		// Null ids refresh every placed widget.
    		performUpdate(oblatroPlayerService, null, what, trackStatus);
    	}
	}

	public void performUpdate(OblatroPlayerService oblatroPlayerService, int[] appWidgetIds, String what, int trackStatus) {
        final RemoteViews views = new RemoteViews(PACKAGE_NAME, R.layout.widget);

        TrackItem currentTrack = oblatroPlayerService.getCurrentPlayingTrack();

        boolean conflict = false;
        if( what != null && "com.oblatro.conflicterrormessage".equals(what)){
			conflict = true;
		}

        // Any non-null what counts as an error, as does a disconnected service, so a conflict is
        // always also an error.
        boolean error = what != null || (oblatroPlayerService != null && !oblatroPlayerService.isConnected());
        // The title shows only with a track, no error, and a status other than stopped or
        // finished. Playing and paused give e.g. "Song by Band"; others give the status text plus
        // "...".
        if (currentTrack != null && !conflict && !error && (trackStatus != TrackStatus.STOPPED && trackStatus != TrackStatus.PLAYBACK_FINISHED)) {
        	CharSequence title;
           
            if(trackStatus == TrackStatus.PLAYING || trackStatus == TrackStatus.PAUSED ) {
            	title = currentTrack.getTitle();
                String artistName = currentTrack.getArtist();
                if (!TextUtils.isEmpty(artistName)) {
                    title = String.format("%s by %s", title, artistName);
                }       	
            } else {
            	title = UIUtils.TrackStatus2String(oblatroPlayerService, trackStatus) + "...";
            }
            

            views.setViewVisibility(R.id.widget_title, View.VISIBLE);
            views.setTextViewText(R.id.widget_title, title);
        } else {
        	// we dont want to show anything in that title, so just hide it
            views.setViewVisibility(R.id.widget_title, View.INVISIBLE);
        }
        // Read from the service itself, so the play/pause image can disagree with the trackStatus
        // argument used for the title.
        int playState = oblatroPlayerService.getPlayingState();
        
        // The play state is checked apart from trackStatus. An error, or a paused, finished or
        // stopped player, shows the play image.
        if (error || playState == TrackStatus.PAUSED
        		|| playState == TrackStatus.PLAYBACK_FINISHED || playState == TrackStatus.STOPPED) {
            views.setImageViewResource(R.id.widget_playpause, R.drawable.widget_play_selector);
        } else {
            views.setImageViewResource(R.id.widget_playpause, R.drawable.widget_pause_selector);
        }
        
        // The icon switches to its error image whenever error is set.
        views.setImageViewResource(R.id.widget_icon, error ? R.drawable.widget_ico_oblatro_error : R.drawable.widget_ico_oblatro);
        views.setImageViewResource(R.id.widget_prev, R.drawable.widget_prev_selector);
        views.setImageViewResource(R.id.widget_next, R.drawable.widget_next_selector);

        // Server shuffle overrides the local modes: when it is on, shuffle and loop show their off
        // images and shuffle-all shows its indicator; when it is off, shuffle and loop show the
        // indicator image if their local mode is on, else the on image.
        boolean shuffleModeOn = oblatroPlayerService.isServerShuffleModeOn();
        views.setImageViewResource(R.id.widget_shuffle, (!shuffleModeOn && oblatroPlayerService.isShuffleModeOn()) ? R.drawable.widget_shuffle_btn_ind 
        		: ( shuffleModeOn ? R.drawable.widget_shuffle_btn_off:R.drawable.widget_shuffle_btn_on ));
        views.setImageViewResource(R.id.widget_loop, (!shuffleModeOn && oblatroPlayerService.isRepeatModeOn()) ? R.drawable.widget_loop_btn_ind 
        		: ( shuffleModeOn ? R.drawable.widget_loop_btn_off:R.drawable.widget_loop_btn_on ));
        views.setImageViewResource(R.id.widget_shuffle_all, (shuffleModeOn) ? R.drawable.widget_shuffle_all_btn_ind 
        		: R.drawable.widget_shuffle_all_btn_on);
        
        // Link actions buttons to intents
        linkButtons(oblatroPlayerService, views, oblatroPlayerService, what);
        
        pushUpdate(oblatroPlayerService, appWidgetIds, views);
    }

	/**
	 * Derives conflict and error the same way performUpdate does; a null service leaves error
	 * false unless what is set, but it still fails every button check below.
	 */
	private void linkButtons(Context context, RemoteViews views, OblatroPlayerService oblatroPlayerService, String what) { 
		boolean conflict = false;
        if( what != null && "com.oblatro.conflicterrormessage".equals(what)){
			conflict = true;
		}
        
		boolean error = what != null || (oblatroPlayerService != null && !oblatroPlayerService.isConnected());

        // Home
        Intent intent = new Intent(context, OblatroActivity.class);
        intent.putExtra("widget", true);
        intent.putExtra("conflict", conflict);
        // Request code 0 with FLAG_UPDATE_CURRENT yields one shared PendingIntent for this
        // activity intent, and its extras are replaced on each call.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0 /* no requestCode */,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.widget_icon, pendingIntent);
        
        // Play/pause sends the toggle broadcast only when logged in, with no error or conflict and
        // something to play, either server shuffle or a non-empty playlist; otherwise it opens the
        // activity.
        if (oblatroPlayerService != null && oblatroPlayerService.isLoggedIn() && !error && !conflict && ( oblatroPlayerService.isServerShuffleModeOn() || oblatroPlayerService.getPlaylistSize() != 0 )) {
        	// Play and pause
	        intent = new Intent("com.oblatro.musicservicecommand.togglepause");
	        pendingIntent = PendingIntent.getBroadcast(context, 0 /* no requestCode */, intent, 0 /* flags */);
	        views.setOnClickPendingIntent(R.id.widget_playpause, pendingIntent);
        } else {
        	views.setOnClickPendingIntent(R.id.widget_playpause, pendingIntent);
        }

        // Next
        
        if (oblatroPlayerService != null && oblatroPlayerService.isLoggedIn() && !error) {

	        intent = new Intent("com.oblatro.musicservicecommand.next");
	        pendingIntent = PendingIntent.getBroadcast(context, 0 /* no requestCode */, intent, 0 /* flags */);
	        views.setOnClickPendingIntent(R.id.widget_next, pendingIntent);
	        
	        // Prev
	        intent = new Intent("com.oblatro.musicservicecommand.prev");
	        pendingIntent = PendingIntent.getBroadcast(context, 0 /* no requestCode */, intent, 0 /* flags */);
	        views.setOnClickPendingIntent(R.id.widget_prev, pendingIntent);
	        
	        // Shuffle
	        intent = new Intent("com.oblatro.musicservicecommand.toggleshuffle");
	        pendingIntent = PendingIntent.getBroadcast(context, 0 /* no requestCode */, intent, 0 /* flags */);
	        views.setOnClickPendingIntent(R.id.widget_shuffle, pendingIntent);
	        
	        // Repeat
	        intent = new Intent("com.oblatro.musicservicecommand.toggleloop");
	        pendingIntent = PendingIntent.getBroadcast(context, 0 /* no requestCode */, intent, 0 /* flags */);
	        views.setOnClickPendingIntent(R.id.widget_loop, pendingIntent);

	        intent = new Intent("com.oblatro.musicservicecommand.toggleserver");
	        pendingIntent = PendingIntent.getBroadcast(context, 0 /* no requestCode */, intent, 0 /* flags */);
	        views.setOnClickPendingIntent(R.id.widget_shuffle_all, pendingIntent);
                
        } else {
        	// Reaching here means the play/pause check failed too, as it needs the same login and
        	// no-error conditions, so pendingIntent still holds the activity intent.
        	views.setOnClickPendingIntent(R.id.widget_next, pendingIntent);
        	views.setOnClickPendingIntent(R.id.widget_prev, pendingIntent);
        	views.setOnClickPendingIntent(R.id.widget_shuffle, pendingIntent);
        	views.setOnClickPendingIntent(R.id.widget_loop, pendingIntent);
        	views.setOnClickPendingIntent(R.id.widget_shuffle_all, pendingIntent);
        }
	}

   

}
