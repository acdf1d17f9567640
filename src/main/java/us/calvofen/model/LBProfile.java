/*
 * Carries a user's profile details as plain strings for Jackson data binding. Each field is tied
 * to a snake_case JSON key, and the class has no logic beyond getters and setters.
 */
package us.calvofen.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Keys not declared here are skipped instead of failing deserialization. Jackson uses the root
 * name user_profile only when its ObjectMapper wraps or unwraps root values.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonRootName(value = "user_profile")
public class LBProfile {

	/**
	 * The JSON key names are set explicitly, so renaming a Java field does not change the wire
	 * format.
	 */
	@JsonProperty("address")    
	private String address;
	@JsonProperty("bloodtype")
	private String bloodtype;
	@JsonProperty("fav_drink")
	private String favDrink;
	@JsonProperty("fav_food")
	private String favFood;
	@JsonProperty("fav_likes")
	private String favLikes;
	/**
	 * Height, weight and the sizes stay strings, so units and formats pass through unparsed and
	 * nothing checks them as numbers.
	 */
	@JsonProperty("height")
	private String height;
	@JsonProperty("mobile")
	private String mobile;
	@JsonProperty("ring_size")
	private String ringSize;
	@JsonProperty("shirt_size")
	private String shirtSize;
	@JsonProperty("shoe_size")
	private String shoeSize;
	@JsonProperty("weight")
	private String weight;
	
    public String getAddress() {
        return address;
    }
    public void setAddress(String address) {
        this.address = address;
    }
    public String getBloodtype() {
        return bloodtype;
    }
    public void setBloodtype(String bloodtype) {
        this.bloodtype = bloodtype;
    }
    public String getFavDrink() {
        return favDrink;
    }
    public void setFavDrink(String favDrink) {
        this.favDrink = favDrink;
    }
    public String getFavFood() {
        return favFood;
    }
    public void setFavFood(String favFood) {
        this.favFood = favFood;
    }
    public String getFavLikes() {
        return favLikes;
    }
    public void setFavLikes(String favLikes) {
        this.favLikes = favLikes;
    }
    public String getHeight() {
        return height;
    }
    public void setHeight(String height) {
        this.height = height;
    }
    public String getMobile() {
        return mobile;
    }
    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
    public String getRingSize() {
        return ringSize;
    }
    public void setRingSize(String ringSize) {
        this.ringSize = ringSize;
    }
    public String getShirtSize() {
        return shirtSize;
    }
    public void setShirtSize(String shirtSize) {
        this.shirtSize = shirtSize;
    }
    public String getShoeSize() {
        return shoeSize;
    }
    public void setShoeSize(String shoeSize) {
        this.shoeSize = shoeSize;
    }
    public String getWeight() {
        return weight;
    }
    public void setWeight(String weight) {
        this.weight = weight;
    }

}
