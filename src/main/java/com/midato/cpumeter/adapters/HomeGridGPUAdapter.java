/*
 * Lists GPU figures from a Data snapshot on the Home grid, in the same way as the CPU grid.
 * getItemCount rebuilds the position map from which GPU readings are valid, and onBindViewHolder
 * and isTitlePosition read rows from it. Section labels here are red.
 */
package com.midato.cpumeter.adapters;

import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;

import com.midato.cpumeter.Controller;
import com.midato.cpumeter.R;
import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.utilities.persistent.Settings;

public class HomeGridGPUAdapter extends HomeGridAdapter {

	public HomeGridGPUAdapter(Controller controller) {
		super(controller);
	}

	@Override
	public int getItemCount() {
		if(data==null)
			return 0;
		
		size = 0;
		
		// Capacity seven covers every row. The max-frequency row also needs gpu_max_frequency to
		// differ from Integer.MIN_VALUE. For example, no valid utilization, a valid frequency, a
		// max of MIN_VALUE and a battery temperature of 0 give GPU label, current frequency,
		// common label and memory, so size is 4.
		map = new SparseIntArray(7);
		map.append(size++, Position.GPU_LABEL);
        if(data.isValidGPUUtilization())
			map.append(size++, Position.UTILIZATION);
		if(data.isValidGPUFrequency()) {
			map.append(size++, Position.CURRENT_FREQUENCY);
			if(data.gpu_max_frequency != Integer.MIN_VALUE)
				map.append(size++, Position.MAX_FREQUENCY);
		}
        map.append(size++, Position.COMMON_LABEL);
        // The row appears when the sample's own battery temperature, the value it shows, is known.
        if(data.battery_temp != 0)
        	map.append(size++, Position.BATTERY_TEMP);
        map.append(size++, Position.AVAILABLE_MEMORY);
	        
		return size;
	}
	
	@Override
	public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int view_type) {
		if(view_type == VIEW_TYPE_CELL)
			return new HomeGridAdapter.CellHolder(controller.getInflater().inflate(R.layout.adapter_grid_item, parent, false));

		return new LabelHolder(controller.getInflater().inflate(R.layout.adapter_grid_item_label, parent, false));
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Only the holder matching the row's view type is non-null. The label cases use
		// labelHolder and all other cases use cellHolder.
		HomeGridAdapter.CellHolder cellHolder = (holder instanceof HomeGridAdapter.CellHolder)? (HomeGridAdapter.CellHolder) holder : null;
		HomeGridGPUAdapter.LabelHolder labelHolder = (holder instanceof HomeGridGPUAdapter.LabelHolder)? (HomeGridGPUAdapter.LabelHolder) holder : null;

		switch(map.get(position)) {
			case Position.GPU_LABEL:
				labelHolder.text_view.setText(R.string.pg_label_gpu);
				break;

			case Position.UTILIZATION:
					cellHolder.title.setText(R.string.pg_cpu_util);
					cellHolder.data .setText(data.gpu_utilization + "%");
				break;

			case Position.CURRENT_FREQUENCY:
						cellHolder.title.setText(R.string.pg_current_max_freq);
						cellHolder.data .setText(data.gpu_current_frequency + " MHz");
				break;

			case Position.MAX_FREQUENCY:
				cellHolder.title.setText(R.string.pg_max_freq);
				cellHolder.data .setText(data.gpu_max_frequency + " MHz");
				break;

			case Position.COMMON_LABEL:
				labelHolder.text_view.setText(R.string.pg_label_common);
				break;

			case Position.BATTERY_TEMP:
				cellHolder.title.setText(R.string.pg_bat_temp);
				cellHolder.data .setText(Settings.getDegreesInRightUnit(cellHolder.data.getContext(),data.battery_temp) + " " + Settings.getTemperatureString(controller));
				break;

			case Position.AVAILABLE_MEMORY:
				cellHolder.title.setText(R.string.pg_avail_memory);
				cellHolder.data .setText(data.available_memory + " MB");
				break;
		}
	}

	@Override
	public final boolean isTitlePosition(int position) {
		// A position missing from the map reads as 0, which is GPU_LABEL. Every position below the
		// latest count is mapped.
		int pos = map.get(position);
		return pos==HomeGridGPUAdapter.Position.GPU_LABEL || pos==HomeGridGPUAdapter.Position.COMMON_LABEL;
	}

	/**
	 * Row codes stored as map values; they name rows, not adapter positions.
	 */
	private final static class Position {

		private final static int GPU_LABEL          =  0;
		private final static int UTILIZATION        =  1;
		private final static int CURRENT_FREQUENCY  =  2;
		private final static int MAX_FREQUENCY      =  3;
		private final static int COMMON_LABEL       =  4;
		private final static int BATTERY_TEMP       =  5;
		private final static int AVAILABLE_MEMORY   =  6;
	}

	private static class LabelHolder extends RecyclerView.ViewHolder {

		private AppCompatTextView text_view;

		private LabelHolder(View v) {
			super(v);

			// The label layout's root view is cast directly, so it must be an AppCompatTextView.
			this.text_view = (AppCompatTextView) v;
			this.text_view.setTextColor(SC.Color.RED);
		}
	}
}
