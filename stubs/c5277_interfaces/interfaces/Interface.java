// Replacement for the host API's Interface: a line to a device, or to the devices behind it.
package c5277_interfaces.interfaces;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.listeners.InterfaceReceiver;

import java.util.HashMap;

public abstract class Interface {
    // ms that a reply may take when the caller gives no time-out
    private static final long DEFAULT_TIMEOUT = 100L;
    private InterfaceReceiver listener;

    public Interface(EInterfaceType _type, HashMap<Integer, String> _params) {
    }

    public abstract EProcResult connect(HashMap<Integer, String> _params);

    public abstract Packet communicate(Packet _reqvPacket, int _expectedSize, long _timeout, boolean _silentMode);

    public abstract EProcResult disconnect();

    public Packet communicate(Packet _reqvPacket, int _expectedSize, boolean _silentMode) {
        return communicate(_reqvPacket, _expectedSize, DEFAULT_TIMEOUT, _silentMode);
    }

    // the receiver that the frames coming in on this interface go to
    public void setHandler(InterfaceReceiver _listener) {
        listener = _listener;
    }
}
