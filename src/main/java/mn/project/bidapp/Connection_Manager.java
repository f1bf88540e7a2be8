/*
 * Sends blocking HTTP requests with OkHttp: a GET from the two-argument method and a POST of a
 * form body from the three-argument one. Each request asks for JSON and adds a Bearer
 * Authorization header only when the token is not null. Any exception is printed and turns into a
 * null result, so callers must check for null before reading the response.
 */
package mn.project.bidapp;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class Connection_Manager {
    /**
     * Overwritten by every call of either method, so it holds only the most recent request.
     */
    Request request;

    public Response execute( String url, String token ) {
        OkHttpClient client = new OkHttpClient();

        try {
            if ( token != null ) {
                request = new Request.Builder()
                        .url( url )
                        .header("Accept", "application/json")
                        .header( "Authorization", "Bearer " + token )
                        .build();
            } else {
                request = new Request.Builder()
                        .url( url )
                        .header("Accept", "application/json")
                        .build();
            }

            // execute blocks until the server answers, which is why callers such as getAddress run
            // it on a background thread.
            return client.newCall(request).execute();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

        public Response execute( String url, String token, RequestBody formBody ) {
            OkHttpClient client = new OkHttpClient();

        try {
            if ( token != null ) {
                request = new Request.Builder()
                        .url( url )
                        .header("Accept", "application/json")
                        .header( "Authorization", "Bearer " + token )
                        .post( formBody )
                        .build();
            } else {
                request = new Request.Builder()
                        .url( url )
                        .header("Accept", "application/json")
                        .post( formBody )
                        .build();
            }

            return client.newCall(request).execute();

        } catch ( Exception e ) {
            e.printStackTrace();
        }
        return null;
    }
}
