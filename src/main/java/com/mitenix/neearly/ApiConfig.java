/*
 * Constants for the backend's HTTP endpoints. The account and users URLs are built by appending a
 * path to one shared base, the gallery URL is written out in full, and a timeout value that any
 * code can change is exposed beside them.
 */
package com.mitenix.neearly;

public class ApiConfig {

    /**
     * Public and not final, so any class can reassign it at runtime, and every later reader sees
     * the new value.
     */
    public static long timeoutMillis = 150;

    /**
     * Spelled out in full rather than built from baseUrl, so changing baseUrl leaves this URL
     * unchanged.
     */
    public static final String galleryUrl = "https://srv1.backend.example:443/v1/gallery";

    // Endpoints
    private static final String baseUrl = "https://srv1.backend.example:443/v1/";
    // Authentication
    public static final String loginUrl = baseUrl + "account/login";
    public static final String loginFbUrl = baseUrl + "account/loginFB";
    public static final String logoutUrl = baseUrl + "account/logout";
    public static final String registerUrl = baseUrl + "account/register";
    public static final String rememberUrl = baseUrl + "account/remember";
    // Account API
    public static final String meUrl = baseUrl + "account/me";
    public static final String pushUrl = baseUrl + "account/push";
    public static final String accountGalleryUrl = baseUrl + "account/gallery";
    public static final String locationUrl = baseUrl + "account/location";
    // Users API
    public static final String nearbyUsersUrl = baseUrl + "users/nearby";
    public static final String userInfoUrl = baseUrl + "users/info";
    public static final String userGalleryUrl = baseUrl + "users/gallery";

}
