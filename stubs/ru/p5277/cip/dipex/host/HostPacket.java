// Replacement for the DIPEX library's HostPacket: a host function for the USB adapter, its code byte, then its body.
package ru.p5277.cip.dipex.host;

import c5277_interfaces.Packet;
import ru.p5277.cip.dipex.host.functions.HostFunct;

public class HostPacket extends Packet {
    public HostPacket(HostFunct _function) {
        this(_function.getData());
    }

    private HostPacket(byte[] _data) {
        super(_data, _data.length);
    }
}
