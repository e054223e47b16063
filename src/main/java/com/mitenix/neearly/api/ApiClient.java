/*
 * Wraps one Volley request queue behind a single process-wide object and offers one method per
 * server endpoint. Each endpoint method builds a GsonRequest (JSON in and out) or, for image
 * upload, a StringMultipartRequest, passes it through applyRetryPolicy and queues it on the
 * RequestManager. Results come back through ResponseCallback, failures through ErrorCallback.
 * Every request and the image loader hold the same headers map rather than a copy, and Volley
 * reads headers when it sends a request. So setAuthToken also changes the Authorization header of
 * requests still waiting in the queue.
 */
package com.mitenix.neearly.api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.mitenix.neearly.ApiConfig;
import com.mitenix.neearly.dto.BodyRequest;
import com.mitenix.neearly.dto.CredentialsRequest;
import com.mitenix.neearly.dto.EmptyDto;
import com.mitenix.neearly.dto.FacebookLoginRequest;
import com.mitenix.neearly.dto.MeResponse;
import com.mitenix.neearly.dto.OtherUserList;
import com.mitenix.neearly.dto.ProfileDraft;
import com.mitenix.neearly.dto.ProfilePics;
import com.mitenix.neearly.dto.PushRequest;
import com.mitenix.neearly.dto.PushToken;
import com.mitenix.neearly.dto.SeekingPreferences;
import com.mitenix.neearly.dto.SignupRequest;
import com.mitenix.neearly.dto.TokenResponse;
import com.mitenix.neearly.dto.UsernameRequest;
import com.mitenix.neearly.utils.AppPrefs;
import com.mitenix.neearly.utils.LruImageCache;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ApiClient {

    private static final String TAG = "ApiClient";

    private static ApiClient instance;

    /**
     * Lazily creates the single instance; synchronized so two threads cannot both see null and
     * build two queues. Only the Context from the first call is used, and contexts passed on later
     * calls are ignored.
     */
    public static synchronized ApiClient getInstance(Context context) {
        if (instance == null) {
            instance = new ApiClient(context);
        }
        return instance;
    }

    private final RequestManager requestManager;
    /**
     * Built on the same queue as API calls and given this client, so image fetches read the same
     * headers map.
     */
    private final CachedImageLoader imageLoader;
    /**
     * Shared by every request this client builds and by CachedImageLoader via getHeaders. A
     * ConcurrentHashMap lets setAuthToken write while Volley worker threads read the map.
     */
    private final Map<String, String> headers;

    /**
     * The category handed to ErrorCallback, chosen by GsonRequest and MultipartRequest from the
     * Volley error class. NO_SERVICE comes only from GsonRequest, when a connection failure was
     * caused by a ConnectException.
     */
    public enum ErrorType {
        NO_ERROR,
        UNKNOWN,
        NO_CONNECTION,
        NO_SERVICE,
        AUTH_FAILED,
        CLIENT,
        NETWORK,
        PARSE,
        SERVER,
        TIMEOUT
    }

    /**
     * code is the HTTP status, or -1 when no response arrived. When the server answered with a
     * JSON error body, it is that body's status field instead.
     */
    public interface ErrorCallback {
        void onError(ErrorType type, int code, String message);
    }

    public interface ResponseCallback<T> {
        void onSuccess(T response);
    }

    /**
     * Runs once, from getInstance; the fixed X-* headers set here are sent on every request and
     * image fetch.
     */
    private ApiClient(final Context context) {
        Log.d(TAG, "ApiHandler instance created");
        this.requestManager = new RequestManager(context);
        this.imageLoader = new CachedImageLoader(requestManager.getQueue(), new LruImageCache(), this);
        headers = new ConcurrentHashMap<String, String>();
        // The app id comes from AppPrefs for the context given to the first getInstance call.
        headers.put("X-app-id", new AppPrefs(context).getUid());
        // Produces "com.mitenix.neearly - 1.0.3 (3)".
        headers.put("X-version-id", String.format("%s - %s (%s)", "com.mitenix.neearly", "1.0.3", 3));
        headers.put("X-platform-id", "android");
    }

    // no response caching, no retries
    private void applyRetryPolicy(final Request request){
        // Each request gets one attempt with Volley's default timeout and zero retries. Any failure,
        // a stalled connection included, goes straight to the ErrorCallback. Disabling the cache
        // stops a stale response from being served for an authenticated call.
        request
                .setShouldCache(false)
                .setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 0, 0.0f));
    }

    /**
     * Images loaded through this loader carry whatever Authorization header is current when each
     * fetch is sent.
     */
    public CachedImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * GET with an empty body; the JSON reply is parsed into MeResponse.
     */
    public void getMe(final ResponseCallback<MeResponse> callback, final ErrorCallback errorCallback) {
        final GsonRequest<MeResponse> request = new GsonRequest<>(ApiConfig.meUrl, MeResponse.class, callback, errorCallback, headers);
        applyRetryPolicy(request);
        requestManager.addToQueue(request);
    }

    /**
     * PUT whose body is the Gson serialisation of obj; the reply is parsed into EmptyDto.
     */
    public void sendLocation(final CredentialsRequest obj, final ResponseCallback<EmptyDto> callback, final ErrorCallback errorCallback) {
        final GsonRequest<EmptyDto> request = new GsonRequest<>(Request.Method.PUT, ApiConfig.locationUrl, EmptyDto.class, obj, callback, errorCallback, headers);
        applyRetryPolicy(request);
        requestManager.addToQueue(request);
    }

    /**
     * POST of the serialised SignupRequest; a successful reply is parsed into TokenResponse.
     */
    public void login(final SignupRequest obj, final ResponseCallback<TokenResponse> callback, final ErrorCallback errorCallback) {
        final GsonRequest<TokenResponse> request = new GsonRequest<>(Request.Method.POST, ApiConfig.loginUrl, TokenResponse.class, obj, callback, errorCallback, headers);
        applyRetryPolicy(request);
        requestManager.addToQueue(request);
    }

    public void loginWithFacebook(final FacebookLoginRequest obj, final ResponseCallback<TokenResponse> callback, final ErrorCallback errorCallback) {
        final GsonRequest<TokenResponse> request = new GsonRequest<>(Request.Method.POST, ApiConfig.loginFbUrl, TokenResponse.class, obj, callback, errorCallback, headers);
        applyRetryPolicy(request);
        requestManager.addToQueue(request);
    }

    /**
     * Only sends the request; the Authorization header stays set until setAuthToken is called with
     * null or an empty string.
     */
    public void logout(final PushRequest obj, final ResponseCallback<EmptyDto> callback, final ErrorCallback errorCallback) {
        final GsonRequest<EmptyDto> request = new GsonRequest<>(Request.Method.POST, ApiConfig.logoutUrl, EmptyDto.class, obj, callback, errorCallback, headers);
        applyRetryPolicy(request);
        requestManager.addToQueue(request);
    }

    /**
     * Uses POST so the SeekingPreferences can travel as the JSON body; the reply is an
     * OtherUserList.
     */
    public void getNearbyUsers(final SeekingPreferences obj, final ResponseCallback<OtherUserList> callback, final ErrorCallback errorCallback) {
        final GsonRequest<OtherUserList> request = new GsonRequest<>(Request.Method.POST, ApiConfig.nearbyUsersUrl, OtherUserList.class, obj, callback, errorCallback, headers);
        applyRetryPolicy(request);
        requestManager.addToQueue(request);
    }

    public void sendPushToken(final PushToken obj, final ResponseCallback<EmptyDto> callback, final ErrorCallback errorCallback) {
        final GsonRequest<EmptyDto> request = new GsonRequest<>(Request.Method.PUT, ApiConfig.pushUrl, EmptyDto.class, obj, callback, errorCallback, headers);
        applyRetryPolicy(request);
        requestManager.addToQueue(request);
    }

    public void register(final BodyRequest obj, final ResponseCallback<TokenResponse> callback, final ErrorCallback errorCallback) {
        final GsonRequest<TokenResponse> request = new GsonRequest<>(Request.Method.POST, ApiConfig.registerUrl, TokenResponse.class, obj, callback, errorCallback, headers);
        applyRetryPolicy(request);
        requestManager.addToQueue(request);
    }

    public void sendPasswordReminder(final UsernameRequest obj, final ResponseCallback<EmptyDto> callback, final ErrorCallback errorCallback) {
        final GsonRequest<EmptyDto> request = new GsonRequest<>(Request.Method.POST, ApiConfig.rememberUrl, EmptyDto.class, obj, callback, errorCallback, headers);
        applyRetryPolicy(request);
        requestManager.addToQueue(request);
    }

    /**
     * Unlike the other calls, the result is the raw response text, because StringMultipartRequest
     * only decodes the bytes and parses no JSON.
     */
    public void uploadImage(final File imageFile, int id, final ResponseCallback<String> callback, final ErrorCallback errorCallback) {
        // The id becomes the last path segment, e.g. id 5 gives accountGalleryUrl + "/5".
        final StringMultipartRequest request = new StringMultipartRequest(Request.Method.PUT, ApiConfig.accountGalleryUrl+"/"+id, callback, errorCallback, headers);
        // MultipartRequest reads the file at this path and sends its bytes as a file part named "image".
        request.addFileParam("image", imageFile.getPath());
        applyRetryPolicy(request);
        requestManager.addToQueue(request);
    }

    /**
     * Example: token "abc" stores header value "Bearer abc". Null or an empty string removes the
     * header, and hasAuthToken then returns false. Queued requests that have not been sent yet
     * pick up the change too, because they hold this same map.
     */
    public void setAuthToken(String authToken) {
        Log.d(TAG, "Auth Token changed");
        if (!TextUtils.isEmpty(authToken)) {
            headers.put("Authorization", "Bearer " + authToken);
        } else {
            headers.remove("Authorization");
        }
    }

    /**
     * id is appended as given, e.g. id "42" gives userInfoUrl + "/42"; the reply is parsed into
     * ProfileDraft.
     */
    public void getUserInfo(String id, final ResponseCallback<ProfileDraft> callback, final ErrorCallback errorCallback) {
        final GsonRequest<ProfileDraft> request = new GsonRequest<>(ApiConfig.userInfoUrl+"/"+id, ProfileDraft.class, callback, errorCallback, headers);
        applyRetryPolicy(request);
        requestManager.addToQueue(request);
    }

    /**
     * Returns the live map, not a copy; CachedImageLoader passes it to each AuthImageRequest.
     */
    Map<String, String> getHeaders() {
        return headers;
    }

    /**
     * Same pattern as getUserInfo, but against userGalleryUrl, with the reply parsed into
     * ProfilePics.
     */
    public void getUserGallery(String id, final ResponseCallback<ProfilePics> callback, final ErrorCallback errorCallback) {
        final GsonRequest<ProfilePics> request = new GsonRequest<>(ApiConfig.userGalleryUrl+"/"+id, ProfilePics.class, callback, errorCallback, headers);
        applyRetryPolicy(request);
        requestManager.addToQueue(request);
    }

    /**
     * Sends DELETE to meUrl. The body is Gson's serialisation of null, the text "null".
     */
    public void deleteMe(final ResponseCallback<EmptyDto> callback, final ErrorCallback errorCallback) {
        final GsonRequest<EmptyDto> request = new GsonRequest<>(Request.Method.DELETE, ApiConfig.meUrl, EmptyDto.class, null, callback, errorCallback, headers);
        applyRetryPolicy(request);
        requestManager.addToQueue(request);
    }

    /**
     * PUT to the same meUrl that getMe reads and deleteMe deletes.
     */
    public void updateMe(final BodyRequest obj, final ResponseCallback<EmptyDto> callback, final ErrorCallback errorCallback) {
        final GsonRequest<EmptyDto> request = new GsonRequest<>(Request.Method.PUT, ApiConfig.meUrl, EmptyDto.class, obj, callback, errorCallback, headers);
        applyRetryPolicy(request);
        requestManager.addToQueue(request);
    }

    /**
     * True exactly when the last setAuthToken call received a non-empty token.
     */
    public boolean hasAuthToken() {
        return headers.containsKey("Authorization");
    }
}
