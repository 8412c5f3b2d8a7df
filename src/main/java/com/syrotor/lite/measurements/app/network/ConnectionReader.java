/*
 * Parses both of the kernel's TCP tables into one Connection per socket row. A table that cannot
 * be read is skipped, so the result may be empty but is never null. Duplicate rows are kept;
 * merging is left to Connection's equality.
 */
package com.syrotor.lite.measurements.app.network;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the device's TCP connections from /proc/net/tcp and /proc/net/tcp6: remote address, state
 * (hex, as the kernel gives it) and owning uid.
 */
final class ConnectionReader {

    ArrayList readConnections() {
        ArrayList<Connection> connections = new ArrayList<>();
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"}) {
            List<String> lines;
            try {
                lines = Files.readAllLines(Paths.get(table));
            } catch (IOException e) {
                continue;
            }
            // Skips the header line; min(1, size) keeps subList valid for an empty file.
            for (String line : lines.subList(Math.min(1, lines.size()), lines.size())) {
                String[] fields = line.trim().split("\\s+");
                if (fields.length > 7) {
                    // After the split, fields[2] is the remote address:port, fields[3] the state
                    // and fields[7] the uid; only the part before the colon is kept.
                    connections.add(new Connection(address(fields[2].split(":")[0]), fields[3], fields[7]));
                }
            }
        }
        return connections;
    }

    /**
     * The kernel writes an address as little-endian 32-bit words in hex. An IPv4 address, or an
     * IPv4 address mapped into IPv6, is given as its four bytes, each read as a signed byte; any
     * other IPv6 address as its words in hex.
     */
    static String address(String hex) {
        boolean mapped = hex.length() == 32 && hex.startsWith("0000000000000000FFFF0000");
        if (hex.length() == 8 || mapped) {
            String word = hex.substring(hex.length() - 8);
            StringBuilder address = new StringBuilder();
            // The word is little-endian, so its byte pairs are read from last to first: 0100007F
            // yields 127.0.0.1. Because of the byte cast, a pair above 7F prints negative, so C0
            // prints as -64.
            for (int i = 3; i >= 0; i--) {
                address.append(i < 3 ? "." : "").append((byte) Integer.parseInt(word.substring(2 * i, 2 * i + 2), 16));
            }
            return address.toString();
        }
        StringBuilder address = new StringBuilder();
        // Other addresses are cut every 8 hex characters into colon-separated words, with no
        // reordering of bytes.
        for (int i = 0; i < hex.length(); i += 8) {
            address.append(i > 0 ? ":" : "").append(hex, i, i + 8);
        }
        return address.toString();
    }
}
