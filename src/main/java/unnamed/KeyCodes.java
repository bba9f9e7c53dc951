package unnamed;

public class KeyCodes {

	public static boolean enabled = false;
	/**
	 * confirmKeys and cancelKeys hold the same codes.
	 */
	public static final int[] confirmKeys = {229, 10, 211, 2};
	public static final int[] cancelKeys = {229, 10, 211, 2};
	public static final int[] menuKeys = {11, 18, 150, 151, 1, 210, 192, 2, 4, 5};
	public static final int[] navKeys = {18, 150, 151, 1, 210, 192, 2, 4, 5};
	public static final int[] payKeys = {11, 819, 210};
	public static final int[][] listKeys = {{900, 902, 903, 909, 929}};
	public static final int[] exitKeys = {11, 210, 900, 902, 903, 909, 929, 819};
	/**
	 * Holds every code from the arrays above, plus 7.
	 */
	public static final int[] allKeys = {1, 2, 4, 5, 7, 10, 11, 18, 229, 150, 151, 210, 900, 902, 903, 909, 929, 192, 211, 819};
}
