/*
 * Draws and drives the lobby of 50 numbered tables: a background thread in run repaints into
 * bufferGraphics, and keyPressed moves the table selection and page or, in confirm mode, the seat
 * cursor. Sit and watch requests go out through Main.send. Most state is static and shared with
 * Main, which flips confirmMode, needsRedraw and the thread flags, and renderFrame locks
 * SpriteCache.lock because both the event thread and the render thread call it. The layout numbers
 * come from updateLayout, which has to run before the grid is drawn or scrolled.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Main;


public class LobbyCanvas extends Canvas implements Runnable
{
	/**
	 * mainApp is static, so the most recently built lobby's app serves every instance.
	 */
	public LobbyCanvas(Main midlet)
	{
		mainApp = midlet;
	}

	protected void keyPressed(int keyCode)
	{
		if(keyCode == Canvas.KEY_POUND)
		{
			mainApp.showMenu();
			repaint();
			return;
		}
		if(keyCode == Canvas.KEY_STAR)
		{
			// Jump to the table found for the entered number
			String searchText = Main.inputBox.getString();
			// With the box empty, '*' opens the search input; after OK the number stays in the
			// box, so the next '*' searches from the selected table.
			if(searchText == null || searchText.equals(""))
			{
				mainApp.showSearch();
				return;
			}
			int[] result = GameManager.table.locate(Integer.parseInt(searchText), 50, selectedTable);
			selectPage(result[0], result[1]);
			repaint();
			return;
		}
		switch(getGameAction(keyCode))
		{
		case Canvas.UP:
			if(confirmMode)
			{
				// Only while seated (gameMode 2): selects this player's seat and sends request 29
				// with whatever Main.params holds from the last sit or watch.
				if(GameManager.gameMode == 2)
				{
					String tableId = String.valueOf(selectedTable);
					DataTable.select(tableId, Integer.parseInt(GameManager.mySeat));
					mainApp.send(29);
				}
			} else
			{
				// If the move would go below 1, it is undone so the selection stays in the top row.
				// The page scrolls up when the selection falls before the first visible number.
				selectedTable -= columns;
				// Example: columns 3 and table 2 give -1, so the move is undone and 2 stays
				// selected.
				if(selectedTable <= 0)
					selectedTable += columns;
				if((pageRow - 1) * columns + 1 > selectedTable)
					pageRow--;
			}
			break;

		case Canvas.DOWN:
			if(!confirmMode)
			{
				selectedTable += columns;
				// Clamping to 50 can move the selection into another column of the last row.
				if(selectedTable > 50)
					selectedTable = 50;
				// Scrolls down one row when the selection passes the last visible number.
				if((pageRow + visibleRows - 1) * columns < selectedTable)
					pageRow++;
			}
			break;

		case Canvas.LEFT:
			if(confirmMode)
			{
				GameManager.table.previousSeat();
				mainApp.updateSeat();
			} else
			if(selectedTable % columns != 1)
				selectedTable--;
			break;

		case Canvas.RIGHT:
			if(confirmMode)
			{
				GameManager.table.nextSeat();
				mainApp.updateSeat();
			} else
			if(selectedTable % columns != 0 && selectedTable < 50)
				selectedTable++;
			break;

		case Canvas.FIRE:
			String[] occupant = null;
			if(confirmMode)
			{
				// Field 0 of the occupant is the player id used for the info page.
				occupant = GameManager.table.getSeat(selectedTable, DataTable.seat);
				if(occupant != null)
				{
					mainApp.selectPlayer(occupant[0]);
					mainApp.showPlayerInfo();
				}
				break;
			}
			// FIRE on the grid opens the confirm view at seat 1. In the confirm view it shows the
			// occupant of the chosen seat instead.
			confirmMode = true;
			DataTable.seat = 1;
			mainApp.updateCommands();
			repaint();
			serviceRepaints();
			break;
		}
		// Every key ends by redrawing into the buffer and pushing it to the screen.
		renderFrame(bufferGraphics);
		repaint();
		serviceRepaints();
	}

	public void hideConfirm()
	{
		confirmMode = false;
		mainApp.updateCommands();
		needsRedraw = true;
		repaint();
	}

	public void showConfirm()
	{
		confirmMode = true;
		mainApp.updateCommands();
		needsRedraw = true;
		repaint();
	}

	public void startThread()
	{
		// The stopped check keeps a second render thread from starting, and a thread from before
		// a stop ends once it is no longer the render thread.
		if(stopped)
		{
			stopped = false;
			renderThread = new Thread(this);
			renderThread.start();
		}
	}

	public void stopThread()
	{
		// Only raises the flag; the running loop ends at its next check.
		stopped = true;
	}

	public void run()
	{
		while(!stopped && renderThread == Thread.currentThread()) 
		{
			// While hidden, needsRedraw is raised so the whole screen is redrawn once the canvas
			// shows again.
			if(!isShown())
			{
				Thread.yield();
				needsRedraw = true;
			} else
			{
				try
				{
					if(needsRedraw)
					{
						// A full redraw forces screenState 2, the only state renderFrame draws in.
						SpriteCache.screenState = 2;
						renderFrame(bufferGraphics);
						repaint();
					} else
					if(SpriteCache.screenState == 2)
					{
						// Only the bottom strip with the clock changes
						renderFrame(bufferGraphics);
						// Only the strip y 126 to 176 is repainted, where the clock and message
						// icon sit. A full repaint happens only when needsRedraw is set.
						repaint(0, 126, 176, 50);
					}
					// Cleared after either branch, so another full redraw needs needsRedraw to be
					// set again.
					needsRedraw = false;
					serviceRepaints();
					// The indicator stays off for 3 passes and on for 4, because blinkTimer is 2
					// while off and 3 while on.
					int blinkTimer = 2;
					if(blinkOn)
						blinkTimer = 3;
					// The colon toggles and the clock re-reads the time every sixth pass. At 50 ms
					// sleeps that is about every 300 ms plus render time.
					if(tickCounter < 5)
						tickCounter++;
					else
					{
						tickCounter = 0;
						colonOn = !colonOn;
						clock.setTime(System.currentTimeMillis());
						Main.calendar.setTime(clock);
					}
					if(blinkCounter < blinkTimer)
						blinkCounter++;
					else
					{
						blinkOn = !blinkOn;
						blinkCounter = 0;
					}
					System.gc();
					// The catch below also swallows an interrupted sleep, and the loop carries on.
					Thread.sleep(50L);
				} catch(Exception e) { }
			}
		}
	}

	public void sit()
	{
		// The seat is selected in the table model and drawn before request 28 goes out with room,
		// table and seat.
		DataTable.select(String.valueOf(selectedTable), DataTable.seat);
		renderFrame(bufferGraphics);
		repaint();
		serviceRepaints();
		Main.params.clear();
		Main.params.put("r", GameManager.room);
		Main.params.put("t", String.valueOf(selectedTable));
		Main.params.put("p", String.valueOf(DataTable.seat));
		mainApp.send(28);
	}

	public void watch()
	{
		// Same steps as sit, but sends request 30, for watching.
		DataTable.select(String.valueOf(selectedTable), DataTable.seat);
		renderFrame(bufferGraphics);
		repaint();
		serviceRepaints();
		Main.params.clear();
		Main.params.put("r", GameManager.room);
		Main.params.put("t", String.valueOf(selectedTable));
		Main.params.put("p", String.valueOf(DataTable.seat));
		mainApp.send(30);
	}

	public void backToMenu()
	{
		mainApp.showMainMenu();
	}

	public void enterSelectedTable()
	{
		String tableId = String.valueOf(selectedTable);
		GameManager.enterTable(tableId, GameManager.user);
	}

	public void paint(Graphics g)
	{
		// paint draws straight onto the screen's Graphics, separately from the render thread's
		// buffer.
		SpriteCache.paintEmpty(g);
		renderFrame(g);
	}

	public void renderFrame(Graphics g)
	{
		// Both the run thread and event callbacks draw here, so drawing is serialized on
		// SpriteCache.lock. Callers may pass the still-null bufferGraphics, hence the null check.
		synchronized(SpriteCache.lock)
		{
			if(g == null)
				return;
			// Nothing is drawn unless screenState is 2.
			if(SpriteCache.screenState == 2)
			{
				g.setColor(30, 104, 123);
				// Tile the background image over the whole screen
				int y = 0;
				int x = 0;
				// Tiles are 46x24. The loop runs while y < 200 and x < 222, which gives 9 rows by
				// 5 columns, so the last row and column overhang the 176x176 screen.
				while(y - 24 < 176)
				{
					for(; x - 46 < 176; x += 46)
						SpriteCache.drawSprite(g, 2, -1, x, y, Graphics.TOP | Graphics.LEFT);
					
					y += 24;
					x = 0;
				}

				if(confirmMode)
					drawConfirm(g);
				else
				{
					drawGrid(g);
				}
				g.setColor(0, 0, 0);

				// Minutes are zero-padded, so 9:05 becomes "9 05", and the blinking colon is drawn
				// over the gap, two digit widths left of the right edge.
				int min = Main.calendar.get(Calendar.MINUTE);
				String clockStr = "";
				if(min >= 10)
				{
					clockStr = clockStr + min;
				} else
				{
					clockStr = clockStr + "0" + min;
				}
				clockStr = Main.calendar.get(Calendar.HOUR_OF_DAY) + " " + clockStr;
				// The clock is right-aligned at 174,174, the bottom-right corner of the 176 by 176
				// area.
				g.drawString(clockStr, 174, 174, Graphics.BOTTOM | Graphics.RIGHT);

				if(colonOn)
				{
					Font f = g.getFont();
					int w = f.charWidth('1');
					g.drawString(":", 174 - w - w, 174, Graphics.BOTTOM | Graphics.RIGHT);
				}

				// The message icon blinks only while unread chat waits; refreshChat empties the
				// queue.
				if(GameManager.unreadMessages.size() > 0 && blinkOn)
					SpriteCache.drawSprite(g, 210, -1, 3, 173, Graphics.BOTTOM | Graphics.LEFT);

				
				// With 176 by 176, Main draws the notice centred at 88,156.
				mainApp.drawOverlay(176, 176, g);
			}
			return;
		}
	}

	public void selectPage(int row, int col)
	{
		// A row of 0 leaves the selection unchanged. Example: with columns 3, visibleRows 4,
		// pageRow 1 and 20 selected, 12 < 20, so pageRow becomes 5 and numbers 13 to 24 show.
		if(row == 0)
			return;
		selectedTable = row;
		DataTable.seat = col;
		if((pageRow + visibleRows - 1) * columns < selectedTable)
			pageRow = selectedTable / columns - 1;
		// Example: pageRow 5, columns 3 and table 4: 13 > 4, so pageRow becomes 3 / 3 + 1 = 2.
		if((pageRow - 1) * columns + 1 > selectedTable)
			pageRow = (selectedTable - 1) / columns + 1;
	}

	public void drawConfirm(Graphics g)
	{
		g.setColor(0, 0, 0);
		// The selected table is drawn centred on 88,88.
		GameManager.table.drawSelected(g, "" + selectedTable, 88 - DataTable.width / 2, 88 - DataTable.height / 2, Graphics.TOP | Graphics.LEFT);
		g.setColor(0, 0, 0);
		g.drawString("坐下后按'上'键开始", 88, 0, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0, 0, 0);
		g.drawString("" + selectedTable, 88, 161, Graphics.TOP | Graphics.LEFT);
		g.setColor(0, 0, 0);
		drawSeatInfo(g);
	}

	public void drawSeatInfo(Graphics g)
	{
		String[] occupant = GameManager.table.getSeat(selectedTable, DataTable.seat);
		if(occupant != null)
		{
			String[] record = null;
			// An empty id is an empty seat and shows no line.
			if(!occupant[0].equals(""))
			{
				record = (String[])GameManager.playerInfo.get(occupant[0]);
				if(record != null)
				{
					String playerName = record[1];
					String str = playerName + " t:" + record[2] + " lv:" + record[6];
					g.drawString(str, 88, 101 + DataTable.height / 2, Graphics.TOP | Graphics.HCENTER);
				}
			}
		}
	}

	public void drawGrid(Graphics g)
	{
		int row = 0;
		int col = 0;
		// Example: with columns 3, visibleRows 4 and pageRow 2, numbers 4 to 15 are drawn, capped
		// at 50.
		int startNumber = (pageRow - 1) * columns + 1;
		int endNumber = (pageRow + visibleRows - 1) * columns;
		if(endNumber > 50)
			endNumber = 50;
		for(int i = startNumber; i <= endNumber; i++)
		{
			// Cells start at x 18; example: width 40 and spacing 10 put column 1 at x 68, and the
			// number sits on the cell's right edge at the bottom of its row step.
			GameManager.table.draw(g, "" + i, 18 + col * (DataTable.spacingX + DataTable.width), DataTable.top + row * (DataTable.spacingY + DataTable.height), Graphics.TOP | Graphics.LEFT);
			g.setColor(30, 104, 123);
			g.drawString("" + i, 18 + col * (DataTable.spacingX + DataTable.width) + DataTable.width, DataTable.top + (row + 1) * (DataTable.spacingY + DataTable.height), Graphics.BOTTOM | Graphics.HCENTER);
			if(selectedTable == i)
			{
				g.setColor(0, 0, 0);
				g.setStrokeStyle(Graphics.DOTTED);
				// The dotted frame starts one pixel left of and two pixels above the cell.
				g.drawRect(17 + col * (DataTable.spacingX + DataTable.width), DataTable.top - 2 + row * (DataTable.spacingY + DataTable.height), DataTable.width + 1, DataTable.height + 4);
				g.setStrokeStyle(Graphics.SOLID);
			}
			col++;
			if(col > columns - 1)
			{
				col = 0;
				row++;
			}
		}

	}

	public void updateLayout()
	{
		// Example: a width of 40 plus spacing of 10 gives 3 columns.
		columns = 176 / (DataTable.width + DataTable.spacingX);
		visibleRows = 176 / (DataTable.height + DataTable.spacingY);
		// Truncates: with 3 columns, 50 / 3 gives 16.
		rowCount = 50 / columns;
	}

	public static Main mainApp;
	public Graphics bufferGraphics = null;
	public static boolean confirmMode = false;
	/**
	 * The table number, 1 to 50, that the grid highlights and that sit and watch use.
	 */
	public static int selectedTable = 1;
	/**
	 * 1-based row number of the first visible row of tables.
	 */
	public static int pageRow = 1;
	/**
	 * True at start so the first startThread starts a thread.
	 */
	public static boolean stopped = true;
	public static Thread renderThread;
	public static boolean needsRedraw = true;
	public static int columns = 1;
	public static int visibleRows = 1;
	public static int rowCount = 1;
	public static boolean blinkOn = false;
	public static boolean colonOn = false;
	public static int blinkCounter = 0;
	public static int tickCounter = 0;
	public static final Date clock = new Date();
}
