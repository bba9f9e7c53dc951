/*
 * Defines an abstract Hashtable-based table view whose subclasses supply seat navigation, lookups,
 * drawing and row loading. Static fields hold layout numbers and one selection shared by every
 * view.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class DataTable extends Hashtable {

	public static String pageTitle = "";
	public static int seatCursor = 1;
	public static int width = 30;
	/**
	 * selectedKey and seat form the single current selection. clearSelection resets them to "" and
	 * -1, which isSelected matches only for key "" with index -1.
	 */
	public static String selectedKey = "";
	public static int seat = -1;
	public Hashtable data;
	public static int height = 21;
	public static int top = 28;
	public static int spacingX = 10;
	public static int spacingY = 10;

	public abstract void nextSeat();
	public abstract void previousSeat();

	public static final void select(String key, int idx) {
		selectedKey = key;
		seat = idx;
	}

	public static final void clearSelection() {
		selectedKey = "";
		seat = -1;
	}

	public static final boolean isSelected(String key, int idx) {
		return selectedKey.equals(key) && (seat == idx);
	}

	/**
	 * Reuses view when one is given; otherwise it asks ViewRegistry for a view built from data,
	 * which needs a registry entry to be selected.
	 */
	public static final DataTable open(String rows, Hashtable data, DataTable view) {
		DataTable s = (view == null) ? ViewRegistry.createView(data) : view;

		s.data = data;
		// data is assigned before setRows, so an implementation can already use it while applying
		// the rows.
		s.setRows(rows);
		return s;
	}

	public abstract int size();
	public abstract boolean isSelectable(int index);
	public abstract Vector getPlayers(int index);
	public abstract String[] getSeat(int index, int scroll);
	public abstract void draw(Graphics g, String s, int x, int y, int anchor);
	public abstract void drawSelected(Graphics g, String s, int x, int y, int anchor);
	public abstract int[] locate(int index, int topRow, int rows);
	public abstract void setRows(String key);
	public abstract void clearSeat(String key, String value);
}
