package dorrarix.appstats.activities;

/**
 * Adds nothing to CoreActivity. Widget click intents name this class.
 */
public class AppStatsActivity extends CoreActivity {

}
