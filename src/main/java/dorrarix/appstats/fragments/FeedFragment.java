/*
 * Shows FeedManager's feeds in a list, copying them into mFeeds, which the adapter reads directly.
 * The lifecycle sets things up in order: onCreate makes the handler, onCreateView inflates, and
 * onActivityCreated builds the manager, list and adapter. onVisible needs all of these for
 * loadFeeds. The broadcast receiver defers each reload by 100 ms on the handler, and rows reuse
 * their views through a ViewHolder stored in the view tag.
 */
package dorrarix.appstats.fragments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dorrarix.appstats.helper.data.FeedManager;
import dorrarix.appstats.model.EventCategory;
import dorrarix.appstats.model.Feed;
import dorrarix.util.DateTimeUtil;
import dorrarix.util.L;

import com.android.volley.toolbox.NetworkImageView;
import com.appstats.android.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the events held by FeedManager. It reloads each time it becomes visible and on a
 * notify_event broadcast while visible.
 */
public class FeedFragment extends CoreFragment {

    /**
     * The same list instance is passed to the adapter, so loadFeeds fills it in place and
     * notifies; assigning a new list would leave the adapter showing the old one.
     */
    protected List<Feed> mFeeds;
    protected ListView mListView;
    protected FeedManager mFeedManager;
    protected FeedListAdapter mFeedAdapter;
    protected View mEmptyView;
    protected TextView mNoFeedFound;
    protected ProgressBar mLoadingProgress;
    protected Handler mHandler;
    protected BroadcastReceiver mAppUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // The reload runs through mHandler, created in onCreate, so it happens on that thread
            // after a 100 ms delay.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    String action = intent.getAction();
                    // The action is checked again even though the registered filter only matches
                    // this action.
                    if (action.equals("dorrarix.appstats.notify_event")) {
                        loadFeeds();
                    }
                }
            }, 100);
        }
    };

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        // Created before the receiver can be registered in onVisible, which the receiver relies
        // on.
        mHandler = new Handler();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        L.d("onCreatView");
        mView = inflater.inflate(R.layout.fragment_feed, null);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the application context for the shared FeedManager instance.
        mFeedManager = FeedManager.getInstance(getCoreActivity().getApplicationContext());
        mFeeds = new ArrayList<>();
        initView();

    }

    public void initView() {
        mListView = (ListView) mView.findViewById(R.id.feedList);
        mEmptyView = mView.findViewById(android.R.id.empty);
        // The ListView shows mEmptyView in place of rows while the adapter is empty.
        mListView.setEmptyView(mEmptyView);
        mNoFeedFound = (TextView) mView.findViewById(R.id.noFeedFound);
        mLoadingProgress = (ProgressBar) mView.findViewById(R.id.loadingIndicator);
        mFeedAdapter = new FeedListAdapter(getCoreActivity(), R.layout.list_item_feed, mFeeds);
        mListView.setAdapter(mFeedAdapter);
    }

    /**
     * The feeds are used as soon as getFeeds returns, so the progress bar is hidden again in the
     * same call. For example, with no feeds before or after, the bar is shown, then hidden, and
     * the no-feed text appears.
     */
    protected void loadFeeds() {
        L.d("Loading feeds");
        mNoFeedFound.setVisibility(View.GONE);
        // The spinner appears only when the list was empty, so reloading a filled list does not
        // show it.
        if (mFeeds.size() == 0) {
            mLoadingProgress.setVisibility(View.VISIBLE);
        }
        mFeeds.clear();
        mFeeds.addAll(mFeedManager.getFeeds());
        mFeedAdapter.notifyDataSetChanged();
        mLoadingProgress.setVisibility(View.GONE);
        if (mFeeds.size() == 0) {
            mNoFeedFound.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // Reloads first, then registers, so later broadcasts trigger further reloads only while
        // the fragment is visible.
        loadFeeds();
        registerReceiver();
    }

    @Override
    public void onHidden() {
        super.onHidden();
        unRegisterReceiver();
    }

    protected void registerReceiver() {
        // Registered with the activity, so unRegisterReceiver must use the same activity.
        getCoreActivity().registerReceiver(mAppUpdateReceiver, new IntentFilter("dorrarix.appstats.notify_event"));
    }

    protected void unRegisterReceiver() {
        // onHidden may come more than once in a row; a receiver that is not registered is ignored.
        try {
            getCoreActivity().unregisterReceiver(mAppUpdateReceiver);
        } catch (IllegalArgumentException e) {
            L.d("Feed receiver not registered");
        }
    }

    public class FeedListAdapter extends ArrayAdapter<Feed> {
        protected int mmLayout;
        protected LayoutInflater mmInflater;

        public FeedListAdapter(Context context, int resource, List<Feed> appList) {
            super(context, resource, appList);
            mmLayout = resource;
            mmInflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Feed feed = getItem(position);
            ViewHolder viewHolder;
            // A recycled row is reused only if it carries a holder; otherwise a new row is
            // inflated and tagged.
            if (convertView != null && convertView.getTag() != null) {
                viewHolder = (ViewHolder) convertView.getTag();
            } else {
                convertView = mmInflater.inflate(mmLayout, parent, false);
                viewHolder = new ViewHolder(getContext(), convertView);
                convertView.setTag(viewHolder);
            }
            viewHolder.setDetails(feed, position);
            return convertView;
        }

        private class ViewHolder {
            private NetworkImageView mAppIcon;
            private TextView mAppName;
            private TextView mAppVersion;
            private TextView mEventText;
            private ImageView mEventIcon;
            private TextView mDateTime;

            public ViewHolder(Context context, View converView) {
                mAppIcon = (NetworkImageView) converView.findViewById(R.id.appIcon);
                mAppName = (TextView) converView.findViewById(R.id.appName);
                mAppVersion = (TextView) converView.findViewById(R.id.appVersion);
                mEventText = (TextView) converView.findViewById(R.id.eventText);
                mEventIcon = (ImageView) converView.findViewById(R.id.eventIcon);
                mDateTime = (TextView) converView.findViewById(R.id.dateTime);
            }

            public void setDetails(Feed feed, int position) {
                mAppName.setText(feed.getFeedAppName());
                mAppVersion.setText(feed.getFeedAppVersion());
                mEventText.setText(feed.getEventText(getContext()));
                mDateTime.setText(DateTimeUtil.getRelativeTimeSpanString(feed.getTimestamp()));
                // The icon is fetched from its URL through the application's shared image loader.
                mAppIcon.setImageUrl(feed.getFeedAppIconUrl(), getApp().getImageLoader());
                EventCategory eventCategory = feed.getEventCategory();
                String eventIconName = feed.getEventType().getTypeIcon();
                if (eventCategory != null) {
                    // The drawable is found by name from the event type's icon name, resolved in
                    // this app's package.
                    mEventIcon.setImageResource(getResources().getIdentifier(eventIconName, "drawable", getCoreActivity().getPackageName()));
                    mEventIcon.setVisibility(View.VISIBLE);
                    if (eventCategory.equals(EventCategory.GOOD_EVENT)) {
                        mEventIcon.setBackgroundColor(getResources().getColor(R.color.event_positive));
                    } else {
                        mEventIcon.setBackgroundColor(getResources().getColor(R.color.event_negative));
                    }
                } else {
                    // INVISIBLE hides the icon but keeps its layout space in the row.
                    mEventIcon.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
