package com.rentavel.lib.connection.decoder.mjpeg;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.Properties;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Parses a MotionJpeg stream frame by frame.
 *
 */
public class MjpegInputStream extends DataInputStream {
    private final byte[] SOI_MARKER = {(byte) 0xFF, (byte) 0xD8}; // Hex code for the Start of Image
    private final byte[] EOF_MARKER = {(byte) 0xFF, (byte) 0xD9}; // Hex code for the End of File
    private final String CONTENT_LENGTH = "Content-Length";
    private final static int HEADER_MAX_LENGTH = 1000;
    /**
     * 401000 bytes is both the read buffer size and the mark limit, so one part can be scanned and
     * then re-read after reset.
     */
    private final static int FRAME_MAX_LENGTH = 400000 + HEADER_MAX_LENGTH;
    private int mContentLength = -1;

    public MjpegInputStream(InputStream in) {
    	super(new BufferedInputStream(in, FRAME_MAX_LENGTH));
    }
    
    public static MjpegInputStream read(String url){
    	HttpResponse res;
    	DefaultHttpClient httpclient = new DefaultHttpClient();
	    try {
	        res = httpclient.execute(new HttpGet(URI.create(url)));
	        return new MjpegInputStream(res.getEntity().getContent());
	    } catch (ClientProtocolException e) {
	    } catch (IOException e) {
	    }
        return null; 	
    }
    
    // Search for marker in the input stream 
    private int getEndOfSeqeunce(DataInputStream in, byte[] sequence) throws IOException {
        int seqIndex = 0;
        byte c;
        for(int i=0; i < FRAME_MAX_LENGTH; i++) {
            c = (byte) in.readUnsignedByte();
            if(c == sequence[seqIndex]) {
                seqIndex++;
                if(seqIndex == sequence.length) 
                	return i + 1;
            } else seqIndex = 0;
        }
        return -1;
    }
    
    // Search for marker in the input stream 
    private int getStartOfSequence(DataInputStream in, byte[] sequence) throws IOException {
        int end = getEndOfSeqeunce(in, sequence);
        // With the marker at offsets 10 and 11, this gives 12 - 2 = 10, the number of header bytes
        // before the SOI.
        return (end < 0) ? (-1) : (end - sequence.length);
    }
 
    private int parseContentLength(byte[] headerBytes) 
                throws IOException, NumberFormatException{
        ByteArrayInputStream headerIn = new ByteArrayInputStream(headerBytes);
        Properties props = new Properties();
        // Properties treats ':' as a separator, so "Content-Length: 8000" loads as a key and
        // value. If the key is missing, parseInt(null) throws NumberFormatException, which
        // switches to scanning for EOI.
        props.load(headerIn);
        return Integer.parseInt(props.getProperty(CONTENT_LENGTH));
    }
    
     public Bitmap readMjpegFrame(int width, int height) throws IOException {
       // Content-Length: 8000
       // Content-Type: image/jpeg
       // \r\n\r\n[data]\r\n
        mark(FRAME_MAX_LENGTH);
        int headerLen = getStartOfSequence(this, SOI_MARKER);
        reset();
        if (headerLen < 0) {
            throw new IOException("Start of image not found");
        }
        byte[] header = new byte[headerLen];
        readFully(header);
        try {
            mContentLength = parseContentLength(header); 
        } catch (NumberFormatException e) {
            try{
                // The stream now sits at the SOI, so the count runs from SOI through EOI and
                // equals the frame length.
                mContentLength = getEndOfSeqeunce(this, EOF_MARKER);
            }catch (Exception e2){
                return null;
            }
        } catch(Exception e2) {
            return null;
        }        
        // Both paths rewind to the start of the part, then skip the header.
        reset();
        if (mContentLength < 0 || mContentLength > FRAME_MAX_LENGTH) {
            throw new IOException("Invalid frame length: " + mContentLength);
        }
        byte[] frameData = new byte[mContentLength];
        skipBytes(headerLen);
        readFully(frameData);
        
        //these code is to put reduce the bitmap's resolution before display it on the screen
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        int resol = 1;
        BitmapFactory.decodeStream(new ByteArrayInputStream(frameData), null, opt);
        int x = opt.outWidth;
        int y = opt.outHeight;
        // This halves the size while both sides stay at or above the target. For 1280x720 into
        // 300x200: 640x360 passes, giving 2, then 320x180 stops, so the sample size is 2.
        // A view not laid out yet has width 0, which no halving gets below: decode at full size.
        while (width > 0 && (x=x/2)>=width) {
        	 if ((y=y/2)<height){
        		 break;
        	 }
        	 resol *=2;
         
        }
        BitmapFactory.Options opt2 = new BitmapFactory.Options();
        opt2.inSampleSize = resol;
        // Returns null when the bytes cannot be decoded as an image.
        return BitmapFactory.decodeStream(new ByteArrayInputStream(frameData), null, opt2);
    }
}
