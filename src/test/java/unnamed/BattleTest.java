/*
 * Drives two-player tables with Peer as the other client, and each test takes a fresh table
 * number. enter seats the peer in seat 1 and the program in seat 2, then opens the battle screen.
 * start moves the round from the players panel (state 0) through waiting (-2) into play (1).
 * Results are read back from BattleScreen's per-seat arrays, where index 0 is seat 1 and index 1
 * is seat 2. The last tests play the single-player round from the menu with no peer, and leave
 * returns to the menu between tests.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import main.Main;

/** Two players at a table through the server stand-in: the online battle, leaving, watching. */
public class BattleTest
{
	/**
	 * Static and bumped per test so no two tests in one run share a table: 20, 21, 22 and so on.
	 */
	private static int nextTable = 20;
	private Main app;
	private Peer peer;
	private int table;

	@Before
	public void seatAPeer() throws Exception
	{
		app = Midlet.atMenu();
		peer = new Peer();
		table = nextTable++;
	}

	@After
	public void leave() throws Exception
	{
		peer.close();
		app.showMainMenu();
	}

	private static String[] me()
	{
		return (String[])GameManager.playerInfo.get(GameManager.user);
	}

	/** The peer waits in seat 1; the program sits in seat p from the lobby and presses UP. */
	private BattleScreen enter() throws Exception
	{
		// The peer takes seat 1 before the lobby opens, and selectPage then picks seat 2 of the
		// same table.
		peer.send("0028?r=1&t=" + table + "&p=1");
		peer.send("0029");
		peer.expect("1010");
		app.openOnlineList();
		app.lobby.selectPage(table, 2);
		app.lobby.showConfirm();
		app.lobby.sit();
		assertTrue(Midlet.waitFor(() -> GameManager.gameMode == 2));
		// The sit request names seat 2, the seat picked in the lobby.
		assertEquals("1013?p=2", peer.expect("1013"));
		Midlet.press(app.lobby, Canvas.UP);
		assertTrue(Midlet.waitFor(() -> ViewRegistry.engine != null && Midlet.current() == ViewRegistry.engine));
		BattleScreen battle = (BattleScreen)ViewRegistry.engine;
		assertTrue(Midlet.waitFor(() -> battle.state == 0));
		return battle;
	}

	private void start(BattleScreen battle) throws Exception
	{
		// KEY_POUND opens the in-game menu. The round enters play (1) only after the peer's 0036
		// arrives, and until then it waits at -2.
		battle.keyPressed(Canvas.KEY_POUND);
		Midlet.pick("开始");
		assertTrue(Midlet.waitFor(() -> battle.state == -2));
		peer.send("0036");
		peer.expect("1011");
		assertTrue(Midlet.waitFor(() -> battle.state == 1));
	}

	@Test
	public void bothPlayersShowThenStartWaitsForTheOtherAndClearsCross() throws Exception
	{
		BattleScreen battle = enter();
		// Seat 1 holds the peer and seat 2 holds this program, so myIndex is 1 and index 0 of the
		// per-seat arrays is the peer.
		assertEquals(peer.user, GameManager.table.getSeat(table, 1)[0]);
		assertEquals(GameManager.user, GameManager.table.getSeat(table, 2)[0]);
		assertEquals(1, battle.myIndex);
		battle.keyPressed(Canvas.KEY_POUND);
		Midlet.pick("聊天");
		Midlet.command(app.page, "发言");
		Main.inputBox.setString("gg");
		Midlet.command(Main.inputBox, "发送");
		assertTrue(peer.expect("1007").endsWith("&m=gg"));
		start(battle);

		// A request of 5 goes out as 2002 with n=5. The peer's answer of n=13 and l=4 lands in the
		// opponent's slot 0, adds one incoming penalty and one elimination, and sets the arrow row
		// to 4.
		battle.handle(DelayedCall.TYPE_REQUEST, "5", null);
		assertTrue(peer.expect("2002").startsWith("2002?n=5&l="));
		peer.send("2002?n=13&l=4");
		assertTrue(Midlet.waitFor(() -> battle.clearCounts[0] == 13));
		assertEquals(1, battle.incomingPenalty);
		assertEquals(4, battle.arrowRow);
		assertEquals(1, battle.eliminations[0]);
	}

	@Test
	public void aLossIsBookedForBothAndTheNextRoundPlays() throws Exception
	{
		BattleScreen battle = enter();
		// The score is me()[2]. A lost round costs 10, and leaving mid-round (tested below) costs
		// 20.
		int score = Integer.parseInt(me()[2]);
		start(battle);
		MenuTest.loseRound(battle);
		// 2006 names the losing seat, here seat 2, so the win goes to index 0.
		assertEquals("2006?p=2", peer.expect("2006"));
		assertTrue(Midlet.waitFor(() -> battle.scoreDelta[1] == -10));
		assertEquals(1, battle.wins[0]);
		assertTrue(Midlet.waitFor(() -> Integer.parseInt(me()[2]) == score - 10));
		assertEquals("100", ((String[])GameManager.playerInfo.get(peer.user))[5]);

		start(battle);
		// The seat-1 peer's 0033 ends the round as a win for seat 2.
		peer.send("0033");
		assertTrue(Midlet.waitFor(() -> battle.state == 3));
		assertTrue(battle.roundWon[1]);
		assertEquals(1, battle.wins[1]);
		assertTrue(Midlet.waitFor(() -> battle.scoreDelta[1] == 10));
	}

	@Test
	public void leavingAfterARoundFreesTheSeat() throws Exception
	{
		BattleScreen battle = enter();
		start(battle);
		peer.send("0033");
		assertTrue(Midlet.waitFor(() -> battle.state == 3));
		battle.keyPressed(Canvas.KEY_POUND);
		Midlet.pick("退出");
		// Once the round has ended, leaving sends 1006 with the table and seat and asks no
		// confirmation. The seat is freed and gameMode returns to 0.
		assertEquals("1006?t=" + table + "&p=2", peer.expect("1006"));
		assertTrue(Midlet.waitFor(() -> Midlet.current() == app.lobby));
		assertTrue(Midlet.waitFor(() -> GameManager.table.getSeat(table, 2) == null));
		assertEquals(0, GameManager.gameMode);
	}

	@Test
	public void leavingDuringARoundIsADoubleLoss() throws Exception
	{
		BattleScreen battle = enter();
		int score = Integer.parseInt(me()[2]);
		start(battle);
		battle.keyPressed(Canvas.KEY_POUND);
		Midlet.pick("退出");
		// Leaving mid-round first asks for confirmation in a Form, which is answered with 是.
		assertTrue(Midlet.waitFor(() -> Midlet.current() instanceof Form));
		Midlet.command(Midlet.current(), "是");
		assertEquals("2006?p=2", peer.expect("2006"));
		assertTrue(Midlet.waitFor(() -> Integer.parseInt(me()[2]) == score - 20));
	}

	@Test
	public void watcherSeesThePanelsAndWhoWonAndLeavesAtOnce() throws Exception
	{
		Peer other = new Peer();
		peer.send("0028?r=1&t=" + table + "&p=1");
		other.send("0028?r=1&t=" + table + "&p=2");
		peer.send("0029");
		other.send("0029");
		peer.send("0036");
		other.send("0036");
		peer.expect("1011");
		app.openOnlineList();
		app.lobby.selectPage(table, 1);
		app.lobby.showConfirm();
		// 旁观 watches instead of sitting and gives gameMode 6. The watcher's menu starts with 退出,
		// and 玩家情况 lists the other player's name ([1]).
		Midlet.command(app.lobby, "旁观");
		assertTrue(Midlet.waitFor(() -> GameManager.gameMode == 6 && ViewRegistry.engine != null));
		BattleScreen battle = (BattleScreen)ViewRegistry.engine;
		assertTrue(Midlet.waitFor(() -> battle.state == 0));
		battle.keyPressed(Canvas.KEY_POUND);
		assertTrue(Midlet.waitFor(() -> Midlet.current() instanceof List));
		assertEquals("退出", ((List)Midlet.current()).getString(0));
		Midlet.pick("玩家情况");
		assertTrue(EmoticonCanvas.text.indexOf(((String[])GameManager.playerInfo.get(other.user))[1]) >= 0);

		peer.send("0033");
		// For the watcher too, the 0033 from seat 1 books the round to seat 2.
		assertTrue(Midlet.waitFor(() -> battle.state == 3));
		assertFalse(battle.roundWon[0]);
		assertEquals(1, battle.wins[1]);
		app.showBattle();
		battle.keyPressed(Canvas.KEY_POUND);
		Midlet.pick("退出");
		assertTrue(Midlet.waitFor(() -> Midlet.current() == app.lobby));
		other.close();
	}

	@Test
	public void startIsTakenOnlyOutsidePlayAndNotWhileARestartIsPending() throws Exception
	{
		BattleScreen battle = offlineRound();
		startOffline(battle);
		// setState("0") during play leaves state at 1.
		battle.setState("0");
		assertEquals(1, battle.state);

		battle.opponentLeft();
		assertTrue(Midlet.waitFor(() -> battle.state == 0));
		// After opponentLeft, start is ignored (state is still 0 after 300 ms) until playerSat(2)
		// fills the seat again.
		battle.commandAction(battle.startCmd, battle);
		Thread.sleep(300);
		assertEquals(0, battle.state);
		battle.playerSat(2);
		startOffline(battle);
		GameManager.leaveTable(false);
	}

	@Test
	public void aRoundLeftInPlayIsNotTakenUpByTheNextTablesLoop() throws Exception
	{
		BattleScreen battle = offlineRound();
		startOffline(battle);
		GameManager.leaveTable(false);
		Midlet.atMenu();
		int[] wins = {battle.wins[0], battle.wins[1]};
		// entering a table starts the loop before enterGame resets the round left at state 1
		battle.startThread();
		Thread.sleep(1000);
		assertEquals(1, battle.state);
		assertEquals(wins[1], battle.wins[1]);
		battle.finish();
	}

	/** The single-player round from the menu, at its players panel. */
	private BattleScreen offlineRound() throws Exception
	{
		CoverCanvas.menuIndex = 2;
		Midlet.press(app.cover, Canvas.FIRE);
		BattleScreen battle = (BattleScreen)ViewRegistry.engine;
		assertTrue(Midlet.waitFor(() -> battle.state == 0));
		return battle;
	}

	private static void startOffline(BattleScreen battle) throws Exception
	{
		battle.commandAction(battle.startCmd, battle);
		assertTrue(Midlet.waitFor(() -> battle.state == 1));
	}

	@Test
	public void theEndOfARoundIsBookedBySeat() throws Exception
	{
		BattleScreen battle = offlineRound();
		int[] wins = {battle.wins[0], battle.wins[1]};
		// handleItem reads p as the losing seat: p=2 credits index 0, and p=1 credits index 1.
		battle.handleItem(2006, "2006?p=2");
		assertEquals(3, battle.state);
		assertTrue(battle.roundWon[0] && !battle.roundWon[1]);
		assertEquals(wins[0] + 1, battle.wins[0]);
		battle.handleItem(2006, "2006?p=1");
		assertTrue(battle.roundWon[1] && !battle.roundWon[0]);
		assertEquals(wins[1] + 1, battle.wins[1]);
		GameManager.leaveTable(false);
	}
}
