/*
 * Browses a server's media tree page by page and queues what it finds. A tap on a folder-like
 * item, a Back or a page change builds a NavigationTask, and loadView sends it as an HTTP GET
 * through NavigationCommand. Its onPostExecute parses the XML reply with NavigationParser, then
 * pushes or pops pathHistory by the task's direction, sets the paging flags and refills the one
 * shared adapter. pathHistory holds the screens already shown, with the current one on top, while
 * currentNavigationTask holds the request still in flight and is cleared only after a successful
 * load. Context-menu actions play, queue or shuffle an item; for non-tracks AddToPlaylistCommand
 * fetches every track under it. createView must run before any load, since loads and menus use the
 * views it looks up.
 */
package com.oblatro;

import android.content.Context;
import android.os.AsyncTask;
import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.Attributes;

public abstract class BaseNavigation {
	private static final String TAG = "BaseView";
	private static final String STORE_VALUES_SEPARATOR = "~|~";
	/**
	 * Same text as STORE_VALUES_SEPARATOR, written as a regex for String.split: an unescaped |
	 * would mean alternation and split on every tilde.
	 */
	private static final String REG_VALUES_SEPARATOR = "~\\|~";
	/**
	 * Holds no regex metacharacter outside brackets, so it goes to split unescaped.
	 */
	private static final String STORE_ITEMS_SEPARATOR = "~-~";
	protected static final int ITEMS_PER_PAGE = 256;
	/**
	 * Must stay log2 of ITEMS_PER_PAGE (1 << 8 = 256); otherwise page numbers computed in
	 * onPostExecute disagree with the offsets loadNextPage and loadPrevPage step by.
	 */
	private static final int ITEMS_PER_PAGE_SHIFT = 8;
	private static final int MENU_ITEM_ADD_ITEM = Menu.FIRST + 1;
	/**
	 * Menu ids only identify the action in contextMenuItemListener; display order comes from
	 * MENU_ITEM_IX.
	 */
	private static final int MENU_ITEM_PLAY_ITEM = Menu.FIRST;
	private static final int SHUFFLE_MENU_ITEM = Menu.FIRST + 2;

	private OblatroActivity context;
	private ListView listView = null;
	private TextView viewPathTitle = null;
	private TextView paginator_text = null;
	private View loading_progress_view = null;
	
	/**
	 * Paging flags, set only by a successful load and read through isPrev_menu_enabled and
	 * isNext_menu_enabled.
	 */
	private boolean next_menu_enabled = false;
	private boolean prev_menu_enabled = false;
	
	private NavigationAdapter navigationAdapter = null;
	/**
	 * Bottom entry is the first screen loaded, top entry is the screen now shown; each successful
	 * FORWARD load pushes and each successful BACK load pops.
	 */
	private Stack<NavigationTask> pathHistory = null;
	/**
	 * Non-null from the moment a load is requested until it succeeds, so performLastTask can
	 * reissue a load that failed, lacked a connection or needed a login.
	 */
	protected NavigationTask currentNavigationTask = null;
	/**
	 * Non-null while an add is unfinished; the add menu action refuses a second add while it is
	 * set, and it is cleared only after a 200 reply is handled.
	 */
	private AddToPlaylistTask currentAddToPlaylistTask = null;
	private NavigationCommand navigationCommand = null;
	private AddToPlaylistCommand addToPlaylistCommand = null;
	
	/**
	 * Items of the last page parsed; NavigationFilter reads it as the unfiltered source, and the
	 * adapter copies it when first built.
	 */
	private List<NavigationItem> items = null;
	
	public BaseNavigation() {
		pathHistory = new Stack<NavigationTask>();
	}
	
	/**
	 * Looks up and wires the views that the loads and listeners use; must run before loadView or
	 * any list event.
	 */
	public void createView(View view, OblatroActivity context) {
		this.context = context;

		loading_progress_view = view.findViewById(R.id.progress_view);

		ProgressBar pb = (ProgressBar) loading_progress_view
				.findViewById(R.id.loading_progress);
		pb.setIndeterminateDrawable(context.getResources().getDrawable(
				R.drawable.navigation_rotate));

		loading_progress_view.setVisibility(View.INVISIBLE);
		
		
		setViewPathTitle((TextView)view.findViewById(R.id.view_path_title));
		paginator_text = (TextView)view.findViewById(R.id.paginator_text);
		listView = (ListView) view.findViewById(R.id.list_view);
		listView.setOnItemClickListener(listItemClickListener);
		listView.setOnCreateContextMenuListener(createContextMenuListener);
		// Typed text goes to the adapter's getFilter, that is, to NavigationFilter.
		listView.setTextFilterEnabled(true);
	}

	/**
	 * Walks the stack bottom to top (Stack iterates in index order) and writes each task as six
	 * fields: id, title, type, first index, count and direction. Parent positions are not saved.
	 * Two tasks give "id~|~title~|~type~|~first~|~count~|~dir~-~id~|~…".
	 */
	public String getCurrentState() {
		String value = "";
		Iterator<NavigationTask> iterator = pathHistory.iterator();
		NavigationTask navigationTask;
		while (iterator.hasNext()) {
			navigationTask = iterator.next();	
			value += new StringBuilder().append(navigationTask.getId())
				.append(STORE_VALUES_SEPARATOR)
				.append(navigationTask.getTitle())
				.append(STORE_VALUES_SEPARATOR)
				.append(navigationTask.getItemType().toString())
				.append(STORE_VALUES_SEPARATOR)
				.append(navigationTask.getFirstIndex())
				.append(STORE_VALUES_SEPARATOR)
				.append(navigationTask.getCount())
				.append(STORE_VALUES_SEPARATOR)
				.append(navigationTask.getNavigationDirection().toString())
				.append(STORE_ITEMS_SEPARATOR)
				.toString();
		}
		if(!TextUtils.isEmpty(value)) {
			// Drops the separator after the last record; an empty history yields an empty string.
			value = value.substring(0, value.length() -STORE_ITEMS_SEPARATOR.length()); 
		}
		return value;
	} 
	
	/**
	 * Pushes records in the stored order, so the rebuilt stack matches the saved one; it adds to
	 * any history already present. Ids and titles must not contain either separator, or the field
	 * positions shift. Parent positions come back null.
	 */
	public void setCurrentState(String value) {
		if(!TextUtils.isEmpty(value)) {
			String[] items = value.split(STORE_ITEMS_SEPARATOR);
			String[] values;
			NavigationTask navigationTask;
			for(int i=0;i<items.length;i++) {
				values = items[i].split(REG_VALUES_SEPARATOR);
				navigationTask = new NavigationTask(values[0], values[1], ItemType.
						valueOf(values[2]), Integer.valueOf(values[3]), 
						Integer.valueOf(values[4]), NavigationDirection.valueOf(values[5]), null);
				pathHistory.push(navigationTask);
			}
		}
	}
	
	/**
	 * Reissues whatever is still pending: a load (currentNavigationTask survives any failure) and
	 * an unfinished add.
	 */
	public void performLastTask() {
		if(currentNavigationTask != null) {
			loadView(currentNavigationTask);
		}
		
		if(currentAddToPlaylistTask != null) {
			addToPlaylist();
		}
	}
	
	/**
	 * Pops the top so its reload, which is FORWARD because only FORWARD tasks are pushed, pushes
	 * it back on success and leaves the depth unchanged. With no history the subclass loads its
	 * root.
	 */
	public void reloadView() {
		if(pathHistory.size() > 0) {
			setCurrentNavigationTask(pathHistory.pop());
			loadView(currentNavigationTask);
		} else {
			loadView();
		}
	}
	
	public abstract void loadView();
	
	/**
	 * Without a connection only an error is shown and the task stays pending. Otherwise any
	 * running or pending command is cancelled; a cancelled AsyncTask skips onPostExecute, so only
	 * the newest request updates the list. Arguments go as strings in the order doInBackground
	 * reads them: first index, count, id, type.
	 */
	protected void loadView(NavigationTask navigationTask) {
		if(!context.isConnected()) {
			Log.d(TAG, "loadView CONNECTIVITY_ERROR_MESSAGE");
			context.showError(OblatroActivity.DIALOG_ERROR_MESSAGES.DIALOG_ERROR_NO_CONNECTION, null);
		} else {
			Log.d("BASEVIEW", "loading " + getViewType());
			loading_progress_view.setVisibility(View.VISIBLE);
			getViewPathTitle().setText(navigationTask.getTitle());
	
			if( this.navigationCommand != null &&
					 (this.navigationCommand.getStatus() == AsyncTask.Status.RUNNING ||
					  this.navigationCommand.getStatus() == AsyncTask.Status.PENDING) ) {
				 Log.d(TAG, "Canceling previous navigation command");
				 this.navigationCommand.cancel(true);
			}
			
			this.navigationCommand = new NavigationCommand();
			this.navigationCommand.execute(
Integer.toString(navigationTask.getFirstIndex()), Integer
					.toString(navigationTask.getCount()),
					navigationTask.getId(), navigationTask.getItemType()
							.toString());
		}
	}
	
	public boolean backExist(){
		// At least the current screen plus one below it is needed for goBack.
		return pathHistory.size() > 1;
	}
	
	/**
	 * Reloads the entry under the top as a BACK task; on success onPostExecute pops the top,
	 * leaving that entry shown, and its saved parentPosition reselects the row tapped earlier.
	 * Needs backExist, since get(size - 2) fails with fewer than two entries.
	 */
	public void goBack() {
		clearTextFilter();
		NavigationTask navigationTask = pathHistory.get(pathHistory.size() - 2);
			
		setCurrentNavigationTask(
				new NavigationTask(navigationTask.getId(), navigationTask.getTitle(), 
						navigationTask.getItemType(), 
						navigationTask.getFirstIndex(), navigationTask.getCount(), 
						NavigationDirection.BACK, navigationTask.getParentPosition()));

		loadView(currentNavigationTask);
	}
	
	public void playTrack(TrackItem item) {
		context.addTrackToPlaylist(item, true);
	}
	
	/**
	 * Saves the request in currentAddToPlaylistTask before running it, so performLastTask can
	 * retry it.
	 */
	private void addToPlaylist(NavigationItem menuItem, boolean playWhenDone) {
		currentAddToPlaylistTask = new AddToPlaylistTask(menuItem.getId(), 
				menuItem.getItemType(), menuItem.getTitle(), playWhenDone);
		
		addToPlaylist();
		
	}
	
	/**
	 * Needs currentAddToPlaylistTask set. Without a connection the task stays set and no command
	 * starts.
	 */
	private void addToPlaylist() {
		if(!context.isConnected()) {
			Log.d(TAG, "addToPlaylist CONNECTIVITY_ERROR_MESSAGE");
			context.showError(OblatroActivity.DIALOG_ERROR_MESSAGES.DIALOG_ERROR_NO_CONNECTION, null);
		} else {
			if(currentAddToPlaylistTask.isPlayWhenDone()) {
				context.addMenuItemToPlaylist();
			}
			
			addToPlaylistCommand = new AddToPlaylistCommand();
			addToPlaylistCommand.execute(currentAddToPlaylistTask);
		}
		
	}

	private void addTrackToPlaylist(TrackItem trackItem, boolean playWhenDone) {
		context.addTrackToPlaylist(trackItem, playWhenDone);
	}
	
	/**
	 * Tracks play at once after stopping current playback. Any other item first saves the tapped
	 * position on the top history entry, for goBack to reselect later, then opens the item's first
	 * page (index 0, 256 items) as a FORWARD task. Needs a non-empty history.
	 */
	AdapterView.OnItemClickListener listItemClickListener = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parentView, View view, int position,
				long arg3) {
			clearTextFilter();
			ListView list = (ListView)parentView;
			NavigationItem item = (NavigationItem) list.getItemAtPosition(position);
			if(item.getItemType() == ItemType.track) {
				context.stop();
				playTrack((TrackItem) item);
			} else {
				(pathHistory.get(pathHistory.size() -1)).setParentPosition(position);
				
				setCurrentNavigationTask(
								new NavigationTask(item.getId(), item.getTitle(),
										item.getItemType(), 0, ITEMS_PER_PAGE, NavigationDirection.FORWARD, null));
				
				loadView(currentNavigationTask);
			}
		}
	};
	
	/**
	 * Steps the top entry's first index back 256 as a BACK task, so success pops the current page.
	 * With [root, A@0, A@256], Prev requests A@0 and leaves [root, A@0]. Call only when
	 * isPrev_menu_enabled, or the index goes negative.
	 */
	public void loadPrevPage() {
		clearTextFilter();
		NavigationTask navigationTask = pathHistory.get(pathHistory.size() - 1);
			
		setCurrentNavigationTask(
				new NavigationTask(navigationTask.getId(), navigationTask.getTitle(), 
						navigationTask.getItemType(), 
						navigationTask.getFirstIndex() - ITEMS_PER_PAGE, ITEMS_PER_PAGE, 
						NavigationDirection.BACK, navigationTask.getParentPosition()));
		
		loadView(currentNavigationTask);
	}
	
	/**
	 * Top first index 256 requests 512 to 767 as FORWARD; success pushes it, so Back later returns
	 * to page 256.
	 */
	public void loadNextPage() {
		clearTextFilter();
		NavigationTask navigationTask = pathHistory.get(pathHistory.size() - 1);
			
		setCurrentNavigationTask(
				new NavigationTask(navigationTask.getId(), navigationTask.getTitle(), 
						navigationTask.getItemType(), 
						navigationTask.getFirstIndex() + ITEMS_PER_PAGE, ITEMS_PER_PAGE, 
						NavigationDirection.FORWARD, navigationTask.getParentPosition()));
		
		loadView(currentNavigationTask);
	}
	
	/**
	 * Builds the long-press menu: Play always; Add unless context.isServerShuffle() is true;
	 * Shuffle only for types other than track, machine and folder. MENU_ITEM_IX numbers them in
	 * the order added.
	 */
	View.OnCreateContextMenuListener createContextMenuListener = new
			View.OnCreateContextMenuListener() {
		public void onCreateContextMenu(ContextMenu menu, View v,
				ContextMenu.ContextMenuInfo menuInfo) {
			AdapterView.AdapterContextMenuInfo info;
			try {
				info = (AdapterView.AdapterContextMenuInfo) menuInfo;
			} catch (ClassCastException e) {
				Log.e(TAG, "bad menuInfo", e);
				return;
			}

			// info.position indexes the adapter's current contents, which are the filtered rows
			// when a filter is active.
			NavigationItem menuItem = (NavigationItem) navigationAdapter.getItem(info.position);
			ItemType type = menuItem.getItemType();
			String typeTitle = ItemType.getTitle(type);
			menu.setHeaderTitle(typeTitle + ": " + menuItem.getTitle());
            
            int MENU_ITEM_IX = 0;
			menu.add(0, MENU_ITEM_PLAY_ITEM, MENU_ITEM_IX++, 
					context.getString(R.string.menuitem_play))
			.setOnMenuItemClickListener(contextMenuItemListener);
			
			if(!context.isServerShuffle()) {
				menu.add(0, MENU_ITEM_ADD_ITEM, MENU_ITEM_IX++, 
						context.getString(R.string.menuitem_add_to_playlist))
						.setOnMenuItemClickListener(contextMenuItemListener);
			}
			
			if(menuItem.getItemType() != ItemType.track &&
					menuItem.getItemType() != ItemType.machine &&
					menuItem.getItemType() != ItemType.folder) {
				menu.add(0, SHUFFLE_MENU_ITEM, MENU_ITEM_IX++, 
						context.getString(R.string.menuitem_shuffle_item))
						.setOnMenuItemClickListener(contextMenuItemListener);
			}
		}
	};
	
	/**
	 * Play stops playback, then sends a track straight to the activity, or cancels any unfinished
	 * add command and starts a new add with playWhenDone. Add sends tracks directly, but for other
	 * items only when no add is pending; otherwise a toast names the pending one. Returns true to
	 * consume the click.
	 */
	MenuItem.OnMenuItemClickListener contextMenuItemListener = new
    MenuItem.OnMenuItemClickListener() {
	public boolean onMenuItemClick(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return false;
		}

		NavigationItem menuItem = (NavigationItem) navigationAdapter.getItem(info.position);
		if (item.getItemId() == MENU_ITEM_PLAY_ITEM) {
			context.stop();
			if(menuItem.getItemType() == ItemType.track) {
				addTrackToPlaylist((TrackItem)menuItem, true);
			} else {
				if(addToPlaylistCommand != null) {
					Log.d(TAG, "canceling addToPlaylist previous command");
					addToPlaylistCommand.cancel(true);
					addToPlaylistCommand = null;
				} 
				
				addToPlaylist(menuItem, true);
			}
			
			clearTextFilter();
		} else if(item.getItemId() == MENU_ITEM_ADD_ITEM) {
			if(menuItem.getItemType() == ItemType.track) {
				addTrackToPlaylist((TrackItem)menuItem, false);
			} else {
				if(currentAddToPlaylistTask == null) {
					addToPlaylist(menuItem, false);
				} else {
					String message = String.format(
							context.getString(R.string.adding_items_to_playlist),
							currentAddToPlaylistTask.getTitle());
					Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
				}
			}
		} else if(item.getItemId() == SHUFFLE_MENU_ITEM) {
			context.startShuffleOnServer(menuItem.getId(), menuItem.getTitle());
		}
		
		return true;
	}
};

	protected void setViewPathTitle(TextView viewPathTitle) {
		this.viewPathTitle = viewPathTitle;
	}

	protected TextView getViewPathTitle() {
		return viewPathTitle;
	}

	protected void setCurrentNavigationTask(NavigationTask currentNavigationTask) {
		this.currentNavigationTask = currentNavigationTask;
	}

	/**
	 * Only tasks built by goBack and loadPrevPage carry a parent position; those from a tap start
	 * with null.
	 */
	private void setSelectedItem() {
		if(currentNavigationTask != null && currentNavigationTask.getParentPosition() != null) {
			listView.setSelection(currentNavigationTask.getParentPosition());
		}
	}
	
	/**
	 * Fetches one page; params are strings in the order loadView passes them, placed into the
	 * query by %s.
	 */
	protected class NavigationCommand extends AsyncUserCommand {

		private static final String TAG = "NavigationCommand";
		private static final String COMMAND = "webnavigation";

		@Override
		protected Object doInBackground(Object... params) {
			String requestStr = String.format("%s/servlet/Metadata?command=%s&firstindex=%s&count=%s&id=%s&type=%s",
					context.getString(R.string.server_address),
					COMMAND, params[0], params[1], params[2], params[3]);

			HttpGet httpget = new HttpGet(requestStr);

			try {
				HttpResponse response = getHttpClient(context.getApplicationContext()).execute(httpget);

				HttpEntity entity = response.getEntity();
				// A reply with no body still reports its status, with null content.
				if (entity == null) {
					Log.e(TAG, "entity is null");
					int statusCode = response.getStatusLine().getStatusCode();
					httpget.abort();
					return new NavigationResponse(statusCode, null);
				}
				byte[] content = OblatroUtils.readBytes(entity.getContent());
				
				int statusCode = response.getStatusLine().getStatusCode();
				
				return new NavigationResponse(statusCode, content);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage());
			} catch (ClientProtocolException e) {
				Log.e(TAG, e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}

			// Null on I/O failure. onPostExecute then hides the spinner and shows the connection
			// error, leaving the history and the pending task as they are.
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Any response, or none, hides the spinner, whatever its status.
			loading_progress_view.setVisibility(View.INVISIBLE);
			if (result == null) {
				context.showError(OblatroActivity.DIALOG_ERROR_MESSAGES.DIALOG_ERROR_NO_CONNECTION, null);
				return;
			}
			Log.d("TAG", getViewType() + " HashCode: " + this.hashCode());
			NavigationResponse navigationResponse = (NavigationResponse)result;
			
			// History changes only after parsing succeeds, so a failed or rejected load leaves the
			// stack alone and currentNavigationTask set for performLastTask.
			if (navigationResponse.status == 200) {
				NavigationParser parser = new NavigationParser();

				NavigationResults navigationResults = parser.parse((byte[])navigationResponse.getResponse());
				if (navigationResults == null) {
					context.showError(OblatroActivity.DIALOG_ERROR_MESSAGES.DIALOG_UNKNOWN_ERROR_MESSAGE, null);
					return;
				}
				
				items = navigationResults.getItems();
				if (currentNavigationTask.getNavigationDirection() == NavigationDirection.FORWARD) {
					pathHistory.push(currentNavigationTask);
				} else {
					pathHistory.pop();
				}
				
				getViewPathTitle().setText(currentNavigationTask.getTitle());
				// pages hold ITEMS_PER_PAGE (1 << ITEMS_PER_PAGE_SHIFT) items each
				int pagesCount = 1;
				if(navigationResults.getSubItemCount() > 0) {
					// Ceiling division by 256: a count of 600 gives (599 >> 8) + 1 = 3 pages; 256
					// gives 1; a count of 0 keeps 1 and hides the paginator.
					pagesCount = ((navigationResults.getSubItemCount() - 1 ) >> ITEMS_PER_PAGE_SHIFT) + 1; 
				}
				if(pagesCount > 1) {
					// SubItemFirst 512 gives page (512 >> 8) + 1 = 3 of 3: Prev enabled, Next
					// disabled, "Page 3/3".
					int current_page = (navigationResults.getSubItemFirst() >> ITEMS_PER_PAGE_SHIFT) + 1;
					
					prev_menu_enabled = current_page > 1;
					next_menu_enabled = current_page < pagesCount;
					
					paginator_text.setText("Page " + current_page + "/" + pagesCount);
				} else {
					prev_menu_enabled = false;
					next_menu_enabled = false;
					
					paginator_text.setText("");
				}
				
				// The first load builds the adapter on a copy of the list just parsed. Later loads
				// copy the new items in through change().
				if (navigationAdapter == null) {
					navigationAdapter = new NavigationAdapter(listView.getContext(), android.R.layout.simple_list_item_1);
					listView.setAdapter(navigationAdapter);
				} else {
					navigationAdapter.change(items, true);
					// Scrolls a new page back to its top; a BACK load then moves to the saved
					// parent row.
					if(items.size() > 0) {
						listView.setSelection(0);
					}
				}
				
				if (currentNavigationTask.getNavigationDirection() == NavigationDirection.BACK) {
					setSelectedItem();
				}
				
				// Marks the load done so performLastTask does not repeat it.
				setCurrentNavigationTask(null);
			} else if(navigationResponse.status == 401) {
				// The task stays pending, so it can be reissued after logging in.
				context.login();
			} else {
				context.showError(OblatroActivity.DIALOG_ERROR_MESSAGES.DIALOG_UNKNOWN_ERROR_MESSAGE, null);
			}
		}

	}

	/**
	 * Caches a row's child views in its tag so recycled rows skip findViewById.
	 */
	private class ViewHolder {
		ImageView icon;
		TextView label;
	}
	
	protected class NavigationAdapter extends ArrayAdapter<NavigationItem> {
		private Context context;
		
		private Filter filter;

		public NavigationAdapter(Context context, int textViewResourceId) {
			// Copies the outer items list, which must already be set; onPostExecute assigns it
			// just before building the adapter.
			super(context, textViewResourceId, 1, new ArrayList<NavigationItem>(items));
			this.context = context;
			
			this.filter = new NavigationAdapter.NavigationFilter();
		}

		/**
		 * Chooses the row layout by type. Because getViewTypeCount and getItemViewType split
		 * tracks (0) from other items (1), a recycled view always already has the right layout.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			NavigationItem item = getItem(position);

			// If it's not recycled, initialize some attributes
			if (convertView == null) {
				LayoutInflater inflater = LayoutInflater.from(context);

				holder = new ViewHolder();
				
				int layoutId;
				if(item.getItemType() == ItemType.track) {
					layoutId = R.layout.trackitem_row;
				} else {
					layoutId = R.layout.menuitem_row;
				}
				convertView = inflater.inflate(layoutId, null);

				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.label = (TextView) convertView.findViewById(R.id.label);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
				// Clears any animation left on a recycled row.
				convertView.setAnimation(null);
			}
			holder.icon.setImageResource(this.getIcon(item.getItemType()));
			holder.label.setText(item.getTitle());
			holder.label.setSingleLine();
			return convertView;
		}

		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			NavigationItem item = getItem(position);
			return item.getItemType() == ItemType.track ? 0 : 1;
		}

		/**
		 * Replaces all contents with the given list; passing false skips the final explicit change
		 * notice.
		 */
		public void change(List<NavigationItem> items, Boolean notifyOnChange) {
			super.clear();

			for (NavigationItem item : items) {
				super.add(item);
			}
			
			if(notifyOnChange) {
				notifyDataSetChanged();
			}
		}

		/**
		 * Machines share the folder icon; any other type falls back to the track icon.
		 */
		private int getIcon(ItemType itemType) {
			int resourceId;

			switch (itemType) {
			case artist:
				resourceId = R.drawable.ic_list_artist;
				break;
			case album:
				resourceId = R.drawable.ic_list_album;
				break;
			case genre:
				resourceId = R.drawable.ic_list_genre;
				break;
			case playlist:
				resourceId = R.drawable.ic_list_playlist;
				break;
			case folder:
				resourceId = R.drawable.ic_list_folder;
				break;
			case machine:
				resourceId = R.drawable.ic_list_folder;
				break;
			case track:
				resourceId = R.drawable.ic_list_track;
				break;
			default:
				resourceId = R.drawable.ic_list_track;
				break;
			}

			return resourceId;
		}
		
		@Override
		public Filter getFilter() {
			if (filter == null)
				filter = new NavigationFilter();

			return filter;
		}
		
		/**
		 * performFiltering runs on a worker thread and publishResults on the UI thread, as Filter
		 * does. Matching always starts from the full outer items, not the adapter's rows, so
		 * widening a query after narrowing it brings rows back.
		 */
		private class NavigationFilter extends Filter {

			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				// Matching is a lowercase substring test: "ab" keeps "Abbey" and "Cab". An empty
				// constraint returns the whole page.
				constraint = constraint.toString().toLowerCase();
				FilterResults result = new FilterResults();
				if(constraint != null && constraint.toString().length() > 0) 
				{
					ArrayList<NavigationItem> filt = new ArrayList<NavigationItem>();
					ArrayList<NavigationItem> lItems = new ArrayList<NavigationItem>();
					synchronized (this) 
					{
						lItems.addAll(items);
					}
					
					NavigationItem item;
					for(int i = 0, l = lItems.size(); i < l; i++)
					{
						item = lItems.get(i);
						if(item.getTitle().toLowerCase().contains(constraint)) {
							filt.add(item);
						}
					}
					result.count = filt.size();
					result.values = filt;
				}
				else
				{
					synchronized(this)
					{
						result.values = items;
						result.count = items.size();
					}
				}
				return result;
			}

			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// The adapter keeps its own list, copied at construction, so clearing it and
				// re-adding the results leaves the full page in items intact.
				ArrayList<NavigationItem> filtered = (ArrayList<NavigationItem>) results.values;
				notifyDataSetChanged();
				clear();
				for(int i = 0, l = filtered.size(); i < l; i++)
					add(filtered.get(i));
				notifyDataSetInvalidated();
			}
		}
	}
	
	/**
	 * Parses a MenuItems root, whose SubItemCount and SubItemFirst attributes describe paging,
	 * with MenuItem and Track children appended in document order. Any exception, such as a
	 * missing number attribute (Integer.valueOf(null) throws) or an unknown Type, yields null.
	 */
	protected class NavigationParser {

		public NavigationResults parse(byte[] xmlBytes) {
			final NavigationItem currentMenuItem = new NavigationItem();
			final TrackItem currentTrackItem = new TrackItem();
			final NavigationResults navigationResults = new NavigationResults();
			final List<NavigationItem> items = new ArrayList<NavigationItem>();
			
			RootElement root = new RootElement("MenuItems");
			root.setStartElementListener(new StartElementListener() {
				
				public void start(Attributes attributes) {
					navigationResults.setSubItemCount(Integer.valueOf(attributes.getValue("SubItemCount")));
					navigationResults.setSubItemFirst(Integer.valueOf(attributes.getValue("SubItemFirst")));	
				}
			});
			Element menuItem = root.getChild("MenuItem");
			Element trackItem = root.getChild("Track");
			
			menuItem.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					currentMenuItem.setId(attributes.getValue("Id"));
					currentMenuItem.setTitle(attributes.getValue("Title"));
					currentMenuItem.setItemType(ItemType.valueOf(attributes.getValue("Type")));
					
					// One mutable item is reused for every element, so each entry must be a copy
					// or all would alias the last one.
					items.add(currentMenuItem.copy());
				}
			});
			
			
			trackItem.setStartElementListener(new StartElementListener() {
				public void start(Attributes attributes) {
					currentTrackItem.fillFromAttributes(attributes);

					items.add(currentTrackItem.copy());
				}
			});

			try {
				Xml.parse(new ByteArrayInputStream(xmlBytes), Xml.Encoding.UTF_8, root.getContentHandler());
				navigationResults.setItems(items);
				return navigationResults;
			} catch (Exception e) {
				Log.e(TAG, e.getMessage());
			}

			return null;
		}
	}
	
	/**
	 * HTTP status plus the raw body bytes; the body is null when the reply had no entity.
	 */
	protected class NavigationResponse {
		int status;
		Object response;

		public NavigationResponse(int status, Object response) {
			this.status = status;
			this.response = response;
		}

		public Object getResponse() {
			return response;
		}

		public int getStatus() {
			return status;
		}
	}
	
	protected class NavigationResults {
		private int subItemFirst = 0;
		private int subItemCount = 0;
		private List<NavigationItem> items = null;

		public int getSubItemFirst() {
			return subItemFirst;
		}

		public void setSubItemFirst(int subItemFirst) {
			this.subItemFirst = subItemFirst;
		}

		public int getSubItemCount() {
			return subItemCount;
		}

		public void setSubItemCount(int subItemCount) {
			this.subItemCount = subItemCount;
		}

		public List<NavigationItem> getItems() {
			return items;
		}

		public void setItems(List<NavigationItem> items) {
			this.items = items;
		}
	}
	
	protected abstract String getViewType();
	
	/**
	 * Asks for the item's whole subtree at once: first index 0, count -1, track leaves only.
	 * convertToTrackItemList casts every entry, so the reply must hold only Track elements.
	 */
	protected class AddToPlaylistCommand extends AsyncUserCommand {

		private static final String TAG = "AddToNowPlayingCommand";
		private static final String COMMAND = "navigation";

		@Override
		protected Object doInBackground(Object... dummy) {
			String requestStr = String.format("%s/servlet/Metadata?command=%s&firstindex=%d&count=%d&type=%s&id=%s&leavestype=%s",
					context.getString(R.string.server_address),
					COMMAND, 0, -1, currentAddToPlaylistTask.getItemType(), currentAddToPlaylistTask.getId(), "track");

			HttpGet httpget = new HttpGet(requestStr);

			try {
				HttpResponse response = getHttpClient(context.getApplicationContext()).execute(httpget);

				HttpEntity entity = response.getEntity();
				if (entity == null) {
					Log.e(TAG, "entity is null");
					return new NavigationResponse(response.getStatusLine().getStatusCode(), null);
				}
				byte[] content = OblatroUtils.readBytes(entity.getContent());
				
				int statusCode = response.getStatusLine().getStatusCode();
				
				return new NavigationResponse(statusCode, content);
			} catch (UnsupportedEncodingException e) {
				Log.e(TAG, e.getMessage());
			} catch (ClientProtocolException e) {
				Log.e(TAG, e.getMessage());
			} catch (IOException e) {
				Log.e(TAG, e.getMessage());
			}

			return null;
		}

		/**
		 * On success both add fields are cleared, allowing a new add; after an error or 401 they
		 * stay set, so performLastTask can retry the add.
		 */
		@Override
		protected void onPostExecute(Object result) {
			if (result == null) {
				context.showError(OblatroActivity.DIALOG_ERROR_MESSAGES.DIALOG_ERROR_NO_CONNECTION, null);
				return;
			}
			NavigationResponse navigationResponse = (NavigationResponse)result;
			
			if (navigationResponse.status == 200) {
				NavigationParser parser = new NavigationParser();

				NavigationResults navigationResults = parser.parse((byte[])navigationResponse.getResponse());
				if (navigationResults == null) {
					context.showError(OblatroActivity.DIALOG_ERROR_MESSAGES.DIALOG_UNKNOWN_ERROR_MESSAGE, null);
					return;
				}

				List<NavigationItem> navigationItems = navigationResults.getItems();
				context.addTracksToPlaylist(convertToTrackItemList(navigationItems), currentAddToPlaylistTask.isPlayWhenDone());

				addToPlaylistCommand = null;
				currentAddToPlaylistTask = null;
			} else if(navigationResponse.status == 401) {
				context.login();
			} else {
				context.showError(OblatroActivity.DIALOG_ERROR_MESSAGES.DIALOG_UNKNOWN_ERROR_MESSAGE, null);
			}
		}
		
		private List<TrackItem> convertToTrackItemList(List<NavigationItem> navigationItems) {
			List<TrackItem> trackItems = new ArrayList<TrackItem>();
			for(NavigationItem navigationItem : navigationItems) {
				trackItems.add((TrackItem)navigationItem);
			}
			
			return trackItems;
		}
	}
	
	/**
	 * Valid only after a successful load; both are false until then.
	 */
	public boolean isPrev_menu_enabled() {
		return prev_menu_enabled;
	}

	public boolean isNext_menu_enabled() {
		return next_menu_enabled;
	}
	
	/**
	 * Called before each navigation and play so filter text does not carry over to the next list.
	 */
	public void clearTextFilter() {
		listView.clearTextFilter();
	}
}
