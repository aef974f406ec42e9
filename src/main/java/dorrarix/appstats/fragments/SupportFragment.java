/*
 * Support screen with two clickable rows: one sends feedback, the other opens the community page
 * in a viewing app. onCreateView inflates the layout into mView and init wires the click
 * listeners. applyConfigurationChanges clears the current root view, inflates the layout into it
 * again and rewires the listeners, since the old views are gone.
 */
package dorrarix.appstats.fragments;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import dorrarix.appstats.global.AppStatsConstants;
import dorrarix.appstats.helper.util.AppStatsUtil;
import dorrarix.util.L;

import com.appstats.android.R;

public class SupportFragment extends CoreFragment {
    protected boolean mInitialized;

    protected LinearLayout mSupport;
    protected LinearLayout mFaq;
    protected LinearLayout mGuide;
    protected LinearLayout mBeta;

    public SupportFragment() {
        super();
        mInitialized = false;
    }

    @Override
    public void onVisible() {
        super.onVisible();
        // The options menu is enabled each time the fragment becomes visible.
        setHasOptionsMenu(true);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The activity's options menu is invalidated before the view is built, so it is rebuilt
        // for this screen.
        getActivity().supportInvalidateOptionsMenu();
        mView = inflater.inflate(R.layout.fragment_support, container, false);
        // The listeners need mView inflated, so init runs only after the inflate.
        init();
        return mView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void setActionBar() {
        super.setActionBar();
        setTitle(getString(dorrarix.lib.R.string.support_feedback));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // On a configuration change the activity's left menu is closed.
        getCoreActivity().closeLeftMenu();
    }

    protected void applyConfigurationChanges(boolean landscapeMode) {
        L.d("landscapeMode: %s", landscapeMode);

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The fragment's current root view is reused as the container for the fresh layout.
        populateViewForOrientation(inflater, (ViewGroup) getView());
    }

    protected void populateViewForOrientation(LayoutInflater inflater, ViewGroup viewGroup) {
        L.d();
        // The old children are removed first; otherwise the new inflate would add a second copy of
        // the layout.
        viewGroup.removeAllViewsInLayout();

        // Inflating with a root attaches the layout to it and returns that root, so mView becomes
        // the container itself and later lookups search it.
        mView = inflater.inflate(R.layout.fragment_support, viewGroup);
        init();
    }

    /**
     * Needs mView to hold the support layout; both rows are looked up by id and given click
     * listeners, so a missing id fails here.
     */
    protected void init() {
        mSupport = (LinearLayout) mView.findViewById(R.id.support);
        mBeta = (LinearLayout) mView.findViewById(R.id.beta_community);

        mSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppStatsUtil.sendFeedback(getCoreActivity());
            }
        });
        mBeta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOpenBetaCommunity();
            }
        });
    }

    protected void onFaqClick() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
    }

    protected void onGuideClick() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
    }

    /**
     * Opens COMMUNITY_URL with ACTION_VIEW; if no installed app handles it, startActivity throws
     * ActivityNotFoundException.
     */
    public void onOpenBetaCommunity() {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(AppStatsConstants.COMMUNITY_URL);
        startActivity(i);
    }
}
