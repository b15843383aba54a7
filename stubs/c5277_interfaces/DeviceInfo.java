// Replacement for the host API's DeviceInfo: what a driver tells of a device; the driver tells nothing.
package c5277_interfaces;

public class DeviceInfo {
}
