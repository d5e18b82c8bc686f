/*
 * Static client for the radar web service: each public call builds form parameters, mostly
 * starting from the shared device and version fields, and posts them to an endpoint under a
 * remotely configured base URL. Every request passes through dispatchRequest, which normally sends
 * it at once through executeRequest but, when a license check is due, first runs a signed license
 * check and sends the request with the signature fields attached. The check's verdict is kept in
 * static state, and a completed request schedules the next check 10 to 15 minutes ahead whenever
 * none is pending. Responses are turned into a JSON object plus an ApiError and handed to the
 * caller's ResponseCallback.
 */
package com.bridemex.radarbot;

import android.location.Location;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.renroren.util.AdLoader;
import com.bridemex.radarbot.data.RadarAlert;
import com.bridemex.radarbot.firebaseNotification.AnalyticsEvents;

import common.licensing.LicenseResponseHandler;
import common.web.api.ApiError;
import common.web.api.DeviceIdentity;
import lib.licensing.play.client.api.LicenseResultCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.PublicKey;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class RadarServerApi {
	
	/** Error occured when doing a http request to the server */
	private static final int NET_ERROR_CODE = -2;
	
	/**
	 * For any received body the JSON is non-null, with error set when the body's code is non-zero,
	 * missing or unparsable; on a network failure the JSON is null and error is set.
	 */
	public interface ResponseCallback {
		void onResponse( JSONObject response, ApiError error );
	}
	
	/** Creates a new object with common params for each request */
	private static QueryParams commonParams(){
		// Used by every request builder except checkLocale, which sends only coordinates and
		// signed fields.
		QueryParams params = new QueryParams();
		params.put( "ws_version", String.valueOf(2) );
		params.put( "rb_version", String.valueOf( 73 ) );
		params.put( "password", "YOUR_WS_PASSWORD");
		// The country field is left out entirely while no country is known.
		if( ThemeUtils.country != null )
			params.put( "pais", ThemeUtils.country );
		params.put( "id_dispositivo", DeviceIdentity.getDeviceId(RadarApp.getAppContext()) );
		params.put( "p", ThemeUtils.getPlatform() );
		return params;
	}

    /**
     * Null until a license check reaches a verdict; once true, dispatchRequest never starts
     * another check.
     */
    private static Boolean licenseValid;
	/**
	 * Zero means no check is scheduled; a completed request sets it and dispatchRequest clears it
	 * when a check starts.
	 */
	private static long nextLicenseCheckTime;

	// 10 to 15 minutes from now
	private static long computeNextCheckTime() {
		// Example: a call at time T returns T plus 600000 ms plus a random 0 to 300000 ms.
		return System.currentTimeMillis() + TimeUnit.MINUTES.toMillis(10)
				+ (long) (Math.random() * TimeUnit.MINUTES.toMillis(5));
	}

	/** does a http request to the server
	 * @param params post parameters, can be null
     * @param endpointUrl request url
	 */
	private static void executeRequest(int method, String endpointUrl, final QueryParams params, final ResponseCallback callback ) {
		String requestUrl = endpointUrl;
		// Only GET puts parameters in the URL, joined with '&' when the URL already has a query;
		// POST sends them through getParams. Example: "a.php?x=1" with {y: "2"} becomes
		// "a.php?x=1&y=2".
		if(method == Request.Method.GET && params != null && !params.isEmpty()) {
			requestUrl = endpointUrl + (endpointUrl.indexOf('?') == -1 ? "?" : "&") + params.toQueryString();
		}

		StringRequest req = new StringRequest( method, requestUrl, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				JSONObject json = null;
				ApiError error = null;

				if( response != null ){
					try {
						json = new JSONObject(response);
						// A body with a non-zero "code" becomes an ApiError carrying the body's
						// "message"; a body without "code" keeps its JSON but is flagged with -1.
						if( json.has( "code" ) ) {
							int code = json.getInt("code");
							if(code != 0) {
								String msg = json.getString("message");
								error = new ApiError(code, msg);

                                // Code 666 stops GPS and ends the process before the callback
                                // runs.
                                if( code == 666)  {
                                    RadarApp.getInstance().stopGps();
                                    System.exit(0);
                                }
								
							}
						}else{
							error = new ApiError( -1, "Invalid response format"  ); 
						}
					} catch (Exception exc) {
						// Any parse failure, including a missing "message" field, becomes error
						// -1; json stays null only when the body itself is not valid JSON.
						error = new ApiError( -1, exc.getLocalizedMessage()  );
					}
				}

				// Gives the callback a non-null object on this path, wrapping an unparsable body
				// as {"raw_response": body}.
				if( json == null ){
					json = new JSONObject();
					try {
						json.put("raw_response", response);
					} catch (JSONException exc) {
						exc.printStackTrace();
					}
				}
				
				if( callback != null )
					callback.onResponse( json, error );

				// Only a request finishing while no check is scheduled starts the wait; this is
				// also how the timer restarts after a license check clears it to zero.
				if (nextLicenseCheckTime == 0) {
					nextLicenseCheckTime = computeNextCheckTime();
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				NetworkResponse response = error.networkResponse;
				String msg = "unknown network error";
				ApiError apiError = new ApiError( NET_ERROR_CODE, msg ); 
				// With an HTTP error body, the status code and the body's "msg" field replace the
				// -2 default; a body that fails to parse keeps the default.
				if(response != null ) {
					try {
						String jsonText = new String( error.networkResponse.data, "utf-8" );
						JSONObject json = new JSONObject(jsonText);
						msg = json.optString("msg");
						apiError = new ApiError( response.statusCode, msg );
					} catch (Exception exc) {
					}
				}
				
				if( callback != null )
					callback.onResponse( null, apiError );

				if (nextLicenseCheckTime == 0) {
					nextLicenseCheckTime = computeNextCheckTime();
				}
			}
		}
		){
			@Override
			protected Map<String, String> getParams(){
				return params;
			}
			
			@Override
			public Request.Priority getPriority() {
				return Request.Priority.IMMEDIATE;
			}
		};
		
		// 10 second initial timeout, one retry, backoff multiplier 1.0.
		req.setRetryPolicy( new DefaultRetryPolicy(10000, 1, 1.0f ) );
		RadarApp.getInstance().addToRequestQueue(req);
	}

	private static void dispatchRequest(int method, String endpointUrl, final QueryParams params, final ResponseCallback callback) {
		// A check runs only when the license is not known to be valid, a time is scheduled and it
		// has passed; clearing the time first stops later requests from starting a second check
		// meanwhile. Example: scheduled for minute 12, a request at minute 13 with licenseValid
		// null triggers a check, while one at minute 11 is sent directly.
		if (!Boolean.TRUE.equals(licenseValid)
				&& nextLicenseCheckTime != 0 && System.currentTimeMillis() >= nextLicenseCheckTime) {
			nextLicenseCheckTime = 0;
			verifyLicense(method, endpointUrl, params, callback);
		} else {
			executeRequest( method, endpointUrl, params, callback );
		}
	}
	
	/**************************************************
	 * 
	 * 			GET COUNTRY
	 * 
	 **************************************************/
	public static void getCountry( double latitud, double longitud, ResponseCallback callback ){
		QueryParams params = coordinateParams(latitud, longitud);
		postRequest(endpointUrl("ws_get_country.php"), params, callback);
	}
	
	/** Adds the signed license data to the pending request, sends it
	 * and stores whether the server accepted it.
     */
	public static class LicenseCheckCallback extends LicenseResponseHandler {
        /**
         * The deferred request, held until the signed license data arrives.
         */
        private final int requestType;
        private final String url;
        private final QueryParams params;
        private final ResponseCallback callback;

        public LicenseCheckCallback(int requestType, String url, QueryParams params, ResponseCallback callback) {
            this.requestType = requestType;
            this.url = url;
            this.params = params;
            this.callback = callback;
        }

        @Override
		protected void onLicenseResponse(PublicKey publicKey, final int code, final String data,
						 final String signature ) {
			// Mutates the deferred params, so the request is sent with x and h added.
			RadarServerApi.addSignedFields(this.params, data, signature);

			// Calls executeRequest directly rather than dispatchRequest, so this send can never
			// start another check.
			executeRequest(requestType, url, params, new ResponseCallback() {
				@Override
				public void onResponse(final JSONObject response, ApiError error) {
					Boolean valid = null;
					// Any successful response marks the license valid; any error other than 666,
					// including a network failure, marks it invalid and keeps checks scheduled.
					// Example: a -2 network error sets false, so the first dispatch after the next
					// wait checks again.
					if (error == null) {
						if (response != null) {
							valid = true;
						}
					} else if (error.code != 666) {
						valid = false;
					}
					if (valid != null) {
						licenseValid = valid;
						// Passed to the inherited handleLicenseResult only when a verdict was
						// reached.
						handleLicenseResult(valid, publicKey, code, data, signature);
					}

					// The caller's callback receives the response whatever the verdict.
					if (callback != null) {
						callback.onResponse(response, error);
					}
				}
			});
		}
	}

    private static void verifyLicense(int requestType, String url, QueryParams params, final ResponseCallback callback) {
		// The loader gets the device id and the callback that carries the deferred request; the
		// listener set below stores license state from its verdict.
		AdLoader loader = new AdLoader( RadarApp.getAppContext(), ThemeUtils.salt,
				"YOUR_LICENSE_PUBLIC_KEY",
				DeviceIdentity.getDeviceId(RadarApp.getAppContext()), new LicenseCheckCallback(requestType, url, params, callback));
		loader.setAdListener( new LicenseResultCallback() {

			@Override
			public void allow(int response){
				// The received response is stored doubled; for example, 5 is saved as 10.
				ThemeUtils.saveLicenseState( ThemeUtils.licenseState, true, response*2 );
			}

			@Override
			public void applicationError(int reason){
			}

			@Override
			public void dontAllow(int response){
				AnalyticsEvents.logFirebaseEvent(RadarApp.getAppContext(), "lck_3_ws" );
				// Same doubling as allow; only a doubled value of 1122 saves the state with false
				// and ends the process.
				int lockCode = response*2;
				ThemeUtils.saveLicenseState( ThemeUtils.licenseState, lockCode != 1122, lockCode );
				// this lock code terminates the app
				if( lockCode == 1122 ) {
					RadarApp.getInstance().stopGps();
					System.exit(0);
				}
			}
		});
	}

	/**
	 * Adds six-decimal, dot-separated coordinates on top of the common fields.
	 */
	private static QueryParams coordinateParams(double latitud, double longitud) {
		QueryParams params = commonParams();
		params.put( "latitud", formatCoordinate(latitud) );
		params.put( "longitud", formatCoordinate(longitud) );
		return params;
	}
	
	/**************************************************
	 * 
	 * 			GET ALERTS
	 * 
	 **************************************************/
	public static void getAlerts( double latitud, double longitud, ResponseCallback callback ) {
		QueryParams params = coordinateParams(latitud, longitud);
		postRequest(endpointUrl("ws_get_alerts.php"), params, callback);
	}
	
	private static void postRequest(String url, QueryParams params, ResponseCallback callback) {
		dispatchRequest( Request.Method.POST, url, params, callback);
	}
	
	/**************************************************
	 * 
	 * 			NOTIFY ALERT
	 * 
	 **************************************************/
	public static void notifyAlert( Location location, int id_tipo_alerta, String texto, ResponseCallback callback ) {

		// Backslash-escapes single quotes before sending, so it's becomes it\'s; a null texto
		// throws here.
		texto = texto.replace( "'", "\\'" );
		QueryParams params = coordinateParams(location.getLatitude(), location.getLongitude());
		params.put( "tipo_alerta", formatInt(id_tipo_alerta) );
		params.put( "texto", texto );
		// Speed, bearing and accuracy are sent only when the fix has them, each with four
		// decimals, e.g. a speed of 13.5 m/s becomes "13.5000".
		if(location.hasSpeed())
			params.put( "speed", formatFloat(location.getSpeed()));
		if(location.hasBearing())
			params.put( "bearing", formatFloat(location.getBearing()));
		if(location.hasAccuracy())
			params.put( "accuracy", formatFloat(location.getAccuracy()));

		postRequest(endpointUrl("ws_notify_alert.php"), params, callback);
	}
	
	/**************************************************
	 * 
	 * 			REMOVE ALERT
	 * 
	 **************************************************/
	public static void removeAlert( int id_alerta, ResponseCallback callback ) {
		QueryParams params = commonParams();
		params.put( "id_alerta", formatInt(id_alerta) );
		postRequest(endpointUrl("ws_remove_alert.php"), params, callback);
	}
	
	/**************************************************
	 * 
	 * 			CONFIRM RADAR
	 * 
	 **************************************************/
	public static void confirmRadar( RadarAlert info, boolean correct, ResponseCallback callback ) {
		QueryParams params = coordinateParams(info.latitude, info.longitude);
		params.put( "id_radar", formatInt(info.id) );
		// tipo is "1" only for type 1 and "0" for any other type.
		params.put( "tipo", boolToString(info.type == 1) );
		params.put( "correcto", boolToString(correct) );
		postRequest(endpointUrl("ws_confirm_radar.php"), params, callback);
	}

	/**************************************************
	 *
	 * 			GET MOBILE RADAR RELIABILITY
	 *
	 **************************************************/
	public static void getMobileRadarReliability( RadarAlert info, ResponseCallback callback ) {
		QueryParams params = coordinateParams(info.latitude, info.longitude);
		params.put( "id_radar", formatInt(info.id) );
		postRequest(endpointUrl("ws_get_mobile_radar_reliability.php"), params, callback);
	}
	
	/**************************************************
	 * 
	 * 			CONFIRM ALERT
	 * 
	 **************************************************/
	public static void confirmAlert( int id_alerta, boolean confirmed, ResponseCallback callback ) {
		QueryParams params = commonParams();
		params.put( "id_alerta", formatInt(id_alerta) );
		params.put( "estado", boolToString(confirmed) );
		postRequest(endpointUrl("ws_confirm_alert.php"), params, callback);
	}
	
	/**************************************************
	 * 
	 * 			CHECK DATABASE UPDATE
	 * 
	 **************************************************/
	public static void checkDatabaseUpdate( int version, ResponseCallback callback ) {
		QueryParams params = commonParams();
		params.put( "version", formatInt(version) );
		postRequest(endpointUrl("ws_check_update_database.php"), params, callback);
	}

	/**************************************************
	 * 
	 * 			GET ADDRESS
	 * 
	 **************************************************/
	public static void getAddress( double latitud, double longitud, ResponseCallback callback ) {
		QueryParams params = coordinateParams(latitud, longitud);
		postRequest(endpointUrl("ws_get_address.php"), params, callback);
	}
	
	/**************************************************
	 * 
	 * 			SEND USER RADAR UPDATE
	 * 
	 **************************************************/
	public static void sendRadarUpdate( int update_type, int id_radar, String tipo, int radar_speed, double latitud, double longitud, String address, String comment, ResponseCallback callback ){
        // Builds the coordinates by hand rather than through coordinateParams but with the same
        // six-decimal format; a null address is sent as an empty string, while comment is put as
        // given.
        QueryParams params = commonParams();
        params.put( "update_type", formatInt(update_type) );
        params.put( "id_radar", formatInt(id_radar) );
        params.put( "tipo", tipo );
        params.put( "radar_speed", formatInt(radar_speed) );
        params.put( "latitud", formatCoordinate(latitud) );
        params.put( "longitud", formatCoordinate(longitud) );
        params.put( "address", valueOrDefault(address, "") );
        params.put( "comment", comment );
        postRequest(endpointUrl("ws_send_user_radar_udpate.php"), params, callback);
	}

	public static void addSignedFields(QueryParams params, String data, String signature) {
	    // Bundles package name, license data, signature and device id as JSON; the two values
	    // derived from that JSON text are stored as x and h. Any exception is swallowed, leaving
	    // the params without them.
	    String applicationId = RadarApp.getInstance().getApplicationContext().getPackageName();
        JSONObject jsonString = new JSONObject();
        try {
        	//SIG fields
            jsonString.put("p", applicationId);
            jsonString.put("d", data);
            jsonString.put("s", signature);
            jsonString.put("u", DeviceIdentity.getDeviceId(RadarApp.getAppContext()));
            String sig = jsonString.toString();
            params.put( "x", ThemeUtils.signatureX( sig ) );
            params.put( "h", ThemeUtils.signatureH( sig ) );
        } catch (Exception e) {
        }

    }

	/**
	 * Checks localization
	 * @param data marketplace data
	 * @param signature marketplace signature
     */
    public static void checkLocale(String data, String signature, double latitude, double longitude, ResponseCallback callback) {
        QueryParams params = new QueryParams();
		// Coordinates are sent only when both are non-zero; latitude 0 with longitude 5, for
		// example, sends neither.
		if(latitude != 0 && longitude != 0) {
			params.put("latitud", formatCoordinate(latitude));
			params.put("longitud", formatCoordinate(longitude));
		}

        addSignedFields(params, data, signature);
        postRequest(endpointUrl("ws_check_locale.php"), params, callback);
    }

	private static String endpointUrl(String endpontUrl) {
		// The base URL is read from remote config on every call, then joined with "/" and the
		// script name, e.g. base + "/ws_get_alerts.php".
		return RemoteConfig.EndpointConfig.getWsRadarbotEndpoint() + "/" + endpontUrl;
	}

	private static String formatCoordinate(double coord) {
		// Locale.ENGLISH forces a dot as decimal separator; for example, -3.7 becomes "-3.700000".
		return String.format(Locale.ENGLISH, "%.6f", coord);
	}

	private static String formatFloat(float val) {
		return String.format(Locale.ENGLISH, "%.4f", val);
	}

	private static String formatInt(int coord) {
		return String.valueOf(coord);
	}

	private static <R> R  valueOrDefault(R value, R def) {
		return value != null ? value : def;
	}

	private static String boolToString(boolean val) {
		return val ? "1" : "0";
	}

    /**
     * Extends HashMap so it can be returned directly as the POST parameters in getParams.
     */
    private static class QueryParams extends HashMap<String, String> {
		public String toQueryString() {
			StringBuilder builder = new StringBuilder();
			try {
				// Order follows HashMap iteration; keys are written as they are and only values
				// are URL-encoded, so {q: "a b"} gives "q=a+b".
				for (Entry<String, String> entry : entrySet()) {
					if(builder.length() != 0)
						builder.append('&');
					String encodedValue = URLEncoder.encode(entry.getValue(), "UTF-8");
					builder.append(entry.getKey()).append('=').append(encodedValue);
				}
			} catch (UnsupportedEncodingException ignored) {
			}
			return builder.toString();
		}
	}
}
