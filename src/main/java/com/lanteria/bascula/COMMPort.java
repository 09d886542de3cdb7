package com.lanteria.bascula;

import com.fazecast.jSerialComm.SerialPort;

/**
 * A serial port a scale can be attached to, known by its system name (for example "ttyUSB0",
 * "COM3" or a device path).
 */
public class COMMPort {

    private final String systemName;
    private final String descriptiveName;
    private SerialPort port;

    COMMPort(SerialPort port) {
        this.port = port;
        this.systemName = port.getSystemPortName();
        this.descriptiveName = port.getDescriptivePortName() + " (" + systemName + ")";
    }

    COMMPort(String systemName, String descriptiveName) {
        this.systemName = systemName;
        this.descriptiveName = descriptiveName;
    }

    /** A label for the user. */
    public String getDescriptiveName() {
        return descriptiveName;
    }

    /** The name the port is saved and found again by. */
    public String getSystemName() {
        return systemName;
    }

    /** The jSerialComm port, looked up by name the first time. */
    SerialPort getSerialPort() {
        if (port == null) {
            port = SerialPort.getCommPort(systemName);
        }
        return port;
    }

    @Override
    public String toString() {
        return descriptiveName;
    }
}
