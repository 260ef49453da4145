package com.midato.cpumeter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.midato.cpumeter.fragments.FragmentScreen;
import com.midato.cpumeter.fragments.FragmentWrapper;
import com.midato.cpumeter.utilities.ActionBarMenu;
import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.utilities.async.AsyncJobManager;
import com.midato.cpumeter.utilities.persistent.AppState;
import com.midato.cpumeter.views.RootFrameLayout;

/**
 * Base activity. It owns the single fragment container (tag CONTROLLER), the action bar navigation
 * mode, and a counter that hands out fragment IDs.
 */
public class Controller extends AppCompatActivity
        implements FragmentManager.OnBackStackChangedListener {
    public AsyncJobManager job_manager;

    public boolean resumed;
    public boolean started_with_permissions;

    /**
     * This counter is written in onSaveInstanceState and read back in onCreate, so IDs handed out
     * after recreation carry on from the old instance instead of restarting.
     */
    public int fragment_id_generator;
    public static final class StateArgsNames {
        public static final String ID_GEN = "?"; // unique IDs for Fragments
    }

    public FrameLayout container;

    public RootFrameLayout screen;

    public View full_dim_background;
    public View full_dim_undismissible_background; // dims the whole screen(especially action bar)

    protected ActionBar action_bar;

    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.root);
        initFields();

        getSupportFragmentManager().addOnBackStackChangedListener(this);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // This must come after initFields, which resets the counter to 0. Only a restored instance
        // continues from the saved value.
        if (savedInstanceState != null) {
            fragment_id_generator = savedInstanceState.getInt(StateArgsNames.ID_GEN);
        }
	}

    public void onResume() {
		super.onResume();

        resumed = true;
	}

    /**
     * Returns true only on the first call for this activity instance. Later calls return false and
     * skip the version check.
     */
    public final boolean onAppStartsWithPermissions() {
        if (started_with_permissions) {
            return false;
        }
        started_with_permissions = true;
        AppState.checkForVersionsUpdate(this);
        return true;
    }

	public void onPause() {
        resumed = false;
		super.onPause();
	}

    protected void onDestroy() {
        super.onDestroy();

        // Jobs are cancelled while job_manager is still set. After this method the view fields are
        // null, so any later access to them throws.
        job_manager.cancelJobs();

        job_manager = null;
        container = null;
        full_dim_undismissible_background = null;
        full_dim_background = null;
        screen = null;
	}

    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(StateArgsNames.ID_GEN, fragment_id_generator);
    }

    public void onBackStackChanged() {
        invalidateActionBar();
    }

    /**
     * While a fragment tagged UNDISMISSIBLE is present, the back key is ignored completely.
     * Otherwise the press goes to onBackPressedForced.
     */
    public final void onBackPressed() {
        if (getSupportFragmentManager().findFragmentByTag(SC.FragmentTag.UNDISMISSIBLE) == null) {
            onBackPressedForced();
        }
    }

    public void onBackPressedForced() {
        // The current screen gets the first chance to consume back. The default pop or finish runs
        // only when it returns false.
        if (!getFragmentScreen().dispatchOnBackPressed()) {
            super.onBackPressed();
        }
    }

    public ActionBarMenu menu;

    /**
     * Does nothing before the first CONTROLLER fragment exists. Icons are refreshed only once the
     * options menu has been created. Action bar type MAIN shows the menu icon, BACK shows the back
     * arrow, and any other value hides the home button.
     */
    public void invalidateActionBar() {
        FragmentScreen curr_fragment = getFragmentScreen();

        if (curr_fragment == null) {
            return;
        }
        if (menu != null) {
            curr_fragment.refreshActionBarIcons();
        }
        switch (curr_fragment.getActionBarType()) {
            case FragmentScreen.MAIN: {
                enableMainNavigation();
            } break;
            case FragmentScreen.BACK: {
                enableBackNavigation();
            } break;
            default: {
                disableNavigation();
            } break;
        }
    }
    // main checked drawer fragment
    private void enableMainNavigation() {
        action_bar.setDisplayHomeAsUpEnabled(true);
        action_bar.setHomeAsUpIndicator(R.drawable.vector_menu);
    }
    private void enableBackNavigation() {
        action_bar.setDisplayHomeAsUpEnabled(true);
        action_bar.setHomeAsUpIndicator(R.drawable.vector_back);
    }
    private void disableNavigation() {
        action_bar.setDisplayHomeAsUpEnabled(false);
    }

    protected void initFields() {
        job_manager = new AsyncJobManager();
        screen = findViewById(R.id.screen);
        container = screen.findViewById(R.id.container);
        full_dim_background = findViewById(R.id.full_dim_background);
        full_dim_undismissible_background = findViewById(R.id.full_dim_undismissible_background);

        resumed = false;
        started_with_permissions = false;
        fragment_id_generator = 0;

        setSupportActionBar(screen.findViewById(R.id.toolbar));
        action_bar = getSupportActionBar();
        action_bar.setTitle(R.string.app_name);

        full_dim_background.setOnClickListener(new View.OnClickListener() {
            public final void onClick(View v) {
                getFragmentScreen().hideContent();
            }
        });
        // Calling setOnClickListener makes a view clickable, so this turns the dim background's
        // clicks off again until it is enabled elsewhere.
        full_dim_background.setClickable(false);
    }

    /**
     * Puts the fragment in the container as CONTROLLER without a back stack entry, committed
     * synchronously even after state is saved. The fragment must already have arguments;
     * ArgsNames.ID receives its ID.
     */
    protected final void addFirstFragment(FragmentWrapper fragment, boolean enter_anim) {
        int frag_id = getNextFragId();

        Bundle fragment_args = fragment.getArguments();
        fragment_args.putInt(FragmentWrapper.ArgsNames.ID, frag_id);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        if (enter_anim) {
            transaction.setCustomAnimations(
                    R.anim.show_view, R.anim.fade_out, R.anim.fade_in, R.anim.show_view_back);
        }
        transaction.replace(R.id.container, fragment, SC.FragmentTag.CONTROLLER);
        transaction.commitNowAllowingStateLoss();
    }
    public final void replaceFirstFragment(FragmentWrapper fragment) {
        // Clears the whole back stack so the new fragment becomes the root.
        getSupportFragmentManager().popBackStackImmediate(
                null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        addFirstFragment(fragment, true);
        // The replace is not added to the back stack, so the listener is not triggered by it. Call
        // it directly to refresh the action bar.
        onBackStackChanged();
    }

    /**
     * Post-increment: successive calls return 0, 1, 2, and so on.
     */
    public final int getNextFragId() {
        return fragment_id_generator++;
    }

    public final LayoutInflater getInflater() {
		return (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    public void redirect(FragmentScreen fragment) {
        // NOTE: adds redirected view to backstack too, so "back button" will return to previous
        if (!getFragmentScreen().getClass().equals(fragment.getClass())) {
            FragmentManager fm = getSupportFragmentManager();

            Bundle fragment_args = fragment.getArguments();
            fragment_args.putInt(FragmentWrapper.ArgsNames.ID, getNextFragId());

            FragmentTransaction transaction = fm.beginTransaction();

            transaction.setCustomAnimations(
                    R.anim.show_view, R.anim.fade_out, R.anim.fade_in, R.anim.show_view_back);
            transaction.replace(R.id.container, fragment, SC.FragmentTag.CONTROLLER);
            transaction.addToBackStack(fragment.backStackName());
            // imp!: currently for redirecting this will cause STATE loss
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Every replace uses tag CONTROLLER, so this is the visible screen. It is null before the first
     * fragment is added.
     */
    public FragmentScreen getFragmentScreen() {
        return (FragmentScreen)getSupportFragmentManager().
                findFragmentByTag(SC.FragmentTag.CONTROLLER);
    }

    public void hideKeyboard() {
        View focused_view = getCurrentFocus();

        if (focused_view != null) {
            InputMethodManager input_manager =
                    (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);

            input_manager.hideSoftInputFromWindow(focused_view.getWindowToken(), 0);
        }
    }
}
