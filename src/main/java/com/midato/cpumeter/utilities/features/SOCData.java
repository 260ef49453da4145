/*
 * Identifies the device's system-on-chip and returns its spec record as JSON, or an empty string
 * when nothing matches. Two bundled assets are parsed with Gson into the nested spec types: one
 * keyed by numeric SoC id, one mapping brand to model to an id and variant string. getJSONData
 * first tries the brand and model from Build, then falls back to numbers found in the hardware
 * line of /proc/cpuinfo, and both routes pick a record through match. The assets are re-read on
 * every call.
 */
package com.midato.cpumeter.utilities.features;

import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.midato.cpumeter.utilities.SC;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SOCData
{
    /**
     * One socs.json entry: a base record plus variants told apart by variant_id.
     */
    public static final class SoCWrapper
    {
        public SoC main;
        public SoC[] variants;
    }

    public static final class SoC
    {
        public int id;
        public String name;
        public String variant_id;
        public CPU[] cpus;
        public GPU gpu;
        public Memory memory;
        public int fab;
    }

    public static final class CPU
    {
        public Arch arch;
        public int clock;
        public int size;
    }

    public static final class Arch
    {
        public String name;
        public int bits;
        public float min_mips;
        public float max_mips;
    }

    public static final class GPU
    {
        public String name;
        public int clock;
        public float gflops;
        public int processors;
    }

    public static final class Memory
    {
        public int clock;
        public float banthwidth;
    }

    public static String getJSONData()
    {
        final HashMap<Integer, SoCWrapper> socs = socs();
        if (socs == null) return "";

        // Trying to match by brand and model.
        final HashMap<String, HashMap<String, String[]>> BRANDS = brands();
        final Gson gson = new Gson();

        if (BRANDS != null)
        {
            final String brand = Build.BRAND.toLowerCase();

            final HashMap<String, String[]> models = BRANDS.get(brand.equals("honor") ? "huawei" : brand);
            if (models != null)
            {
                // The brand text is removed from the model as a regular expression and a leading
                // '-' dropped, e.g. brand "abc" and model "abc-x1" give key "x1"; keys of one
                // character or fewer are skipped.
                String model = Build.MODEL.toLowerCase().replaceAll(brand, "").trim();
                if (model.length() > 1)
                {
                    if (model.charAt(0) == '-') model = model.substring(1);
                    final String[] data = models.get(model);

                    if (data != null)
                    {
                        // data[0] is the SoC id and data[1] the variant id handed to match.
                        final int id = SC.toInt(data[0]);
                        final SoCWrapper wrapper = socs.get(id);

                        if (wrapper != null)
                        {
                            final SoC soc = match(wrapper, data[1], null);
                            if (soc != null) return gson.toJson(soc);
                        }
                    }
                }
            }
        }

        // Falling back to the hardware line of /proc/cpuinfo.
        final String originalHW = getHWString();
        if (originalHW == null) return "";
        final String[] specs = originalHW.split(" +");

        for (int i = 0, current; i < specs.length; i++)
        {
            // Each word loses '_', '-' and '+', and every digit run in it is tried as a SoC id.
            specs[i] = specs[i].replaceAll("[_\\- +]", "");
            final Matcher m = Pattern.compile("\\d+").matcher(specs[i]);

            while (m.find())
            {
                String numString = specs[i].substring(m.start(), m.end());
                current = SC.toInt(numString);

                final SoCWrapper wrapper = socs.get(current);
                if (wrapper == null) continue;

                // SID starts at the digits and IID keeps the whole word: word "x123" gives "123"
                // and "x123", and a next word "pro" extends them to "123pro" and "x123pro".
                String SID = specs[i].substring(m.start());
                String IID = specs[i];
                final SoC main_try = match(wrapper, SID, IID);
                if (main_try != null) return gson.toJson(main_try);

                // Appending the following words one by one.
                for (int u = i + 1; u < specs.length; u++)
                {
                    // match returns the wrapper's main record whenever no variant fits, so these
                    // extended tries only run when main is null.
                    SID = SID + specs[u];
                    IID = IID + specs[u];

                    final SoC sub_try = match(wrapper, SID, IID);
                    if (sub_try != null) return gson.toJson(sub_try);
                }
            }
        }

        return "";
    }

    public static String getHWString()
    {
        BufferedReader br = null;

        try
        {
            br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
            String line;

            while ((line = br.readLine()) != null)
            {
                line = line.toLowerCase();
                // The first line containing "ardware" is returned whole and lowercased, label
                // included; null when none exists or reading fails.
                if (line.indexOf("ardware") != -1)
                {
                    return line;
                }
            }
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

    public static String getCPUInfo()
    {
        BufferedReader br = null;

        try
        {
            final StringBuilder builder = new StringBuilder(256);
            br = new BufferedReader(new FileReader(new File("/proc/cpuinfo")));
            String line;

            while ((line = br.readLine()) != null)
            {
                // Lines are joined with no separator; on failure the text "Exception: " plus the
                // exception is returned instead of null.
                builder.append(line.toLowerCase());
            }

            return builder.toString();
        }
        catch (final Exception e)
        {
            return "Exception: " + e.toString();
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
    }

    private static HashMap<String, HashMap<String, String[]>> brands()
    {
        // The anonymous TypeToken subclass keeps the generic map type available to Gson at
        // runtime.
        final Type type = new TypeToken<HashMap<String, HashMap<String, String[]>>>()
        { }.getType();
        return data("brands.json", type);
    }

    private static HashMap<Integer, SoCWrapper> socs()
    {
        final Type type = new TypeToken<HashMap<Integer, SoCWrapper>>()
        { }.getType();
        return data("socs.json", type);
    }

    @SuppressWarnings("unchecked")
    private static <T> T data(final String FILE, final Type TYPE)
    {
        Reader reader = null;

        try
        {
            // Opens the named asset through SC.res; any failure goes to SC.stackPrint and yields
            // null, which getJSONData checks for.
            reader = new InputStreamReader(SC.res.getAssets().open(FILE));
            return (T) new Gson().fromJson(reader, TYPE);
        }
        catch (final Exception e)
        {
            SC.stackPrint(e);
        }
        finally
        {
            if (reader != null)
            {
                try
                {
                    reader.close();
                }
                catch (final Exception ignored)
                {
                }
            }
        }

        return null;
    }

    private static SoC match(final SoCWrapper WRAPPER, final String SID, final String IID)
    {
        // Variants are checked from last to first and the first hit wins; SID is compared with and
        // without "pro", and a null IID, as on the brand route, matches nothing.
        for (int i = WRAPPER.variants.length - 1; i >= 0; i--)
        {
            final SoC soc = WRAPPER.variants[i];

            if (soc.variant_id.equals(SID.replace("pro", "")) || soc.variant_id.equals(SID) || soc.variant_id.equals(IID)) return soc;
        }

        if (WRAPPER.main != null) return WRAPPER.main;
        
        return null;
    }
}
