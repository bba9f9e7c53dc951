/*
 * Callback contract: implementers receive an id, a message and an untyped Hashtable of parameters.
 */
package unnamed;

import java.util.Hashtable;

public interface EventListener
{
    void handle(int id, String message, Hashtable params);
}
