package com.lanteria.bascula;

import com.fazecast.jSerialComm.SerialPort;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A scale on a serial port (9600 baud, 8N1) that sends its weight in kilograms as lines of text,
 * such as "  1.250 kg".
 */
public class Bascula {

    private static final Pattern NUMBER = Pattern.compile("[-+]?\\d+(?:[.,]\\d+)?");
    private static final long TIMEOUT_NANOS = 2_000_000_000L;
    /** Silence after which incoming text is taken as the start of a new line. */
    private static final long QUIET_NANOS = 40_000_000L;

    private COMMPort port;

    /** A scale on the port with this system name; null or empty means no port yet. */
    public Bascula(String systemPortName) {
        if (systemPortName != null && !systemPortName.trim().isEmpty()) {
            port = new COMMPort(systemPortName.trim(), "Puerto " + systemPortName.trim());
        }
    }

    /**
     * The serial ports of this machine, plus the port named by the system property
     * "bascula.port" or the environment variable BASCULA_PORT when set (for ports the system
     * does not list, such as a pseudo-terminal).
     */
    public static COMMPort[] getPossibleBasculas() {
        List<COMMPort> ports = new ArrayList<>();
        try {
            for (SerialPort p : SerialPort.getCommPorts()) {
                ports.add(new COMMPort(p));
            }
        } catch (RuntimeException | LinkageError ex) {
            Logger.getLogger(Bascula.class.getName()).log(Level.WARNING, "No se pudieron listar los puertos serie", ex);
        }
        String extra = System.getProperty("bascula.port", System.getenv("BASCULA_PORT"));
        if (extra != null && !extra.trim().isEmpty()) {
            String name = extra.trim();
            if (ports.stream().noneMatch(p -> p.getSystemName().equals(name))) {
                ports.add(new COMMPort(name, "Puerto " + name));
            }
        }
        return ports.toArray(new COMMPort[0]);
    }

    public void setPort(COMMPort port) {
        this.port = port;
    }

    /**
     * Opens the port, reads one weight line and closes the port again. Text that arrives right
     * after opening may be the tail of a line, so then the next whole line is preferred when it
     * comes within the time limit of about two seconds.
     *
     * @return the weight in kilograms
     * @throws IllegalStateException if there is no port, it cannot be opened or no weight arrives
     */
    public synchronized double getPeso() {
        COMMPort current = port;
        if (current == null) {
            throw new IllegalStateException("No hay un puerto de báscula configurado");
        }
        SerialPort serial;
        try {
            serial = current.getSerialPort();
        } catch (RuntimeException | LinkageError ex) {
            throw new IllegalStateException("Puerto de báscula no válido: " + current.getSystemName(), ex);
        }
        if (!serial.openPort()) {
            throw new IllegalStateException("No se pudo abrir el puerto " + current.getSystemName());
        }
        try {
            serial.setComPortParameters(9600, 8, SerialPort.ONE_STOP_BIT, SerialPort.NO_PARITY);
            serial.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING, 100, 0);
            serial.flushIOBuffers();
            String weight = readWeight(serial);
            if (weight == null) {
                throw new IllegalStateException("La báscula no envió ningún peso");
            }
            return Double.parseDouble(weight.replace(',', '.'));
        } finally {
            serial.closePort();
        }
    }

    /**
     * The number of the first whole line: the first line counts when it began after a silence,
     * otherwise the second one; the first is still used when no other comes in time.
     */
    private static String readWeight(SerialPort serial) {
        long start = System.nanoTime();
        long deadline = start + TIMEOUT_NANOS;
        StringBuilder line = new StringBuilder();
        String first = null;
        boolean firstLineDone = false;
        boolean gotData = false;
        boolean firstIsWhole = false;
        byte[] buffer = new byte[64];
        while (System.nanoTime() < deadline) {
            int n = serial.readBytes(buffer, buffer.length);
            if (n < 0) {
                break;
            }
            if (n > 0 && !gotData) {
                gotData = true;
                firstIsWhole = System.nanoTime() - start >= QUIET_NANOS;
            }
            for (char c : new String(buffer, 0, n, StandardCharsets.ISO_8859_1).toCharArray()) {
                if (c != '\n' && c != '\r') {
                    line.append(c);
                    continue;
                }
                String number = firstNumber(line);
                line.setLength(0);
                if (number != null && (firstLineDone || firstIsWhole)) {
                    return number;
                }
                if (first == null) {
                    first = number;
                }
                firstLineDone = true;
            }
        }
        return first != null ? first : firstNumber(line);
    }

    private static String firstNumber(CharSequence text) {
        Matcher m = NUMBER.matcher(text);
        return m.find() ? m.group() : null;
    }
}
