/*
 * Multipart request whose reply is delivered as raw text rather than parsed JSON.
 * parseNetworkResponse decodes the bytes with the charset named in the response headers. It falls
 * back to the platform default charset when that name is unsupported, so it never reports a parse
 * error.
 */
package com.mitenix.neearly.api;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class StringMultipartRequest extends MultipartRequest<String> {

    public StringMultipartRequest(int method, String url, ApiClient.ResponseCallback<String> listener, ApiClient.ErrorCallback errorCallback, Map<String, String> headers) {
        super(method, url, listener, errorCallback, headers);
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }

}
