/*
 * Static helpers shared by the game activities: file-system paths, folder sizes and recursive
 * deletion, a hashed device key, a Content-Disposition filename parser, charset re-detection, hex
 * formatting, the login preferences file and the app version. The no-argument path and device
 * helpers reach a context through SDLActivity.get(), while the others take a Context or plain
 * values.
 */
package net.evrolio.rgss;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.libsdl.app.SDLActivity;
import org.mozilla.universalchardet.UniversalDetector;

public class Utility {
	   /**
	    * Captures everything after "filename=" up to the next quote, skipping any quotes around
	    * it.
	    */
	   private static final Pattern CONTENT_DISPOSITION_PATTERN = Pattern
	            .compile("attachment\\s*;\\s*filename\\s*=\\s*\"*([^\"]*)\"*");
	
	public static native void nativeSetEnv(String name, String value);
	
	public static String getCacheDir() {
		return SDLActivity.get().getApplicationContext().getCacheDir().getAbsolutePath();
	}
	
	public static String getResourceDir() {
		return getResourceDir(SDLActivity.get());
	}
	
	public static String getResourceDir(Context c) {
		String packageName = c.getApplicationContext().getPackageName();
		// Builds the private files path from the package name, e.g. "/data/data/<package>/files/"
		// with a trailing slash.
		return "/data/data/" + packageName + "/files/";
	}
	
	/**
	 * Builds a key from the telephony device id, falling back to the Wi-Fi MAC address without
	 * colons, each followed by a comma, and returns its MD5 digest as lowercase hex.
	 */
	public static String getDeviceID() {
		StringBuilder devKey = new StringBuilder();
		TelephonyManager telephonyManager = (TelephonyManager) SDLActivity.get().getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifiManager = (WifiManager) SDLActivity.get().getSystemService(Context.WIFI_SERVICE);
		
		if (telephonyManager.getDeviceId() != null && telephonyManager.getDeviceId().length() > 0) {
			devKey.append(telephonyManager.getDeviceId() + ",");
		}
		if (devKey.length() == 0) {
			if (wifiManager.getConnectionInfo().getMacAddress() != null && wifiManager.getConnectionInfo().getMacAddress().length() > 0) {
				devKey.append(wifiManager.getConnectionInfo().getMacAddress().replaceAll(":", "") + ",");
			} else if (wifiManager.setWifiEnabled(true)) {
				if (wifiManager.getConnectionInfo().getMacAddress() != null && wifiManager.getConnectionInfo().getMacAddress().length() > 0) {
					devKey.append(wifiManager.getConnectionInfo().getMacAddress().replaceAll(":", "") + ",");
				}
				wifiManager.setWifiEnabled(false);
			}
		}
		
		if (devKey.length() == 0) {
			return "NO_DEVICE_HASH";
		} else {
			try {
				byte[] bytesOfMessage = devKey.toString().getBytes();
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(bytesOfMessage, 0, bytesOfMessage.length);
				// The signum 1 keeps the digest positive; toString(16) drops leading zeros, so the
				// result can be shorter than 32 hex digits.
				BigInteger bi = new BigInteger(1, md.digest());
				return bi.toString(16);
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
				return null;
			}
		}
	}
	
	/**
	 * Sums file lengths recursively through subfolders; a missing path gives 0, and an unreadable
	 * folder (null listing) adds nothing.
	 */
	public static long getFolderSize(String path) {
        long size = 0;
        File file = new File(path);
        if (file.exists()) {
            File flist[] = file.listFiles();
            for (int i = 0; flist != null && i < flist.length; i++) {
                if (flist[i].isDirectory()) {
                    size = size + getFolderSize(flist[i].getAbsolutePath());
                } else {
                    size = size + flist[i].length();
                }
            }
            return size;
        } else {
            return 0;
        }
	}
	
	public static void deleteFolder(String path) {
	    try {
	        File file = new File(path);
	        if ( file.isDirectory()) {
	            // Children are deleted first because File.delete() does not remove a non-empty
	            // directory; any exception stops the walk and is only logged.
	            for (File child : file.listFiles()) {
	                deleteFolder(child.getAbsolutePath());
	            }
	        }
	        file.delete();
	    } catch (Exception e) {
	        Log.w("EVROLIO_RGSS", e);
	    }
	}
	
	/**
	 * Joins the two parts with "/" and creates the folder and any missing parents.
	 */
	public static void dirChecker(String dir1, String dir2) { 
	    String dirname = dir1 + "/" + dir2; 
	    File f = new File(dirname); 
	    if (!f.isDirectory()) { 
	        f.mkdirs();
	    }
	}
	
    /**
     * For `attachment; filename="game.zip"` the captured group is game.zip; null is returned when
     * the header does not match.
     */
    static String parseContentDisposition(String contentDisposition) {
        try {
            Matcher m = CONTENT_DISPOSITION_PATTERN.matcher(contentDisposition);
            if (m.find()) {
                return m.group(1);
            }
        } catch (IllegalStateException ex) {
            // This function is defined as returning null when it can't parse the header
        }
        return null;
    }
	
	public static String localString(String orig) {
		UniversalDetector detector = new UniversalDetector(null);
		String encodingName = null;
		String ret = orig;
		
		if (orig == null) {
			return null;
		}
		
		try {
			// Turns each char back into one byte via ISO-8859-1 so the detector can guess the real
			// charset; if it finds none, the input is returned unchanged.
			byte[] buf = orig.getBytes("8859_1");
			detector.handleData(buf, 0, buf.length);
			detector.dataEnd();
			encodingName = detector.getDetectedCharset();
			if (encodingName != null) {
				ret = new String(buf, encodingName);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		
		return ret;
	}
	
	/**
	 * Each byte becomes two uppercase hex digits plus a space, e.g. {0x0A, (byte) 0xFF} gives "0A
	 * FF " with a trailing space.
	 */
	public static String getHexString(byte[] b) {
		StringBuilder result = new StringBuilder();

		for (byte d : b) {
			result.append(String.format("%02X ", d));
		}
		
		return result.toString();
	}
	
	/**
	 * Joins with the platform separator, e.g. "/sdcard" and "Game" give "/sdcard/Game".
	 */
	public static String pathCombine(String left, String right) {
		File lf = new File(left);
		File path = new File(lf, right);
		return path.getPath();
	}
	
	public static SharedPreferences getPrefs(Context context) {
		// This file holds the login keys, separate from the game manager's preferences.
		return context.getApplicationContext().getSharedPreferences("PREF", Context.MODE_PRIVATE);
	}
	
	/**
	 * Returns the installed versionName, or null if the package lookup fails.
	 */
	public static String getVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return pInfo.versionName;
        } catch (Exception e){
            return null;
        }
	}
}
