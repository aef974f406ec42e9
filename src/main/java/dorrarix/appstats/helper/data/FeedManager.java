/*
 * Keeps a single process-wide notification feed list, loaded once from JSON stored under the key
 * "feed". addNotification skips feeds the list already contains, sorts the list newest first, and
 * then writes the whole list back as JSON. getFeeds returns the live list, not a copy.
 */
package dorrarix.appstats.helper.data;

import android.content.Context;

import dorrarix.appstats.model.Feed;
import dorrarix.util.SharedPrefDataStore;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;

public class FeedManager {
	protected List<Feed> mFeeds;
	private static FeedManager mInstance = null;
	protected FeedDataStore mDataStore;

	private FeedManager() {}

	private FeedManager(Context ctx) {
		mDataStore = new FeedDataStore(ctx);
		mFeeds = Feed.fromJsonArray(mDataStore.getFeed());
	}

	/**
	 * The context is used only by the first call; later calls return the same instance.
	 */
	public static synchronized FeedManager getInstance(Context ctx) {
		if(mInstance == null) {
			mInstance = new FeedManager(ctx);
		}
		return mInstance;
	}

	public synchronized void addNotification(Feed feed) {
		// Duplicate detection relies on Feed.equals through List.contains.
		if (!mFeeds.contains(feed)) {
			mFeeds.add(feed);
			sortFeeds();
			updateFeedDatastore();
		}
	}

	public List<Feed> getFeeds() {
		return mFeeds;
	}

	protected synchronized void sortFeeds() {
		// Newest first
		Collections.sort(mFeeds, new Comparator<Feed>() {
			@Override
			public int compare(Feed feed1, Feed feed2) {
				// Long.compare avoids the overflow that subtracting two long timestamps could
				// cause.
				return Long.compare(feed2.getTimestamp(), feed1.getTimestamp());
			}
		});
	}

	protected synchronized void updateFeedDatastore() {
		mDataStore.storeFeed(Feed.toJsonArray(mFeeds));
	}

	protected static class FeedDataStore extends SharedPrefDataStore {
		/**
		 * Used as the SharedPrefDataStore name, together with the key "feed".
		 */
		public static final String PREFS_NAME = "notification_feed.xml";

		public FeedDataStore(Context ctx) {
			super(ctx, PREFS_NAME);
		}

		public String getFeed() {
			return getString("feed", "");
		}

		public void storeFeed(String jsonFeed) {
			putString("feed", jsonFeed);
		}

		public void storeFeed(JSONArray jsonArray) {
			storeFeed(jsonArray.toString());
		}
	}
}
