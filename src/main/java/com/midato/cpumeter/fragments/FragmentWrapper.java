/*
 * Base fragment that wraps each screen or content piece in a LayoutAnimationWrapper, gates layout
 * building on runtime permissions, and shows nested content fragments over itself behind a dimming
 * view. State that must outlive a view rebuild, namely the dim flag and the tag of the active
 * content fragment, is kept in the arguments bundle. The job manager, dialog and wrapper are
 * created in onCreateView and cleared in onDestroyView. Each onResume checks permissions: without
 * them a loading view is shown, and with them buildLayout runs once per view. When the stored
 * active tag equals this fragment's own tag, no content is shown, and back presses go to the
 * active content first.
 */
package com.midato.cpumeter.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.midato.cpumeter.R;
import com.midato.cpumeter.TheActivity;
import com.midato.cpumeter.utilities.SA;
import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.utilities.async.AsyncJobManager;
import com.midato.cpumeter.utilities.helpers.PermissionsHelper;
import com.midato.cpumeter.views.LayoutAnimationWrapper;

import java.util.LinkedList;

public abstract class FragmentWrapper extends Fragment implements DialogInterface.OnClickListener
{
        public static class ArgsNames
        {
                public static final String ID = "!";
                public static final String DIM = "~";
                private static final String ACTIVE_FRAGMENT_TAG = "@";
        }

        /**
         * UNINIT means nothing is shown yet, INIT means the loading view is in place, and BUILT
         * means buildLayout has run. The state resets to UNINIT whenever a view is created or
         * destroyed.
         */
        private static final class LayoutState
        {
                public static final int UNINIT = 0;
                public static final int INIT = 1;
                public static final int BUILT = 2;
        }

        /**
         * Request code passed to ActivityCompat.requestPermissions.
         */
        private static final int MISSING_PERMISSIONS = 1;

        /**
         * Set in onAttach and set to null in onDetach.
         */
        public TheActivity controller;

        public AsyncJobManager job_manager;
        public AlertDialog alert_dialog;

        protected String[] permissions = new String[0]; // Set in subclasses; checked together with PermissionsHelper.permissions.

        /**
         * Reset only in onCreate. Only the first resume asks the system for permissions; later
         * resumes that still lack them show the dialog instead.
         */
        private int num_of_resumes;
        private int layout_state;

        /**
         * True from onCreate until a view exists, and again after onDestroyView; buildLayoutSignal
         * checks it.
         */
        protected boolean destroyed_view;
        protected boolean has_permissions;

        protected LayoutAnimationWrapper layout_wrapper;

        private View dimmer;

        /**
         * Used as the fragment-manager tag when this fragment is shown as content, and as the "no
         * content shown" marker stored under ACTIVE_FRAGMENT_TAG.
         */
        protected String tag()
        {
            return "";
        }

        public final FragmentManager fragmentManager()
        {
            // Screens add content to the manager that holds them, while content fragments nest
            // their own content in their child manager.
            return this instanceof FragmentScreen ? getFragmentManager() : getChildFragmentManager();
        }

        @Override
        public final void onAttach(Context context)
        {
            super.onAttach(context);

            // The host must be a TheActivity, or the cast throws.
            this.controller = (TheActivity) context;
        }

        @Override
        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);

            destroyed_view = true;
            num_of_resumes = 0;
            layout_state = LayoutState.UNINIT;
        }

        public void onCreateView(Bundle savedInstanceState)
        {
            onCreateView(savedInstanceState, new LayoutAnimationWrapper(controller));
        }

        public void onCreateView(Bundle savedInstanceState, LayoutAnimationWrapper layout_wrapper)
        {
            // By default the wrapper fills its parent.
            onCreateView(savedInstanceState, layout_wrapper, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

    public void onCreateView(Bundle savedInstanceState, LayoutAnimationWrapper wrapper, FrameLayout.LayoutParams lp)
        {
            job_manager = new AsyncJobManager();
            destroyed_view = false;
            alert_dialog = null;

            layout_wrapper = wrapper;
            layout_wrapper.setLayoutParams(lp);
            // Needs an arguments bundle. The ID was given by the parent's showContent, and the
            // wrapper takes it as its view id so it can serve as the container for this fragment's
            // own content.
            layout_wrapper.setId(getArguments().getInt(ArgsNames.ID));
            initArguments();
        }

        @Override
        public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
        {
            onCreateView(savedInstanceState);
            initDimView(layout_wrapper);
            // Resetting the state makes the next onResume build again into the new wrapper.
            layout_state = LayoutState.UNINIT;

		    return layout_wrapper;
        }

        @Override
        public void onResume()
        {
            super.onResume();

            // The check is true only on the first resume since onCreate. For example, if the
            // system dialog is denied on the first resume, the next resume shows this class's
            // alert dialog instead.
            checkForPermissions(num_of_resumes++ == 0);

            // Each resume without permissions shows the loading view once per layout state. Each
            // resume with permissions calls both hooks, but buildLayout runs only once, so the
            // state moves from INIT to BUILT once permissions are granted.
            if(!has_permissions) {
                if(layout_state != LayoutState.INIT) {
                    initLayout();
                    layout_state = LayoutState.INIT;
                }

            } else {
                controller.onAppStartsWithPermissions();
                onResumeWithPermissions();

                if(layout_state != LayoutState.BUILT) {
                    buildLayout();
                    layout_state = LayoutState.BUILT;
                }
            }
        }

        @Override
        public final void onDetach()
        {
            controller = null;

            super.onDetach();
        }

        @Override
        public void onDestroyView()
        {
            // View-scoped resources are released before super, so no job or dialog outlives the
            // view.
            job_manager.cancelJobs();
            job_manager = null;
            destroyed_view = true;
            layout_wrapper = null;
            layout_state = LayoutState.UNINIT;

            if(alert_dialog != null) {
                alert_dialog.dismiss();
                alert_dialog = null;
            }

            super.onDestroyView();
        }

        protected void initArguments()
        {
            Bundle args = getArguments();
            args.putBoolean(FragmentWrapper.ArgsNames.DIM, args.getBoolean(FragmentWrapper.ArgsNames.DIM, false));
            // The active tag defaults to this fragment's own tag, which means no content is shown.
            args.putString(ArgsNames.ACTIVE_FRAGMENT_TAG, args.getString(ArgsNames.ACTIVE_FRAGMENT_TAG, tag()));
        }

        /**
         * Returns true when the press was handled. Active content gets it first, recursively; if
         * that content does not consume it, the content is hidden. After that come this fragment's
         * onBackPressed hook and then the back stack, and false lets the caller handle the press.
         */
        public final boolean dispatchOnBackPressed()
        {
            FragmentManager fm = fragmentManager();

            if(isAnyContentShown()) {
                if(!((FragmentWrapper) fm.findFragmentByTag(getArguments().getString(ArgsNames.ACTIVE_FRAGMENT_TAG))).dispatchOnBackPressed())
                    hideContent();

                return true;
            }

            if(onBackPressed())
                return true;

            if(fm.getBackStackEntryCount() != 0)
            {
                navigateBack();
                return true;
            }

            return false;
        }

        public void showContent(FragmentWrapper fragment)
        {
            showContent(fragment, layout_wrapper.getId());
            dim();
        }

        protected void showContent(FragmentWrapper fragment, int fp_id)
        {
            Bundle args = getArguments();

            // If content is already shown, it is hidden first, so only one content fragment is
            // active at a time.
            if(!tag().equals(args.getString(ArgsNames.ACTIVE_FRAGMENT_TAG)))
                hideContent();

            args.putString(ArgsNames.ACTIVE_FRAGMENT_TAG, fragment.tag());
            // Gives the child a fresh id before it is added; its onCreateView turns that id into
            // its wrapper's view id.
            fragment.getArguments().putInt(ArgsNames.ID, controller.getNextFragId());

            FragmentTransaction ft = fragmentManager().beginTransaction();
            ft.setCustomAnimations(  R.anim.show_content,
                    R.anim.hide_content,
                    R.anim.show_content,
                    R.anim.hide_content);

            ft.add(fp_id, fragment, fragment.tag());
            ft.addToBackStack(fragment.tag());
            // Allowing state loss lets the commit go through even after the activity has saved its
            // state.
            ft.commitAllowingStateLoss();
        }

        public void hideContent()
        {
            if(isAnyContentShown())
                navigateBack();
        }

        private void navigateBack()
        {
            FragmentManager fm = fragmentManager();
            Bundle args = getArguments();

            // When the activity is flagged resumed, the back stack is popped, which plays the
            // reverse animations. Otherwise the active fragment is found by tag and removed in a
            // transaction that allows state loss.
            if(controller.resumed)
                fm.popBackStack();
            else {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(fm.findFragmentByTag(args.getString(ArgsNames.ACTIVE_FRAGMENT_TAG)));
                ft.commitAllowingStateLoss();
            }

            // Putting back this fragment's own tag marks that no content is shown.
            args.putString(ArgsNames.ACTIVE_FRAGMENT_TAG, tag());
            undim();
        }

        public final boolean isAnyContentShown()
        {
            return !tag().equals(getArguments().getString(ArgsNames.ACTIVE_FRAGMENT_TAG));
        }

        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
            // The positive button checks again and asks the system for the missing permissions;
            // the negative button passes a back press to the activity.
            switch(which)
            {
                case DialogInterface.BUTTON_POSITIVE:
                    checkForPermissions(true);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    controller.onBackPressed();
                    break;
            }
        }

        public boolean onBackPressed()
        {
            return false;
        }

        protected void onResumeWithPermissions()
        {

        }

        protected void initLayout()
        {
            // Replaces every child of the wrapper with the loading view.
            layout_wrapper.removeAllViews();
            layout_wrapper.addView(SA.getLoadingView(controller));
        }

        protected void buildLayout()
        {

        }

        /**
         * Skips building when no view exists.
         */
        protected void buildLayoutSignal()
        {
            if(!destroyed_view)
                buildLayout();
        }

        public final boolean isLayoutBuilt()
        {
            return layout_state == LayoutState.BUILT;
        }

        /**
         * Counts granted permissions across this fragment's list and the shared PermissionsHelper
         * list. needed_perms is created only when one is missing, so it is non-null whenever
         * has_permissions is false. For example, with 2 own and 1 shared permission and 2 granted,
         * 2 is not equal to 3, and needed_perms holds the one that is missing. Below Marshmallow
         * there are no runtime permissions, so the check always passes.
         */
        protected final void checkForPermissions(boolean request_perms)
        {
            if(SC.isGTEMarshmallow()) {
                LinkedList<String> needed_perms = null;
                int granted = 0;

                for(int i = permissions.length - 1; i >= 0; --i) {
                    if(ContextCompat.checkSelfPermission(controller, permissions[i]) == PackageManager.PERMISSION_GRANTED)
                        ++granted;

                    else {
                        if(needed_perms == null)
                            needed_perms = new LinkedList<>();

                        needed_perms.add(permissions[i]);
                    }
                }

                for(int i = PermissionsHelper.permissions.length - 1; i >= 0; --i) {
                    if(ContextCompat.checkSelfPermission(controller, PermissionsHelper.permissions[i]) == PackageManager.PERMISSION_GRANTED)
                        ++granted;

                    else {
                        if(needed_perms == null)
                            needed_perms = new LinkedList<>();

                        needed_perms.add(PermissionsHelper.permissions[i]);
                    }
                }

                has_permissions = granted == permissions.length + PermissionsHelper.permissions.length;

                if(!has_permissions) {
                    if(request_perms) {
                        String[] needed_perms_arr = new String[needed_perms.size()];
                        int index = 0;

                        // Copies the list into an array. Its order is reversed from declaration
                        // order, because both loops run from the end.
                        for(String needed_perm : needed_perms)
                            needed_perms_arr[index++] = needed_perm;

                        ActivityCompat.requestPermissions(controller, needed_perms_arr, MISSING_PERMISSIONS);

                    } else {
                        AlertDialog.Builder adb = new AlertDialog.Builder(controller, R.style.AlertDialogLight);
                        adb.setTitle(R.string.permissions);
                        adb.setMessage(R.string.permissions_msg);
                        // Both buttons send their clicks to onClick in this fragment.
                        adb.setPositiveButton(R.string.ok, FragmentWrapper.this);
                        adb.setNegativeButton(R.string.back, FragmentWrapper.this);
                        alert_dialog = adb.create();
                        alert_dialog.show();
                    }
                }

            } else
                has_permissions = true;
        }

        public final void dim()
        {
            dimmer.setClickable(true);
            dimmer.animate().alpha(1.0f).start();

            // Recording the flag lets initDimView restore the dim after the view is rebuilt.
            getArguments().putBoolean(ArgsNames.DIM, true);
        }

        public final void undim()
        {
            dimmer.setClickable(false);
            dimmer.animate().alpha(0.0f).start();

            getArguments().putBoolean(ArgsNames.DIM, false);
        }

        protected void initDimView(LayoutAnimationWrapper layout_wrapper)
        {
            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

            // A full-size overlay that starts invisible and lets touches through; once dimmed, a
            // tap on it hides the content.
            dimmer = new View(controller);
            dimmer.setLayoutParams(lp);
            dimmer.setAlpha(0.0f);
            dimmer.setBackgroundColor(SC.Color.BLACK_20);
            dimmer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    hideContent();
                }
            });
            dimmer.setClickable(false);
            dimmer.setTag(ArgsNames.DIM);
            layout_wrapper.addView(dimmer);

            if(getArguments().getBoolean(ArgsNames.DIM))
                restoreDimStateToView(dimmer, SC.Color.BLACK_20);
        }

        /**
         * Sets alpha directly rather than animating it, so the restored state shows at once.
         */
        protected static void restoreDimStateToView(View dimmer, int color)
        {
            dimmer.setClickable(true);
            dimmer.setAlpha(1.0f);
            dimmer.setBackgroundColor(color);
        }


}
