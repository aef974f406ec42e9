package dorrarix.appstats.activities;

/**
 * Adds nothing to MainActivity. Widget click intents name this class.
 */
public class AppStatsActivity extends MainActivity {

}
