/*
 * Holds the shared string constants: the private preferences file name and its keys, the local
 * broadcast action names, the intent-extra key for a notification's redirect target, and the
 * default partner selector server with the two paths appended to it.
 */
package com.belveno.lms;

/**
 * Contains configuration data for the application.
 */
public final class Config {

    /**
     * Names the private preferences file that holds the stored device ID token, while the partner
     * server setting is read from the default shared preferences instead.
     */
    public static final String PREFERENCE_FILE_KEY = "UFPreferenceFile";
    public static final String AUTHORIZATION_TOKEN_KEY = "authorizationToken";
    public static final String PARTNER_CODE_KEY = "partnerCode";
    public static final String DEVICE_ID_TOKEN_PREFERENCE_KEY = "deviceIdToken";
    public static final String AUTHENTICATED_BROADCAST_ACTION = "authenticated";
    public static final String NEW_DEVICE_ID_TOKEN_BROADCAST_ACTION = "newDeviceIdToken";
    public static final String PUSH_NOTIFICATION_MESSAGE_BROADCAST_ACTION = "pushNotification";
    public static final String PUSH_NOTIFICATION_REDIRECT_HREF = "com.belveno.lms.BelveNo.redirectHref";
    public static final String PUSH_NOTIFICATION_BUNDLE_KEY = "notification";
    public static final String PARTNER_SELECTOR_SERVER_PREFERENCE_KEY = "partnerSelectorServer";
    /**
     * Used when the stored server setting is absent or blank.
     */
    public static final String PARTNER_SELECTOR_SERVER_PREFERENCE_DEFAULT = "https://partner-selector.vendor.example";
    public static final String PARTNER_SELECTOR_SERVER_PARTNER_HOME_PAGE_PATH = "/partner-home-page";
    public static final String PARTNER_SELECTOR_SERVER_PUSH_NOTIFICATION_REGISTRATION_PATH = "/push-notification-registration-urls";

    /**
     * Prevent instantiation.
     */
    private Config() {
    }
}
