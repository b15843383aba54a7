// Replacement for the host API's InterfaceReceiver: polls an interface on a thread of its own and keeps the
// frames that gotPacket() gives back, until getPacket() takes them by their sequence numbers.
package c5277_interfaces.listeners;

import c5277_interfaces.Packet;
import c5277_interfaces.enums.EProcResult;
import c5277_interfaces.instances.Instance;
import c5277_interfaces.interfaces.Interface;

import java.util.HashMap;

public abstract class InterfaceReceiver {
    // no frame is this long, so each one comes PARTIAL and its taker checks its size
    private static final int POLL_SIZE = 0;
    private static final long POLL_PAUSE = 10L;
    private final HashMap<Integer, Packet> packets = new HashMap<Integer, Packet>();
    private volatile boolean running = true;

    public InterfaceReceiver(Instance _instance, Interface _parentIface) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                poll();
            }
        }, "receiver of " + _parentIface);
        thread.setDaemon(true);
        thread.start();
    }

    public abstract Packet gotPacket(Packet _packet);

    public abstract Packet receive(int _expectedSize);

    private void poll() {
        while (running) {
            Packet packet = receive(POLL_SIZE);
            if (EProcResult.OK == packet.getResult() || EProcResult.PARTIAL == packet.getResult()) {
                keep(gotPacket(packet));
            } else {
                try {
                    Thread.sleep(POLL_PAUSE);
                } catch (InterruptedException ex) {
                    return;
                }
            }
        }
    }

    private synchronized void keep(Packet _packet) {
        if (null != _packet) {
            packets.put(_packet.getSeqNum(), _packet);
            notifyAll();
        }
    }

    // the kept frame with this sequence number, or null when none comes within the time-out
    public synchronized Packet getPacket(int _seqNum, long _timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + _timeout;
        while (!packets.containsKey(_seqNum)) {
            long left = end - System.currentTimeMillis();
            if (0 >= left) {
                return null;
            }
            wait(left);
        }
        return packets.remove(_seqNum);
    }

    public void disable() {
        running = false;
    }
}
