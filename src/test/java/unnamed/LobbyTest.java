/*
 * Runs the lobby with Peer as another client. Each test starts at the menu with a fresh peer and
 * an empty input box, then closes the peer and returns to the menu. Tests seat the peer first with
 * its 0028 message and wait until GameManager.table shows it. They then drive the program's keys
 * and commands and read back LobbyCanvas, DataTable and GameManager state.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import main.Main;

/** Logging in, the lobby, quick start and chat, against the server stand-in. */
public class LobbyTest
{
	private Main app;
	private Peer peer;

	@Before
	public void lobby() throws Exception
	{
		app = Midlet.atMenu();
		peer = new Peer();
		Main.inputBox.setString("");
	}

	@After
	public void leave() throws Exception
	{
		peer.close();
		app.showMainMenu();
	}

	private String notice() throws Exception
	{
		// notice is private in Main, so it is read by reflection. A non-empty value shows that the
		// sit attempt was refused.
		java.lang.reflect.Field f = Main.class.getDeclaredField("notice");
		f.setAccessible(true);
		return (String)f.get(app);
	}

	@Test
	public void theSavedUserLogsInAgainAsTheSameUser() throws Exception
	{
		String[] saved = RecordStoreUtil.loadUserInfo();
		assertEquals(GameManager.user, saved[0]);
		// A Peer built with the saved name and password logs in as that user, and a wrong password
		// does not.
		assertEquals(saved[0], new Peer(saved[0], saved[1]).user);
		assertFalse(saved[0].equals(new Peer(saved[0], "wrong").user));
	}

	@Test
	public void lobbyMovesOpensATableShowsThePlayerAndSits() throws Exception
	{
		peer.send("0028?r=1&t=6&p=1");
		assertTrue(Midlet.waitFor(() -> GameManager.table.getSeat(6, 1) != null));
		CoverCanvas.menuIndex = 1;
		Midlet.press(app.cover, Canvas.FIRE);
		LobbyCanvas.selectedTable = 1;
		LobbyCanvas.pageRow = 1;
		Midlet.press(app.lobby, Canvas.RIGHT);
		Midlet.press(app.lobby, Canvas.DOWN);
		assertEquals(6, LobbyCanvas.selectedTable);
		for (int i = 0; i < 5; i++)
		{
			Midlet.press(app.lobby, Canvas.DOWN);
		}
		assertEquals(26, LobbyCanvas.selectedTable);
		assertEquals(3, LobbyCanvas.pageRow);
		LobbyCanvas.selectedTable = 50;
		Midlet.press(app.lobby, Canvas.RIGHT);
		assertEquals(50, LobbyCanvas.selectedTable);
		LobbyCanvas.selectedTable = 6;
		Midlet.press(app.lobby, Canvas.FIRE);
		assertTrue(LobbyCanvas.confirmMode);
		// The second FIRE shows the seated peer's record, with name [1] as the title, [11] as the
		// header icon and score [2] in the text.
		Midlet.press(app.lobby, Canvas.FIRE);
		String[] record = (String[])GameManager.playerInfo.get(peer.user);
		assertEquals(record[1], EmoticonCanvas.title);
		assertEquals(Integer.parseInt(record[11]), EmoticonCanvas.headerIcon);
		assertTrue(EmoticonCanvas.text.indexOf("积分:" + record[2]) >= 0);
		Midlet.command(app.page, "返回");

		// Seat 1 belongs to the peer, so sitting there sets a notice and leaves gameMode 0. RIGHT
		// moves to seat 2, where sitting succeeds.
		Midlet.command(app.lobby, "坐下");
		assertTrue(Midlet.waitFor(() -> notice().length() > 0));
		assertEquals(0, GameManager.gameMode);
		Midlet.press(app.lobby, Canvas.RIGHT);
		assertEquals(2, DataTable.seat);
		Midlet.command(app.lobby, "坐下");
		assertTrue(Midlet.waitFor(() -> GameManager.gameMode == 2));
		assertEquals("6", GameManager.currentId);
		assertEquals("2", GameManager.mySeat);
		assertTrue(Midlet.waitFor(() -> GameManager.table.getSeat(6, 2) != null));
		assertEquals(GameManager.user, GameManager.table.getSeat(6, 2)[0]);

		// The first 返回 only leaves confirm mode. The second returns to the menu and frees seat 2.
		Midlet.command(app.lobby, "返回");
		assertFalse(LobbyCanvas.confirmMode);
		Midlet.command(app.lobby, "返回");
		assertTrue(Midlet.waitFor(() -> CoverCanvas.inMenu));
		assertTrue(Midlet.waitFor(() -> GameManager.table.getSeat(6, 2) == null));
	}

	@Test
	public void starAsksForTheWayThenFindsAnEmptyTableOrAPlayerWaiting() throws Exception
	{
		peer.send("0028?r=1&t=8&p=2");
		assertTrue(Midlet.waitFor(() -> GameManager.table.getSeat(8, 2) != null));
		app.openOnlineList();
		LobbyCanvas.selectedTable = 1;
		// The first star asks how to search. Answering "1" looks for a waiting player and finds
		// table 8 with seat 1 free, as TableList.locate mode 1 gives for a row with only column 2
		// filled.
		app.lobby.keyPressed(Canvas.KEY_STAR);
		assertTrue(Midlet.waitFor(() -> Midlet.current() == Main.inputBox));
		Main.inputBox.setString("1");
		Midlet.command(Main.inputBox, "确定");
		app.lobby.keyPressed(Canvas.KEY_STAR);
		assertEquals(8, LobbyCanvas.selectedTable);
		assertEquals(1, DataTable.seat);
		// found above the page shown: the page moves up to the row that holds it
		LobbyCanvas.selectedTable = 40;
		LobbyCanvas.pageRow = 6;
		app.lobby.keyPressed(Canvas.KEY_STAR);
		assertEquals(8, LobbyCanvas.selectedTable);
		assertEquals(2, LobbyCanvas.pageRow);
		// "0" looks for an empty table, scanning on from the current table 8 and wrapping at 50,
		// so the result matches locate(0, 50, 8).
		Main.inputBox.setString("0");
		app.lobby.keyPressed(Canvas.KEY_STAR);
		assertEquals(GameManager.table.locate(0, 50, 8)[0], LobbyCanvas.selectedTable);
		assertTrue(LobbyCanvas.selectedTable > 8);
	}

	@Test
	public void quickStartSitsWhereAPlayerWaits() throws Exception
	{
		peer.send("0028?r=1&t=3&p=1");
		assertTrue(Midlet.waitFor(() -> GameManager.table.getSeat(3, 1) != null));
		// Menu entry 0 is quick start. With the peer waiting at table 3 seat 1, it sits the
		// program in seat 2 there.
		CoverCanvas.menuIndex = 0;
		Midlet.press(app.cover, Canvas.FIRE);
		assertTrue(Midlet.waitFor(() -> GameManager.gameMode == 2));
		assertEquals("3", GameManager.currentId);
		assertEquals("2", GameManager.mySeat);
		assertTrue(LobbyCanvas.confirmMode);
		assertTrue(Midlet.waitFor(() -> Midlet.current() == app.lobby));
	}

	@Test
	public void chatGoesToTheOthersWithEmoticonsAndRefusesDelimiters() throws Exception
	{
		app.openOnlineList();
		Midlet.command(app.lobby, "聊天");
		assertEquals("聊天", EmoticonCanvas.title);
		Midlet.command(app.page, "发言");
		Main.inputBox.setString("hi");
		Midlet.command(Main.inputBox, "表情");
		assertTrue(EmoticonCanvas.gridMode);
		// In the emoticon grid, RIGHT then FIRE appends "+:[" to the typed text.
		Midlet.press(app.page, Canvas.RIGHT);
		Midlet.press(app.page, Canvas.FIRE);
		assertEquals("hi+:[", Main.inputBox.getString());
		Midlet.command(Main.inputBox, "发送");
		assertEquals("1007?f=" + ((String[])GameManager.playerInfo.get(GameManager.user))[1] + "&m=hi+:[", peer.expect("1007"));

		// Text containing & is refused with an Alert and left unsent in the box.
		Main.inputBox.setString("a&b");
		Midlet.command(Main.inputBox, "发送");
		assertTrue(Midlet.waitFor(() -> Midlet.current() instanceof Alert));
		assertEquals("a&b", Main.inputBox.getString());

		// An incoming 0035 waits in unreadMessages until refreshChat shows it and empties the
		// list.
		peer.send("0035?m=yo+:)");
		assertTrue(Midlet.waitFor(() -> GameManager.unreadMessages.size() == 1));
		app.showChat();
		app.refreshChat();
		assertTrue(EmoticonCanvas.text.indexOf(":yo+:)") > 0);
		assertEquals(0, GameManager.unreadMessages.size());
	}
}
