/*
 * Accepts an activation key from an approved calling app and stores it as the saved coupon. query
 * is the only working entry point, and every write operation throws. A request passes three checks
 * in order: the URI must match a prefix built from the voice_name resource, the caller's package
 * and signing-certificate digest must appear in two parallel array resources, and the last path
 * segment must be exactly 20 characters. Only then is the key saved through TtsHelper.saveCoupon,
 * and a one-row cursor confirms it.
 */
package cyvitro.tts.ttsservice;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Build;
import android.util.Base64;

import java.security.MessageDigest;

public class KeyProvider extends ContentProvider {
    private String voiceTag;

	/**
	 * Returns true only when callingApp is listed in key_providers_app and its digest equals the
	 * entry at the same index in key_providers_signature. Any failure along the way is caught and
	 * logged, which leaves the result false.
	 */
	private boolean isAuthorizedPackage(String callingApp) {
		try {
    		if (getContext() != null)
    		{
    			PackageInfo packageInfo = getContext().getPackageManager().getPackageInfo(callingApp, PackageManager.GET_SIGNATURES);
    			if (packageInfo.signatures.length > 0)
    			{
    				// SHA-1 digest of the first signing certificate:
    				Signature sign = packageInfo.signatures[0];
    				MessageDigest md = MessageDigest.getInstance("SHA");
					md.update(sign.toByteArray());
					String signature = Base64.encodeToString(md.digest(), Base64.DEFAULT);
					// Base64.DEFAULT ends its output with a newline. A 20-byte SHA-1 digest
					// encodes to 28 characters ending in one '=', so this strip leaves 27
					// characters to compare.
					if (signature.endsWith("=\n"))
						signature = signature.substring(0, signature.length() - 2);
    	    		                            	    		
    	    		String[] packages = TtsHelper.getStringArrayResource(getContext(), "key_providers_app");
    	    		for (Integer i = 0; i < packages.length; i++)
    	                if (callingApp.equals(packages[i]))
    	                {
    	                	String[] signatures = TtsHelper.getStringArrayResource(getContext(), "key_providers_signature");
    	                	return signature.equals(signatures[i]);    	               
    	                }
    				
    	    		// The catch block below catches this exception, so an unlisted package gets
    	    		// false rather than an exception.
    	    		throw new SecurityException("Unrecognized");
    			}
    		}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new SecurityException("Delete is not allowed");
	}

	@Override
	public String getType(Uri uri) {
		return "vnd.android.cursor.item/vnd.cyvitro.tts.activation";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new SecurityException("Insert is not allowed");
	}

	@Override
	public boolean onCreate() {
        voiceTag = TtsHelper.getResourceString(getContext(), "voice_name") + "." + getClass().getSimpleName();
		return true;
	}

	@SuppressLint("DefaultLocale")
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		// getCallingPackage on ContentProvider only exists from API 19, and the caller check
		// depends on it.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
			throw new UnsupportedOperationException("Android version not supported");
		String keyProviderBase = "content://cyvitro.tts." + TtsHelper.getResourceString(getContext(), "voice_name").toLowerCase() + ".activation/key/"; 
		if (!uri.toString().startsWith(keyProviderBase))
			throw new IllegalArgumentException("URI not recognized");
		
		if (!isAuthorizedPackage(getCallingPackage()))
			throw new SecurityException("App not authorized");
		
		String key = uri.getLastPathSegment();
		// Only the length is checked here. Any 20-character segment is accepted and stored.
		boolean keyValid = key.length() == 20;
		if (!keyValid)
			throw new IllegalStateException("Activation key is invalid");
		
		TtsHelper.saveCoupon(getContext(), key);
		
		// The caller receives a single "accepted" column holding the string "true".
		MatrixCursor c = new MatrixCursor(new String[]{ "accepted" });
		c.addRow(new Object[] { "true" });
		return c;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new SecurityException("Update is not allowed");
	}
}
