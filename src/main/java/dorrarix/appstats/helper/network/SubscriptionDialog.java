/*
 * Shows a web page in a full-screen translucent dialog and reports the outcome through
 * DialogListener. The constructor does all the setup and shows the dialog itself. It clears
 * WebView cookies, shows a progress spinner and adds a hidden WebView that starts loading the URL.
 * SubscriptionViewClient shows the spinner during each page load, hides it and reveals the WebView
 * when a load finishes, and watches requested URLs for "buy_success". When that text appears, it
 * calls onComplete on a background thread and closes the dialog. SubscriptionChromeClient serves
 * page-opened windows by stacking new WebViews in the same content frame, and cancelling the
 * spinner cancels the whole dialog.
 */
package dorrarix.appstats.helper.network;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import dorrarix.util.L;

public class SubscriptionDialog extends Dialog {

    static final float[] DIMENSIONS_DIFF_LANDSCAPE = {20, 60};
    static final float[] DIMENSIONS_DIFF_PORTRAIT = {40, 60};
    static final FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    static final int MARGIN = 4;
    static final int PADDING = 2;
    static final String DISPLAY_STRING = "touch";

    Context mCtx;
    private String mUrl;
    private DialogListener mListener;
    private ProgressDialog mSpinner;
    private WebView mWebView;
    private FrameLayout mContent;
    private ImageView mCrossImage;

    /**
     * Construction alone shows both the spinner and the dialog, so callers do not call show().
     */
    public SubscriptionDialog(Context context, String url, DialogListener listener) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        mCtx = context;
        mListener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mContent = new FrameLayout(getContext());
        // createInstance prepares cookie syncing for older Android versions before CookieManager
        // is used. Removing all cookies means the page starts with no existing web session in this
        // app's WebViews.
        CookieSyncManager.createInstance(context);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();
        mUrl = url;
        // The spinner stays up while the first page loads, because the WebView stays INVISIBLE
        // until onPageFinished.
        mSpinner = showSpinnerDialog();
        mSpinner.show();
        setUpWebView(0);
        addContentView(mContent, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        this.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static interface DialogListener {
        public void onComplete(Bundle values);
        public void onCancel();
    }

    public ProgressDialog showSpinnerDialog(){
        ProgressDialog spinner = new ProgressDialog(getContext());
        spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
        spinner.setMessage("Loading..");

        // Backing out of the spinner closes it, tells the listener onCancel and then dismisses the
        // enclosing dialog. The user has no other way to cancel while the spinner covers the page.
        spinner.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                dialogInterface.dismiss();
                mListener.onCancel();
                SubscriptionDialog.this.dismiss();
            }
        });
        return spinner;
    }

    /**
     * Exceptions from dismiss are swallowed because the success path can dismiss the same spinner
     * twice, in the catch block and again in finally.
     */
    public void dismissSpinnerDialog(ProgressDialog spinner){
        try {
            spinner.dismiss();
        } catch (Exception e){
            e.printStackTrace();
        }
    }


    @SuppressLint("SetJavaScriptEnabled") private void setUpWebView(int margin) {
        LinearLayout webViewContainer = new LinearLayout(getContext());
        mWebView = new WebView(getContext());
        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        mWebView.setWebViewClient(new SubscriptionViewClient());
        mWebView.setWebChromeClient(new SubscriptionChromeClient());
        // JavaScript popups and multiple windows are enabled so that window.open calls reach
        // SubscriptionChromeClient.onCreateWindow.
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
        mWebView.loadUrl(mUrl);
        mWebView.setLayoutParams(FILL);
        mWebView.setVisibility(View.INVISIBLE);
        webViewContainer.addView(mWebView);
        mContent.addView(webViewContainer);
    }

    private class SubscriptionViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, final String url) {
            L.d("Redirect URL: " + url);

            if (url != null && url.toString().contains("buy_success")) {
                // onComplete runs on a new background thread, so the listener must post any view
                // work to the UI thread itself.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Bundle values = new Bundle();
                            mListener.onComplete(values);
                        } catch (Exception e){
                            e.printStackTrace();
                            // If onComplete throws, the listener also gets onCancel, and the
                            // finally block still closes the spinner and the dialog.
                            dismissSpinnerDialog(mSpinner);
                            mListener.onCancel();
                        } finally {
                            dismissSpinnerDialog(mSpinner);
                            SubscriptionDialog.this.dismiss();
                        }
                    }
                }).start();
            } else if (url != null && url.toString().contains("buy_failure")) {
            }
            return true;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            L.d("Webview loading URL: " + url);
            super.onPageStarted(view, url, favicon);
            // A dismissed ProgressDialog reports isShowing false, so a fresh spinner is created
            // when the previous one was closed by an earlier page finish.
            if (!mSpinner.isShowing()){
                mSpinner = showSpinnerDialog();
                mSpinner.show();
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            L.d("Webview finished loading: " + url);
            super.onPageFinished(view, url);
            dismissSpinnerDialog(mSpinner);
            // The frame turns transparent and the page becomes visible only after a load
            // completes.
            mContent.setBackgroundColor(Color.TRANSPARENT);
            mWebView.setVisibility(View.VISIBLE);
        }
    }

    private class SubscriptionChromeClient extends WebChromeClient {
        @Override
        public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            super.onCreateWindow(view, isDialog, isUserGesture, resultMsg);

            L.d("webview: onCreateWindow");
            WebView childView = new WebView(getContext());
            WebSettings webSettings = childView.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
            webSettings.setSupportMultipleWindows(true);
            childView.setWebChromeClient(this);
            mContent.addView(childView);
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(childView);
            resultMsg.sendToTarget();
            return true;
        }
    }

}
