package unnamed;

public class Ticker extends Thread {
	private final GameListener handler;
	public static long sleepMillis = 15;

	private static volatile long idleTicks = 0;
	private static volatile int  pendingValue      = 0;
	public  static byte timeoutTicks = 10;

	public Ticker(GameListener handler) {
		this.handler = handler;
	}

	public void reset(int value) {
		idleTicks = 0;
		pendingValue = value;
	}

	public void cancelIfPending(int value) {
		if(value==pendingValue)pendingValue = 0;
	}

	/**
	 * Spins while nothing is pending; past timeoutTicks, adjustCursor fires every tick until reset or
	 * cancelIfPending. Counters are static, shared by all instances.
	 */
	public void run() {
		while (GameManager.running) {
			while (pendingValue==0 && GameManager.running) {
				Thread.yield();
			}
			idleTicks++;
			if (idleTicks>timeoutTicks)handler.adjustCursor(pendingValue);
			try { Thread.sleep(sleepMillis); } catch (InterruptedException e) { }
		}
	}
}
