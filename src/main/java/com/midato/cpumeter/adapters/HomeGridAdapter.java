/*
 * Base for the Home grid adapters. It holds the latest Data snapshot and a position map that each
 * subclass builds, and it turns the subclass's title test into view types (labels 0, cells 1).
 * invalidate(Data) swaps the snapshot and triggers a full rebind.
 */
package com.midato.cpumeter.adapters;

import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.widget.TextView;

import com.midato.cpumeter.Controller;
import com.midato.cpumeter.R;
import com.midato.cpumeter.utilities.Data;
import com.midato.cpumeter.utilities.SC;

abstract public class HomeGridAdapter extends RecyclerView.Adapter {

	protected static final int VIEW_TYPE_CELL = 1;
	protected static final int VIEW_TYPE_LABEL = 0;

	protected Controller controller;
	
	protected int size;
	protected Data data;
	/**
	 * Maps adapter position to a row code. It stays null until a subclass's getItemCount runs with
	 * non-null data.
	 */
	protected SparseIntArray map;

	public HomeGridAdapter(Controller controller) {
		super();

		this.controller = controller;
		size            = 0;
		data            = null;
		map             = null;
	}

	abstract public boolean isTitlePosition(int position);

	@Override
	public final int getItemViewType(int position) {
		return isTitlePosition(position) ? VIEW_TYPE_LABEL : VIEW_TYPE_CELL;
	}
	
	public final void invalidate(Data data) {
		this.data = data;
		notifyDataSetChanged();
	}
	
	protected static class CellHolder extends RecyclerView.ViewHolder {

		protected TextView title;
		protected TextView data;
    	
    	protected CellHolder(View v) {
			super(v);
    		RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    		// Each cell fills the width and gets an SC.DP.DP_16 bottom margin.
    		params.setMargins(0, 0, 0, SC.DP.DP_16);
    		v.setLayoutParams(params);

			title = v.findViewById(R.id.title);
    		data = v.findViewById(R.id.data);
    	}
    }
}
