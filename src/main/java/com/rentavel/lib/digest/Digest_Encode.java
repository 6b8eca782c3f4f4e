/*
 * Builds the value of an HTTP Digest Authorization header from a server challenge. It picks realm,
 * nonce and qop out of the challenge text, hashes the credentials with md5 and formats the answer,
 * and byte2Hex turns each hash byte into two lowercase hex digits. Returns null when the challenge
 * is null or lacks any of the three parameters.
 */
package com.rentavel.lib.digest;

import java.security.MessageDigest;
import java.util.UUID;

public class Digest_Encode {
	public static String Digest_Encode(String method,String user,String passwd,String uri,String DigestResponse){

        String realm=null,nonce=null,qop=null;
		String digest=null;
		
		if(DigestResponse!=null){
			String[] array = DigestResponse.split("\n\r");
			
			for (int i=0;i<array.length;i++){
				
		    	// Values are cut at each comma, and only the first match for each of realm, nonce
		    	// and qop counts; values matching none of them are ignored.
		    	String[] values = array[i].split(",");
		    	
		    	for (int j = 0;j<values.length;j++) {
		    		String val = values[j];
		            // A value holding "realm" but no "realm=" splits into one part and is skipped,
		            // so a later value may still set realm; for example ` Digest realm="cam"`
		            // splits into ` Digest ` and `"cam"`, giving cam.
		            if (val.indexOf("realm")!=-1 && realm==null) {
		    			String[] strval = val.split("realm=");
		    			if(strval.length==2) 
		    			realm = strval[1].replace("\"", "");
		    		} else		
		            if (val.indexOf("nonce")!=-1 && nonce==null) {	    		
		    			String[] strval = val.split("nonce=");
		    			if(strval.length==2)
		    			nonce = strval[1].replace("\"", "");
		    		} else 
		            if (val.indexOf("qop")!=-1 && qop==null) {
		    			String[] strval = val.split("qop=");
		    			if(strval.length==2)
		    			qop = strval[1].replace("\"", "");	    		
		    		}
		    	}
			}
			
		}
	
		// The offered qop must be present, but the response is always built for qop auth.
		if(realm!=null && nonce!=null && qop!=null){
			
			String username = String.format("username=\"%s\"", user);
			String uris = String.format("uri=\"%s\"", uri);
			String cnonce = UUID.randomUUID().toString().replace("-", "");
			// nc is the fixed count 00000001, and cnonce is 32 hex digits from a random UUID.
			String nc = String.format("%08d", 1);
			
			String HA1 = String.format("%s:%s:%s", user,realm,passwd);
		    HA1 = md5(HA1);	    
		    
		    String HA2 = String.format("%s:%s", method,uri);
			HA2 = md5(HA2);
			  
		    // response = md5(HA1:nonce:nc:cnonce:auth:HA2).
		    String unhashedDigest = String.format("%s:%s:%s:%s:%s:%s", HA1, nonce, nc, cnonce, "auth", HA2);
		    
		    digest = String.format("%s,realm=\"%s\",nonce=\"%s\",%s,cnonce=\"%s\",nc=%s,algorithm=MD5,response=\"%s\",qop=\"%s\"", 
		    					username,realm,nonce,uris,cnonce,nc,md5(unhashedDigest),"auth" );
	    }
		
		return digest;
		
	}
	
	public static String md5(String s)
    {
        try
        {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so the bytes hashed for non-ASCII text
            // depend on it.
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            // Create Hex String
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
            hexString.append(byte2Hex(messageDigest[i]));
            return hexString.toString().toLowerCase();

        }
        catch (Exception e)
        {
        	e.printStackTrace();
        }
        // Reached only after an exception, which is printed.
        return null;
    }
	
	public static String byte2Hex(byte b) {
        // Returns hex String representation of byte b
		String[] strAr = {"0","1","2","3","4","5","6","7","8","9","a","b","c","d","e","f"};
        // Maps the signed byte to 0..255, for example -1 becomes 255, giving "f" + "f" = "ff", and
        // 10 gives "0" + "a" = "0a".
        int i = b < 0 ? b+256 : b;
        return strAr[i/16] + strAr[i%16];

    }
	
}
