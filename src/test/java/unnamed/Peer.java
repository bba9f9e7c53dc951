/*
 * Logs in a second player over its own socket. A daemon thread queues every line the server sends,
 * and the constructor sends a 0001 login and takes the user name from the 1001 reply. expect then
 * consumes the queue in order, dropping lines that do not match.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Another player: a plain client of the server stand-in that sends lines and keeps what it gets. */
public class Peer
{
	/**
	 * Taken from the server's 1001 reply, not from the argument, so empty credentials yield
	 * whatever name the server assigns.
	 */
	public final String user;
	private final Socket socket;
	private final OutputStream out;
	private final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();

	public Peer(String user, String password) throws Exception
	{
		// Midlet.port is set only by Midlet.app, which must have run first.
		socket = new Socket("127.0.0.1", Midlet.port);
		out = socket.getOutputStream();
		BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
		Thread reader = new Thread(() -> {
			try
			{
				// The loop ends quietly when the socket closes or fails.
				for (String line; (line = in.readLine()) != null;)
				{
					lines.add(line);
				}
			}
			catch (Exception closed)
			{
			}
		});
		reader.setDaemon(true);
		reader.start();
		send("0001?g=Popo&v=5&u=" + user + "&w=" + password + "&i=-1");
		this.user = RecordStoreUtil.getQueryParam(expect("1001"), "u");
	}

	public Peer() throws Exception
	{
		this("", "");
	}

	public void send(String line) throws Exception
	{
		out.write((line + "\n").getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	/** The next line starting with code, skipping others; fails after five seconds. */
	public String expect(String code) throws Exception
	{
		// Lines skipped on the way are discarded, so a later expect cannot find them.
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;)
		{
			String line = lines.poll(100, TimeUnit.MILLISECONDS);
			if (line != null && line.startsWith(code))
			{
				return line;
			}
		}
		throw new AssertionError("no " + code + " for " + user);
	}

	public void close() throws Exception
	{
		socket.close();
	}
}
