/*
 * Maps each constant to the string key it stands for, which is read through getKey. The first
 * group names dashboard setting entries. The rest name user and partner values such as mode, mood,
 * birthdate and public keys.
 */
package us.calvofen.util;

public enum DashboardPreferenceName {
	DASHBOARD_PREF_ACCOUNT("dashboard_pref_account"),
	DASHBOARD_PREF_PROFILE("dashboard_pref_profile"),
	DASHBOARD_PREF_NOTIFICATIONS("dashboard_pref_notifications"),
	DASHBOARD_PREF_REQUESTS("dashboard_pref_requests"),
	DASHBOARD_PREF_INVITE("dashboard_pref_invite"),
	DASHBOARD_PREF_MOMENT_REMINDER("dashboard_pref_moment_reminder"),
	DASHBOARD_PREF_ENABLE_LAST_SEEN("dashboard_pref_enable_last_seen"),
	DASHBOARD_PREF_SAVE_TO_CAMERA_ROLL("dashboard_pref_save_to_camera_roll"),
	DASHBOARD_PREF_FILP_PROFILE_PHOTO("dashboard_pref_flip_profile_photo"),
	DASHBOARD_PREF_PASSCODE("dashboard_pref_passcode"),
	DASHBOARD_PREF_CONNECT_TO_US("dashboard_pref_connect_to_us"),
	DASHBOARD_PREF_TERMS_OF_SERVICE("dashboard_pref_terms_of_service"),
	DASHBOARD_PREF_ARCHIVE("dashboard_pref_archive"),
	DASHBOARD_PREF_SIGNOUT("dashboard_pref_signout"),

	MODE("mode"),
	HAS_INITIATED_GROUP("has_initiated_group"),
	INVITATION_COUNT("invitation_count"),
	USER_PUBLIC_IMAGE_URL("user_public_image_url"),
	USER_PUBLIC_COVER_URL("user_public_cover_url"),
	USER_MOOD("user_mood"),
  USER_STATUS("user_status"),
	USER_BIRTHDATE("user_birthdate"),
	USER_PUBLIC_KEY("user_public_key"),
	PARTNER_PUBLIC_KEY("partner_public_key");
	
	
	
	/**
	 * Every constant has a distinct key. Changing a key makes anything stored or looked up under
	 * the old string unreachable.
	 */
	private final String key;
	
	DashboardPreferenceName(String key){
		this.key = key;
	}
	
	public String getKey(){
		return key;
	}
}
