// Stand-in for AppsFlyer 4.x's com.appsflyer.share.ShareInviteHelper: builds invite links and
// records invites as the "af_invite" event.
package com.appsflyer.share;

import android.content.Context;

import com.appsflyer.AppsFlyerLib;

import java.util.HashMap;
import java.util.Map;

public class ShareInviteHelper {
    private ShareInviteHelper() { }

    public static LinkGenerator generateInviteUrl(Context context) {
        LinkGenerator generator = new LinkGenerator("af_app_invites");
        generator.addParameter("af_siteid", context.getPackageName());
        String oneLinkId = AppsFlyerLib.getInstance().getAppInviteOneLink();
        if (oneLinkId != null) generator.addParameter("af_onelink_id", oneLinkId);
        return generator;
    }

    public static void trackInvite(Context context, String channel, Map<String, String> additionalParameters) {
        Map<String, Object> values = new HashMap<>();
        if (additionalParameters != null) values.putAll(additionalParameters);
        values.put("af_channel", channel);
        AppsFlyerLib.getInstance().trackEvent(context, "af_invite", values);
    }
}
