/*
 * Drives the MIDlet's screens: startApp builds the cover, lobby, emoticon page and input box once,
 * and later calls move between them through show, which swaps the loaded sprite set with use
 * before displaying a screen. The back field records whether the cover, the lobby or the battle
 * screen is the return target, and showBack goes there when a page, dialog or input box closes.
 * commandAction is the one listener for the lobby, the page, the input box, the '#' menu List and
 * the dialog Form, and it tells them apart by the Displayable it receives.
 */
package main;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import unnamed.BattleScreen;
import unnamed.CoverCanvas;
import unnamed.DataTable;
import unnamed.DelayedCall;
import unnamed.EngineCanvas;
import unnamed.EmoticonCanvas;
import unnamed.EventListener;
import unnamed.GameManager;
import unnamed.SpriteLists;
import unnamed.LobbyCanvas;
import unnamed.RecordStoreUtil;
import unnamed.SpriteCache;
import unnamed.ViewRegistry;

/**
 * The MIDlet: builds the screens, shows the cover menu and joins the screens' commands. The
 * lobby's and the battle screen's commands are also reached through '#', as a List.
 */
public class Main extends MIDlet implements CommandListener, EventListener
{
	/**
	 * Null until the first startApp, which uses it as a guard so a resume after pauseApp does not
	 * rebuild the screens.
	 */
	public static Display display = null;
	public static int screenWidth = 176;
	public static int screenHeight = 220;
	public static final Calendar calendar = Calendar.getInstance();
	public static String currentScreen = "";
	/**
	 * send writes every entry left here, so LobbyCanvas.sit and watch clear it before filling it.
	 */
	public static final Hashtable params = new Hashtable();
	public static int panelMode = 0;
	public static TextBox inputBox;
	public static CoverCanvas messageBox;
	public static Canvas fullScreenA;
	public static Canvas fullScreenB;
	public static Canvas windowedScreenA;
	public static Canvas windowedScreenB;
	public static Canvas windowedScreenC;

	public CoverCanvas cover;
	public LobbyCanvas lobby;
	public EmoticonCanvas page;
	/**
	 * The screen showBack returns to: the cover, the lobby, or, for any other value, the battle
	 * screen held in fullScreenB.
	 */
	private Canvas back;
	/**
	 * The commands currently on the lobby, kept so updateCommands can remove exactly these and
	 * showMenu can list them in the same order.
	 */
	private final Vector lobbyCommands = new Vector();
	private Vector menu;
	/**
	 * Set by openMenu; commandAction maps the List's selected index back into menu and passes the
	 * command to this owner's listener.
	 */
	private Displayable menuOwner;
	private List menuList;
	private Form dialog;
	/**
	 * Only "leavegame" gives the yes command an action of its own.
	 */
	private String dialogTag = "";
	/**
	 * Empty means no notice; drawOverlay draws it whenever it is not empty.
	 */
	private String notice = "";
	private final Timer timer = new Timer();
	private String selectedPlayer = "";

	private final Command selectCmd = new Command("选择", Command.SCREEN, 1);
	private final Command backCmd = new Command("返回", Command.BACK, 2);
	private final Command sitCmd = new Command("坐下", Command.SCREEN, 1);
	private final Command watchCmd = new Command("旁观", Command.SCREEN, 2);
	private final Command chatCmd = new Command("聊天", Command.SCREEN, 4);
	private final Command speakCmd = new Command("发言", Command.SCREEN, 1);
	private final Command sendCmd = new Command("发送", Command.SCREEN, 1);
	private final Command faceCmd = new Command("表情", Command.SCREEN, 2);
	private final Command okCmd = new Command("确定", Command.OK, 1);
	/**
	 * Rebuilt by every showDialog, so commandAction compares against the current dialog's commands
	 * by identity.
	 */
	private Command yesCmd;
	private Command noCmd;

	protected void startApp()
	{
		if (display != null)
		{
			return;
		}
		display = Display.getDisplay(this);
		SpriteCache.initSpriteInfo();
		// ViewRegistry gets the app before GameManager.start, whose thread reads ViewRegistry.app
		// for the server property and the cover.
		ViewRegistry.setApp(this);
		ViewRegistry.select(0);
		GameManager.running = true;
		cover = new CoverCanvas(this);
		messageBox = cover;
		fullScreenA = cover;
		lobby = new LobbyCanvas(this);
		lobby.updateLayout();
		lobby.setCommandListener(this);
		windowedScreenA = lobby;
		page = new EmoticonCanvas(this);
		page.setCommandListener(this);
		windowedScreenB = page;
		inputBox = new TextBox("", "", 100, TextField.ANY);
		inputBox.setCommandListener(this);
		back = cover;
		cover.runIntro();
		// Started last because its thread calls into the cover and the lobby, which must exist by
		// then.
		GameManager.start();
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
		// GameManager.run checks this between connection attempts, so the reader stops once its
		// current connection ends.
		GameManager.running = false;
	}

	public void exitApp()
	{
		destroyApp(true);
		notifyDestroyed();
	}

	public void prepareCover()
	{
		// An empty id list releases every sprite in SpriteLists.allSprites and loads none.
		use(new int[0]);
	}

	public void prepareLoading()
	{
		use(new int[0]);
	}

	public void loadImage(String id)
	{
		SpriteCache.loadImage(id);
	}

	public void releaseImage(String id)
	{
		SpriteCache.evict(id);
	}

	/** Keeps the images in ids loaded and releases every other one; the battle's list sets isLoaded. */
	private void use(int[] ids)
	{
		// Cleared before the swap, so isLoaded is false until the battle list has been loaded.
		SpriteLists.battleLoaded = false;
		for (int i = 0; i < SpriteLists.allSprites.length; i++)
		{
			boolean keep = false;
			// Example: with allSprites {3, 5, 7} and ids {3, 7}, only 5 is released; the ids are
			// then loaded whether or not allSprites lists them.
			for (int j = 0; j < ids.length; j++)
			{
				keep = keep || ids[j] == SpriteLists.allSprites[i];
			}
			if (!keep)
			{
				releaseImage("" + SpriteLists.allSprites[i]);
			}
		}
		for (int j = 0; j < ids.length; j++)
		{
			loadImage("" + ids[j]);
		}
		// Compared by reference: only the battleSprites array itself sets the flag, not another
		// array holding the same ids.
		SpriteLists.battleLoaded = (ids == SpriteLists.battleSprites);
	}

	/** Loads the screen's images and shows it; the cover and the battle screen stay full-screen. */
	private void show(Canvas screen, int[] ids)
	{
		use(ids);
		SpriteCache.switchScreen(this, screen);
		// switchScreen also changes the mode of the screen it leaves, and does nothing to the mode
		// when a List, Form or TextBox is left
		screen.setFullScreenMode(screen == fullScreenB);
		fullScreenA.setFullScreenMode(true);
	}

	public boolean isLoaded()
	{
		return SpriteLists.battleLoaded;
	}

	public void showMainMenu()
	{
		// A gameMode other than 0 means a table is joined; an offline leaveTable calls back here
		// after resetting gameMode to 0, so this does not recurse.
		if (GameManager.gameMode != 0)
		{
			GameManager.leaveTable(false);
		}
		lobby.stopThread();
		back = cover;
		cover.setFullScreenMode(true);
		cover.runIntro();
	}

	public void startOnline()
	{
		// Tries search type 1, a table with someone waiting as the search prompt puts it, then
		// type 0, an empty table; a row of 0 means none was found, and selectPage then keeps the
		// current selection.
		int[] seat = GameManager.table.locate(1, 50, 0);
		if (seat[0] == 0)
		{
			seat = GameManager.table.locate(0, 50, 0);
		}
		// Order matters: openOnlineList clears confirm mode and shows the lobby, showConfirm then
		// sets confirm mode and the sit and watch commands, and sit sends request 28 for the
		// selected table and seat.
		openOnlineList();
		lobby.selectPage(seat[0], seat[1]);
		lobby.showConfirm();
		lobby.sit();
	}

	public void openOnlineList()
	{
		messageBox.showMessage("..正在进入大厅..");
		LobbyCanvas.confirmMode = false;
		showLobby();
	}

	public void showLobby()
	{
		back = lobby;
		// Commands are set before the lobby appears so they match confirmMode.
		updateCommands();
		show(lobby, SpriteLists.lobbySprites);
		LobbyCanvas.needsRedraw = true;
		lobby.startThread();
	}

	public void showBattle()
	{
		back = fullScreenB;
		// The lobby's render thread is stopped because the battle screen takes over the display.
		lobby.stopThread();
		show(fullScreenB, SpriteLists.battleSprites);
	}

	public void startOffline()
	{
		GameManager.startOffline();
	}

	public void showHelp()
	{
		showPage("帮助", -1, false);
		page.setText("菜单:上下选择,确定键进入。 大厅:方向键选桌,确定键看座位,左右选座位,"
				+ "确定键看玩家,坐下后按上键开始,*键按输入的方式找桌(0空桌 1等人),#键菜单。 "
				+ "对战:左右瞄准,上键朝上,确定键发射,三个以上同色消去,#键菜单(开始 退出 玩家情况 聊天)。 "
				+ "聊天:发言输入,表情选图,发送。");
	}

	/** Sets up the EmoticonCanvas page; the caller gives its text with setText. */
	private void showPage(String title, int icon, boolean speak)
	{
		EmoticonCanvas.title = title;
		EmoticonCanvas.headerIcon = icon;
		EmoticonCanvas.gridMode = false;
		// speakCmd is removed each time so a page opened after the chat page does not keep it;
		// adding backCmd again has no effect once it is on the page.
		page.removeCommand(speakCmd);
		if (speak)
		{
			page.addCommand(speakCmd);
		}
		page.addCommand(backCmd);
		show(page, SpriteLists.pageSprites);
	}

	private void showBack()
	{
		if (back == cover)
		{
			showMainMenu();
		}
		else if (back == lobby)
		{
			showLobby();
		}
		else
		{
			showBattle();
		}
	}

	public void updateCommands()
	{
		for (int i = 0; i < lobbyCommands.size(); i++)
		{
			lobby.removeCommand((Command)lobbyCommands.elementAt(i));
		}
		lobbyCommands.removeAllElements();
		if (LobbyCanvas.confirmMode)
		{
			// Seats start at 1; a lower value is raised so the seat cursor and the selection start
			// on seat 1.
			if (DataTable.seat < 1)
			{
				DataTable.seat = 1;
			}
			DataTable.seatCursor = DataTable.seat;
			updateSeat();
			lobbyCommands.addElement(sitCmd);
			lobbyCommands.addElement(watchCmd);
		}
		else
		{
			lobbyCommands.addElement(selectCmd);
		}
		lobbyCommands.addElement(backCmd);
		lobbyCommands.addElement(chatCmd);
		for (int i = 0; i < lobbyCommands.size(); i++)
		{
			lobby.addCommand((Command)lobbyCommands.elementAt(i));
		}
	}

	public void updateSeat()
	{
		DataTable.select("" + LobbyCanvas.selectedTable, DataTable.seatCursor);
	}

	public void selectPlayer(String id)
	{
		selectedPlayer = id;
	}

	public void showPlayerInfo()
	{
		// Fields are read by position as in GameManager.playerKeys: [1] nm as the title, [11] av
		// as the header icon, then [6] lv, [2] sc and [5] rt; an unknown id shows nothing.
		String[] record = (String[])GameManager.playerInfo.get(selectedPlayer);
		if (record != null)
		{
			showPage(record[1], Integer.parseInt(record[11]), false);
			page.setText("等级:" + record[6] + "  积分:" + record[2] + "  胜率:" + record[5] + "%");
		}
	}

	public void showSearch()
	{
		inputBox.setTitle("找桌 0:空桌 1:等人");
		inputBox.setConstraints(TextField.NUMERIC);
		// okCmd leaves the typed number in the box, where LobbyCanvas reads it on the next '*'
		// key.
		showInput(okCmd, null);
	}

	private void showInput(Command first, Command second)
	{
		// All three input commands are removed first, so the box carries only first, second and
		// back.
		inputBox.removeCommand(okCmd);
		inputBox.removeCommand(sendCmd);
		inputBox.removeCommand(faceCmd);
		inputBox.addCommand(first);
		if (second != null)
		{
			inputBox.addCommand(second);
		}
		inputBox.addCommand(backCmd);
		display.setCurrent(inputBox);
	}

	/** Sends a request: the code and the values in params. */
	public void send(int code)
	{
		// Example: code 28 with r=1, t=5 and p=2 gives a line such as "0028?t=5&r=1&p=2&" plus a
		// newline; keys follow the Hashtable's enumeration order and the last '&' stays.
		StringBuffer line = new StringBuffer("00" + code + "?");
		Enumeration keys = params.keys();
		while (keys.hasMoreElements())
		{
			String key = (String)keys.nextElement();
			line.append(key).append('=').append(params.get(key)).append('&');
		}
		GameManager.sendRequest(line.append('\n').toString(), 0);
	}

	public void showMenu()
	{
		openMenu(lobby, lobbyCommands);
	}

	public void handleHashKey()
	{
		BattleScreen engine = (BattleScreen)fullScreenB;
		Vector commands = new Vector();
		if (GameManager.gameMode != 6)
		{
			// gameMode 6 is watching, so a spectator's menu has no start command.
			commands.addElement(engine.startCmd);
		}
		commands.addElement(engine.exitCmd);
		commands.addElement(engine.statusCmd);
		commands.addElement(engine.chatCmd);
		openMenu(engine, commands);
	}

	private void openMenu(Displayable owner, Vector commands)
	{
		menuOwner = owner;
		menu = commands;
		menuList = new List("菜单", List.IMPLICIT);
		for (int i = 0; i < commands.size(); i++)
		{
			menuList.append(((Command)commands.elementAt(i)).getLabel(), null);
		}
		menuList.addCommand(backCmd);
		menuList.setCommandListener(this);
		display.setCurrent(menuList);
	}

	public void showStatus()
	{
		showPage("玩家情况", -1, false);
		StringBuffer text = new StringBuffer();
		// currentId holds the table number as a string; players without a record are skipped.
		Vector ids = GameManager.table.getPlayers(Integer.parseInt(GameManager.currentId));
		for (int i = 0; i < ids.size(); i++)
		{
			String[] record = (String[])GameManager.playerInfo.get(ids.elementAt(i));
			if (record != null)
			{
				text.append(record[1] + " " + record[6] + "级 " + record[2] + "分 胜率" + record[5] + "%  ");
			}
		}
		page.setText(text.toString());
	}

	public void showChat()
	{
		showPage("聊天", -1, true);
	}

	/** Shows the unread messages and marks them read. */
	public void refreshChat()
	{
		StringBuffer text = new StringBuffer();
		// Drained from the front, so messages show in arrival order and each is shown once.
		while (GameManager.unreadMessages.size() > 0)
		{
			text.append(GameManager.unreadMessages.elementAt(0));
			GameManager.unreadMessages.removeElementAt(0);
		}
		page.setText(text.length() == 0 ? "没有新消息" : text.toString());
	}

	public void insertText(String code)
	{
		inputBox.insert(code, inputBox.getCaretPosition());
		EmoticonCanvas.gridMode = false;
		display.setCurrent(inputBox);
	}

	/** A screen with the text and two commands: yes runs the action named by tag, no goes back. */
	public void showDialog(String title, String text, String yes, String no, String tag, boolean unusedFlag, int unusedValue)
	{
		dialogTag = tag;
		dialog = new Form(title);
		dialog.append(text);
		yesCmd = new Command(yes, Command.OK, 1);
		noCmd = new Command(no, Command.BACK, 1);
		dialog.addCommand(yesCmd);
		dialog.addCommand(noCmd);
		dialog.setCommandListener(this);
		display.setCurrent(dialog);
	}

	/** A one-line notice drawn on the lobby and the battle screen for three seconds. */
	public void notice(String text)
	{
		notice = text;
		refreshScreens();
		// The DelayedCall gets this listener and the text; handle clears the notice only while its
		// text still matches, so an older timer does not end a newer notice.
		timer.schedule(new DelayedCall(this, DelayedCall.TYPE_CLOSE, text, null), 3000);
	}

	public void handle(int type, String text, Hashtable data)
	{
		if (notice.equals(text))
		{
			notice = "";
			refreshScreens();
		}
	}

	public void drawOverlay(int w, int h, Graphics g)
	{
		if (!notice.equals(""))
		{
			EngineCanvas.drawLabel(g, notice, w / 2, h - 20);
		}
	}

	/** Redraws the lobby and the battle screen after their data changed. */
	public void refreshScreens()
	{
		LobbyCanvas.needsRedraw = true;
		if (ViewRegistry.engine != null)
		{
			ViewRegistry.engine.refresh();
		}
	}

	public void commandAction(Command c, Displayable d)
	{
		if (d == menuList)
		{
			// The menu is left before the picked command runs, so a screen that command shows is
			// not then replaced by the owner.
			display.setCurrent(menuOwner);
			if (c == List.SELECT_COMMAND)
			{
				// Lobby commands are handled by this Main, battle commands by the battle screen's
				// own listener.
				Command picked = (Command)menu.elementAt(menuList.getSelectedIndex());
				((CommandListener)(menuOwner == lobby ? this : menuOwner)).commandAction(picked, menuOwner);
			}
		}
		else if (d == dialog)
		{
			if (c == yesCmd && dialogTag.equals("leavegame"))
			{
				// leaveTable finishes the engine and leaves the table
				GameManager.leaveTable(true);
			}
			else
			{
				// The no command, and yes on any other tag, return to the back screen.
				showBack();
			}
		}
		else if (d == inputBox)
		{
			if (c == sendCmd)
			{
				String text = inputBox.getString();
				// The warning returns to the input box with the text kept for editing.
				if (RecordStoreUtil.containsForbiddenChar(text))
				{
					display.setCurrent(new Alert("聊天", "不能发送空消息或 ' ~ & 字符", null, AlertType.WARNING), inputBox);
					return;
				}
				// The check above keeps '&', which separates query values, out of the m value.
				GameManager.sendRequest("0035?m=" + text + "\n", 0);
			}
			if (c == faceCmd)
			{
				EmoticonCanvas.gridMode = true;
				SpriteCache.switchScreen(this, page);
				page.repaint();
				return;
			}
			// Send and back empty the box; okCmd keeps the text for the '*' table search.
			if (c != okCmd)
			{
				inputBox.setString("");
			}
			showBack();
		}
		else if (d == page)
		{
			if (c == speakCmd)
			{
				inputBox.setTitle("发言");
				inputBox.setConstraints(TextField.ANY);
				inputBox.setString("");
				showInput(sendCmd, faceCmd);
			}
			else if (EmoticonCanvas.gridMode)
			{
				EmoticonCanvas.gridMode = false;
				display.setCurrent(inputBox);
			}
			else
			{
				showBack();
			}
		}
		else if (c == selectCmd)
		{
			lobby.showConfirm();
		}
		else if (c == sitCmd)
		{
			lobby.sit();
		}
		else if (c == watchCmd)
		{
			lobby.watch();
		}
		else if (c == chatCmd)
		{
			showChat();
			refreshChat();
		}
		else if (c == backCmd)
		{
			// Back leaves the seat view for the table grid, and the grid for the main menu.
			if (LobbyCanvas.confirmMode)
			{
				lobby.hideConfirm();
			}
			else
			{
				lobby.backToMenu();
			}
		}
	}
}
