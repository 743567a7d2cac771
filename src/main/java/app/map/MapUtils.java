/*
 * Backs the voltmx.map decode and searchRoutes calls. decode turns an encoded polyline string into
 * a list table of lat/lon points. searchRoutes checks its Lua arguments, builds a Hashtable of
 * URL-ready query values and hands it to a RouteSearchTask. The task sends a GET to the caller's
 * directionServiceUrl, either through HttpTaskManager or on its own thread with HttpURLConnection,
 * and turns the JSON reply into nested route, leg and step tables, reusing decodePolyline for each
 * route's overview line. Errors reach Lua through postError as Messages to KonyMain's Lua handler
 * and are dropped when no error callback was given.
 */
package app.map;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.konylabs.android.KonyApplication;
import com.konylabs.android.KonyMain;
import com.konylabs.api.util.CommonUtil;
import com.konylabs.vm.Function;
import com.konylabs.vm.LuaError;
import com.konylabs.vm.LuaNil;
import com.konylabs.vm.LuaTable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.hc.core5.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapUtils {

	/**
	 * Codes handed to error callbacks; postError stores the code as a double under key0 of the
	 * Message Bundle, with the text under key1.
	 */
	public static int ERROR_INVALID_INPUT = 0;
	public static int ERROR_NOT_FOUND = 1;
	public static int ERROR_LIMIT_EXCEEDED = 2;
	public static int ERROR_NETWORK = 3;
	public static int ERROR_UNKNOWN = 4;

	/**
	 * Levels passed as the first argument of the logger calls in this class; only LOG_INFO and
	 * LOG_ERROR are used here.
	 */
	public static int LOG_INFO = 0;
	public static int LOG_WARNING = 1;
	public static int LOG_ERROR = 2;

	private static String LOG_TAG = "KonyMapUtils";

	/**
	 * Set lazily by getInstance and left null while FeatureGate.isAvailable() is false, so callers
	 * of getInstance must handle null.
	 */
	public static MapUtils INSTANCE = null;

	/**
	 * Base-class defaults that report no support and no result; getInstance hands out a
	 * DefaultMapUtils, which the assignment requires to be a subclass.
	 */
	public boolean isSupported(Object args[]) {
		return false;
	}

	public Object getResult(Object[] args) {
		return null;
	}

	/**
	 * Needs at least one argument, otherwise it raises LuaError 100. The first argument goes
	 * through the CommonUtil helper with mode 2, and only a non-null result is decoded. A null
	 * result gives null back to Lua rather than an error.
	 */
	public static LuaTable decode(Object[] params) {
		if (params.length > 0) {
			Object encodedPolyline = params[0];
			encodedPolyline = CommonUtil.Ч0427ЧЧ0427ЧЧ0427(encodedPolyline, 2);
			if (encodedPolyline != null) {

				return decodePolyline((String) encodedPolyline);
			}
		} else {
			throw new LuaError(100, "Error",
					"Invalid Number or Type of arguments to voltmx.map.decode()");
		}
		return null;
	}

	/**
	 * params[0] must be the request table and params[1] the success callback; an optional third
	 * Function receives errors. Any other shape raises LuaError 100. When the license check fails,
	 * or when buildRequestParams rejects the table, the error is posted and no request is sent.
	 */
	public static void searchRoutes(Object[] params) {
		if (params.length > 1 && params[0] instanceof LuaTable
				&& params[1] instanceof Function) {
			LuaTable routeSearchParams = (LuaTable) params[0];
			Function errorCallback = null;
			if (params.length > 2 && params[2] instanceof Function) {
				errorCallback = (Function) params[2];
			}

			if (!LicenseChecker.isLicensed(3))
				postError(ERROR_NETWORK,
						"ROUTE_SEARCH_NETWORK_FAILURE", errorCallback);
			else {
				// A null return means buildRequestParams has already posted the input error, so
				// nothing more is needed here.
				Hashtable searchParams = buildRequestParams(
						routeSearchParams, errorCallback);
				if (searchParams != null) {
					RouteSearchTask task = new RouteSearchTask(
							searchParams, (Function) params[1],
							errorCallback);
					task.executeRequest();
				}
			}
		} else {
			throw new LuaError(100, "Error",
					"Invalid Number or Type of arguments to voltmx.map.searchRoutes()");
		}
	}

	/**
	 * Builds the query values in a fixed order and stops at the first missing mandatory item:
	 * directionServiceUrl (it must be a String), then origin, then destination. For each failure
	 * it posts ERROR_INVALID_INPUT and returns null. Optional keys that are absent (LuaNil) are
	 * left out. Location and text values are URL-encoded here, because the thread path in
	 * RouteSearchTask pastes values into the URL unchanged.
	 */
	private static Hashtable buildRequestParams(LuaTable routeSearchParams,
			Function errorCallback) {
		Hashtable searchParams = new Hashtable();

		// add mandatory params
		Object serviceUrl = routeSearchParams.getTable("directionServiceUrl");
		if (serviceUrl == LuaNil.nil
				|| serviceUrl == null
				|| !(serviceUrl instanceof String)) {
			postError(ERROR_INVALID_INPUT,
					"Mandatory property directionServiceUrl is missing or Invalid", errorCallback);
			return null;
		}
		searchParams.put("directionServiceUrl", serviceUrl);
		// origin
		Object tableObj = routeSearchParams.getTable("origin");
		String originParams = null;
		if (tableObj instanceof LuaTable) {
			LuaTable origin = (LuaTable) tableObj;
			originParams = encodeLocation(origin);
		}
		if (originParams == null) {
			postError(ERROR_INVALID_INPUT,
					"Mandatory property origin is missing", errorCallback);
			return null;
		}
		searchParams.put("origin", originParams);
		tableObj = routeSearchParams.getTable("destination");
		String destinationParams = null;
		if (tableObj instanceof LuaTable) {
			LuaTable destination = (LuaTable) tableObj;
			destinationParams = encodeLocation(destination);
		}
		if (destinationParams == null) {
			postError(ERROR_INVALID_INPUT,
					"Mandatory property source is missing", errorCallback);
			return null;
		}
		searchParams.put("destination", destinationParams);

		// transport mode
		Object transportMode = routeSearchParams.getTable("transportMode");
		// Any value other than the four accepted modes, compared without case, is sent as driving.
		// For example "Flying" becomes "driving", and "WALKING" is kept as written.
		if (transportMode != LuaNil.nil) {
			String transportModeStr = transportMode.toString();
			if (!(transportModeStr.equalsIgnoreCase("driving")
					|| transportModeStr.equalsIgnoreCase("walking")
					|| transportModeStr.equalsIgnoreCase("bicycling") || transportModeStr
					.equalsIgnoreCase("transit"))) {
				transportModeStr = "driving";
			}
			searchParams.put("mode", transportModeStr);
		}

		// Waypoints
		tableObj = routeSearchParams.getTable("waypoints");
		if (tableObj instanceof LuaTable) {
			LuaTable wayList = (LuaTable) tableObj;

			String wayPoints = null;
			// Entries that are not tables, or that encodeLocation cannot turn into text, are
			// skipped. The rest are joined with %7C, the encoded pipe, because each part is
			// already URL-encoded. For example {lat=1,lon=2} followed by {address="A B"} gives
			// 1%2C2%7CA+B.
			for (int i = 0; i < wayList.list.size(); i++) {
				if (wayList.list.get(i) instanceof LuaTable) {
					String waypointStr = encodeLocation((LuaTable) wayList.list.get(i));
					if (waypointStr != null) {
						if (wayPoints == null) {
							wayPoints = waypointStr;
						} else {
							wayPoints = wayPoints + "%7C" + waypointStr;
						}
					}
				}
			}
			if (wayPoints != null && wayPoints.length() > 0) {
				searchParams.put("waypoints", wayPoints);
			}
		}

		// All other optional params
		Object optionalParam = CommonUtil.Ч0427ЧЧ0427ЧЧ0427(routeSearchParams
				.getTable("alternatives"), 0);
		if (optionalParam != null) {
			searchParams.put("alternatives", optionalParam);
		}

		optionalParam = routeSearchParams.getTable("avoid");
		if (optionalParam instanceof LuaTable) {
			LuaTable avoidTable = (LuaTable) optionalParam;
			String avoidStr = null;
			// Entries are joined with %7C and are not encoded one by one, so they are sent exactly
			// as their toString gives them.
			for (int i = 0; i < avoidTable.list.size(); i++) {
				if (avoidStr == null) {
					avoidStr = avoidTable.list.get(i).toString();
				} else {
					avoidStr = avoidStr + "%7C" + avoidTable.list.get(i);
				}
			}
			if (avoidStr != null && avoidStr.length() > 0) {
				searchParams.put("avoid", avoidStr);
			}
		}

		optionalParam = routeSearchParams.getTable("departureTime");
		if (optionalParam != LuaNil.nil) {
			// Numbers are truncated to whole values before sending. For example 1500.9 becomes
			// "1500"; any other non-nil value is stored as the object itself.
			searchParams.put("departure_time", optionalParam instanceof Number
					? Long.toString(((Number) optionalParam).longValue()) : optionalParam);
		}

		optionalParam = routeSearchParams.getTable("arrivalTime");
		if (optionalParam != LuaNil.nil) {
			searchParams.put("arrival_time", optionalParam instanceof Number
					? Long.toString(((Number) optionalParam).longValue()) : optionalParam);
		}

		optionalParam = routeSearchParams.getTable("language");
		if (optionalParam != LuaNil.nil) {
			try {
				// If the UTF-8 encoding fails, the exception is logged and language is left out
				// instead of failing the whole request; region below works the same way.
				optionalParam = URLEncoder.encode(optionalParam.toString(),
						"UTF-8");
				searchParams.put("language", optionalParam);
			} catch (UnsupportedEncodingException e) {
				KonyApplication.getKonyLoggerInstance()
						.ѝ045D045D045D045Dѝ045D045D(LOG_ERROR, LOG_TAG,
								Log.getStackTraceString(e));
			}
		}

		optionalParam = routeSearchParams.getTable("region");
		if (optionalParam != LuaNil.nil) {
			try {
				optionalParam = URLEncoder.encode(optionalParam.toString(),
						"UTF-8");
				searchParams.put("region", optionalParam);
			} catch (UnsupportedEncodingException e) {
				KonyApplication.getKonyLoggerInstance()
						.ѝ045D045D045D045Dѝ045D045D(LOG_ERROR, LOG_TAG,
								Log.getStackTraceString(e));
			}
		}

		optionalParam = routeSearchParams.getTable("transitMode");
		if (optionalParam instanceof LuaTable) {
			LuaTable transitModeTable = (LuaTable) optionalParam;
			String transitModeStr = null;
			// Joined with the already-encoded %7C separator and not encoded further, like avoid.
			for (int i = 0; i < transitModeTable.list.size(); i++) {
				if (transitModeStr == null) {
					transitModeStr = transitModeTable.list.get(i).toString();
				} else {
					transitModeStr = transitModeStr + "%7C"
							+ transitModeTable.list.get(i);
				}
			}
			if (transitModeStr != null && transitModeStr.length() > 0) {
				searchParams.put("transit_mode", transitModeStr);
			}
		}

		optionalParam = routeSearchParams.getTable("transitRoutingPreference");
		if (optionalParam instanceof LuaTable) {
			LuaTable preferenceTable = (LuaTable) optionalParam;
			String preferenceStr = null;
			for (int i = 0; i < preferenceTable.list.size(); i++) {
				if (preferenceStr == null) {
					preferenceStr = preferenceTable.list.get(i).toString();
				} else {
					// Unlike the lists above, these are joined with a literal pipe and the whole
					// string is encoded afterwards. For example {"a","b"} gives "a|b", which
					// encodes to a%7Cb, the same form on the wire.
					preferenceStr = preferenceStr + "|"
							+ preferenceTable.list.get(i);
				}
			}
			if (preferenceStr != null && preferenceStr.length() > 0) {
				try {
					preferenceStr = URLEncoder.encode(preferenceStr, "UTF-8");
					searchParams.put("transit_routing_preference",
							preferenceStr);
				} catch (UnsupportedEncodingException e) {
					KonyApplication.getKonyLoggerInstance()
							.ѝ045D045D045D045Dѝ045D045D(LOG_ERROR, LOG_TAG,
									Log.getStackTraceString(e));
				}
			}
		}

		optionalParam = routeSearchParams.getTable("apiKey");
		if (optionalParam != LuaNil.nil) {
			// apiKey, clientID and signature are stored as given, without URL encoding.
			searchParams.put("key", optionalParam);
		}
		
		optionalParam = routeSearchParams.getTable("clientID");
		if (optionalParam != LuaNil.nil) {
			searchParams.put("clientID", optionalParam);
		}
		
		optionalParam = routeSearchParams.getTable("signature");
		if (optionalParam != LuaNil.nil) {
			searchParams.put("signature", optionalParam);
		}
        
		return searchParams;
	}

	/**
	 * Prefers coordinates: when both lat and lon are present the text is "lat,lon"; otherwise it
	 * uses address. For example lat=12.5 and lon=77.6 give "12.5,77.6", encoded as 12.5%2C77.6. It
	 * returns null when neither form is present, or when encoding fails.
	 */
	private static String encodeLocation(LuaTable myLocation) {
		if (myLocation == null)
			return null;
		// read lat and lon
		String coord = null;
		Object lat = myLocation.getTable("lat");
		Object lon = myLocation.getTable("lon");
		if (lat == LuaNil.nil || lon == LuaNil.nil) {
			lat = myLocation.getTable("address");
			if (lat != LuaNil.nil) {
				coord = lat.toString();
			}
		} else {
			coord = lat.toString() + "," + lon.toString();
		}
		// neither coordinates nor address given
		if (coord == null)
			return null;

		String encodedCoord = null;
		// encode the location coordinates
		try {
			encodedCoord = URLEncoder.encode(coord, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			KonyApplication.getKonyLoggerInstance()
					.ѝ045D045D045D045Dѝ045D045D(LOG_ERROR, LOG_TAG,
							Log.getStackTraceString(e));
		}
		return encodedCoord;
	}

	/**
	 * Decodes the encoded-polyline format. Each character minus 63 gives 5 data bits plus the
	 * continuation flag 0x20. The low bit of the gathered value marks a negative number, and each
	 * value is a delta added to the running lat or lng and then scaled by 1E-5. The input must be
	 * well formed: a string that ends halfway through a pair makes charAt throw
	 * StringIndexOutOfBoundsException.
	 */
	public static LuaTable decodePolyline(String encoded) {

		int len = encoded.length();
		LuaTable list = new LuaTable();
		int index = 0;
		int lat = 0, lng = 0;

		while (index < len) {
			int b, shift = 0, result = 0;
			do {
				// Trace of "A@": 'A' gives b=2, which has no continuation bit, so result=2. That
				// is even, so dlat=1 and lat becomes 0.00001. Then '@' gives b=1, which is odd, so
				// dlng=~0=-1 and lon becomes -0.00001.
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlat = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lat += dlat;

			shift = 0;
			result = 0;
			do {
				b = encoded.charAt(index++) - 63;
				result |= (b & 0x1f) << shift;
				shift += 5;
			} while (b >= 0x20);
			int dlng = (((result & 1) != 0) ? ~(result >> 1) : (result >> 1));
			lng += dlng;

			// Each point is a new table with lat and lon keys, appended in order to the array part
			// of the result.
			LuaTable latng = new LuaTable();
			latng.setTable("lat", lat * 1E-5);
			latng.setTable("lon", lng * 1E-5);
			list.list.add(latng);
		}
		return list;
	}

	/**
	 * Sends a Message with what=7 and the callback in obj, and puts tableObject under key0 of its
	 * Bundle. It does nothing when callback is null.
	 */
	public static void postSuccess(LuaTable tableObject, Function callback) {
		if (callback == null)
			return;

		Message msg = Message.obtain();
		msg.what = 7;
		msg.obj = callback;
		Bundle args = new Bundle(1);
		args.putSerializable("key" + 0, tableObject);
		msg.setData(args);
		KonyMain.getActContext();
		KonyMain.getLuaHandler().sendMessage(msg);
	}

	/**
	 * Uses the same what value and callback slot as postSuccess, with the code as a double in key0
	 * and the text in key1. With a null errorCallback the error is silently dropped, and every
	 * caller in this class relies on that check.
	 */
	public static void postError(int code, String msg, Function errorCallback) {
		if (errorCallback == null)
			return;

		Message mess = Message.obtain();
		mess.what = 7;
		mess.obj = errorCallback;
		Bundle args = new Bundle(3);
		args.putDouble("key" + 0, code);
		args.putString("key" + 1, msg);
		mess.setData(args);
		KonyMain.getActContext();
		KonyMain.getLuaHandler().sendMessage(mess);
	}

	/**
	 * Creates DefaultMapUtils at most once after the gate opens. While the gate is closed, each
	 * call checks it again and returns null.
	 */
	public static MapUtils getInstance() {
		if (INSTANCE == null) {
			if (FeatureGate.isAvailable())
				INSTANCE = new DefaultMapUtils();
		}
		return INSTANCE;
	}

	public static String getTag() {
		return LOG_TAG;
	}
	
	
	/** RouteSearchTask is used to handle route search requests and parse the response.
	 */
	private static class RouteSearchTask extends BaseTask {
		/**
		 * params is shared with any copy made by copy(), and executeRequest removes
		 * directionServiceUrl from it.
		 */
		public Hashtable params = null;
		public Function successCallback = null;
		public Function errorCallback = null;
		public String url = null;
		
		private RouteSearchTask(){
			
		}
		
		public RouteSearchTask(Hashtable params ,Function success ,Function error ){
			this.params = params;
			this.successCallback = success;
			this.errorCallback = error;
		}

		/**
		 * Takes the base URL out of params so that it is not sent as a query value as well. A
		 * second run on the same params would therefore find no URL. Success and failure come back
		 * through onSuccess, onError or the thread's own error posting.
		 */
		public void executeRequest(){
			url = (String)params.remove("directionServiceUrl");
			KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(LOG_INFO, getTag(), "KonyMapUtils execute:" + url);
			
			// On this path the remaining params and a method header of get are handed to
			// HttpTaskManager along with this task as the BaseTask.
			if(FeatureFlags.useHttpTaskManager){
				Hashtable customHeaders = new Hashtable();
		        customHeaders.put("method", "get");
		    
				HttpTaskManager.getInstance().execute(
						url,
						params.entrySet().iterator(),
						null,
						customHeaders, /*custom headers hashtable*/
						KonyMain.getCurrentThreadHandler(),
						this /* baseTask callback*/                
				);	
			} else {

				// Fallback path: the blocking connection runs on a new thread, and the result is
				// sent back through the Lua handler.
				new Thread(new Runnable(){
					
					public void run() {
						HttpURLConnection connection = null;
						InputStream inStream = null;
						String errorMsg = null;
						
				        try {
				        	Iterator it = params.entrySet().iterator();
				        	String sURL = null;
				        	List<BasicNameValuePair> nameValuePayloads = new ArrayList<BasicNameValuePair>();
				        	
				        	// Turns every remaining entry into a name/value pair; StringBuffer and
				        	// other values are converted to text, and a null value would throw
				        	// here.
				        	while(it.hasNext()) {
				        		Map.Entry pair = (Map.Entry)it.next();
				        		String key = pair.getKey().toString();
				        		Object rawValue = pair.getValue();
				        		String val = null;
				        		if(rawValue instanceof String)
				        			val = (String)rawValue;
				        		else if(rawValue instanceof StringBuffer)
				        			val = new String((StringBuffer)rawValue);
				        		else
				        			val = rawValue.toString();
				        		nameValuePayloads.add(new BasicNameValuePair(key, val));
				        	}

				        	// The URL is built as url?k1=v1&k2=v2& and the trailing ampersand is
				        	// kept. Hashtable iteration order is unspecified, so the order of the
				        	// query values can vary between runs.
				        	StringBuffer urlBuffer = new StringBuffer(url);
							if(nameValuePayloads.size()>0)
								urlBuffer.append('?');
							
							for(int i = 0;i < nameValuePayloads.size();i++) {
								BasicNameValuePair nvp = nameValuePayloads.get(i);
								urlBuffer.append(nvp.getName() + "=" + nvp.getValue() + "&");
							}
							
							sURL = urlBuffer.toString();
							// the query may carry the api key and signature, so only the base url is logged
							KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(LOG_INFO, getTag(), url);
							

							URL requestUrl = new URL(sURL);
							connection = (HttpURLConnection) requestUrl.openConnection();
				            connection.setRequestMethod("GET");
				            // Both the connect timeout and the read timeout are 180000 ms.
				            connection.setConnectTimeout(3*60*1000);// 3 minutes
				            connection.setReadTimeout(3*60*1000);
				            // Starts the query
				            connection.connect();
				            int responseCode = connection.getResponseCode();
				            if(responseCode == HttpURLConnection.HTTP_OK) {
				                inStream = connection.getInputStream();
				                BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
				                StringBuffer buffer = new StringBuffer();
				                String line = "";

				                // Lines are joined without separators, which leaves JSON content
				                // unchanged.
				                while( (line = reader.readLine()) != null) {
				                    buffer.append(line);
				                }
				                String responseStr = buffer.toString();
				                // onSuccess and the success callback run on the Lua handler, like the errors.
				                KonyMain.getLuaHandler().post(new Runnable() {
				                	public void run() {
				                		onSuccess(responseStr, null);
				                	}
				                });
				                reader.close();
				            }else{
				            	// Only 200 counts as success; any other status sets errorMsg,
				            	// which the finally block posts.
				            	errorMsg = httpErrorMessage(responseCode);
				            }
				        } catch (ProtocolException e) {
				        	KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(LOG_INFO, getTag(), "Protocol Exception :: "+e.getMessage());
				        	errorMsg = "Request Failed";
				        } catch(MalformedURLException ex){
							KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(LOG_INFO, getTag(), "Malformed URL Exception :: "+ex.getMessage());
							errorMsg = "Invalid input url";
						} catch (SocketTimeoutException ex) {
							KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(LOG_INFO, getTag(), "Socket Timeout Exception :: "+ex.getMessage());
							// A timeout is reported to Lua as "Cannot find host".
							errorMsg = "Cannot find host";
				        } catch (IOException e) {
				        	KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(LOG_INFO, getTag(), "IOException :: "+e.getMessage());
				        	// Keeps a message that was already set and only falls back to the
				        	// generic text when none exists.
				        	errorMsg = (errorMsg == null) ? "Unknown Error while connecting" : errorMsg;
				        } catch (Exception e) {
				        	KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(LOG_INFO, getTag(), "Exception :: "+e.getMessage());
				        	errorMsg = "Unknown Error";
				        } finally {
				        	// Posts at most one error for each request, always with ERROR_UNKNOWN
				        	// as the code; the specific text is in errorMsg.
				        	if(errorCallback != null && errorMsg != null)
								MapUtils.postError(MapUtils.ERROR_UNKNOWN, errorMsg,errorCallback);
				        	try {
				        		if(connection != null) {
					        		connection.disconnect();
					                connection = null;
					        	}
				        		if(inStream != null){
									inStream.close();
									inStream = null;
								}
							} catch (IOException e) {
								KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(LOG_INFO, getTag(), "IOExcep in finally :: "+e.getMessage());
							}
						}
					}
					// Maps a status code to text. 3xx and anything above 500 give the
					// service-unavailable text. 400 to 500 inclusive give "Request Failed", except
					// 405, 408 and 500, which get their own texts. Codes below 300 other than 200
					// fall back to "Unknown Error". For example 404 gives "Request Failed" and 503
					// gives "Service unavailable. Please try later".
					private String httpErrorMessage(int responseCode) {
						String errorMsg = "Unknown Error";
						if(responseCode >= 300 && responseCode < 400){
							errorMsg = "Service unavailable. Please try later";
						}else if(responseCode >= 400 && responseCode <= 500){
							errorMsg = "Request Failed";
						
							if(responseCode == 408)
								errorMsg = "Request Timed out";
							if(responseCode == 405)
								errorMsg = "Invalid method provided";
							if(responseCode == 500)
								errorMsg = "Unknown Error while connecting";
						}else if(responseCode > 500){
							errorMsg = "Service unavailable. Please try later";
						}
						return errorMsg;
					}}).start();
			}
		}
		
		/**
		 * Without a success callback the response is not even parsed, so errors in it are not
		 * reported. Exceptions thrown by the Lua callback are logged, not passed on.
		 */
		public void onSuccess(String response, HashMap<String, Object> responseParams){
			if(successCallback == null)
				return;
			
			Object responseData = parseResponse(response);
			try{
				if(responseData != null) {
					
					// send the parsed response object back to application via
					// callback
					successCallback.execute(new Object[] { responseData});
				}
			}catch(Exception e) {
				KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(LOG_ERROR, getTag(), Log.getStackTraceString(e));
			}
		}
		/**
		 * Returns a list table of routes when status is OK, and an empty Vector for ZERO_RESULTS
		 * or for an OK reply with no routes. Otherwise it returns null after posting an error
		 * through handleStatus. Malformed JSON, or a nested field of the wrong type, posts
		 * ERROR_UNKNOWN with the parser's message.
		 */
		private Object parseResponse(String response) {
			Object parsedResponseObject = null;
			Object statusVal = null;
			if(response != null) {
				// parse the response string
				try{
					JSONObject jsonResponseObj = new JSONObject(response);
					if(jsonResponseObj.has("status")) {
						statusVal = jsonResponseObj.get("status");
					}
					if(statusVal != null && statusVal.equals("OK")) {
						JSONArray jsRoutesObj = null;
						if(jsonResponseObj.has("routes")) {
							
							jsRoutesObj = jsonResponseObj.getJSONArray("routes");
							parsedResponseObject = new LuaTable();
						} else {
							// An OK reply without routes is treated as an empty result instead of
							// an error.
							statusVal = "ZERO_RESULTS";
						}
						
						// Each route is built before its legs and each leg before its steps; the
						// children are then attached under legs and steps.
						for(int i=0;jsRoutesObj != null && i < jsRoutesObj.length();i++) {
							JSONObject jsEachRouteObj = jsRoutesObj.getJSONObject(i);
							LuaTable routeObjInList = buildRoute(jsEachRouteObj);
							
							JSONArray jsLegsArray = null;
							if(jsEachRouteObj.has("legs")) {
								jsLegsArray = jsEachRouteObj.getJSONArray("legs");
							}
							LuaTable legList = new LuaTable();
							
							for(int j=0;jsLegsArray != null && j < jsLegsArray.length();j++) {
								JSONObject jsEachLegObj = jsLegsArray.getJSONObject(j);
								LuaTable legObjInList = buildLeg(jsEachLegObj);
								
								JSONArray jsStepsArray = null;
								if(jsEachLegObj.has("steps")) {
									jsStepsArray = jsEachLegObj.getJSONArray("steps");
								}
								LuaTable stepList = new LuaTable();
								
								for(int k=0;jsStepsArray != null && k < jsStepsArray.length();k++) {
									JSONObject jsEachStepObj = jsStepsArray.getJSONObject(k);
									LuaTable stepObjInList = buildStep(jsEachStepObj);
									stepList.list.add(stepObjInList);
								}
								legObjInList.setTable("steps", stepList);
								legList.list.add(legObjInList);
							}
							
							routeObjInList.setTable("legs", legList);
							// This runs after legs are attached and overwrites the route's own
							// start, end, distance and duration with values derived from its legs.
							summarizeRoute(routeObjInList, legList);
							((LuaTable)parsedResponseObject).list.add(routeObjInList);
						}
					}	
					
					if(statusVal != null && statusVal.equals("ZERO_RESULTS")) {
						parsedResponseObject = new Vector();
						return parsedResponseObject;
					}
					if(statusVal != null && statusVal.equals("OK")) {
						return parsedResponseObject;
					}
					
					String errorMessage = null;
					if(jsonResponseObj.has("error_message")) {
						errorMessage = jsonResponseObj.getString("error_message");
					}
					handleStatus(statusVal != null?statusVal.toString():null, errorMessage);
					
				} catch(JSONException ex) {
					KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(LOG_ERROR, getTag(), Log.getStackTraceString(ex));
					parsedResponseObject = null;
					MapUtils.postError(MapUtils.ERROR_UNKNOWN,
							ex.getMessage(), errorCallback);
				} 	
			}
			return parsedResponseObject;
		}
		/**
		 * The step polyline is kept in its encoded form under encodedPolylinePoints, while the
		 * route overview polyline is decoded.
		 */
		private LuaTable buildStep(JSONObject jsEachStepObj) throws JSONException {
			LuaTable stepObjInList = new LuaTable();
			copyLocations(jsEachStepObj, stepObjInList);
			
			if(jsEachStepObj.has("html_instructions")) {
				stepObjInList.setTable("instruction", jsEachStepObj.get("html_instructions"));
			}
			if(jsEachStepObj.has("travel_mode")) {
				stepObjInList.setTable("transportMode", jsEachStepObj.get("travel_mode"));	
			}
			if(jsEachStepObj.has("polyline")) {
				JSONObject jsStepPolyline = jsEachStepObj.getJSONObject("polyline");
				if(jsStepPolyline.has("points")) {
					stepObjInList.setTable("encodedPolylinePoints", jsStepPolyline.getString("points"));
				}
			}
			return stepObjInList;
		}
		private LuaTable buildLeg(JSONObject jsEachLegObj) throws JSONException {
			LuaTable legObjInList = new LuaTable();
			Object tempObj = null;
			copyLocations(jsEachLegObj, legObjInList);
			
			// Each of these three fields must be a JSON object with a value member; any other
			// shape throws JSONException, which parseResponse turns into an error callback.
			if(jsEachLegObj.has("duration_in_traffic")) {
				tempObj = jsEachLegObj.getJSONObject("duration_in_traffic");
				tempObj = ((JSONObject)tempObj).get("value");
				legObjInList.setTable("durationInTraffic", tempObj);
			}
			if(jsEachLegObj.has("arrival_time")) {
				tempObj = jsEachLegObj.getJSONObject("arrival_time");
				tempObj = ((JSONObject)tempObj).get("value");
				legObjInList.setTable("arrivalTime", tempObj);
			}
			if(jsEachLegObj.has("departure_time")) {
				tempObj = jsEachLegObj.getJSONObject("departure_time");
				tempObj = ((JSONObject)tempObj).get("value");
				legObjInList.setTable("departureTime", tempObj);
			}
			if(jsEachLegObj.has("start_address")) {
				legObjInList.setTable("startAddress", jsEachLegObj.get("start_address"));
			}
			if(jsEachLegObj.has("end_address")) {
				legObjInList.setTable("endAddress", jsEachLegObj.get("end_address"));
			}
			return legObjInList;
		}
		/**
		 * The overview_polyline points are decoded into a list of lat/lon tables under
		 * polylinePoints.
		 */
		private LuaTable buildRoute(JSONObject jsEachRouteObj) throws JSONException {
			LuaTable routeObjInList = new LuaTable();
			// read start_location , end_location , distance , duration
			copyLocations(jsEachRouteObj, routeObjInList);
			if(jsEachRouteObj.has("copyrights")) {
				routeObjInList.setTable("copyrights" ,jsEachRouteObj.get("copyrights"));	
			}
			if(jsEachRouteObj.has("warnings")) {
				routeObjInList.setTable("warnings", jsEachRouteObj.get("warnings"));
			}
			// read polyline points
			if(jsEachRouteObj.has("overview_polyline")) {
				JSONObject jsRoutePolyline = jsEachRouteObj.getJSONObject("overview_polyline");
				if(jsRoutePolyline.has("points")) {
					LuaTable routePoints = MapUtils.decodePolyline( jsRoutePolyline.getString("points"));
					routeObjInList.setTable("polylinePoints", routePoints);
					KonyApplication.getKonyLoggerInstance().ѝ045D045D045D045Dѝ045D045D(LOG_INFO, getTag(), "points in route="+routePoints.list.size());
				}
			}
			return routeObjInList;
		}
		private void summarizeRoute(LuaTable routeObjInList, LuaTable legList) {
			if(routeObjInList == null || legList == null || legList.size() == 0)
				return;
			
			// The start comes from the first leg and the end from the last. Distance and duration
			// are summed over all legs; for example legs of 1200.0 and 800.0 give a route distance
			// of 2000.0. The casts rely on copyLocations having stored Double values.
			LuaTable start = (LuaTable)legList.list.get(0);
			LuaTable end = (LuaTable)legList.list.get(legList.list.size()-1);
			routeObjInList.setTable("startLocation", start.getTable("startLocation"));
			routeObjInList.setTable("endLocation", end.getTable("endLocation"));

			double distance = 0 , duration = 0;
			for(int i = 0; i < legList.list.size(); i++) {
				LuaTable each = (LuaTable)legList.list.get(i);
				if(each.map.containsKey("distance")) {
					distance += (Double) each.map.get("distance");
				}
				if(each.map.containsKey("duration")) {
					duration += (Double) each.map.get("duration");
				}
			}
			routeObjInList.setTable("distance", distance);
			routeObjInList.setTable("duration", duration);
		}
		/**
		 * Coordinates are stored as strings, with lng renamed to lon. For example
		 * {"lat":12.97,"lng":77.59} becomes {lat="12.97", lon="77.59"}. For distance and duration
		 * only the nested value member is kept, and only when the CommonUtil helper with mode 1
		 * returns non-null.
		 */
		private void copyLocations(JSONObject sourceObj, LuaTable destTable) throws JSONException {
			if(sourceObj == null || destTable == null)
				return;
			
			Object tempObj = null;
			if(sourceObj.has("start_location")) {
				tempObj = sourceObj.getJSONObject("start_location");
				LuaTable startLoc = new LuaTable();
				startLoc.setTable("lat", ((JSONObject)tempObj).get("lat").toString());
				startLoc.setTable("lon", ((JSONObject)tempObj).get("lng").toString());
				destTable.setTable("startLocation", startLoc);
			}
			if(sourceObj.has("end_location")) {
				tempObj = sourceObj.getJSONObject("end_location");
				LuaTable endLoc = new LuaTable();
				endLoc.setTable("lat", ((JSONObject)tempObj).get("lat").toString());
				endLoc.setTable("lon", ((JSONObject)tempObj).get("lng").toString());
				destTable.setTable("endLocation", endLoc);
			}
			if(sourceObj.has("distance")) {
				tempObj = sourceObj.getJSONObject("distance");
				tempObj = ((JSONObject)tempObj).get("value");
				
				/* converting to double */
				tempObj = CommonUtil.Ч0427ЧЧ0427ЧЧ0427(tempObj, 1);
				if(tempObj != null) {
					destTable.setTable("distance", tempObj);
				}
			}
			if(sourceObj.has("duration")) {
				tempObj = sourceObj.getJSONObject("duration");
				tempObj = ((JSONObject)tempObj).get("value");
				
				/* converting to double */
				tempObj = CommonUtil.Ч0427ЧЧ0427ЧЧ0427(tempObj, 1);
				if(tempObj != null) {
					destTable.setTable("duration", tempObj);
				}
			}
		}
		/**
		 * errorMessage is the response's error_message text, or null when the response has none.
		 * Unrecognised statuses fall through to ERROR_UNKNOWN.
		 */
		private void handleStatus(String statusVal, String errorMessage) {
			// NOT_FOUND maps to ERROR_NOT_FOUND. MAX_WAYPOINTS_EXCEEDED and OVER_QUERY_LIMIT map
			// to ERROR_LIMIT_EXCEEDED. INVALID_REQUEST and REQUEST_DENIED map to
			// ERROR_INVALID_INPUT.
			if(statusVal == null)
				MapUtils.postError(MapUtils.ERROR_UNKNOWN, errorMessage,errorCallback);
			else if(statusVal.equals("NOT_FOUND")){
				MapUtils.postError(MapUtils.ERROR_NOT_FOUND, errorMessage,errorCallback);
			}else if(statusVal.equals("MAX_WAYPOINTS_EXCEEDED")){
				MapUtils.postError(MapUtils.ERROR_LIMIT_EXCEEDED, errorMessage,errorCallback);
			}else if(statusVal.equals("INVALID_REQUEST")){
				MapUtils.postError(MapUtils.ERROR_INVALID_INPUT, errorMessage,errorCallback);
			}else if(statusVal.equals("OVER_QUERY_LIMIT")){
				MapUtils.postError(MapUtils.ERROR_LIMIT_EXCEEDED, errorMessage,errorCallback);
			}else if(statusVal.equals("REQUEST_DENIED")){
				MapUtils.postError(MapUtils.ERROR_INVALID_INPUT, errorMessage,errorCallback);
			}else if(statusVal.equals("UNKNOWN_ERROR")){
				MapUtils.postError(MapUtils.ERROR_UNKNOWN, errorMessage,errorCallback);
			}else{
				MapUtils.postError(MapUtils.ERROR_UNKNOWN, errorMessage,errorCallback);
			}
		}

		public void onProgress(int progress){
			// progress updates are not reported
		}
		/**
		 * Every failure reported through this path is posted as ERROR_UNKNOWN with the given text,
		 * and responseInfo is ignored.
		 */
		public void onError(int errorCode, String errorMsg, HashMap<String, Object> responseInfo){
			if(errorCallback != null)
				MapUtils.postError(MapUtils.ERROR_UNKNOWN, errorMsg,errorCallback);
		}
		/**
		 * Makes a shallow copy that shares the same params Hashtable and callbacks. url is not
		 * copied; the copy reads it from the shared params when its own executeRequest runs.
		 */
		public BaseTask copy() {
			RouteSearchTask clone = new RouteSearchTask();
			clone.errorCallback = errorCallback;
			clone.params = params;
			clone.successCallback = successCallback;
			return clone;
		}
		/**
		 * Uses copy() instead of Object.clone, so CloneNotSupportedException is never thrown from
		 * here.
		 */
		@Override
		public Object clone() throws CloneNotSupportedException {
			return copy();
		}
	}
}
