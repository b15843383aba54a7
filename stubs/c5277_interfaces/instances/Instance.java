// Replacement for the host API's Instance: a part that the host runs, with its log and its enabled state.
package c5277_interfaces.instances;

import c5277_interfaces.LogHandler;
import c5277_interfaces.enums.ELogType;

import java.util.concurrent.atomic.AtomicBoolean;

public class Instance {
    protected final AtomicBoolean enabled = new AtomicBoolean(false);
    private final LogHandler logHandler;
    // the host's clock less this machine's, in ms
    private final long timeDelta;

    public Instance(LogHandler _log, long _timeDelta) {
        logHandler = _log;
        timeDelta = _timeDelta;
    }

    // one log line of all the parts, strings and exceptions alike
    protected void log(ELogType _type, Object... _parts) {
        StringBuilder text = new StringBuilder();
        for (Object part : _parts) {
            text.append(0 == text.length() ? "" : " ").append(part);
        }
        logHandler.log(System.currentTimeMillis() + timeDelta, _type, text.toString());
    }

    public void disable() {
        enabled.set(false);
    }
}
