/*
 * Checks RecordStoreUtil's static parsers, DataTable's handling of quoted table rows against a
 * player Hashtable, and EmoticonCanvas's code lookup, all without the server.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

/** The parsers the protocol uses, the table rows the lobby keeps, and emoticon codes. */
public class ProtocolTest
{
	@Test(timeout = 10000)
	public void parsersReadQuotedFieldedAndQueryValues()
	{
		// After the header, the quote-separated values are grouped two per record: 1 to 5 yield
		// {1,2} and {3,4}, and the unpaired 5 is not a record.
		Vector quoted = RecordStoreUtil.parseQuotedRecords("1005?'1'2'3'4'5", 2);
		assertEquals(2, quoted.size());
		assertArrayEquals(new String[]{"3", "4"}, (String[])quoted.elementAt(1));
		// Each pair splits at its first '=', so nm=x=y keeps x=y, and an empty value stays "".
		Vector fielded = RecordStoreUtil.parseFieldRecords("id=a&nm=x=y&id=b&nm=&", new String[]{"id", "nm"});
		assertArrayEquals(new String[]{"a", "x=y"}, (String[])fielded.elementAt(0));
		assertArrayEquals(new String[]{"b", ""}, (String[])fielded.elementAt(1));
		// n is not a listed field, and only one record is expected.
		assertEquals(1, RecordStoreUtil.parseFieldRecords("pi=1&pt=a&px=b&n=2", new String[]{"pi", "pt", "px"}).size());
		assertEquals("2", RecordStoreUtil.getQueryParam("2010?s=0&w2=2", "w2"));
		assertNull(RecordStoreUtil.getQueryParam("2010?s=0", "w1"));
		assertEquals("g1", RecordStoreUtil.getQueryParam("1001?nu=5&u=g1", "u"));
		// The code is read from the header; "20", which is too short for one, gives -1.
		assertEquals(2006, RecordStoreUtil.parseHeaderCode("2006?p=1"));
		assertEquals(-1, RecordStoreUtil.parseHeaderCode("20"));
	}

	private static String[] player(String id)
	{
		// A player record of 13 fields; the test reads field 12 as the table DataTable puts the
		// player at and field 7 as the seat state taken from the row.
		return new String[]{id, id, "100", "0", "0", "0", "5", "1", "0", "0", "0", "0", "0"};
	}

	/** The rows' fields chained by quotes, as the server sends them. */
	private static String rows(String... fields)
	{
		return "'" + String.join("'", fields) + "'";
	}

	@Test
	public void tableRowsAreAddedMovedAndRemovedAndSearched()
	{
		Hashtable players = new Hashtable();
		players.put("g1", player("g1"));
		players.put("g2", player("g2"));
		ViewRegistry.select(0);
		// Each row has six fields: the table number, the playing flag, the two seats' users and
		// their two states; here g1 sits at table 3 and g2 at table 49.
		DataTable table = DataTable.open(rows("3", "0", "g1", "", "5", "", "49", "0", "g2", "", "2", ""), players, null);
		assertEquals("3", ((String[])players.get("g1"))[12]);
		// The new rows empty table 3 and put g1 in table 4's first seat with state 2, which is
		// expected to update g1's record as well.
		table.setRows(rows("3", "", "", "", "", "", "4", "0", "g1", "", "2", "", "49", "0", "g2", "", "3", ""));
		assertNull(table.getSeat(3, 1));
		assertArrayEquals(new String[]{"g1", "2"}, table.getSeat(4, 1));
		assertNull(table.getSeat(4, 2));
		assertEquals("4", ((String[])players.get("g1"))[12]);
		assertEquals("3", ((String[])players.get("g2"))[7]);

		table.setRows(rows("50", "1", "g3", "g4", "4", "4"));
		// With tables 4 and 49 partly taken and 50 full, locate with first argument 0 from 48
		// wraps past 50 to table 1, and from 3 skips 4 to reach table 5; with first argument 1
		// from 49, it wraps round to the free second seat of table 4.
		assertArrayEquals(new int[]{1, 1}, table.locate(0, 50, 48));
		assertArrayEquals(new int[]{5, 1}, table.locate(0, 50, 3));
		assertArrayEquals(new int[]{4, 2}, table.locate(1, 50, 49));
		table.clearSeat("4", "1");
		table.setRows(rows("6", "0", "", "g2", "", "2"));
		// With g1 cleared from table 4 and g2 alone in table 6's second seat, first argument 1
		// from 0 finds seat 1 of table 6, and first argument 2 is expected to find nothing, {0,
		// 0}.
		assertArrayEquals(new int[]{6, 1}, table.locate(1, 50, 0));
		assertArrayEquals(new int[]{0, 0}, table.locate(2, 50, 0));
	}

	@Test
	public void emoticonCodesNameFramesOfSprite229()
	{
		// Unknown codes such as "zz" and "02" give -1.
		assertEquals(1, EmoticonCanvas.emoticonIndex(":)"));
		assertEquals(33, EmoticonCanvas.emoticonIndex(":E"));
		assertEquals(19, EmoticonCanvas.emoticonIndex(":<"));
		assertEquals(-1, EmoticonCanvas.emoticonIndex("zz"));
		assertEquals(-1, EmoticonCanvas.emoticonIndex("02"));
	}
}
