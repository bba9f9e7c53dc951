/*
 * Wraps a deferred callback as a TimerTask: when a Timer runs it, the stored type, key and params
 * are passed unchanged to the owner's handle method.
 */
package unnamed;

import java.util.Hashtable;
import java.util.TimerTask;

public class DelayedCall extends TimerTask {

	private EventListener owner = null;
	private String key;
	private Hashtable params;
	private int type;
	public static int TYPE_SHOW = 1;
	public static int TYPE_REQUEST = 2;
	public static int TYPE_REFRESH = 3;
	public static int TYPE_CLOSE = 4;

	public DelayedCall(EventListener owner, int type, String key, Hashtable params) {
		this.owner = owner;
		this.type = type;
		this.key = key;
		this.params = params;
	}

	public void run() {
		owner.handle(type, key, params);
	}
}
