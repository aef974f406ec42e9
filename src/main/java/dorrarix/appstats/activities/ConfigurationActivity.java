/*
 * Configures a home-screen widget. It reads the widget ID from the launching intent, loads the
 * tracked apps into a spinner, and lets the user pick an app and a rating type. DatabaseHelper
 * returns the app list through a callback, which moves to the UI thread before filling the
 * spinner. When the Done menu item is pressed, setupWidget stores a WidgetInfo in preferences,
 * draws the widget's first state from the latest rating, and returns the widget ID to the host.
 * Done does nothing until an app is selected; if no rating exists it shows a toast and the screen
 * stays open.
 */
package dorrarix.appstats.activities;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MenuItem.OnMenuItemClickListener;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.RemoteViews;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import dorrarix.appstats.helper.DatabaseHelper;
import dorrarix.appstats.helper.data.PrefsDataStore;
import dorrarix.appstats.helper.data.SqliteDatabase;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.Rating;
import dorrarix.appstats.model.RatingType;
import dorrarix.appstats.model.WidgetInfo;
import dorrarix.appstats.widget.WidgetAppAdapter;
import dorrarix.util.L;

import com.appstats.android.R;

import java.util.List;

/**
 * The configuration screen for the app widget.
 */
public class ConfigurationActivity extends AppCompatActivity {

	private static final String mTag = "ConfigurationActivity";
	protected PrefsDataStore mPrefs;
	protected DatabaseHelper mDatabaseHelper;
	protected Spinner mSpnAppNameConfiguration;
	protected Spinner mSpnRatingTypeConfiguration;
	protected App mSelectedApp;
	protected RatingType mSelectedRatingType;
	/**
	 * Stays 0 when the intent has no extras, which equals AppWidgetManager.INVALID_APPWIDGET_ID,
	 * so the check below also catches that case.
	 */
	protected int mAppWidgetId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		L.d(mTag, "ConfigurationActivity onCreate Called.");

		setContentView(R.layout.configuration_layout);

		mPrefs = new PrefsDataStore(this, "dorrarix.appstats_preferences");

		initControls();
		mDatabaseHelper = SqliteDatabase.getDatabaseHelper(this);

		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		if (extras != null) {
			mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
		}

		if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
			// finish() only schedules closing; onCreate keeps running, and the app query below
			// still starts.
			finish();
		}

		mDatabaseHelper.getApps(new DatabaseHelper.AppCallBack() {

			@Override
			public void resultAppList(final List<App> listApps) {
				if (listApps != null) {
					runOnUiThread(new Runnable() {
						public void run() {
							fillAppNameAdapter(listApps);
						}
					});
				}
			}
		});
	}

	/****************************************************************************************************************
	 * Initializing the configuration screen's components
	 ****************************************************************************************************************/
	private void initControls() {
		mSpnAppNameConfiguration = (Spinner) findViewById(R.id.spnAppNameConfiguration);
		mSpnAppNameConfiguration.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {
				// The selected App is read from the row view's tag, so WidgetAppAdapter must store
				// an App as each row's tag.
				mSelectedApp = (App) view.getTag();
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});

		mSpnRatingTypeConfiguration = (Spinner) findViewById(R.id.spnRatingTypeConfiguration);
		mSpnRatingTypeConfiguration.setOnItemSelectedListener(new OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> adapter, View view,
					int position, long id) {
				// The rating type is looked up from the row's displayed text, so the spinner
				// labels must be strings that RatingType.getRatingType recognises;
				// mSelectedRatingType stays null until a row is selected.
				String ratingType = ((TextView) view).getText().toString();
				L.d(mTag, "Selected Rating Type : " + ratingType);
				mSelectedRatingType = RatingType.getRatingType(ratingType);
			}

			@Override
			public void onNothingSelected(AdapterView<?> adapter) {
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The Done action is always shown in the action bar with its text, and it is the only way
		// to call setupWidget.
		menu.add(R.string.done).setIcon(R.drawable.accept).setOnMenuItemClickListener(new OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem item) {
						setupWidget();
						return true;
					}
				}).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS|
						MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Does nothing until an app is selected.
	 */
	protected void setupWidget() {
		if (mSelectedApp == null) {
			return;
		}
		WidgetInfo widgetInfo = new WidgetInfo(mSelectedApp.getID(),
				mSelectedApp.getAppName(), mSelectedRatingType);

		// The WidgetInfo is stored under the widget ID before the rating check, so it is kept even
		// when the no-rating branch below leaves the widget undrawn.
		mPrefs.storeWidgetInfo(mAppWidgetId, widgetInfo);
		AppWidgetManager appWidgetManager = AppWidgetManager
				.getInstance(this);

		RemoteViews rvWidget = new RemoteViews(getPackageName(),
				R.layout.widget_initial_layout);

		rvWidget.setTextViewText(R.id.tvAppNameWidget,
				widgetInfo.getAppName());

		Rating rating = mDatabaseHelper
				.getLatestRatingForWidget(widgetInfo);

		// With no rating, the widget is not updated and no result is set, so the user can pick a
		// different app and press Done again.
		if (rating == null) {
			Toast.makeText(
					getApplicationContext(),
					getString(R.string.error_no_enough_rating),
					Toast.LENGTH_LONG).show();
		}
		else {
			// The average rating is formatted with the user's current precision setting before it
			// is shown on the widget.
			String formattedAverageRating = AppStatsUtil.parseDecimalFormat(rating
							.getAverageRating(), mPrefs.getCurrentPrecisionFormat());
			rvWidget.setTextViewText(R.id.tvAppCurrentRatingWidget,
					formattedAverageRating);

			// The text colour depends on the rating type: average and daily each get a fixed grey,
			// and any other type keeps the layout's colours.
			if (widgetInfo.getRatingType().compareTo(
					RatingType.AVERAGE_RATING) == 0) {
				rvWidget.setTextColor(R.id.tvAppNameWidget, Color.parseColor("#A4A4A4"));
				rvWidget.setTextColor(R.id.tvAppCurrentRatingWidget, Color.parseColor("#A4A4A4"));
			}
			else if (widgetInfo.getRatingType().compareTo(
					RatingType.DAILY_RATING) == 0) {
				rvWidget.setTextColor(R.id.tvAppNameWidget,Color.parseColor("#151515"));
				rvWidget.setTextColor(R.id.tvAppCurrentRatingWidget, Color.parseColor("#151515"));
			}

			Intent clickIntent = new Intent(getApplicationContext(),
					AppStatsActivity.class);
			// Request code 0 with FLAG_UPDATE_CURRENT makes every widget share one PendingIntent,
			// and each setup replaces its contents.
			PendingIntent pendingIntent = PendingIntent.getActivity(
					getApplicationContext(), 0, clickIntent,
					PendingIntent.FLAG_UPDATE_CURRENT);
			rvWidget.setOnClickPendingIntent(R.id.tvAppName, pendingIntent);
			appWidgetManager.updateAppWidget(mAppWidgetId, rvWidget);

			Intent intent = new Intent();
			// Returning the widget ID with RESULT_OK tells the widget host that configuration
			// finished, so the widget is kept.
			intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private void fillAppNameAdapter(List<App> listApps) {
		WidgetAppAdapter adapterApps = new WidgetAppAdapter(this,
				android.R.layout.simple_spinner_item, listApps);
		mSpnAppNameConfiguration.setAdapter(adapterApps);
	}
}
