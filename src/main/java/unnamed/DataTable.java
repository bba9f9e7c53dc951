package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public abstract class DataTable extends Hashtable {

	public static String pageTitle = "";
	public static int rowGap = 1;
	public static int rowHeight = 30;
	public static String currentKey = "";
	public static int currentIndex = -1;
	public Hashtable data;
	public static int headerHeight = 21;
	public static int itemHeight = 28;
	public static int marginX = 10;
	public static int marginY = 10;

	public abstract void reset();
	public abstract void load();

	public static final void setSelection(String key, int idx) {
		currentKey = key;
		currentIndex = idx;
	}

	public static final void clearSelection() {
		currentKey = "";
		currentIndex = -1;
	}

	public static final boolean isSelected(String key, int idx) {
		// Selection is one static pair shared by every table. After clearSelection, index -1
		// matches no row index.
		return currentKey.equals(key) && (currentIndex == idx);
	}

	public static final DataTable open(String key, Hashtable data, DataTable view) {
		DataTable s = null;
		// A view is built only when none is passed. Building one reads ViewRegistry.entries at
		// selectedIndex, so ViewRegistry.select must have set a valid index first.
		s = (view == null) ? ViewRegistry.createView(data) : view;

		s.data = data;
		// data is assigned before setKey, so an implementation can already use it while applying
		// the key.
		s.setKey(key);
		return s;
	}

	public abstract int size();
	public abstract boolean isSelectable(int index);
	public abstract Vector getRow(int index);
	public abstract String[] getCells(int index, int scroll);
	public abstract void drawText(Graphics g, String s, int x, int y, int anchor);
	public abstract void drawTextRight(Graphics g, String s, int x, int y, int anchor);
	public abstract int[] getRange(int index, int topRow, int rows);
	public abstract void setKey(String key);
	public abstract void setCell(String key, String value);
}
