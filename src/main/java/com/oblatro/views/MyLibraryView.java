/*
 * Shows the music library as a five-tab host. Each tab is backed by a BaseNavigation that is
 * created once and built inside that tab's content container. The tab tag string is the key:
 * getView maps it to a navigation object, and loading, reloading, filter clearing and menu
 * handling all act on the object the current tag selects. A tab change reloads the new tab and
 * clears its text filter. The options menu pages the current tab, switches to the player, logs out
 * or starts a shuffle through the activity.
 */
package com.oblatro.views;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.oblatro.AlbumNavigation;
import com.oblatro.ArtistNavigation;
import com.oblatro.BaseNavigation;
import com.oblatro.FolderNavigation;
import com.oblatro.GenreNavigation;
import com.oblatro.OblatroActivity;
import com.oblatro.OblatroTabHost;
import com.oblatro.OblatroTabs;
import com.oblatro.PlaylistNavigation;
import com.oblatro.R;

import java.util.ArrayList;
import java.util.List;

public class MyLibraryView extends BaseView {
    /**
     * These tags are passed to newTabSpec and also compared in getView, so a value changed here
     * changes both sides together.
     */
    public static final class TAB_NAME_ID {
        public static final String ARTIST = "Artists";
        public static final String ALBUM = "Albums";
        public static final String GENRE = "Genres";
        public static final String PLAYLIST = "Playlists";
        public static final String FOLDER = "Folders";
    }

    private final OblatroActivity context;
    private OblatroTabHost navigationTabHost = null;
    /**
     * createView fills this list in the order artist, album, genre, folder, playlist, and
     * performLastTask visits the views in that order, not in tab order.
     */
    private List<BaseNavigation> navigationViews = new ArrayList<BaseNavigation>();
    private FolderNavigation folderView = null;
    private ArtistNavigation artistView = null;
    private AlbumNavigation albumView = null;
    private GenreNavigation genreView = null;
    private PlaylistNavigation playlistView = null;
    private String currentTabId = null;


    public MyLibraryView(OblatroActivity context) {
        super(context);
        this.context = context;

        context.getLayoutInflater().inflate(R.layout.tabs, this, true);

        navigationTabHost = (OblatroTabHost) findViewById(R.id.tabs_view);

        navigationTabHost.setup();

        // Tabs are added in display order (artist, album, genre, playlist, folder). Each is tagged
        // with its TAB_NAME_ID string and shows the container that createView fills below.
        navigationTabHost.addTab(navigationTabHost.newTabSpec(TAB_NAME_ID.ARTIST)
                .setIndicator(getResources().getDrawable(R.drawable.ic_artist_tab)).setContent(R.id.layout_artists_view));
        navigationTabHost.addTab(navigationTabHost.newTabSpec(TAB_NAME_ID.ALBUM)
                .setIndicator(getResources().getDrawable(R.drawable.ic_album_tab)).setContent(R.id.layout_albums_view));
        navigationTabHost.addTab(navigationTabHost.newTabSpec(TAB_NAME_ID.GENRE)
                .setIndicator(getResources().getDrawable(R.drawable.ic_genre_tab)).setContent(R.id.layout_genres_view));
        navigationTabHost.addTab(navigationTabHost.newTabSpec(TAB_NAME_ID.PLAYLIST)
                .setIndicator(getResources().getDrawable(R.drawable.ic_playlist_tab)).setContent(R.id.layout_playlists_view));
        navigationTabHost.addTab(navigationTabHost.newTabSpec(TAB_NAME_ID.FOLDER)
                .setIndicator(getResources().getDrawable(R.drawable.ic_folder_tab)).setContent(R.id.layout_folders_view));

        // setting tab background
        OblatroTabs tabWidget = navigationTabHost.getTabWidget();
        View v;
        for (int i = 0; i < tabWidget.getChildCount(); i++) {
            v = tabWidget.getChildAt(i);
            v.setBackgroundDrawable(getResources().getDrawable(R.drawable.tab_indicator));
        }
        navigationTabHost.setOnTabChangedListener(new OblatroTabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Reloading runs first because it sets currentTabId, which
                // clearFilteredTextInCurrentView then uses to find the view to clear.
                reloadSelectedTabView(tabId);
                clearFilteredTextInCurrentView();
            }
        });

        // create views
        artistView = new ArtistNavigation();
        albumView = new AlbumNavigation();
        genreView = new GenreNavigation();
        folderView = new FolderNavigation();
        playlistView = new PlaylistNavigation();

        createView(artistView, R.id.layout_artists_view);
        createView(albumView, R.id.layout_albums_view);
        createView(genreView, R.id.layout_genres_view);
        createView(folderView, R.id.layout_folders_view);
        createView(playlistView, R.id.layout_playlists_view);

        // Records the tag selected after setup, so filter clearing and menu handling have a tab
        // before any change.
        currentTabId = navigationTabHost.getCurrentTabTag();

    }


    private void createView(BaseNavigation baseView, int resourceId) {
        // The container is looked up within the tab host. The navigation object builds its content
        // there and is kept for performLastTask.
        View view = navigationTabHost.findViewById(resourceId);
        baseView.createView(view, context);
        navigationViews.add(baseView);
    }


    public void loadSelectedView() {
        currentTabId = navigationTabHost.getCurrentTabTag();
        BaseNavigation view = getView(currentTabId);
        view.loadView();
    }


    private void reloadSelectedTabView(String tabId) {
        currentTabId = tabId;
        BaseNavigation view = getView(currentTabId);
        view.reloadView();
    }



    public BaseNavigation getView(String tabId) {
        // tabId must be non-null, or equals throws. A tag that matches none of the five yields
        // null, and the callers here use the result directly, so only the five TAB_NAME_ID strings
        // are valid.
        return tabId.equals(TAB_NAME_ID.ARTIST) ?
                artistView : tabId.equals(TAB_NAME_ID.ALBUM) ?
                albumView : tabId.equals(TAB_NAME_ID.GENRE) ?
                genreView : tabId.equals(TAB_NAME_ID.FOLDER) ?
                        folderView : tabId.equals(TAB_NAME_ID.PLAYLIST) ?
                                playlistView : null;
    }



    public void clearFilteredTextInCurrentView() {
        // Does nothing while no tab tag has been recorded.
        if (currentTabId != null) {
            BaseNavigation view = getView(currentTabId);
            view.clearTextFilter();
        }
    }


    public void performLastTask() {

        for (BaseNavigation view : navigationViews) {
            view.performLastTask();
        }
    }


    public BaseNavigation getCurrentTabView() {
        return getView(navigationTabHost.getCurrentTabTag());

    }


    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        BaseNavigation view = getCurrentTabView();
        // Menu items are addressed by position. Items 0 and 1 are enabled from the current view's
        // prev/next flags, 3 and 4 are only made visible, and 6 follows the activity's shuffle-all
        // setting. Items 2 and 5 are not touched here, so the menu resource must keep this order.
        menu.getItem(0).setVisible(true);
        menu.getItem(0).setEnabled(view.isPrev_menu_enabled());
        menu.getItem(1).setVisible(true);
        menu.getItem(1).setEnabled(view.isNext_menu_enabled());
        menu.getItem(3).setVisible(true);
        menu.getItem(4).setVisible(true);
        menu.getItem(6).setVisible(context.isShowShuffleAllLibrary());
    }


    @Override
    public void onOptionsItemSelected(MenuItem item) {
        super.onOptionsItemSelected(item);
        if (item.getItemId() == R.id.prev_menu_item) {
            // Prev and next page only the tab that is showing now.
            getCurrentTabView().loadPrevPage();
        } else if (item.getItemId() == R.id.next_menu_item) {
            getCurrentTabView().loadNextPage();
        } else if (item.getItemId() == R.id.player_menu_item) {
            context.showRelevantPlayerView();
            clearFilteredTextInCurrentView();
        } else if (item.getItemId() == R.id.logout_item) {
            context.logout();
        } else if (item.getItemId() == R.id.shuffle_library) {
            // Passes an empty String array and a null second argument to the activity's shuffle
            // request.
            context.startShuffleOnServer(new String[]{}, null);
        }
    }


    @Override
    public void onConnectivityErrorMessage() {
    }

}
