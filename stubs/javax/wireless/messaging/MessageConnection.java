// Stand-in for the phone's Wireless Messaging API (JSR 120), which neither MicroEmulator nor
// Maven Central has: only the members GfxUtil.sendSms calls. The phone supplies the real one.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
