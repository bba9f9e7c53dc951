package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

import main.Main;

/**
 * The session: connects to the server named by the JAD, logs in, reads the server's lines and
 * hands them to the lobby and the battle screen. Lines start with a four-digit code and carry
 * their values as a query (code?k=v&k=v). Without a server, startOffline opens a local session:
 * a one-seat table "0" with the user in seat 1, answered here and sending nothing.
 */
public class GameManager implements Runnable
{
	/**
	 * Volatile because the MIDlet thread sets it and the reader thread polls it.
	 */
	public static volatile boolean running = false;
	public static boolean alive = false;
	public static boolean connected = false;
	public static boolean offline = false;
	public static String user = "";
	public static String room = "1";
	public static String currentId = "0";
	public static String mySeat = "";
	/**
	 * 0 away from a table, 2 seated, 6 watching, as set by 1009, 1010 and startOffline.
	 */
	public static int gameMode = 0;
	public static final Hashtable playerInfo = new Hashtable();
	public static DataTable table = null;
	public static final Vector unreadMessages = new Vector();
	/**
	 * Null until a 1002 line arrives, and again after the connection drops.
	 */
	public static Vector pages = null;
	public static int pageIndex = 0;
	/** Field names of a player record, in record order: [0] id ... [12] table. */
	public static final String[] playerKeys = {"id", "nm", "sc", "wn", "ls", "rt", "lv", "st", "x8", "x9", "xa", "av", "tb"};
	/**
	 * Null while unconnected; sendRequest copies the reference to a local first, so run resetting
	 * it cannot make a write fail on null.
	 */
	private static OutputStream out = null;

	public static final void start()
	{
		table = DataTable.open("", playerInfo, null);
		new Thread(new GameManager()).start();
	}

	/**
	 * Connects and reads lines until the connection drops, then tries again while the MIDlet
	 * runs. Each line is read as bytes and decoded as UTF-8.
	 */
	public void run()
	{
		String url = ViewRegistry.app.getAppProperty("Popo-Server");
		while (running)
		{
			try
			{
				StreamConnection connection = (StreamConnection)Connector.open(url);
				InputStream in = connection.openInputStream();
				out = connection.openOutputStream();
				// The saved u and w values, stored from the last 1001 reply, go out with the login
				// line.
				String[] info = RecordStoreUtil.loadUserInfo();
				sendRequest("0001?g=" + ViewRegistry.currentName() + "&v=" + ViewRegistry.findVersion(ViewRegistry.currentName())
						+ "&u=" + info[0] + "&w=" + info[1] + "&i=" + RecordStoreUtil.loadLastId() + "\n", 0);
				StringBuffer line = new StringBuffer();
				int b;
				// Bytes are appended one per char and decoded as UTF-8 only at the newline, so
				// multi-byte characters are rebuilt from the whole line; a final line without a
				// newline is dropped.
				while ((b = in.read()) != -1)
				{
					if (b == '\n')
					{
						handleLine(RecordStoreUtil.decodeUtf8(line.toString()));
						line.setLength(0);
					}
					else
					{
						line.append((char)b);
					}
				}
				connection.close();
			}
			catch (Exception ex)
			{
			}
			out = null;
			pages = null;
			// Offline play keeps alive and connected true after the link drops; otherwise both
			// become false.
			alive = connected = offline;
			ViewRegistry.app.cover.repaint();
			try
			{
				Thread.sleep(3000);
			}
			catch (InterruptedException ex)
			{
			}
		}
	}

	/**
	 * Writes one line to the server; the wait argument is not used. Nothing is sent without a
	 * connection or in the offline round.
	 */
	public static final void sendRequest(String line, int wait)
	{
		OutputStream o = out;
		if (o == null || offline)
		{
			return;
		}
		try
		{
			// Locked on the stream so lines written by different threads do not interleave.
			synchronized (o)
			{
				o.write(line.getBytes("UTF-8"));
				o.flush();
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * Asks for a named page: "gameinidata" answers 2010, "gameenddata" 2011. No caller passes
	 * params or extra, and they are not sent.
	 */
	public static final void requestPage(String name, Hashtable params, String extra)
	{
		if (offline)
		{
			// Only gameinidata gets a local answer; other names are ignored offline.
			BattleScreen engine = (BattleScreen)ViewRegistry.engine;
			if (name.equals("gameinidata"))
			{
				// a new single-player session starts at 0:0
				engine.handleItem(2010, "2010?s=0&w1=0&w2=0");
			}
			return;
		}
		sendRequest("0034?n=" + name + "\n", 0);
	}

	/** This player is ready for the next round; offline the round starts at once. */
	public static final void sendReady()
	{
		if (offline)
		{
			// The request below is dropped by sendRequest while offline, so only the local start
			// happens.
			ViewRegistry.engine.startPlay();
		}
		sendRequest("0036\n", 0);
	}

	/** This player lost the round. */
	public static final void sendLoss()
	{
		sendRequest("0033\n", 0);
	}

	/** Leaves the table, and with back shows the lobby; the offline round returns to the menu. */
	public static final void leaveTable(boolean back)
	{
		if (ViewRegistry.engine != null)
		{
			// The engine is finished before the seat and mode are reset.
			ViewRegistry.engine.finish();
		}
		gameMode = 0;
		mySeat = "";
		if (offline)
		{
			offline = false;
			table.remove("0");
			// Back to the online state: connected again only if a link is open.
			alive = connected = (out != null);
			ViewRegistry.app.showMainMenu();
			return;
		}
		sendRequest("0032\n", 0);
		if (back)
		{
			ViewRegistry.app.showLobby();
		}
	}

	public static final void enterTable(String tableId, String userId)
	{
		currentId = tableId;
		user = userId;
	}

	public static final void startOffline()
	{
		// The name falls back from the session user to the saved user, then to a default.
		String id = user;
		if (id.equals(""))
		{
			id = RecordStoreUtil.loadUserInfo()[0];
		}
		if (id.equals(""))
		{
			id = "玩家";
		}
		if (playerInfo.get(id) == null)
		{
			// A blank record in playerKeys order: id and nm are the id, lv is "1", st "2" and the
			// rest "0".
			playerInfo.put(id, new String[]{id, id, "0", "0", "0", "0", "1", "2", "0", "0", "0", "0", "0"});
		}
		table.put("0", new String[]{"0", "0", id, "", "2", ""});
		offline = true;
		alive = connected = true;
		gameMode = 2;
		mySeat = "1";
		currentId = "0";
		openEngine();
	}

	private static final void openEngine()
	{
		EngineCanvas engine = ViewRegistry.getEngine();
		// fullScreenB is set first because showBattle shows and sizes that screen.
		Main.fullScreenB = engine;
		engine.setCommands();
		engine.playerSat(0);
		((BattleScreen)engine).startThread();
		engine.enterGame();
		ViewRegistry.app.showBattle();
	}

	/** Acts on one line from the server. */
	public static final void handleLine(String line)
	{
		int code = RecordStoreUtil.parseHeaderCode(line);
		// Skips the four digits and the '?': "1005?a=1" gives "a=1", and a line of five characters
		// or fewer gives an empty body.
		String body = line.length() > 5 ? line.substring(5) : "";
		Main app = ViewRegistry.app;
		EngineCanvas engine = ViewRegistry.engine;
		switch (code)
		{
		case 1001:
			// logged in: keep the (new or same) user
			user = RecordStoreUtil.getQueryParam(line, "u");
			room = RecordStoreUtil.getQueryParam(line, "r");
			RecordStoreUtil.saveUserInfo(user, RecordStoreUtil.getQueryParam(line, "w"), RecordStoreUtil.getQueryParam(line, "i"));
			alive = connected = true;
			break;
		case 1002:
			pages = RecordStoreUtil.parseFieldRecords(body, new String[]{"pi", "pt", "px"});
			app.cover.repaint();
			break;
		case 1003:
			// Records are keyed by their id field, so a repeat replaces the older record.
			Vector records = RecordStoreUtil.parseFieldRecords(body, playerKeys);
			for (int i = 0; i < records.size(); i++)
			{
				String[] record = (String[])records.elementAt(i);
				playerInfo.put(record[0], record);
			}
			app.refreshScreens();
			break;
		case 1004:
			playerInfo.remove(RecordStoreUtil.getQueryParam(line, "id"));
			break;
		case 1005:
			table.setRows(body);
			app.refreshScreens();
			break;
		case 1006:
			// a seat was left
			String left = RecordStoreUtil.getQueryParam(line, "t");
			String seat = RecordStoreUtil.getQueryParam(line, "p");
			table.clearSeat(left, seat);
			// The notice needs all of these: the leaver's table is this one, this player is at a
			// table, the seat is not this player's, and the engine is still running.
			if (left.equals(currentId) && gameMode != 0 && !seat.equals(mySeat) && engine != null && !engine.isStopped())
			{
				app.notice("对方离开了");
				engine.opponentLeft();
			}
			app.refreshScreens();
			break;
		case 1007:
			unreadMessages.addElement(RecordStoreUtil.getQueryParam(line, "f") + ":" + RecordStoreUtil.getQueryParam(line, "m") + "  ");
			break;
		case 1008:
			app.notice(RecordStoreUtil.getQueryParam(line, "m"));
			break;
		case 1009:
			// seated, still in the lobby
			app.lobby.enterSelectedTable();
			mySeat = RecordStoreUtil.getQueryParam(line, "p");
			gameMode = 2;
			app.refreshScreens();
			break;
		case 1010:
			// the table's game is entered, seated (2) or watching (6)
			currentId = RecordStoreUtil.getQueryParam(line, "t");
			mySeat = RecordStoreUtil.getQueryParam(line, "p");
			gameMode = Integer.parseInt(RecordStoreUtil.getQueryParam(line, "m"));
			openEngine();
			break;
		case 1011:
			// both players are ready
			engine.startPlay();
			break;
		case 1013:
			// a player sat down at this table
			if (engine != null)
			{
				engine.playerSat(Integer.parseInt(RecordStoreUtil.getQueryParam(line, "p")));
			}
			break;
		case 2002:
		case 2006:
		case 2010:
		case 2011:
			if (engine != null)
			{
				// The engine receives the whole line, code included, not the body.
				engine.handleItem(code, line);
			}
			break;
		}
	}
}
