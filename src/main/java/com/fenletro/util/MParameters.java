package com.fenletro.util;

import java.util.HashMap;

/**
 * Parameters in the flattened "key=value;key=value" form of Camera.Parameters.
 */
public class MParameters
{
    private final HashMap<String, String> mMap = new HashMap<String, String>();

    // Replaces the held pairs with those in flattened; pieces without '=' are skipped.
    public void unflatten( String flattened )
    {
        mMap.clear();
        for ( String pair : flattened.split( ";" ) )
        {
            int k = pair.indexOf( '=' );
            if ( k != -1 )
                mMap.put( pair.substring( 0 , k ) , pair.substring( k + 1 ) );
        }
    }

    // Returns defaultValue when the key is missing or its value is not an integer.
    public int getInt( String key , int defaultValue )
    {
        try
        {
            return Integer.parseInt( mMap.get( key ) );
        }
        catch ( NumberFormatException e )
        {
            return defaultValue;
        }
    }
}
