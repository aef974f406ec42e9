package dorrarix.appstats.shared;

public final class R {

    public static final class string {

        public static final int app_update = 2131231064;
        public static final int applications = 2131231066;
        public static final int applications_free = 2131231067;
        public static final int applications_paid = 2131231068;
        public static final int category_rank = 2131231079;
        public static final int editors_choice = 2131231144;
        public static final int free = 2131231166;
        public static final int from = 2131231168;
        public static final int games = 2131231170;
        public static final int games_free = 2131231171;
        public static final int games_paid = 2131231172;
        public static final int installs = 2131231185;
        public static final int live_wallpaper = 2131231281;
        public static final int live_wallpaper_free = 2131231282;
        public static final int live_wallpaper_paid = 2131231283;
        public static final int paid = 2131231316;
        public static final int price = 2131231348;
        public static final int price_change = 2131231349;
        public static final int short_App = 2131231375;
        public static final int short_CR = 2131231376;
        public static final int short_GR = 2131231377;
        public static final int short_LW = 2131231378;
        public static final int short_NR = 2131231379;
        public static final int short_OR = 2131231380;
        public static final int short_WD = 2131231381;
        public static final int short_games = 2131231382;
        public static final int to = 2131231399;
        public static final int top_apps = 2131231400;
        public static final int top_developer = 2131231403;
        public static final int top_free = 2131231404;
        public static final int top_free_apps = 2131231405;
        public static final int top_free_apps_rank = 2131231406;
        public static final int top_free_rank = 2131231409;
        public static final int top_grossing = 2131231410;
        public static final int top_new_apps = 2131231413;
        public static final int top_paid = 2131231417;
        public static final int top_paid_apps = 2131231418;
        public static final int top_paid_apps_rank = 2131231419;
        public static final int top_paid_rank = 2131231422;
        public static final int user_ratings = 2131231427;
        public static final int varies = 2131231430;
        public static final int ver = 2131231431;
        public static final int widgets = 2131231437;
        public static final int widgets_free = 2131231438;
        public static final int widgets_paid = 2131231439;
    }
}
