/*
 * Maps each API operation to a path template, with a few absolute addresses, and builds request
 * strings from it. Callers pick a constant and call one of its builder methods. The builder fills
 * placeholders such as :id, :itemId or :sticker_set_id with String.replace, then appends query
 * parameters. auth_token usually opens the query after '?', and the other parameters follow after
 * '&'. Optional parameters are dropped when they are null or zero, so one method gives shorter
 * strings for absent values. Arguments are concatenated exactly as given, and each call returns a
 * new string without changing the constant.
 */
package us.calvofen.util;

import java.util.ArrayList;

import us.calvofen.model.LBPhoto;

/**
 * Enum for the different URL paths
 * containing all the relatives path to make
 * request to the CalvoFen API
 */
public enum LBUrl {
    SIGN_IN("/v2/auth/login"),
    MY_USER("/my/user"),
    OUR_GROUP("/our/group"),

    /*user account*/
    CREATE_USER_ACCOUNT("/v2/my/user"),
    /**
     * Shares its path with CREATE_USER_ACCOUNT and GET_USER_ACCOUNT, so only the enum value tells
     * these requests apart. Code that distinguishes them must compare the constant, not getURL().
     */
    UPDATE_USER_ACCOUNT("/v2/my/user"),

	GET_USER_ACCOUNT("/v2/my/user"),
	GET_PARTNER_PROFILE("/v2/my/user/partner"),
    CONNECT("/my/user/connect"),

    PUSHER_AUTHORIZE("/pusher/authorize"),

    AUTOCONNECT("/my/user/autoconnect"),

    RESET_PASSWORD("/v2/auth/forgot_password"),

    UPDATE_DEVICE_TOKEN("/v2/my/devices"),
    /**
     * The :id placeholder must be filled by setId or one of the setIdAnd builders, because
     * getURL() returns the placeholder text as written.
     */
    SIGN_OUT_AND_DEREGISTER_DEVICE_TOKEN("/v2/my/devices/:id"),

    GET_SERVER_DATETIME("/v2/time"),

    OAUTH_FACEBOOK_LOGIN("/v2/oauth/facebook/login"),
    OAUTH_MIGME_LOGIN("/v2/oauth/migme/login"),

    /*invitation*/
    GET_INVITATION_FOR_ME("/v2/my/invitations/received"),
    GET_INVITATION_BY_ME("/v2/my/invitations/sent"),
    ACCEPT_INVITATION("/v2/my/invitations/accept/:id"),
    DECLINE_INVITATION("/v2/my/invitations/decline/:id"),

    UPDATE_GROUP("/v2/my/group/update_anniversary"),
    UPDATE_COVER_PIC("/v2/my/group/update_cover"),
    /**
     * Same path as UPDATE_COVER_PIC; the two differ only as enum values.
     */
    DELETE_COVER_PIC("/v2/my/group/update_cover"),
    UPDATE_STATUS_PIC("/v2/my/status_photo"),
    DELETE_STATUS_PIC("/v2/my/status_photo"),

    /*comment*/
    GET_COMMENT("/v2/our/comments"),
    ADD_COMMENT("/v2/my/comments"),
    DELETE_COMMENT("/v2/my/comments/:id"),

    DISCONNECT_FROM_PARTNER("/v2/my/group/deactivate"),
    RECONNECT_WITH_PARTNER("/v2/my/group/reactivate"),

    RESET_MY_USER("/v2/my/user/reset"),

    DEACTIVATE_ACCOUNT("/my/user/delete"),
    REACTIVATE_ACCOUNT("/my/user/undo_delete"),

    /**
     * Same path as DEACTIVATE_ACCOUNT, so an equality check on getURL() cannot tell them apart.
     */
    DELETE_ACCOUNT("/my/user/delete"),

    /*photo */
    GET_PHOTO("/v2/our/photos"),
    GET_PHOTO_IN_ALBUM("/v2/our/albums/:id/photos"),
    GET_A_PHOTO("/v2/our/photos/:id"),
    ADD_PHOTO("/v2/my/photos"),
    DELETE_PHOTO("/v2/my/photos/:id"),
    UPDATE_PHOTO("/v2/my/photos/:id"),
    DELETE_MULTIPLE_PHOTO("/v2/my/photos"),


    /*album*/
    GET_ALBUMS("/v2/our/albums"),
    GET_A_ALBUM("/v2/our/albums/:id"),
    ADD_ALBUM("/v2/my/albums"),
    DELETE_ALBUM("/v2/my/albums/:id"),
    UPDATE_ALBUM("/v2/my/albums/:id"),

    /**
     * Two placeholders: :id holds the album and :itemId the photo. setIdAndItemIdAndAuthToken
     * fills both in one call.
     */
    ADD_PHOTO_TO_ALBUM("/v2/my/albums/:id/photos/:itemId"),
    REMOVE_PHOTO_FROM_ALBUM("/v2/my/albums/:id/photos/:itemId"),

    /**
     * Only :id is in the path here. The photo ids go into the query string through
     * setAlbumIdAndPhotoIdsAndAuthToken.
     */
    ADD_MULTIPLE_PHOTO_TO_ALBUM("/v2/my/albums/:id/photos"),
    REMOVE_MULTIPLE_PHOTO_FROM_ALBUM("/v2/my/albums/:id/photos"),


    /*memo*/
    GET_MEMO("/v2/our/memos"),
    ADD_MEMO("/v2/my/memos"),
    UPDATE_MEMO("/v2/my/memos/:id"),
    DELETE_MEMO("/v2/my/memos/:id"),

    /*date/calendar*/
    GET_DATE("/v2/our/events"),
    ADD_DATE("/v2/my/events"),
    UPDATE_DATE("/v2/my/events/:id"),
    DELETE_DATE("/v2/my/events/:id"),

    /*list*/
    GET_LISTS("/v2/our/lists"),
    GET_LIST("/v2/our/lists/:id"),
    ADD_LIST("/v2/my/lists"),
    UPDATE_LIST("/v2/my/lists/:id"),
    DELETE_LIST("/v2/my/lists/:id"),


    GET_LIST_ITEMS("/v2/our/lists/:id/list_items"),
    GET_LIST_ITEM("/v2/our/list_items/:id"),
    ADD_LIST_ITEM("/v2/my/lists/:id/list_items"),
    UPDATE_LIST_ITEM("/v2/my/lists/:id/list_items/:itemId"),
    DELETE_LIST_ITEM("/v2/my/lists/:id/list_items/:itemId"),

    //coupon
    GET_COUPON("/our/coupons/"),
    ADD_COUPON("/my/coupons/"),
    UPDATE_COUPON("/my/coupons/:id"),
    DELETE_COUPON("/my/coupons/:id"),

    GET_SUGGESTIONS("/suggestions"),
    GET_CATEGORIES("/categories"),

    GET_STICKER_SETS("/v2/sticker_sets"),
    /**
     * Only setStickerSetId fills :sticker_set_id. setId searches for ':id', which this placeholder
     * does not contain, so it would leave the path unchanged.
     */
    GET_STICKER("/v2/sticker_sets/:sticker_set_id/stickers"),

    GET_ACTIVITIES("/our/activities"),
    UPDATE_ACTIVITIES_COUNT("/my/activities/:id"),

    MARK_ACTIVITIES_AS_READ("/v2/my/activities/:id"),
    MARK_ALL_ACTIVITIES_AS_READ("/v2/my/activities"),

    GET_MOMENT("/our/moments"),
    GET_MOMENTS_GROUPED("/v2/our/moments/grouped"),
    ADD_MOMENT("/v2/my/moments"),
    UPDATE_MOMENT("/v2/my/moments/:id"),
    DELETE_MOMENT("/v2/my/moments/:id"),

	UPDATE_MY_STATUS("/v2/my/user/status"),

    GET_PARTNERDATA("/v2/our/feed/partner"),

    AUTH_SESSION_CREDENTIALS("/v2/auth/session_credentials"),

    //Location and weather APIs
    YAHOO_QUERY_LOCATION("http://query.yahooapis.com/v1/public/yql"),
    OPEN_WEATHER_API("http://api.openweathermap.org/data/2.5/weather"),

    POST_INVITATION("/v2/my/invitations"),

    GET_SEARCH_PARTNER("/v2/users/search"),

    GET_USER_DASHBOARD("/v2/my/user/dashboard"),

    PUT_GROUP_INITIALIZE("/v2/my/group/initialize"),
    PUT_GROUP_DISCONNECT("/v2/my/group/disconnect"),
    PUT_GROUP_DELETE("/v2/my/group/delete/:id"),
    PUT_GROUP_RECONNECT("/v2/my/group/reconnect/:id"),
    
	POST_USER_PUBLIC_IMAGE("/v2/my/user/public_image"),
	DELETE_USER_PUBLIC_IMAGE("/v2/my/user/public_image"),
	GET_USER_INVITE_BY_PUBLIC_KEY("/v2/users"),

	POST_USER_PUBLIC_COVER("/v2/my/user/public_cover"),
	DELETE_USER_PUBLIC_COVER("/v2/my/user/public_cover"),

	POST_MULTI_PHOTOS("/v2/my/photos/multiple"),

    /*Countdown*/
    CREATE_COUNTDOWNS("/v2/my/countdowns"),
    UPDATE_COUNTDOWNS("/v2/my/countdowns/:id"),
    DELETE_COUNTDOWNS("/v2/my/countdowns/:id"),
	GET_COUNTDOWNS("/v2/our/countdowns"),
	GET_A_COUNTDOWN("/v2/our/countdowns/:id"),


    /*feed group*/
    GET_FEED_GROUP("/v2/our/feed/group"),

    /*recommended apps*/
    GET_RECOMMENDED_APP("/v2/recommended_apps")

    ;

    /**
     * Path template as declared. It is final, and the builders only read it through getURL().
     */
    private final String url;

    LBUrl(String url){
        this.url = url;
    }

    public String getURL() {
        return this.url;
    }


    /**
     * Set the proper id on the url
     * and returns it into a string
     */
    public String setId(String id) {
        // Replaces every ':id' occurrence. ':itemId' has no ':id' substring, so it survives for a
        // later replace. A null id makes String.replace throw NullPointerException.
        return getURL().replace(":id", id);
    }

    public String setParam(int id, String authToken) {
        // Appends the id straight after the path with no separator, then the token. For example,
        // GET_COUPON with 5 and token t yields /our/coupons/5?auth_token=t.
        return getURL() + String.valueOf(id) + "?auth_token=" + authToken;
    }

    public String setAuthToken(String authToken) {
        return getURL() + "?auth_token=" + authToken;
    }

	/**
	 * Each part is added only when non-null. time_zone always uses '&', so it relies on the token
	 * to open the query. For example, token t and zone UTC give path?auth_token=t&time_zone=UTC.
	 */
	public String setAuthTokenAndTimeZone(String authToken, String timeZone) {
		String url = getURL();
		StringBuilder stringBuilder = new StringBuilder(url);
		if(authToken != null) {
			stringBuilder.append("?auth_token=" + authToken);
		}
		if(timeZone != null) {
			stringBuilder.append("&time_zone=" + timeZone);
		}
		return stringBuilder.toString();
	}

    public String setAuthTokenAndTimeZoneAndGroupId(String authToken, String timeZone, int groupId) {
        String url = getURL();
        StringBuilder stringBuilder = new StringBuilder(url);
        if(authToken != null) {
            stringBuilder.append("?auth_token=" + authToken);
        }
        if(timeZone != null) {
            stringBuilder.append("&time_zone=" + timeZone);
        }
        // A group id of zero means no group parameter. Any non-zero value, negatives included, is
        // appended.
        if(groupId != 0) {
            stringBuilder.append("&group_id=" + groupId);
        }
        return stringBuilder.toString();
    }

    public String setAuthTokenAndIndexAndTimeZoneAndGroupId(String authToken, int index, String timeZone, int groupId) {
        String url = getURL();
        StringBuilder stringBuilder = new StringBuilder(url);
        if(authToken != null) {
            stringBuilder.append("?auth_token=" + authToken);
        }
        // index is appended even when it is 0. The id-based builders further down drop a zero
        // index instead.
        stringBuilder.append("&index=" + index);
        if(timeZone != null) {
            stringBuilder.append("&time_zone=" + timeZone);
        }
        if(groupId != 0) {
            stringBuilder.append("&group_id=" + groupId);
        }
        return stringBuilder.toString();
    }

    public String setStickerSetId(String authToken, int stickerSetId) {
        String url = getURL();
        // Only :sticker_set_id is replaced. For example, GET_STICKER with 3 and token t yields
        // /v2/sticker_sets/3/stickers?auth_token=t.
        url = url.replace(":sticker_set_id", String.valueOf(stickerSetId));
        if(authToken != null) {
            url = url + "?auth_token=" + authToken;
        }
        return url;
    }

    public String setMode(String mode){
        String url = getURL();
        // mode is the only parameter, so it opens the query with '?'.
        return url + "?mode=" + mode;
    }

    public String setIndex(String authToken, int index) {
        return getURL() + "?auth_token=" + authToken +"&index=" + index;
    }

    public String setIndexAndGroupId(String authToken, int index, int groupId) {
        // All three parameters are always appended, with no null or zero checks. A zero group_id
        // is sent as 0 here, unlike in setAuthTokenAndGroupId.
        return getURL() + "?auth_token=" + authToken +"&index=" + index + "&group_id=" + groupId;
    }

    public String setCommentable(String commentableType, String commentableId, String commentableIndex, String authToken) {
        String url = getURL();
        StringBuilder stringBuilder = new StringBuilder(url);
        if(authToken != null) {
            stringBuilder.append("?auth_token=" + authToken);
        }
        // Only the four listed types add commentable_type. Any other value adds nothing, and a
        // null type throws NullPointerException from equals. For example, "photo", "12", a null
        // index and token t give ?auth_token=t&commentable_type=photo&commentable_id=12.
        if(commentableType.equals("photo")) {
            stringBuilder.append("&commentable_type=photo");
        } else if(commentableType.equals("memo")) {
            stringBuilder.append("&commentable_type=memo");
        } else if(commentableType.equals("event")) {
            stringBuilder.append("&commentable_type=event");
        } else if(commentableType.equals("coupon")) {
            stringBuilder.append("&commentable_type=coupon");
        }
        // commentable_id is always added, even when the type matched none of the branches.
        stringBuilder.append("&commentable_id=" + commentableId);
        if(commentableIndex != null) {
            stringBuilder.append("&index=" + commentableIndex);
        }
        return stringBuilder.toString();
    }

    public String setCommentableAndGroupId(String commentableType, String commentableId, String commentableIndex, String authToken, int groupId) {
        String url = getURL();
        StringBuilder stringBuilder = new StringBuilder(url);
        if(authToken != null) {
            stringBuilder.append("?auth_token=" + authToken);
        }
        // Same type mapping as setCommentable. The only difference is the group_id appended last
        // when it is non-zero.
        if(commentableType.equals("photo")) {
            stringBuilder.append("&commentable_type=photo");
        } else if(commentableType.equals("memo")) {
            stringBuilder.append("&commentable_type=memo");
        } else if(commentableType.equals("event")) {
            stringBuilder.append("&commentable_type=event");
        } else if(commentableType.equals("coupon")) {
            stringBuilder.append("&commentable_type=coupon");
        }
        stringBuilder.append("&commentable_id=" + commentableId);
        if(commentableIndex != null) {
            stringBuilder.append("&index=" + commentableIndex);
        }
        if(groupId != 0) {
            stringBuilder.append("&group_id=" + groupId);
        }
        return stringBuilder.toString();
    }

    public String setIdAndAuthToken(String id, String authToken) {
        // Fills :id before the query is built, so the id always ends up in the path and never in
        // the query string.
        String url = getURL().replace(":id", id);
        StringBuilder stringBuilder= new StringBuilder(url);
        if(authToken != null) {
            stringBuilder.append("?auth_token=" + authToken);
        }
        return stringBuilder.toString();
    }

    public String setIdAndAuthTokenAndGroupId(String id, String authToken, int groupId) {
        String url = getURL().replace(":id", id);
        StringBuilder stringBuilder= new StringBuilder(url);
        if(authToken != null) {
            stringBuilder.append("?auth_token=" + authToken);
        }
        if(groupId != 0) {
            stringBuilder.append("&group_id=" + groupId);
        }
        return stringBuilder.toString();
    }

    public String setIdAndAuthTokenAndArchive(String id, String authToken, Boolean archive) {
        String url = getURL().replace(":id", id);
        StringBuilder stringBuilder= new StringBuilder(url);
        if(authToken != null) {
            stringBuilder.append("?auth_token=" + authToken);
        }

        // archive is unboxed here, so null throws NullPointerException. false omits the parameter,
        // and true adds &archive=true.
        if(archive == true) {
            stringBuilder.append("&archive=" + archive);
        }
        return stringBuilder.toString();
    }

    public String setAuthTokenAndForPartner(String authToken, Boolean forPartner) {
        String url = getURL();
        StringBuilder stringBuilder= new StringBuilder(url);
        if(authToken != null) {
            stringBuilder.append("?auth_token=" + authToken);
        }
        // for_partner is always appended, and Boolean concatenation writes true, false or null.
        stringBuilder.append("&for_partner=" + forPartner);
        return stringBuilder.toString();
    }

    public String setIdAndAuthTokenAndIndex(String id, String authToken, int index) {
        String url = getURL().replace(":id", id);
        StringBuilder stringBuilder= new StringBuilder(url);

        if(authToken!=null){
            stringBuilder.append("?auth_token=" + authToken);
        }

        // A zero index is left out, so index 0 and no index produce the same string.
        if(index!=0){
            stringBuilder.append("&index=" + index);
        }
        return stringBuilder.toString();
    }

    public String setIdAndAuthTokenAndIndexAndGroupId(String id, String authToken, int index, int groupId) {
        String url = getURL().replace(":id", id);
        StringBuilder stringBuilder= new StringBuilder(url);

        if(authToken!=null){
            stringBuilder.append("?auth_token=" + authToken);
        }

        if(index!=0){
            stringBuilder.append("&index=" + index);
        }

        // group_id is the last parameter. It is omitted for zero, like index above.
        if(groupId!=0){
            stringBuilder.append("&group_id=" + groupId);
        }
        return stringBuilder.toString();
    }

    public String setIdAndItemIdAndAuthToken(String id, String itemId, String authToken) {
        // Replacing :id first is harmless because ':itemId' lacks the ':id' substring. For
        // example, ADD_PHOTO_TO_ALBUM with 4 and 9 gives /v2/my/albums/4/photos/9 before the token
        // is added.
        String url = getURL().replace(":id", id).replace(":itemId", itemId);
        StringBuilder stringBuilder= new StringBuilder(url);
        if(authToken != null) {
            stringBuilder.append("?auth_token=" + authToken);
        }
        return stringBuilder.toString();
    }

    public String setCategoryId(String id) {
        // category_id is the only parameter, so it opens the query with '?'.
        return getURL() + "?category_id=" + id;
    }


	public String setEmailAndAuthToken(String authToken, String email) {
		String url = getURL();
		StringBuilder stringBuilder= new StringBuilder(url);
		if(authToken != null) {
			stringBuilder.append("?auth_token=" + authToken);
		}
		if(email != null) {
			stringBuilder.append("&email=" + email);
		}
		return stringBuilder.toString();
	}

	public String setPublicKeyAndAuthToken(String authToken, String public_key) {
		String url = getURL();
		StringBuilder stringBuilder= new StringBuilder(url);
		if(public_key != null) {
			// The public key becomes an extra path segment before the query. For example,
			// GET_USER_INVITE_BY_PUBLIC_KEY with key k and token t gives /v2/users/k?auth_token=t.
			stringBuilder.append("/" + public_key);
		}
		if(authToken != null) {
			stringBuilder.append("?auth_token=" + authToken);
		}

		return stringBuilder.toString();
	}

    public String setAuthTokenAndGroupId(String authToken, int groupId) {
        String url = getURL();
        StringBuilder stringBuilder= new StringBuilder(url);

        if(authToken!=null){
            stringBuilder.append("?auth_token=" + authToken);
        }

        if(groupId!=0){
            stringBuilder.append("&group_id=" + groupId);
        }
        return stringBuilder.toString();
    }

    public String setPhotoIdsAndAuthToken(ArrayList<LBPhoto> photoArrays,String authToken) {
        String url = getURL();
        StringBuilder stringBuilder = new StringBuilder(url);

        if(authToken!=null){
            stringBuilder.append("?auth_token=" + authToken);
        }

        // Each photo adds its own ids[] entry in list order, so photos with ids 3 and 7 give
        // &ids[]=3&ids[]=7. A null or empty list adds none.
        if(photoArrays!= null) {
            String str = "&ids[]=";
            for (LBPhoto lbPhoto : photoArrays) {
                stringBuilder.append(str + Integer.toString(lbPhoto.getId()));
            }
        }
        return  stringBuilder.toString();
    }


    public String setAlbumIdAndPhotoIdsAndAuthToken(String albumId,ArrayList<LBPhoto> photoArrays,String authToken) {
        String url = getURL();

        // A null album id leaves the :id placeholder in the path as written.
        if(albumId!=null){
            url = url.replace(":id",albumId);
        }

        StringBuilder stringBuilder = new StringBuilder(url);

        if(authToken!=null){
            stringBuilder.append("?auth_token=" + authToken);
        }

        if(photoArrays!= null) {
            String str = "&ids[]=";
            for (LBPhoto lbPhoto : photoArrays) {
                stringBuilder.append(str + Integer.toString(lbPhoto.getId()));
            }
        }
        return  stringBuilder.toString();
    }


    public String setAuthTokenAndGroupIdAndMessageAndCountDowns(String authToken, Boolean archive, int groupId, Boolean withMessages, Boolean withoutCountdowns) {
        String url = getURL();
        StringBuilder stringBuilder= new StringBuilder(url);
        if(authToken != null) {
            stringBuilder.append("?auth_token=" + authToken);
        }

        // group_id is added only when archive is true and the id is non-zero. All three Boolean
        // arguments are unboxed, so a null one throws NullPointerException.
        if(archive && groupId != 0) {
            stringBuilder.append("&group_id=" + groupId);
        }
		if(withMessages) {
			// The flags are appended only when true, so the value written after with_messages or
			// without_countdowns is always true.
			stringBuilder.append("&with_messages=" + withMessages);
		}
		if(withoutCountdowns) {
			stringBuilder.append("&without_countdowns=" + withoutCountdowns);
		}
        return stringBuilder.toString();
    }
}
