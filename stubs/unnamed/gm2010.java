/*
 * Stand-in for the phone SDK class unnamed.gm2010, which can't be had. GameCanvas.hideNotify asks
 * zz() whether to leave the music alone; this stand-in always answers false, so the music stops
 * when the game is hidden.
 */
package unnamed;

public class gm2010 {
	public static boolean zz() {
		return false;
	}
}
