/*
 * Static id lists of the sprites each screen draws, plus battleLoaded as a shared flag. The arrays
 * are final references only, so any caller can still change their elements.
 */
package unnamed;

public class SpriteLists {

	public static boolean battleLoaded = false;
	/**
	 * pageSprites and emoticonSprites hold the same sprite ids.
	 */
	public static final int[] pageSprites = {229, 10, 211, 2};
	public static final int[] emoticonSprites = {229, 10, 211, 2};
	public static final int[] lobbySprites = {11, 18, 150, 151, 1, 210, 192, 2, 4, 5};
	public static final int[] tableSprites = {18, 150, 151, 1, 210, 192, 2, 4, 5};
	public static final int[] battlePanelSprites = {11, 819, 210};
	/**
	 * This holds a single inner array, and battleSprites repeats its five ids together with
	 * battlePanelSprites' three.
	 */
	public static final int[][] boardSprites = {{900, 902, 903, 909, 929}};
	public static final int[] battleSprites = {11, 210, 900, 902, 903, 909, 929, 819};
	/**
	 * Holds every sprite id from the arrays above, plus 7.
	 */
	public static final int[] allSprites = {1, 2, 4, 5, 7, 10, 11, 18, 229, 150, 151, 210, 900, 902, 903, 909, 929, 192, 211, 819};
}
