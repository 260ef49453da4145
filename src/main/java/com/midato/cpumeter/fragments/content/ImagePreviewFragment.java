/*
 * Shows a single image resource full screen with a back control. newInstance stores the drawable
 * resource id in the arguments Bundle, and buildLayout reads it back to fill the image view.
 * Tapping the back view forces a back press through the controller.
 */
package com.midato.cpumeter.fragments.content;

import android.os.Bundle;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.ViewGroup;

import com.midato.cpumeter.R;
import com.midato.cpumeter.fragments.FragmentWrapper;
import com.midato.cpumeter.utilities.SC;

public final class ImagePreviewFragment extends FragmentWrapper implements View.OnClickListener {
    @Override
    public String tag() { return SC.FragmentTag.IMAGE_PREVIEW; }

    private static final class ArgsNames {
        /**
         * Bundle key for the image resource id, written by newInstance and read in buildLayout.
         */
        private final static String IMAGE_RES_ID = "a";
    }

    public final static ImagePreviewFragment newInstance(int imageResId) {
        ImagePreviewFragment fragment = new ImagePreviewFragment();

        Bundle args = new Bundle();
        args.putInt(ArgsNames.IMAGE_RES_ID, imageResId);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    protected final void buildLayout() {
        ViewGroup vg = layout_wrapper;

        // Inflated detached (attachToRoot false) and fully set up before the wrapper is cleared
        // and the view is added.
        View v = controller.getInflater().inflate(R.layout.fragment_content_image_preview, vg, false);
        v.findViewById(R.id.back).setOnClickListener(this);
        ((AppCompatImageView) v.findViewById(R.id.image)).setImageResource(getArguments().getInt(ArgsNames.IMAGE_RES_ID));

        vg.removeAllViews();
        vg.addView(v);
    }

    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.back) {
            controller.onBackPressedForced();
        }
    }


}
