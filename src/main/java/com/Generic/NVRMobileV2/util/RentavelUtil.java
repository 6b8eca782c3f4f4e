package com.Generic.NVRMobileV2.util;

public class RentavelUtil {
    /**
     * Returns the first double-quoted value after key, or null if the key or either quote is
     * missing. For key name in name="cam1" it returns cam1. The quote search starts one character
     * past the start of the key, so a quote inside the key would be taken as the opening quote.
     */
    public static String extractString(String text,String key){
        int wordStart = text.indexOf(key,0);
        if(wordStart >= 0)
        {
            wordStart++;
            int wordStart1 = text.indexOf("\"", wordStart);
            if(wordStart1>=0)
            {
                wordStart1++;
                int wordStart2= text.indexOf("\"", wordStart1);
                if(wordStart2>=0)
                {
                    return text.substring(wordStart1, wordStart2);
                }
            }
        }
        return null;
    }
}
