/*
 * Bridges a DBus-style bus to a host adapter reached through a parent interface, wrapping each bus
 * exchange in host commands. init connects the parent interface and, in DBus mode, configures the
 * adapter UART. getNextIface hands out child interfaces whose communicate sends a frame as a
 * send-data command and collects the reply, either by polling get-data itself or, when a receiver
 * exists, by asking the receiver for the packet with the matching sequence number. receiverInit
 * creates that receiver, which polls the adapter and routes incoming frames through dbus.exec. The
 * receiverLock flag keeps the child's send step and the receiver's poll from overlapping on the
 * shared host link.
 */
package root;

import c5277_interfaces.DeviceInfo;
import c5277_interfaces.GatewayHandler;
import c5277_interfaces.LogHandler;
import c5277_interfaces.Packet;
import c5277_interfaces.enums.EBusType;
import c5277_interfaces.enums.EInterfaceType;
import c5277_interfaces.enums.ELogType;
import c5277_interfaces.enums.EParamType;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.enums.ESerialParity;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;
import c5277_interfaces.listeners.InterfaceReceiver;

import java.util.HashMap;

import ru.p5277.cip.dipex.bus.DBusGateway;
import ru.p5277.cip.dipex.bus.DBusPacket;
import ru.p5277.cip.dipex.bus.functions.DBusFunctIdent;
import ru.p5277.cip.dipex.host.HostPacket;
import ru.p5277.cip.dipex.host.functions.HostFunctGetData;
import ru.p5277.cip.dipex.host.functions.HostFunctSendData;
import ru.p5277.cip.dipex.host.functions.HostFunctSetUart;

public class x0002x0101_dipex_usb_dbus extends DBusGateway {
    // member constants
    private static final int UART_FACTOR = 1000000;
    /**
     * Status value in the first byte of an adapter reply that marks success; any other value is
     * treated as failure or, for get-data, as nothing to read.
     */
    private static final int RESP_OK = 0x00;
    private static final int RESP_EMPTY_QUEUE = 0x03;
    /**
     * Base polling window in milliseconds; the polling loop in communicate waits twice this plus
     * the caller's timeout.
     */
    private static final long TIMEOUT = 200L;
    /**
     * Bus mode picked in init from the BUS_TYPE parameter; it decides whether the UART is set up,
     * whether a receiver may run and how child interfaces connect.
     */
    private EBusType busType;

    /**
     * Starts in DBus mode, so a gateway whose parameters lack a valid bus type keeps DBus
     * behaviour.
     */
    public x0002x0101_dipex_usb_dbus(LogHandler _log, long _timeDelta) {
        super(_log, _timeDelta);
        busType = EBusType.DBus;
        version = "0.1.3";
    }

    public EProcResult init(Instance _parentInstance, GatewayHandler _handler, Interface _iface, HashMap<Integer, String> _params) {
        EProcResult result = super.init(_parentInstance, _handler, _iface, _params);
        // parameters
        if (null != _params) {
            try {
                // A missing key makes valueOf get null and throw, and an unknown name throws too;
                // both are logged and busType keeps its previous value.
                busType = EBusType.valueOf(_params.get(EParamType.BUS_TYPE.getId()));
            } catch (Exception ex) {
                log(ELogType.ERR, ex);
            }
        }
        // connect to device
        result = _iface.connect(null);
        if (EProcResult.OK == result) {
            if (EBusType.DBus == busType) {
                try {
                    // set UART baudrate
                    HostPacket reqvPacket = new HostPacket(new HostFunctSetUart());
                    Packet respPacket = iface.communicate(reqvPacket, 1, true);
                    if (EProcResult.OK == respPacket.getResult()) {
                        if ((0xFF & respPacket.getData()[0]) != RESP_OK) {
                            result = EProcResult.INVALID_DATA;
                        }
                    }
                } catch (Exception ex) {
                    log(ELogType.ERR, ex);
                }
            } else {
                // Outside DBus mode any receiver is stopped and dropped, so child interfaces fall
                // back to polling in communicate.
                if (null != receiver) {
                    log(ELogType.INF, "receiver disabled");
                    receiver.disable();
                    receiver = null;
                }
            }
            // Parameters and the enabled flag are set only when the connect succeeded; on failure
            // the gateway stays disabled.
            params = _params;
            enabled.set(true);
        }
        return result;
    }

    /**
     * Only _params is used; each call builds a fresh child interface of type DBUS that talks
     * through iface and shares the gateway's busType and receiver.
     */
    public Interface getNextIface(Integer _parentIfaceNum, EInterfaceType _eit, Integer _ifaceNum, HashMap<Integer, String> _params) {
        final Interface nextIface = new Interface(EInterfaceType.DBUS, _params) {
            // DBus needs no setup and returns OK at once; RS485 programs the adapter UART from the
            // stored serial settings; any other bus type gives UNSUPPORTED. The _params argument
            // is ignored.
            public EProcResult connect(HashMap<Integer, String> _params) {
                EProcResult result = EProcResult.UNSUPPORTED;
                try {
                    if (EBusType.RS485 != busType) {
                        if (EBusType.DBus == busType) {
                            result = EProcResult.OK;
                        }
                        return result;
                    }
                    // A missing or non-numeric setting makes parsing throw, which the catch turns
                    // into FAULT.
                    int baudrate = Integer.parseInt(params.get(EParamType.SERIAL_BAUDRATE.getId()));
                    int databits = Integer.parseInt(params.get(EParamType.SERIAL_DATABIT_QNT.getId()));
                    int stopbits = Integer.parseInt(params.get(EParamType.SERIAL_STOPBIT_QNT.getId()));
                    ESerialParity parity = ESerialParity.valueOf(params.get(EParamType.SERIAL_PARITY.getId()));

                    HostPacket reqvBp = new HostPacket(new HostFunctSetUart(UART_FACTOR, baudrate, databits, stopbits,
                            parity));
                    Packet respBp = iface.communicate(reqvBp, 1, false);
                    // Either a failed exchange or a non-zero status byte reports UNSUPPORTED
                    // rather than FAULT.
                    if (EProcResult.OK != respBp.getResult() || (0xFF & respBp.getData()[0]) != RESP_OK) {
                        return EProcResult.UNSUPPORTED;
                    }
                    result = EProcResult.OK;
                } catch (Exception ex) {
                    log(ELogType.ERR, ex);
                    result = EProcResult.FAULT;
                }
                return result;
            }

            // An _expectedSize of -1 means send only; any other value also waits for a reply whose
            // length is compared against it. Synchronized so two callers of the same child cannot
            // interleave their send and receive steps.
            public synchronized Packet communicate(Packet _reqvPacket, int _expectedSize, long _timeout, boolean _silentMode) {
                // Starts as INVALID_DATA so a rejected send, or a poll that runs out of time, is
                // reported without further changes.
                Packet respPacket = new Packet(EProcResult.INVALID_DATA);
                try {
                    // send request
                    Packet respPacket2 = null;
                    // With no request data the send step is skipped and marked OK, which lets a
                    // caller only collect a pending reply.
                    if ((null != _reqvPacket) && (null != _reqvPacket.getData())) {
                        if (!_silentMode) {
                            log(ELogType.INF, "COMMUNICATE SEND", _reqvPacket.toString());
                        }
                        HostPacket reqvPacket = new HostPacket(new HostFunctSendData(_reqvPacket.getData()));
                        // With a receiver running, the flag is claimed before sending so the send
                        // cannot overlap a get-data poll in the receiver; wait releases the
                        // monitor and rechecks at least every 100 ms.
                        if (null != receiver) {
                            synchronized(receiverLock) {
                                while(!receiverLock.compareAndSet(false, true)) {
                                    receiverLock.wait(100);
                                }
                                try {
                                    respPacket2 = iface.communicate(reqvPacket, 1, false);
                                } finally {
                                    // The flag is cleared and waiters notified on every path, a
                                    // throw of the inner communicate included.
                                    receiverLock.set(false);
                                    receiverLock.notifyAll();
                                }
                            }
                        } else {
                            respPacket2 = iface.communicate(reqvPacket, 1, false);
                        }
                        // The send counts as accepted only when the adapter answers with RESP_OK
                        // in its single reply byte.
                        if (EProcResult.OK == respPacket2.getResult()) {
                            if ((0xFF & respPacket2.getData()[0]) == RESP_OK) {
                                respPacket.setResult(EProcResult.OK);
                            }
                        }
                    } else {
                        respPacket.setResult(EProcResult.OK);
                        if (!_silentMode) {
                            log(ELogType.INF, "COMMUNICATE SEND", "SKIP");
                        }
                    }
                    // response parsing
                    if (EProcResult.OK == respPacket.getResult()) {
                        if (-1 != _expectedSize) {
                            respPacket.setResult(EProcResult.INVALID_DATA);
                            // Without a receiver the reply is polled here: each round asks for a
                            // two-byte status and, on success, reads the announced number of
                            // bytes.
                            if (null == receiver) {
                                log(ELogType.INF, "COMMUNICATE", "NO LISTENER MODE");
                                HostPacket reqvPacket = new HostPacket(new HostFunctGetData());
                                long timestamp = System.currentTimeMillis();
                                // With _timeout 100 the loop runs for 2*200+100 = 500 ms, sleeping
                                // 10 ms between empty polls; running out leaves INVALID_DATA.
                                while (System.currentTimeMillis() - timestamp < (TIMEOUT * 2) + _timeout) {
                                    respPacket2 = iface.communicate(reqvPacket, 2, true);
                                    if (EProcResult.OK == respPacket2.getResult()) {
                                        // Only an OK status means data is queued; an empty queue
                                        // or an error status keeps polling. The second status byte
                                        // gives the number of bytes to read next, masked to 0..255.
                                        if (RESP_OK == (0xFF & respPacket2.getData()[0])) {
                                            respPacket2 = iface.communicate(null, (0xFF & respPacket2.getData()[1]), true);
                                            if (EProcResult.OK == respPacket2.getResult()) {
                                                respPacket = respPacket2;
                                                // The returned packet is the raw read; expecting 6
                                                // bytes and reading 4 gives PARTIAL, reading 6 gives
                                                // OK.
                                                if (_expectedSize == respPacket2.getLength()) {
                                                    respPacket.setResult(EProcResult.OK);
                                                } else {
                                                    respPacket.setResult(EProcResult.PARTIAL);
                                                }
                                            } else {
                                                respPacket.setResult(EProcResult.INVALID_DATA);
                                            }
                                            break;
                                        }
                                    }
                                    Thread.sleep(10);
                                }
                            } else {
                                // The receiver matches replies by the request's sequence number
                                // and waits up to 300 ms plus _timeout; a reply that is not a
                                // DBusPacket throws on the cast and ends as FAULT.
                                respPacket = (DBusPacket)receiver.getPacket(_reqvPacket.getSeqNum(), 300L + _timeout);
                                if (null != respPacket) {
                                    if (EProcResult.PARTIAL == respPacket.getResult()) {
                                        // A PARTIAL reply is promoted to OK when its function body
                                        // length equals _expectedSize, or when 0 was expected and
                                        // there is no body; otherwise it stays PARTIAL and the
                                        // mismatch is logged. Other results pass through
                                        // unchanged.
                                        if (((0 == _expectedSize) && (null == ((DBusPacket) respPacket).getFunction().getBody()))
                                                || ((null != ((DBusPacket) respPacket).getFunction().getBody())
                                                    && (_expectedSize == ((DBusPacket) respPacket).getFunction().getBody().length)))
                                        {
                                            respPacket.setResult(EProcResult.OK);
                                        } else {
                                            if (null != ((DBusPacket) respPacket).getFunction().getBody()) {
                                                log(ELogType.INF, "COMMUNICATE PARTIAL INFO", "expected:" + Integer.toString(_expectedSize)
                                                        + ", got:" + ((DBusPacket) respPacket).getFunction().getBody().length);
                                            } else {
                                                log(ELogType.INF, "COMMUNICATE PARTIAL INFO", "absent function body");
                                            }
                                        }
                                    }
                                } else {
                                    // A null packet means the receiver returned nothing within its
                                    // wait.
                                    respPacket = new DBusPacket(EProcResult.INVALID_DATA);
                                }
                            }
                            if (!_silentMode) {
                                log(ELogType.INF, "COMMUNICATE RECV", respPacket.toString());
                            }
                        } else {
                            if (!_silentMode) {
                                log(ELogType.INF, "COMMUNICATE RECV", "SKIP");
                            }
                        }
                    }
                } catch (Exception ex) {
                    // Any exception, an interrupted wait included, is logged and returned as FAULT
                    // on whatever packet was current.
                    log(ELogType.ERR, toString(), ex);
                    respPacket.setResult(EProcResult.FAULT);
                }
                return respPacket;
            }

            // Nothing to release; the parent interface stays connected and belongs to the gateway.
            public EProcResult disconnect() {
                return EProcResult.OK;
            }

            public String toString() {
                return "!parent iface:" + iface;
            }
        };
        // Replies for this child are routed through the current receiver; a child made before
        // receiverInit has no handler.
        if (null != receiver) {
            nextIface.setHandler(receiver);
        }
        return nextIface;
    }

    /**
     * Acts only in DBus mode: replaces any running receiver with a new one bound to iface, then
     * sends an ident frame.
     */
    public void receiverInit() {
        if (EBusType.DBus == busType) {
            if (null != receiver) {
                log(ELogType.INF, "receiver disabled");
                receiver.disable();
                receiver = null;
            }
            log(ELogType.INF, "receiver enabled");
            receiver = new InterfaceReceiver(this, iface) {
                // Incoming frames are run through dbus.exec with a fresh child interface; an
                // answer frame is sent back raw, prefixed with the byte 0xF3, with one reply byte
                // expected.
                public Packet gotPacket(Packet _packet) {
                    try {
                        DBusPacket sendPacket = dbus.exec(getNextIface(0, EInterfaceType.DBUS, 0,
                                new HashMap<Integer, String>()), (DBusPacket)_packet , handler);
                        if (null != sendPacket) {
                            byte[] data1 = sendPacket.getData();
                            byte[] data2 = new byte[data1.length + 1];
                            data2[0] = (byte)0xF3;
                            System.arraycopy(data1, 0, data2, 1, data1.length);
                            Packet reqvBp = new Packet(data2, data2.length);
                            iface.communicate(reqvBp, 1, false);
                        }
                        // Only frames whose function code is a response are returned; requests are
                        // consumed here and yield null.
                        if (!((DBusPacket)_packet).getFunction().getCode().isResponse()) {
                            return null;
                        }
                        return _packet;
                    } catch (Exception ex) {
                        log(ELogType.ERR, toString(), ex);
                    }
                    return null;
                }

                // One poll per call: returns TIMEOUT when the adapter has nothing queued or the
                // status exchange fails, otherwise the read bytes as a DBusPacket, OK or PARTIAL
                // by length as in communicate.
                public Packet receive(int _expectedSize) {
                    DBusPacket respPacket = new DBusPacket(EProcResult.TIMEOUT);
                    synchronized(receiverLock) {
                        // Same flag protocol as the send step in communicate; an interrupted wait
                        // is ignored and the loop keeps trying.
                        while(!receiverLock.compareAndSet(false, true)) {
                            try {
                                receiverLock.wait(100);
                            } catch (Exception ex) {

                            }
                        }
                        try {
                            HostPacket reqvPacket = new HostPacket(new HostFunctGetData());
                            Packet respPacket2 = iface.communicate(reqvPacket, 2, true);
                            if (EProcResult.OK == respPacket2.getResult()) {
                                if (RESP_OK == (0xFF & respPacket2.getData()[0])) {
                                    respPacket2 = iface.communicate(null, (0xFF & respPacket2.getData()[1]), true);
                                    if (EProcResult.OK == respPacket2.getResult()) {
                                        respPacket = new DBusPacket(respPacket2.getData(), 0);
                                        if (_expectedSize == respPacket2.getLength()) {
                                            respPacket.setResult(EProcResult.OK);
                                        } else {
                                            respPacket.setResult(EProcResult.PARTIAL);
                                        }
                                    } else {
                                        respPacket.setResult(EProcResult.INVALID_DATA);
                                    }
                                }
                            }
                        } catch (Exception ex) {
                            log(ELogType.ERR, ex);
                            respPacket.setResult(EProcResult.FAULT);
                        }
                        // Reached on every path because the catch above absorbs exceptions from
                        // the exchange, so the flag is always released.
                        receiverLock.set(false);
                        receiverLock.notifyAll();
                    }
                    return respPacket;
                }
            };
            // Ident request to address 0xFF, framed with the same leading byte as answers from
            // gotPacket; its one-byte reply is not checked.
            DBusPacket packet = new DBusPacket(0xFF, new DBusFunctIdent());
            byte[] data1 = packet.getData();
            byte[] data2 = new byte[data1.length + 1];
            data2[0] = (byte)0xF3;
            System.arraycopy(data1, 0, data2, 1, data1.length);
            Packet reqvBp = new Packet(data2, data2.length);
            iface.communicate(reqvBp, 1, false);
        }
    }

    /**
     * Stops the base gateway first, then the receiver, and drops it so a later receiverInit
     * creates a new one.
     */
    public void disable() {
        super.disable();
        if (null != receiver) {
            receiver.disable();
            receiver = null;
        }
    }

    // public system methods
    public EProcResult info(DeviceInfo _info, boolean _uidAddrerssing) {
        // Device info is not supported; both arguments are ignored.
        return EProcResult.UNSUPPORTED;
    }
}
