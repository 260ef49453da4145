/*
 * Adds a left-side navigation drawer to the base activity. initFields, which Controller.onCreate
 * calls, first builds the base views and then the drawer list and its adapter. Back presses close
 * an open drawer before they reach the screen. The home button opens the drawer on MAIN screens
 * and acts as back elsewhere. Each action bar refresh also refreshes the adapter and sets the
 * drawer's lock mode.
 */
package com.midato.cpumeter;

import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MenuItem;

import com.midato.cpumeter.adapters.DrawerAdapter;
import com.midato.cpumeter.fragments.FragmentScreen;
import com.midato.cpumeter.graphics.ItemDecoration;
import com.midato.cpumeter.utilities.SC;

public class ControllerDrawer extends Controller {
    private RecyclerView drawer;
    public DrawerAdapter drawer_adapter;
    private DrawerLayout drawer_layout;

    /**
     * The base teardown runs first and cancels the jobs, then the drawer references are dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        drawer = null;
        drawer_adapter = null;
        drawer_layout = null;
    }

    /**
     * While the drawer is open, a back press only closes it, and the screen and back stack see
     * nothing until the next press.
     */
    public void onBackPressedForced() {
        if (drawer_layout.isDrawerOpen(Gravity.LEFT)) {
            drawer_layout.closeDrawer(Gravity.LEFT);
        } else {
            super.onBackPressedForced();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                // MAIN screens show the menu icon, so home opens the drawer. Otherwise home acts
                // as back, including the UNDISMISSIBLE check and the screen dispatch.
                if (getFragmentScreen().getActionBarType() == FragmentScreen.MAIN) {
                    drawer_layout.openDrawer(Gravity.LEFT);
                } else {
                    onBackPressed(); // include dispatch method
                }
            } break;
            // Any other item goes to the platform handler, and its result is returned as is.
            default: return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    public void invalidateActionBar() {
        super.invalidateActionBar();

        drawer_adapter.invalidate();
        // The drawer can be swiped open only on MAIN screens. Everywhere else it stays locked
        // closed.
        drawer_layout.setDrawerLockMode(getFragmentScreen().getActionBarType() ==
                FragmentScreen.MAIN ? // in case on drawer fragment
                        DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    protected void initFields() {
        super.initFields();

        initDrawer();
    }
    /**
     * drawer_layout is taken from the list's parent, so the layout must place the drawer
     * RecyclerView directly inside the DrawerLayout or the cast fails.
     */
    private void initDrawer() {
        ItemDecoration decor =
                new ItemDecoration(SC.Color.FOREGROUND_GRAY_LIGHTEST, SC.DP.DP_1);

        drawer = findViewById(R.id.drawer);
        drawer_layout = (DrawerLayout) drawer.getParent();

        drawer_layout.setScrimColor(SC.Color.BLACK_20);
        drawer_adapter = new DrawerAdapter(this, drawer_layout);
        drawer.setAdapter(drawer_adapter);
        drawer.setLayoutManager(new LinearLayoutManager(this));
        drawer.addItemDecoration(decor);
        // The list is declared fixed-size, so changes to the items do not resize the list view
        // itself.
        drawer.setHasFixedSize(true);
    }
}
