/*
 * Shows a padded list of device information backed by InfoAdapter and keeps its battery details
 * current. buildLayout creates the list and registers a receiver for battery-change broadcasts.
 * tick feeds each Data snapshot to the adapter, and the receiver passes each battery intent to it
 * until the adapter returns false, at which point the receiver unregisters. onDestroyView
 * unregisters the receiver and drops the adapter, so ticks are ignored until the layout is built
 * again.
 */
package com.midato.cpumeter.fragments.pages;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.midato.cpumeter.adapters.InfoAdapter;
import com.midato.cpumeter.fragments.FragmentWrapper;
import com.midato.cpumeter.interfaces.ITick;
import com.midato.cpumeter.utilities.Data;
import com.midato.cpumeter.utilities.SC;

public class InfoPageFragment extends FragmentWrapper implements ITick {
    private InfoAdapter adapter;
    private BatteryReceiver battery_receiver;

    public final static InfoPageFragment newInstance() {
        InfoPageFragment fragment = new InfoPageFragment();
        fragment.setArguments(new Bundle());

        return fragment;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();

        unregisterReceiver();

        adapter = null;
    }

    @Override
    protected final void buildLayout() {
        ViewGroup vg = layout_wrapper;

        RecyclerView list = new RecyclerView(controller);
        InfoAdapter adapter = new InfoAdapter(controller);

        list.setAdapter(this.adapter = adapter);
        list.setLayoutManager(new LinearLayoutManager(controller));
        list.setHasFixedSize(true);
        list.setPadding(
                SC.DP.DP_16,
                SC.DP.DP_16,
                SC.DP.DP_16,
                SC.DP.DP_16
        );

        vg.removeAllViews();
        vg.addView(list);

        // Registration happens after the list is in place, so the adapter field is already set
        // when the first battery intent arrives.
        registerReceiver();
    }

    @Override
    public final void tick(Data data) {
        if (adapter == null) {
            return;
        }

        adapter.invalidate(data);
    }

    /**
     * Asks the adapter to recheck supported features. The adapter is null before buildLayout and
     * after onDestroyView, so call this only while the view exists.
     */
    public final void invalidate() {
        adapter.invalidateSupportedFeatures();
    }

    private void registerReceiver() {
        // A non-null receiver means one is already registered, so repeated buildLayout calls never
        // register it twice.
        if (battery_receiver != null) {
            return;
        }

        // BATTERY_CHANGED is a sticky broadcast, so registering delivers the latest battery state
        // straight away.
        final IntentFilter intent_filter = new IntentFilter("android.intent.action.BATTERY_CHANGED");

        battery_receiver = new BatteryReceiver();
        controller.registerReceiver(battery_receiver, intent_filter);
    }

    private void unregisterReceiver() {
        if (battery_receiver == null) {
            return;
        }

        controller.unregisterReceiver(battery_receiver);
        battery_receiver = null;
    }

    private final class BatteryReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("android.intent.action.BATTERY_CHANGED")) {
                if (adapter == null) {
                    return;
                }

                // When the adapter returns false for an intent, the receiver unregisters itself.
                // Battery broadcasts then stop reaching this page until buildLayout registers
                // again.
                if (!adapter.invalidate(intent)) {
                    unregisterReceiver();
                }
            }
        }
    }


}
