/*
 * Decodes one raw packet into the public fields. The first eight bytes must equal
 * StickDevice.header. The command is one byte for versions below 2 and two bytes from version 2
 * on, and the extra byte shifts every later ping offset by one. The command then picks which
 * layout is read. Input that is too short or has the wrong header makes parse return early, so
 * fields not yet reached keep their defaults.
 */
package lordaZa.project.stick;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public class Packet {
    public byte[] command = new byte[2];
    public int type = 0;
    public short length = 0;
    public String name = "";
    public int level = 0;
    public short offset = -1;
    public int volume = 0;
    public int brightness = 0;
    public int mode = 0;
    public boolean enabled = false;
    public int input = 0;
    public boolean ready = false;
    public byte[] extra;
    public long timestamp = 0;
    public int status = 0;

    /**
     * Either 0 or 1, added to every ping offset to skip the second command byte.
     */
    private int headerShift = 0;

    private int version = 0;

    public Packet(int version) {
        this.version = version;
    }

    // multi-byte fields after the 8-byte header are little-endian
    void parse(byte[] raw) throws UnsupportedEncodingException {
        // Shorter than the header plus one command byte.
        if (raw == null || raw.length < 9) {
            return;
        }
        byte[] b1 = new byte[8];

        b1[0] = raw[0];
        b1[1] = raw[1];
        b1[2] = raw[2];
        b1[3] = raw[3];
        b1[4] = raw[4];
        b1[5] = raw[5];
        b1[6] = raw[6];
        b1[7] = raw[7];

        if (!Arrays.equals(b1, StickDevice.header)) {
            return;
        }

        if (version >= 2) {
            if (raw.length < 10) {
                return;
            }
            this.command = new byte[]{raw[8], raw[9]};
            headerShift = 1;
        } else {
            // Only the first byte is set, so command[1] stays 0 for comparisons.
            this.command[0] = raw[8];
        }

        if (Arrays.equals(this.command, StickDevice.pingCommand)) {
            // The fixed ping layout reaches index 54 plus the shift, so that byte must exist.
            if (raw.length <= 54 + headerShift) {
                return;
            }
            type = raw[9 + headerShift];

            // For version below 2 this falls back to the next byte, raw[10]. For version 2 and
            // above raw[10] is the byte just read, so a zero stays zero.
            if (type == 0) type = raw[10];

            // Bytes are swapped and then read big-endian. For example, 0x34 at offset 10 and 0x12
            // at offset 11 give 0x1234, which is 4660.
            length = ByteBuffer.wrap(new byte[]{raw[11 + headerShift], raw[10 + headerShift]}).getShort();

            byte b2[] = new byte[12];
            System.arraycopy(raw, 12 + headerShift, b2, 0, 12);
            // ISO-8859-1 maps each of the 12 bytes to one char, so trailing zero bytes stay in the
            // name as NUL characters.
            name = new String(b2, "ISO-8859-1");

            // Unmasked, so level and input are signed, from -128 to 127.
            level = raw[24 + headerShift];

            b2 = new byte[12];
            System.arraycopy(raw, 25 + headerShift, b2, 0, 12);
            String tmp_str = new String(b2, "ISO-8859-1");

            b2 = new byte[2];
            b2[0] = raw[38 + headerShift];
            b2[1] = raw[37 + headerShift];
            offset = ByteBuffer.wrap(b2).getShort();

            // Masking with 0xff gives 0 to 255 instead of a signed byte.
            volume = raw[39 + headerShift] & 0xff;
            brightness = raw[40 + headerShift] & 0xff;
            mode = raw[41 + headerShift] & 0xff;

            // поле mode480
            b1 = new byte[2];
            b1[0] = raw[43 + headerShift];
            b1[1] = raw[42 + headerShift];
            short mode480 = ByteBuffer.wrap(b1).getShort();

            byte auto = raw[44 + headerShift];
            byte vol480 = raw[45 + headerShift];
            byte bright480 = raw[46 + headerShift];
            byte temperature480 = raw[47 + headerShift];

            // Bytes 1 to 127 count as enabled; 0 and bytes 0x80 to 0xff do not.
            enabled = raw[48 + headerShift] >= 1;

            input = raw[49 + headerShift];

            byte eq1 = raw[50 + headerShift];
            byte eq2 = raw[51 + headerShift];
            byte eq3 = raw[52 + headerShift];
            byte eq4 = raw[53 + headerShift];
            byte eq5 = raw[54 + headerShift];

            // The extended block is read only when its last byte, 63 plus the shift, exists.
            if (raw.length > 63 + headerShift) {
                short left = ByteBuffer.wrap(new byte[]{raw[56 + headerShift], raw[55 + headerShift]}).getShort();

                byte tself = raw[57 + headerShift];

                short right = ByteBuffer.wrap(new byte[]{raw[59 + headerShift], raw[58 + headerShift]}).getShort();

                byte kanal = raw[60 + headerShift];

                short namespace = ByteBuffer.wrap(new byte[]{raw[62 + headerShift], raw[61 + headerShift]}).getShort();

                byte loud = raw[63 + headerShift];
            }

            if (raw.length > 64 + headerShift) {
                // ready is set only when this trailing byte is present; otherwise it stays false.
                ready = (raw[64 + headerShift] & 0xff) != 0;
            }
        } else if (Arrays.equals(this.command, StickDevice.versionCommand)) {
            if (raw.length < 14) {
                return;
            }
            ByteBuffer bbuffer = ByteBuffer.wrap(raw, 10, 4);
            int tmp = bbuffer.getInt();
        } else if (Arrays.equals(this.command, StickDevice.timeCommand)) {
            // The time layout reads fixed offsets that ignore headerShift. It needs 22 + 32 = 54
            // bytes: a little-endian timestamp at 10 to 17, then 32 bytes from 22. Bytes 18 to 21
            // are skipped.
            if (raw.length < 54) {
                return;
            }
            ByteBuffer bbuffer = ByteBuffer.wrap(raw, 10, 8);
            bbuffer.order(ByteOrder.LITTLE_ENDIAN);
            timestamp = bbuffer.getLong();
            bbuffer = ByteBuffer.allocate(32);
            // Copies raw[22..53]; the buffer's backing array becomes extra.
            bbuffer.put(raw, 22, bbuffer.capacity());
            extra = bbuffer.array();
        } else if (Arrays.equals(this.command, StickDevice.authCommand)) {
            // 18 + 4 bytes are needed. The timestamp is little-endian, but status is read
            // big-endian because no order is set on the second buffer.
            if (raw.length < 22) {
                return;
            }
            ByteBuffer bbuffer;
            bbuffer = ByteBuffer.wrap(raw, 10, 8);
            bbuffer.order(ByteOrder.LITTLE_ENDIAN);
            timestamp = bbuffer.getLong();
            bbuffer = ByteBuffer.wrap(raw, 18, 4);
            status = bbuffer.getInt();
            if (status == 0) ready = true;
        }

    }

}
