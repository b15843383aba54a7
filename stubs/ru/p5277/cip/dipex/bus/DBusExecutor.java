// Replacement for the DIPEX library's DBus executor: hands each incoming frame to the host and answers requests.
package ru.p5277.cip.dipex.bus;

import c5277_interfaces.GatewayHandler;
import c5277_interfaces.interfaces.Interface;
import ru.p5277.cip.dipex.bus.functions.DBusFunct;
import ru.p5277.cip.dipex.bus.functions.DBusFunctCode;

public class DBusExecutor {
    // the response to a request, with the body that the host gave; null for any other frame
    public DBusPacket exec(Interface _iface, DBusPacket _packet, GatewayHandler _handler) {
        byte[] body = _handler.received(_iface, _packet);
        DBusFunctCode code = _packet.getFunction().getCode();
        if (code.isResponse()) {
            return null;
        }
        return new DBusPacket(_packet.getAddress(), _packet.getSeqNum(), new DBusFunct(code.getResponse(), body));
    }
}
