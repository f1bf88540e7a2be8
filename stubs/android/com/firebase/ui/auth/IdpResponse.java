// Stand-in for FirebaseUI Auth (sign-in is a service that is not rebuilt here): the response of a
// sign-in, present when the sign-in screen returned a result intent.
package com.firebase.ui.auth;

import android.content.Intent;

public class IdpResponse {
    public static IdpResponse fromResultIntent(Intent resultIntent) {
        // Empty response for any non-null intent.
        return resultIntent == null ? null : new IdpResponse();
    }
}
