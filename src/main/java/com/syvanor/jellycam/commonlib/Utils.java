/*
 * Static helpers used across the app: package info, text cleanup, timestamps, device and account
 * identifiers, connectivity, storage paths, stream reading, distance text and unit conversion. The
 * class keeps no fields, so its methods can be called in any order, and most take a Context for
 * system services. From Android Q on, the identifier helpers return
 * MainApplication.getGoogleADID(). When permission is missing or a call fails, many helpers return
 * fixed fallback strings instead of throwing. Both getDate methods use the same yyyyMMddHHmmss
 * layout, so a stamp from the first can be passed to the second.
 */
package com.syvanor.jellycam.commonlib;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.StrictMode;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import androidx.core.app.ActivityCompat;

import com.syvanor.jellycam.MainApplication;
import com.syvanor.jellycam.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Utils {

	/**
	 * Returns the versionName of this app's own package, or null if the package manager cannot
	 * find it.
	 */
	public static String getVersionName(Context context)
	{
	    try {
	        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        return packageInfo.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	        return null;
	    }    
	}
	/**
	 * Drops every UTF-16 surrogate code unit, so characters outside the Basic Multilingual Plane
	 * vanish while all other chars are kept in order; for example "a", a surrogate pair, then "b"
	 * becomes "ab". Null input gives null.
	 */
	static public String removeSurrogateArea( String orgStr) {
	    if( orgStr == null ) return( null);
	
	    StringBuffer tmpBuffer = new StringBuffer();
	    char tmpChar;
	    int len = orgStr.length();
	    for( int i=0; i<len; i++) {
	        tmpChar = orgStr.charAt(i);
	        // A high surrogate is never appended; if a low surrogate follows, the index also moves
	        // past it.
	        if( 0xD800<=tmpChar && tmpChar<=0xDBFF ) {
	            if( ((i+1)<len) && (0xDC00<=orgStr.charAt(i+1) && orgStr.charAt(i+1)<=0xDFFF) ) {
	                // skip the low half of the pair as well
	                i++;
	            }
	        } else if( 0xDC00<=tmpChar && tmpChar<=0xDFFF ) {
	            // a lone low surrogate is dropped
	        } else {
	            tmpBuffer.append( tmpChar);
	        }
	    }
	    return( tmpBuffer.toString());
	}

	/**
	 * Builds the current local time as yyyyMMddHHmmss, with the two-digit format padding each
	 * field below ten.
	 */
	public static String getDate() {
		DecimalFormat df = new DecimalFormat("00");
		final Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int date = cal.get(Calendar.DATE);
		// HOUR runs 0 to 11, so 12 is added in the afternoon: 3 PM has AM_PM 1 and HOUR 3, giving
		// 15.
		int hourOfDay = cal.get(Calendar.AM_PM) == 1 ? cal.get(Calendar.HOUR) + 12 : cal.get(Calendar.HOUR);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		StringBuilder sb = new StringBuilder();
		sb.append(Integer.toString(year));
		sb.append(df.format(month));
		sb.append(df.format(date));
		sb.append(df.format(hourOfDay));
		sb.append(df.format(minute));
		sb.append(df.format(second));
		return sb.toString();
	}

	/**
	 * Returns the whole seconds from the given yyyyMMddHHmmss stamp up to now. A stamp 90 seconds
	 * in the past gives 90, and a stamp in the future gives 0.
	 */
	public static int getDate(String date) {
		DecimalFormat df = new DecimalFormat("00");
		final Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		int hourOfDay = cal.get(Calendar.AM_PM) == 1 ? cal.get(Calendar.HOUR) + 12 : cal.get(Calendar.HOUR);
		int minute = cal.get(Calendar.MINUTE);
		int second = cal.get(Calendar.SECOND);
		// Now is rebuilt as a stamp and parsed again, so both times have one-second precision and
		// use the same parser.
		String strToday = Integer.toString(year) + df.format(month) + df.format(day) + df.format(hourOfDay)
				+ df.format(minute) + df.format(second);

		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
		Date d1 = null;
		Date d2 = null;
		try {
			d1 = formatter.parse(date);
			d2 = formatter.parse(strToday);
		} catch (ParseException e) {
			e.printStackTrace();
			// A time that does not parse counts as no time passed.
			return 0;
		}

		long l_diff = d2.getTime() - d1.getTime();
		// Integer division drops the leftover milliseconds before the negative case is clamped to
		// 0.
		long l_diff_sec = l_diff / 1000;
		l_diff_sec = l_diff_sec <= 0 ? 0 : l_diff_sec;
		// A gap above Integer.MAX_VALUE seconds makes parseInt throw NumberFormatException.
		return Integer.parseInt(l_diff_sec + "");

	}

	/**
	 * Below Android Q, builds a UUID from the device name, the telephony device id and the SIM
	 * serial. Without READ_PHONE_STATE it returns "NOT_IME_" plus the device name, and any
	 * exception gives "TABLET".
	 */
	public static String getDeviceUUID(Context context) {
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
			return  MainApplication.getGoogleADID();
		}
		else {
			try {

				String deviceId = getDeviceName();

				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					return "NOT_IME_"+deviceId;
				}
				// Concatenating with "" turns a null result into the text "null", so the hashCode
				// calls below do not fail on null.
				String tmDevice = "" + telephonyManager.getDeviceId();
				String tmSerial = "" + telephonyManager.getSimSerialNumber();

				// The device-name hash fills the high 64 bits; the low 64 bits hold the device id
				// hash shifted up 32, OR'd with the serial hash.
				UUID deviceUuid = new UUID(deviceId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
				return deviceUuid.toString();
			} catch (Exception e) {
				return "TABLET";
			}
		}

	}

	/**
	 * With manufacturer "Foo", model "Foo X1" gives "FOO X1" and model "X1" gives "FOO-X1"; only
	 * the manufacturer is upper-cased in the second form.
	 */
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return model.toUpperCase();
		} else {
			return manufacturer.toUpperCase() + "-" + model;
		}
	}
	/**
	 * Returns the telephony device id below Android Q, and "NOT_IMEI" when permission is missing
	 * or the call throws.
	 */
	public static String getDeviceIMEI(Context context) {
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q){
			return  MainApplication.getGoogleADID();
		} else {

			try {
				TelephonyManager telephonyManager = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					return "NOT_IMEI";
				}
				return telephonyManager.getDeviceId();
			} catch (Exception e) {
				return "NOT_IMEI";
			}
		}

	}
	/**
	 * check network connection
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);

		// Only the mobile and Wi-Fi types are checked, so any other network type counts as not
		// connected.
		if ((mobileInfo != null && mobileInfo.isConnected()) || (wifiInfo != null && wifiInfo.isConnected())) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Each fallback is a distinct eleven-digit string: all zeros when permission is missing, all
	 * ones when there is no TelephonyManager or no line number, all twos when anything else
	 * throws.
	 */
	public static String getPhoneNumber(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String phoneNumber = null;
			if (null != tm) {
				if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
					return "00000000000";
				}
				try {
					phoneNumber = tm.getLine1Number();
					if (!TextUtils.isEmpty(phoneNumber)) {
						return phoneNumber;
					}
				} catch (Exception e) {
				}
			}
			return "11111111111";
		} catch (Exception e) {
			return "22222222222";
		}
	}


	/**
	 * get Google e-mail account. in case there is two or more Google account,
	 * first one is selected.
	 */
	public static String getGoogleAccount(Context context) {

		// get object for managing accounts in Android
		AccountManager accMan = AccountManager.get(context);
		// Scans the accounts in the order AccountManager returns them and stops at the first one
		// whose type is "com.google"; an empty string means none was found.
		Account[] accounts = accMan.getAccounts();


		int account_count = accounts.length;
		for (int i = 0; i < account_count; i++) {
			Account ac = accounts[i];
			String acname = ac.name;
			String actype = ac.type;
			if (actype.equals("com.google")) {
				return acname;
			}
		}

		return "";
	}

	/**
	 * Picks a base directory, creates it if needed and returns the base with the file name
	 * appended; the base always ends in "/". The file itself is not created.
	 */
	public static String getLocalProfilePath(Context con, String filename) {
		String externalStorage;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			try {
				// Called through reflection, so if the method cannot be found or invoked, only a
				// stack trace is printed and the path is still built.
				StrictMode.class.getMethod("disableDeathOnFileUriExposure").invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState())) {
			// With storage mounted, files go under "/kyad/" on external storage. Otherwise they go
			// in the app data dir.
			externalStorage = android.os.Environment.getExternalStorageDirectory().getPath() + "/kyad/";
		} else {
			externalStorage = con.getApplicationInfo().dataDir + "/";
		}

		File file = new File(externalStorage);
		// The result of mkdirs is ignored, so a directory that cannot be created still yields a
		// path.
		file.mkdirs();
		return externalStorage + filename;
	}

	/**
	 * check if the given activity is running on foreground
	 */
	public static boolean isForegroundActivity(Context mContext, int depth, Class<?> cls) {
		if (cls == null)
			return false;

		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(android.content.Context.ACTIVITY_SERVICE);
		// Only the top activity of the first task returned is compared, by full class name,
		// whatever depth is asked for.
		List<ActivityManager.RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(depth + 1);
		ComponentName componentInfo = runningTaskInfo.get(0).topActivity;
		if (cls.getName().equals(componentInfo.getClassName())) {
			return true;
		}

		return false;
	}

	/**
	 * get current date time
	 */
	public static String getNowDateTime(String format) {

		Calendar cal = Calendar.getInstance();
		Date currentTime = cal.getTime();

		SimpleDateFormat sdfNow = new SimpleDateFormat(format);
		return sdfNow.format(currentTime);
	}

	/**
	 * Copies the stream in 1024-byte reads until read returns -1. The stream is not closed here,
	 * so the caller keeps ownership of it.
	 */
	public static byte[] readBytes(InputStream inputStream) throws IOException {
		// this dynamically extends to take the bytes you read
		ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

		// this is storage overwritten on each iteration with bytes
		int bufferSize = 1024;
		byte[] buffer = new byte[bufferSize];

		// we need to know how may bytes were read to write them to the
		// byteBuffer
		int len = 0;
		while ((len = inputStream.read(buffer)) != -1) {
			byteBuffer.write(buffer, 0, len);
		}

		// and then we can return your byte array.
		return byteBuffer.toByteArray();
	}

	/**
	 * Returns the distance in meters from Location.distanceTo; the provider names are only labels.
	 */
	public static float distance(double lat1, double lon1, double lat2, double lon2) {
		Location startPoint = new Location("point A");

		startPoint.setLatitude(lat1);
		startPoint.setLongitude(lon1);
		Location endPoint = new Location("point B");
		endPoint.setLatitude(lat2);
		endPoint.setLongitude(lon2);
		return startPoint.distanceTo(endPoint);
	}

	/**
	 * Formats the distance from the user's stored position to the given point. Parse failures,
	 * distances over 500 km and a point or stored position at 0,0 all give the confirm_no string.
	 * Above 300 km the text is capped, for example 320 km gives "300km " plus the over string; 1.4
	 * km gives "1km", and 0.35 km gives "350m".
	 */
	public static String getDistanceDiff(Context mContext, double lat1, double lon1) {
		double pref_lat1 = 0;
		double pref_lon1 = 0;
		try {
			pref_lat1 = Double.valueOf(MainApplication.GetUserLatitude());
			pref_lon1 = Double.valueOf(MainApplication.GetUserLongitude());
		} catch (Exception e) {

			return mContext.getResources().getString(R.string.confirm_no);
		}

		float batang_dist = Utils.distance(pref_lat1, pref_lon1, lat1, lon1);
		// Meters become kilometers here, and every threshold below is in kilometers.
		batang_dist = batang_dist / 1000;

		if (batang_dist > 500 || batang_dist < 0) {
			return mContext.getResources().getString(R.string.confirm_no);
		} else if (lat1 == 0 && lon1 == 0) {

			return mContext.getResources().getString(R.string.confirm_no);
		} else if (pref_lon1 == 0 && pref_lat1 == 0) {
			return mContext.getResources().getString(R.string.confirm_no);
		} else if (batang_dist > 300) {
			return "300km " + mContext.getResources().getString(R.string.over);
		}
		
		else if (batang_dist > 0.9) {
			return Math.round(batang_dist) + "km";
		} else if (batang_dist <= 0.9 && batang_dist >= 0f) {
			return Math.round(batang_dist * 1000) + "m";
		} else {
			// Only a NaN distance fails every earlier test, and Math.round gives 0, so the text is
			// "0km".
			return Math.round(batang_dist) + "km";
		}
	}

	/**
	 * Reads FLAG_DEBUGGABLE from this app's own ApplicationInfo.
	 */
	public static boolean isDebuggable(Context context) {
		boolean debuggable = false;

		PackageManager pm = context.getPackageManager();
		try {
			ApplicationInfo appinfo = pm.getApplicationInfo(context.getPackageName(), 0);
			debuggable = (0 != (appinfo.flags & ApplicationInfo.FLAG_DEBUGGABLE));
		} catch (PackageManager.NameNotFoundException e) {
			/* debuggable variable will remain false */
		}
		return debuggable;
	}

	public static boolean isValidEmail(CharSequence target) {
		// Null or empty text is rejected before the whole sequence is matched against the
		// EMAIL_ADDRESS pattern.
		return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	public static float convertDpToPixel(float dp, Context context) {
		// With this formula, you can identify the size of a pixel with the size
		// in dp.
		// Proceed by multiplying the desired size in dp by this factor to get the
		// pixel size.
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// 160 dpi is the baseline: at 480 dpi the factor is 3, so 10 dp gives 30 px.
		return dp * (metrics.densityDpi / 160f);
	}
}
