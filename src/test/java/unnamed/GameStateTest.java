/*
 * Exercises GameState directly on a 60-cell grid read as 10 rows of 6. In each cell the low four
 * bits are the bubble's colour, bit 4 marks it to be cleared and -1 is an unused cell. emptyBoard
 * rebuilds the tables and blanks the grid before each test. shoot aims one bubble and steps it
 * until it stops, and removeChain, clearCell, countClearable and refill are then checked on
 * hand-built boards.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules a round rests on: where a shot sticks, chains, drops, refills. */
public class GameStateTest
{
	@Before
	public void emptyBoard()
	{
		GameState.initTables();
		GameState.startGame();
		for (int i = 0; i < 60; i++)
		{
			// -1 falls at 11, 23, 35 and so on, column 5 of odd rows, so even rows are six wide
			// and odd rows five.
			GameState.grid[i] = (i % 12 == 11) ? -1 : 0;
		}
	}

	/** Fires the current bubble at aim index and steps it until it is placed. */
	private static void shoot(int bubble, int aim)
	{
		GameState.advance();
		GameState.currentBubble = bubble;
		GameState.shotAngle = aim;
		// step returns 0 once the bubble is placed, and the 500-step limit bounds a shot that
		// never settles.
		for (int i = 0; i < 500 && GameState.step(0) != 0; i++)
		{
		}
	}

	private static int value(int row, int column)
	{
		return GameState.grid[row * 6 + column] & 0xF;
	}

	private static boolean marked(int row, int column)
	{
		return (GameState.grid[row * 6 + column] & (1 << 4)) != 0;
	}

	/** What the board draw does to marked bubbles before the round counts the drop. */
	private static void clearMarked()
	{
		for (int i = 0; i < 60; i++)
		{
			if (GameState.grid[i] > 0 && (GameState.grid[i] & (1 << 4)) != 0)
			{
				GameState.clearCell(i);
			}
		}
	}

	@Test
	public void shotSticksAtTheTopRowAndUnderABubble()
	{
		shoot(1, 21);
		assertEquals(1, value(0, 3));
		shoot(2, 21);
		assertEquals(2, value(1, 3));
		shoot(3, 15);
		assertEquals(3, value(1, 2));
	}

	@Test
	public void shotAtTheTopRowNearTheRightWallStaysInTheRow()
	{
		for (int i = 0; i < 60; i++)
		{
			// Here the -1 cells move to column 5 of even rows, the same layout that refill is
			// expected to produce.
			GameState.grid[i] = (i % 12 == 5) ? -1 : 0;
		}
		shoot(2, 6);
		assertEquals(-1, GameState.grid[5]);
		assertEquals(2, value(0, 4));
		shoot(3, 6);
		assertEquals(-1, GameState.grid[5]);
		assertEquals(3, value(1, 5));
		emptyBoard();
		shoot(2, 12);
		assertEquals(2, value(0, 5));
		assertEquals(0, GameState.grid[6]);
	}

	@Test
	public void aClearedBubbleInAnOffsetRowDropsItsNeighboursLinksToIt()
	{
		GameState.grid[3] = 1;
		GameState.grid[4] = 2;
		shoot(3, 21);
		assertEquals(3, value(1, 3));
		GameState.clearCell(9);
		assertEquals(0, GameState.grid[3] & (1 << 19));
		assertEquals(0, GameState.grid[4] & (1 << 20));
	}

	@Test(timeout = 10000)
	public void anOutlineOfSevensAloneStillRollsABubble()
	{
		GameState.grid[0] = 7;
		GameState.advance();
		assertEquals(1, GameState.nextBubble);
	}

	@Test
	public void chainOfThreeGoesAndOfTwoStays()
	{
		GameState.grid[3] = 1;
		GameState.grid[4] = 2;
		shoot(1, 21);
		// Two touching 1s are below the minimum, so nothing is marked. Three of them make a chain
		// of 3.
		assertEquals(0, GameState.removeChain());
		assertTrue(!marked(0, 3) && !marked(1, 3));

		GameState.grid[4] = 1;
		GameState.grid[9] = 0;
		shoot(1, 21);
		assertEquals(3, GameState.removeChain());
		assertTrue(marked(0, 3) && marked(0, 4) && marked(1, 3));
	}

	@Test
	public void bubblesCutOffFromTheTopRowDropAndHangingOnesStay()
	{
		GameState.grid[1] = 4;
		GameState.grid[3] = 1;
		GameState.grid[4] = 1;
		GameState.grid[6 + 1] = 5;
		GameState.grid[6 + 4] = 3;
		GameState.grid[12 + 4] = 2;
		shoot(1, 21);
		assertEquals(3, GameState.removeChain());
		clearMarked();
		// Once the chain is cleared, the two bubbles at column 4 have no path to the top row and
		// are marked. The 4 and 5 at column 1 still hang from row 0.
		assertEquals(2, GameState.countClearable());
		assertTrue(marked(1, 4) && marked(2, 4));
		assertTrue(!marked(0, 1) && !marked(1, 1));
	}

	@Test
	public void refillPushesRowsDownAndKeepsTheOffsetRowsAlternating()
	{
		GameState.grid[3] = 1;
		GameState.grid[6 + 2] = 2;
		GameState.refill(0);
		assertEquals(1, value(1, 3));
		assertEquals(2, value(2, 2));
		for (int row = 0; row < 10; row++)
		{
			assertEquals("row " + row, row % 2 == 0, GameState.grid[row * 6 + 5] == -1);
		}
		for (int column = 0; column < 5; column++)
		{
			assertTrue(value(0, column) >= 1 && value(0, column) <= 3);
		}
	}
}
