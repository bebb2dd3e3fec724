import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * A big-endian writer that mirrors com.syvolor.odin.io.BinaryReader: S16/S32 big-endian,
 * floats as their IEEE bits, strings as an S32 byte count then UTF-8 (empty or null = count 0).
 */
class Out {

    private final ByteArrayOutputStream m_Bytes = new ByteArrayOutputStream();

    Out byte8(int v) { m_Bytes.write(v & 0xFF); return this; }

    Out bool(boolean v) { return byte8(v ? 1 : 0); }

    Out s16(int v) { return byte8(v >> 8).byte8(v); }

    Out s32(int v) { return byte8(v >> 24).byte8(v >> 16).byte8(v >> 8).byte8(v); }

    Out s64(long v) { return s32((int)(v >> 32)).s32((int)v); }

    Out f32(float v) { return s32(Float.floatToIntBits(v)); }

    Out floats(float... v) { for (float f : v) f32(f); return this; }

    Out bytes(byte[] v) { m_Bytes.write(v, 0, v.length); return this; }

    Out str(String s) {
        byte[] b = s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_8);
        return s32(b.length).bytes(b);
    }

    /** A 4x3 matrix as BinaryReader.readMatrix4x3f reads it: right, forward, up, position. */
    Out matrix4x3(float[] right, float[] forward, float[] up, float[] pos) {
        return floats(right).floats(forward).floats(up).floats(pos);
    }

    byte[] toBytes() { return m_Bytes.toByteArray(); }

    void save(File dir, String name) throws IOException {
        File f = new File(dir, name);
        f.getParentFile().mkdirs();
        try (FileOutputStream o = new FileOutputStream(f)) {
            o.write(toBytes());
        }
    }
}
