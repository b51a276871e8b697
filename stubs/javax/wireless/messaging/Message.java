// Stand-in for the phone's Wireless Messaging API (JSR 120): a message to send.
package javax.wireless.messaging;

public interface Message {
}
