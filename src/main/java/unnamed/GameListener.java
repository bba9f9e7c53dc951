/*
 * Lets a screen respond to an action repeated while a key is held.
 */
package unnamed;

/**
 * Receives the Ticker's key repeat: the game action held past the timeout.
 */
public interface GameListener
{
	void adjustCursor(int action);
}
