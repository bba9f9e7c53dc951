package unnamed;

public class Ticker extends Thread {
	private final GameListener handler;
	public static long sleepMillis = 15;

	private static volatile long heldTicks = 0;
	private static volatile int  heldAction      = 0;
	public  static byte timeoutTicks = 10;

	public Ticker(GameListener handler) {
		this.handler = handler;
	}

	public void hold(int value) {
		heldTicks = 0;
		heldAction = value;
	}

	public void release(int value) {
		if(value==heldAction)heldAction = 0;
	}

	/**
	 * Spins while nothing is held; past timeoutTicks, adjustCursor fires every tick until hold or
	 * release. Counters are static, shared by all instances.
	 */
	public void run() {
		while (GameManager.running) {
			while (heldAction==0 && GameManager.running) {
				Thread.yield();
			}
			heldTicks++;
			if (heldTicks>timeoutTicks)handler.adjustCursor(heldAction);
			try { Thread.sleep(sleepMillis); } catch (InterruptedException e) { }
		}
	}
}
