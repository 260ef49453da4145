/*
 * Reports GPU busy percentage from either the kgsl or the mali0 sysfs layout. getSupportedGPUType
 * probes by running both readers, and getGPUUtilization dispatches on the returned code. Each
 * reader returns null on any read failure.
 */
package com.midato.cpumeter.utilities.features;

import com.midato.cpumeter.utilities.SC;
import com.midato.cpumeter.utilities.persistent.SupportedFeatures;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

public final class GPUUtilization
{
    public int gpu_utilization;

    /**
     * Uses the same codes as GPUFrequency: ADRENO for kgsl, MALI for mali0, NONE for neither.
     */
    public static int getSupportedGPUType()
    {
        if (adreno() != null)
            return SupportedFeatures.GPU_TYPE_ADRENO;
        else if (mali() != null)
            return SupportedFeatures.GPU_TYPE_MALI;

        return SupportedFeatures.GPU_TYPE_NONE;
    }

    public static GPUUtilization getGPUUtilization(int GPUType)
    {
        switch (GPUType)
        {
            case SupportedFeatures.GPU_TYPE_ADRENO:
                return adreno();
            case SupportedFeatures.GPU_TYPE_MALI:
                return mali();
            default:
                return null;
        }
    }

    private static GPUUtilization adreno()
    {
        // Numerator and denominator taken from the first two numbers on the gpubusy line.
        final int[] raw = new int[2];
        final GPUUtilization utilization = new GPUUtilization();
        BufferedReader br = null;

        try
        {
            br = new BufferedReader(new FileReader(new File("/sys/class/kgsl/kgsl-3d0/gpubusy")));
            final String line = br.readLine();
            char current;
            // prev starts as a digit, so the i == 0 check is what opens the first number when the
            // line begins with a digit.
            char prev = '1';
            int currNum = -1;

            for (int i = 0; i < line.length(); i++)
            {
                current = line.charAt(i);

                // A digit starts a new number when the character before it isn't a digit; any
                // other character, a minus sign included, only separates numbers. A third number
                // would index past raw, throw and give null.
                if ('0' <= current && current <= '9')
                {
                    if (!('0' <= prev && prev <= '9') || i == 0)
                    {
                        raw[++currNum] = 0;
                    }

                    raw[currNum] *= 10;
                    raw[currNum] += current - '0';
                }

                prev = current;
            }

            br.close();

            // A zero denominator gives 0; otherwise, e.g., "  1200  4800" gives 1200 / 4800 * 100
            // = 25.
            utilization.gpu_utilization = Math.round(((raw[1] != 0 ? (float) raw[0] / raw[1] : 0.0f) * 100));
            return utilization;
        }
        catch (final Exception ignored)
        {
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (final Exception ignored)
                {
                }
            }
        }

        return null;
    }

    private static GPUUtilization mali()
    {
        final GPUUtilization utilization = new GPUUtilization();
        BufferedReader br = null;

        try
        {
            br = new BufferedReader(new FileReader(new File("/sys/class/misc/mali0/device/utilization")));
            // The mali0 value is stored as read, with no ratio as computed for kgsl.
            utilization.gpu_utilization = SC.toInt(br.readLine());
            br.close();
            return utilization;
        }
        catch (final Exception ignored)
        {
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (final Exception ignored)
                {
                }
            }
        }

        return null;
    }
}
