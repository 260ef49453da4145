/*
 * Concrete activity of the app. It applies the stored light or dark theme before any view is
 * inflated and adds HomeFragment as the first screen on a fresh start. It creates a PurchaseHelper
 * along with the other fields and releases it on destroy. It builds the options menu only when it
 * is the controller that TheApplication tracks, and it pushes the donations and purchases screens
 * through redirect. Several methods recolor the action bar and the below_toolbar view, which is
 * looked up on the whole window and null-checked wherever it is used.
 */
package com.midato.cpumeter;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;

import com.midato.cpumeter.fragments.screen.DonationsFragment;
import com.midato.cpumeter.fragments.screen.HomeFragment;
import com.midato.cpumeter.fragments.screen.PurchaseFragment;
import com.midato.cpumeter.utilities.ActionBarMenu;
import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.utilities.helpers.PurchaseHelper;
import com.midato.cpumeter.utilities.persistent.Settings;

public class TheActivity extends ControllerDrawer {
    private FrameLayout ads_container;
    private View below_toolbar;

    public PurchaseHelper purchase_helper;

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        // call this before super, because when recreating, it pick theme correctly
        invalidateTheme(false);
        super.onCreate(savedInstanceState);

        if (SC.tablet) {
            getWindow().setBackgroundDrawable(new ColorDrawable(SC.Color.FOREGROUND_GRAY_LIGHTEST));
        }

        // Only a fresh start adds the home screen. On recreation the fragment manager restores the
        // CONTROLLER fragment and Controller restores the ID counter, so
        // Settings.incrementAndGetRateCounter is called once per fresh start and not on
        // recreation.
        if (savedInstanceState == null) {
            addFirstFragment(HomeFragment.newInstance(
                    this, Settings.incrementAndGetRateCounter(this)), false);
        }
    }

    @Override
    protected final void initFields() {
        super.initFields();

        ads_container = screen.findViewById(R.id.ads_container);

        below_toolbar = findViewById(R.id.below_toolbar);

        // This runs inside super.onCreate, so the helper exists before the first fragment is
        // added.
        purchase_helper = new PurchaseHelper(this);
    }
    @Override
    public final void onDestroy() {
        super.onDestroy();

        ads_container = null;

        below_toolbar = null;

        // The helper is released after super.onDestroy, which has already cancelled the base
        // activity's jobs.
        purchase_helper.onDestroy();
        purchase_helper = null;
    }

    // Action bar actions
    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Only the activity registered as TheApplication.controller, the most recently created
        // Controller, keeps a menu; any other activity gets the default behaviour.
        if (((TheApplication) getApplication()).controller != this) {
            return super.onCreateOptionsMenu(menu);
        }

        // Once menu is set, Controller.invalidateActionBar refreshes the screen's icons from then
        // on. Calling it right away catches up on the earlier refreshes that skipped the icons
        // while menu was null.
        this.menu = new ActionBarMenu(menu);
        invalidateActionBar();

        return true;
    }
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // The current screen consumes items first. The donations and purchases items open a new
        // screen, then still fall through to super, which also handles home.
        if (getFragmentScreen().onOptionsItemSelected(item)) {
            return true;
        }
        switch (item.getItemId()) {
            case ActionBarMenu.Id.DONATIONS: {
                // redirect ignores the request when the current screen is already of the same
                // class, so picking the item again on that screen adds nothing to the back stack.
                redirect(DonationsFragment.newInstance(TheActivity.this));
            } break;
            case ActionBarMenu.Id.PURCHASES: {
                redirect(PurchaseFragment.newInstance(TheActivity.this));
            } break;
        }

        return super.onOptionsItemSelected(item);
    }
    @Override
    public final void invalidateActionBar() {
        super.invalidateActionBar();

        // On tablets, each refresh repaints both bars in SC.Color.BLUE after the base and drawer
        // updates have run.
        if (SC.tablet) { // set app's color
            ColorDrawable main_color = new ColorDrawable(SC.Color.BLUE);

            if (action_bar != null) {
                action_bar.setBackgroundDrawable(main_color);
            }
            if (below_toolbar != null) {
                below_toolbar.setBackground(main_color);
            }
        }
    }

    public final void invalidateTheme(boolean recreate_activity_now) {
        if (Settings.isLightThemeActive(this)) {
            setThemeLight();
        } else {
            setThemeDark();
        }

        SC.Color.init(this);

        // With true, recreate() restarts the activity, and its onCreate calls this again with
        // false, so the new instance inflates its views with the theme chosen here.
        if (recreate_activity_now) {
            recreate();
        }
    }
    public final void setThemeLight() {
        setTheme(R.style.AppThemeLight);
    }
    public final void setThemeDark() {
        setTheme(R.style.AppThemeDark);
    }

    public final void setMainColor(int color) {
        setMainColor(new ColorDrawable(color));
    }
    public final void setStatusBarColor(int color) {
        screen.setStatusBarColor(color);
    }

    /**
     * Each view gets its own new drawable with the same color value, so the caller's drawable is
     * never attached to a view.
     */
    public final void setMainColor(ColorDrawable color) {
        action_bar.setBackgroundDrawable(new ColorDrawable(color.getColor()));

        if (below_toolbar != null) {
            below_toolbar.setBackground(new ColorDrawable(color.getColor()));
        }
    }
}
