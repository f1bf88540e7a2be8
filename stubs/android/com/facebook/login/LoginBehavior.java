// Stand-in for the Facebook SDK's login (its sign-in is a service not rebuilt here): how a login
// would be shown.
package com.facebook.login;

public enum LoginBehavior {
    /**
     * Fewer values than the SDK.
     */
    NATIVE_WITH_FALLBACK, NATIVE_ONLY, WEB_ONLY, WEB_VIEW_ONLY
}
