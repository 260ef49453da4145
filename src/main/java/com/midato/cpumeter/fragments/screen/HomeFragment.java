/*
 * Hosts the main tabbed pager and runs start-up work each time its layout is built. The build
 * first starts, restarts or refreshes the background service and reports statistics, then shows at
 * most one start message (welcome content, a Xiaomi settings alert, the rate dialog or the
 * changelog, in that priority), and then inflates the pager and a strip of clickable page titles.
 * While pages scroll, their colors are blended with gamma-corrected mixing into the main bar,
 * strip and status bar. The current page and rate counter live in the arguments bundle, so they
 * outlast view destruction. tick forwards incoming data to every page fragment.
 */
package com.midato.cpumeter.fragments.screen;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.midato.cpumeter.Controller;
import com.midato.cpumeter.R;
import com.midato.cpumeter.TheApplication;
import com.midato.cpumeter.adapters.TabsAdapter;
import com.midato.cpumeter.fragments.FragmentScreen;
import com.midato.cpumeter.fragments.FragmentWrapper;
import com.midato.cpumeter.fragments.content.ChangeLogFragment;
import com.midato.cpumeter.fragments.content.SupportedFeaturesFragment;
import com.midato.cpumeter.fragments.pages.InfoPageFragment;
import com.midato.cpumeter.interfaces.ITick;
import com.midato.cpumeter.receivers.DataReceiver;
import com.midato.cpumeter.services.ServiceWorker;
import com.midato.cpumeter.utilities.Data;
import com.midato.cpumeter.utilities.SA;
import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.utilities.persistent.AppState;
import com.midato.cpumeter.utilities.persistent.Settings;
import com.midato.cpumeter.utilities.persistent.StartMessages;
import com.midato.cpumeter.utilities.persistent.SupportedFeatures;
import com.midato.cpumeter.views.PageStripTextView;
import com.midato.cpumeter.views.PagerStrip;

import java.util.List;

/**
 * Main fragment that holds user interface
 * related with devices usage monitoring.
 *
 * It hosts the tab pages and is responsible for showing
 * supported features, changelog and rate dialog on start.
 */
public final class HomeFragment extends FragmentScreen
		implements ITick, ViewPager.OnPageChangeListener, View.OnClickListener {

	/**
	 * Allocates new instance of the fragment.
	 * @param controller Controller reference
	 * @param rate_counter how much time did passed until now launching application,
	 *                     which will be checked to decide of displaying rate dialog.
	 * @return new instance of {@link HomeFragment}
	 */
	public static final HomeFragment newInstance(Controller controller, int rate_counter) {
		HomeFragment result = new HomeFragment();

		Bundle args = new Bundle();
		// The pager starts on the first page; this entry is later overwritten on page selection
		// and on view destruction.
		args.putInt(ArgsNames.CURRENT_PAGE, 0);
		// Stored here so checkForStartMessages and the statistics report can read it, and so the
		// rate dialog can overwrite it.
		args.putInt(ArgsNames.RATE_COUNTER, rate_counter);

		result.setArguments(args);

		TheApplication.screen("Home", controller);

		return result;
	}

	//---------------------------------------------
	// launching process
	//---------------------------------------------
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//setup colors for main and status bar
		int colors_of_os[][] = {
				{SC.Color.BLUE, SC.Color.RED, SC.Color.GREEN},
				{SC.Color.DARK_BLUE, SC.Color.DARK_RED, SC.Color.DARK_GREEN}
		};

		// Gives a 3 x 2 x 3 array indexed as [page][kind][channel], where kind 0 is the main color
		// and kind 1 the dark status bar color.
		int size[] = new int[] { 3, colors_of_os.length, colors_of_os[0].length };
		colors = new int[size[0]][size[1]][size[2]];

		for (int pages = 0; pages < colors.length; pages++) {
			for (int colors_type = 0; colors_type < colors[pages].length; colors_type++) {
				// The source table is indexed [kind][page], so indexes are swapped here; splitting
				// each color into channels lets mixColor blend them component by component.
				colors[pages][colors_type][0] = Color.red(colors_of_os[colors_type][pages]);
				colors[pages][colors_type][1] = Color.green(colors_of_os[colors_type][pages]);
				colors[pages][colors_type][2] = Color.blue(colors_of_os[colors_type][pages]);
			}
		}
	}

	//---------------------------------------------
	// destroy process
	//---------------------------------------------
	@Override public void onResume() {
		super.onResume();

		//load clean fragment
		if (isLayoutBuilt()) {
			// Restores the saved page and applies its plain color with offset 0, without waiting
			// for a scroll event.
			int page = getArguments().getInt(ArgsNames.CURRENT_PAGE, 0);

			view_pager.setCurrentItem(page);
			changePageColor(page, 0);
		}

		//stop the service while permissions are missing
		if (!has_permissions) {
			Intent old_service = new Intent(controller, ServiceWorker.class);
			controller.stopService(old_service);
		}
	}

	@Override public void onDestroyView() {

		//release used resources
		if (view_pager != null) {
			Bundle args = getArguments();

			// The current tab is saved in the arguments so the rebuilt view reopens on it in
			// onResume.
			final int current_item = view_pager.getCurrentItem();
			args.putInt(ArgsNames.CURRENT_PAGE, current_item);

			// The adapter is destroyed before the references are cleared; onPageScrolled and
			// onClick check these fields for null afterwards.
			adapter.destroy();

			adapter = null;
			view_pager = null;
			page_strip = null;
		}

		super.onDestroyView();
	}

	@Override public void onDestroy() {
		super.onDestroy();
		// The color table is built in onCreate and dropped here, so changePageColor can only run
		// between those two calls.
		colors = null;
	}

	//---------------------------------------------
	// building layout, process
	//---------------------------------------------
	@Override protected void buildLayout() {
		AppState.setForcedStopped(controller, false);

		// Service handling and start messages run before inflation, so a dialog or content
		// fragment may already be up while the pager is built.
		initOnPermissionsAvailable();
		checkForStartMessages();

		// Clears the wrapper so a rebuild does not stack a second copy of the layout.
		layout_wrapper.removeAllViews();

		// inflate with a non-null root returns that root, so this cast requires layout_wrapper
		// itself to be a FrameLayout.
		FrameLayout root = (FrameLayout) controller.getInflater().inflate(R.layout.fragment_screen_home, layout_wrapper);

		LinearLayout strip_items;

		strip_items = (LinearLayout) root.findViewById(R.id.strip_items);
		view_pager = (ViewPager) root.findViewById(R.id.tabs);

		view_pager.addOnPageChangeListener(this);
		// adapter is assigned inside the setAdapter call and must be set before the loop below
		// reads its page count.
		view_pager.setAdapter(adapter = new TabsAdapter(this));

		page_strip = (PagerStrip) root.findViewById(R.id.pager_strip);

		for (int i = 0; i<adapter.getCount(); i++) {
			PageStripTextView view = new PageStripTextView(controller);

			// Width 0, height -1 (match parent) and weight 1 make every title share the strip
			// width equally.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -1);
			lp.weight = 1;

			view.setLayoutParams(lp);
			view.setGravity(Gravity.CENTER);
			view.setOnClickListener(this);
			// The tag stores the page index as an Integer, which onClick unboxes to switch pages.
			view.setTag(i);
			view.setText(adapter.getPageTitle(i));

			strip_items.addView(view);
		}

		// Called last, after initOnPermissionsAvailable has already checked isFirstVersionGUIRun
		// during this build.
		AppState.finishUpdateGUIVersion(controller);
	}

	/**
	 * Method restarts the service on the first GUI run
	 * after version update, otherwise makes sure that
	 * the service is running, and reports statistics.
	 */
	private void initOnPermissionsAvailable() {
		// Exactly one branch runs: restart on the first run of a new GUI version, start the
		// service if it is not running, otherwise broadcast the notification invalidate action to
		// the running service.
		if (AppState.isFirstVersionGUIRun(controller)) {
			ServiceWorker.restart(controller);
		}
		else if (!SC.isMyServiceRunning(ServiceWorker.class, controller)) {
			//reactivate service if it is terminated by the system
			Intent service_intent = new Intent(controller, ServiceWorker.class);

			SC.startService(controller, service_intent);
		}
		else {
			controller.sendBroadcast((new Intent()).setAction(DataReceiver.ACTION_NOTIFICATION_INVALIDATE));
		}

		//report to the firebase analytics
		SC.reportStatisticsToFirebase(controller, getArguments().getInt(ArgsNames.RATE_COUNTER), "Rate counter");
		// Three values are reported on every build: the rate counter, the ads setting and the
		// current time in milliseconds.
		SC.reportStatisticsToFirebase(controller, Settings.getShowAds(controller), "Ads");
		SC.reportStatisticsToFirebase(controller, System.currentTimeMillis(), "Last active");
	}

	/**
	 * Method is showing start messages dialog.
	 */
	private void checkForStartMessages() {
		// Skips all start messages while content is already on screen, so two overlays never
		// stack.
		if (isAnyContentShown()) return;

		// Each branch returns, so at most one message is shown per layout build, in the order
		// written.
		if (AppState.isFirstGUIRun(controller)) {
			//show welcome information about app and with tutorial message
			showContentFullWithTransparency(SupportedFeaturesFragment.newInstance());
			return;
		}

		if (StartMessages.showXiaomiAlert(controller)) {
			XiaomiMessageListener listener = new XiaomiMessageListener();

			SA.alert(controller, SC.res.getString(R.string.xiaomi_message),
					listener, listener, R.string.xiaomi_system_settings, R.string.xiaomi_later, this);

			// The alert is recorded as shown right away, whichever button the user later presses.
			StartMessages.onXiaomiAlertShown(controller);

			return;
		}

		// The rate dialog shows only when the counter is exactly 4; DialogListener then stores 0
		// or 0x40 (64), so the same value will not trigger it again unless the counter reaches 4
		// once more.
		if (getArguments().getInt(ArgsNames.RATE_COUNTER) == 4) {
			DialogListener listener = new DialogListener();

			AlertDialog.Builder builder = SA.alertBuilder(controller);
			builder.setMessage(R.string.rate_us);
			builder.setPositiveButton(R.string.rate_rate_5, listener);
			builder.setNegativeButton(R.string.rate_never, listener);
			builder.setNeutralButton(R.string.rate_later, listener);
			// Not cancelable, so the dialog closes only through one of its three buttons and the
			// counter is always rewritten.
			builder.setCancelable(false);

			builder.create().show();

			return;
		}

		if (StartMessages.doesHaveToShowChangeLog(controller)) {
			showContentFullWithTransparency(ChangeLogFragment.newInstance());
			StartMessages.onChangeLogShown(controller);

			return;
		}
	}

	@Override public void refreshActionBarIcons() {
		controller.menu.home();
	}

	@Override public int getActionBarType() {
		return MAIN;
	}

	//---------------------------------------------
	// ticking...
	//---------------------------------------------
	@Override public void tick(Data data) {
		// Ticks arriving before the layout is built, or after its views are released, are ignored.
		if (!isLayoutBuilt()) return;

		// Walks the pages from last to first; each page fragment the adapter returns is cast to
		// ITick, so every page must implement it, and pages not yet created come back null and are
		// skipped.
		for (int i = adapter.getCount() - 1; i >= 0; i--) {
			ITick tickable = (ITick) adapter.getFragmentByPosition(i);

			if (tickable != null) {
				tickable.tick(data);
			}
		}
	}

	//---------------------------------------------
	// view page
	//---------------------------------------------
	private int colors[][][];

	private TabsAdapter adapter;
	private ViewPager view_pager;
	private PagerStrip page_strip;

	public int getActivePageIndex() {
		// Maps the stored pager position to the three-page numbering: with three pages it is
		// returned as is, otherwise positions from 1 upward shift by one, so with two pages
		// position 1 becomes 2. adapter must be non-null here.
		int index = getArguments().getInt(ArgsNames.CURRENT_PAGE);;

		if (adapter.getCount() == 3) return index;
		return index >= 1 ? index + 1 : index;
	}

	/**
	 * Method is invalidating the info tab,
	 * and therefore reloading the information
	 * regarding device and current app state.
	 */
	public void invalidateInfo() {
		// adapter is null while no view exists, so the call does nothing then.
		if (adapter == null) return;

		// The info page is expected at the last position and is reloaded only if that fragment is
		// an InfoPageFragment.
		int last_page = adapter.getCount() - 1;
		FragmentWrapper last_tab = adapter.getFragmentByPosition(last_page);

		if (last_tab instanceof InfoPageFragment) {
			((InfoPageFragment) last_tab).invalidate();
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// Scroll events that arrive after the view is released are ignored.
		if (page_strip == null) return;

		page_strip.setData(position, positionOffset);
		changePageColor(position, positionOffset);
	}

	@Override
	public void onPageSelected(int position) {
		// Saving the position into the arguments keeps getActivePageIndex and the restore in
		// onResume in step with the visible page; the drawer is refreshed afterwards.
		getArguments().putInt(ArgsNames.CURRENT_PAGE, position);
		page_strip.setActiveViewIndex(position);

		controller.drawer_adapter.invalidate();
	}

	@Override public void onPageScrollStateChanged(int state) {}
	@Override public void onClick(View view) {
		if (view_pager != null) {
			view_pager.setCurrentItem((int) view.getTag());
		}
	}

	private void changePageColor(int position, float offset) {
		// position is the page on the left during a scroll and left_position the page after it,
		// with offset as the fraction moved toward that next page.
		int mixed_data[] = new int[3], left_position = position + 1;

		//we should compensate about information pager
		if (left_position == adapter.getCount()) {
			// On the last page both indexes are clamped to it, so the blend returns that page's
			// own color.
			position = left_position = adapter.getCount() - 1;
		}

		// Without GPU support the pager has one page fewer, so pager index 1 maps to color row 2.
		// Example with two pages, position 0 and offset 0.5: left_position 1 becomes 2, so blue
		// and green are blended halfway.
		if (!SupportedFeatures.isSupportedGPU(controller)) {
			//just because GPU will not be shown
			if (position == 1) position++;
			if (left_position == 1) left_position++;
		}

		mixColor(offset, colors[position][0], colors[left_position][0], mixed_data);

		ColorDrawable color_drawable = new ColorDrawable(Color.rgb(mixed_data[0], mixed_data[1], mixed_data[2]));

		controller.setMainColor(color_drawable);

		if (page_strip != null) {
			page_strip.setBackground(color_drawable);
		}

		// On KitKat the status bar reuses the main blend left in mixed_data; on other versions
		// mixed_data is overwritten with a blend of the dark colors.
		if (!SC.isKitKat()) {
			mixColor(offset, colors[position][1], colors[left_position][1], mixed_data);
		}

		controller.setStatusBarColor(Color.rgb(mixed_data[0], mixed_data[1], mixed_data[2]));
	}

	/**
	 * Method will perform gamma corrected mixing between two source colors.
	 * Result is written to the output array.
	 */
	private static void mixColor(float alpha, int source_a[], int source_b[], int output[]) {
		float mixed_color;

		// Runs over each channel from last to first; output.length sets how many channels are
		// mixed.
		for (int i = output.length; i>0; i--) {
			// Each channel is taken to linear light with gamma 2.2, blended linearly by alpha,
			// then raised to 1/2.2 again. Example: mixing 0 and 255 at alpha 0.5 gives 0.5 in
			// linear light, about 0.73 after conversion, which is 186.
			mixed_color = (float) Math.pow((float) source_a[i - 1] / 255, 2.2f);
			mixed_color += alpha * ((float) Math.pow((float) source_b[i - 1] / 255, 2.2f) - mixed_color);
			mixed_color = (float) Math.pow(mixed_color, 1 / 2.2f);

			output[i - 1] = Math.round(mixed_color * 255f);

			// Alpha between 0 and 1 keeps the result within range; the clamp limits the result to
			// 0..255 for any other alpha.
			if (output[i - 1] > 255) output[i - 1] = 255;
			if (output[i - 1] < 0) output[i - 1] = 0;
		}
	}

	//---------------------------------------------
	// dialogs
	//---------------------------------------------
	private final class DialogListener implements DialogInterface.OnClickListener {

		@Override public void onClick(DialogInterface dialogInterface, int which) {
			// Every answer is written both to Settings and to the arguments: rating or declining
			// stores 0x40 (64), while later stores 0, so the counter must climb back to 4 before
			// the dialog returns.
			switch (which) {
				case DialogInterface.BUTTON_POSITIVE: {
					openAppRating();
					Settings.setRateCounter(controller, 0x40);
					getArguments().putInt(ArgsNames.RATE_COUNTER, 0x40);

					SC.reportStatisticsToFirebase(controller, "Positive", "Rating", "Rate answer");
				}
				break;

				case DialogInterface.BUTTON_NEUTRAL: {
					Settings.setRateCounter(controller, 0);
					getArguments().putInt(ArgsNames.RATE_COUNTER, 0);

					SC.reportStatisticsToFirebase(controller, "Later", "Rating", "Rate answer");
				}
				break;

				case DialogInterface.BUTTON_NEGATIVE: {
					Settings.setRateCounter(controller, 0x40);
					getArguments().putInt(ArgsNames.RATE_COUNTER, 0x40);

					SC.reportStatisticsToFirebase(controller, "Negative", "Rating", "Rate answer");
				}
				break;
			}
		}

		/**
		 * Method is opening google play for rating current app,
		 * or the store page in a web browser in case
		 * google play is not installed.
		 */
		private void openAppRating() {
			String app_package_name = controller.getPackageName();

			// The market scheme intent is resolved first; the web store page is used only if no
			// matching activity is found.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + app_package_name));
			PackageManager pm = controller.getPackageManager();

			List<ResolveInfo> infos = pm.queryIntentActivities(intent, 0);
			boolean found_results = false;

			for (ResolveInfo info : infos) {
				// Only an activity from the Google Play Store package is accepted, and it is
				// targeted by its explicit component name.
				if (info.activityInfo.applicationInfo.packageName.equals("com.android.vending")) {
					ActivityInfo activity = info.activityInfo;
					ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);

					// These flags open the store in its own task, reset that task if needed and
					// clear activities above it.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					intent.setComponent(name);
					controller.startActivity(intent);

					found_results = true;
					break;
				}
			}

			if (!found_results) {
				intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + app_package_name));
				// Fallback started through the fragment rather than the controller when the store
				// app is not among the results.
				HomeFragment.this.startActivity(intent);
			}
		}
	}

	private final class XiaomiMessageListener implements DialogInterface.OnClickListener {
		@Override public void onClick(DialogInterface dialogInterface, int i) {
			// Only the positive button opens this app's system details settings screen; any other
			// answer just closes the alert.
			if (i != DialogInterface.BUTTON_POSITIVE) return;

			Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
			intent.setData(Uri.parse("package:" + controller.getPackageName()));

			startActivity(intent);
		}
	}

	//---------------------------------------------
	// argument names
	//---------------------------------------------
	private static final class ArgsNames {
		/**
		 * Keys of the arguments bundle, which holds the current page and the rate counter across
		 * view rebuilds.
		 */
		private static final String CURRENT_PAGE = "a";
		private static final String RATE_COUNTER = "b";
	}
}
