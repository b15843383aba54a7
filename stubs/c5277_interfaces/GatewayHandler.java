// Replacement for the host API's GatewayHandler: the host's callback for the frames that a gateway gets.
package c5277_interfaces;

import c5277_interfaces.interfaces.Interface;

public interface GatewayHandler {
    // gets each incoming frame; for a request, gives the answer's body, or null
    byte[] received(Interface _iface, Packet _packet);
}
