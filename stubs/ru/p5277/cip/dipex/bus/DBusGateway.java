// Replacement for the DIPEX library's DBusGateway: the base of a gateway driver, with what the host hands it
// and the DBus executor.
package ru.p5277.cip.dipex.bus;

import c5277_interfaces.GatewayHandler;
import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;
import c5277_interfaces.listeners.InterfaceReceiver;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class DBusGateway extends Instance {
    protected Interface iface;
    protected GatewayHandler handler;
    protected HashMap<Integer, String> params;
    protected InterfaceReceiver receiver;
    protected final AtomicBoolean receiverLock = new AtomicBoolean(false);
    protected String version;
    protected final DBusExecutor dbus = new DBusExecutor();
    private Instance parentInstance;

    public DBusGateway(LogHandler _log, long _timeDelta) {
        super(_log, _timeDelta);
    }

    public EProcResult init(Instance _parentInstance, GatewayHandler _handler, Interface _iface, HashMap<Integer, String> _params) {
        parentInstance = _parentInstance;
        handler = _handler;
        iface = _iface;
        return EProcResult.OK;
    }

    public String getVersion() {
        return version;
    }
}
