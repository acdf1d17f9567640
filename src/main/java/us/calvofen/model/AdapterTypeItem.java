/*
 * Common contract for list items that expose an integer id.
 */
package us.calvofen.model;

public interface AdapterTypeItem {
    public int getId();
}
