// Stand-in for Firebase Authentication (a service that is not rebuilt here): a signed-in user.
package com.google.firebase.auth;

import android.net.Uri;

public class FirebaseUser {
    private final String email;
    private final String uid;
    private final String displayName;
    private final Uri photoUrl;

    /**
     * Made directly here; Firebase's FirebaseUser is abstract, and its SDK makes the users.
     */
    public FirebaseUser(String email, String uid, String displayName, Uri photoUrl) {
        this.email = email;
        this.uid = uid;
        this.displayName = displayName;
        this.photoUrl = photoUrl;
    }

    public String getEmail() {
        return email;
    }

    public String getUid() {
        return uid;
    }

    public String getDisplayName() {
        return displayName;
    }

    public Uri getPhotoUrl() {
        return photoUrl;
    }
}
