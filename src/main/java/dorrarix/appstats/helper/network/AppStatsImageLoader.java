package dorrarix.appstats.helper.network;

import android.content.Context;
import android.widget.ImageView;

import com.appstats.android.R;
import com.squareup.picasso.Picasso;

/**
 * Shows an image from a URL in an ImageView, with the app icon placeholder until it arrives, the
 * same way the app lists load their icons.
 */
public class AppStatsImageLoader
{
	protected Context mContext;

	public AppStatsImageLoader(Context context) {
		mContext = context;
	}

	public void displayImage(String url, ImageView imageView) {
		Picasso.with(mContext).load(url).placeholder(R.drawable.app_icon_thumb).into(imageView);
	}
}
