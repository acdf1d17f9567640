/*
 * Mutable holder of a flag, an integer position and a string group id, all set by the constructor
 * and changed through plain setters with no null or range checks.
 */
package us.calvofen.model;

public class ArchiveTag {

    /**
     * Boxed Boolean, so it may be null as well as true or false.
     */
    private Boolean mFlag;
    private int mPosition;
    private String mGroupId;

    public ArchiveTag(final Boolean flag, final int position, final String GroupId){
        this.mFlag = flag;
        this.mPosition = position;
        this.mGroupId = GroupId;

    }

    public Boolean getFlag() {
        return mFlag;
    }

    public void setFlag(Boolean mFlag) {
        this.mFlag = mFlag;
    }

    public String getGroupId() {
        return mGroupId;
    }

    public void setGroupId(String mGroupId) {
        this.mGroupId = mGroupId;
    }

    public int getPosition() {
        return mPosition;
    }

    public void setPosition(int mPosition) {
        this.mPosition = mPosition;
    }
}
