/*
 * Declares what GameManager and Main need from the battle screen, from server items and seat
 * changes to start, stop and refresh, and supplies two static drawing helpers that Main's notice
 * overlay and subclasses share. Both helpers paint a grey shadow box first, then the white face
 * and a black outline over it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Main;

/**
 * Base for the game screen that ViewRegistry.getEngine loads, and its label and panel drawing.
 * Subclasses supply the abstract handlers, and onShow and onHide do nothing by default.
 */
public abstract class EngineCanvas extends Canvas implements CommandListener
{
	/**
	 * The text is centred on x with its bottom at y, inside a box 10 pixels wider and 6 taller
	 * than the text. The grey copy, offset 2 pixels right and down, is the shadow.
	 */
	public static void drawLabel(Graphics graphics, String string, int x, int y)
	{
		Font font = graphics.getFont();
		// The width is summed per character in the current font; example: three 8-pixel characters
		// give l 24 and a 34-pixel box.
		int l = 0;
		for (int i = 0; i < string.length(); i++)
		{
			l += font.charWidth(string.charAt(i));
		}
		int height = font.getHeight();
		int halfWidth = l / 2;
		int halfHeight = height / 2;
		graphics.setColor(0x969696);
		graphics.fillRect(-5 + x - halfWidth, -3 + y - height, l + 10, height + 6);
		graphics.setColor(0xffffff);
		// Example: text 24 wide and 12 high at x 88, y 156 puts the face at 69,139 and the shadow
		// at 71,141, both 34 by 18.
		graphics.fillRect(-7 + x - halfWidth, -5 + y - height, l + 10, height + 6);
		graphics.setColor(0x0);
		graphics.drawRect(-7 + x - halfWidth, -5 + y - height, l + 10, height + 6);
		graphics.setColor(0,0,0);
		graphics.drawString(string,x,y,Graphics.BOTTOM | Graphics.HCENTER);
	}

	public static void drawPanel(Graphics graphics, int width, int height)
	{
		graphics.setColor(0x969696);
		// Same shadow method: grey offset by 2, then the white panel and black outline, each width
		// - 30 by height - 37.
		graphics.fillRoundRect(1 + 14, 1 + 14, width - 30, height - 37, 9, 9);
		graphics.setColor(0xffffff);
		// On a 176 by 220 screen the face is at 13,13 and measures 146 by 183.
		graphics.fillRoundRect(-1 + 14, -1 + 14, width - 30, height - 37, 9, 9);
		graphics.setColor(0,0,0);
		graphics.drawRoundRect(-1 + 14, -1 + 14, width - 30, height - 37, 9, 9);
	}

	public abstract void handleKey(int i);

	/**
	 * GameManager passes the code and the whole line for 2002, 2006, 2010 and 2011.
	 */
	public abstract void handleItem(int i, String string);

	public abstract void attach(Main main);

	public abstract void setState(String text);

	public abstract void showMenu();

	public abstract void redrawAll();

	public abstract void opponentLeft();

	public abstract void playerSat(int i);

	public abstract boolean isBusy();

	public abstract void enterGame();

	public abstract void startPlay();

	public abstract void stopLoop();

	public abstract void setCommands();

	public abstract void setStatus(String string, boolean bl);

	public abstract void refresh();

	public abstract void finish();

	public abstract boolean isStopped();

	public void onShow()
	{
	}

	public void onHide()
	{
	}

	public abstract void commandAction(Command command, Displayable displayable);
}
