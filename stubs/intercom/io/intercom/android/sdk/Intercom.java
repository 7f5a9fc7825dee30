// Stand-in for the Intercom messaging SDK: keeps what the app hands it, sends nothing.
package io.intercom.android.sdk;

import android.app.Application;

import io.intercom.android.sdk.identity.Registration;

public class Intercom {
    private static Intercom client;

    public final String apiKey;
    public final String appId;
    public Registration registration;
    public UserAttributes userAttributes;

    private Intercom(String apiKey, String appId) {
        this.apiKey = apiKey;
        this.appId = appId;
    }

    public static void initialize(Application application, String apiKey, String appId) {
        // The Application argument is ignored here and only the keys are kept, whereas the real
        // SDK sets itself up on that application.
        client = new Intercom(apiKey, appId);
    }

    public static Intercom client() {
        return client;
    }

    public void registerIdentifiedUser(Registration registration) {
        this.registration = registration;
    }

    public void updateUser(UserAttributes userAttributes) {
        this.userAttributes = userAttributes;
    }

    public void reset() {
        registration = null;
        userAttributes = null;
    }
}
