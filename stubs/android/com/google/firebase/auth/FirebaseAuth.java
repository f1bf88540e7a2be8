// Stand-in for Firebase Authentication (a service that is not rebuilt here): nobody is signed in
// unless a test signs a user in with signInForTest.
package com.google.firebase.auth;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    /**
     * Held in memory only; Firebase keeps the signed-in user across restarts.
     */
    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    // Test only: signs the user in, or signs out with null.
    public void signInForTest(FirebaseUser user) {
        currentUser = user;
    }
}
