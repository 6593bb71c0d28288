/*
 * Stand-in for the Wireless Messaging API (JSR-120), which no registry serves:
 * only the members that the game and the stand-in SMS network call.
 */
package javax.wireless.messaging;

public interface Message {

	String getAddress();

	void setAddress(String address);
}
