/*
 * Pulls a double-quoted value out of text: it finds the key, then the next two double quotes, and
 * returns the text between them. It returns null if the key or either quote is missing.
 */
package com.Generic.NVRMobileV2.util;

public class RentavelUtil {
    public static String extractString(String text,String key){
        int wordStart = text.indexOf(key,0);
        if(wordStart >= 0)
        {
            // The search for the opening quote starts one character into the key. For example,
            // text name="cam1" with key name finds the key at 0, the opening quote at 5 and the
            // closing quote at 10, and returns cam1.
            wordStart++;
            int valueStart = text.indexOf("\"", wordStart);
            if(valueStart>=0)
            {
                valueStart++;
                int valueEnd= text.indexOf("\"", valueStart);
                if(valueEnd>=0)
                {
                    return text.substring(valueStart, valueEnd);
                }
            }
        }
        return null;
    }
}
