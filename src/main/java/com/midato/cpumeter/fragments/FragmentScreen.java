/*
 * Screen-level fragments that can lay content over the whole activity in two full-screen
 * containers, a dismissible one and an undismissible one, each with a dim background view held by
 * the controller. showContent sends a fragment to a container, fades in the matching background in
 * the chosen color, and records that in the argument bundle. hideContent fades out each background
 * recorded as active before the base class removes the content. Because the flags and the color
 * live in the arguments, initDimView can put the backgrounds back at once when the view is
 * rebuilt.
 */
package com.midato.cpumeter.fragments;

import android.os.Bundle;
import android.view.View;

import com.midato.cpumeter.R;
import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.views.LayoutAnimationWrapper;

public abstract class FragmentScreen extends FragmentWrapper
{
        public static final int MAIN = 1;
        public static final int BACK = 2;
        public static final int NONE = 3;

        /**
         * Bundle keys for the full-dim state. They share one argument bundle with the base keys,
         * so the characters must not clash with them.
         */
        private static final class ArgsNames extends FragmentWrapper.ArgsNames
        {
                private static final String FULL_DIM = "$";
                private static final String FULL_DIM_PROHIBIT = "#";
                private static final String FULL_DIM_TRANSPARENT_COLOR = "%";
        }

        public abstract int getActionBarType();
        public abstract void refreshActionBarIcons();

        @Override
        public final String tag()
        {
            // Every screen has the same tag. A content fragment tagged UNDISMISSIBLE is routed to
            // the undismissible container.
            return SC.FragmentTag.CONTROLLER;
        }

        /**
         * @return back stack name, or null by default.
         */
        public String backStackName()
        {
            return null;
        }

        @Override
        protected final void initArguments()
        {
            Bundle args = getArguments();

            super.initArguments();

            // Each put writes back the stored value, or the default when the key is absent, so
            // state kept across view rebuilds survives and missing keys become false or 0.
            args.putBoolean(FragmentScreen.ArgsNames.FULL_DIM, args.getBoolean(FragmentScreen.ArgsNames.FULL_DIM, false));
            args.putBoolean(FragmentScreen.ArgsNames.FULL_DIM_PROHIBIT, args.getBoolean(FragmentScreen.ArgsNames.FULL_DIM_PROHIBIT, false));
            args.putInt(FragmentScreen.ArgsNames.FULL_DIM_TRANSPARENT_COLOR, args.getInt(FragmentScreen.ArgsNames.FULL_DIM_TRANSPARENT_COLOR, 0));
        }

        @Override
        protected final void initDimView(LayoutAnimationWrapper wrapper)
        {
            Bundle args = getArguments();
            // Only one color is stored, and both backgrounds are restored with it.
            int dim_color = args.getInt(FragmentScreen.ArgsNames.FULL_DIM_TRANSPARENT_COLOR);

            // The base call adds this fragment's own dimmer before the full-screen backgrounds are
            // restored.
            super.initDimView(wrapper);

            if(args.getBoolean(FragmentScreen.ArgsNames.FULL_DIM))
                restoreDimStateToView(controller.full_dim_background, dim_color);

            if(args.getBoolean(FragmentScreen.ArgsNames.FULL_DIM_PROHIBIT))
                restoreDimStateToView(controller.full_dim_undismissible_background, dim_color);
        }

        public final boolean isAnyProhibitContent()
        {
            return getArguments().getBoolean(FragmentScreen.ArgsNames.FULL_DIM_PROHIBIT, false);
        }

        public final void showContentFull(FragmentWrapper fragment)
        {
            // Stores color 0, which as an ARGB int is fully transparent, so the full background
            // dims without any visible tint.
            getArguments().putInt(FragmentScreen.ArgsNames.FULL_DIM_TRANSPARENT_COLOR, 0);
            showContent(fragment, R.id.full_dim_container);
        }

        public final void showContentFullWithTransparency(FragmentWrapper fragment)
        {
            showContentFullWithTransparency(fragment, SC.Color.BLACK_20);
        }

        public final void showContentFullWithTransparency(FragmentWrapper fragment, int dim_color)
        {
            getArguments().putInt(FragmentScreen.ArgsNames.FULL_DIM_TRANSPARENT_COLOR, dim_color);
            // Fragments tagged UNDISMISSIBLE go to the undismissible overlay and set
            // FULL_DIM_PROHIBIT, which isAnyProhibitContent reports.
            showContent(fragment, fragment.tag().equals(SC.FragmentTag.UNDISMISSIBLE) ? R.id.full_dim_undismissible_container : R.id.full_dim_container);
        }

        /**
         * The base call adds the fragment and its back-stack entry. Here only the two full-screen
         * container ids change the dim state; any other id, such as this fragment's own wrapper
         * id, leaves the flags alone.
         */
        @Override
        protected void showContent(FragmentWrapper fragment, int fp_id)
        {
            super.showContent(fragment, fp_id);

            Bundle args = getArguments();
            int dim_color = args.getInt(FragmentScreen.ArgsNames.FULL_DIM_TRANSPARENT_COLOR);

            if(fp_id == R.id.full_dim_undismissible_container) {
                dimContainer(controller.full_dim_undismissible_background, dim_color);
                args.putBoolean(FragmentScreen.ArgsNames.FULL_DIM_PROHIBIT, true);

            } else if(fp_id == R.id.full_dim_container) {
                dimContainer(controller.full_dim_background, dim_color);
                args.putBoolean(FragmentScreen.ArgsNames.FULL_DIM, true);
            }
        }

        @Override
        public final void hideContent()
        {
            Bundle args = getArguments();
            // Both flags are read and cleared even when no content is shown, and this happens
            // before the base call runs navigateBack, which undims this fragment's own dimmer.
            boolean full_dim = args.getBoolean(ArgsNames.FULL_DIM);
            boolean full_dim_prohibit = args.getBoolean(ArgsNames.FULL_DIM_PROHIBIT);

            if(full_dim) {
                undimContainer(controller.full_dim_background);
                args.putBoolean(FragmentScreen.ArgsNames.FULL_DIM, false);
            }

            if(full_dim_prohibit) {
                undimContainer(controller.full_dim_undismissible_background);
                args.putBoolean(FragmentScreen.ArgsNames.FULL_DIM_PROHIBIT, false);
            }

            super.hideContent();
        }

        /**
         * Making the background clickable lets it take touches while it is shown. The color is set
         * directly, while the fade-in only changes alpha.
         */
        private static void dimContainer(View dimmer, int color)
        {
            dimmer.setClickable(true);
            dimmer.animate().alpha(1.0f).start();
            dimmer.setBackgroundColor(color);
        }

        /**
         * Without clickable set, the faded view stops taking touches, so they reach the views
         * under it.
         */
        private static void undimContainer(final View dimmer)
        {
            dimmer.animate().alpha(0.0f).start();
            dimmer.setClickable(false);
        }
    }
