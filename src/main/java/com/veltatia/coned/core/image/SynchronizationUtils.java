package com.veltatia.coned.core.image;

import java.util.HashMap;
import java.util.Map;

/**
 * The Class SynchronizationUtils.
 */
public class SynchronizationUtils
{

    /** The tokens. */
    private static Map<String, String> tokens = new HashMap<String, String>();

    /**
     * Instantiates a new synchronization utils.
     */
    private SynchronizationUtils()
    {
       
    }

    /**
     * Gets the token.
     * 
     * @param key
     *            the key
     * @return the token
     */
    public synchronized static String getToken(String key)
    {
        if (!tokens.containsKey(key))
        {
            tokens.put(key, key);
        }

        return tokens.get(key);
    }
}
