/*
 * Volley JSON request that serialises a body with Gson, parses the reply into a given class and
 * reports through ApiClient's callbacks. The private constructor does the work; the public ones
 * either Gson-serialise a body object or send GET with an empty body. Failures are mapped from
 * Volley's error classes to ApiClient.ErrorType. When the server answered with a JSON body, its
 * status and message replace the HTTP code and the generic text. Headers come from the map passed
 * in, which Volley reads each time it sends.
 */
package com.mitenix.neearly.api;

import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;
import com.mitenix.neearly.dto.ApiError;

import java.net.ConnectException;
import java.io.UnsupportedEncodingException;
import java.util.Map;

public class GsonRequest<T> extends JsonRequest<T> {

    private final Gson gson = new Gson();
    private final Class<T> clazz;
    private final Map<String, String> headers;
    private boolean rawResponse = false;

    /**
     * clazz and url are swapped relative to the public constructor. With the same order, a call
     * passing a String body would bind here instead and skip Gson serialisation.
     */
    private GsonRequest(int method, Class<T> clazz, String url, String body, final ApiClient.ResponseCallback<T> callback, final ApiClient.ErrorCallback errorCallback, final Map<String, String> headers) {
        super(method, url, body,
                new Response.Listener<T>() {
                    @Override
                    public void onResponse(T response) {
                        callback.onSuccess(response);
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        ApiClient.ErrorType errorType = ApiClient.ErrorType.UNKNOWN;
                        String errorMessage = "";
                        Log.i("Neearly", "Volley Error: " + error.toString());
                        // Order matters: in Volley NoConnectionError extends NetworkError and
                        // ClientError extends ServerError. Each subclass is therefore tested
                        // before its parent, or it would be reported as NETWORK or SERVER.
                        if (error instanceof TimeoutError) {
                            errorType = ApiClient.ErrorType.TIMEOUT;
                            errorMessage = "Server Timeout";
                        } else if (error instanceof NoConnectionError) {
                            Log.i("Neearly", "Cause: " + error.getCause().toString());
                            // A refused connection (ConnectException) is reported as NO_SERVICE;
                            // any other cause counts as no internet.
                            if (error.getCause() instanceof ConnectException) {
                                errorType = ApiClient.ErrorType.NO_SERVICE;
                                errorMessage = "No Service Conn";
                            } else {
                                errorType = ApiClient.ErrorType.NO_CONNECTION;
                                errorMessage = "No Internet";
                            }
                        } else if (error instanceof ClientError) {
                            errorType = ApiClient.ErrorType.CLIENT;
                            errorMessage = "Client Error";
                        } else if (error instanceof NetworkError) {
                            errorType = ApiClient.ErrorType.NETWORK;
                            errorMessage = "Network Error";
                        } else if (error instanceof AuthFailureError) {
                            errorType = ApiClient.ErrorType.AUTH_FAILED;
                            errorMessage = "Authentication Failure";
                        } else if (error instanceof ServerError) {
                            errorType = ApiClient.ErrorType.SERVER;
                            errorMessage = "Server Error";
                        } else if (error instanceof ParseError) {
                            errorType = ApiClient.ErrorType.PARSE;
                            errorMessage = "Parse Error";
                        } else {
                            errorType = ApiClient.ErrorType.UNKNOWN;
                            errorMessage = error.toString();
                        }
                        // -1 stays when no HTTP response arrived, as with a timeout or no
                        // connection.
                        int statusCode = -1;
                        NetworkResponse response = error.networkResponse;
                        if (response != null) {
                            statusCode = response.statusCode;
                            // Only a body whose Content-Type starts with application/json is read
                            // as ApiError. Example: a 400 reply carrying status 422 and a message
                            // reports code 422 and that message, not 400 and "Client Error". If
                            // decoding throws, the failure is logged and the HTTP code and generic
                            // text stand.
                            if (response.headers.containsKey("Content-Type") && response.headers.get("Content-Type").startsWith("application/json")) {
                                try {
                                    String json = new String(error.networkResponse.data, HttpHeaderParser.parseCharset(error.networkResponse.headers));
                                    Gson gson = new Gson();
                                    final TypeToken<ApiError> token = new TypeToken<ApiError>() {
                                    };
                                    ApiError serverError = gson.fromJson(json, token.getType());
                                    if (serverError != null) {
                                        statusCode = serverError.status;
                                        errorMessage = serverError.message;
                                    }
                                } catch (Exception e) {
                                    Log.d("Neearly", "Cannot get server error: " + e.getMessage());
                                }
                            }
                        }
                        errorCallback.onError(errorType, statusCode, errorMessage);
                    }
                }
        );
        this.clazz = clazz;
        this.headers = headers;
    }

    /**
     * Any body object, null included, is turned into JSON by a fresh Gson with default settings.
     */
    public GsonRequest(int method, String url, Class<T> clazz, Object body, final ApiClient.ResponseCallback<T> callback, final ApiClient.ErrorCallback errorCallback, final Map<String, String> headers) {
        this(method, clazz, url, new Gson().toJson(body), callback, errorCallback, headers);
    }

    /**
     * GET with an empty string body.
     */
    public GsonRequest(String url, Class<T> clazz, final ApiClient.ResponseCallback<T> callback, final ApiClient.ErrorCallback errorCallback, final Map<String, String> headers) {
        this(Request.Method.GET, clazz, url, "", callback, errorCallback, headers);
    }

    /**
     * Decodes the bytes with the charset from the response headers and maps the JSON onto clazz.
     * Malformed JSON or an unsupported charset becomes a ParseError, which the error listener
     * reports as PARSE. An empty body makes Gson return null, which is delivered as a success with
     * a null value. Null data falls through to a plain VolleyError, reported as UNKNOWN.
     */
    @Override
    protected Response<T> parseNetworkResponse(NetworkResponse response) {
        if (rawResponse) {
            if (response.statusCode >= 200 && response.statusCode <= 299) {
                return Response.success(null, HttpHeaderParser.parseCacheHeaders(response));
            }
        } else try {
            if (response.data != null) {
                String json = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
                return Response.success(gson.fromJson(json, clazz), HttpHeaderParser.parseCacheHeaders(response));
            }
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ParseError(e));
        } catch (JsonSyntaxException jse) {
            return Response.error(new ParseError(jse));
        }
        return Response.error(new VolleyError(response));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers != null ? headers : super.getHeaders();
    }

}
