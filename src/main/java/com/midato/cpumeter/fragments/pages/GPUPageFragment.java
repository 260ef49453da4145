/*
 * Shows the GPU page, or a centered notice when SupportedFeatures reports no GPU support.
 * buildLayout chooses between that notice and a loading view. On the first tick while the GPU is
 * supported, tick inflates the scroll view with the GPU utilization view and a three-column grid
 * backed by HomeGridGPUAdapter, replacing the loading view. Every tick then feeds the Data
 * snapshot to both. onDestroyView clears the cached views so they are built again for the next
 * view.
 */
package com.midato.cpumeter.fragments.pages;

import android.os.Bundle;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.midato.cpumeter.R;
import com.midato.cpumeter.adapters.HomeGridGPUAdapter;
import com.midato.cpumeter.fragments.FragmentWrapper;
import com.midato.cpumeter.interfaces.ITick;
import com.midato.cpumeter.utilities.Data;
import com.midato.cpumeter.utilities.SA;
import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.utilities.persistent.SupportedFeatures;
import com.midato.cpumeter.views.GPUUtilizationView;

public class GPUPageFragment extends FragmentWrapper implements ITick {
    private HomeGridGPUAdapter adapter;
    private NestedScrollView root_view;
    private GPUUtilizationView utilization_view;

    public final static GPUPageFragment newInstance() {
        GPUPageFragment fragment = new GPUPageFragment();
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

        if (!SupportedFeatures.isSupportedGPU(getContext())){
            TextView temp = new TextView(controller);
            // The notice is 250 dp wide and full height, centered in the wrapper, and its text is
            // centered as well.
            FrameLayout.LayoutParams  params = new FrameLayout.LayoutParams(SC.DP.DP_250, FrameLayout.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            temp.setLayoutParams(params);

            temp.setText(R.string.pg_no_gpu_support);
            temp.setGravity(Gravity.CENTER);
            vg.addView(temp);
        }
        else {
            vg.addView(SA.getLoadingView(controller));
        }
    }

    @Override
    public final void tick(Data data) {
        // Support is checked again on every tick, so on an unsupported device the notice stays and
        // the grid is never inflated. Readiness is judged by layout_wrapper being non-null rather
        // than by isLayoutBuilt.
        if (layout_wrapper == null || !SupportedFeatures.isSupportedGPU(getContext())) {
            return;
        }

        // A null root_view means content has not been built for this view yet. Once it is built,
        // later ticks only refresh the data.
        if (root_view == null) {
            final GridLayoutManager glm = new GridLayoutManager(controller, 3);

            root_view = (NestedScrollView) controller.getInflater().inflate(R.layout.fragment_page_gpu, null);
            utilization_view = (GPUUtilizationView) root_view.findViewById(R.id.utilization);
            RecyclerView list = (RecyclerView) root_view.findViewById(R.id.info);

            adapter = new HomeGridGPUAdapter(controller);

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
            // Title rows fill all 3 columns and other cells take 1.
            return adapter != null && adapter.isTitlePosition(position) ? 3 : 1;
        }
    }

}
