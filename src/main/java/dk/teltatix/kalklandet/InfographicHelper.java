/*
 * Static helpers used by infographic screens. The JSON readers wrap org.json calls, swallow their
 * exceptions and return a default (null, "", false, 0, 0.0 or -1.0) instead of throwing. Because
 * of that, callers can chain them, for example parsing a string, taking an array and then reading
 * a string, and test only the final value. Other helpers compute plane and spherical distances
 * between PointF values and format a millisecond count. Others close an Activity with a result
 * code and URL taken from Const, check connectivity, and load bitmaps from files or assets.
 */
package dk.teltatix.kalklandet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InfographicHelper {
    // ------------------------------------ CONSTANT(s)  ------------------------------------ //
    static final long RADIUS = 6371;
    
    /**
     * Returns null both for null input and for text that does not parse as a JSON object; the
     * parse error is dropped.
     */
    public static JSONObject jsonExtractObjectFromString(String json){
        JSONObject res = null;
        
        if(json != null) {
            try {
                res = new JSONObject(json);
            } catch (JSONException e) {
            }
        }
		
		return res;
	}
    
    /**
     * Returns null if either argument is null, or if the key is missing or its value is not an
     * array.
     */
    public static JSONArray jsonExtractArray(String name, JSONObject json){
        JSONArray res = null;
        
        if(name != null && json != null) {
            try {
                res = json.getJSONArray(name);
            } catch (JSONException e) {
            }
        }
        
        return res;
    }
    
    /**
     * Also catches IndexOutOfBoundsException, so an out-of-range index or a non-array element both
     * give null.
     */
    public static JSONArray jsonExtractArrayFromArray(JSONArray json, int index){
        JSONArray res = null;
        
        if(json != null) {
            try {
                res = json.getJSONArray(index);
            } catch (JSONException  | IndexOutOfBoundsException  e) {
            }
        }
		
		return res;
	}
    
    public static JSONObject jsonExtractObject(JSONArray json, int index){
        JSONObject res = null;
        
        if(json != null) {
            try {
                res = json.getJSONObject(index);
            } catch (JSONException e) {
            }
        }
		
		return res;
	}
    
    public static JSONObject jsonExtractObject(String name, JSONObject json){
        JSONObject res = null;
        
        if(name != null && json != null) {
            try {
                res = json.getJSONObject(name);
            } catch (JSONException e) {
            }
        }
		
		return res;
	}
    
    /**
     * Returns three kinds of result. With a null name or object the ternary assigns null. If
     * getString throws, as it does for a missing key, res keeps its initial "". A caller must
     * therefore handle both null and "".
     */
    public static String jsonExtractString(String name, JSONObject json){
        String res = "";
        
        try {
            res = name != null && json != null ? json.getString(name) : null;
        } catch (JSONException e) {
        }
		
		return res;
	}
    
    /**
     * Any failure, including a bad index, leaves data null.
     */
    public static String jsonExtractString(int index, JSONArray json){
        String data = null;
        
        if(json != null) {
            try {
                data = json.getString(index);
            } catch (JSONException e) {
            } catch (Exception e){
                    
            }
        }
		
		return data;
	}
    
    public static boolean jsonExtractBoolean(String name, JSONObject json){
        boolean res = false;
        
        if(name != null && json != null) {
            try {
                res = json.getBoolean(name);
            } catch (JSONException e) {
            }
        }
		
		return res;
	}
    
    /**
     * A missing key and a stored 0 both yield 0, so callers cannot tell them apart.
     */
    public static int jsonExtractInteger(String name, JSONObject json){
        int res = 0;
        
        if(name != null && json != null) {
            try {
                res = json.getInt(name);
            } catch (JSONException e) {
            }
        }
		
		return res;
	}
    
    /**
     * Converts the array element by element, in order. An empty array gives an empty list. If any
     * element fails, the partial list is discarded and null is returned.
     */
    public static ArrayList<String> convertJSONStringArray(JSONArray jArray) {
        if(jArray == null){
            return null;
        } else {
            ArrayList<String> listdata = new ArrayList<String>();
            
            try 
            {
                for (int i=0;i<jArray.length();i++){
                    listdata.add(jArray.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                listdata = null;
            }
            
            return listdata;
        }
    }

  /**
   * Same contract as convertJSONStringArray, but each element goes through getInt.
   */
  public static ArrayList<Integer> convertJSONIntArray(JSONArray jArray) {
    if(jArray == null){
      return null;
    } else {
      ArrayList<Integer> listdata = new ArrayList<Integer>();

      try 
      {
        for (int i=0;i<jArray.length();i++){
          listdata.add(jArray.getInt(i));
        }
      } catch (JSONException e) {
        e.printStackTrace();
        listdata = null;
      }

      return listdata;
    }
  }
  
  /**
   * Unlike the other jsonExtract helpers, the object comes before the name here. The method
   * returns 0.0 on null input or a missing or non-numeric value.
   */
  public static double jsonExtractDouble(JSONObject obj, String name){
    	double res = 0.0;

    	if(obj != null && name != null) {
    		try {
    			res = obj.getDouble(name);
			} catch (JSONException e) {
			}
    	}

    	return res;
    }
  
  /**
   * Catches every Exception, so a bad index also returns 0.0.
   */
  public static double jsonExtractDouble(JSONArray obj, int index){
    	double res = 0.0;

    	if(obj != null) {
    		try {
    			res = obj.getDouble(index);
			} catch (Exception e) {
			}
    	}

    	return res;
    }
  
  /**
   * Returns -1.0 for null or unparsable text, so the input "-1" cannot be told apart from a
   * failure.
   */
  public static double stringToDouble(String s){
		double res = -1.0;

		if(s != null) {
			try {
				res = Double.parseDouble(s);
			} catch(NumberFormatException e) {
			}
		}

		return res;
	}
  
  /**
   * Straight-line distance in the plane; for example, (0,0) and (3,4) give sqrt(9 + 16) = 5.
   */
  public static double dist(PointF p1, PointF p2) {
	  
	  return Math.sqrt(Math.pow(p1.x - p2.x, 2) + Math.pow(p1.y - p2.y, 2));
  }
  
  /**
   * Reports false when the system has no active network at all; otherwise it returns whether that
   * network is connected.
   */
  public static boolean isOnline(Context context) {
      ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

      NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
      if (networkInfo == null) {
          return false;
      }
      return networkInfo.isConnected();
  }


  /**
   * setResult must come before finish for the caller's onActivityResult to receive the code and
   * the HOME_URL extra.
   */
  public static void finishInfographicToHome(Activity act)
  {
    final Intent result = new Intent();
    result.putExtra(Const.URL, Const.HOME_URL);

    act.setResult(Const.INFOGRAPHIC_URL_RESULT, result);

    act.finish();
  }
  
  /**
   * Same as finishInfographicToHome, but returns the given url under the URL key.
   */
  public static void finishInfographic(Activity act, String url)
  {
    final Intent result = new Intent();
    result.putExtra(Const.URL, url);

    act.setResult(Const.INFOGRAPHIC_URL_RESULT, result);

    act.finish();
  }
  
  /**
   * Sends the back result with an empty Intent; there is no URL extra to read.
   */
  public static void infographicBackButton(Activity act)
  {
    final Intent result = new Intent();
    act.setResult(Const.INFOGRAPHIC_REGULAR_BACK_RESULT, result);

    act.finish();
  }
  
  /**
   * Spherical law of cosines. x is used as latitude and y as longitude, both in degrees. The
   * inputs are copied first so that set() does not change the caller's points. Example: (0,0) and
   * (0,1) give lonDistance ≈ 0.01745 rad, acos(cos 0.01745) = 0.01745, and multiplied by 6371 that
   * is about 111.2.
   */
  public static double calculateDistance(PointF a_latlong, PointF b_latlong) {
		PointF a = new PointF(a_latlong.x, a_latlong.y);
		PointF b = new PointF(b_latlong.x, b_latlong.y);
		b.set(toRadian(b.x), toRadian(b.y));
		a.set(toRadian(a.x), toRadian(a.y));
		
		
		float lonDistance = b.y - a.y;
		double distance = Math.acos(Math.sin(a.x) * Math.sin(b.x)
			+ Math.cos(a.x) * Math.cos(b.x) * Math.cos(lonDistance))
			* RADIUS;
		return distance;
	}

  /**
   * Converts degrees to radians in float precision; 180 becomes π.
   */
  private static float toRadian(float dist) {
		return (float) (dist * Math.PI / 180);
	}
  
  /**
   * Hours wrap at 24, and minutes and seconds at 60. For example, 3723000 gives "1:02:03", 65000
   * gives "01:05", and 7000 gives "7 sekunder", because seconds are left unpadded in that last
   * branch.
   */
  public static String parseTime(int milliseconds)
  {
      int seconds = (milliseconds / 1000) % 60 ;
      String secs = (seconds < 10? "0" + seconds : seconds + "");
      int minutes = (milliseconds / (1000*60)) % 60;
      String mins = (minutes < 10? "0" + minutes : minutes + "");
      int hours   = (milliseconds / (1000*60*60)) % 24;
      
      return hours != 0 ? hours+":"+mins+":"+secs : minutes != 0 ? mins+":"+secs : seconds+" sekunder";
  }
  
  /**
   * Decodes in two passes. The first reads only the image bounds. The second decodes with a
   * power-of-two inSampleSize chosen so that halving once more would drop a side below 70.
   * Example: for 1000×600, scale goes 1→2→4→8 and stops because 1000/8/2 = 62 < 70, so the image
   * decodes near 125×75. A new stream is opened for each pass, and an IOException returns null.
   */
  public static Bitmap decodeFile(File f) {
      final Bitmap b;
      // Decode image size
      try {
          BitmapFactory.Options o = new BitmapFactory.Options();
          o.inJustDecodeBounds = true;
          try (FileInputStream in = new FileInputStream(f)) {
              BitmapFactory.decodeStream(in, null, o);
          }

          // The new size we want to scale to
          final int REQUIRED_SIZE = 70;

          // Find the correct scale value. It should be the power of 2.
          int width_tmp = o.outWidth, height_tmp = o.outHeight;
          int scale = 1;
          while (true) {
              if (width_tmp / scale / 2 < REQUIRED_SIZE || height_tmp / scale / 2 < REQUIRED_SIZE)
                  break;
              scale *= 2;
          }

          // Decode with inSampleSize
          BitmapFactory.Options o2 = new BitmapFactory.Options();
          o2.inSampleSize = scale;
          try (FileInputStream in = new FileInputStream(f)) {
              b = BitmapFactory.decodeStream(in, null, o2);
          }
      } catch (IOException ex) {
          return null;
      }
      
      return b;
  }
  
	/**
	 * Returns null for a null name or for any failure while opening or decoding; errors are only
	 * printed.
	 */
	public static Bitmap getBitmapFromAsset(Context context, String strName)
    {
        Bitmap bmp = null;
        
        if (strName != null){
            AssetManager assetManager = context.getAssets();
            
            try (InputStream istr = assetManager.open(strName)) {
                bmp = BitmapFactory.decodeStream(istr);
                
            } catch (IOException e) {
                e.printStackTrace();
            } catch (Exception e){
                e.printStackTrace();
            }
        }
        
        return bmp;
    }

}
