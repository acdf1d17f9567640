/*
 * Defines event labels and companion strings as public static final String constants, with no
 * methods and no state. The spellings are mixed: some are title case with spaces, some use
 * underscores, and one is all lower case, so every value has to be used exactly as written. These
 * are compile-time constants, so their values are copied into any class that reads them when that
 * class is compiled. A changed value therefore only reaches other classes once they are recompiled
 * too.
 */
package us.calvofen.util;

/**
 * Has no declared constructor, so Java supplies a public no-argument one; an instance would carry
 * nothing, as every member is static.
 */
public class FlurryUtil {
    /**
     * Underscore style; the other PHOTO_UPLOAD_ constants (cancel, complete, done) follow it,
     * while photo actions such as TAKE_PHOTO or SHARE_PHOTO use spaced labels.
     */
    public static final String PHOTO_UPLOAD_START = "Photo_Upload_Start";
    public static final String ENTER_EMAIL = "Enter Email";
    public static final String VIEW_ALBUM = "View Album";
    public static final String ACCOUNT_CREATED = "Account Created";
    /**
     * Lower case with an underscore, unlike the event labels; the three constants after it are the
     * only other ACCOUNT_CREATED_ members, and each is a single capitalised word.
     */
    public static final String ACCOUNT_CREATED_REGISTER_USING = "register_using";
    public static final String ACCOUNT_CREATED_MIGME = "Migme";
    public static final String ACCOUNT_CREATED_FACEBOOK = "Facebook";
    public static final String ACCOUNT_CREATED_EMAIL = "Email";
    public static final String SHARE_TO_FACEBOOK = "Share To Facebook";
    public static final String SHARE_PHOTO = "Share Photo";
    public static final String TAP_ON_DISTANCE_ICON = "Tap On Distance Icon";
    public static final String DISCONNECT_USER = "Disconnect User";
    public static final String RECONNECT_USER = "Reconnect User";
    /**
     * Same text as RECOVER_ARCHIVE_PARAM_SETTINGS, REMOVE_ARCHIVE_PARAM_SETTINGS and
     * PROFILE_VIEW_OWN_PARAM_SETTINGS. Equal string constants are interned, so these four compare
     * equal with equals and even with ==, and a receiver cannot tell which one it was given.
     */
    public static final String RECONNECT_USER_PARAM_SETTINGS = "settings";
    /**
     * Likewise shared, as "dashboard", with the three other _PARAM_DASHBOARD constants.
     */
    public static final String RECONNECT_USER_PARAM_DASHBOARD = "dashboard";
    public static final String RECOVER_ARCHIVE = "Recover Archive";
    public static final String RECOVER_ARCHIVE_PARAM_SETTINGS = "settings";
    public static final String RECOVER_ARCHIVE_PARAM_DASHBOARD = "dashboard";
    public static final String LOGIN_WITH_FACEBOOK = "Login With Facebook";
    public static final String LOGIN_WITH_MIGME = "Login With Migme";
    public static final String LOGIN_WITH_ACCESSTOKEN = "Login With AccessToken";
    public static final String LOGIN_WITH_EMAIL = "Login With Email";
    public static final String REMOVE_ARCHIVE = "Remove Archive";
    public static final String REMOVE_ARCHIVE_PARAM_SETTINGS = "settings";
    public static final String REMOVE_ARCHIVE_PARAM_DASHBOARD = "dashboard";
    public static final String TAKE_PHOTO = "Take Photo";
    public static final String CHOOSE_PHOTO = "Choose Photo";
    public static final String UPDATE_PHOTO = "Update Photo";
    public static final String ZOOM_TO_USER = "Zoom To User";
    public static final String SHARE_TO_MIGME = "Share To Migme";
    public static final String SHARE_TO_INSTAGRAM = "Share To Instagram";
    public static final String SHARE_TO_MORE = "Share To More";
    public static final String REFRESH_USER_STATUS = "Refresh User Status";
    /**
     * The only label in all lower case; a match on "New Memo" would fail, since String.equals is
     * case-sensitive.
     */
    public static final String NEW_MEMO = "new memo";
    public static final String VIEW_USER_STATUS = "View User Status";
    public static final String TROUBLESHOOT_USER_STATUS = "Troubleshoot User Status";
    public static final String ZOOM_TO_PARTNER = "Zoom To Partner";
    public static final String VIEW_PARTNER_STATUS = "View Partner Status";
    public static final String REFRESH_PARTNER_STATUS = "Refresh Partner Status";
    public static final String RESET_PASSWORD = "Reset Password";
    public static final String VIEW_GROUP = "View Group";
    public static final String VIEW_COUNTDOWNS = "View Countdowns";
    public static final String ADD_PHOTO_TO_TIMELINE = "Add Photo To Timeline";
    public static final String VIEW_TIMELINE = "View Timeline";
    public static final String VIEW_MEMOS = "View Memos";
    public static final String VIEW_LIST = "View List";
    public static final String SHARE_LIST_ITEM = "Share List Item";
    public static final String VIEW_DASHBOARD = "View Dashboard";
    /**
     * From here the underscore and spaced styles alternate with no grouping, so a neighbour's
     * style says nothing about a constant's own spelling.
     */
    public static final String PARTNER_ADD_RESTART = "Partner_Add_Restart";
    public static final String PHOTO_UPLOAD_CANCEL = "Photo_Upload_Cancel";
    public static final String PARTNER_ADD_DEEPLINK = "Partner_Add_Deeplink";
    public static final String SINGLE_MODE_START = "Single_Mode_Start";
    public static final String PHOTO_UPLOAD_COMPLETE = "Photo_Upload_Complete";
    public static final String WANTS_DATING_NO = "Wants Dating No";
    public static final String VIEW_ARCHIVE = "View Archive";
    public static final String DONE_LIST_ITEM = "Done List Item";
    public static final String VIEW_PHOTOS = "View Photos";
    public static final String PARTNER_ADD_SEARCH = "Partner_Add_Search";
    public static final String SHARE_TO_MIGME_SUCCESS = "Share To Migme Success";
    public static final String PARTNER_ADD_SELECT = "Partner_Add_Select";
    public static final String SHARE_TO_FACEBOOK_SUCCESS = "Share To Facebook Success";
    public static final String REQUEST_SHOW = "Request_Show";
    public static final String VIEW_DATES = "View Dates";
    public static final String PARTNER_ADD_START = "Partner_Add_Start";
    public static final String SOCIAL_SHARE_BUTTON_PRESSED = "Social Share Button Pressed";
    public static final String SHARE_ALBUM = "Share Album";
    /**
     * The four PROFILE_UPDATE_ constants further down start with this exact text plus a suffix,
     * for example "Profile_Update" + "_Mood", so a startsWith("Profile_Update") test matches all
     * five.
     */
    public static final String PROFILE_UPDATE = "Profile_Update";
    public static final String WANTS_DATING_CANCEL = "Wants Dating Cancel";
    /**
     * A single lower-case word, as is "merge" on the next line; both share the REQUEST_ACCEPT_
     * prefix with REQUEST_ACCEPT, whose own value is "Request_Accept".
     */
    public static final String REQUEST_ACCEPT_ARCHIVE = "archive";
    public static final String REQUEST_ACCEPT_MERGE = "merge";
    public static final String SHARE_DATE = "Share Date";
    public static final String WANTS_DATING_YES = "Wants Dating Yes";
    public static final String DELETE_PHOTO = "Delete Photo";
    public static final String REQUEST_DECLINE = "Request_Decline";
    public static final String PROFILE_UPDATE_PROFILE_PICTURE = "Profile_Update_Profile_Picture";
    public static final String RECOMMENDED_APP_VIEW = "Recommended_App_View";
    public static final String PARTNER_ADD_REQUEST_RESENT = "Partner_Add_Request_Resent";
    public static final String RECOMMENDED_APP_REDIRECT = "Recommended_App_Redirect";
    public static final String PROFILE_UPDATE_COVER_PHOTO = "Profile_Update_Cover_Photo";
    public static final String INITIATION_COMPLETE = "Initiation_Complete";
    public static final String PARTNER_ADD_INVITE_SENT = "Partner_Add_Invite_Sent";
    public static final String EDIT_PHOTO = "Edit Photo";
    public static final String REQUEST_ACCEPT = "Request_Accept";
    public static final String PARTNER_ADD_REQUEST_SENT = "Partner_Add_Request_Sent";
    public static final String PROFILE_UPDATE_STATUS_MESSAGE = "Profile_Update_Status_Message";
    public static final String PROFILE_UPDATE_MOOD = "Profile_Update_Mood";
    public static final String PROFILE_VIEW_OWN = "Profile_View_Own";
    public static final String PROFILE_VIEW_OWN_PARAM_SETTINGS = "settings";
    public static final String PROFILE_VIEW_OWN_PARAM_DASHBOARD = "dashboard";
    public static final String PROFILE_VIEW_PARTNER = "Profile_View_Partner";
    public static final String PARTNER_ADD_INVITE_COMPOSE = "Partner_Add_Invite_Compose";
    public static final String REGISTER_USER = "Register User";
    public static final String ACCEPT_INVITATION = "Accept Invitation";
    /**
     * The three "Pressed" labels append words to their base text with spaces, so "Register User"
     * becomes "Register User Back Pressed".
     */
    public static final String ACCEPT_INVITATION_BACK_PRESSED = "Accept Invitation Back Pressed";
    public static final String REGISTER_USER_BACK_PRESSED = "Register User Back Pressed";
    public static final String PHOTO_UPLOAD_DONE = "Photo_Upload_Done";
    public static final String SHARE_LIST = "Share List";
    public static final String ACCEPT_INVITATION_IGNORE_PRESSED = "Accept Invitation Ignore Pressed";
    public static final String SAVE_PHOTO = "Save Photo";
}
