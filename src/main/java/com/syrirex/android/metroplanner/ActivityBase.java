/*
 * Base for the app's screens: on creation it opens a DbResolver and registers with the App, and it
 * pauses, resumes and destroys an optional banner ad along with the activity. createOptionsMenu
 * and optionsItemSelected build and handle one menu, whether it appears as the options menu, as a
 * context menu on pre-Honeycomb platforms, or as an action mode started by a long click. An
 * interstitial ad waits in the App's shared object from setupAds until showInterstitialAd displays
 * it. Touch events pass through an optional swipe listener before normal dispatch.
 */
package com.syrirex.android.metroplanner;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.syrirex.android.metroplanner.db.DbResolver;
import com.syrirex.android.metroplanner.dialog.MultiDialog;
import com.syrirex.android.metroplanner.util.AdHelper;
import com.syrirex.android.metroplanner.util.OnSwipeTouchListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public abstract class ActivityBase extends FragmentActivity {
	protected DbResolver mDbResolver = null;
	protected AdView mAdView = null;
	protected boolean mIsAdNotificationDisplayed = false;
	protected OnSwipeTouchListener mSwipeListener = null;

	/**
	 * Zero-padded 24-hour time in the US locale, so digits stay ASCII; 7:05 pm gives "19:05".
	 */
	public static String formatTrainTime(Calendar cal) {
		return String.format(Locale.US, "%02d:%02d", cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDbResolver = new DbResolver(this);
		App.fromContext(this).registerActivity(this);
	}

	protected void setupAds(Activity act, boolean setupBanner, boolean setupInterstitial) {
		// Any exception is swallowed so a failing ad never stops the screen from opening; mAdView
		// then stays null and the lifecycle methods skip it.
		try { // try to setup various ads
			if (AdHelper.isAdsSupported(act)) {
				if (setupBanner) mAdView = AdHelper.setupBannerAd(this, R.id.adView);
				if (setupInterstitial) {
					// the interstitial ad is kept as the application's shared object
					App app = App.fromContext(this);
					InterstitialAd interAd = (InterstitialAd)app.getSharedObject();
					// Created only when none is pending, so screens share one interstitial until
					// it is shown.
					if (interAd == null) {
						interAd = AdHelper.setupInterstitialAdMaybe(app);
						app.setSharedObject(interAd);
					}
				}
			}	
		} catch (Exception e) {
		}
	}

	public boolean showInterstitialAd(AdListener listener) {
		// the interstitial ad is kept as the application's shared object
		App app = App.fromContext(this);
		boolean res = AdHelper.showInterstitialAd((InterstitialAd)app.getSharedObject(), listener);
		// Clearing after a successful show lets the next setupAds call prepare a fresh ad; on
		// failure the ad stays for another try.
		if (res) app.setSharedObject(null);
		return res;
	}

	@Override
	protected void onPause() {
		if (mAdView != null) mAdView.pause();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		if (mAdView != null) mAdView.resume();
		super.onResume();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}

	@Override
	protected void onDestroy() {
		if (mAdView != null)	mAdView.destroy();		
		
		super.onDestroy();
	}

	protected int getLineLogoResourceId(int logoId) {
		// Builds a drawable name such as "logo_l4_big" for logo id 4, or "logo_lr_big" for the R
		// line id; getIdentifier yields 0 when no such drawable exists.
		return getResources().getIdentifier("logo_l"+(logoId==App.MP_LINE_R_ID?"r":logoId)+"_big", "drawable", getPackageName());
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The listener sees every touch before child views consume it, so a swipe works anywhere
		// on screen; the event is still dispatched normally afterwards.
		if (mSwipeListener != null) mSwipeListener.onTouch(null, event);
		return super.dispatchTouchEvent(event);
	}

	protected void enableSwipeRightToClose() {
		mSwipeListener = new OnSwipeTouchListener(this) {
			public void onSwipeRight() {
				Log.d("OnSwipeTouchListener", "Swiped right, going back");
				finish();
			}
		};
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Log.d("onCreateOptionsMenu", "Creating options menu");
		createOptionsMenu(menu);
		super.onCreateOptionsMenu(menu);
		// Returning true always shows the menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = optionsItemSelected(item);
		// Falls back to the platform only when the item is not one of the shared menu ids.
		if (!res) res = super.onOptionsItemSelected(item);
		return res;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		Log.d("onCreateContextMenu", "Creating context menu for view " + v);
		// The context menu reuses the same items, so the pre-Honeycomb path offers the same
		// choices.
		createOptionsMenu(menu);
		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean res = optionsItemSelected(item);
		if (!res) res = super.onContextItemSelected(item);
		return res;	}

	/**
	 * Item ids must match the cases in optionsItemSelected(); subclasses overriding one
	 * should keep the other in step.
	 */
	protected void createOptionsMenu(Menu menu) {
		menu.add(0, App.MP_MENU_SEE_ALARMS_ID, 0, R.string.menu_seealarms);
		menu.add(0, App.MP_MENU_DEL_ALARMS_ID, 0, R.string.menu_cancelalarms);
		menu.add(0, App.MP_MENU_HELP_ID, 0, R.string.menu_help);
		menu.add(0, App.MP_MENU_ABOUT_ID, 0, R.string.menu_about);
	}

	protected boolean optionsItemSelected(MenuItem item) {
		boolean res = false;
		boolean showDlg = false;
		Bundle bun = new Bundle();

		// Ids not matched below leave res false, so the caller passes the item on to the platform.
		switch (item.getItemId()) {
		case App.MP_MENU_SEE_ALARMS_ID:
			MetroAlarmManager.AlarmData ad = MetroAlarmManager.getMetroAlarm();
			if (ad != null) {
				// format alarm message
				Calendar alCal = (Calendar)ad.trainCal.clone();
				alCal.add(Calendar.HOUR_OF_DAY, -ad.foreHours);
				alCal.add(Calendar.MINUTE, -ad.foreMins);
				String msg = String.format(getString(R.string.alarm_seeinfo),
						formatTrainTime(alCal), formatTrainTime(ad.trainCal),
						ad.stationName, ad.lineName, ad.directionName);
				bun.putString(App.MP_BUNDLE_KEY_TITLE, getString(R.string.alarm_seeinfo_title));
				bun.putString(App.MP_BUNDLE_KEY_MESSAGE, msg);
				showDlg = true;
			} else {
				Toast.makeText(this, getString(R.string.toast_see_alarm_np), Toast.LENGTH_LONG).show();
			}
			res = true;
			break;				
			case App.MP_MENU_DEL_ALARMS_ID:
				int toastTextId;
				// Shows the no-alarm toast when nothing is set; otherwise the toast reports
				// whether cancelling succeeded.
				if (MetroAlarmManager.getMetroAlarm() != null) {
					if (MetroAlarmManager.cancelMetroAlarms(this))
						toastTextId = R.string.toast_cancel_alarm_ok;
					else
						toastTextId = R.string.toast_cancel_alarm_err;
				} else {
					toastTextId = R.string.toast_cancel_alarm_np;
				}
				Toast.makeText(this, getString(toastTextId), Toast.LENGTH_LONG).show();
				res = true;
				break;
			case App.MP_MENU_HELP_ID:
				bun.putString(App.MP_BUNDLE_KEY_TITLE, getString(R.string.help_title));
				bun.putString(App.MP_BUNDLE_KEY_MESSAGE, getString(R.string.help_text));
				showDlg = true;
				res = true;
				break;
			case App.MP_MENU_ABOUT_ID:
				bun.putString(App.MP_BUNDLE_KEY_TITLE, getString(R.string.about_title));
				bun.putString(App.MP_BUNDLE_KEY_MESSAGE, getString(R.string.about_text));
				showDlg = true;
				res = true;
				break;
		}
		// At most one dialog, built from the title and message the matching case put in the
		// bundle.
		if (showDlg) MultiDialog.showMessageDlg(bun, getSupportFragmentManager());

		return res;
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
  protected void setupOptionsMenu(View parentView, View... childViews) {
		// Before Honeycomb only the parent view is registered for a context menu; from Honeycomb
		// on, every view, parent included, gets a long-click listener that starts the action mode.
		// AdapterViews need an item long-click listener, since their item views receive the press.
		List<View> views = new ArrayList<View>();
		views.add(parentView);
		views.addAll(Arrays.asList(childViews));
		
		for (View v : views) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				if (v == parentView) {
					Log.d("setupOptionsMenu", "Registering view for context menu: " + v);
					registerForContextMenu(v);
				}
			} else {
				if (v instanceof AdapterView) {
					((AdapterView<?>)v).setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
						@Override
						public boolean onItemLongClick(AdapterView<?> adView, View parent, int pos, long id) {
							// Returning true consumes the long press.
							return startActionModeMenu();
						}
					});
				} else {
					v.setOnLongClickListener(new View.OnLongClickListener() {
						@Override
						public boolean onLongClick(View parent) {
							return startActionModeMenu();
						}
					});
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private boolean startActionModeMenu() {
		Log.d("setupOptionsMenu", "Long click detected, starting action mode");
		startActionMode(new ActionMode.Callback() {
			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Nothing changes between showings, so no update is reported.
				return false;
			}
			@Override
			public void onDestroyActionMode(ActionMode mode) {
			}
			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				createOptionsMenu(menu);
				return true;
			}
			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				// Action items go through the same handler as the menus.
				return optionsItemSelected(item);
			}
		});
		
		return true;
	}
}
