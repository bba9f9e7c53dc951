/*
 * Runs the MIDlet in a child JVM through main and reads its exit status. Status 0 means the Ticker
 * thread stopped within 5 s, 1 means it is still alive and 3 means no Ticker was found. With only
 * the jad argument, --quit is passed and exit is chosen straight away; with a second argument, a
 * single-player round is played first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/**
 * Exit (entry 4) ends the MIDlet: run in a JVM of its own, started with --quit, it ends; started
 * without it, after a single-player round, the round's key repeat thread ends.
 */
public class ExitTest
{
	public static void main(String[] args) throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		boolean quit = args.length == 1;
		java.util.List<String> start = new java.util.ArrayList<>(java.util.Arrays.asList("--rms", "memory", "--appclassloader", "system", "--propertiesjad", args[0], "main.Main"));
		if (quit)
		{
			// Inserting at index 4 puts --quit after the system pair and before --propertiesjad,
			// so each option pair stays together.
			start.add(4, "--quit");
		}
		org.microemu.app.Headless.main(start.toArray(new String[0]));
		if (!quit)
		{
			CoverCanvas.menuIndex = 2;
			Midlet.press(ViewRegistry.app.cover, Canvas.FIRE);
			ViewRegistry.app.showMainMenu();
		}
		CoverCanvas.menuIndex = 4;
		Midlet.press(ViewRegistry.app.cover, Canvas.FIRE);
		if (quit)
		{
			// The 20 s sleep outlasts the parent's 15 s wait, so this case passes only if the
			// program ends the process itself with status 0.
			Thread.sleep(20000);
		}
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			if (t instanceof Ticker)
			{
				t.join(5000);
				System.exit(t.isAlive() ? 1 : 0);
			}
		}
		System.exit(3);
	}

	private static int exit(String... args) throws Exception
	{
		File jad = new File("target/exit.jad");
		java.nio.file.Files.write(jad.toPath(), "MIDlet-Name: Popo\nMIDlet-Vendor: unnamed\nMIDlet-Version: 1.3\nMIDlet-1: Popo, , main.Main\n".getBytes("UTF-8"));
		java.util.List<String> command = new java.util.ArrayList<>(java.util.Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), ExitTest.class.getName(), jad.getPath()));
		command.addAll(java.util.Arrays.asList(args));
		// The log goes to target/exit0.log or target/exit1.log, depending on the argument count.
		Process p = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(new File("target/exit" + args.length + ".log")).start();
		assertTrue(p.waitFor(15, TimeUnit.SECONDS));
		return p.exitValue();
	}

	@Test
	public void exitEntryEndsTheMidlet() throws Exception
	{
		assertEquals(0, exit());
	}

	@Test
	public void exitEndsTheKeyRepeatThreadOfARoundPlayed() throws Exception
	{
		assertEquals(0, exit("no-quit"));
	}
}
