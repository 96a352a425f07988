/*
 * Wraps android.util.Log, adding the caller's source file and line to each message; the
 * one-argument overloads use the fixed tag "MLog". Every public method calls GetFileLine directly,
 * keeping the caller at the same stack depth.
 */
package com.fenletro.util;

import android.util.Log;

public class MLog
{
    public static void v( String Tag , String Info )
    {
        Log.v( Tag , Info + GetFileLine() );
    }

    public static void i( String Tag , String Info )
    {
        Log.i( Tag , Info + GetFileLine() );
    }

    public static void w( String Tag , String Info )
    {
        Log.w( Tag , Info + GetFileLine() );
    }

    public static void e( String Tag , String Info )
    {
        Log.e( Tag , Info + GetFileLine() );
    }

    public static void v( String Info )
    {
        Log.v( "MLog" , Info + GetFileLine() );
    }

    public static void i( String Info )
    {
        Log.i( "MLog" , Info + GetFileLine() );
    }

    public static void w( String Info )
    {
        Log.w( "MLog" , Info + GetFileLine() );
    }

    public static void e( String Info )
    {
        Log.e( "MLog" , Info + GetFileLine() );
    }

    // Source file and line of the caller of the public logging method
    private static String GetFileLine()
    {
        StackTraceElement[] s_st = new Throwable().getStackTrace();
        // Frame 0 is GetFileLine and 1 the public method, so 2 is its caller; an extra wrapper
        // call would shift this.
        StackTraceElement  s_ste = s_st[2];

        return ". " + s_ste.getFileName() + ":" + s_ste.getLineNumber();
    }
}
