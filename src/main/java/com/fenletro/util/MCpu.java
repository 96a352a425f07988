/*
 * Builds a bit mask of ARM CPU features by scanning the "key: value" lines of /proc/cpuinfo. Bit 0
 * is set when the CPU architecture number is 7 or more, and bit 2 when the Features list holds
 * neon.
 */
package com.fenletro.util;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Reads the ARM CPU features from /proc/cpuinfo. A process that does not run 32-bit ARM code, or
 * a cpuinfo that cannot be read, gives 0.
 */
public class MCpu
{
    /**
     * Bit 0 of the mask that getFeature returns.
     */
    public static final int ANDROID_CPU_ARM_FEATURE_ARMv7 = 1 << 0;
    /**
     * Bit 2 of the mask; it can be set together with bit 0.
     */
    public static final int ANDROID_CPU_ARM_FEATURE_NEON = 1 << 2;

    public int getFeature()
    {
        // A missing os.arch reads as "", which also gives 0. A 64-bit value such as "aarch64" does
        // not start with "arm", so it gives 0 as well.
        if ( !System.getProperty( "os.arch" , "" ).startsWith( "arm" ) )
            return 0;
        int feature = 0;
        try ( BufferedReader reader = new BufferedReader( new FileReader( "/proc/cpuinfo" ) ) )
        {
            String line;
            while ( ( line = reader.readLine() ) != null )
            {
                // Lines with no colon, such as blank lines, carry no key and are skipped.
                int k = line.indexOf( ':' );
                if ( k == -1 )
                    continue;
                String key = line.substring( 0 , k ).trim();
                String value = line.substring( k + 1 ).trim();
                // The digits-only check keeps parseInt from throwing on a non-numeric value. A
                // value of "7" or "8" sets bit 0, and "6" leaves it clear.
                if ( key.equals( "CPU architecture" ) && value.matches( "\\d+" )
                        && Integer.parseInt( value ) >= 7 )
                    feature |= ANDROID_CPU_ARM_FEATURE_ARMv7;
                // Padding with spaces makes this a whole-word match. "neon" is found at either end
                // of the list, and a longer flag that contains it, such as "neonx", does not
                // match.
                if ( key.equals( "Features" ) && ( " " + value + " " ).contains( " neon " ) )
                    feature |= ANDROID_CPU_ARM_FEATURE_NEON;
            }
        }
        catch ( IOException e )
        {
            // A read error throws away any bits already found, so the result is 0 rather than a
            // partial mask.
            MLog.e( "fail when reading /proc/cpuinfo: " + e );
            return 0;
        }
        return feature;
    }
}
