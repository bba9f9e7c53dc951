/*
 * Holds the lobby's two-seat tables as rows in the inherited data table and draws them. Rows
 * arrive through setRows as server text, which also writes each seated player's state and row key
 * into that player's entry in data. draw and drawSelected paint a row from its cells, take avatar
 * frames from GameManager.playerInfo and place seats with seatBounds and seatOffsets. drawSelected
 * also reads the shared DataTable.seatCursor, seat and selectedKey, which nextSeat and
 * previousSeat move, and locate finds a free table or a waiting player for quick seating.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import main.Main;

/**
 * Rows are keyed by row number as a string. In each row array, [0] is the key, [1] is "1" when
 * selectable, [2] and [3] are the ids in columns 1 and 2 ("" when empty), and [4] and [5] are
 * their states.
 */
public class TableList extends DataTable
{
	/**
	 * It is static, so each constructor call replaces it for every instance.
	 */
	public static Main app;
	/**
	 * Per column {x, y, w, h} around a row, computed once at class initialisation from
	 * DataTable.width and height. With width 60, column 1 starts at -18 and column 2 at 68, and
	 * both are 10 wide.
	 */
	public static final int[][] seatBounds = {
		{-2*DataTable.width/6 + 2, DataTable.height*5/12, DataTable.width/6,DataTable.height/6 },
		{DataTable.width*7/6 - 2, DataTable.height*5/12, DataTable.width/6,DataTable.height/6 }
	};

	/**
	 * Per column {x, y, w, h} relative to the row origin. drawSelected uses it for the cursor box
	 * and the avatars, while draw reads only y and h from it.
	 */
	public static final int[][] seatOffsets = {
		{-10, 11, 10, 4},
		{47, 11, 10, 4}
	};

	public TableList(Hashtable hashtable, Main main)
	{
		data = hashtable;
		app = main;
	}

	/**
	 * Returns 2 however many rows data holds.
	 */
	public int size()
	{
		return 2;
	}

	public void nextSeat()
	{
		// seatCursor cycles through 1 and 2 and is used as seatOffsets[seatCursor - 1], so it must
		// stay in that range. previousSeat() steps the other way.
		++DataTable.seatCursor;
		if (DataTable.seatCursor > 2)
		{
			DataTable.seatCursor = 1;
		}
	}

	public void previousSeat()
	{
		--DataTable.seatCursor;
		if (DataTable.seatCursor < 1)
		{
			DataTable.seatCursor = 2;
		}
	}

	/**
	 * Row i is read under its decimal string, so isSelectable(3) looks up "3", and a missing row
	 * is never selectable.
	 */
	public boolean isSelectable(int i)
	{
		String[] cells = (String[])get(i + "");
		if (cells != null && cells[1].equals("1"))
		{
			return true;
		}
		return false;
	}

	/**
	 * Seat ids come back in column order. A row with only column 2 taken gives a one-element
	 * vector, and a missing row gives an empty one.
	 */
	public Vector getPlayers(int row)
	{
		Vector vector = new Vector();
		for (int i = 1; i <= 2; ++i)
		{
			String[] strings = getSeat(row, i);
			if (strings == null || strings[0] == null || strings[0].equals(""))
				continue;
			vector.addElement(strings[0]);
		}
		return vector;
	}

	/**
	 * Example: row {"6","1","a","","0",""} gives {"a","0"} for column 1 and null for column 2.
	 */
	public String[] getSeat(int row, int col)
	{
		String[] strings = (String[])get(row + "");
		if (strings == null)
		{
			return null;
		}
		// Column 1 yields [2] and [4], and column 2 yields [3] and [5]. The result is null when
		// the row is missing or the column is empty.
		String[] strings2 = new String[]{strings[col + 2 - 1], strings[col + 2 + 1]};
		if (!strings2[0].equals(""))
		{
			return strings2;
		}
		return null;
	}

	/**
	 * Background sprite 150 is drawn even when the key has no row, so empty tables still show.
	 */
	public void draw(Graphics graphics, String key, int x, int y, int anchor)
	{
		SpriteCache.drawSprite(graphics, 150, -1, x, y, anchor);
		String[] strings = (String[])get(key);
		if (strings != null)
		{
			if(strings[1].equals("1"))
			{
				SpriteCache.drawSprite(graphics, 11, 6, x + DataTable.width / 2 - 9, y - 10, anchor);
			}
			graphics.setColor(0xffffff);
			String[] info;
			if (!strings[2].equals(""))
			{
				int avatar = 0;
				// A player missing from playerInfo is drawn with avatar 0, which means frames 2
				// and 1.
				info = (String[])GameManager.playerInfo.get(strings[2]);
				if (info != null)
				{
					// Entry 11 picks the frame. Column 1 uses 2 + 2n and column 2 uses 1 + 2n, so
					// a value of 1 gives frames 4 and 3.
					avatar = Integer.parseInt(info[11]);
				}
				// Avatars sit outside the row, at the seatBounds x minus one seat width. Column 2
				// also subtracts seatBounds[0][2], which equals seatBounds[1][2] because both are
				// width/6.
				SpriteCache.drawSprite(graphics, 1, 2 + avatar * 2, x + seatBounds[0][0] - seatBounds[0][2], y + seatOffsets[0][1] + seatOffsets[0][3], Graphics.LEFT | Graphics.BOTTOM);
				// State "3" adds sprite 192 frame 2 just below that seat.
				if (strings[4].equals("3"))
				{
					SpriteCache.drawSprite(graphics, 192, 2, x + seatBounds[0][0] - seatBounds[0][2] - 1, y + seatBounds[0][1] + seatBounds[0][3], Graphics.LEFT | Graphics.TOP);
				}
			}
			if (!strings[3].equals(""))
			{
				int avatar = 0;
				info = (String[])GameManager.playerInfo.get(strings[3]);
				if (info != null)
				{
					avatar = Integer.parseInt(info[11]);
				}
				SpriteCache.drawSprite(graphics, 1, 1 + avatar * 2, x + seatBounds[1][0] - seatBounds[0][2], y + seatOffsets[1][1] + seatOffsets[1][3], Graphics.LEFT | Graphics.BOTTOM);
				if (strings[5].equals("3"))
				{
					SpriteCache.drawSprite(graphics, 192, 2, x + seatBounds[1][0] + 1, y + seatBounds[1][1] + seatBounds[1][3], Graphics.LEFT | Graphics.TOP);
				}
			}
		}
	}

	public void drawSelected(Graphics graphics, String key, int x, int y, int anchor)
	{
		SpriteCache.drawSprite(graphics, 151, -1, x, y, anchor);
		graphics.setStrokeStyle(Graphics.DOTTED);
		graphics.setColor(0xffff53);
		// The box is the cursor column's seatOffsets moved 8 left and 1 up and grown by 2 each
		// way. With seatCursor 2 it is at x+39, y+10 and measures 12 by 6.
		graphics.fillRect(x + seatOffsets[DataTable.seatCursor - 1][0] - 8, y + seatOffsets[DataTable.seatCursor - 1][1] - 1, seatOffsets[DataTable.seatCursor - 1][2] + 2, seatOffsets[DataTable.seatCursor - 1][3] + 2);
		graphics.setStrokeStyle(Graphics.SOLID);
		String[] strings = (String[])get(key);
		if (strings != null)
		{
			if (strings[1].equals("1"))
			{
				SpriteCache.drawSprite(graphics, 11, 6, x + 9, y - 17, anchor);
			}
			graphics.setColor(0xffffff);
			String[] strings2;
			if (!strings[2].equals(""))
			{
				int avatar = 0;
				strings2 = (String[])GameManager.playerInfo.get(strings[2]);
				if (strings2 != null)
				{
					avatar = Integer.parseInt(strings2[11]);
				}
				SpriteCache.drawSprite(graphics, 1, 2 + avatar * 2, x + seatOffsets[0][0] - 10, y + seatOffsets[0][1] + seatOffsets[0][3], Graphics.LEFT | Graphics.BOTTOM);
				if (strings[4].equals("3"))
				{
					SpriteCache.drawSprite(graphics, 192, 2, x + seatOffsets[0][0] - seatOffsets[0][2] - 7, y + seatOffsets[0][1], Graphics.LEFT | Graphics.TOP);
				}
				// When this filled seat is also the chosen one, sprite 192 frame 1 marks it above
				// the row.
				if (isSelected(key, 1))
				{
					SpriteCache.drawSprite(graphics, 192, 1, x + seatOffsets[0][0] - seatOffsets[0][2] - 7, y, Graphics.LEFT | Graphics.BOTTOM);
				}
			}
			else if (isSelected(key, 1))
			{
				// A chosen seat that is empty shows sprite 1 frame 11 where the avatar would be.
				SpriteCache.drawSprite(graphics, 1, 11, x + seatOffsets[0][0] - 10, y + seatOffsets[0][1] + seatOffsets[0][3], Graphics.LEFT | Graphics.BOTTOM);
			}
			if (!strings[3].equals(""))
			{
				int avatar = 0;
				strings2 = (String[])GameManager.playerInfo.get(strings[3]);
				if (strings2 != null)
				{
					avatar = Integer.parseInt(strings2[11]);
				}
				SpriteCache.drawSprite(graphics, 1, 1 + avatar * 2, x + seatOffsets[1][0] - 10, y + seatOffsets[1][1] + seatOffsets[1][3], Graphics.LEFT | Graphics.BOTTOM);
				if (strings[5].equals("3"))
				{
					SpriteCache.drawSprite(graphics, 192, 2, x + seatOffsets[1][0] + seatOffsets[1][2] - 7, y + seatOffsets[1][1], Graphics.LEFT | Graphics.TOP);
				}
				if (isSelected(key, 2))
				{
					SpriteCache.drawSprite(graphics, 192, 1, x + seatOffsets[1][0] + seatOffsets[1][2] - 7, y, Graphics.LEFT | Graphics.BOTTOM);
				}
			}
			else if(isSelected(key, 2))
			{
				SpriteCache.drawSprite(graphics, 1, 11, x + seatOffsets[1][0] - 10, y + seatOffsets[1][1] + seatOffsets[1][3], Graphics.LEFT | Graphics.BOTTOM);
			}
		}
		else if (DataTable.selectedKey.equals(key) && DataTable.seat == 1)
		{
			SpriteCache.drawSprite(graphics, 1, 11, x + seatOffsets[0][0] - 10, y + seatOffsets[0][1] + seatOffsets[0][3], Graphics.LEFT | Graphics.BOTTOM);
		}
		else if (DataTable.selectedKey.equals(key) && DataTable.seat == 2)
		{
			SpriteCache.drawSprite(graphics, 1, 11, x + seatOffsets[1][0] - 10, y + seatOffsets[1][1] + seatOffsets[1][3], Graphics.LEFT | Graphics.BOTTOM);
		}
	}

	/**
	 * Scans start+1 to start+count, wrapping past count back to 1: with count 10 and start 7 it
	 * visits 8, 9, 10, 1 ... 7. Mode 0 returns the first missing row with column 1. Mode 1 returns
	 * the first row with exactly one column filled, plus the free column. {0, 0} means none was
	 * found, and any other mode always returns it.
	 */
	public int[] locate(int mode, int count, int start)
	{
		int[] result = new int[]{0, 0};
		// Each of count rows is visited exactly once, and start 0 scans 1 to count in order.
		for (int i = start + 1; i <= count + start; ++i)
		{
			int index = i;
			if (index > count)
			{
				index -= count;
			}
			String[] strings = (String[])get(index + "");
			// Missing rows count as free tables in mode 0 and are skipped in mode 1.
			if (strings == null)
			{
				if (mode != 0)
					continue;
				result[0] = index;
				result[1] = 1;
				return result;
			}
			if (mode != 1)
				continue;
			if (!strings[2].equals("") && strings[3].equals(""))
			{
				result[0] = index;
				result[1] = 2;
				return result;
			}
			// Rows with both columns or neither filled are skipped. A row that gets past this has
			// only column 2 filled, so column 1 is the free one.
			if (!strings[2].equals("") || strings[3].equals(""))
				continue;
			result[0] = index;
			result[1] = 1;
			return result;
		}
		return result;
	}

	/**
	 * Input is parsed with RecordStoreUtil.parseQuotedRecords(string, 6). Records apply in order,
	 * so a later record for the same key wins.
	 */
	public void setRows(String string)
	{
		String[] strings;
		// Every entry first gets [7] reset to "1". The records below set [7] and [12] only for the
		// ids they name, so other ids keep "1".
		Enumeration enumeration = data.elements();
		while (enumeration.hasMoreElements())
		{
			strings = (String[])enumeration.nextElement();
			strings[7] = "1";
		}
		Vector vector = RecordStoreUtil.parseQuotedRecords(string, 6);
		int i = 0;
		while (i < vector.size())
		{
			strings = (String[])vector.elementAt(i);
			// A record with an empty [1] removes the row without putting it back.
			remove(strings[0]);
			if (!strings[1].equals(""))
			{
				put(strings[0], strings);
			}
			// A seat's state is copied only when both the id and its state are non-empty, and only
			// into an entry that data already holds under that id.
			if (!strings[2].equals("") && !strings[4].equals(""))
			{
				String[] obj = (String[])data.get(strings[2]);
				if (obj != null)
				{
					obj[7] = strings[4];
					obj[12] = strings[0];
				}
			}
			if (!strings[3].equals("") && !strings[5].equals(""))
			{
				String[] obj2 = (String[])data.get(strings[3]);
				if (obj2 != null)
				{
					obj2[7] = strings[5];
					obj2[12] = strings[0];
				}
			}
			++i;
		}
	}

	/**
	 * Empties one seat in place. A missing row or an empty col leaves everything unchanged.
	 */
	public void clearSeat(String row, String col)
	{
		String[] strings = (String[])get(row);
		if (strings != null)
		{
			if(!col.equals(""))
			{
				// Column "1" clears [2] and [4], and "2" clears [3] and [5]. col must be numeric
				// or parseInt throws.
				strings[Integer.parseInt(col) + 1] = "";
				strings[Integer.parseInt(col) + 2 + 1] = "";
			}
		}
	}
}
