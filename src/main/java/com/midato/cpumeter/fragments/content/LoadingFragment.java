/*
 * Shows a loading screen under the undismissible fragment tag, the same tag the ads prompt uses.
 * buildLayout only clears the wrapper and inflates the loading layout, and there are no arguments
 * or click handlers.
 */
package com.midato.cpumeter.fragments.content;

import android.os.Bundle;
import android.view.ViewGroup;

import com.midato.cpumeter.R;
import com.midato.cpumeter.fragments.FragmentWrapper;
import com.midato.cpumeter.utilities.SC;

public class LoadingFragment extends FragmentWrapper {
    @Override
    public final String tag() { return SC.FragmentTag.UNDISMISSIBLE; }

    public final static LoadingFragment newInstance() {
        LoadingFragment fragment = new LoadingFragment();
        fragment.setArguments(new Bundle());

        return fragment;
    }

    @Override
    protected final void buildLayout() {
        ViewGroup vg = layout_wrapper;
        vg.removeAllViews();

        controller.getInflater().inflate(R.layout.fragment_content_loading, vg);
    }


}
