/*
 * Stand-in for the Wireless Messaging API (JSR-120), which no registry serves:
 * only the members that the game and the stand-in SMS network call.
 */
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Unlike JSR-120, this stub has no receive, listener or type constants.
 */
public interface MessageConnection extends Connection {

	Message newMessage(String type);

	void send(Message message) throws IOException;
}
