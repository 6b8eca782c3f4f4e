/*
 * Serves file content carried inside data: URIs. retrieveFile decodes the Base64 payload after the
 * first comma and writes the bytes to the destination file. Listing is refused with
 * ILLEGAL_OPERATION.
 */
package com.rentavel.list.base64;

import android.content.Context;
import android.net.Uri;
import android.util.Base64;

import com.rentavel.list.Entry;
import com.rentavel.list.EntryClient;
import com.rentavel.list.EntryList;
import com.rentavel.list.ErrorCode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class Base64Client extends EntryClient<Entry> {

    public Base64Client(Context context, Uri rootUri) {
        super(context, rootUri);
    }

    @Override
    public void listEntries(EntryList<? super Entry> entryList, Uri uri) {
        // No entries are added, so the caller sees only the error code on the list.
        entryList.setErrorCode(ErrorCode.ILLEGAL_OPERATION);
    }

    @Override
    public int retrieveFile(File destFile, Uri srcUri) {
        final String uriString = srcUri.toString();

        // Any other scheme, and any IOException while writing, falls through to NOT_SUPPORTED_URI.
        if (uriString.startsWith("data:")) {
            // payload follows the first comma of the data uri
            final String dataStr = uriString.substring(uriString.indexOf(',') + 1);
            final byte[] data = Base64.decode(dataStr, Base64.DEFAULT);

            try {
                FileOutputStream fos = new FileOutputStream(destFile);
                fos.write(data);
                fos.close();
                return ErrorCode.SUCCESS;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return ErrorCode.NOT_SUPPORTED_URI;
    }

}
