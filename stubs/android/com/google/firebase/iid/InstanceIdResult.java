// Stand-in for Firebase Instance ID (a service that is not rebuilt here): holds the push token.
package com.google.firebase.iid;

/**
 * Firebase's InstanceIdResult is an interface.
 */
public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
