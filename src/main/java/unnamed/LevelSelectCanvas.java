package unnamed;

import java.util.Date;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Main;


public class LevelSelectCanvas extends Canvas implements Runnable
{
	public LevelSelectCanvas(Main midlet)
	{
		mainApp = midlet;
	}

	protected void keyPressed(int keyCode)
	{
		if(keyCode == Canvas.KEY_POUND)
		{
			mainApp.showMenu();
			LevelSelectCanvas.this.repaint();
			return;
		}
		if(keyCode == Canvas.KEY_STAR)
		{
			// Jump to the table found for the entered number
			String searchText = Main.inputBox.getString();
			if(searchText == null || searchText.equals(""))
			{
				mainApp.showSearch();
				return;
			}
			int result[] =
			{
				Integer.parseInt(searchText), 50, selectedLevel
			};
			result = GameManager.table.locate(result[0], result[1], result[2]);
			selectPage(result[0], result[1]);
			LevelSelectCanvas.this.repaint();
			return;
		}
		switch(getGameAction(keyCode))
		{
		case 1:
			if(confirmMode)
			{
				if(GameManager.gameMode == 2)
				{
					String levelName = String.valueOf(selectedLevel);
					DataTable.select(levelName, Integer.parseInt(GameManager.opponentSeat));
					mainApp.send(29);
				}
			} else
			{
				// Game action 1 is UP. If the move would go below 1, it is undone so the selection
				// stays in the top row. The page scrolls up when the selection falls before the
				// first visible number.
				selectedLevel -= columns;
				if(selectedLevel <= 0)
					selectedLevel += columns;
				if((pageRow - 1) * columns + 1 > selectedLevel)
					pageRow--;
			}
			break;

		case 6:
			if(!confirmMode)
			{
				selectedLevel += columns;
				// Clamping to 50 can move the selection into another column of the last row.
				if(selectedLevel > 50)
					selectedLevel = 50;
				if((pageRow + visibleRows - 1) * columns < selectedLevel)
					pageRow++;
			}
			break;

		case 2:
			if(confirmMode)
			{
				GameManager.table.previousSeat();
				mainApp.updateSeat();
			} else
			if(selectedLevel % columns != 1)
				selectedLevel--;
			break;

		case 5:
			if(confirmMode)
			{
				GameManager.table.nextSeat();
				mainApp.updateSeat();
			} else
			if(selectedLevel % columns != 0 && selectedLevel < 50)
				selectedLevel++;
			break;

		case 8:
			String level[] = null;
			if(confirmMode)
			{
				level = (String[])GameManager.table.getSeat(selectedLevel, DataTable.seat);
				if(level != null)
				{
					mainApp.selectPlayer(level[0]);
					mainApp.showPlayerInfo();
				}
				break;
			}
			// FIRE on the grid opens the confirm view at seat 1. In the confirm view it shows the
			// occupant of the chosen seat instead.
			confirmMode = true;
			DataTable.seat = 1;
			mainApp.updateCommands();
			LevelSelectCanvas.this.repaint();
			LevelSelectCanvas.this.serviceRepaints();
			break;
		}
		renderFrame(bufferGraphics);
		LevelSelectCanvas.this.repaint();
		LevelSelectCanvas.this.serviceRepaints();
	}

	public void hideConfirm()
	{
		confirmMode = false;
		mainApp.updateCommands();
		needsRedraw = true;
		LevelSelectCanvas.this.repaint();
	}

	public void showConfirm()
	{
		confirmMode = true;
		mainApp.updateCommands();
		needsRedraw = true;
		LevelSelectCanvas.this.repaint();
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
						SpriteCache.cacheFlag = 2;
						renderFrame(bufferGraphics);
						LevelSelectCanvas.this.repaint();
					} else
					if(SpriteCache.cacheFlag == 2)
					{
						// Only the bottom strip with the clock changes
						renderFrame(bufferGraphics);
						// Only the strip y 126 to 176 is repainted, where the clock and message
						// icon sit. A full repaint happens only when needsRedraw is set.
						LevelSelectCanvas.this.repaint(0, 126, 176, 50);
					}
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
					Thread.sleep(50L);
				} catch(Exception e) { }
			}
		}
	}

	public void openLevel()
	{
		DataTable.select(String.valueOf(selectedLevel), DataTable.seat);
		renderFrame(bufferGraphics);
		LevelSelectCanvas.this.repaint();
		LevelSelectCanvas.this.serviceRepaints();
		Main.params.clear();
		Main.params.put("r", GameManager.room);
		Main.params.put("t", String.valueOf(selectedLevel));
		Main.params.put("p", String.valueOf(DataTable.seat));
		mainApp.send(28);
	}

	public void openLevelAlt()
	{
		DataTable.select(String.valueOf(selectedLevel), DataTable.seat);
		renderFrame(bufferGraphics);
		LevelSelectCanvas.this.repaint();
		LevelSelectCanvas.this.serviceRepaints();
		Main.params.clear();
		Main.params.put("r", GameManager.room);
		Main.params.put("t", String.valueOf(selectedLevel));
		Main.params.put("p", String.valueOf(DataTable.seat));
		mainApp.send(30);
	}

	public void backToMenu()
	{
		mainApp.showMainMenu();
	}

	public void saveSelectedLevel()
	{
		String levelName = String.valueOf(selectedLevel);
		GameManager.enterTable(levelName, GameManager.user);
	}

	public void paint(Graphics g)
	{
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
			if(SpriteCache.cacheFlag == 2)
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
						SpriteCache.drawSprite(g, 2, -1, x, y, 20);
					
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

				// Fields 12 and 11 are MINUTE and HOUR_OF_DAY. Minutes are zero-padded, so 9:05
				// becomes "9 05", and the blinking colon is drawn over the gap, two digit widths
				// left of the right edge.
				int min = Main.calendar.get(12);
				String clockStr = "";
				if(min >= 10)
				{
					clockStr = clockStr + min;
				} else
				{
					clockStr = clockStr + "0" + min;
				}
				clockStr = Main.calendar.get(11) + " " + clockStr;
				g.drawString(clockStr, 174, 174, 40);

				if(colonOn)
				{
					Font f = g.getFont();
					int w = f.charWidth('1');
					g.drawString(":", 174 - w - w, 174, 40);
				}

				if(GameManager.pendingEffects.size() > 0 && blinkOn)
					SpriteCache.drawSprite(g, 210, -1, 3, 173, 36);

				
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
		selectedLevel = row;
		DataTable.seat = col;
		if((pageRow + visibleRows - 1) * columns < selectedLevel)
			pageRow = selectedLevel / columns - 1;
		if((pageRow - 1) * columns + 1 > selectedLevel)
			pageRow = (selectedLevel - 1) / columns + 1;
	}

	public void drawConfirm(Graphics g)
	{
		g.setColor(0, 0, 0);
		GameManager.table.drawSelected(g, "" + selectedLevel, 88 - DataTable.width / 2, 88 - DataTable.height / 2, 20);
		g.setColor(0, 0, 0);
		g.drawString("坐下后按'上'键开始", 88, 0, 17);
		g.setColor(0, 0, 0);
		g.drawString("" + selectedLevel, 88, 161, 20);
		g.setColor(0, 0, 0);
		drawLevelInfo(g);
	}

	public void drawLevelInfo(Graphics g)
	{
		String level[] = null;
		level = (String[])GameManager.table.getSeat(selectedLevel, DataTable.seat);
		if(level != null)
		{
			String levelData[] = null;
			if(!level[0].equals(""))
			{
				levelData = (String[])GameManager.playerInfo.get(level[0]);
				if(levelData != null)
				{
					String levelName = levelData[1];
					String str = levelName + " t:" + levelData[2] + " lv:" + levelData[6];
					g.drawString(str, 88, 101 + DataTable.height / 2, 17);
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
			GameManager.table.draw(g, "" + i, 18 + col * (DataTable.spacingX + DataTable.width), DataTable.top + row * (DataTable.spacingY + DataTable.height), 20);
			g.setColor(30, 104, 123);
			g.drawString("" + i, 18 + col * (DataTable.spacingX + DataTable.width) + DataTable.width, DataTable.top + (row + 1) * (DataTable.spacingY + DataTable.height), 33);
			if(selectedLevel == i)
			{
				g.setColor(0, 0, 0);
				g.setStrokeStyle(Graphics.DOTTED);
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
		rowCount = 50 / columns;
	}

	public static Main mainApp;
	public Graphics bufferGraphics = null;
	public static boolean confirmMode = false;
	public static int selectedLevel = 1;
	public static int pageRow = 1;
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
