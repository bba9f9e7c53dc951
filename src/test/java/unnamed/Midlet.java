/*
 * Besides booting, it gives tests a phone's inputs. press, pick and command all post their work
 * with callSerially and block until it has run, so a test's next line sees the effects. waitFor
 * covers whatever happens asynchronously, such as screen switches, by polling a condition on the
 * test thread. atMenu resets between tests by returning to the menu and waiting until no thread is
 * inside BattleScreen.run. port is filled in by app, so Peer and anything else connecting to the
 * server needs app to have run first.
 */
package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import main.Main;

/**
 * Starts, once per test run, the server stand-in on a free port and the real MIDlet in-process
 * (MicroEmulator headless) with a JAD pointing at it, then waits for the login.
 */
public class Midlet
{
	public static int port;
	private static Main app;

	/**
	 * Synchronized and cached, so only the first call starts the server and the emulator; every
	 * later call returns the same Main.
	 */
	public static synchronized Main app() throws Exception
	{
		if (app != null)
		{
			return app;
		}
		// Binding port 0 lets the system choose a free port, which is closed at once so the server
		// process can bind it.
		ServerSocket probe = new ServerSocket(0);
		port = probe.getLocalPort();
		probe.close();
		// Runs the server from its source file with the test JVM's own java, using relative paths,
		// so the working directory must be the project root; all output goes to target/server.log.
		Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java", "" + port)
				.redirectErrorStream(true).redirectOutput(new File("target/server.log")).start();
		// The server process is destroyed when the test JVM exits.
		Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
		// Tries to connect up to 100 times, 200 ms apart, which is about 20 seconds, until the
		// server accepts.
		for (int i = 0; i < 100; i++)
		{
			try
			{
				new Socket("127.0.0.1", port).close();
				break;
			}
			catch (Exception notYet)
			{
				Thread.sleep(200);
			}
		}
		File jad = new File("target/test.jad");
		try (FileWriter w = new FileWriter(jad))
		{
			// Popo-Server carries the socket URL with the chosen port, beside the standard MIDlet
			// attributes that name main.Main.
			w.write("MIDlet-Name: Popo\nMIDlet-Vendor: unnamed\nMIDlet-Version: 1.3\nMIDlet-1: Popo, , main.Main\n"
					+ "Popo-Server: socket://127.0.0.1:" + port + "\n");
		}
		System.setProperty("java.awt.headless", "true");
		// Loading the MIDlet with the system class loader makes its classes the ones the test
		// loads, so statics such as ViewRegistry.app and GameManager.pages are shared with the
		// tests; record stores are kept in memory.
		org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--propertiesjad", jad.getPath(), "main.Main"});
		app = ViewRegistry.app;
		// Waits up to ten seconds for the pages and the connection; the result is not checked, so
		// a slow login only shows up in later assertions.
		waitFor(() -> GameManager.pages != null && GameManager.connected);
		return app;
	}

	/**
	 * Shows the menu, which leaves any table, and waits until the last test's battle loop has
	 * ended, so that it cannot act on the next session.
	 */
	public static Main atMenu() throws Exception
	{
		app().showMainMenu();
		// Scans every live thread's stack for a frame of BattleScreen.run, for up to ten seconds.
		if (!waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(java.util.Arrays::stream)
				.noneMatch(f -> f.getClassName().equals("unnamed.BattleScreen") && f.getMethodName().equals("run"))))
		{
			throw new AssertionError("the battle loop did not end");
		}
		return app;
	}

	public interface Condition
	{
		boolean holds() throws Exception;
	}

	/** Waits up to ten seconds for the condition; false if it never held. */
	public static boolean waitFor(Condition c) throws Exception
	{
		// 200 polls 50 ms apart give the ten seconds; the condition runs on the calling thread and
		// may act, as the tests' FIRE-pressing conditions do.
		for (int i = 0; i < 200; i++)
		{
			if (c.holds())
			{
				return true;
			}
			Thread.sleep(50);
		}
		return false;
	}

	public static Displayable current()
	{
		return Display.getDisplay(app).getCurrent();
	}

	public interface Action
	{
		void run() throws Exception;
	}

	/**
	 * Runs the action on the event thread, where the phone's keys and commands arrive, after the
	 * screen changes and paints queued before it, and waits for it.
	 */
	public static void onEventThread(Action action) throws Exception
	{
		// The one-element array carries a failure out of the lambda, and the latch lets the test
		// thread block until the queued job has run.
		Throwable[] failed = new Throwable[1];
		java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
		Display.getDisplay(ViewRegistry.app).callSerially(() -> {
			try
			{
				action.run();
			}
			catch (Throwable t)
			{
				failed[0] = t;
			}
			done.countDown();
		});
		// Times out after ten seconds with an AssertionError; a failure inside the action is
		// rethrown wrapped in an ExecutionException.
		if (!done.await(10, java.util.concurrent.TimeUnit.SECONDS))
		{
			throw new AssertionError("the event thread did not take the action");
		}
		if (failed[0] != null)
		{
			throw new java.util.concurrent.ExecutionException(failed[0]);
		}
	}

	/** Presses a game action on a canvas, as the phone's key would. */
	public static void press(Canvas canvas, int action) throws Exception
	{
		// keyPressed and keyReleased are protected on Canvas, so they are reached by reflection;
		// invoke still dispatches to the screen's override.
		int key = canvas.getKeyCode(action);
		java.lang.reflect.Method m = Canvas.class.getDeclaredMethod("keyPressed", int.class);
		m.setAccessible(true);
		java.lang.reflect.Method r = Canvas.class.getDeclaredMethod("keyReleased", int.class);
		r.setAccessible(true);
		// Press and release run in one job, so no key is left held and nothing repeats.
		onEventThread(() -> {
			m.invoke(canvas, key);
			r.invoke(canvas, key);
		});
	}

	/** Picks the entry named label in the '#' menu List now shown, as its select key would. */
	public static void pick(String label) throws Exception
	{
		// The wait's result is ignored; if no List is shown, the cast fails.
		waitFor(() -> current() instanceof List);
		List list = (List)current();
		for (int i = 0; i < list.size(); i++)
		{
			if (list.getString(i).equals(label))
			{
				// Selects the entry and then hands SELECT_COMMAND to Main, which is taken to be
				// the List's listener.
				list.setSelectedIndex(i, true);
				onEventThread(() -> app.commandAction(List.SELECT_COMMAND, list));
				return;
			}
		}
		throw new AssertionError("no menu entry " + label);
	}

	/** Runs the command with this label of a screen, as its soft key would. */
	public static void command(Displayable d, String label) throws Exception
	{
		// getCommands and getCommandListener are not public MIDP API, so they are read by
		// reflection from the emulator's Displayable.
		java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
		commands.setAccessible(true);
		java.lang.reflect.Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		listener.setAccessible(true);
		java.util.Vector v = (java.util.Vector)commands.invoke(d);
		for (int i = 0; i < v.size(); i++)
		{
			Command c = (Command)v.elementAt(i);
			// The first command with a matching label runs, through the screen's own listener, on
			// the event thread.
			if (c.getLabel().equals(label))
			{
				javax.microedition.lcdui.CommandListener l = (javax.microedition.lcdui.CommandListener)listener.invoke(d);
				onEventThread(() -> l.commandAction(c, d));
				return;
			}
		}
		throw new AssertionError("no command " + label);
	}
}
