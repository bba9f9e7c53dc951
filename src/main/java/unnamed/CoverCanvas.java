/*
 * Runs a full-screen canvas in two modes chosen by the static inMenu flag: a loading screen with a
 * message, a page of text from GameManager.pages and a moving progress bar, or a sprite-drawn
 * cover menu. runIntro loads the menu images and enters menu mode, and keyPressed moves the
 * highlight and on FIRE calls an action on the Main app. showMessage and showNotify start one
 * background thread that repaints every 50 ms until the canvas is hidden. All mode state is
 * static, so every instance shares it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import main.Main;

public class CoverCanvas extends Canvas implements Runnable {

	public String message = "";
	public Main app = null;
	public static boolean running = false;
	public static int progress = 0;
	/**
	 * When set, the next loading-screen paint draws the whole screen rather than just the bar, and
	 * paint then clears it.
	 */
	public static boolean redraw = false;
	public static boolean inMenu = false;
	public static byte menuIndex = 0;
	public static byte menuCount = 3;
	public static int menuTop = 65;
	public static int menuLeft = 110;
	public static int menuSpacing = 25;
	public static boolean autoSelectLast = false;
	public static byte charWidth;
	public static byte stage = 0;

	public void paint(Graphics g) {
		try {
			if (!inMenu) {
				if (redraw) {
					g.setColor(0, 0, 0);
					g.fillRect(0, 0, 176, 220);

					g.setColor(0, 0x80, 0x80);
					g.fillRect(1, 1, 174, 218);

					g.setColor(0, 0, 0);
					g.drawString("【星河坊】网络精品", 88, 2, Graphics.TOP | Graphics.HCENTER);

					g.setColor(0xff, 0, 0);
					g.drawString(message, 88, 33, Graphics.TOP | Graphics.HCENTER);

					if (GameManager.pages != null) {
						if (GameManager.pages.size() >= 1) {
							if (GameManager.pageIndex < GameManager.pages.size()) {
								// Forces the last page; the bounds check above has already passed,
								// and size minus one stays in range.
								if (autoSelectLast) {
									GameManager.pageIndex = GameManager.pages.size() - 1;
								}
								String[] data = ((String[]) GameManager.pages.elementAt(GameManager.pageIndex));

								g.setColor(0xff, 0xff, 0xff);

								Font f = g.getFont();
								charWidth = (byte)f.charWidth('移');
								int x, y, p;
								x = 5;
								y = 50;
								p = 0;
								// wrap the page text character by character
								while ((y < 210) && (p < data[2].length())) {
									// Lines step 20 pixels down from y=50, so at most eight lines
									// (y=50 to 190) fit before y reaches 210; any text beyond that
									// is not drawn.
									while ((x < 176 - charWidth) && (p < data[2].length())) {
										char c = data[2].charAt(p);
										g.drawString("" + c, x, y, Graphics.LEFT | Graphics.TOP);
										x += f.charWidth(c);
										p++;
									}
									y += 20;
									x = 5;
								}
							}
						}
					}
				}

				g.setColor(0, 0, 0);
				g.fillRect(10, 20, 156, 10);
				g.setColor(0xff, 0xff, 0xff);
				g.fillRect(11, 21, 154, 8);
				g.setColor(0xff, 0, 0);
				g.fillRect(12, 22, (progress < 156) ? progress : 152, 6);

				// The bar advances inside paint, so its speed follows the repaint rate of about
				// one pixel per 50 ms tick of run. It wraps at 154, so the fill is 0 to 153 pixels
				// wide.
				progress++;
				if (progress >= 154) {
					progress = 0;
				}
				redraw = false;
			} else {
				if (stage == 0) {
					SpriteCache.drawSprite(g, 8, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
				} else if (stage == 1) {
					SpriteCache.drawSprite(g, 13, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
				} else {
					SpriteCache.drawSprite(g, 7, -1, 0, 0, Graphics.TOP | Graphics.LEFT);
					// The highlight's y is menuTop + menuSpacing * menuIndex, so index 2 gives 65
					// + 50 = 115.
					SpriteCache.drawSprite(g, 192, 2, menuLeft, menuTop + menuSpacing * menuIndex, Graphics.TOP | Graphics.LEFT);
					// Without server pages, sprite 4 is drawn over the first two entries and a
					// connecting notice is shown; FIRE ignores those entries in the same case.
					if (GameManager.pages == null) {
						SpriteCache.drawSprite(g, 4, -1, menuLeft + 28, menuTop + menuSpacing * 0 - 1, Graphics.TOP | Graphics.LEFT);
						SpriteCache.drawSprite(g, 4, -1, menuLeft + 28, menuTop + menuSpacing * 1 - 1, Graphics.TOP | Graphics.LEFT);

						g.setColor(0xff, 0xff, 0xff);
						g.drawString("...正在连接服务器...", Main.screenWidth / 2, Main.screenHeight / 2 + 5, Graphics.BOTTOM | Graphics.HCENTER);
						g.setColor(0xff, 0, 0);
						g.drawString("...正在连接服务器...", Main.screenWidth / 2 - 1, Main.screenHeight / 2 + 4, Graphics.BOTTOM | Graphics.HCENTER);
					}
					g.setColor(0xff, 0xff, 0xff);
					g.drawString("1.3", 50, 196, Graphics.TOP | Graphics.LEFT);
					g.drawString("--泡泡龙", 64, 34, Graphics.TOP | Graphics.LEFT);
				}
			}
		} catch (Exception ex) {
		}
	}

	public CoverCanvas(Main app) {
		if (app != null) {
			this.app = app;
		}

		this.setFullScreenMode(true);
	}

	public void runIntro() {
		try {
			app.prepareCover();

			inMenu = true;

			stage = 2;
			if (stage == 0) {
				app.loadImage("8");
				SpriteCache.switchScreen(app, this);

				repaint();
				serviceRepaints();
				Thread.sleep(2500);

				app.releaseImage("8");

				stage++;

				app.loadImage("13");
				repaint();
				serviceRepaints();
				Thread.sleep(2500);

				app.releaseImage("13");

				stage++;
			}
			menuIndex = 0;

			// The images are loaded before the canvas is shown, so the first menu paint can draw
			// them; FIRE later releases 7 and 192.
			app.loadImage("7");
			app.loadImage("192");
			app.loadImage("4");
			Main.display.setCurrent(this);
			repaint();
			serviceRepaints();
			Main.currentScreen = "cover";
		} catch (Exception ex) {
		}
	}

	public void showMessage(String msg) {
		progress = 0;
		app.prepareLoading();
		message = msg;
		redraw = true;
		repaint();
		Main.display.setCurrent(this);
		serviceRepaints();

		if (!running) {
			running = true;
			new Thread(this).start();
		}
	}

	protected void keyPressed(int keyCode) {
		// The highlight wraps over five entries, 0 to 4, in both directions.
		if (inMenu && (stage != 0)) {
			switch (getGameAction(keyCode)) {
			case Canvas.UP:
				menuIndex--;
				if (menuIndex < 0) {
					menuIndex = 4;
				}
				repaint();
				serviceRepaints();
				break;
			case Canvas.DOWN:
				menuIndex++;
				if (menuIndex > 4) {
					menuIndex = 0;
				}
				repaint();
				serviceRepaints();
				break;
			case Canvas.FIRE:
				// the first two entries need the server data
				if ((GameManager.pages != null) || (menuIndex >= 2)) {
					// The menu images are released and garbage collection is requested before the
					// chosen action runs, freeing memory for the next screen.
					app.releaseImage("7");
					app.releaseImage("192");
					System.gc();
					if (menuIndex == 0) {
						app.startOnline();
					} else if (menuIndex == 1) {
						app.openOnlineList();
					} else if (menuIndex == 2) {
						app.startOffline();
					} else if (menuIndex == 3) {
						app.showHelp();
					} else if (menuIndex == 4) {
						app.exitApp();
					}
					inMenu = false;
				}
				break;
			}
		}
	}

	public void requestRedraw() {
		redraw = true;
		repaint();
		serviceRepaints();
	}

	public void run() {
		try {
			// Waits until the canvas is on screen, because the loop below stops as soon as isShown
			// is false.
			while (!isShown()) {
				Thread.yield();
			}

			while (running) {
				if (!isShown()) {
					running = false;
				}
				repaint();
				serviceRepaints();
				Thread.sleep(50);
			}

			// Moves to the next page for the next loading screen. The index returns to 0 once it
			// reaches size minus one, so with three pages it runs 0, 1, 0.
			GameManager.pageIndex++;
			if (GameManager.pages != null) {
				if (GameManager.pageIndex >= GameManager.pages.size() - 1) {
					GameManager.pageIndex = 0;
				}
			}
		} catch (Exception ex) {
		}
	}

	protected void showNotify() {
		if (!running) {
			running = true;
			redraw = true;
			new Thread(this).start();
		}
	}
}
