/*
 * Turns an HTTP status code into a localized user message: 200, 401, 402, 404, 422 and 500 each
 * have their own string.
 */
package mn.project.bidapp;

import android.content.Context;

public class Response_Code {
    public String responseCode(int code,Context ctx){
        switch (code){
            case 200: return ctx.getResources().getString(R.string.response200);
            case 401: return ctx.getResources().getString(R.string.response401);
            case 402: return ctx.getResources().getString(R.string.response402);
            case 404: return ctx.getResources().getString(R.string.response404);
            case 422: return ctx.getResources().getString(R.string.response422);
            case 500: return ctx.getResources().getString(R.string.response500);
            // Every other code, for example 403, gets the `responseEmpty` string.
            default:
                return ctx.getResources().getString(R.string.responseEmpty);

        }
    }
}
