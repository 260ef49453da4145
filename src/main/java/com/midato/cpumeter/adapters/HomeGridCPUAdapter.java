/*
 * Lists CPU figures from a Data snapshot on the Home grid, with a CPU section label followed by a
 * common section for battery temperature and memory. getItemCount rebuilds the position-to-row map
 * on every call, based on which readings the snapshot reports as valid. isTitlePosition and
 * onBindViewHolder look rows up in that map, so they depend on the map from the latest count.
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

public class HomeGridCPUAdapter extends HomeGridAdapter {
	
	public HomeGridCPUAdapter(Controller controller) {
		super(controller);
	}

	@Override
	public int getItemCount() {
		// With no snapshot the grid is empty and the map is not built.
		if(data==null)
			return 0;
		
		size = 0;
		
		// Keys run 0..size-1 in display order, and the nine possible rows fit the initial
		// capacity. For example, a snapshot without a valid CPU frequency but with SoC and battery
		// temperature gives label, utilization, active cores, temperature, common label, battery
		// temperature and memory, so size is 7.
		map = new SparseIntArray(9);
        map.append(size++, Position.CPU_LABEL);
        map.append(size++, Position.UTILIZATION);
        if(data.isValidCPUFrequency()) {
	        	map.append(size++, Position.CURRENT_FREQUENCY);
        	map.append(size++, Position.MAX_FREQUENCY);
        }
        map.append(size++, Position.ACTIVE_CORES);
        if(data.isValidSOCTemp())
        	map.append(size++, Position.TEMP);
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
			return new CellHolder(controller.getInflater().inflate(R.layout.adapter_grid_item, parent, false));

		return new LabelHolder(controller.getInflater().inflate(R.layout.adapter_grid_item_label, parent, false));
	}

	@Override
	public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// Only the holder matching the row's view type is non-null. isTitlePosition gives label
		// rows a LabelHolder and all other rows a CellHolder, and each case uses the holder its
		// row gets.
		CellHolder cellHolder = (holder instanceof CellHolder)? (CellHolder) holder : null;
		LabelHolder labelHolder = (holder instanceof LabelHolder)? (LabelHolder) holder : null;

		switch(map.get(position)) {
			case Position.CPU_LABEL:
				labelHolder.text_view.setText(R.string.pg_label_cpu);
				break;
				
			case Position.UTILIZATION:
				cellHolder.title.setText(R.string.pg_cpu_util);
				cellHolder.data .setText(data.cpu_utilization + "%");
				break;
				
			case Position.CURRENT_FREQUENCY:
				// FREQUENCY_AVERAGE shows the current average frequency; any other value shows the
				// current maximum.
				if(Settings.getFrequency(controller) == Settings.FREQUENCY_AVERAGE) {
					cellHolder.title.setText(R.string.pg_current_avg_freq);
					cellHolder.data .setText(data.cpu_current_avg_frequency + " MHz");
				} else {
					cellHolder.title.setText(R.string.pg_current_max_freq);
					cellHolder.data .setText(data.cpu_current_max_frequency + " MHz");
				}
				break;
				
			case Position.MAX_FREQUENCY:
				cellHolder.title.setText(R.string.pg_max_freq);
				cellHolder.data .setText(data.cpu_max_frequency + " MHz");
				break;
				
			case Position.ACTIVE_CORES:
				cellHolder.title.setText(R.string.pg_cpu_active_cores);
				// Shown as the active count, the localized "of" word and the total cores, for
				// example "4 of 8".
				cellHolder.data .setText(Integer.toString(data.cpu_active_cores) + " " + SC.res.getString(R.string.pg_cpu_active_cores_of) + " " + data.cpu_cores);
				break;
				
			case Position.TEMP:
				cellHolder.title.setText(R.string.pg_cpu_temp);
				// Settings converts the SoC temperature to the chosen unit, and the unit suffix is
				// appended after it.
				cellHolder.data .setText(Settings.getDegreesInRightUnit(cellHolder.data.getContext(),data.soc_temp) + " " + Settings.getTemperatureString(controller));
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
		int pos = map.get(position);
		return pos==Position.CPU_LABEL || pos==Position.COMMON_LABEL;
	}

	private final static class Position {

		private final static int CPU_LABEL          =  0;
		private final static int UTILIZATION        =  1;
		private final static int CURRENT_FREQUENCY  =  2;
		private final static int MAX_FREQUENCY      =  3;
		private final static int ACTIVE_CORES       =  4;
		private final static int TEMP               =  5;
		private final static int COMMON_LABEL       =  6;
		private final static int BATTERY_TEMP       =  7;
		private final static int AVAILABLE_MEMORY   =  8;
	}

	private static class LabelHolder extends RecyclerView.ViewHolder {

		private AppCompatTextView text_view;
		
		private LabelHolder(View v) {
			super(v);
			
			// The label layout's root view is cast directly, so it must be an AppCompatTextView.
			// CPU section labels are blue.
			text_view = (AppCompatTextView) v;
			text_view.setTextColor(SC.Color.BLUE);
		}
	}
}
