/*
 * Declares a single boolean query, isBackable, for activities to implement.
 */
package us.calvofen.interfaces;

public interface IBackableActivity {
	public boolean isBackable();
}
