/*
 * Reads a local file whole into a byte array, or opens it as a stream that the caller must close.
 */
package com.jaltevex.pf.drivers;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class FileServices {

	public static final byte[] readFromFile(String path) throws Exception {
		InputStream is = new FileInputStream(new File(path));
		byte[] b = null,temp;
		// Appends each chunk that available() reports to the bytes read so far; if nothing is
		// available at first, null is returned.
		while(is.available()>0) {
			if(b==null){
				b = new byte[is.available()];
				is.read(b);
			} else {
				temp = new byte[is.available()];
				is.read(temp);
				byte[] buffer = new byte[b.length+temp.length];
				System.arraycopy(b, 0, buffer, 0, b.length);
				System.arraycopy(temp, 0, buffer, b.length, temp.length);
				b = buffer;
			}
		}
		is.close();
		return b;
	}

	public static final InputStream readInputStream(String path) {
		File file = new File(path);
		InputStream is = null;
		// On failure the stack trace is printed and null is returned instead of an exception.
		try { is = new FileInputStream(file); }
		catch (Exception ex) { ex.printStackTrace(); }
		return is;
	}

}
