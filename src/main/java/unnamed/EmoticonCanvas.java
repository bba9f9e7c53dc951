/*
 * Reveals a text a few characters at a time in a framed box, drawing any "+xy" code found in
 * emoticonIndex's table as a 17-pixel frame of sprite 229, or else shows a selectable grid of
 * those 33 emoticons. setText resets the paging fields and starts a worker whose run loop raises
 * tick every frameDelay ms and requests repaints. paint draws incrementally: the background only
 * when pageOffset is 0, then only characters not yet drawn, keeping the pen position in static
 * fields. Once the pen passes y 155 the page is marked full, ticking stops and an icon blinks
 * until DOWN calls nextPage. Most state is static, so every instance shares it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Main;

public class EmoticonCanvas extends Canvas implements Runnable
{
	/**
	 * 1-based number of the first grid row shown; paintGrid and the UP/DOWN keys derive item
	 * ranges from it.
	 */
	public int topRow = 1;
	/**
	 * 1-based index of the selected grid item, kept within 1..itemCount by keyPressed.
	 */
	public int cursor = 1;
	public int columns = 1;
	public int visibleRows = 1;
	/**
	 * Equals the number of four-character entries in the code table.
	 */
	public int itemCount = 33;
	public static boolean repaintNeeded = false;

	public static String text = "";
	public static boolean finished = false;
	public static boolean pageFull = false;
	/**
	 * Characters of the current page already consumed, counted from pageStart; 0 makes paint
	 * redraw the background first.
	 */
	public static int pageOffset;
	public static int pageStart;
	public static int nextPageStart;
	public static int penX;
	public static int penY;
	public static int headerIcon = -1;
	public static int blinkIcon = -1;
	/**
	 * How many characters of the current page may be shown; an emoticon code uses three of them.
	 */
	public static int tick;
	/**
	 * Milliseconds between ticks: 30 while DOWN or FIRE is held, 100 otherwise.
	 */
	public static int frameDelay = 100;
	public static long lastTickTime = 0;
	public static long lastBlinkTime = 0;
	public static Main owner;
	public static Thread worker;
	public static String title = "";
	public static boolean gridMode = false;

	// Maps a two-character emoticon code to its frame number in sprite 229.
	public static final int emoticonIndex(String string)
	{
		// Each entry is four characters: a two-character code, then a two-digit frame. Only a
		// match at an entry's start counts, and the first one wins, so a code listed twice, like
		// ":<", always gives its earlier number.
		String codes = ":)01:[02:=03:A04:b05:O06:%07:F08:L09:-10:?11:+12:H13:X14:Q15:*16:G17:D18:<19:@20:_21:!22:P23:B24:(25:<26:827:|28:C29:%30:K31:V32:E33";
		int i = codes.indexOf(string);
		// Skips matches inside an entry, so a frame number such as "01", found at index 2, is
		// never taken for a code and yields -1.
		while (i % 4 != 0 && i != -1)
			i = codes.indexOf(string, i + 1);
		if (i != -1)
			return Integer.parseInt(codes.substring(i+2, i+4));
		return -1;
	}

	public void paint(Graphics graphics)
	{
		int y;
		int index;
		int tileX;
		int emoticon;
		if(gridMode)
		{
			paintGrid(graphics);
			return;
		}
		y = 0;
		int x = 0;
		int lineGap = 3;
		if(finished)
		{
			return;
		}
		if(!pageFull)
		{
			// Start of a page: tiles sprite 2 in 46-by-24 cells from y 152 upward, draws the box,
			// header icon and title, then puts the pen at (4,40).
			if(pageOffset == 0)
			{
				x = 0;
				for(y = 152; y + 24 > 0; y -= 24)
				{
					for(tileX = x; tileX - 46 < 176; tileX += 46)
					{
						SpriteCache.drawSprite(graphics, 2, -1, tileX, y, Graphics.LEFT | Graphics.TOP);
					}
					x = 0;
				}
				graphics.setColor(0, 0, 0);
				graphics.fillRect(0, 36, 176, 176);
				graphics.setColor(230, 230, 250);
				graphics.fillRect(1, 37, 174, 138);
				graphics.setColor(0, 0, 0);
				SpriteCache.drawSprite(graphics, 10, headerIcon + 1, 1, 1, Graphics.LEFT | Graphics.TOP);
				graphics.drawString(title, 40, 5, Graphics.LEFT | Graphics.TOP);
				penX = 4;
				penY = 40;
			}
			Font font = graphics.getFont();
			// Resumes at the first undrawn character; stops at the page bottom or the tick limit.
			index = pageOffset + pageStart;
			while(penY <= 155 && index < pageStart + tick)
			{
				char c = text.charAt(index);
				// The length check keeps substring(index+1, index+3) in range; a "+" not followed
				// by a known code is drawn as an ordinary character.
				if(c == '+' && index < text.length() - 2 && (emoticon = emoticonIndex(text.substring(index+1, index+3))) != -1)
				{
					// Raises the 17-pixel icon by its excess over the font height so it sits on
					// the text line.
					SpriteCache.drawSprite(graphics, 229, emoticon, penX,penY-(17 - font.getHeight()), Graphics.LEFT | Graphics.TOP);
					penX += 17;
					// Wraps within 17 pixels of the right edge; each line advances 20 pixels (17
					// plus lineGap).
					if(penX >= Main.screenWidth - 17)
					{
						penX = 4;
						penY += 17 + lineGap;
					}
					index += 3;
					continue;
				}
				graphics.drawString(c + "", penX, penY, Graphics.LEFT | Graphics.TOP);
				penX += font.charWidth(c);
				if(penX >= Main.screenWidth - 17)
				{
					penX = 4;
					penY += 17 + lineGap;
				}
				++index;
			}
			// Stored so the next paint continues where this one stopped.
			pageOffset = index - pageStart;
			if(index >= text.length())
			{
				finished = true;
			}
			else
			{
				// nextPageStart keeps the first undrawn character for nextPage.
				if(penY > 155)
				{
					nextPageStart = index;
					pageFull = true;
				}
			}
		}
		else
		{
			// Full page: only the strip at y 170 is redrawn, with blinkIcon centred in it.
			graphics.setColor(230, 230, 250);
			graphics.fillRect(1, 170, 174, 5);
			graphics.setColor(0, 0, 0);
			SpriteCache.drawSprite(graphics, blinkIcon, -1, Main.screenWidth / 2 - 8, 170, Graphics.LEFT | Graphics.TOP);
		}
	}

	public void paintGrid(Graphics graph)
	{
		int originX = 5;
		int originY = 17;
		graph.setColor(255,255,255);
		graph.fillRect(0,0,176,176);
		graph.setColor(0,0,0);
		graph.drawString("\u63d2\u5165\u8868\u60c5",1,0,Graphics.TOP|Graphics.LEFT);
		int row=0;
		int col=0;
		// With 10 columns, topRow 2 and 10 visible rows, start is 11 and end 110, clamped to 33.
		int start=(topRow - 1)*columns + 1;
		int end=(topRow + visibleRows-1)*columns;
		if(end > itemCount)end=itemCount;

		for(int i=start;i<=end;i++)
		{
			// Item i's frame digits sit at offset (i-1)*4+2 of the same table emoticonIndex uses.
			int frame = Integer.parseInt(":)01:[02:=03:A04:b05:O06:%07:F08:L09:-10:?11:+12:H13:X14:Q15:*16:G17:D18:<19:@20:_21:!22:P23:B24:(25:<26:827:|28:C29:%30:K31:V32:E33".substring((i-1)*4+2, (i-1)*4+4));

			SpriteCache.drawSprite(graph, 229, frame, originX+col*17,originY-2+row*17, Graphics.TOP|Graphics.LEFT);
			if(cursor == i)
			{
				graph.setStrokeStyle(Graphics.DOTTED);
				// The dotted box sits one pixel left of and above the sprite at (originX+col*17,
				// originY-2+row*17).
				graph.drawRect(4+col*17,14+row*17,17,17);
				graph.setStrokeStyle(Graphics.SOLID);
			}

			col++;
			if(col>columns-1)
			{
				col=0;
		        row++;
			}
		}
	}

	public EmoticonCanvas(Main main)
	{
		tick = 0;
		owner = main;

		// A 176-pixel-wide screen gives 10 columns.
		columns=Main.screenWidth/17;
		visibleRows=Main.screenHeight/17;

	}

	public void setText(String string)
	{
		text = string;
		pageStart = 0;
		tick = 0;
		pageOffset = 0;
		pageFull = false;
		finished = false;
		// run exits once the text is finished, so a new worker is started only when none is alive.
		if(worker == null || !worker.isAlive())
		{
			worker = new Thread(this);
			worker.start();
		}
	}

	public void nextPage()
	{
		pageStart = nextPageStart;
		tick = 0;
		// pageOffset 0 makes the next paint redraw the background before the new page.
		pageOffset = 0;
		pageFull = false;
		repaintNeeded = true;
	}

	protected void keyPressed(int i)
	{
		if(gridMode)
		{
			switch (getGameAction(i))
			{
				case Canvas.UP:
					// A move above the first row is undone, leaving the cursor in place; topRow
					// scrolls up when the cursor leaves the shown range.
					cursor-=columns;
					if(cursor<=0)
						cursor+=columns;
					if((topRow-1)*columns+1 > cursor)topRow--;
					break;
				case Canvas.LEFT:
					// cursor%columns is 1 in the first column and 0 in the last, which LEFT and
					// RIGHT treat as edges.
					if(cursor%columns==1)break;
					cursor--;
					break;
				case Canvas.RIGHT:
					if(cursor%columns==0 || cursor >= itemCount)break;
					cursor++;
					break;
				case Canvas.DOWN:
					// Moves down only if that item exists, then scrolls when the cursor passes the
					// last shown item.
					if(cursor+columns<=itemCount)cursor+=columns;
					if(cursor>itemCount)cursor=itemCount;
					if((topRow + visibleRows-1)*columns < cursor)topRow++;
					break;
				case Canvas.FIRE:
					// Cursor 1 inserts "+:)", the form paint recognizes as an emoticon.
					owner.insertText("+" + ":)01:[02:=03:A04:b05:O06:%07:F08:L09:-10:?11:+12:H13:X14:Q15:*16:G17:D18:<19:@20:_21:!22:P23:B24:(25:<26:827:|28:C29:%30:K31:V32:E33".substring((cursor-1)*4, (cursor-1)*4+2));
					break;
			}

		}
		else
		{
			switch (getGameAction(i))
			{
				case Canvas.DOWN:
					if (finished)
						break;
					// Holding DOWN speeds the reveal; on a full page it turns the page and
					// restores normal speed.
					frameDelay = 30;
					if (pageFull)
					{
						nextPage();
						frameDelay = 100;
					}
					break;
				case Canvas.UP:
					// Restarts the text from its first page.
					if (pageStart > 0)
					{
						setText(text);
						repaintNeeded = true;
						frameDelay = 100;
					}
					break;
				case Canvas.FIRE:
					if (finished)
						break;
					frameDelay = 30;
					break;
			}
		}

		repaint();
		serviceRepaints();
	}

	protected void keyReleased(int i)
	{
		switch(getGameAction(i))
		{
			case Canvas.DOWN:
			case Canvas.FIRE:
				frameDelay = 100;
		}
	}

	/**
	 * The busy loop ends when the text is finished or GameManager.running is false.
	 */
	public void run()
	{
		while (GameManager.running && !finished)
		{
			// The first pass starts both timers and forces an initial repaint.
			if (lastTickTime == 0)
			{
				lastTickTime = System.currentTimeMillis();
				lastBlinkTime = lastTickTime;
				repaintNeeded = true;
			}
			if (System.currentTimeMillis() - lastTickTime > frameDelay && !pageFull)
			{
				tick++;
				lastTickTime = System.currentTimeMillis();
				repaintNeeded = true;
			}
			if (System.currentTimeMillis() - lastBlinkTime > 500 && pageFull)
			{
				// Blinks every 500 ms while the page waits for DOWN.
				blinkIcon = (blinkIcon == 211) ? -1 : 211;
				lastBlinkTime = System.currentTimeMillis();
				repaintNeeded = true;
			}
			if (repaintNeeded)
			{
				repaintNeeded = false;
				repaint();
				serviceRepaints();
			}
			else
			{
				Thread.yield();
			}
		}
	}
}
