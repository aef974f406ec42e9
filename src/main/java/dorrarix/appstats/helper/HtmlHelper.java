/*
 * Turns the HTML of an app's store page, or of a page listing apps, into model objects and keeps
 * the stored copy of a tracked app in step with it. The constructor parses the response once with
 * HtmlCleaner into mRootNode, and every extractor runs XPath queries against that shared tree.
 * createApplication gathers the extractors' results into a fresh App snapshot. updateAppDetails
 * compares that snapshot with the stored App and the latest price, version and rating rows, writes
 * the differences through DatabaseHelper, records Events and notifies the ScraperEventListener.
 * The list methods turn card elements into FeaturedApp entries instead.
 */
package dorrarix.appstats.helper;

import android.util.Log;

import dorrarix.appstats.constants.Constants;
import dorrarix.appstats.model.App;
import dorrarix.appstats.model.AppPrice;
import dorrarix.appstats.model.AppVersion;
import dorrarix.appstats.model.Event;
import dorrarix.appstats.model.EventCategory;
import dorrarix.appstats.model.EventType;
import dorrarix.appstats.model.FeaturedApp;
import dorrarix.appstats.model.Rating;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.htmlcleaner.CleanerProperties;
import org.htmlcleaner.HtmlCleaner;
import org.htmlcleaner.TagNode;
import org.htmlcleaner.XPatherException;

public class HtmlHelper {

	/**
	 * Used only in the constructor's debug log.
	 */
	private String url;
	/**
	 * HTTP status of the fetched page; updateAppDetails stops early on 404 and 403.
	 */
	protected int mStatusCode;
	protected HtmlCleaner mHtmlCleaner;
	protected TagNode mRootNode;
	private static final String mTag = "HtmlHelper";
	/**
	 * Handed to String.replaceAll in getPrice, so it is read as a regular expression; whatever it
	 * leaves behind, the next step removes every character other than digits, dots and commas
	 * anyway.
	 */
	private String currencySymbol;
	/**
	 * Decodes HTML entities in extracted text and attributes, through convertHtmlToString.
	 */
	private HtmlEscaper escaper;

	/**
	 * Cleaner options are set before clean() runs, so they apply to the parse. With a null
	 * responseString, mRootNode stays null: the protected extractors then fail on it, and the
	 * public wrappers that catch NullPointerException fall back to their defaults.
	 */
	public HtmlHelper(String url, int statusCode, String responseString,
			String currencySymbol, HtmlEscaper escaper) throws Exception {
		this.url = url;
		this.mStatusCode = statusCode;
		this.currencySymbol = currencySymbol;
		this.escaper = escaper;
		try {
			mHtmlCleaner = new HtmlCleaner();
			CleanerProperties props = mHtmlCleaner.getProperties();
			props.setAllowHtmlInsideAttributes(true);
			props.setAllowMultiWordAttributes(true);
			props.setRecognizeUnicodeChars(true);
			props.setOmitComments(true);
			Log.d(mTag, "App URL : " + this.url);
			if (responseString != null)
				mRootNode = mHtmlCleaner.clean(responseString);
		} catch (Exception ex) {
			throw ex;
		}

	}

	public int getStatusCode() {
		return mStatusCode;
	}

	/**
	 * Builds an App from the parsed page or returns null. The name is required: an empty or
	 * missing name is thrown as a NullPointerException so that it takes the same null-returning
	 * path as any failure in the extractors inside the try, including getCategory's, which throws
	 * when no genre element exists.
	 */
	public App createApplication(String packageName) {
		App app;
		try {
			app = new App();
			app.setPackageName(packageName);
			String appName;
			appName = getAppName(mRootNode);
			if (appName == null || appName.length() == 0)
				throw new NullPointerException("Could not get app name for "
						+ packageName);
			app.setAppName(appName);
			app.setDeveloperName(getDeveloperName(mRootNode));
			app.setDescription(getDescription(mRootNode));
			app.setVersion(getCurrentVersion(mRootNode));
			app.setUpdatedDate(getUpdatedDate(mRootNode));
			app.setSequence(9999);
			app.setIconUrl(getIconUrl(mRootNode));
			app.setTopDeveloper(isTopDeveloper(mRootNode));
			app.setEditorsChoice(isEditorsChoice(mRootNode));
			app.setCategory(getCategory(mRootNode));
			app.setPrice(getPrice(mRootNode));
			app.setInAppPurchase(getInAppPurchaseFlag(mRootNode));
		} catch (Exception e) {
			Log.e(mTag, "Exception Occurred - createApplication - "
					+ packageName, e);
			return null;
		}
		// These two extractors catch their own XPath errors and return "0" or "" when the element
		// is missing, so they are kept out of the try and never cause the null return.
		app.setInstallation(getInstallation(mRootNode));
		app.setChartUrl(getChartUrl(mRootNode));
		return app;
	}

	/**
	 * Refreshes one tracked app from this page, in a fixed order: fetch time, then name, badges,
	 * category, installs, chart, icon, in-app flag, price, version and rating. For most changes
	 * the app row is written first. Where an Event is made, the in-memory currApp field and the
	 * listener call happen only if insertEvent succeeds. Exceptions from DatabaseHelper or the
	 * listener propagate to the caller.
	 */
	public void updateAppDetails(App currApp, DatabaseHelper databaseHelper,
			ScraperEventListener listener) throws Exception {
		String currAppName;
		Event event;

		// Update last fetch Date
		databaseHelper.updateApp(currApp, "last_fetch",
				String.valueOf(DateFormats.getCurrentTimeInGMT().getTime()));

		// last_fetch has already been written by this point, so a missing or forbidden page still
		// counts as fetched.
		if (getStatusCode() == 404) {
			Log.e(mTag, "App not found (404): " + currApp.getPackageName());
			return;
		} else if (getStatusCode() == 403) {
			Log.e(mTag, "App url forbidden (403): " + currApp.getPackageName());
			return;
		}
		// createApplication returns null on any parse failure, and the method then ends after only
		// the fetch time has been stored.
		App newApp = createApplication(currApp.getPackageName());
		Log.d(mTag, "New Playstore - New Application : "
				+ currApp.toJson().toString());
		if (newApp == null) {
			Log.e(mTag, "Unable to parse application: "
					+ currApp.getPackageName());
			return;
		}
		// Check for app name update
		currAppName = newApp.getAppName();
		Log.d(mTag, currApp.getAppName() + " : currAppName : " + currAppName);
		// Only the stored column changes here; currApp keeps its old name for the log lines that
		// follow.
		if (currAppName != null
				&& !currAppName.equals(currApp.getAppName())) {
			databaseHelper.updateApp(currApp, "app_name", currAppName);
		}

		// Check for top developer
		boolean isTopDeveloper = newApp.isTopDeveloper();
		Log.d(mTag, currApp.getAppName() + " : isTopDeveloper : "
				+ isTopDeveloper);
		// A flip in either direction creates a TOP_DEVELOPER event. Losing the badge is a
		// BAD_EVENT and gaining it is a GOOD_EVENT.
		if (currApp.isTopDeveloper() != isTopDeveloper) {
			event = new Event();
			event.setAppID(currApp.getID());
			Date currDate = DateFormats.getCurrentTimeInGMT();
			event.setTimestamp(currDate.getTime());
			event.setEventType(EventType.TOP_DEVELOPER);
			if (!isTopDeveloper) { // NO Longer Top Developer
				event.setEventText("No Top Dev");
				event.setEventCategory(EventCategory.BAD_EVENT);
			} else { // Top Developer
				event.setEventText("Top Dev");
				event.setEventCategory(EventCategory.GOOD_EVENT);
			}
			// The column is written even if the event insert then fails. In that case currApp
			// still holds the old flag and no listener call is made.
			databaseHelper.updateApp(currApp, "top_developer",
					String.valueOf(isTopDeveloper));
			if (databaseHelper.insertEvent(event)) {
				currApp.setTopDeveloper(isTopDeveloper);
				listener.notifyTopDeveloperUpdate(currApp, event);
			}
		}

		// Check for editors choice
		boolean isEditorsChoice = newApp.isEditorsChoice();
		Log.d(mTag, currApp.getAppName() + " : isEditorsChoice : "
				+ isEditorsChoice);
		if (currApp.isEditorsChoice() != isEditorsChoice) {
			event = new Event();
			event.setAppID(currApp.getID());
			Date currDate = DateFormats.getCurrentTimeInGMT();
			event.setTimestamp(currDate.getTime());
			event.setEventType(EventType.EDITORS_CHOICE);
			if (!isEditorsChoice) { // NO Longer Editor's Choice
				event.setEventText("LEC");
				event.setEventCategory(EventCategory.BAD_EVENT);
			} else { // Editor's Choice
				event.setEventText("GEC");
				event.setEventCategory(EventCategory.GOOD_EVENT);
			}
			databaseHelper.updateApp(currApp, "editors_choice",
					String.valueOf(isEditorsChoice));
			if (databaseHelper.insertEvent(event)) {
				currApp.setEditorsChoice(isEditorsChoice);
				listener.notifyEditorsChoiceUpdate(currApp, event);
			}
		}

		// Check for category update
		String category = newApp.getCategory();
		Log.d(mTag, currApp.getAppName() + " : category : " + category);
		if (category != null && category.length() != 0) {
			// A blank new category is ignored, so a page that lost its genre never clears the
			// stored one. Any difference, or an empty stored value, triggers the write, and the
			// value is stored trimmed.
			if (currApp.getCategory() == null
					|| currApp.getCategory().length() == 0
					|| !currApp.getCategory().equals(category)) {
				currApp.setCategory(category.trim());
				databaseHelper.updateApp(currApp, "category", category.trim());
			}
		}

		// Check for installation update
		String installation = newApp.getInstallation();
		Log.d(mTag, currApp.getAppName() + " : installation : " + installation);
		// "0" is both the stored default and what getInstallation returns when the element is
		// missing. A stored "0" is overwritten silently, with no event, and currApp itself is not
		// updated on that path.
		if (currApp.getInstallation().equals("0")) {
			databaseHelper.updateApp(currApp, "installation", installation);
		} else if (!currApp.getInstallation().equals(installation)) {
			event = new Event();
			event.setAppID(currApp.getID());
			Date currDate = DateFormats.getCurrentTimeInGMT();
			event.setTimestamp(currDate.getTime());
			event.setEventType(EventType.INSTALLATIONS);
			event.setEventCategory(EventCategory.GOOD_EVENT);
			event.setEventText(NumberFormats.abbrRange(installation, 0));
			databaseHelper.updateApp(currApp, "installation", installation);
			if (databaseHelper.insertEvent(event)) {
				currApp.setInstallation(installation);
				listener.notifyInstallationUpdate(currApp, event);
			}
		}

		// Check for chart by url update
		String chartUrl = newApp.getChartUrl();
		Log.d(mTag, currApp.getAppName() + " : chartUrl : " + chartUrl);
		// getChartUrl yields "" when the page has no chart, which passes this null check, so ""
		// then replaces a previously stored URL.
		if (chartUrl != null) {
			if (!chartUrl.equals(currApp.getChartUrl())) {
				Log.d(mTag, currApp.getAppName() + " : chartUrl updated");
				currApp.setChartUrl(chartUrl);
				databaseHelper.updateApp(currApp, "chart_url", chartUrl);
			}
		}

		// Check for app icon url
		String iconUrl = newApp.getIconUrl();
		Log.d(mTag, currApp.getAppName() + " : iconUrl : " + iconUrl);
		// Unlike the chart, an empty or null icon URL leaves the stored one untouched.
		if (iconUrl != null && iconUrl.length() != 0) {
			if (currApp.getIconUrl() == null
					|| !currApp.getIconUrl().equals(iconUrl)) {
				currApp.setIconUrl(iconUrl);
				databaseHelper.updateApp(currApp, "icon_url", iconUrl);
			}
		}

		// Check for in-app purchase changes
		if (currApp.getInAppPurchase() != newApp.getInAppPurchase()) {
			currApp.setInAppPurchase(newApp.getInAppPurchase());
			databaseHelper.updateApp(currApp, "in_app_purchase",
					String.valueOf(newApp.getInAppPurchase()));
		}

		// Check for app price updates
		AppPrice currAppPrice = databaseHelper
				.getLatestAppPrice(currApp.getID());
		// -1 means no price could be read, both from getPrice and, here, when the database has no
		// price row yet.
		float newPrice = newApp.getPrice();
		float currPrice = currAppPrice == null ? -1 : currAppPrice.getPrice();
		Log.d(mTag, currApp.getAppName() + " : new price : " + newPrice);
		Log.d(mTag, currApp.getAppName() + " : curr price : " + currPrice);
		// First known price: a price row and the column are stored, with no listener call. For
		// example, no stored row and 0.99 parsed stores 0.99 silently.
		if (newPrice != -1 && currPrice == -1) {
			AppPrice newAppPrice = createAppPrice(currApp.getID(), newPrice);
			databaseHelper.insertAppPrice(newAppPrice);
			currApp.setPrice(newPrice);
			databaseHelper.updateApp(currApp, "price", String.valueOf(newPrice));
		} else if (newPrice != -1 && currPrice != newPrice) {
			AppPrice newAppPrice = createAppPrice(currApp.getID(), newPrice);
			databaseHelper.insertAppPrice(newAppPrice);
			currApp.setPrice(newPrice);
			databaseHelper.updateApp(currApp, "price", String.valueOf(newPrice));
			currApp.setPrice(newPrice);
			listener.notifyPriceUpdate(currApp, currAppPrice, newAppPrice);
		}

		// Check for updated/new app details
		String newVersion, newUpdatedDate, currVersion, currUpdatedDate;
		// Stored updated dates are epoch millis; they are formatted into the same "MMMM dd, yyyy"
		// text as the page date, so the two can be compared as strings.
		AppVersion currAppVersion = databaseHelper.getLatestAppVersion(currApp
				.getID());
		currVersion = currAppVersion == null ? null : currAppVersion
				.getVersion();
		currUpdatedDate = currAppVersion == null ? null
				: getVersionUpdatedDate(currAppVersion.getUpdatedDate());
		Log.d(mTag, currApp.getAppName() + " : currentVersion : " + currVersion);
		Log.d(mTag, currApp.getAppName() + " : updatedDate : " + currUpdatedDate);

		newVersion = newApp.getVersion();
		// The page text is parsed to millis and formatted back, which normalises it to the same
		// pattern as the stored date. A parse failure leaves newUpdatedDate null, and the whole
		// version step is skipped.
		try {
			long newUpdatedDateInMillis = getVersionUpdatedDate(newApp
					.getUpdatedDate());
			newUpdatedDate = getVersionUpdatedDate(newUpdatedDateInMillis);
		} catch (Exception e) {
			Log.e(mTag, "Could not parse updated date for "
					+ currApp.getPackageName(), e);
			newUpdatedDate = null;
		}
		
		Log.d(mTag, currApp.getAppName() + " : newVersion : " + newVersion);
		Log.d(mTag, currApp.getAppName() + " : newUpdatedDate : "
				+ newUpdatedDate);
		// The decision below rests on the date. A new version string with an unchanged date writes
		// nothing, and a changed date writes even if the version text is the same.
		if (newUpdatedDate == null
				|| ((newVersion == null || newVersion.length() == 0)
				&& newUpdatedDate.length() == 0)) {
			// Do nothing - Update date is not there
		} else {
			// First version seen for this app: a version row is inserted and the app row updated,
			// without any listener call. Here the version is stored as parsed, even if it is null
			// or empty.
			if ((currVersion == null || currVersion.length() == 0)
					&& (currUpdatedDate == null || currUpdatedDate.length() == 0)) {
				// Insert to DB
				AppVersion newAppVersion = new AppVersion();
				newAppVersion.setAppID(currApp.getID());
				newAppVersion.setVersion(newVersion);
				newAppVersion
						.setUpdatedDate(getVersionUpdatedDate(newUpdatedDate));
				Date currDate = DateFormats.getCurrentTimeInGMT();
				newAppVersion.setTimestamp(currDate.getTime());
				databaseHelper.insertAppVersion(newAppVersion);

				// Update latest version and updated date
				String[] colNames = { "version", "updated_date" };
				String[] colValues = { newVersion, newUpdatedDate };
				databaseHelper.updateApp(currApp, colNames, colValues);
			} else if (!currUpdatedDate.equals(newUpdatedDate)) {
				// Update to version table
				AppVersion newAppVersion = new AppVersion();
				newAppVersion.setAppID(currApp.getID());
				newAppVersion
						.setVersion((newVersion == null || newVersion.length() == 0) ? "Varies"
								: newVersion);
				newAppVersion
						.setUpdatedDate(getVersionUpdatedDate(newUpdatedDate));
				Date currDate = DateFormats.getCurrentTimeInGMT();
				newAppVersion.setTimestamp(currDate.getTime());
				databaseHelper.insertAppVersion(newAppVersion);

				// Update app table
				String[] colNames = { "version", "updated_date" };
				String[] colValues = { newAppVersion.getVersion(),
						newUpdatedDate };
				databaseHelper.updateApp(currApp, colNames, colValues);

				listener.notifyAppUpdate(currApp, currAppVersion,
						newAppVersion);
			}

		}

		// Get rating for the app
		Rating currentRating = getRating(currApp);
		// The baseline is whatever DatabaseHelper holds for the date one day before now, in the
		// device's local calendar.
		Calendar todayCal = Calendar.getInstance();
		todayCal.add(Calendar.DATE, -1);
		Rating oldrating = databaseHelper.getRatingByDate(currApp.getID(),
				todayCal.getTime());
		// With no stored rating for that day, nothing is compared and only today's rating is
		// saved.
		if (oldrating != null && currentRating != null) {
			double ratingDifference = currentRating.getAverageRating()
					- oldrating.getAverageRating();
			Log.d(mTag, "App Name : " + currApp.getAppName() + " "
					+ String.format("%+f", ratingDifference));
			// event for good rating changes
			if (ratingDifference >= 0.1 && ratingDifference >= 0) {
				event = new Event();
				event.setAppID(currApp.getID());
				Date currDate = DateFormats.getCurrentTimeInGMT();
				event.setTimestamp(currDate.getTime());
				event.setEventType(EventType.RATING_CHANGED);
				event.setEventCategory(EventCategory.GOOD_EVENT);
				event.setEventText(String.format("%+f", ratingDifference));
				if (databaseHelper.insertEvent(event)) {
					listener.notifyRatingUpdate(currApp, event);
				}
			} else if (ratingDifference <= -0.1 && ratingDifference <= 0) {
				event = new Event();
				event.setAppID(currApp.getID());
				Date currDate = DateFormats.getCurrentTimeInGMT();
				event.setTimestamp(currDate.getTime());
				event.setEventType(EventType.RATING_CHANGED);
				event.setEventCategory(EventCategory.BAD_EVENT);
				event.setEventText(String.format("%+f", ratingDifference));
				if (databaseHelper.insertEvent(event)) {
					listener.notifyRatingUpdate(currApp, event);
				}
			}

		}
		// The current rating is stored on every pass where it parsed, whether or not an event fired.
		if (currentRating != null)
			databaseHelper.insertRating(currentRating);
	}

	/**
	 * The timestamp is the current GMT time, matching the other rows written by updateAppDetails.
	 */
	private AppPrice createAppPrice(int appID, float newPrice) {
		AppPrice appPrice = new AppPrice();
		appPrice.setAppID(appID);
		appPrice.setPrice(newPrice);
		Date currDate = DateFormats.getCurrentTimeInGMT();
		appPrice.setTimestamp(currDate.getTime());
		return appPrice;
	}

	/**
	 * Returns the price read from the first meta itemprop=price content, or -1 when the element is
	 * missing, the content is "Free" in any letter case, or the cleaned text does not parse. A
	 * missing content attribute surfaces as a NullPointerException.
	 */
	protected float getPrice(TagNode rootNode) throws XPatherException,
			NullPointerException {
		float price = -1;
		String xPathExpName = "//meta[@itemprop='price']";
		Object[] appPrice = rootNode.evaluateXPath(xPathExpName);
		if (appPrice != null && appPrice.length != 0) {
			TagNode appPriceNode = (TagNode) appPrice[0];
			String strCurrencyPrice = appPriceNode.getAttributeByName("content");
			Log.d(mTag, "strCurrencyPrice : " + strCurrencyPrice);
			// Free apps stay at -1 rather than 0, so updateAppDetails never records a price for
			// them.
			if (!strCurrencyPrice.equalsIgnoreCase("Free")) {
				// Strips the currency and then every character except digits, dots and commas. For
				// example, "US$ 1,299.00" becomes "1,299.00".
				String strPrice = strCurrencyPrice.replaceAll(currencySymbol, "")
						.replaceAll("[^0-9.,]", "").trim();
				// A leading dot is dropped, so text such as ".99" parses as 99.
				if (strPrice.startsWith(".")) {
					strPrice = strPrice.replaceFirst(".", "");
				}
				// A separator before another, or a last one before exactly three digits, groups
				// thousands; the one left is the decimal point: "1.299,99" and "1,299.99" give 1299.99.
				if (strPrice.contains(",") || strPrice.indexOf('.') != strPrice.lastIndexOf('.')) {
					// With a single comma and nothing else, the comma is a thousands mark only
					// before exactly three final digits: "1,299" gives 1299, while "12,50" gives
					// 12.50. Text with a single dot skips this step and is parsed as it stands.
					strPrice = strPrice.replaceAll("[.,](?=.*[.,])|[.,](?=\\d{3}$)", "").replace(',', '.');
				}
				try {
					// A parse failure is only logged and leaves price at -1.
					price = Float.parseFloat(strPrice);
				} catch (Exception e) {
					Log.e(mTag, "Exception Occured - getPrice");
					e.printStackTrace();
				}
			}
		}
		Log.d(mTag, "price : " + price);
		return price;
	}

	/**
	 * Returns -1 instead of throwing when the root is null or the XPath fails.
	 */
	public float getPrice() {
		try {
			return getPrice(mRootNode);
		} catch (NullPointerException ne) {
			Log.e(mTag, "Exception Occured1 - getPrice");
			ne.printStackTrace();
		} catch (XPatherException e) {
			Log.e(mTag, "Exception Occured2 - getPrice");
			e.printStackTrace();
		}
		return -1;
	}

	/**
	 * True as soon as any div with class inapp-msg exists; its text is not read.
	 */
	protected boolean getInAppPurchaseFlag(TagNode rootNode)
			throws XPatherException, NullPointerException {
		boolean inAppPurchase = false;
		String xPathExpName = "//div[@class='inapp-msg']";
		Object[] inAppObj = rootNode.evaluateXPath(xPathExpName);
		if (inAppObj != null && inAppObj.length != 0)
			inAppPurchase = true;
		Log.d(mTag, "inAppPurchase : " + inAppPurchase);
		return inAppPurchase;
	}

	/**
	 * Returns "" when the chart image is missing or the XPath fails. Otherwise it returns the
	 * entity-decoded src of the first match.
	 */
	protected String getChartUrl(TagNode rootNode) {
		String chartUrl = "";
		Object[] appChartUrl = null;
		try {
			String xPathExpName = "//div[@class='normalized-daily-installs-chart']/img";
			appChartUrl = rootNode.evaluateXPath(xPathExpName);
		} catch (XPatherException e) {
			Log.e(mTag, "Exception Occured - getChartUrl");
			e.printStackTrace();
		}
		if (appChartUrl == null || appChartUrl.length == 0) {
			return chartUrl;
		}
		TagNode appChartUrlNode = (TagNode) appChartUrl[0];
		chartUrl = convertHtmlToString(
				appChartUrlNode.getAttributeByName("src")).toString();
		return chartUrl;
	}

	/**
	 * The toString() calls made on this result elsewhere do not change its value, since it is
	 * already a String.
	 */
	private String convertHtmlToString(String html) {
		return escaper.convertHtmlToString(html);
	}

	public String getChartUrl() {
		return getChartUrl(mRootNode);
	}

	/**
	 * Returns "0" when the downloads element is missing or the query fails. Otherwise it returns
	 * the first match's text, cleaned.
	 */
	protected String getInstallation(TagNode rootNode) {
		String installation = "0";
		String xPathExpName = "//div[@itemprop='numDownloads']";
		Object[] appInstallation = null;
		try {
			appInstallation = rootNode.evaluateXPath(xPathExpName);
		} catch (XPatherException e) {
			Log.e(mTag, "Exception Occured - getInstallation");
			e.printStackTrace();
		}
		if (appInstallation == null || appInstallation.length == 0) {
			return installation;
		}
		TagNode appInstallationNode = (TagNode) appInstallation[0];
		// Commas and the phrase "last 30 days" are removed before decoding and trimming. For
		// example, "1,000 - 5,000" becomes "1000 - 5000".
		installation = convertHtmlToString(
				appInstallationNode.getText().toString().replace(",", "")
						.replace("last 30 days", "")).toString().trim();
		return installation;
	}

	public String getInstallation() {
		return getInstallation(mRootNode);
	}

	/**
	 * Unlike most extractors, a missing genre element is thrown as a NullPointerException rather
	 * than returned as null, and createApplication turns that into a failed parse.
	 */
	protected String getCategory(TagNode rootNode) throws XPatherException,
			NullPointerException {
		String xPathExpName = "//a[@class='document-subtitle category']/span[@itemprop='genre']";
		Object[] appCategory = rootNode.evaluateXPath(xPathExpName);
		if (appCategory == null || appCategory.length == 0) {
			throw new NullPointerException();
		}
		TagNode appCategoryNode = (TagNode) appCategory[0];
		String category = appCategoryNode.getText().toString().trim();
		return convertHtmlToString(category).toString();
	}

	public String getCategory() {
		try {
			return getCategory(mRootNode);
		} catch (NullPointerException ne) {
			Log.e(mTag, "Exception Occured1 - getCategory");
			ne.printStackTrace();
		} catch (XPatherException e) {
			Log.e(mTag, "Exception Occured2 - getCategory");
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * True when the editors-choice badge meta element exists; its content is not read.
	 */
	protected boolean isEditorsChoice(TagNode rootNode) throws XPatherException {
		String xPathExpName = "//meta[@itemprop='editorsChoiceBadgeUrl']";
		Object[] appEditorsChoice = rootNode.evaluateXPath(xPathExpName);
		return !(appEditorsChoice == null || appEditorsChoice.length == 0);
	}

	public boolean isEditorsChoice() throws XPatherException {
		return isEditorsChoice(mRootNode);
	}

	protected boolean isTopDeveloper(TagNode rootNode) throws XPatherException {
		String xPathExpName = "//meta[@itemprop='topDeveloperBadgeUrl']";
		Object[] appTopDeveloper = rootNode.evaluateXPath(xPathExpName);
		return !(appTopDeveloper == null || appTopDeveloper.length == 0);
	}

	public boolean isTopDeveloper() throws XPatherException {
		return isTopDeveloper(mRootNode);
	}

	/**
	 * Every exception is caught here, so callers get either a URL or null and never an exception.
	 */
	protected String getIconUrl(TagNode rootNode) {
		String iconUrl = null;
		try {
			String xPathExpName = "//div[@class='cover-container']/img[@class='cover-image']";
			Object[] appIconUrl = rootNode.evaluateXPath(xPathExpName);
			if (appIconUrl != null && appIconUrl.length != 0) {
				TagNode appIconUrlNode = (TagNode) appIconUrl[0];
				iconUrl = convertHtmlToString(
						appIconUrlNode.getAttributeByName("src")).toString();
				// Protocol-relative URLs get an explicit scheme
				if (iconUrl.startsWith("//"))
					iconUrl = "http:" + iconUrl;
				Log.d(mTag, "IconUrl : " + iconUrl);
			}

		} catch (Exception e) {
			Log.e(mTag, "Exception Occured - getIconUrl");
			e.printStackTrace();
		}
		return iconUrl;
	}

	public String getIconUrl() throws XPatherException, NullPointerException {
		return getIconUrl(mRootNode);
	}

	/**
	 * When no version element exists, null is passed to VersionUtils.abbrVersionName, and its
	 * result is returned as is.
	 */
	protected String getCurrentVersion(TagNode rootNode)
			throws XPatherException, NullPointerException {
		String currentVersion = null;
		String xPathExpName = "//div[@itemprop='softwareVersion']";
		Object[] appCurrentVersion = rootNode.evaluateXPath(xPathExpName);
		if (appCurrentVersion == null || appCurrentVersion.length == 0) {
			Log.i(mTag, "Could not get app version, Using varies as version");
		} else {
			TagNode appCurrentVersionNode = (TagNode) appCurrentVersion[0];
			currentVersion = appCurrentVersionNode.getText().toString().trim();
		}

		return VersionUtils.abbrVersionName(currentVersion);
	}

	/**
	 * "ERROR" is the fallback on a null root or an XPath failure, so callers comparing versions
	 * receive it as an ordinary string.
	 */
	public String getCurrentVersion() {
		try {
			return getCurrentVersion(mRootNode);
		} catch (NullPointerException ne) {
			Log.e(mTag, "Exception Occured1 - getCurrentVersion");
			ne.printStackTrace();
		} catch (XPatherException e) {
			Log.e(mTag, "Exception Occured2 - getCurrentVersion");
			e.printStackTrace();
		}
		return "ERROR";
	}

	/**
	 * The text is returned untrimmed, and null when the element is missing.
	 * getVersionUpdatedDate(String) later turns it into millis.
	 */
	protected String getUpdatedDate(TagNode rootNode) throws XPatherException,
			NullPointerException {
		String updatedDate = null;
		String xPathExpName = "//div[@itemprop='datePublished']";
		Object[] appUpdatedDate = rootNode.evaluateXPath(xPathExpName);
		if (appUpdatedDate == null || appUpdatedDate.length == 0) {
			Log.e(mTag, "Could not get app updated date");
		} else {
			TagNode appUpdatedDateNode = (TagNode) appUpdatedDate[0];
			// Whitespace around the date is kept here; getVersionUpdatedDate(String) has to cope
			// with it.
			updatedDate = appUpdatedDateNode.getText().toString();
		}

		return updatedDate;
	}

	public String getUpdatedDate() {
		try {
			return getUpdatedDate(mRootNode);
		} catch (NullPointerException ne) {
			Log.e(mTag, "Exception Occured1 - getUpdatedDate");
			ne.printStackTrace();
		} catch (XPatherException e) {
			Log.e(mTag, "Exception Occured2 - getUpdatedDate");
			e.printStackTrace();
		}
		return "ERROR";
	}

	/**
	 * Any failure, including a bar count that will not parse or a missing histogram bar, turns the
	 * whole result into null. updateAppDetails then skips both rating events and the rating
	 * insert.
	 */
	public Rating getRating(App app) {
		Rating rating = new Rating();
		try {
			Date currGMTTime = DateFormats.getCurrentTimeInGMT();
			rating.setAppID(app.getID());
			rating.setTimestamp(currGMTTime.getTime());
			// A missing review count yields 0 here, not an exception.
			rating.setAverageVotes(getAverageVotes(mRootNode));
			// Needs all five bar numbers whenever the histogram container exists; a missing
			// container gives five zeros instead.
			rating.setStarVotes(getStarVotes(mRootNode));
			rating.setAverageRating(Rating.calculateAverageRating(rating));
		} catch (Exception e) {
			Log.e(mTag, "Exception Occured - getrating");
			e.printStackTrace();
			rating = null;
		}
		return rating;
	}

	/**
	 * Returns the raw title text decoded, or null when the title element is missing.
	 */
	protected String getAppName(TagNode rootNode) throws XPatherException,
			NullPointerException {
		String appName = null;
		String xPathExpName = "//h1[@class='document-title']/div";
		Object[] appNameObj = rootNode.evaluateXPath(xPathExpName);
		if (appNameObj == null || appNameObj.length == 0) {
			Log.e(mTag, "Could not get app name");
		} else {
			TagNode appNameNode = (TagNode) appNameObj[0];
			appName = appNameNode.getText().toString();
			// Each percent sign is doubled, so "100% Free" becomes "100%% Free".
			appName = convertHtmlToString(appName).replace("%", "%%")
					.toString();
			Log.d(mTag, "App Name : " + appName);
		}
		return appName;
	}

	/**
	 * The text is trimmed both before and after decoding, because entities can decode to leading
	 * or trailing whitespace. Percent signs are doubled as in getAppName.
	 */
	protected String getDeveloperName(TagNode rootNode)
			throws XPatherException, NullPointerException {
		String developerName = null;
		String xPathExpName = "//a[@class='document-subtitle primary']/span[@itemprop='name']";
		Object[] appDeveloperName = rootNode.evaluateXPath(xPathExpName);
		if (appDeveloperName == null || appDeveloperName.length == 0) {
			Log.e(mTag, "Could not get developer name");
		} else {
			TagNode appDeveloperNameNode = (TagNode) appDeveloperName[0];
			developerName = appDeveloperNameNode.getText().toString().trim();
			developerName = convertHtmlToString(developerName)
					.replace("%", "%%").toString().trim();
		}
		return developerName;
	}

	/**
	 * Looks only at the first node of each level, recursing into its child tags. Where hasChildren
	 * is true, it prepends the tag name; only a node whose hasChildren is false contributes its
	 * text.
	 */
	protected String getDecriptionWithTags(TagNode... arrayTagsNode) {

		String s = "";
		// Only the first node is taken into account
		if (0 < arrayTagsNode.length) {

			TagNode tn = arrayTagsNode[0];
			Log.d("StackParser", "Tag Name : " + tn.getName() + "\n");
			Log.d("StackParser", "Tag Value : " + tn.getText() + "\n");
			// A node whose only children are text still reports children, so it contributes its
			// name, and the recursion over an empty child-tag array adds "".
			if (tn.hasChildren()) {
				s = tn.getName() + getDecriptionWithTags(tn.getChildTags());
			} else {
				s = tn.getText().toString();
			}

		}
		return s;
	}

	/**
	 * Takes the whole text of the first description block and decodes it; any markup inside is
	 * flattened away. Returns null when the block is missing.
	 */
	protected String getDescription(TagNode rootNode) throws XPatherException,
			NullPointerException {

		String appDescription = null;

		String xPathExpName = "//div[@class='details-section description simple contains-text-link apps-secondary-color']";
		Object[] appDescriptionObj = rootNode.evaluateXPath(xPathExpName);
		if (appDescriptionObj == null || appDescriptionObj.length == 0) {
			Log.e(mTag, "Error getting app description");
		} else {
			TagNode appDescriptionNode = (TagNode) appDescriptionObj[0];
			appDescription = appDescriptionNode.getText().toString();
			appDescription = convertHtmlToString(appDescription).toString();
		}
		return appDescription;
	}

	/**
	 * Reads the displayed score. A missing score throws, and text that is not a number fails in
	 * Double.parseDouble.
	 */
	protected double getAverageRating(TagNode rootNode)
			throws XPatherException, NullPointerException {
		String xPathExpName = "//div[@class='score-container']/div[@class='score']";
		Object[] averageRatingObj = rootNode.evaluateXPath(xPathExpName);
		if (averageRatingObj == null || averageRatingObj.length == 0) {
			throw new NullPointerException();
		}
		TagNode averageRatingNode = (TagNode) averageRatingObj[0];
		double averageRating = Double.parseDouble(averageRatingNode.getText()
				.toString().trim());
		return averageRating;
	}

	/**
	 * Returns the review total with thousands commas removed, so "12,345" gives 12345. Returns 0
	 * when the element is missing.
	 */
	protected int getAverageVotes(TagNode rootNode) throws XPatherException,
			NullPointerException {
		String xPathExpName = "//div[@class='reviews-stats']/span[@class='reviews-num']";
		Object[] averageVotesObj = rootNode.evaluateXPath(xPathExpName);
		int averageVotes = 0;
		if (averageVotesObj != null && averageVotesObj.length != 0) {
			TagNode averageVotesNode = (TagNode) averageVotesObj[0];
			averageVotes = Integer.parseInt(averageVotesNode.getText()
					.toString().trim().replace(",", ""));
		}
		return averageVotes;
	}

	/**
	 * Index 0 holds one-star votes and index 4 five-star votes, in the order the bar classes are
	 * queried.
	 */
	protected int[] getStarVotes(TagNode rootNode) throws XPatherException,
			NullPointerException {
		String xPathExpName = "//div[@class='rating-histogram']";
		Object[] starVotesObj = rootNode.evaluateXPath(xPathExpName);
		int[] starVotes = null;
		// A missing histogram gives five zero counts rather than a failure.
		if (starVotesObj == null || starVotesObj.length == 0) {
			starVotes = new int[5];
		} else {
			TagNode starVotesNode = (TagNode) starVotesObj[0];
			starVotes = new int[5];
			// These paths are evaluated relative to the histogram node found above.
			String xPathExp = "/div[@class='rating-bar-container one']/span[@class='bar-number']";
			starVotes[0] = getIndividualStarVotes(starVotesNode, xPathExp);
			xPathExp = "/div[@class='rating-bar-container two']/span[@class='bar-number']";
			starVotes[1] = getIndividualStarVotes(starVotesNode, xPathExp);
			xPathExp = "/div[@class='rating-bar-container three']/span[@class='bar-number']";
			starVotes[2] = getIndividualStarVotes(starVotesNode, xPathExp);
			xPathExp = "/div[@class='rating-bar-container four']/span[@class='bar-number']";
			starVotes[3] = getIndividualStarVotes(starVotesNode, xPathExp);
			xPathExp = "/div[@class='rating-bar-container five']/span[@class='bar-number']";
			starVotes[4] = getIndividualStarVotes(starVotesNode, xPathExp);
		}
		return starVotes;
	}

	/**
	 * Returns one bar's count with commas removed. A missing bar is thrown as a
	 * NullPointerException, which makes getRating return null.
	 */
	protected int getIndividualStarVotes(TagNode starTagNode, String xPathExp)
			throws XPatherException, NullPointerException {
		Object[] votesObj = starTagNode.evaluateXPath(xPathExp);
		if (votesObj == null || votesObj.length == 0) {
			throw new NullPointerException();
		}
		TagNode votesNode = (TagNode) votesObj[0];
		int startVote = Integer.parseInt(votesNode.getText().toString().trim()
				.replace(",", ""));
		Log.d(mTag, "startVote : " + startVote);
		return startVote;
	}

	/**
	 * Returns an empty list, never null, when no result cards match. This differs from featuredApp
	 * and getAppList, which return null in that case.
	 */
	protected List<FeaturedApp> searchApp(TagNode rootNode)
			throws XPatherException {
		Log.d(mTag, "Search App start");

		String xPathExpName = "//div[@class='id-card-list card-list two-cards']/div[@data-short-classes='card no-rationale square-cover apps tiny']";
		Object[] appListObj = rootNode.evaluateXPath(xPathExpName);
		// Each card goes through getSearchAppName, which returns an entry or throws, so one card
		// without a title link aborts the whole list with a NullPointerException.
		List<FeaturedApp> listAppNames = new ArrayList<FeaturedApp>();
		if (appListObj != null && appListObj.length != 0) {
			Log.d(mTag, "searchApp : List Size : " + appListObj.length);

			for (Object obj : appListObj) {

				FeaturedApp searchApp = getSearchAppName((TagNode) obj);
				if (searchApp != null) {
					listAppNames.add(searchApp);
				}
			}
			Log.d(mTag, "Search App end - listAppNames");
		} else {
			Log.d(mTag, "Search App TagNode - null");
		}
		return listAppNames;
	}

	public List<FeaturedApp> searchApp() throws XPatherException,
			NullPointerException {
		return searchApp(mRootNode);
	}

	/**
	 * Builds one search result from its title link: the name comes from the title attribute and
	 * the package from the href.
	 */
	protected FeaturedApp getSearchAppName(TagNode appDetailsNode)
			throws XPatherException, NullPointerException {
		String xPathExpName = "//div[@class='details']//a[@class='title']";
		Object[] appNameObj = appDetailsNode.evaluateXPath(xPathExpName);
		if (appNameObj == null || appNameObj.length == 0) {
			throw new NullPointerException();
		} else {
			TagNode appNode = (TagNode) appNameObj[0];
			String appName = appNode.getAttributeByName("title");
			// The package is everything after the first '='. For example,
			// "/store/apps/details?id=com.example.app" gives "com.example.app"; with no '=' the
			// start is -1 + 1 = 0 and the whole href is used.
			int start = appNode.getAttributeByName("href").indexOf("=") + 1;
			String packageName = appNode.getAttributeByName("href")
					.substring(start).trim();
			appName = convertHtmlToString(appName).toString()
					.replace("%", "%%").trim();

			// The icon is the src of the first cover image the query finds; with none, this throws
			// and the card fails.
			String iconUrl = getSearchAppIconUrl(appDetailsNode);

			FeaturedApp searchApp = new FeaturedApp(packageName, appName,
					iconUrl);
			return searchApp;
		}
	}

	protected String getSearchAppIconUrl(TagNode rootNode)
			throws XPatherException, NullPointerException {
		String xPathExpName = "//img[@class='cover-image']";
		Object[] appIconUrl = rootNode.evaluateXPath(xPathExpName);
		if (appIconUrl == null || appIconUrl.length == 0) {
			throw new NullPointerException();
		} else {
			TagNode appIconUrlNode = (TagNode) appIconUrl[0];
			return appIconUrlNode.getAttributeByName("src");
		}
	}

	/**
	 * Returns null, not an empty list, when no cards of this layout are found, so callers must
	 * check for null.
	 */
	protected List<FeaturedApp> featuredApp(TagNode rootNode)
			throws XPatherException {
		Log.d(mTag, "Featured App start");

		String xPathExpName = "//div[@class='id-card-list card-list two-cards']/div[@class='card no-rationale square-cover apps small']";
		Object[] appListObj = rootNode.evaluateXPath(xPathExpName);
		List<FeaturedApp> listAppNames = null;
		if (appListObj != null && appListObj.length != 0) {
			Log.d(mTag, "featured : List Size : " + appListObj.length);
			listAppNames = new ArrayList<FeaturedApp>();
			for (Object obj : appListObj) {

				FeaturedApp featuredApp = getFeaturedApp((TagNode) obj);
				if (featuredApp != null) {
					listAppNames.add(featuredApp);
				}
			}
			Log.d(mTag, "featured App end - listAppNames");
		} else {
			Log.d(mTag, "featured App end - null");
		}
		return listAppNames;
	}

	public List<FeaturedApp> featuredApp() throws XPatherException,
			NullPointerException {
		return featuredApp(mRootNode);
	}

	/**
	 * Same extraction as getSearchAppName, except that the name is the link text rather than its
	 * title attribute and is not trimmed.
	 */
	protected FeaturedApp getFeaturedApp(TagNode appDetailsNode)
			throws XPatherException, NullPointerException {
		String xPathExpName = "//div[@class='details']/a[@class='title']";
		Object[] appNameObj = appDetailsNode.evaluateXPath(xPathExpName);
		if (appNameObj == null || appNameObj.length == 0) {
			throw new NullPointerException();
		} else {
			TagNode appNode = (TagNode) appNameObj[0];
			String appName = appNode.getText().toString();
			String tmpPkgName = appNode.getAttributeByName("href");
			int start = tmpPkgName.indexOf("=") + 1;
			String packageName = tmpPkgName.substring(start).trim();
			appName = convertHtmlToString(appName).toString().replace("%",
					"%%");

			// Uses the same cover-image query as the search path.
			String iconUrl = getFeaturedAppIconUrl(appDetailsNode);

			FeaturedApp featuredApp = new FeaturedApp(packageName, appName,
					iconUrl);
			return featuredApp;
		}
	}

	/**
	 * Returns the raw src with no entity decoding and no scheme added, unlike getIconUrl.
	 */
	protected String getFeaturedAppIconUrl(TagNode rootNode)
			throws XPatherException, NullPointerException {
		String xPathExpName = "//img[@class='cover-image']";
		Object[] appIconUrl = rootNode.evaluateXPath(xPathExpName);
		if (appIconUrl == null || appIconUrl.length == 0) {
			throw new NullPointerException();
		} else {
			TagNode appIconUrlNode = (TagNode) appIconUrl[0];
			return appIconUrlNode.getAttributeByName("src");
		}
	}
	
	/**
	 * The element text goes to Integer.parseInt without trimming, so the text must be digits only;
	 * anything else raises NumberFormatException.
	 */
	protected int getOrdinalValue(TagNode rootNode) throws XPatherException,
			NullPointerException {
		String xPathExpName = "//div[@class='ordinal-value']";
		Object[] appOrdinal = rootNode.evaluateXPath(xPathExpName);
		if (appOrdinal == null || appOrdinal.length == 0) {
			throw new NullPointerException();
		} else {
			TagNode appOrdinalNode = (TagNode) appOrdinal[0];
			int ordinal = Integer.parseInt(appOrdinalNode.getText().toString());
			Log.d(mTag, "getOrdinalValue - ordinal : " + ordinal);
			return ordinal;
		}
	}
	
	/**
	 * Reads a list card as getSearchAppName does, but through the ordinal constructor.
	 */
	protected FeaturedApp getAppDetail(TagNode tagNode) throws XPatherException,
			NullPointerException {
		String xPathExp = "//div[@class='details']//a[@class='title']";
		// -1 marks the ordinal as unset; getAppList replaces it with the card's position.
		int ordinal = -1;
		Object[] appDetailObjs = tagNode.evaluateXPath(xPathExp);
		if (appDetailObjs == null || appDetailObjs.length == 0) {
			throw new NullPointerException();
		} else {
			TagNode appNode = (TagNode) appDetailObjs[0];
			String appName = appNode.getAttributeByName("title");
			String tmpPkgName = appNode.getAttributeByName("href");
			int start = tmpPkgName.indexOf("=") + 1;
			String packageName = tmpPkgName.substring(start).trim();
			appName = convertHtmlToString(appName).toString().replace("%", "%%");
			String iconUrl = getFeaturedAppIconUrl(tagNode);

			FeaturedApp featuredApp = new FeaturedApp(ordinal, packageName, appName,
					iconUrl);
			return featuredApp;
		}
	}
	
	/**
	 * Returns null when no cards match. Otherwise it numbers the cards in page order, and any card
	 * lacking a title link or an icon aborts the whole list.
	 */
	private List<FeaturedApp> getAppList(TagNode rootNode, int pageNo) throws XPatherException {
		Log.d(mTag, "getAppList start");

		String xPathExpName = "//div[@class='id-card-list card-list two-cards']/div[@class='card no-rationale square-cover apps small']";
		Object[] appListObj = rootNode.evaluateXPath(xPathExpName);
		List<FeaturedApp> listAppNames = null;
		if (appListObj != null && appListObj.length != 0) {
			Log.d(mTag, "getAppList : List Size : " + appListObj.length);
			listAppNames = new ArrayList<FeaturedApp>();
			// The loop index, not the number of cards already added, sets each ordinal. With
			// pageNo 0 the first card gets 1; on page p it gets p * APPS_PER_PAGE + 1.
			for (int i = 0; i < appListObj.length; i++) {
				FeaturedApp featuredApp = getAppDetail((TagNode) appListObj[i]);
				if (featuredApp != null) {
					// Ordinal continues from the previous pages of 24 apps each
					featuredApp.setOrdinal(pageNo * Constants.APPS_PER_PAGE + (i + 1));
					listAppNames.add(featuredApp);
				}
			}
			Log.d(mTag,  "getAppList end - listAppNames");
		} else {
			Log.d(mTag,  "getAppList end - null");
		}
		return listAppNames;
	}
	
	/**
	 * These four public methods run the same card query on the current page; only the page they
	 * are called on differs.
	 */
	public List<FeaturedApp> getOverallAppList(int pageNo) throws XPatherException,
			NullPointerException {
		return getAppList(mRootNode, pageNo);
	}
	
	public List<FeaturedApp> getCatgoryAppList(int pageNo) throws XPatherException,
			NullPointerException {
		return getAppList(mRootNode, pageNo);
	}
	
	public List<FeaturedApp> getGrossingAppList(int pageNo) throws XPatherException,
			NullPointerException {
		return getAppList(mRootNode, pageNo);
	}
	
	public List<FeaturedApp> getNewAppList(int pageNo) throws XPatherException,
			NullPointerException {
		return getAppList(mRootNode, pageNo);
	}

	/**
	 * Formats with the device's default locale and time zone, so stored strings compare equal only
	 * when both sides are formatted on the same device settings.
	 */
	public static String getVersionUpdatedDate(long timestamp) {
		SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
		Date date = new Date(timestamp);
		return sdf.format(date);
	}

	/**
	 * Strings containing a comma are first tried against the "MMMM dd, yyyy" pattern. Others, and
	 * those that pattern fails on, go to Date(String). A null argument throws NullPointerException.
	 */
	public static long getVersionUpdatedDate(String strDate) {
		// The pattern uses the default locale, so month names in another language fall through to
		// the Date(String) fallback below.
		if (strDate.contains(",")) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat("MMMM dd, yyyy");
				return sdf.parse(strDate).getTime();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Date(String) is the deprecated lenient parser; text it cannot read throws
		// IllegalArgumentException to the caller.
		return new Date(strDate).getTime();
	}
}
