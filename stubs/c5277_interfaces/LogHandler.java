// Replacement for the host API's LogHandler: where a driver's log lines go.
package c5277_interfaces;

import c5277_interfaces.enums.ELogType;

public interface LogHandler {
    void log(long _time, ELogType _type, String _text);
}
