/*
 * Shows one app's ratings: the overall average, today's average and a table of past-period
 * averages, each compared with the overall figure. onCreate binds the header views and reads the
 * selected tab from the launching intent. It then draws whatever app data mApp already holds and
 * asks the server for a fresh feed, whose result replaces mApp and redraws the screen on the UI
 * thread. setData is the single redraw path: it fills the app header and, when an app is present,
 * derives the three rating views from mApp's rating list. Table rows share lastVisibleHolder so
 * only one row's star breakdown is expanded at a time.
 */
package dorrarix.appstats.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.ToggleButton;

import dorrarix.appstats.AppStatsAppImpl;
import dorrarix.appstats.helper.DateFormats;
import dorrarix.appstats.helper.network.AppStatsImageLoader;
import dorrarix.appstats.helper.network.ServerManager;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.AppStatsTab;
import dorrarix.appstats.model.Rating;
import dorrarix.util.L;
import dorrarix.util.Util;

import com.appstats.android.R;

import java.util.List;

public class OldDifferenceActivity extends AppDetailActivity{
    private static final String mTag = "DifferenceActivity";
    protected TextView mTodayRating;
    protected TextView mTodayVotes;
    protected TextView mOverallRating;
    protected TextView mOverallVotes;
    protected List<Rating> mListRatings;
    protected List<Rating> mListDifferenceRating;
    protected Rating mTodayrating;
    protected Rating mOverallrating;
    protected LayoutInflater mInflater;
    protected RowHolder lastVisibleHolder;
    protected AppStatsImageLoader mImageLoader;
    protected ServerManager mServerManager;

    protected Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, R.layout.activity_difference);
        mServerManager = new ServerManager();

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.difference);
        setSupportActionBar(toolbar);

        // Must run before setData, since the rating setters write into the four TextViews bound
        // here.
        initControls();
        mImageLoader = new AppStatsImageLoader(this);
        mHandler = new Handler();
        mInflater = LayoutInflater.from(this);
        Bundle bundle = getIntent().getExtras();
        // Without extras neither mTab nor the screen is set here, but the feed request below still
        // runs if mApp is already set.
        if(bundle!=null){
            mTab = (AppStatsTab)bundle.getSerializable("SELECTED_TAB");
            // If mApp is still null at this point, setData leaves the screen through
            // onBackPressed.
            setData();
        }

        // Runs even when data was drawn above, so whatever was shown is replaced once the server
        // replies.
        getAppFeed();
    }

    protected void initControls()
    {
        mTodayRating = findViewById(R.id.todayRating);
        mTodayVotes = findViewById(R.id.todayVotes);
        mOverallRating = findViewById(R.id.overallRating);
        mOverallVotes = findViewById(R.id.overallVotes);
    }

    /**
     * A null rating list leaves every rating view as it was. Overall is computed before today
     * because setTodayRating compares against mOverallrating and draws nothing while it is null.
     */
    protected void setRatings()
    {
        List<Rating> listRatings = mApp.getRatings();
        if(listRatings!=null){
            mOverallrating =  Rating.getOverallRating(listRatings);
            setOverallRating();
            mTodayrating = Rating.getTodayRating(listRatings);
            setTodayRating();
            List<Rating> listDifferenceRatings = Rating.getDifferenceRatingList(listRatings);
            createDifferenceTable(listDifferenceRatings);
        }
    }

    protected void getAppFeed()
    {
        if(mApp == null)
            return;
        // The listener may be called off the main thread, so the success path posts its view
        // updates through runOnUiThread.
        mServerManager.getAppFeed((AppStatsAppImpl)getApplication(), mApp, new ServerManager.OnAppFeedListener() {
            @Override
            public void onSuccess(final App app) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mApp = app;
                        setData();
                    }
                });
            }

            @Override
            public void onFailure(int code, String responseText) {
                // On failure only a log entry is written, and the screen keeps the last drawn
                // data.
                L.e("Could not retrieve app details: " + responseText);

            }
        });
    }

    @Override
    protected void onUpdateBroadcastReceived(Context context, Intent intent) {
        super.onUpdateBroadcastReceived(context, intent);
        // An update broadcast triggers a new server fetch rather than just a redraw.
        getAppFeed();
    }

    @Override
    protected void onSettingChanged(Intent data) {
        super.onSettingChanged(data);
        // Redraws from the current mApp so formatting that reads preferences, such as the
        // precision format, is applied again.
        setData();
    }

    @Override
    protected void onEditAppResult(Intent data) {
        super.onEditAppResult(data);
        // Redraws once the base class has handled the edit result.
        setData();
    }

    protected void setData()
    {
        setAppDetails();
        if(mApp != null)
            setRatings();
    }

    protected void setAppDetails()
    {
        // A missing app closes the screen instead of drawing an empty header.
        if(mApp == null){
            onBackPressed();
        }else{
            mImageLoader.displayImage(mApp.getIconUrl(), (ImageView)findViewById(R.id.appIcon));

            TextView txtView = findViewById(R.id.appName);
            txtView.setText(mApp.getAppName());

            txtView = findViewById(R.id.appVersion);
            txtView.setText(mApp.getLocalVersionName(getApplicationContext()));
        }
    }

    /**
     * Needs both ratings; if either is null the today views keep their old text. With no rating
     * today (average 0 or below) the overall average is shown in its place. Otherwise today's
     * value takes the positive color above overall and the negative color below it, e.g. 4.6
     * against 4.4 is positive. When they are equal, or when overall is shown, the text color is
     * left as it was set before.
     */
    protected void setTodayRating()
    {
        if((mTodayrating!=null)&&(mOverallrating!=null)){
            double daily = mTodayrating.getAverageRating();
            double overall = mOverallrating.getAverageRating();

            if(daily>0.0){
                mTodayRating.setText(AppStatsUtil.parseDecimalFormat(daily, getPrefs().getCurrentPrecisionFormat()));

                if(daily > overall)
                    mTodayRating.setTextColor(getResources().getColor(R.color.event_positive));
                else if(daily < overall)
                    mTodayRating.setTextColor(getResources().getColor(R.color.event_negative));
            }else{
                mTodayRating.setText(AppStatsUtil.parseDecimalFormat(overall, getPrefs().getCurrentPrecisionFormat()));
            }
            // The vote count is today's even when the overall average was shown above.
            mTodayVotes.setText("("+Util.getSummaryNumber(mTodayrating.getAverageVotes())+")");
        }
    }

    /**
     * Besides the overall average and votes, this also writes the refresh-time label from the
     * overall rating's timestamp.
     */
    protected void setOverallRating(){
        if(mOverallrating!=null){
            mOverallRating.setText(AppStatsUtil.parseDecimalFormat(mOverallrating.getAverageRating(), getPrefs().getCurrentPrecisionFormat()));
            mOverallVotes.setText("("+Util.getSummaryNumber(mOverallrating.getAverageVotes())+")");
            TextView txtView = (TextView)findViewById(R.id.refreshTime);
            txtView.setText(getString(dorrarix.lib.R.string.updated_icon)+ " " + DateFormats.getTimeAs12(mOverallrating.getTimestamp()));
        }
    }

    /**
     * Rebuilds the table from scratch each time: old rows are removed and one row is inflated per
     * rating. Each row is labelled by the matching entry of differenceDays, so the list must hold
     * at most five ratings, in the order 1, 7, 30, 180, 365 days.
     */
    protected void createDifferenceTable(List<Rating> listratings)
    {
        // Days back from today shown by each row of the table
        int [] differenceDays= {-1, -7, -30, -180, -365};
        mListDifferenceRating =listratings;
        // Cleared because the holder it pointed at belongs to a row removed just below, and
        // collapsing it later would touch a detached view.
        lastVisibleHolder=null;
        TableLayout differencTable = findViewById(R.id.differencTable);
        differencTable.removeAllViews();
        int listSize =mListDifferenceRating.size();
        for(int i=0; i<listSize; i++)
        {
            Rating rating =  mListDifferenceRating.get(i);
            // Inflated with no parent, so the row is attached only by addView below.
            View rowView = mInflater.inflate(R.layout.table_difference, null);
            RowHolder rowHolder = new RowHolder(this,rowView);
            rowHolder.setHolderData(rating,differenceDays[i]);
            rowView.setTag(rowHolder);
            differencTable.addView(rowView);
        }
    }

    /**
     * Binds the views of one table row: a summary line that toggles an expandable per-star vote
     * breakdown.
     */
    class RowHolder{
        TableRow differenceRow;
        ToggleButton expandButton;
        TextView differenceDay;
        TextView averageRating;
        TextView averageVotes;
        TextView ratingDifference;
        TableLayout expandView;
        RatingBar rating5Star;
        TextView votes5Star;
        RatingBar rating4Star;
        TextView votes4Star;
        RatingBar rating3Star;
        TextView votes3Star;
        RatingBar rating2Star;
        TextView votes2Star;
        RatingBar rating1Star;
        TextView votes1Star;

        public RowHolder(Context context, View rowView){

            differenceRow= rowView.findViewById(R.id.differenceRow);
            // Tapping anywhere on the summary row flips the toggle, which runs the listener below;
            // expandButton is assigned right after, before any click can arrive.
            differenceRow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expandButton.setChecked(!expandButton.isChecked());
                }
            });
            expandButton = rowView.findViewById(R.id.expandButton);
            expandButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    expandView.setVisibility(isChecked?View.VISIBLE:View.GONE);
                    // Opening a row unchecks the previously opened one, whose own listener then
                    // hides its breakdown. Closing a row does not clear lastVisibleHolder, which
                    // then still points at the closed row.
                    if(lastVisibleHolder!=null&&lastVisibleHolder!=RowHolder.this&&isChecked ==true)
                        lastVisibleHolder.expandButton.setChecked(false);
                    if(isChecked==true)
                        lastVisibleHolder =RowHolder.this;
                }
            });
            differenceDay=rowView.findViewById(R.id.differenceDay);
            averageRating=rowView.findViewById(R.id.averageRating);
            averageVotes=rowView.findViewById(R.id.averageVotes);
            ratingDifference=rowView.findViewById(R.id.ratingDifference);
            expandView=rowView.findViewById(R.id.expandView);

            rating5Star=rowView.findViewById(R.id.rating5Star);
            votes5Star=rowView.findViewById(R.id.votes5Star);
            rating4Star=rowView.findViewById(R.id.rating4Star);
            votes4Star=rowView.findViewById(R.id.votes4Star);
            rating3Star=rowView.findViewById(R.id.rating3Star);
            votes3Star=rowView.findViewById(R.id.votes3Star);
            rating2Star=rowView.findViewById(R.id.rating2Star);
            votes2Star=rowView.findViewById(R.id.votes2Star);
            rating1Star=rowView.findViewById(R.id.rating1Star);
            votes1Star=rowView.findViewById(R.id.votes1Star);

        }

        public void setHolderData(Rating rating,int diffDay)
        {
            // The day offset is shown as a positive count, e.g. -30 becomes "30D".
            differenceDay.setText(Math.abs(diffDay)+"D");
            // Without a rating or an overall figure, only the day label is filled in.
            if((rating!=null)&&(mOverallrating!=null)){
                String precisionFormat = getPrefs().getCurrentPrecisionFormat();
                averageRating.setText(AppStatsUtil.parseDecimalFormat(rating.getAverageRating(), precisionFormat));
                averageVotes.setText("("+Util.getSummaryNumber(rating.getAverageVotes())+")");

                // Both averages are rounded to the display precision and parsed back, so the
                // difference is taken between the numbers the user sees.
                double overallAvgRating = Double.parseDouble(AppStatsUtil.parseDecimalFormat(mOverallrating.getAverageRating(),precisionFormat));
                double appAvgRating = Double.parseDouble(AppStatsUtil.parseDecimalFormat(rating.getAverageRating(),precisionFormat));

                // Positive when the overall average is above this period's average, e.g. 4.40 -
                // 4.25 = 0.15.
                double difference = overallAvgRating-appAvgRating;
                String strDifferenceValue;
                // The precision format string itself is parsed as the threshold. With a format
                // such as "0.00" it reads as 0.0, so 0.15 takes this branch and shows "+0.15" in
                // the positive color.
                if(difference>Double.parseDouble(precisionFormat)){
                    strDifferenceValue ="+"+ AppStatsUtil.parseDecimalFormat(difference,precisionFormat);
                    ratingDifference.setTextColor(getResources().getColor(R.color.event_positive));
                    averageRating.setTextColor(getResources().getColor(R.color.event_positive));
                }
                else if(difference<Double.parseDouble(precisionFormat)){
                    strDifferenceValue = AppStatsUtil.parseDecimalFormat(difference,precisionFormat);
                    ratingDifference.setTextColor(getResources().getColor(R.color.event_negative));
                    averageRating.setTextColor(getResources().getColor(R.color.event_negative));
                }else{
                    strDifferenceValue = AppStatsUtil.parseDecimalFormat(difference,precisionFormat);
                    ratingDifference.setTextColor(getResources().getColor(R.color.Black));
                    averageRating.setTextColor(getResources().getColor(R.color.Black));
                }

                ratingDifference.setText(strDifferenceValue);


                // Only the vote counts are written here; the star rating bars are left as
                // inflated.
                votes5Star.setText("("+rating.getFivestarVotes()+")");
                votes4Star.setText("("+rating.getFourstarVotes()+")");
                votes3Star.setText("("+rating.getThreestarVotes()+")");
                votes2Star.setText("("+rating.getTwostarVotes()+")");
                votes1Star.setText("("+rating.getOnestarVotes()+")");
            }
        }
    }

}
