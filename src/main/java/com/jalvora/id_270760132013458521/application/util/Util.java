package com.jalvora.id_270760132013458521.application.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Util {


	/**
	 * Only the GPS provider is checked; network-based location does not count.
	 */
	public static boolean isLocationEnabled(Context context) {
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Requires a non-empty str and intSize > 0; the last chunk takes the remainder, e.g. "abcde"
	 * with 2 gives "ab", "cd", "e".
	 */
	public static String[] splitStringEvery(String str, int intSize) {
		int x=0;
		String[] strReturn = new String[(int) Math.ceil((double) str.length()/intSize)];
		for (int y=0;y<=(strReturn.length-2);y++) {
			strReturn[y] = str.substring(x, x + intSize);
            x+=intSize;
		}

		strReturn[strReturn.length-1] = str.substring(x);

		return strReturn;
	}

	private static String metricMetersToImperialDistance(float metricInMeters) {
		// check imperial systems

		float milesFloat = metricInMeters * 0.000621371f;
		String miles;

		// 0.1 mi is about 161 m; anything shorter shows the fixed text.
		if (milesFloat < 0.1) {
            miles = "< 0.1mi";
        }
        else {
            miles = String.format(Locale.getDefault(), "%.1f", milesFloat);
            String[] f = miles.split("\\.");

            // is there something after the decimal point?
            if (Integer.valueOf(f[f.length - 1]) == 0) {
                miles = f[0];
            }
            // else nothing to do here, variable miles already set

            miles += "mi";
        }

		return miles;
	}


	private static String metersToKmDistance(float meters) {
        String km;
        // Below 100 m the fixed text is used; 1500 gives "1.5km" and 2000 gives "2km".
        if (meters < 100) {
            km = "< 0.1 km";
        }
        else {
            float kmf;

            kmf = meters / 1000f;

            km = String.format(Locale.getDefault(), "%.1f", kmf);

            String[] f;
            // The default locale may format with another decimal separator than the dot (a comma,
            // or the Arabic one), so the locale's own separator is split on too.
            if (km.contains(".")) {
                f = km.split("\\.");
            } else {
                f = km.split(Pattern.quote(String.valueOf(DecimalFormatSymbols.getInstance(Locale.getDefault()).getDecimalSeparator())));
            }
            // check if something after decimal point

            if (Integer.valueOf(f[f.length - 1]) == 0) {
                km = f[0];
            }

            km += "km";
        }

		return km;
	}

	public static String getDistanceFormatted(float meters) {
		Locale locale = Locale.getDefault();
		// US and the ISO3 countries MMR and LBR get miles; all other locales get kilometres.
		if (locale == Locale.US || locale.getISO3Country().equals("MMR") || locale.getISO3Country().equals("LBR"))
			return metricMetersToImperialDistance(meters);

        // default
		return metersToKmDistance(meters);
	}


	/**
	 * Every pair is attempted even after a failure; the result is false if any write failed.
	 * Mismatched lengths write nothing.
	 */
	public static boolean saveJson(Context mContext, String appId, String[] modNames, final String[] jsonStringlist) {
		boolean success = true;

		// check if file list and string list are same size
		if (modNames.length != jsonStringlist.length) {
			Log.e("UTIL", "Mismatched size of filenames/content");
			return false;
		}

		for (int i = 0; i < modNames.length; ++i) {
			if (!saveJson(mContext, appId, modNames[i], jsonStringlist[i])) {
				success = false;
			}
		}

		return success;
	}

	/**
	 * Saves a JSON file in the applications private storage.
	 * @param mContext Context used to access private storage.
	 * @param appId The apps ID.
	 * @param modID ModID.
	 * @param jsonString Stringified JSON, which will be stored.
	 * @return \c true if the procedure was successful
	 */
	public static boolean saveJson(Context mContext, String appId, String modID, final String jsonString) {
		// A null jsonString writes nothing and still returns true.
		boolean success = true;

		if (mContext == null) {
			return false;
		}

		// getFile must build the same name, modID + "_json.json", in the same appId dir.
		final String filename = modID + "_json" + ".json";

		File path = mContext.getDir(appId, Context.MODE_PRIVATE);
		final File jsonFile = new File(path, filename);


		if (jsonString != null) {
			FileWriter fw = null;
			try {
				fw = new FileWriter(jsonFile);

				BufferedWriter out = new BufferedWriter(fw);
				out.write(jsonString);
				out.flush();
				out.close();

			} catch (IOException e) {
				success = false;
				e.printStackTrace();
			} finally {
				// A failed write leaves the writer open; closing it again after success does nothing.
				try {
					if (fw != null) {
						fw.close();
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return success;
	}

	public static File getFile(Context mContext, String appId, String modTag) {
		final String filename = modTag + "_json" + ".json";

		File path = mContext.getDir(appId, Context.MODE_PRIVATE);

		return new File(path, filename);
	}

	public static String getStringFromFile(File jsonFile) {
		StringBuilder builder;

		try {
			FileReader reader = new FileReader(jsonFile);
			BufferedReader bufferedReader = new BufferedReader(reader);

			builder = new StringBuilder();
			String received;
			// readLine strips line breaks, so multi-line content comes back joined without them;
			// I/O errors return null.
			while((received = bufferedReader.readLine()) != null){
				builder.append(received);
			}
			reader.close();
			bufferedReader.close();

			return builder.toString();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return null;
	}


	/**
	 * Returns "#RRGGBB" built from the per-component maxima of colors that have at least one
	 * component strictly between 60 and 200.
	 */
	public static String findDominantColor(JsonHelper.DesignHelper designHelper){

	    ArrayList<String> arrColors = new ArrayList<>();
	    arrColors.add(designHelper.getContent().getColors().getBackground());
	    arrColors.add(designHelper.getContent().getColors().getTopbar_background());
	    arrColors.add(designHelper.getContent().getColors().getTitle());
	    arrColors.add(designHelper.getContent().getColors().getDetail());
	    arrColors.add(designHelper.getContent().getColors().getForeground());
	    arrColors.add(designHelper.getContent().getColors().getLink());
	    arrColors.add(designHelper.getMenu().getColors().getBackground());
	    arrColors.add(designHelper.getMenu().getColors().getText());
	    arrColors.add(designHelper.getMenu().getColors().getText_selected());
	    // Menu background is listed twice, so it counts twice in the tallies below.
	    arrColors.add(designHelper.getMenu().getColors().getBackground());


	    ArrayList<Integer> hmColor = new ArrayList<Integer>();
	    hmColor.add(0);
	    hmColor.add(0);
	    hmColor.add(0);

	    int[] highestColorCount = new int[]{0,0,0};

	    // go through all colors in scheme
	    for (int i=0;i<arrColors.size();i++){

	        // remove the hashtag
	        String hex = arrColors.get(i).replace("#","");
	        // create R, G and B components as ints
	        ArrayList<Integer> arrRGB = new ArrayList<Integer>();

	        // split into pairs by 2 chars, add int equivalent to temporary array
	        for (String strRGB : splitStringEvery(hex, 2)) {
	            // Expects six hex digits after "#"; shorter values give fewer than three
	            // components.
	            arrRGB.add(Integer.valueOf(strRGB, 16));
	        }

	        int maxHigh = 200;
	        int maxLow = 60;
	        boolean disregardValue = true;

	        // skip this color entirely unless at least one component lies between low and high
	        for (int y=0;y<arrRGB.size();y++){
	            if (arrRGB.get(y) > maxLow && arrRGB.get(y) < maxHigh){
	                disregardValue = false;
	            }
	        }

	        // if any value is inside of high and low, parse the color
	        if (!disregardValue) {

	            // version a: merged values for dominant final color

	            // if the value at hmColor is lower than the current that exists, replace it
	            if (hmColor.get(0) < arrRGB.get(0)) {
	                hmColor.set(0, arrRGB.get(0));
	            }
	            if (hmColor.get(1) < arrRGB.get(1)) {
	                hmColor.set(1, arrRGB.get(1));
	            }
	            if (hmColor.get(2) < arrRGB.get(2)) {
	                hmColor.set(2, arrRGB.get(2));
	            }


	            // version b: most commonly occuring value wins

	            // get highest value
	            int highestValue = 0;
	            for (int y=0;y<highestColorCount.length;y++){
	                if (arrRGB.get(y) > highestValue) {
	                    highestValue = arrRGB.get(y);
	                }
	            }

	            // add 1 to count if current R/G/B has highest value
	            for (int y=0;y<highestColorCount.length;y++){
	                // Ties count for every component that reaches the highest value.
	                if (arrRGB.get(y) == highestValue){
	                    highestColorCount[y] +=1;
	                }
	            }
	        }
	    }

        // get highest occurrence count
        int highestCount = 0;
        for (int i:highestColorCount) {
            if (highestCount < i) highestCount = i;
        }

        String dominantColor = "#";

        for (int i=0; i<highestColorCount.length; i++){
            // zero the component if its count exceeds the highest count by at least one
            if (highestColorCount[i] - 1 >= highestCount){
                hmColor.set(i, 0);
            }

            // Pads to two digits, e.g. 10 becomes "0a".
            String hexVal = Integer.toString(hmColor.get(i), 16);

            if (hexVal.length() < 2){
                hexVal ="0" + hexVal;
            }

            dominantColor += hexVal;
        }

	    return dominantColor;
	}

	public static boolean checkPermission(Context mContext, String permission) {
		// Below API 23 permissions are granted at install, so they count as held.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return true;
		}

		if (mContext.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
			return false;
		} else {
			return true;
		}
	}

	public static Drawable getDrawable(Context context, int id) {
		// getDrawable(id, theme) exists from API 21 on.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			return context.getResources().getDrawable(id, null);
		} else {
			return context.getResources().getDrawable(id);
		}
	}

	/**
	 * Expects a milliseconds part; returns null for an empty or unparsable string.
	 */
	public static Date isoStringToDateInstance(String iso8601string) {

		if (iso8601string.isEmpty()) {
			return null;
		}

		// replace the UTC designator Z with an explicit offset
		String s = iso8601string.replace("Z", "+00:00");

		Date date = null;
		try {
			date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.getDefault()).parse(s);
		} catch (ParseException e) {
			e.printStackTrace();
		}

        return date;
    }

	public static ArrayList<String> regexCaptureGroups(String s, String regex) {
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(s);

		ArrayList<String> matches = new ArrayList<>();
		while(m.find()) {
			// Only capture group 1 is collected, so regex must define one.
			String match = m.group(1);

			matches.add(match);
		}

		// With no match the list holds one empty string, so get(0) is always safe.
		if (matches.isEmpty()) {
			matches.add("");
		}

		return matches;
	}
}
