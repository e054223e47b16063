/*
 * Volley request that sends a multipart/form-data body built from named text parts and files, and
 * reports through ApiClient's callbacks. The body is assembled in memory only when Volley calls
 * getBody: writeParts writes each text part, then each file part, then the closing delimiter.
 * Subclasses supply parseNetworkResponse, and deliverResponse hands the parsed value to the
 * success callback. Files are registered by path and must exist when the request is sent, not when
 * they are added.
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
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mitenix.neearly.dto.ApiError;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

public abstract class MultipartRequest<T> extends Request<T> {

    private ApiClient.ResponseCallback<T> listener;
    private final Map<String, String> defaultHeaders;

    private Map<String, FormPart> textParts = null;
    private Map<String, String> fileParams = null;

    /**
     * Seconds since the epoch at construction. The header uses it bare and the body prefixes it
     * with "--", e.g. stamp 12345 gives boundary=12345 in Content-Type and delimiter lines
     * "--12345".
     */
    private int boundaryStamp;
    private String boundary;

    public MultipartRequest(int method, String url, final ApiClient.ResponseCallback<T> listener, final ApiClient.ErrorCallback errorCallback, final Map<String, String> headers) {
        // Same mapping as GsonRequest, except that every NoConnectionError is reported as
        // NO_CONNECTION, so NO_SERVICE never comes from here.
        super(method, url, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                ApiClient.ErrorType errorType = ApiClient.ErrorType.UNKNOWN;
                String errorMessage = "";
                Log.i("Neearly", "Volley Error: " + error.toString());
                if (error instanceof TimeoutError) {
                    errorType = ApiClient.ErrorType.TIMEOUT;
                    errorMessage = "Server Timeout";
                } else if (error instanceof NoConnectionError) {
                    errorType = ApiClient.ErrorType.NO_CONNECTION;
                    errorMessage = "No Internet";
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
                int statusCode = -1;
                NetworkResponse response = error.networkResponse;
                if (response != null) {
                    statusCode = response.statusCode;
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
        });
        this.defaultHeaders = headers;
        this.listener = listener;
        // HashMaps: parts are written in hash order, not insertion order, and adding an existing
        // key replaces its earlier value.
        this.textParts = new HashMap<String, FormPart>();
        this.fileParams = new HashMap<String, String>();
        boundaryStamp = (int) (System.currentTimeMillis() / 1000);
        boundary = "--" + boundaryStamp;
    }

    /**
     * A missing path or a directory throws IOException before that file's bytes are written, and
     * getBody then falls back to the default body. The body ends with the boundary plus "--" and
     * CRLF, e.g. "--12345--", the multipart closing delimiter.
     */
    private void writeParts(DataOutputStream out) throws IOException {
        Map<String, FormPart> textParts = getTextParts();
        Map<String, String> params = getFileParams();
        for (Map.Entry<String, FormPart> entry : textParts.entrySet()) {
            FormPart part = entry.getValue();
            writeTextPart(out, entry.getKey(), part);
        }

        for (Map.Entry<String, String> entry : params.entrySet()) {
            File f = new File(entry.getValue());
            if (!f.exists()) {
                throw new IOException(String.format("File not found: %s", f.getAbsolutePath()));
            }
            if (f.isDirectory()) {
                throw new IOException(String.format("File is a directory: %s", f.getAbsolutePath()));
            }
            writeFilePart(out, entry.getKey(), f);
        }
        out.writeBytes(getBoundary() + "--");
        out.writeBytes("\r\n");
    }

    /**
     * writeBytes keeps only the low byte of each char, so header text such as the part name must
     * be ASCII; the content itself is encoded with getParamsEncoding.
     */
    private void writeTextPart(DataOutputStream out, String name, FormPart part) throws IOException {
        out.writeBytes(getBoundary());
        out.writeBytes("\r\n");
        out.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"", name));
        out.writeBytes("\r\n");
        out.writeBytes("Content-Type: "+part.contentType);
        out.writeBytes("\r\n");
        out.writeBytes("\r\n");

        out.write(part.content.getBytes(getParamsEncoding()));
        out.writeBytes("\r\n");

    }

    /**
     * The filename sent is the file's own name, not the form key: key "image" with path dir/a.jpg
     * gives name="image"; filename="a.jpg". The part type is application/octet-stream whatever the
     * file holds.
     */
    private void writeFilePart(DataOutputStream out, String name, File file) throws IOException {
        out.writeBytes(getBoundary());
        out.writeBytes("\r\n");
        out.writeBytes(String.format("Content-Disposition: form-data; name=\"%s\"; filename=\"%s\"", name, file.getName()));
        out.writeBytes("\r\n");
        out.writeBytes("Content-Type: application/octet-stream");
        out.writeBytes("\r\n");
        out.writeBytes("Content-Transfer-Encoding: binary");
        out.writeBytes("\r\n");
        out.writeBytes("\r\n");

        // copy the file in chunks of at most 1 MiB
        FileInputStream in = new FileInputStream(file);
        try {
            // Reads at most 1048576 bytes per pass. The size is taken from what the stream reports
            // as available, and only the bytes that a pass read are written.
            int bufferSize = Math.min(in.available(), 1048576);
            byte[] buffer = new byte[bufferSize];
            int read;

            while ((read = in.read(buffer, 0, bufferSize)) > 0) {
                out.write(buffer, 0, read);
                bufferSize = Math.min(in.available(), 1048576);
            }
        } finally {
            // Closed in finally, so a failed read does not leave the file handle open.
            in.close();
        }
        // The CRLF ends the part so the next delimiter starts on its own line.
        out.writeBytes("\r\n");
    }

    public int getBoundaryStamp() {
        return boundaryStamp;
    }

    /**
     * Returns the live map, not a copy; writeParts reads the parts through this getter and the one
     * below.
     */
    public Map<String, FormPart> getTextParts() {
        return textParts;
    }

    public Map<String, String> getFileParams() {
        return fileParams;
    }

    @Override
    protected abstract Response<T> parseNetworkResponse(NetworkResponse response);

    /**
     * Stores only the path, so the file is opened when the body is built. Returns this for
     * chaining.
     */
    public MultipartRequest<T> addFileParam(String key, String filePath) {
        fileParams.put(key, filePath);
        return this;
    }

    /**
     * With a null listener, a success is dropped without notice.
     */
    @Override
    protected void deliverResponse(T response) {
        if (listener != null) {
            listener.onSuccess(response);
        }
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        return defaultHeaders != null ? defaultHeaders : super.getHeaders();
    }

    /**
     * Example: multipart/form-data; charset=utf-8; boundary=12345.
     */
    @Override
    public String getBodyContentType() {
        return String.format("multipart/form-data; charset=%s; boundary=%s", getParamsEncoding(), getBoundaryStamp());
    }

    /**
     * Builds the whole body in memory on each call, so file contents are read again each time
     * Volley asks. If writing fails, the stack trace is printed and Request's default body is
     * returned, which is null when no params are set.
     */
    @Override
    public byte[] getBody() throws AuthFailureError {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream dataOut = new DataOutputStream(out);
        try {
            writeParts(dataOut);
            return out.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            return super.getBody();
        }
    }

    /**
     * Used both for charset= in Content-Type and for encoding text-part content.
     */
    public String getParamsEncoding() {
        return "utf-8";
    }

    public String getBoundary() {
        return boundary;
    }
}
