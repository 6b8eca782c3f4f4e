package com.rentavel.lib.connection.decoder;

import java.io.ByteArrayOutputStream;

class ResizableByteArrayOutputStream extends ByteArrayOutputStream{
	   // Exposes "count" so the written length can be changed without
	   // creating a new buffer and copying the array.
	   public ResizableByteArrayOutputStream()
	   {
	    super();
	   }
	   /**
	    * Only count changes, and toByteArray, size and writeTo then use the new length.
	    */
	   public void resize(int size)
	   {
	    count = size;
	   }
	}
