/*
 * Posts one status-bar notification when an app's ranking, price, version or other event changes,
 * and keeps a growing set of past event lines in PrefsCacheStore. The intent names the app by
 * SELECTED_APP_ID and carries either a ready Event or a new/old pair of ranking, price or version
 * objects, checked in that order; the matching entry produces the event text. The first
 * notification shows the text plainly, and later ones list every stored line in inbox style. All
 * of them use the same notification id, so each replaces the one before.
 */
package dorrarix.appstats.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import dorrarix.appstats.activities.SplashActivity;
import dorrarix.appstats.constants.Constants;
import dorrarix.appstats.helper.data.PrefsCacheStore;
import dorrarix.appstats.helper.data.RealmHelper;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.AppPrice;
import dorrarix.appstats.model.AppVersion;
import dorrarix.appstats.model.Event;
import dorrarix.appstats.model.EventCategory;
import dorrarix.appstats.model.Ranking;

import com.appstats.android.R;

import java.util.HashSet;
import java.util.Set;

public class AppUpdateReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Prepare a notification to the system tray
        Event eventOccure;
        Ranking newRanking;
        Ranking oldRanking = null;
        AppPrice newAppPrice;
        AppPrice oldAppPrice;
        AppVersion newAppVersion;
        AppVersion oldAppVersion;
        PrefsCacheStore prefs = new PrefsCacheStore(context, "dorrarix.appstats_cache");

        final NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Prepare the notification with the recent version details
        String eventtext = "";
        Bundle bundleExtras = intent.getExtras();
        // A missing id defaults to 0, and if no app is found the receiver posts nothing.
        App selectedApp = RealmHelper.getApp(bundleExtras.getInt("SELECTED_APP_ID", 0));
        if (selectedApp != null) {
            String appName = selectedApp.getAppName();
            // Get the event text from the raised event
            if (bundleExtras.containsKey("EVENT_OCCURE")) {
                eventOccure = (Event) bundleExtras.getSerializable("EVENT_OCCURE");
                // The full line is the event type's localized label followed by the event's own
                // text.
                eventtext = eventOccure.getEventType().getTypeText(context) + " "
                        + eventOccure.getEventText();
                EventCategory eventCategory = eventOccure.getEventCategory();
            } else if (bundleExtras.containsKey("NEW_RANKING")
                    && bundleExtras.containsKey("OLD_RANKING")) {

                newRanking = (Ranking) bundleExtras.getSerializable("NEW_RANKING");
                oldRanking = (Ranking) bundleExtras.getSerializable("OLD_RANKING");
                // A pair that is present as keys but holds a null value ends the receive with no
                // notification.
                if (newRanking == null || oldRanking == null) return;

                eventtext = newRanking.getShortEventText(context, oldRanking);
                EventCategory eventCategory = newRanking.getEventCategory(oldRanking);
                // Rankings of different types post nothing. The price and version branches make no
                // such check.
                if (eventCategory == null) return;
            } else if (bundleExtras.containsKey("NEW_PRICE")
                    && bundleExtras.containsKey("OLD_PRICE")) {

                newAppPrice = (AppPrice) bundleExtras.getSerializable("NEW_PRICE");
                oldAppPrice = (AppPrice) bundleExtras.getSerializable("OLD_PRICE");
                if (newAppPrice == null || oldAppPrice == null) return;

                eventtext = newAppPrice.getShortEventText(context, oldAppPrice);
                EventCategory eventCategory = newAppPrice.getEventCategory(oldAppPrice);
            } else if (bundleExtras.containsKey("NEW_VERSION")
                    && bundleExtras.containsKey("OLD_VERSION")) {

                newAppVersion = (AppVersion) bundleExtras.getSerializable("NEW_VERSION");
                oldAppVersion = (AppVersion) bundleExtras.getSerializable("OLD_VERSION");
                if (newAppVersion == null || oldAppVersion == null) return;

                eventtext = newAppVersion.getShortEventText(context, oldAppVersion);
                EventCategory eventCategory = newAppVersion.getEventCategory(oldAppVersion);
            }

            // now create noification
            int icon = R.drawable.ic_status_bar;
            // Reached with eventtext still "" when none of the four extras matched, so a
            // notification with an empty event text is still posted.
            NotificationCompat.Builder ncBuilder = new NotificationCompat.Builder(context)
                    .setAutoCancel(true)
                    .setSmallIcon(icon)
                    .setPriority(Notification.PRIORITY_LOW)
                    .setWhen(System.currentTimeMillis());

            // A null set means no lines are stored yet, which takes the single-notification
            // branch. The set is saved after notify, so the next call finds a set and takes the
            // inbox branch.
            Set<String> events = prefs.getNotification();
            Intent activityIntent = new Intent(context, SplashActivity.class);
            activityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            if (events == null) {
                // Only the first notification copies this intent's extras into the activity
                // intent.
                activityIntent.putExtras(intent.getExtras());

                ncBuilder.setContentTitle(appName);
                ncBuilder.setContentText(eventtext);

                events = new HashSet<String>();
                events.add(AppStatsUtil.ellipsize(appName) + ": " + eventtext);

            } else {
                // Lines are kept in a Set, so an identical repeated line adds nothing and does not
                // raise the count.
                events.add(AppStatsUtil.ellipsize(appName) + ": " + eventtext);
                // Build inbox style notification for multiple new events
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                // The count is taken after the add, so two stored lines plus a new one give a
                // title of 3 followed by the new-events string.
                int eventsSize = events.size();
                // Lines appear in the set's iteration order, which for a HashSet is not the order
                // they arrived in.
                Object[] objEvents = events.toArray();

                for (Object str : objEvents) {
                    inboxStyle.addLine((String) str);
                }
                inboxStyle.setSummaryText(AppStatsUtil.ellipsize(appName) + ": " + eventtext);
                ncBuilder.setStyle(inboxStyle);

                ncBuilder.setContentTitle(eventsSize + " " + context.getString(R.string.new_events));
                ncBuilder.setContentText(AppStatsUtil.ellipsize(appName) + ": " + eventtext);
            }

            final int NOTIFY_ME_ID = Constants.NOFT_UPDATE;
            // FLAG_UPDATE_CURRENT with the fixed request code reuses any existing PendingIntent
            // and replaces its extras. In the inbox case, the extras copied on the first
            // notification are therefore replaced by none.
            PendingIntent contentIntent = PendingIntent.getActivity(context, NOTIFY_ME_ID, activityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            ncBuilder.setContentIntent(contentIntent);

            notificationManager.notify(NOTIFY_ME_ID, ncBuilder.build());

            // Saved after notify so that the next broadcast sees this line among the stored
            // events.
            prefs.storeNotification(events);
        }
    }
}
