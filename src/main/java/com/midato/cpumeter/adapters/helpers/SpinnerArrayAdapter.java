/*
 * Fills a spinner from a fixed string array: the closed view and each drop-down row inflate a text
 * view layout, or reuse the recycled view, and show the string at the given position.
 */
package com.midato.cpumeter.adapters.helpers;

import android.support.v7.widget.AppCompatTextView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.midato.cpumeter.Controller;
import com.midato.cpumeter.R;

public class SpinnerArrayAdapter extends ArrayAdapter<String>
{
        private Controller controller;
        private String[] data;

        /**
         * The superclass gets resource 0 and no items, so the entries live only in data, which
         * getCount and both view methods read.
         */
        public SpinnerArrayAdapter(Controller controller, String[] data)
        {
            super(controller, 0);

            this.controller = controller;

            this.data = data;
        }

        @Override
        public final int getCount()
        {
            return data.length;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent)
        {
            // A recycled convertView is reused as is; either way the cast needs the view to be an
            // AppCompatTextView.
            AppCompatTextView view_holder = (AppCompatTextView) (convertView == null ? (controller.getInflater().inflate(R.layout.adapter_spinner_textview, null)) : convertView);
            view_holder.setText(data[position]);
            return view_holder;
        }

        @Override
        public final View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            AppCompatTextView view_holder = (AppCompatTextView) (convertView == null ? (controller.getInflater().inflate(android.R.layout.simple_list_item_1, null)) : convertView);
            view_holder.setText(data[position]);
            return view_holder;
        }
    }
