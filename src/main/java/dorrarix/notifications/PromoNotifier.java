package dorrarix.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import dorrarix.lib.R;
import dorrarix.util.DataStore;
import dorrarix.util.ExceptionLogger;
import dorrarix.util.L;
import dorrarix.util.SharedPrefDataStore;
import dorrarix.util.Util;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Class will check for promotions.  If there is one that fits
 * the criteria we threw it up in a popup dialog and give them
 * an option to see more info
 *
 */
public class PromoNotifier extends Notifier implements IUserPreference {
	
	/**
	 * Interval in hours: 24*60*60*1000 = 86,400,000 ms.
	 */
	public static final int HOURS_BETWEEN_CHECKS = 24;
	
	protected int mHoursBetweenChecks;
	protected PromoNotifierListener mListener;
	protected boolean mDebugMode = false;
	
	/**
	 * 
	 * @param ctx
	 * @param dataStoreName (the pref name or xml shared preferences)
	 * @param prefName (the preference we use to determine if notifications
	 * 				    should be checked or not)
	 * @param checkUrl 
	 * 				the url to check for updates
	 * @param hoursBetweenChecks
	 * 				number of hours between update checks
	 */
	public PromoNotifier(Context ctx, String dataStoreName, 
			String prefName, String checkUrl, int hoursBetweenChecks) {
		super(ctx, dataStoreName, prefName, checkUrl);
		mHoursBetweenChecks = hoursBetweenChecks;
	}
	
	public void setListener(PromoNotifierListener listener) {
		mListener = listener;
	}
	
	/**
	 * Check for new promos and attempt to show them if available
	 * @param activityCtx
	 * 				the context of the AN ACTIVITY, DO NOT USE APPLICATION CONTEXT, THEME WON'T LOAD PROPERLY
	 */
	public void attemptToShowPopup(final Context activityCtx) {
		DataStore dataStore = getDataStore(activityCtx);
		long now = System.currentTimeMillis();
		
		// get last time we checked
		if (mPrefs.isNotificationsEnabled()) {
			// A missing value reads as 0, so the very first call always passes the interval test
			// and fetches at once; the stamp below only delays the calls after that.
			long lastCheckTime = dataStore.getLong("lastCheck", 0);
			if (!mDebugMode && lastCheckTime == 0) {
				dataStore.putLong("lastCheck", now);
			}
			
			// The product is int arithmetic: 24 hours is well within range, but an hour count
			// above 596 (2,147,483,647 / 3,600,000) would overflow before widening to long.
			if (lastCheckTime + (mHoursBetweenChecks*60*60*1000) > now) {
				L.d("Skipping promo check");
				
				if (mListener != null) {
					mListener.popupNotShown();
				}
				return;
			} else {				
				checkForUpdate(activityCtx, new NotifierListener() {

					@Override
					public void onSuccess(Context appCtx, JSONObject response) {
						try {
							SharedPrefDataStore dataStore = getDataStore(appCtx);
							
							// These four keys are required: getBoolean and getInt throw when one
							// is missing or mistyped, and the catch below reports that as
							// popupNotShown.
							boolean live = response.getBoolean("live");
							boolean developerOnly = response.getBoolean("developerOnly");
							int id = response.getInt("id");
							int minVersion = response.getInt("minVersion");
							
							// check 1) minimum app version against current app version
							int appVersionCode = Util.getAppVersionCode(appCtx);
							// An app version code of -1 is treated as unknown and suppresses the
							// promo, as does a minimum above the installed version.
							if (minVersion > appVersionCode || 
									appVersionCode == -1) {
								if (mListener != null) {
									mListener.popupNotShown();
								}
								return;
							}
				            
				            // check 2) target package against current installed packages
				            if (!mDebugMode && response.has("packageName")) {
					            // A promo for an app that is already installed is skipped; debug
					            // mode bypasses this so the popup can be tested on a device that
					            // has it.
					            String packageName = response.getString("packageName");
					            boolean packageExists = Util.doesPackageExist(appCtx, packageName);
					            if (packageExists) {
									if (mListener != null) {
										mListener.popupNotShown();
									}
									return;
					            }
				            }
				            
				            // check 4) developer only check -- check only to determine if usb debugging is enabled
				            // for this device.
							if (developerOnly && 
									Util.isUsbDebuggingEnabled(activityCtx) == false) {
								if (mListener != null) {
									mListener.popupNotShown();
								}
								return;
							}
				            
				            // check 5) check each app that is required for this promo
				            if (response.has("requiredPackages")) {
					            // Every listed package must be installed; one missing package
					            // suppresses the promo, and an empty array passes.
					            JSONArray requiredPackages = response.getJSONArray("requiredPackages");
					            if (requiredPackages != null) {
					            	for (int i=0; i<requiredPackages.length(); i++) {
							            String packageName = requiredPackages.getString(i);
							            boolean packageExists = Util.doesPackageExist(appCtx, packageName);
							            if (!packageExists) {
											if (mListener != null) {
												mListener.popupNotShown();
											}
											return;
							            }
					            	}
					            }
				            }
				            
				            // check 6) check if app is in english
				            if (response.has("englishOnly")) {
					            boolean englishOnly = response.getBoolean("englishOnly");
					            // Only the language part is compared, so en_US and en_GB both
					            // count as English.
					            String language = Locale.getDefault().getLanguage();
					            if (englishOnly && !"en".equals(language)) {
									if (mListener != null) {
										mListener.popupNotShown();
									}
									return;
					            }
				            }
				            
				            // check 7) get the app that is to be re-promoated
				            // our promoted apps will have them like this, but other promos could not.
				            JSONObject appJson = null;
				            if (response.has("app")) {
					            appJson = response.getJSONObject("app");
				            }
				            
				            // check 8) somehow evaulate the target app (not always necessary)
				            if (!shouldShowPopup(appJson)) {
				            	// developer said to skip
								if (mListener != null) {
									mListener.popupNotShown();
								}
				            	return;
				            }
				            
				            // check 9) if live, make sure that random % matches
				            if (live || mDebugMode) {
				            	// check hasn't popped this before
				            	int lastIdShown = dataStore.getInt("lastIdShown", 0);
				            	// Promo ids must increase over time: once an id is shown, that id
				            	// and every lower one are suppressed on this device. The default
				            	// of 0 also blocks ids of 0 or below.
				            	if (lastIdShown >= id) {
					            	// already popped
									if (mListener != null) {
										mListener.popupNotShown();
									}
				            		return;
				            	}
				            	
				            	// rollout setup
				        		int rolloutRandom = response.getInt("rolloutRandom");
				        		int iRand = Util.getRandom(rolloutRandom);
		
				            	if (iRand == 0) {
					        		 showPopup(appCtx, id, response);

				            	} else {
				            		// live but didn't win rollout, must not be available
									if (mListener != null) {
										mListener.popupNotShown();
									}
					            	return;
				            	}
				            } else {
				            	// not live
								if (mListener != null) {
									mListener.popupNotShown();
								}
				            }
						} catch (Exception e) {
				            // Any failure in the checks above, including a missing required key,
				            // ends here as popupNotShown.
				            ExceptionLogger.log(e); 
				            
							if (mListener != null) {
								mListener.popupNotShown();
							}
						}
					}

					@Override
					public void onError() {
						
						// report error to parent
						if (mListener != null) {
							mListener.popupNotShown();
						}
					}
				});		
				// Stamped as soon as the request is issued, so a failed or skipped check still
				// waits a full interval before the next one.
				dataStore.putLong("lastCheck", now);
			}
		}
	}
		
	/**
	 * Children can override this method if they have any extra
	 * rules to define based on the target package.  
	 * @param appJson
	 * 		The app that we are about to promote.
	 * 		This json is the "app" json for the promoted app
	 * @return true if should show, false if should not
	 */
	protected boolean shouldShowPopup(JSONObject appJson) { 
		return true; 
	}
	
	/**
	 * When setView returns false nothing is shown, no listener is called and lastIdShown is left
	 * untouched, so the same id can be offered on a later check.
	 */
	protected void showPopup(final Context ctx, final int id, JSONObject response) throws Exception {
		AlertDialog.Builder alert = new AlertDialog.Builder(ctx);
		alert.setCancelable( true );
		alert.setTitle(ctx.getString(R.string.promo_new));
				
		// set view parameters/listener/other logic
		if (setView(ctx, alert, id, response)) {
			final String link = getLink(response);
			
			// setup/override "yes/no" button behavior
			// if user says yes, we should open the 'link' and send them
			// to the site in question.
			alert.setNegativeButton(ctx.getString(R.string.promo_no), new android.content.DialogInterface.OnClickListener() {

    			@Override
			    public void onClick(DialogInterface alert, int which) {
        			
        			// user selection
    				if (mListener != null) {
    					mListener.itemClicked(id, "no");
    				}
    				alert.dismiss();
    			}
			});
			alert.setNeutralButton(ctx.getString(R.string.promo_info), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface alert, int which) {
        			
        			// user selection
    				if (mListener != null) {
    					mListener.itemClicked(id, "more-info");
    				}
    				
    				// open link
    				openUrl(ctx, link, "more-info");
    				alert.dismiss();
				}
			});
			
			// make sure to override the default positive button behavior
	    	alert.setPositiveButton(ctx.getString(R.string.promo_yes), new DialogInterface.OnClickListener() {
     
	    		public void onClick(DialogInterface alert, int which) {
        			
        			// user selection
    				if (mListener != null) {
    					mListener.itemClicked(id, "yes");
    				}
    				
    				// open link
    				openUrl(ctx, link, "yes");
    				alert.dismiss();
    	    	}
	    	});
	    	
	    	// notify async msg
	    	alert.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface alert ) {
					if (mListener != null) {
						mListener.itemClicked(id, "cancelled");
					}
				}
			});
	    	
	    	try {
		        // ctx must be an Activity for runOnUiThread; any other context throws
		        // ClassCastException here and lands in the catch, which shows the dialog on the
		        // calling thread.
		        Activity activity = (Activity)ctx; 
		        activity.runOnUiThread(new Runnable() {
		    		
		        	@Override
		    		public void run() {
		    	        
		    	    	// store that we popped this guy, because even if we crash, we don't want to over-pop
		    	    	// customers
		    			DataStore dataStore = getDataStore(ctx);
		    			dataStore.putInt("lastIdShown", id);
		    			if (mListener != null) {
		    				mListener.popupShown(id);
		    			}
		    			
		    			AlertDialog dialog = alert.create();
		    			dialog.setCanceledOnTouchOutside(true);
		    			
		    			// only show while the context is still available
		    			if (ctx != null) {
		    				dialog.show();
		    			}
		    		}			
		    	});
	    	} catch (Exception e) {
	    		ExceptionLogger.log(e);
				
				// context is not an activity, show the dialog directly
				DataStore dataStore = getDataStore(ctx);
    			// Same order as the UI-thread path: the id is recorded and reported before the
    			// dialog is created, so a failure while showing still counts as shown.
    			dataStore.putInt("lastIdShown", id); 
    			if (mListener != null) {
    				mListener.popupShown(id);
    			}
    			
    			AlertDialog dialog = alert.create();
    			dialog.setCanceledOnTouchOutside(true);
    			dialog.show();
	    	}			
		}
	}
	
	/**
	 * Where should we go if they click on this promo?
	 * @param response (the json document repsonse
	 * @return
	 */
	protected String getLink(JSONObject response) {
		// optString yields an empty string, not null, when link is absent.
		return response.optString("link");
	}
	
	/**
	 * If you need the entire view to be different, you can override this such that
	 * the developer could override the view itself
     * @param ctx
     * @param dialog (the parent dialog)
     * @param response (the json document repsonse
     * @return
     * 		true if we should continue with dialog flow,
     * 		false if we should cancel showing this guy
     * @throws Exception
     */
    public boolean setView(final Context ctx, android.app.AlertDialog.Builder dialog, final int promoId, JSONObject response) throws Exception {
		// Both returns yield true, so a failure here is only logged and the dialog still shows,
		// without the custom view if the failure came before setView.
		try {
	    	String title = response.optString("title");
	    	String image = response.optString("image");
	    	final String link = response.optString("link");    		
	    	
	    	// inflate the promo layout as our view
	    	LayoutInflater inflater = (LayoutInflater)ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	LinearLayout view = (LinearLayout) inflater.inflate(R.layout.dialog_view_promo, null);
	    	TextView appTitle = (TextView) view.findViewById(R.id.appTitle);
	    	appTitle.setText(title);
	    	final ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
	    		    		    
	        // set on-click events
        	if (link != null && link.length() > 0) {
        		
        		// The image and title only become clickable when the promo carries a non-empty
        		// link.
        		imageView.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    			    	openUrl(ctx, link, "image");
            			if (mListener != null) {
            				mListener.itemClicked(promoId, "image");
            			}
    				}
    			});
        		appTitle.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    			    	openUrl(ctx, link, "title");
            			if (mListener != null) {
            				mListener.itemClicked(promoId, "title");
            			}
    				}
    			});
        	}        		        	        		        
    		dialog.setView(view);
		
			// lazy load image and enable view when available                
			new Thread(new Runnable() {
    			
    			// The drawable is loaded off the main thread and only the view update is posted
    			// back. If ctx is not an Activity the cast throws, which is logged and leaves the
    			// image view as inflated.
    			public void run() {
    				try {
    					final Drawable imageDrawable = Util.getDrawable(ctx, image);
    					
    					// update image on main thread
    					Activity activity = (Activity)ctx; 
    					activity.runOnUiThread(new Runnable() {
    		    			
    						public void run() {
    			    			imageView.setImageDrawable(imageDrawable);
    							imageView.setVisibility(View.VISIBLE);
    						}	
    					});
    				} catch (Exception e) {
    					ExceptionLogger.log(e);
    				}
    			}
    		}).start();
    		
    		return true;
		} catch (Exception e) {
			ExceptionLogger.log(e);
		}
		return true;
    }				
	
	/**
	 * $APP_PACKAGE_NAME and $CONTENT are replaced in openUrl. The value is percent-encoded (%3D is
	 * '=', %26 is '&') so it stays one referrer parameter. It starts with '&', so the link needs
	 * an existing query string.
	 */
	public static final String ANALYTICS_REFERER = "&referrer=utm_source%3D$APP_PACKAGE_NAME%26utm_medium%3Dpromo%26utm_content%3D$CONTENT";
    /**
     * open the promo link
     */
    protected void openUrl(Context ctx, String url, String clickedItem) {
    	// add analytics referral string
    	String referer = ANALYTICS_REFERER.replace("$APP_PACKAGE_NAME", ctx.getPackageName());
    	// For package com.example.app and item yes this gives
    	// &referrer=utm_source%3Dcom.example.app%26utm_medium%3Dpromo%26utm_content%3Dyes.
    	referer = referer.replace("$CONTENT", clickedItem);    	
    	
		// The suffix is appended as is, with no further encoding; an empty url opens nothing.
		if (url == null || url.length() == 0) {
			return;
		}
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url + referer));
		ctx.startActivity(i);
    }
    
    /**
     * Listener
     */
    public interface PromoNotifierListener {
    	
    	/**
    	 * This class reports clicks as yes, no, more-info, cancelled, image or title. popupShown
    	 * fires before the dialog is displayed.
    	 */
    	public void popupShown(int promoId);
    	public void popupNotShown();
    	public void itemClicked(int promoId, String clickedItem);
    }
}
