// Stand-in for the Intercom SDK's user registration: keeps the user id it is given.
package io.intercom.android.sdk.identity;

public class Registration {
    public String userId;

    public Registration withUserId(String userId) {
        this.userId = userId;
        return this;
    }
}
