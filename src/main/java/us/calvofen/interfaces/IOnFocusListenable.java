/*
 * Lets an implementing type receive window focus changes through one boolean callback.
 */
package us.calvofen.interfaces;

public interface IOnFocusListenable {
	public void onWindowFocusChanged(boolean hasFocus);
}
