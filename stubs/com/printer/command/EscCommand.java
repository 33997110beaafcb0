// Stand-in for the printer SDK's EscCommand: builds ESC/POS command bytes into a Vector<Byte>.
package com.printer.command;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Vector;

public class EscCommand {
    private static final Charset GB18030 = Charset.forName("GB18030");

    public enum JUSTIFICATION {
        LEFT(0), CENTER(1);

        private final byte value;

        JUSTIFICATION(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }

    /** Character width multiplier; the value goes into bits 4-6 of GS ! n. */
    public enum WIDTH_ZOOM {
        MUL_1(0x00), MUL_2(0x10), MUL_3(0x20), MUL_4(0x30);

        private final byte value;

        WIDTH_ZOOM(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }

    /** Character height multiplier; the value goes into bits 0-2 of GS ! n. */
    public enum HEIGHT_ZOOM {
        MUL_1(0), MUL_2(1), MUL_3(2), MUL_4(3);

        private final byte value;

        HEIGHT_ZOOM(int value) {
            this.value = (byte) value;
        }

        public byte getValue() {
            return value;
        }
    }

    private final Vector<Byte> command = new Vector<>();

    /** The bytes added so far (the live buffer, not a copy). */
    public Vector<Byte> getCommand() {
        return command;
    }

    private void add(byte... bytes) {
        for (byte b : bytes) {
            command.add(b);
        }
    }

    /** The text in GB18030; null adds nothing. */
    public void addText(String text) {
        if (text != null) {
            add(text.getBytes(GB18030));
        }
    }

    /** LF: print the buffer and feed one line. */
    public void addPrintAndLineFeed() {
        add((byte) 0x0A);
    }

    /** GS ! n: character size. */
    public void addSetCharcterSize(WIDTH_ZOOM width, HEIGHT_ZOOM height) {
        add((byte) 0x1D, (byte) 0x21, (byte) (width.getValue() | height.getValue()));
    }

    /** ESC a n: justification. */
    public void addSelectJustification(JUSTIFICATION justification) {
        add((byte) 0x1B, (byte) 0x61, justification.getValue());
    }

    /** ESC $ nL nH: absolute print position in dots from the line start. */
    public void addSetAbsolutePrintPosition(short position) {
        add((byte) 0x1B, (byte) 0x24, (byte) (position & 0xFF), (byte) ((position >> 8) & 0xFF));
    }

    /** ESC 3 n: line spacing in dots. */
    public void addSetLineSpacing(byte spacing) {
        add((byte) 0x1B, (byte) 0x33, spacing);
    }

    /** ESC d n: print the buffer and feed n lines. */
    public void addPrintAndFeedLines(byte lines) {
        add((byte) 0x1B, (byte) 0x64, lines);
    }

    /** GS k 69 n d1..dn: CODE39 barcode; null or empty content adds nothing. */
    public void addCODE39(String content) {
        if (content == null || content.isEmpty()) {
            return;
        }
        byte[] data = content.getBytes(StandardCharsets.US_ASCII);
        add((byte) 0x1D, (byte) 0x6B, (byte) 69, (byte) data.length);
        add(data);
    }
}
