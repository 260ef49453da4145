/*
 * Shows a static disclaimer screen: buildLayout clears the fragment's wrapper view and inflates
 * the disclaimer layout into it, and the fragment has no click handling or arguments of its own.
 */
package com.midato.cpumeter.fragments.content;

import android.os.Bundle;
import android.view.ViewGroup;

import com.midato.cpumeter.R;
import com.midato.cpumeter.fragments.FragmentWrapper;
import com.midato.cpumeter.utilities.SC;

public class DisclaimerFragment extends FragmentWrapper {
    @Override
    public final String tag() { return SC.FragmentTag.DISCLAIMER; }

    public final static DisclaimerFragment newInstance() {
        DisclaimerFragment fragment = new DisclaimerFragment();
        fragment.setArguments(new Bundle());

        return fragment;
    }

    @Override
    protected final void buildLayout() {
        ViewGroup vg = layout_wrapper;
        vg.removeAllViews();

        controller.getInflater().inflate(R.layout.fragment_content_disclaimer, vg);
    }


}
