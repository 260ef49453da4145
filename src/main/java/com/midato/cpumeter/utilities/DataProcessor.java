/*
 * Runs a background loop that samples CPU and GPU readings on each cycle and publishes them as a
 * Data snapshot. Notifications are then rebuilt from that snapshot. The constructor records which
 * features the device supports and, for some, which reading method to use. run decides each cycle
 * whether CPU and GPU need sampling, fills the d_ fields, and lets makeData turn them into scaled
 * values. refresh and wipe interrupt the sleep between cycles to start the next one early or to
 * stop the loop.
 */
package com.midato.cpumeter.utilities;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.midato.cpumeter.R;
import com.midato.cpumeter.TheApplication;
import com.midato.cpumeter.services.ServiceWorker;
import com.midato.cpumeter.utilities.features.CPUCores;
import com.midato.cpumeter.utilities.features.CPUFrequency;
import com.midato.cpumeter.utilities.features.CPUMemory;
import com.midato.cpumeter.utilities.features.CPUTopProcess;
import com.midato.cpumeter.utilities.features.CPUUtilization;
import com.midato.cpumeter.utilities.features.GPUFrequency;
import com.midato.cpumeter.utilities.features.GPUUtilization;
import com.midato.cpumeter.utilities.features.SOCTemp;
import com.midato.cpumeter.utilities.helpers.NotificationHelper;
import com.midato.cpumeter.utilities.persistent.Settings;
import com.midato.cpumeter.utilities.persistent.SupportedFeatures;

import java.util.HashSet;
import java.util.Set;

public final class DataProcessor extends Thread
{
	//Variable
	//Settings
	private ServiceWorker service;
	private int sleep_duration;
	//Supported
	private boolean support_cpu_top_process;
	private boolean support_cpu_frequency;
	private boolean support_cpu_utilization;
	private boolean support_gpu_utilization;
	private boolean support_gpu_frequency;
	private boolean support_soc_temp;
	//CPU
	private int cpu_utilization_type;
	private CPUCores d_cpu_cores;
	private int d_available_memory;
	private String d_cpu_top_process_package_name;
	private boolean calculate_cpu_top_process;
	//CPU/GPU
	private CPUFrequency d_cpu_frequency;
	private CPUUtilization d_cpu_utilization;
	//GPU
	private GPUUtilization d_gpu_utilization;
	private int gpu_utilization_type;
	private GPUFrequency d_gpu_frequency;
	private int gpu_frequency_type;
	//SOC
	private Set<String> soc_temp_file_path;
	private int d_soc_temp;
	//Global
	private static volatile Data data;
	private boolean wiped = false;
	/**
	 * Copied into every snapshot by makeData; the loop itself never sets it.
	 */
	public static int battery_temp;


	public DataProcessor(ServiceWorker service)
	{
		this.service = service;

		this.support_cpu_top_process = SupportedFeatures.isSupportedTopProcess(this.service);
		this.support_soc_temp = SupportedFeatures.isSupportedSOCTemp(this.service);
		this.support_cpu_frequency = SupportedFeatures.isSupportedCPUFrequency(this.service);
		this.support_cpu_utilization = SupportedFeatures.isSupportedCPUUtilization(this.service);
		this.support_gpu_utilization = SupportedFeatures.isSupportedGPUUtilization(this.service);
		this.support_gpu_frequency = SupportedFeatures.isSupportedGPUFrequency(this.service);

		// Unsupported features get an empty path set or null readers, so the null and support
		// checks in run and makeData skip them.
		if(!this.support_soc_temp)
		{
			this.soc_temp_file_path = new HashSet<String>();
			this.d_soc_temp = 0;
		}
		else
			this.soc_temp_file_path = SupportedFeatures.getSupportedSOCTempPaths(this.service);
		//
		if(!this.support_cpu_frequency)
		{
			this.d_cpu_frequency = null;
		}
		//
		if(!this.support_cpu_utilization)
		{
			this.d_cpu_utilization = null;
			this.cpu_utilization_type = SupportedFeatures.CPU_UTILIZATION_TYPE_NONE;
		}
		else
			this.cpu_utilization_type = SupportedFeatures.getCPUUtilizationType(this.service);
		//
		if(!this.support_gpu_utilization)
		{
			this.d_gpu_utilization = null;
		}
		else
			this.gpu_utilization_type = SupportedFeatures.getGPUUtilizationType(this.service);
		//
		if(!this.support_gpu_frequency)
		{
			this.d_gpu_frequency = null;
		}
		else
			this.gpu_frequency_type = SupportedFeatures.getGPUFrequencyType(this.service);
	}


	@Override
	public final void run()
	{
		while(!this.wiped)
		{
			// Reloaded every cycle so a changed update interval or run state takes effect without
			// restarting the thread.
			this.loadSleepDuration();
			// The top process is sampled only when supported and the title setting is
			// TITLE_TOP_PROCESS. Otherwise the SYSTEM_IDLE placeholder is used.
			this.calculate_cpu_top_process = (this.support_cpu_top_process) && (Settings.getTitle(this.service) == Settings.TITLE_TOP_PROCESS);
			if(!this.calculate_cpu_top_process)
				this.d_cpu_top_process_package_name = CPUTopProcess.SYSTEM_IDLE;
			try
			{
				final long START_TIME = System.currentTimeMillis();
				try
				{
					//Check if the app is running
					boolean one_widget_added = ((TheApplication) this.service.getApplication()).isAppRunning();
					//Check notifications
					boolean calculate_cpu = one_widget_added || Settings.isEnabledCPUNotification(this.service);
					// GPU sampling needs at least one supported GPU feature, plus either the app
					// running or the GPU notification enabled.
					boolean calculate_gpu = ((this.support_gpu_utilization) || (this.support_gpu_frequency)) && (one_widget_added || Settings.isEnabledGPUNotification(this.service));
					//CPU
					boolean cpu_read = false;
					if(calculate_cpu)
					{
						cpu_read = true;
						// Cores are read first because total_cores sizes the per-core frequency
						// and utilization reads below.
						this.d_cpu_cores = CPUCores.getCPUCores();
						if(this.support_cpu_frequency)
						{
							//If the CPU Utilization is extracted from the CPU Frequency
							boolean is_cpu_freq = (this.cpu_utilization_type == SupportedFeatures.CPU_UTILIZATION_TYPE_FREQUENCY);
							this.d_cpu_frequency = CPUFrequency.getCPUFrequency(this.service, this.d_cpu_cores.total_cores, is_cpu_freq);
							if(is_cpu_freq)
								this.d_cpu_utilization = CPUUtilization.getCPUUtilizationByFrequency(this.d_cpu_frequency);
						}
						// REAL and DIRECT read utilization on their own. NONE (unsupported) leaves
						// d_cpu_utilization null.
						if(this.cpu_utilization_type == SupportedFeatures.CPU_UTILIZATION_TYPE_REAL)
							this.d_cpu_utilization = CPUUtilization.getCPUUtilization(this.d_cpu_cores.total_cores);
						if(this.cpu_utilization_type == SupportedFeatures.CPU_UTILIZATION_TYPE_DIRECT)
							this.d_cpu_utilization = CPUUtilization.getCPUUtilizationDirect(this.d_cpu_cores.total_cores);
						this.d_available_memory = CPUMemory.getAvailableMemory();
						if(this.support_soc_temp)
							this.d_soc_temp = SOCTemp.getSOCTemp(this.soc_temp_file_path);
						if(this.calculate_cpu_top_process)
							this.d_cpu_top_process_package_name = CPUTopProcess.getTopProcessPackageName();
					}
					//GPU
					boolean gpu_read = false;
					if(calculate_gpu)
					{
						if(this.support_gpu_utilization)
							this.d_gpu_utilization = GPUUtilization.getGPUUtilization(this.gpu_utilization_type);
						if(this.support_gpu_frequency)
							this.d_gpu_frequency = GPUFrequency.getGPUFrequency(this.gpu_frequency_type);
						//
						if((this.d_gpu_utilization != null) || (this.d_gpu_frequency != null))
							gpu_read = true;
					}
					//
					DataProcessor.data = (cpu_read) || (gpu_read) ? this.makeData() : null;
					//Update the notifications with the new data
					if(DataProcessor.data != null)
						this.service.invalidateNotification(NotificationHelper.makeCPUNotification(this.service, DataProcessor.data),
															NotificationHelper.makeGPUNotification(this.service, DataProcessor.data),
															DataProcessor.data);
				}
				catch(final Exception ex)
				{
					// The exception text and every stack frame go into one report; the loop keeps
					// running and still sleeps afterwards.
					String ex_string = ex.toString() + "!\n";
					for(StackTraceElement element : ex.getStackTrace())
						ex_string += element.toString() + "!\n";
					SC.reportStatisticsToFirebase(this.service, ex_string, "Error");
				}
				// Time spent working is taken off the interval, with a 100 ms floor: 1000 ms
				// interval and 250 ms work sleeps 750 ms, while 950 ms work gives 50 and sleeps
				// 100.
				long temp_sleep_duration = this.sleep_duration - (System.currentTimeMillis() - START_TIME);
				Thread.sleep(temp_sleep_duration < 100 ? 100 : temp_sleep_duration);
			}
			catch(final Exception ex)
			{
				// An interrupt from refresh or wipe ends the sleep here. If not wiped, the loop
				// starts the next cycle right away.
				if(this.wiped)
				{
					DataProcessor.data = null;
					return;
				}
			}
		}
		DataProcessor.data = null;
	}

	/**
	 * Turns the raw readings into display values: memory divided by 1024, frequencies divided by
	 * 1000, and utilization per core and on average. It also resolves the top process name into an
	 * app label.
	 */
	private Data makeData()
	{
		//Variable
		final Data data = new Data();
		final PackageManager packageManager = this.service.getPackageManager();
		final Resources resources = this.service.getResources();
		//SOC
		data.battery_temp = DataProcessor.battery_temp;
		// Null only until the first CPU pass; afterwards the last CPU readings stay set, so later
		// GPU-only cycles still copy them.
		if(this.d_cpu_cores != null)
		{
			//CPU
			data.cpu_cores = this.d_cpu_cores.total_cores;
			data.cpu_active_cores = this.d_cpu_cores.active_cores;
			// Rounded to the nearest unit: 3,145,728 becomes 3072.
			data.available_memory = (int) Math.round(this.d_available_memory / 1024.0);
			//SOC
			if(this.support_soc_temp)
				data.soc_temp = this.d_soc_temp;
			//CPU
			//Top process
			if(this.calculate_cpu_top_process)
			{
				// SYSTEM_IDLE marks that no top process was read, shown as system idle.
				if(this.d_cpu_top_process_package_name.equals(CPUTopProcess.SYSTEM_IDLE))
					data.top_process_name = resources.getString(R.string.notification_top_process_system_idle);
				else
				{
					try
					{
						// Text from the first ':' on is dropped before the lookup, so
						// "com.example.app:remote" is looked up as "com.example.app".
						int endIndex = this.d_cpu_top_process_package_name.indexOf(':');
						if(endIndex == -1)
							endIndex = this.d_cpu_top_process_package_name.length();
						ApplicationInfo appInfo = packageManager.getApplicationInfo(this.d_cpu_top_process_package_name.substring(0,endIndex), 0);
						data.top_process_name = packageManager.getApplicationLabel(appInfo).toString();
					}
					catch(Exception ex)
					{
						// If no installed app matches, the system label is shown with the raw
						// process name.
						data.top_process_name = resources.getString(R.string.notification_top_process_system) + " - " + this.d_cpu_top_process_package_name;
					}
				}
			}
			else
				data.top_process_name = "";
			//Calculate the utilization and the average frequency
			if(this.d_cpu_utilization != null)
			{
				data.cpu_core_utilization = new int[data.cpu_cores];
				int freq_sum = 0;
				// Walks cores from the last index down to 0, filling one utilization slot per
				// core.
				for(int i = data.cpu_cores - 1; i > -1; --i)
				{
					//CPU Frequencies
					//We need frequencies to calculate CPU Utilization also in this case
					int freq = 0;
					int max_freq = 0;
					if(this.d_cpu_frequency != null)
					{
						// The same overall maximum is assigned on every pass; only the per-core
						// values change.
						data.cpu_max_frequency = this.d_cpu_frequency.max_frequency / 1000;
						freq = this.d_cpu_frequency.core_current_frequency[i];
						max_freq = this.d_cpu_frequency.core_max_frequency[i];
						//
						freq_sum += freq;
						// Tracks the highest raw core frequency; it is divided by 1000 only after
						// the loop.
						data.cpu_current_max_frequency = freq > data.cpu_current_max_frequency ? freq : data.cpu_current_max_frequency;
					}
					double multiplier = 1;
					// Only REAL scales each core by its current/max frequency: 80 at 1,200,000
					// of 2,400,000 gives 40. Other types keep the value as read.
					if((this.cpu_utilization_type == SupportedFeatures.CPU_UTILIZATION_TYPE_REAL) && (max_freq != 0))
						multiplier = ((double) freq) / max_freq;
					data.cpu_core_utilization[i] = (int) Math.round(this.d_cpu_utilization.cpu_core_utilization[i] * multiplier);
					data.cpu_utilization += data.cpu_core_utilization[i];
				}
				if(this.d_cpu_frequency != null)
				{
					// Four cores summing 6,000,000 give 1,500,000 per core, shown as 1500.
					data.cpu_current_avg_frequency = freq_sum / data.cpu_cores / 1000;
					data.cpu_current_max_frequency = data.cpu_current_max_frequency / 1000;
				}
				// Integer average of the core values: 40, 60, 80 and 20 sum to 200, giving 50.
				data.cpu_utilization = data.cpu_utilization / data.cpu_cores;
			}
		}
		//GPU
		if(this.d_gpu_utilization != null)
		{
			data.gpu_utilization = this.d_gpu_utilization.gpu_utilization;
			if(this.d_gpu_frequency != null)
				data.gpu_utilization = (int) (data.gpu_utilization * ((float) this.d_gpu_frequency.gpu_current_frequency / this.d_gpu_frequency.gpu_max_frequency));
		}
		//
		if(this.d_gpu_frequency != null)
		{
			data.gpu_current_frequency = this.d_gpu_frequency.gpu_current_frequency;
			data.gpu_max_frequency = this.d_gpu_frequency.gpu_max_frequency;
		}
		return data;
	}


	/**
	 * The interrupt cuts the current sleep short so the next cycle runs right away with the
	 * reloaded interval.
	 */
	public final void refresh()
	{
		this.loadSleepDuration();
		this.interrupt();
	}

	/**
	 * The flag is set before the interrupt, so the woken loop sees it, clears the snapshot and
	 * returns.
	 */
	public final void wipe()
	{
		this.wiped = true;
		this.interrupt();
	}

	private void loadSleepDuration()
	{
		// When the service says not to run, the interval is 86,400,000 ms (24 hours), so the loop
		// idles until a refresh interrupts it.
		this.sleep_duration = this.service.should_data_processor_run ? Settings.getUpdateValue(this.service) : 86400000;
	}
}
