/*
 * Gives every setting constant a fixed string key, returned by getKey, that identifies the stored
 * entry. The key and the constant name are independent: USER_IS_MALE uses "gender" and
 * USER_TIMEZONE uses "time_zone". Code that reads or writes an entry must therefore go through
 * getKey rather than name().
 */
package us.calvofen.util;

public enum PreferenceName {
    //Shared Preferences Names
    SAVE_CAMERA("save_camera_preference"),
    NAME("name"),
    PARTNER_NICKNAME("partner_nickname"),
    EMAIL("email"),
    PARTNER_EMAIL("partner_email"),
    USER_IS_MALE("gender"),
    IS_PARTNER_MALE("is_partner_male"),
    PARTNER_BIRTHDATE("partner_birthdate"),
    PARTNER_MOOD("partner_mood"),
    PARTNER_STATUS("partner_status"),
    PARTNER_PUBLIC_IMAGE_URL("partner_public_image_url"),
    PARTNER_PUBLIC_COVER_URL("partner_public_cover_url"),
    USER("user"),
    UNREAD_MESSAGES("unread_messages"),
    UNREAD_ACTIVITIES("unread_activities"),
    WEB_SOCKET_CONNECTION("web_socket_connection"),
    AUTH_TOKEN("auth_token"),
    LAST_LOGIN_EMAIL("last_login_email"),
    DEVICE_TOKEN("device_token"),
    API_VERSION("api_version"),
    USER_ID("user_id"),
    PARTNER_ID("partner_id"),
    RESET_EMAIL("reset_email"),
    PARTNER_LAST_ONLINE_AT("partner_last_online_at"),
    PARTNER_BATTERY("partner_battery"),
    PARTNER_LATITUDE("partner_latitude"),
    PARTNER_LONGITUDE("partner_longitude"),
    PARTNER_TIMEZONE("partner_timezone"),
    PARTNER_UPDATED_AT("partner_updated_at"),
    USER_BATTERY("user_battery"),
    USER_LATITUDE("user_latitude"),
    USER_LONGITUDE("user_longitude"),
    /**
     * This key drops the user_ prefix that the other user location fields carry. Renaming it to
     * match them would point at a different entry and leave values already saved under "time_zone"
     * unread.
     */
    USER_TIMEZONE("time_zone"),
    USER_UPDATED_AT("user_updated_at"),
    STATE("state"),
    GCM_REGISTRATION_ID("gcm_registration_id"),
    IS_USER_DATA_LOADED("is_user_data_loaded"),
    SERVER_DATETIME_OFFSET("server_datetime_offset"),
    USER_LANGUAGE("language"),
    USER_STATUS_PHOTO_THUMBNAIL("user_status_photo_thumbnail"),
    PARTNER_STATUS_PHOTO_THUMBNAIL("partner_status_photo_thumbnail"),
    USER_BIRTHDATE("birthdate"),
    USER_RELATIONSHIP_STATUS("relationship_status"),
    USER_COUNTRY("country"),
    /**
     * The v2 suffix belongs to the stored string, so these entries are separate from any entry
     * under "temperature_unit" or "distance_unit".
     */
    TEMPERATURE_UNIT_V2("temperature_unit_v2"),
    DISTANCE_UNIT_V2("distance_unit_v2"),
    HEIGHT_UNIT("height_unit"),
    WEIGHT_UNIT("weight_unit"),
    EMOTICON_TAB_LIST("emoticon_tab_list"),
    DEFAULT_EMOTICON("default_emoticon"),
    /**
     * The constant name and key differ here, and lookups use "new_update_next_trigger_time".
     */
    CHECK_UPDATE_TRIGGER_TIME("new_update_next_trigger_time"),
    IGNORE_VERSION("ignore_version"),
    IS_SCREEN_LOCKED("is_screen_locked"),
    IS_PASSCODE_ENABLED("is_passcode_enabled"),
    PASSCODE("passcode"),
    MOMENT_REMINDERS("remind_moment"),
    ALWAYS_CHECK_NEW_UPDATE("always_check_new_update"),
    FLIP_PROFILE_PHOTO("flip_profile_photo"),
    NOTIFICATION_RINGTONE("notification_ringtone"),
    NOTIFICATION_VIBRATE("notification_vibrate"),
    NOTIFICATION_LED_COLOR("notification_led_color"),
    SHOW_BATTERY_LIFE("show_battery_life"),
    SHARE_LOCATION("share_location"),
    GROUP_ID("group_id"),
    COVER_PHOTO_URL("cover_photo_url"),
    ANNIVERSARY("anniversary"),
    PHOTO_COUNT("photo_count"),
    MEMO_COUNT("memo_count"),
    DATE_COUNT("date_count"),
    COUNTDOWN_COUNT("countdown_count"),
    SECRET_KEY("secret_key"),
    DEACTIVATED_AT("deactivated_at"),
    DEACTIVATED_BY("deactivated_by"),
    INITIALIZED_AT("initialized_at"),
    IS_ACCOUNT_CONNECTED("is_account_connected"),
    HAS_INVITATIONS_FOR_ME("has_invitations_for_me"),
    HAS_INVITATION_BY_ME("has_invitation_by_me"),

    SAVE_PHOTO_TO_LOCAL("save_photo_to_local"),
    SHOW_NOTES_TUTORIAL("show_notes_tutorial"),
    SHOW_USER_PROFILE_TUTORIAL("show_user_profile_tutorial"),
    SHOW_PARTNER_PROFILE_TUTORIAL("show_partner_profile_tutorial"),
    SHOW_MODE_TUTORIAL("show_mode_tutorial"),
    SHOW_NEW_ICON_IN_DASHBOARD("show_new_icon_in_dashboard");


    /**
     * Nothing checks that keys are unique across constants, so two constants with the same string
     * would read and write the same entry.
     */
    private final String key;

    private PreferenceName(String key) {
        this.key = key;
    }

    /**
     * Returns the stored-entry string, which is what persisted data is keyed by, not the constant
     * name.
     */
    public String getKey() {
        return key;
    }
}
