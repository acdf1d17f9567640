package us.calvofen.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Error body of a failed access token sign-in. It is only handed on to the listener; no key is
 * read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LBAccessTokenError {

	public LBAccessTokenError() {
	}
}
