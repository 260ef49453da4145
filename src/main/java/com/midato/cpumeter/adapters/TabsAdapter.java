/*
 * Supplies the pages of a tab pager: a CPU page, a GPU page only when the device supports it, and
 * an info page. The constructor fixes a position-to-page map once, and getItem and getPageTitle
 * both read it, so positions after the CPU page shift down when the GPU page is absent.
 */
package com.midato.cpumeter.adapters;

import android.support.v4.app.Fragment;
import android.util.SparseIntArray;

import com.midato.cpumeter.R;
import com.midato.cpumeter.adapters.helpers.FragmentStatePagerAdapter;
import com.midato.cpumeter.fragments.FragmentWrapper;
import com.midato.cpumeter.fragments.pages.CPUPageFragment;
import com.midato.cpumeter.fragments.pages.GPUPageFragment;
import com.midato.cpumeter.fragments.pages.InfoPageFragment;
import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.utilities.persistent.SupportedFeatures;

public class TabsAdapter extends FragmentStatePagerAdapter {

    /**
     * Page kinds stored as map values, not pager positions. Without a GPU, position 1 maps to
     * POSITION_INFO_PAGE.
     */
    private static final int POSITION_CPU_PAGE = 0;
    private static final int POSITION_GPU_PAGE = 1;
    private static final int POSITION_INFO_PAGE = 2;

    private final SparseIntArray map;
    /**
     * Number of pages added, 3 with GPU support and 2 without. getCount returns it.
     */
    private int size;

    public TabsAdapter(FragmentWrapper wrapper) {
        super(wrapper);
        boolean isSupportedGPU = SupportedFeatures.isSupportedGPU(wrapper.controller);
        size = 0;
        map = new SparseIntArray(isSupportedGPU ? 3 : 2);
        map.put(size++, POSITION_CPU_PAGE);
        if (isSupportedGPU)
            map.put(size++, POSITION_GPU_PAGE);
        map.put(size++, POSITION_INFO_PAGE);
    }

    @Override
    public final Fragment getItem(int position) {
        Fragment fragment;
        // A position outside the map reads as 0, which equals POSITION_CPU_PAGE, so it falls to
        // the CPU page.
        switch (map.get(position)) {
            case POSITION_GPU_PAGE:
                fragment = GPUPageFragment.newInstance();
                break;
            case POSITION_INFO_PAGE:
                fragment = InfoPageFragment.newInstance();
                break;
            default:
                fragment = CPUPageFragment.newInstance();
        }
        return super.getItem(fragment);
    }

    @Override
    public final int getCount() {
        return size;
    }

    @Override
    public final String getPageTitle(int position) {
        int resId;
        // Uses the same map as getItem, so each title matches the fragment shown at that position.
        switch (map.get(position)) {
            case POSITION_GPU_PAGE:
                resId = R.string.tal_gpu;
                break;
            case POSITION_INFO_PAGE:
                resId = R.string.tal_info;
                break;
            default:
                resId = R.string.tal_cpu;
        }
        return SC.res.getString(resId);
    }

}
