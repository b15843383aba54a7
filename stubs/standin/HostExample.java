// Stand-in for the host program that loads the driver: a plain example that does the host's part on the
// adapter's stand-in, devices 1, 2 and 3 on its line.
// java -cp target/classes standin.HostExample BUS_TYPE=DBus 1 2 9  (params as NAME=value, then DBus addresses)
package standin;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.GatewayHandler;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.interfaces.Interface;
import ru.p5277.cip.dipex.bus.DBusPacket;
import ru.p5277.cip.dipex.bus.functions.DBusFunctIdent;
import root.x0002x0101_dipex_usb_dbus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HostExample {
    public static void main(String[] _args) throws InterruptedException {
        HashMap<Integer, String> params = new HashMap<Integer, String>();
        List<Integer> addresses = new ArrayList<Integer>();
        for (String arg : _args) {
            String[] pair = arg.split("=", 2);
            if (2 == pair.length) {
                params.put(EParamType.valueOf(pair[0]).getId(), pair[1]);
            } else {
                addresses.add(Integer.valueOf(arg));
            }
        }
        DipexUsbAdapter adapter = new DipexUsbAdapter(1, 2, 3);
        LogHandler log = new LogHandler() {
            public void log(long _time, ELogType _type, String _text) {
                System.out.println("log " + _type + " " + _text);
            }
        };
        GatewayHandler handler = new GatewayHandler() {
            public byte[] received(Interface _iface, Packet _packet) {
                System.out.println("handler got " + _packet);
                return ((DBusPacket)_packet).getFunction().getBody();
            }
        };
        x0002x0101_dipex_usb_dbus gateway = new x0002x0101_dipex_usb_dbus(log, 0);
        System.out.println("version " + gateway.getVersion());
        System.out.println("init " + gateway.init(null, handler, adapter, params));
        gateway.receiverInit();
        for (Integer address : addresses) {
            Interface child = gateway.getNextIface(0, EInterfaceType.DBUS, 0, params);
            System.out.println("connect " + address + " " + child.connect(null));
            System.out.println("identify " + address + " " + child.communicate(new DBusPacket(address, new DBusFunctIdent()), 0, false));
        }
        // the device's part: device 1 sends the gateway a request (function 0x10, sequence number 0x7F, body 0x2A)
        adapter.request(new byte[] {1, 0x7F, 0x10, 0x2A});
        Thread.sleep(100);
        for (byte[] frame : adapter.getBus()) {
            System.out.println("on the line " + new Packet(frame, frame.length));
        }
        byte[] line = adapter.getLine();
        System.out.println("adapter's line " + (null == line ? "not set" : new Packet(line, line.length)));
        gateway.disable();
        System.out.println("info " + gateway.info(new DeviceInfo(), false));
    }
}
