/*
 * Static helpers for the TTS service package. They look up resources by name, read raw key
 * resources, store the activation coupon, request a license file, and locate the expansion file.
 * saveCoupon and getSavedCoupon share one preference key assembled from Base64 fragments, so the
 * two must stay in step. fetchLicense reads that coupon, posts it with device and resource
 * details, and returns the license bytes only for an exact, well-formed response. The expansion
 * helpers build on getExpansionFiles, which always yields one main-file entry versioned by the
 * app's versionCode.
 */
package cyvitro.tts.ttsservice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.Base64;

import com.google.android.vending.expansion.downloader.Helpers;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;

import cyvitro.tts.SynthProxy;

class TtsHelper
{
    /**
     * Describes one expansion file: the main file, versioned by the app's versionCode, with a
     * fixed size.
     */
    static final class ObbInfo {
        final boolean isMain;
        final int fileVersion;
        final long fileSize;
        
        ObbInfo(int versionCode) {
            isMain = true;
            fileVersion = versionCode;
            fileSize = 6654005L;
        }
    };
    
    private static final String logTag = "b";
    
    /**
     * Appends '\n' after every line, the last one included, and closes the reader before
     * returning.
     */
    private static String readStream(InputStreamReader is) throws IOException {
        BufferedReader bReader = new BufferedReader(is);
        String line = null;
        StringBuilder sb = new StringBuilder();
 
        while ((line = bReader.readLine()) != null) {
          sb.append(line).append('\n');
        }
        bReader.close();
        return sb.toString();
    }
    
    @SuppressLint("ApplySharedPref")
	static void saveCoupon(Context context, String coupon) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences != null) {
            SharedPreferences.Editor edit = preferences.edit();
            String encodedCoupon = Base64.encodeToString(coupon.getBytes(), Base64.URL_SAFE);
            edit.putString(new String(Base64.decode("dm8y", Base64.URL_SAFE)) + new String(Base64.decode("Y291cG9u", Base64.URL_SAFE)), encodedCoupon);
            edit.commit();
        }
    }
    
    /**
     * Checks only the first entry, which is the single main file from getExpansionFiles. Returns
     * false if that file is not at its expected save location.
     */
    static boolean isExpansionFileAvailable(Context context) {
        ObbInfo[] expansionFiles = getExpansionFiles(context);
        for (int i = 0; i <= 0; ++i) {
            String mainFileName = Helpers.getExpansionAPKFileName(context, expansionFiles[0].isMain, expansionFiles[0].fileVersion);            
            File expFile = new File(Helpers.generateSaveFileName(context, mainFileName));
            if (!expFile.exists())
                return false;
        }
        
        return true;
    }
    
    /**
     * getExpansionFiles always returns one entry, so the list holds one path and the null return
     * is not reached.
     */
    static String getExpansionFilePath(Context context) {
        ArrayList<String> expansionFilePaths = new ArrayList<String>();
        ObbInfo[] expansionFiles = getExpansionFiles(context);
        for (int i = 0; i <= 0; ++i) {
            String mainFileName = Helpers.getExpansionAPKFileName(context, expansionFiles[0].isMain, expansionFiles[0].fileVersion);
            expansionFilePaths.add(Helpers.getSaveFilePath(context) + "/" + mainFileName);
        }
        if (expansionFilePaths.size() > 0)
            return expansionFilePaths.get(0);
        
        return null;
    }
    
    static String getResourceString(Context context, String resourceName) {
        // getIdentifier returns 0 for an unknown name, and getString(0) then throws
        // Resources.NotFoundException.
        return context.getResources().getString(context.getResources().getIdentifier(resourceName, "string", context.getPackageName()));
    }
    
	static String getPublicKey(Context context) { return readRawResource(context, new String(Base64.decode("cGxheQ==", Base64.URL_SAFE)) + new String(Base64.decode("cHVia2V5", Base64.URL_SAFE))); }
    
    static String[] getStringArrayResource(Context context, String resourceName) {
        return context.getResources().getStringArray(context.getResources().getIdentifier(resourceName, "array", context.getPackageName()));
    }
    
	static String getVo2PublicKey(Context context) { return readRawResource(context, new String(Base64.decode("dm8y", Base64.URL_SAFE)) + new String(Base64.decode("cHVia2V5", Base64.URL_SAFE))); }
    
    /**
     * Resolves the resource by its "package:raw/name" identifier and returns its text with all
     * newlines removed. On any failure it returns the initial empty string.
     */
    private static String readRawResource(Context context, String resourceName) {
        String obfuscatedKey = "";
		Resources resources = null;
		try {
			resources = context.getPackageManager().getResourcesForApplication(context.getPackageName());
		} catch (PackageManager.NameNotFoundException e1) {
			e1.printStackTrace();
		}
		
		if (resources != null) {
			int resId = resources.getIdentifier(context.getPackageName() + ":raw/" + resourceName, null, null);
			try {
				InputStream is = resources.openRawResource(resId);
				InputStreamReader isr = new InputStreamReader(is);
				String key = readStream(isr);
				obfuscatedKey = key.replaceAll("\n", "");
			} catch (Exception e) {}
		}
        
        return obfuscatedKey;
	}
	
    /**
     * Reverses saveCoupon. fetchLicense treats an empty result as having no coupon.
     */
    static String getSavedCoupon(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (preferences == null)
            return "";
        
        String base64Coupon = preferences.getString(new String(Base64.decode("dm8y", Base64.URL_SAFE)) + new String(Base64.decode("Y291cG9u", Base64.URL_SAFE)), "");
        return new String(Base64.decode(base64Coupon, Base64.URL_SAFE));        
    }
    
	@SuppressLint("DefaultLocale")
	static byte[] fetchLicense(Context context) {
		String coupon = getSavedCoupon(context);
		if (coupon.equals(""))
			return null;
		
		String uid = SynthProxy.baratinooGetUIDString(context);

    	ByteArrayOutputStream bos = null;
		try {
            String url = new String(Base64.decode("aHR0cHM6Ly8=", Base64.URL_SAFE)) + getResourceString(context, "server") + ".vendor.example/" + new String(Base64.decode("ZnIvYXNr", Base64.URL_SAFE));
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded, Charset=UTF-8");
			connection.setDoOutput(true);

            // Each value is percent-encoded through SynthProxy before it is placed in the form
            // body. The values include the coupon, today's date string, the device UID, four
            // string resources and the default locale's language.
            String parameters = String.format("coupon=%s&date=%s&uid=%s&voices=%s&product=%s&protocolversion=%s&engineversion=%s&lang=%s",
				SynthProxy.baratinooPercentEncodeData(coupon),
				SynthProxy.baratinooPercentEncodeData(SynthProxy.baratinooGetTodayString()),
				SynthProxy.baratinooPercentEncodeData(uid),
				SynthProxy.baratinooPercentEncodeData(getResourceString(context, "voice")),
				SynthProxy.baratinooPercentEncodeData(getResourceString(context, "product")),
				SynthProxy.baratinooPercentEncodeData(getResourceString(context, "protocol")),
				SynthProxy.baratinooPercentEncodeData(getResourceString(context, "engine")),
				SynthProxy.baratinooPercentEncodeData(Locale.getDefault().getLanguage()));

			OutputStreamWriter osWriter = new OutputStreamWriter(connection.getOutputStream());
			osWriter.write(parameters.toString());
			osWriter.flush();
			osWriter.close();

            if (connection.getResponseCode() == 200) {
            	String contentDisposition = connection.getHeaderField("Content-Disposition");
            	if (contentDisposition != null && contentDisposition.startsWith("attachment; filename=")) {
	            	// 21 is the length of "attachment; filename=", so the substring is just the
	            	// file name, which must match exactly.
	            	if (contentDisposition.substring(21).equals(new String(Base64.decode("YmFyYXRpbm9v", Base64.URL_SAFE)) + ".lic"))
	            		bos = new ByteArrayOutputStream();
	            	else
	            		return null;
	        		byte[] buffer = new byte[1024];
	        		int l;
	            	// Copies the body in chunks of up to 1024 bytes until read returns -1, or
	            	// returns 0.
	            	while ((l = connection.getInputStream().read(buffer)) > 0)  
	            		bos.write(buffer, 0, l);
            	} else
            		return null;
			} else if (connection.getResponseCode() != 403)
				new StringBuilder("VO2 SERVER reason=").append(connection.getResponseMessage());
		} catch (UnknownHostException e) {
			// Not connected to Internet
		} catch (Exception exception) {
			exception.printStackTrace();
		}

		return (bos != null) ? bos.toByteArray() : null;
	}
    
    private static ObbInfo[] getExpansionFiles(Context context) {
        int versionCode;
        try {
            // If the package lookup fails, version 1 is used, which changes the expected file
            // name.
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            versionCode = 1;
        }
        
        return new ObbInfo[] {new ObbInfo(versionCode)};
    }
}
