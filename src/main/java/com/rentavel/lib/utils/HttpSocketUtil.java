/*
 * Sends hand-built HTTP/1.1 POST requests over plain sockets. postSocket opens the connection and
 * writes the request line, the headers, optional Basic credentials taken from the URL and an
 * optional body, then can skip the response headers. postInputStream and postString build on it to
 * return the response body as a stream or a string. postFCMcmd writes the same kind of request
 * onto a socket the caller already holds and reads nothing back.
 */
package com.rentavel.lib.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Locale;

public class HttpSocketUtil {
    /**
     * Returns the open socket with the request already sent, or null on a bad URL, an unknown host
     * or an I/O error; the caller owns the socket and must close it. With eol true the input
     * stream is left at the first body byte.
     */
    public static Socket postSocket(String url, HashMap<String, String> header, String input, boolean eol){
        Socket socket = null;
        URL uri = null;
        String url_host = null;
        int url_port = 0;
        String url_path = null;
        InputStream in = null;
        OutputStream out = null;
        String basicAuth = null;

        try {
            uri = new URL(url);
            url_host = uri.getHost();
            url_port = uri.getPort();
            if(url_port < 0) {
                url_port = 80;
            }
            // getFile keeps the query, so a URL ending in /a?b=1 sends POST /a?b=1; an empty path
            // becomes /.
            url_path = uri.getFile().isEmpty() ? "/" : uri.getFile();

            basicAuth = UrlUtil.getBasicAuth(url);

            socket = new Socket(url_host, url_port);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            if (out != null) {
                StringBuffer sb = new StringBuffer();
                boolean isContainsAuth = false;
                sb.append("POST "+url_path+ " HTTP/1.1"+"\r\n");
                // Headers go out in HashMap order and null values are skipped; any key containing
                // Authorization suppresses the Basic line built from the URL.
                if(header != null){
                    for (final String key : header.keySet()){
                        final String value = header.get(key);
                        if (key.indexOf("Authorization") != -1){
                            isContainsAuth = true;
                        }
                        
                        if (value != null){                
                            sb.append(String.format(Locale.US, "%s: %s"+"\r\n", key, value));
                        }
                    }
                } else {
                    // Without a header map, a minimal Host and Connection: close pair is sent
                    // instead.
                    sb.append(String.format(Locale.US, "Host: %s:%d\r\nConnection: close\r\n", url_host, url_port));
                }
                
                if (!isContainsAuth && basicAuth != null){
                    sb.append(String.format(Locale.US, "Authorization: Basic %s"+"\r\n", basicAuth));
                }
                
                // Content-Length counts the body's bytes in the platform default charset, the same
                // encoding getBytes uses when the whole request is written.
                if (input != null){
                    sb.append(String.format(Locale.US, "Content-Length: %d"+"\r\n", input.getBytes().length));
                    sb.append("\r\n");
                    sb.append(input);
                }
                
                // Without a body this CRLF ends the header block; with a body it is written after
                // the body.
                sb.append("\r\n");   
                LogUtil.v("Post Request: POST " + url_path);
                out.write(sb.toString().getBytes());
                out.flush();

                // The state counts consecutive matched bytes of CR LF CR LF: for a header block
                // ending in OK\r\n\r\n, the last four bytes move it to 1, 2, 3, 4 and the loop
                // stops, while any other byte resets it to 0. End of stream also stops the loop,
                // and the socket is still returned.
                if(eol) {
                    // skip the response header up to the blank line (CRLF CRLF)
                    int state = 0;
                    do {
                        int ch = in.read();
                        if (ch == -1) {
                            break;
                        }
                        switch(state) {
                            case 0 :
                                if(ch == '\r') {
                                    state = 1;
                                } else {
                                    state = 0;
                                }
                                break;
                            case 1 :
                                if(ch == '\n') {
                                    state = 2;
                                } else {
                                    state = 0;
                                }
                                break;
                            case 2 :
                                if(ch == '\r') {
                                    state = 3;
                                } else {
                                    state = 0;
                                }
                                break;
                            case 3 :
                                if(ch == '\n') {
                                    state = 4;
                                } else {
                                    state = 0;
                                }
                                break;
                        }
                    } while(state != 4);
                }
                return socket;
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Sends the request, skips the response headers and returns the socket's input stream, or null
     * when postSocket fails; the socket is reachable only through this stream, and closing a
     * socket's stream closes the socket.
     */
    public static InputStream postInputStream(String url, HashMap<String, String> header, String input){
        InputStream in = null;

        try {
            Socket socket = postSocket(url, header, input, true);
            if(socket != null) {
                in = socket.getInputStream();
                return in;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return in;
    }

    /**
     * Reads the response body into a string through StreamUtil; an I/O error is logged and leaves
     * the result null.
     */
    public static String postString(String url, HashMap<String, String> header, String input){
        String str = null;
        try {
            InputStream in = postInputStream(url, header, input);
            str = StreamUtil.toString(in);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Header-less form, so postSocket sends its own Host and Connection: close lines.
     */
    public static String postString(String url, String input){
        return postString(url, null, input);
    }
    
    /**
     * Writes a POST onto an already connected socket and returns true once it is flushed, or false
     * on any exception, including a null socket. Unlike postSocket, it adds the Basic line from
     * URL user info even when the map has an Authorization key, writes no default Host for a null
     * map and reads no response.
     */
    public static boolean postFCMcmd(Socket socket, String url, HashMap<String, String> header, String input){
        URL uri = null;
        String url_host = null;
        int url_port = 0;
        String url_path = null;
        InputStream in = null;
        OutputStream out = null;
        String basicAuth = null;

        try {
            uri = new URL(url);
            url_host = uri.getHost();
            url_port = uri.getPort();
            url_path = uri.getFile().isEmpty() ? "/" : uri.getFile();

            basicAuth = UrlUtil.getBasicAuth(url);

            in = socket.getInputStream();
            out = socket.getOutputStream();
            if (out != null) {
                StringBuffer sb = new StringBuffer();
                sb.append("POST "+url_path+ " HTTP/1.1"+"\r\n");
                if(header != null){
                    for (final String key : header.keySet()){
                        final String value = header.get(key);                    
                        if (value != null){                
                            sb.append(String.format(Locale.US, "%s: %s"+"\r\n", key, value));
                        }
                    }
                }
                
                if (basicAuth != null){
                    sb.append(String.format(Locale.US, "Authorization: Basic %s"+"\r\n", basicAuth));
                }
                
                if (input != null){
                    sb.append(String.format(Locale.US, "Content-Length: %d"+"\r\n", input.getBytes().length));
                    sb.append("\r\n");
                    sb.append(input);
                }
                
                sb.append("\r\n");   
                LogUtil.v("Post Request: POST " + url_path);
                out.write(sb.toString().getBytes());
                out.flush();
                return true;
            }
        }catch ( Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
