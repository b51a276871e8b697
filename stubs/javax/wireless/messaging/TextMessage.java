// Stand-in for the phone's Wireless Messaging API (JSR 120): a text message.
package javax.wireless.messaging;

public interface TextMessage extends Message {
    /**
     * Lacks getPayloadText, unlike JSR 120.
     */
    void setPayloadText(String text);
}
