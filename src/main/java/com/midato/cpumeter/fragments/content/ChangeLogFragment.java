/*
 * Displays the change log as a scrolling list with a close button that performs an ordinary back
 * press. buildLayout inflates the screen into the wrapper and attaches the inner Adapter to the
 * RecyclerView with a linear layout and a spacing decoration. The Adapter reads two parallel
 * string arrays from resources when it is created and binds one title and one item to each row.
 */
package com.midato.cpumeter.fragments.content;

import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.midato.cpumeter.R;
import com.midato.cpumeter.fragments.FragmentWrapper;
import com.midato.cpumeter.utilities.SC;

public class ChangeLogFragment extends FragmentWrapper implements View.OnClickListener {
    @Override
    public final String tag() { return SC.FragmentTag.CHANGE_LOG; }

    public final static ChangeLogFragment newInstance() {
        ChangeLogFragment fragment = new ChangeLogFragment();
        fragment.setArguments(new Bundle());

        return fragment;
    }

    @Override
    protected final void buildLayout() {
        ViewGroup vg = layout_wrapper;
        vg.removeAllViews();

        controller.getInflater().inflate(R.layout.fragment_content_change_log, vg);

        // A fully transparent shape with a 16 dp intrinsic height serves as the divider drawable,
        // so rows are separated by blank space rather than a visible line.
        ShapeDrawable sd = new ShapeDrawable();
        sd.setAlpha(0);
        sd.setIntrinsicHeight(SC.DP.DP_16);
        DividerItemDecoration did = new DividerItemDecoration(controller, DividerItemDecoration.VERTICAL);
        did.setDrawable(sd);

        RecyclerView rv = (RecyclerView) vg.findViewById(R.id.list);
        rv.setAdapter(new Adapter());
        rv.setLayoutManager(new LinearLayoutManager(controller));
        rv.setHasFixedSize(true);
        rv.addItemDecoration(did);

        vg.findViewById(R.id.button_close).setOnClickListener(this);
    }

    @Override
    public final void onClick(View v) {
        controller.onBackPressed();
    }

    public class Adapter extends RecyclerView.Adapter<Adapter.Holder> {
        public class Holder extends RecyclerView.ViewHolder {
            private AppCompatTextView title;
            private AppCompatTextView item;

            public Holder(View v) {
                super(v);

                title = (AppCompatTextView) v.findViewById(R.id.title);
                item = (AppCompatTextView) v.findViewById(R.id.item);
            }
        }

        private String[] titles;
        private String[] items;

        {
            // Both arrays are loaded once per adapter instance, and row i pairs titles[i] with
            // items[i], so the two arrays must line up index for index.
            titles = SC.res.getStringArray(R.array.cl_title);
            items = SC.res.getStringArray(R.array.cl_items);
        }

        @Override
        public final Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without a parent, so the layout_* attributes on the row's root view are not
            // applied.
            View v = controller.getInflater().inflate(R.layout.adapter_changelog, null);

            return new Holder(v);
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            holder.title.setText(titles[position]);
            holder.item.setText(items[position]);
        }

        @Override
        public int getItemCount() {
            // The row count comes from titles alone, so items must hold at least as many entries
            // for every bound position to have an item.
            return titles.length;
        }

    }


}
