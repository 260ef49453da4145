package com.midato.cpumeter.adapters.helpers;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.midato.cpumeter.fragments.FragmentWrapper;

/**
 * Pager adapter whose pages live in the host fragment's child fragment manager. It hands each new
 * page the fragment ID that FragmentWrapper.onCreateView reads, and keeps the live pages by
 * position.
 */
public abstract class FragmentStatePagerAdapter extends android.support.v4.app.FragmentStatePagerAdapter {
    private final FragmentWrapper wrapper;
    private final SparseArray<FragmentWrapper> pages = new SparseArray<>();

    public FragmentStatePagerAdapter(FragmentWrapper wrapper) {
        super(wrapper.getChildFragmentManager());

        this.wrapper = wrapper;
    }

    /**
     * Gives the page its ID from the activity's counter. The page must already have arguments.
     */
    protected final Fragment getItem(Fragment fragment) {
        fragment.getArguments().putInt(FragmentWrapper.ArgsNames.ID, wrapper.controller.getNextFragId());

        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Object page = super.instantiateItem(container, position);

        pages.put(position, (FragmentWrapper) page);

        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        pages.remove(position);

        super.destroyItem(container, position, object);
    }

    /**
     * The live page at the position, or null when the pager holds none there.
     */
    public final FragmentWrapper getFragmentByPosition(int position) {
        return pages.get(position);
    }

    /**
     * Removes the live pages from the host's child fragment manager, so that a new view of the
     * host starts with none to restore before its pager exists.
     */
    public final void destroy() {
        FragmentTransaction transaction = wrapper.getChildFragmentManager().beginTransaction();

        for (int i = pages.size() - 1; i >= 0; i--) {
            transaction.remove(pages.valueAt(i));
        }
        transaction.commitNowAllowingStateLoss();
        pages.clear();
    }
}
