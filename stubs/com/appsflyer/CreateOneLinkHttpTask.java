// Stand-in for AppsFlyer 4.x's com.appsflyer.CreateOneLinkHttpTask (its ResponseListener, which
// LinkGenerator.generateLink answers).
package com.appsflyer;

public class CreateOneLinkHttpTask {
    private CreateOneLinkHttpTask() { }

    public interface ResponseListener {
        void onResponse(String oneLinkUrl);

        void onResponseError(String error);
    }
}
