// Stand-in for the Facebook SDK's login (its sign-in is a service not rebuilt here): keeps the
// chosen login behaviour; it needs no SDK initialisation and reaches no server.
package com.facebook.login;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;

    public static LoginManager getInstance() {
        return instance;
    }

    /**
     * Only stored; this stub shows no login that could use it.
     */
    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
        return this;
    }

    public LoginBehavior getLoginBehavior() {
        return loginBehavior;
    }
}
