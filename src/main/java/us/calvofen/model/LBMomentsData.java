/*
 * Wraps one JSON response holding a list of moments together with a next_moment_id string. Keys it
 * does not know are ignored.
 */
package us.calvofen.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LBMomentsData {
	@JsonProperty("moments")
	private List<LBMoments> moments;
	/**
	 * Kept as a string exactly as received.
	 */
	@JsonProperty("next_moment_id")
	private String nextMomentId;
	
	public List<LBMoments> getMoments() {
		return moments;
	}
	public void setMoments(List<LBMoments> moments) {
		this.moments = moments;
	}
	public String getNextMomentId() {
		return nextMomentId;
	}
	public void setNextMomentId(String nextMomentId) {
		this.nextMomentId = nextMomentId;
	}
	
	
}
