/*
 * Drives the one running MIDlet through the Midlet helpers and then checks the game's static
 * state. Every test starts from the cover menu. It picks an entry by writing CoverCanvas.menuIndex
 * and pressing FIRE, and it follows screens by waiting on shared statics such as
 * BattleScreen.state, where the tests treat 0 as before a round, 1 as playing and 3 as a lost
 * round. The app, its screens and GameManager persist across tests. A test that starts an offline
 * round leaves it through the 退出 menu or GameManager.leaveTable, or it relies on the next setup's
 * atMenu, which waits for the battle loop to stop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.Test;

import main.Main;

/** The jobs that run without the server: the cover menu, help, the single-player round, the art. */
public class MenuTest
{
	/**
	 * The same Main serves every test, because Midlet.app boots the emulator once and then returns
	 * the cached instance.
	 */
	private Main app;

	@Before
	public void menu() throws Exception
	{
		app = Midlet.atMenu();
		// Switching screens is asynchronous, so the setup polls for up to ten seconds until the
		// cover is current and reports its menu.
		assertTrue(Midlet.waitFor(() -> Midlet.current() == app.cover && CoverCanvas.inMenu));
	}

	private void choose(int entry) throws Exception
	{
		// Sets the selection directly instead of stepping to it; as used here, entries 0 and 1
		// lead online, 2 starts the offline round and 3 opens help.
		CoverCanvas.menuIndex = (byte)entry;
		Midlet.press(app.cover, Canvas.FIRE);
	}

	@Test
	public void coverMenuWrapsAndKeepsOnlineEntriesShutUntilThePagesArrive() throws Exception
	{
		CoverCanvas.menuIndex = 0;
		Midlet.press(app.cover, Canvas.UP);
		// There are five entries, 0 to 4: UP from the first wraps to the last, and DOWN from the
		// last wraps back to 0.
		assertEquals(4, CoverCanvas.menuIndex);
		Midlet.press(app.cover, Canvas.DOWN);
		assertEquals(0, CoverCanvas.menuIndex);
		Vector pages = GameManager.pages;
		// With pages null, as before the pages arrive, choosing entries 1 and 0 must leave the
		// cover menu shown. The field is restored before the assertions because Midlet.app's login
		// wait and later tests read the same static.
		GameManager.pages = null;
		choose(1);
		choose(0);
		GameManager.pages = pages;
		assertTrue(CoverCanvas.inMenu);
		assertSame(app.cover, Midlet.current());
	}

	@Test
	public void helpRevealsTheKeysPageByPageAndGoesBack() throws Exception
	{
		choose(3);
		assertEquals("帮助", EmoticonCanvas.title);
		assertTrue(EmoticonCanvas.text.indexOf("大厅") >= 0 && EmoticonCanvas.text.indexOf("聊天") >= 0);
		// FIRE is sent straight from the test thread here, not through the event thread, so the
		// test polls for pageFull rather than reading it at once.
		app.page.keyPressed(app.page.getKeyCode(Canvas.FIRE));
		assertTrue(Midlet.waitFor(() -> EmoticonCanvas.pageFull));
		// Once the page is full, DOWN is expected to move pageStart past the first position, and
		// 返回 to return to the cover menu.
		Midlet.press(app.page, Canvas.DOWN);
		assertTrue(EmoticonCanvas.pageStart > 0);
		Midlet.command(app.page, "返回");
		assertTrue(CoverCanvas.inMenu);
	}

	private BattleScreen startOfflineRound() throws Exception
	{
		// The round screen is reached through ViewRegistry.engine; the test waits for state 0 and
		// for the app to report its images loaded before it uses the '#' menu.
		choose(2);
		BattleScreen battle = (BattleScreen)ViewRegistry.engine;
		assertTrue(Midlet.waitFor(() -> battle.state == 0));
		assertTrue(app.isLoaded());
		// '#' brings up the List menu, whose 开始 entry starts the round and moves it to state 1.
		battle.keyPressed(Canvas.KEY_POUND);
		Midlet.pick("开始");
		assertTrue(Midlet.waitFor(() -> battle.state == 1));
		return battle;
	}

	/** New rows push the pile down to row 9; the next shot ends the round. */
	static void loseRound(BattleScreen battle) throws Exception
	{
		for (int row = 0; row < 9; row++)
		{
			GameState.refill(0);
		}
		// Pressing inside the condition repeats FIRE at every 50 ms poll, up to 200 times, until a
		// shot lands and state reaches 3.
		assertTrue(Midlet.waitFor(() -> {
			Midlet.press(battle, Canvas.FIRE);
			return battle.state == 3;
		}));
	}

	@Test
	public void singlePlayerRoundPlaysLosesAndPlaysAgain() throws Exception
	{
		BattleScreen battle = startOfflineRound();
		// The offline round seats the player at table 0, seat 1, and the test expects
		// GameManager.playerInfo to hold a record for that user.
		assertNotNull(GameManager.playerInfo.get(GameManager.table.getSeat(0, 1)[0]));
		int before = GameState.remaining;
		// FIRE is taken from the board's first paint on
		assertTrue(Midlet.waitFor(() -> { Midlet.press(battle, Canvas.FIRE); return GameState.remaining != before; }));
		loseRound(battle);
		assertFalse(battle.roundWon[0]);
		// The same '#' and 开始 sequence starts the next round from state 3.
		battle.keyPressed(Canvas.KEY_POUND);
		Midlet.pick("开始");
		assertTrue(Midlet.waitFor(() -> battle.state == 1));

		battle.keyPressed(Canvas.KEY_POUND);
		// 玩家情况 opens app.page with that title, and its 返回 goes back to the battle rather than to
		// the menu.
		Midlet.pick("玩家情况");
		assertEquals("玩家情况", EmoticonCanvas.title);
		Midlet.command(app.page, "返回");
		assertTrue(Midlet.waitFor(() -> Midlet.current() == battle));

		battle.keyPressed(Canvas.KEY_POUND);
		Midlet.pick("退出");
		// During play, 退出 first shows a Form. 否 returns to the still-running round in state 1,
		// while 是 leaves to the cover menu and clears GameManager.offline.
		assertTrue(Midlet.waitFor(() -> Midlet.current() instanceof Form));
		Midlet.command(Midlet.current(), "否");
		assertTrue(Midlet.waitFor(() -> Midlet.current() == battle));
		assertEquals(1, battle.state);
		battle.keyPressed(Canvas.KEY_POUND);
		Midlet.pick("退出");
		assertTrue(Midlet.waitFor(() -> Midlet.current() instanceof Form));
		Midlet.command(Midlet.current(), "是");
		assertTrue(CoverCanvas.inMenu);
		assertFalse(GameManager.offline);
		// atMenu waits for the left round's battle loop to end before a new round starts.
		Midlet.atMenu();
		choose(2);
		// The assertion reads the earlier BattleScreen reference, so it expects that instance's
		// win counts to be zero again after a fresh start.
		assertEquals(0, battle.wins[0] + battle.wins[1]);
	}

	@Test
	public void aimRepeatsWhileHeldAndStaysWithinTheGuide() throws Exception
	{
		BattleScreen battle = startOfflineRound();
		// the aim is read where FIRE takes it from: a shot at the guide's edge flies for seconds
		java.lang.reflect.Field aim = BattleScreen.class.getDeclaredField("aimIndex");
		aim.setAccessible(true);
		int left = battle.getKeyCode(Canvas.LEFT);
		// Getting below 19 takes at least two steps down from 21, the value UP sets, so a single
		// press would not do; the key has to repeat while held.
		battle.keyPressed(left);
		Thread.sleep(400);
		battle.keyReleased(left);
		assertTrue(aim.getInt(null) < 19);
		// Fifty presses are more than the 43 positions, so the aim must stop at 0; one more
		// adjustCursor checks that it does not pass the end.
		for (int i = 0; i < 50; i++)
		{
			Midlet.press(battle, Canvas.LEFT);
		}
		battle.adjustCursor(Canvas.LEFT);
		assertEquals(0, aim.getInt(null));
		// Likewise, the right end clamps at 42, and UP then returns to 21, the middle of 0..42.
		for (int i = 0; i < 50; i++)
		{
			Midlet.press(battle, Canvas.RIGHT);
		}
		battle.adjustCursor(Canvas.RIGHT);
		assertEquals(42, aim.getInt(null));
		Midlet.press(battle, Canvas.UP);
		assertEquals(21, aim.getInt(null));
		// Leaves the table so that the battle loop ends before the next test's setup.
		GameManager.leaveTable(false);
	}

	@Test
	public void leavingAfterARoundNeedsNoDialog() throws Exception
	{
		BattleScreen battle = startOfflineRound();
		// After a lost round, in state 3, 退出 goes straight to the menu with no 是/否 Form, unlike
		// during play.
		loseRound(battle);
		battle.keyPressed(Canvas.KEY_POUND);
		Midlet.pick("退出");
		assertTrue(Midlet.waitFor(() -> CoverCanvas.inMenu));
	}

	@Test
	public void eachScreenLoadsItsImagesAndReleasesTheBattles() throws Exception
	{
		startOfflineRound();
		// Sprite numbers are cached under their decimal strings, so every battle sprite must be
		// present once the round has loaded.
		for (int i = 0; i < SpriteLists.battleSprites.length; i++)
		{
			assertNotNull(SpriteCache.imageCache.get("" + SpriteLists.battleSprites[i]));
		}
		// showLobby is expected to unload the battle: isLoaded turns false, the entry "900" is
		// dropped and "150" stays cached.
		app.showLobby();
		assertFalse(app.isLoaded());
		assertEquals(null, SpriteCache.imageCache.get("900"));
		assertNotNull(SpriteCache.imageCache.get("150"));
		GameManager.leaveTable(false);
	}
}
