/*
 * Holds one snapshot of CPU, GPU, memory and temperature readings. Fields that may go unread start
 * at a marker value: empty string, zero, null or Integer.MIN_VALUE. Each checker method reports
 * whether its field has moved off that marker.
 */
package com.midato.cpumeter.utilities;

public final class Data
{
	//Variable
	//CPU
	public int cpu_cores;
	public int cpu_active_cores = 0;
	public int available_memory;
	public String top_process_name = "";
	//SOC
	public int battery_temp;
	/**
	 * Zero marks an unread temperature, so a real reading of exactly 0 would also count as
	 * invalid.
	 */
	public int soc_temp = 0;
	//CPU/GPU EXTRA
	public int cpu_current_max_frequency = 0;
	//CPU UTILIZATION
	public int cpu_max_frequency;
	public int cpu_current_avg_frequency;
	public int[] cpu_core_utilization = null;
	public int cpu_utilization = 0;
	//GPU
	public int gpu_utilization = Integer.MIN_VALUE;
	public int gpu_max_frequency;
	public int gpu_current_frequency = Integer.MIN_VALUE;


	//Checker
	public final boolean isValidCPUTopProcessName()
	{
		return !this.top_process_name.equals("");
	}

	public final boolean isValidSOCTemp()
	{
		return this.soc_temp != 0;
	}

	public final boolean isValidCPUFrequency()
	{
		return this.cpu_current_max_frequency != 0;
	}

	public final boolean isValidCPUUtilization()
	{
		return this.cpu_core_utilization != null;
	}

	public final boolean isValidGPUUtilization()
	{
		return this.gpu_utilization != Integer.MIN_VALUE;
	}

	public final boolean isValidGPUFrequency()
	{
		return this.gpu_current_frequency != Integer.MIN_VALUE;
	}
}
