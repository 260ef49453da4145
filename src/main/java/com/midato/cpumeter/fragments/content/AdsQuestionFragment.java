/*
 * Shows an undismissible prompt with positive and negative buttons and records the user's answer.
 * buildLayout clears the wrapper, inflates the prompt layout and sends both button clicks to
 * onClick. onClick closes the prompt with a forced back press, notifies StartMessages, and then
 * stores through Settings.setShowAds whether the positive button was tapped.
 */
package com.midato.cpumeter.fragments.content;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.midato.cpumeter.R;
import com.midato.cpumeter.fragments.FragmentWrapper;
import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.utilities.persistent.Settings;
import com.midato.cpumeter.utilities.persistent.StartMessages;

public class AdsQuestionFragment extends FragmentWrapper implements View.OnClickListener {
    @Override
    public final String tag() { return SC.FragmentTag.UNDISMISSIBLE; }

    public static AdsQuestionFragment newInstance() {
        AdsQuestionFragment fragment = new AdsQuestionFragment();
        fragment.setArguments(new Bundle());

        return fragment;
    }

    @Override
    protected final void buildLayout() {
        ViewGroup vg = layout_wrapper;
        vg.removeAllViews();

        controller.getInflater().inflate(R.layout.fragment_content_ads, vg);
        vg.findViewById(R.id.positive_button).setOnClickListener(this);
        vg.findViewById(R.id.negative_button).setOnClickListener(this);
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        // Any view other than the positive button, the negative one included, stores false.
        boolean flag = id == R.id.positive_button;

        controller.onBackPressedForced();
        StartMessages.onShowAdsQuestion(controller);
        Settings.setShowAds(controller, flag);
    }


}
