/*
 * Data record for a group, filled from and written back to JSON by Jackson through the field
 * annotations and the no-arg constructor. Unknown JSON properties are skipped rather than failing
 * deserialization. @JsonRootName("group") names the wrapping object when the mapper has root
 * wrapping enabled. Every DateTime field goes through the LBDateTimeDeserializer and
 * LBDateTimeSerializer pair, so reading and writing use the same conversion. The remaining fields
 * are plain counts, ids, strings and a list of members, each mapped to a snake_case key.
 */
package us.calvofen.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.util.List;

import org.joda.time.DateTime;

import us.calvofen.util.LBDateTimeDeserializer;
import us.calvofen.util.LBDateTimeSerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonRootName("group")
public class LBGroup {

    /**
     * Each DateTime field carries both custom converters, so a value read from JSON is written
     * back through the matching serializer.
     */
    @JsonProperty("anniversary")
    @JsonDeserialize(using = LBDateTimeDeserializer.class)
    @JsonSerialize(using = LBDateTimeSerializer.class)
    private DateTime anniversary;
    @JsonProperty("created_at")
    @JsonDeserialize(using = LBDateTimeDeserializer.class)
    @JsonSerialize(using = LBDateTimeSerializer.class)
    private DateTime createdAt;
    /**
     * Stored as datesCount but bound to the JSON key events_count.
     */
    @JsonProperty("events_count")
    private int datesCount;
    @JsonProperty("deactivated_at")
    @JsonDeserialize(using = LBDateTimeDeserializer.class)
    @JsonSerialize(using = LBDateTimeSerializer.class)
    private DateTime deactivatedAt;
    /**
     * Holds the numeric id in deactivated_by; Jackson leaves it 0 when the key is absent.
     */
    @JsonProperty("deactivated_by")
    private int deactivatedBy;
    @JsonProperty("id")
    private int id;
    /**
     * Bound to image_url; the Java name differs only in its casing.
     */
    @JsonProperty("image_url")
    private String imageURL;
    @JsonProperty("initialized_at")
    @JsonDeserialize(using = LBDateTimeDeserializer.class)
    @JsonSerialize(using = LBDateTimeSerializer.class)
    private DateTime initializedAt;
    @JsonProperty("memos_count")
    private int memosCount;
    @JsonProperty("photos_count")
    private int photosCount;
    @JsonProperty("secret_key")
    private String secretKey;
    @JsonProperty("updated_at")
    @JsonDeserialize(using = LBDateTimeDeserializer.class)
    @JsonSerialize(using = LBDateTimeSerializer.class)
    private DateTime updatedAt;
    /**
     * Deserialized as a list of LBUser objects, or left null when the key is absent.
     */
    @JsonProperty("users")
    private List<LBUser> users;

    /**
     * Jackson uses this constructor and then fills the annotated fields directly.
     */
    public LBGroup() {
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public int getPhotosCount() {
        return photosCount;
    }

    public void setPhotosCount(int photosCount) {
        this.photosCount = photosCount;
    }

    public int getDatesCount() {
        return datesCount;
    }

    public void setDatesCount(int datesCount) {
        this.datesCount = datesCount;
    }

    public int getMemosCount() {
        return memosCount;
    }

    public void setMemosCount(int memosCount) {
        this.memosCount = memosCount;
    }

    public DateTime getAnniversary() {
        return anniversary;
    }

    /**
     * Takes the value under the parameter name aniversary and stores it in the anniversary field.
     */
    public void setAnniversary(DateTime aniversary) {
        this.anniversary = aniversary;
    }

    public String getImageURL() {
        return imageURL;
    }

    public void setImageURL(String imageURL) {
        this.imageURL = imageURL;
    }

    public DateTime getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(DateTime createdAt) {
        this.createdAt = createdAt;
    }

    public DateTime getUpdatedAt() {
        return updatedAt;
    }

    public void setUpdatedAt(DateTime updatedAt) {
        this.updatedAt = updatedAt;
    }

    public DateTime getDeactivatedAt() {
        return deactivatedAt;
    }

    public void setDeactivatedAt(DateTime deactivatedAt) {
        this.deactivatedAt = deactivatedAt;
    }

    public int getDeactivatedBy() {
        return deactivatedBy;
    }

    public void setDeactivatedBy(int deactivatedBy) {
        this.deactivatedBy = deactivatedBy;
    }

    public DateTime getInitializedAt() {
        return initializedAt;
    }

    public void setInitializedAt(DateTime initializedAt) {
        this.initializedAt = initializedAt;
    }

    public List<LBUser> getUsers() {
        return users;
    }
    public void setUsers(List<LBUser> users) {
        this.users = users;
    }

}
