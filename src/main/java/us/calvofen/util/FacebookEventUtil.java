/*
 * Holds two event name constants, one for invitation sent and one for invitation accepted.
 */
package us.calvofen.util;

public class FacebookEventUtil {

	public static final String INVITATION_SENT="fb_mobile_calvofen_invitation_sent";
	public static final String INVITATION_ACCEPTED="fb_mobile_calvofen_invitation_accepted";
	
}
