package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Exit (entry 4) ends the MIDlet: run in a JVM of its own, started with --quit, it ends. */
public class ExitTest
{
	public static void main(String[] args) throws Exception
	{
		System.setProperty("java.awt.headless", "true");
		org.microemu.app.Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "--quit", "--propertiesjad", args[0], "main.Main"});
		CoverCanvas.menuIndex = 4;
		Midlet.press(ViewRegistry.app.cover, Canvas.FIRE);
		Thread.sleep(20000);
	}

	@Test
	public void exitEntryEndsTheMidlet() throws Exception
	{
		File jad = new File("target/exit.jad");
		java.nio.file.Files.write(jad.toPath(), "MIDlet-Name: Popo\nMIDlet-Vendor: unnamed\nMIDlet-Version: 1.3\nMIDlet-1: Popo, , main.Main\n".getBytes("UTF-8"));
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), ExitTest.class.getName(), jad.getPath())
				.redirectErrorStream(true).redirectOutput(new File("target/exit.log")).start();
		assertTrue(p.waitFor(15, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
	}
}
