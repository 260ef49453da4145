/*
 * Shows the CPU page, which starts as a loading view and is replaced by real content on the first
 * data tick. buildLayout only places a loading view in the wrapper. tick builds the scroll view,
 * the utilization view and a three-column grid backed by HomeGridCPUAdapter once, then pushes each
 * Data snapshot into both. onDestroyView drops those references, so the first tick after the
 * layout is rebuilt inflates fresh views.
 */
package com.midato.cpumeter.fragments.pages;

import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.midato.cpumeter.R;
import com.midato.cpumeter.adapters.HomeGridCPUAdapter;
import com.midato.cpumeter.fragments.FragmentWrapper;
import com.midato.cpumeter.interfaces.ITick;
import com.midato.cpumeter.utilities.Data;
import com.midato.cpumeter.utilities.SA;
import com.midato.cpumeter.views.CPUUtilizationView;

public class CPUPageFragment extends FragmentWrapper implements ITick {
    private HomeGridCPUAdapter adapter;
    private NestedScrollView root_view;
    private CPUUtilizationView utilization_view;

    public final static CPUPageFragment newInstance() {
        CPUPageFragment fragment = new CPUPageFragment();
        fragment.setArguments(new Bundle());

        return fragment;
    }

    @Override
    public final void onDestroyView() {
        adapter = null;
        utilization_view = null;
        root_view = null;

        super.onDestroyView();
    }

    @Override
    protected final void buildLayout() {
        ViewGroup vg = layout_wrapper;
        vg.removeAllViews();
        vg.addView(SA.getLoadingView(controller));
    }

    @Override
    public final void tick(Data data) {
        if (!isLayoutBuilt()) {
            return;
        }

        // root_view doubles as the built flag: null means the loading view is still showing and
        // the real content must be inflated and swapped in. After that, ticks only refresh the
        // data.
        if (root_view == null) {
            final GridLayoutManager glm = new GridLayoutManager(controller, 3);

            root_view = (NestedScrollView) controller.getInflater().inflate(R.layout.fragment_page_cpu, null);
            utilization_view = (CPUUtilizationView) root_view.findViewById(R.id.utilization);
            RecyclerView list = (RecyclerView) root_view.findViewById(R.id.info);

            adapter = new HomeGridCPUAdapter(controller);

            list.setAdapter(adapter);
            list.setLayoutManager(glm);
            list.setHasFixedSize(true);

            glm.setSpanSizeLookup(new SpanSizeController());

            ViewGroup vg = layout_wrapper;
            vg.removeAllViews();
            vg.addView(root_view);
        }

        adapter.invalidate(data);
        utilization_view.invalidate(data);

    }

    private final class SpanSizeController extends GridLayoutManager.SpanSizeLookup {
        @Override
        public final int getSpanSize(int position) {
            // Title rows span all 3 grid columns and other cells take 1. When there is no adapter,
            // every cell takes a single column.
            return adapter != null && adapter.isTitlePosition(position) ? 3 : 1;
        }
    }


}
