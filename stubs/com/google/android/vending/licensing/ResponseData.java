// Stand-in for the Play licensing library's com.google.android.vending.licensing.ResponseData: the
// fields of a licence server response, "responseCode|nonce|packageName|versionCode|userId|timestamp".
package com.google.android.vending.licensing;

import android.text.TextUtils;

public class ResponseData {
    public int responseCode;
    public int nonce;
    public String packageName;
    public String versionCode;
    public String userId;
    public long timestamp;
    public String extra;

    public static ResponseData parse(String responseData) {
        int index = responseData.indexOf(':');
        String main = index == -1 ? responseData : responseData.substring(0, index);
        String extra = index == -1 || index >= responseData.length() ? "" : responseData.substring(index + 1);
        String[] fields = TextUtils.split(main, "\\|");
        if (fields.length < 6) {
            throw new IllegalArgumentException("Wrong number of fields.");
        }
        ResponseData data = new ResponseData();
        data.extra = extra;
        data.responseCode = Integer.parseInt(fields[0]);
        data.nonce = Integer.parseInt(fields[1]);
        data.packageName = fields[2];
        data.versionCode = fields[3];
        data.userId = fields[4];
        data.timestamp = Long.parseLong(fields[5]);
        return data;
    }

    @Override
    public String toString() {
        return TextUtils.join("|", new Object[]{responseCode, nonce, packageName, versionCode, userId, timestamp});
    }
}
