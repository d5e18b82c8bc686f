/*
 * Handles a licensing response by sending the signed data and signature to the server's locale
 * check, together with the device's last known latitude and longitude. It then passes the outcome
 * to handleLicenseResult from the parent handler. If the server reply carries a usable
 * raw_response, the overload that takes a suspicious flag is called. Otherwise the overload
 * without the flag is used.
 */
package com.bridemex.radarbot.license;

import android.location.Location;

import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.RadarServerApi;

import java.security.PublicKey;

import org.json.JSONObject;

import common.licensing.LicenseResponseHandler;
import common.web.api.ApiError;

public class LicenseVerifier extends LicenseResponseHandler {

    @Override
    protected void onLicenseResponse(PublicKey publicKey, int responseCode, String signedData, String signature) {
        // Coordinates stay 0 when no tracker instance exists or it has no location yet, so the
        // server check still runs.
        double lat = 0;
        double lon = 0;

        final GPSTracker gps = GPSTracker.instance;
        if (gps != null) {
            Location loc = gps.getLocation();
            if (loc != null) {
                lat = loc.getLatitude();
                lon = loc.getLongitude();
            }
        }

        RadarServerApi.checkLocale(signedData, signature, lat, lon, new RadarServerApi.ResponseCallback() {
            @Override
            public void onResponse(JSONObject result, ApiError error) {
                if (result != null) {
                    String rawResponse = result.optString("raw_response", null);
                    if (rawResponse != null && !rawResponse.equals("err")) {
                        // Any response not ending in "KO" sets the flag to true; for example "OK"
                        // gives true and "XKO" gives false.
                        boolean suspicious = !rawResponse.endsWith("KO");
                        handleLicenseResult(suspicious, publicKey, responseCode, signedData, signature);
                    } else {
                        // A raw_response that is missing or is the literal "err" falls back to the
                        // overload without the flag, the same as a null result.
                        handleLicenseResult(publicKey, responseCode, signedData, signature);
                    }
                } else {
                    handleLicenseResult(publicKey, responseCode, signedData, signature);
                }
            }
        });
    }
}
