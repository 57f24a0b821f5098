/*
 * Static helpers for formatting a duration in seconds through a string-resource format, reading an
 * input stream fully into bytes, and looking up the app's version name. The duration helper reuses
 * one shared builder, Formatter and argument array, and each call overwrites them.
 */
package com.oblatro;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Formatter;
import java.util.Locale;

 public class OblatroUtils {
     private static final String TAG = "OblatroUtils";
     /**
      * Shared across calls; makeTimeString clears it with setLength(0) before each format, or
      * output would pile up from earlier calls.
      */
     private static StringBuilder sFormatBuilder = new StringBuilder();
     private static Formatter sFormatter = new Formatter(sFormatBuilder, Locale.getDefault());
     private static final Object[] sTimeArgs = new Object[5];

     public static String makeTimeString(Context context, long secs) {

         String durationformat = context.getString(R.string.durationformat);

         /* Provide multiple arguments so the format can be changed easily
          * by modifying the xml.
          */
         sFormatBuilder.setLength(0);

         final Object[] timeArgs = sTimeArgs;
         // Five arguments let the resource pick fields by position; for example, secs = 3725 gives
         // 1 hour, 62 total minutes, 2 minutes within the hour, 3725 and 5 seconds.
         timeArgs[0] = secs / 3600;
         timeArgs[1] = secs / 60;
         timeArgs[2] = (secs / 60) % 60;
         timeArgs[3] = secs;
         timeArgs[4] = secs % 60;

         return sFormatter.format(durationformat, timeArgs).toString();
     }
     
     public static byte[] readBytes(InputStream stream) throws UnsupportedEncodingException {
		try {
			ByteArrayOutputStream content = new ByteArrayOutputStream();
			byte[] sBuffer = new byte[512];
			while (true) {
				// Reads 512-byte chunks until read returns -1 at end of stream, and writes only
				// the count actually read each time.
				int readBytes = stream.read(sBuffer);
				if (readBytes == -1) {
					break;
				}
				content.write(sBuffer, 0, readBytes);
			}
			return content.toByteArray();
		} catch (IOException e) {
			// On IOException the error is logged and null is returned, so callers get null rather
			// than a partial array.
			Log.e("OblatroUtils", e.getMessage());
		}
		return null;
	}
     public static String getVersionName(final Context ctx)
     {
     	// Stays empty if the package lookup fails.
     	String version = "";
     	try {
     		PackageInfo pinfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
     		version = pinfo.versionName;
     	} catch (PackageManager.NameNotFoundException e) {
     		Log.e(TAG, e.getMessage());
     	}
     	return version;
     }

	 
 }
