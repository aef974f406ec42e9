/*
 * Names the ranking lists an app can be ranked in, each with an integer code that Feed stores as
 * rank_type and that getRankType maps back to a constant. getTypeText and getShortTypeText give
 * localized long and short labels, and the long one can be tailored to an app or a category name.
 * The static helpers reduce a list of Ranking records to the distinct rank types seen on a given
 * date or today.
 */
package dorrarix.appstats.model;

import android.content.Context;

import dorrarix.appstats.helper.DateFormats;
import dorrarix.appstats.shared.R;

import java.util.ArrayList;
import java.util.List;

public enum RankType {
	/**
	 * The codes are distinct, so getRankType and equals(RankType) can rely on them; e.g. code 21
	 * maps back to APP_WIDGETS_PAID and code 5 maps to nothing.
	 */
	OVERALL(1), CATEGORY(2), NEW(3), GROSSING(4), APP_WIDGETS_FREE(20), APP_WIDGETS_PAID(
			21), APP_WALLPAPER_FREE(22), APP_WALLPAPER_PAID(23), GAME_FREE(24), GAME_PAID(
			25), APPLICATION_FREE(26), APPLICATION_PAID(27);

	private int mType;
	private static final String mTag = "RankingType";

	RankType(int type) {
		this.mType = type;
	}

	public int getType() {
		return mType;
	}

	public String getTypeText(Context context) {
		return getTypeText(context, null, null);
	}

	public String getTypeText(Context context, String category) {
		return getTypeText(context, null, category);
	}

	public String getTypeText(Context context, App app) {
		return getTypeText(context, app, null);
	}

	/**
	 * The three shorter overloads pass null for what they lack. Each type other than OVERALL, NEW
	 * and CATEGORY returns its fixed label and ignores app and category.
	 */
	public String getTypeText(Context context, App app, String category) {
		String rankTypeText = "";
		switch (this) {
		case OVERALL:
			rankTypeText = context.getString(R.string.top_apps);
			// The paid/free suffix is added only when an app is given: a price above 0 reads paid,
			// anything else free.
			if (app != null) {
				if (app.getPrice() > 0)
					rankTypeText += " (" + context.getString(R.string.paid)
							+ ")";
				else
					rankTypeText += " (" + context.getString(R.string.free)
							+ ")";
			}
			break;
		case CATEGORY:
			// An explicit category name wins over the app's category, and the generic label is
			// used only when both are absent.
			if (category != null) {
				rankTypeText = category;
			} else if (app != null) {
				rankTypeText = app.getCategory();
			} else {
				rankTypeText = context.getString(R.string.category_rank);
			}
			break;
		case NEW:
			rankTypeText = context.getString(R.string.top_new_apps);
			if (app != null) {
				if (app.getPrice() > 0)
					rankTypeText += " (" + context.getString(R.string.paid)
							+ ")";
				else
					rankTypeText += " (" + context.getString(R.string.free)
							+ ")";
			}
			break;
		case GROSSING:
			rankTypeText = context.getString(R.string.top_grossing);
			break;
		case APP_WIDGETS_FREE:
			rankTypeText = context.getString(R.string.widgets_free);
			break;
		case APP_WIDGETS_PAID:
			rankTypeText = context.getString(R.string.widgets_paid);
			break;
		case APP_WALLPAPER_FREE:
			rankTypeText = context.getString(R.string.live_wallpaper_free);
			break;
		case APP_WALLPAPER_PAID:
			rankTypeText = context.getString(R.string.live_wallpaper_paid);
			break;
		case GAME_FREE:
			rankTypeText = context.getString(R.string.games_free);
			break;
		case GAME_PAID:
			rankTypeText = context.getString(R.string.games_paid);
			break;
		case APPLICATION_FREE:
			rankTypeText = context.getString(R.string.applications_free);
			break;
		case APPLICATION_PAID:
			rankTypeText = context.getString(R.string.applications_paid);
			break;
		default:
			break;
		}
		return rankTypeText;
	}

	public String getShortTypeText(Context context) {
		String text = "";

		// Free and paid variants share one short label, so the short text alone does not tell them
		// apart.
		switch (this) {
		case OVERALL:
			text = context.getString(R.string.short_OR);
			break;
		case CATEGORY:
			text = context.getString(R.string.short_CR);
			break;
		case NEW:
			text = context.getString(R.string.short_NR);
			break;
		case GROSSING:
			text = context.getString(R.string.short_GR);
			break;
		case APP_WIDGETS_FREE:
		case APP_WIDGETS_PAID:
			text = context.getString(R.string.short_WD);
			break;
		case APP_WALLPAPER_FREE:
		case APP_WALLPAPER_PAID:
			text = context.getString(R.string.short_LW);
			break;
		case GAME_FREE:
		case GAME_PAID:
			text = context.getString(R.string.short_games);
			break;
		case APPLICATION_FREE:
		case APPLICATION_PAID:
			text = context.getString(R.string.short_App);
			break;
		default:
			break;
		}

		return text;
	}

	/**
	 * Linear scan over values(); returns null for a code that no constant has.
	 */
	public static RankType getRankType(int type) {
		RankType rankingType = null;
		for (RankType t : RankType.values()) {
			if (t.getType() == type) {
				rankingType = t;
				break;
			}
		}
		return rankingType;
	}

	/**
	 * This is an overload, not an override of Object.equals: calls with a RankType argument
	 * compare codes, which, being distinct, matches comparing constants.
	 */
	public boolean equals(RankType rankingType) {
		boolean isEqual = false;
		if (getType() == rankingType.getType()) {
			isEqual = true;
		}
		return isEqual;
	}

	// Name of the drawable resource for rank events
	public String getTypeIcon() {
		return "ic_event_rank";
	}

	// return if the RankType exist in the listRanktype
	private static boolean isExist(List<RankType> listRankType,
			RankType rankingType) {
		boolean isExist = false;
		// Uses the code-comparing equals overload.
		for (RankType r : listRankType) {
			if (r.equals(rankingType)) {
				isExist = true;
				break;
			}
		}
		return isExist;
	}

	// return the distinct RankTypes of the rankings on the date of the given timestamp
	public static List<RankType> getRankTypeByDate(long timestamp,
			List<Ranking> listRanking) {
		List<RankType> listRankType = new ArrayList<RankType>();
		// Keeps first-seen order; e.g. rankings on the same date with OVERALL, CATEGORY, OVERALL
		// give [OVERALL, CATEGORY]. Whether dates match is decided by DateFormats.isSameDate.
		for (Ranking r : listRanking) {
			if (DateFormats
					.isSameDate(timestamp, r.getTimestamp())
					&& !isExist(listRankType, r.getRankType())) {
				listRankType.add(r.getRankType());
			}
		}
		return listRankType;
	}

	// only return the RankTypes of today's rankings
	public static List<RankType> getTodayEventsRankType(
			List<Ranking> listRanking) {
		// Uses the timestamp DateFormats gives for today, with the same date match as
		// getRankTypeByDate.
		long timestamp = DateFormats.getTodayTimeInMillis();
		return getRankTypeByDate(timestamp, listRanking);
	}

	// return the RankType of the first ranking if it is from today, else null
	public static RankType getTodayLatestEventsRankType(
			List<Ranking> listRanking) {
		RankType currRankType = null;
		// Only element 0 is looked at, so the result is the latest ranking's type only if the
		// caller passes the list newest first; a null or empty list gives null.
		if (listRanking != null
				&& listRanking.size() > 0
				&& DateFormats.isToday(listRanking.get(0).getTimestamp()))
			currRankType = listRanking.get(0).getRankType();
		return currRankType;
	}
}
