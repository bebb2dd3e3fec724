/*
 * Round-trips a small body through TankRecon.encodeStream and decodeStream with a fixed key. It
 * also checks that flipping one bit of the encoded data makes decodeStream return null instead of
 * a stream.
 */
package com.syvolor.tanks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.syvolor.odin.io.BinaryReader;
import com.syvolor.odin.io.BinaryWriter;
import com.syvolor.odin.io.MemoryStream;

public class SaveEncodingTest {

    private static final byte[] KEY = "test-key".getBytes();

    /**
     * Writes an int, a string and an int, then rewinds so encoding reads from the start. The
     * encoded result is rewound as well before it is copied.
     */
    private static MemoryStream encodedBody() throws Exception {
        MemoryStream body = new MemoryStream(256);
        BinaryWriter out = new BinaryWriter(body);
        out.writeInt(7);
        out.writeString("beta_recon");
        out.writeInt(1234);
        body.setPosition(0);
        MemoryStream encoded = TankRecon.encodeStream(body, KEY);
        encoded.setPosition(0);
        // The slot file is read back into a new stream, as TankRecon.getSavedGameSlot does.
        return new MemoryStream(encoded);
    }

    @Test
    public void encodedBodyDecodesBack() throws Exception {
        MemoryStream decoded = TankRecon.decodeStream(encodedBody(), KEY);
        decoded.setPosition(0);
        BinaryReader in = new BinaryReader(decoded);
        assertEquals(7, in.readS32());
        assertEquals("beta_recon", in.readString());
        assertEquals(1234, in.readS32());
    }

    @Test
    public void changedByteIsRejected() throws Exception {
        MemoryStream file = encodedBody();
        // XOR with 1 flips the lowest bit of the last encoded byte.
        file.getBuffer()[file.getLength() - 1] ^= 1;
        file.setPosition(0);
        assertNull(TankRecon.decodeStream(file, KEY));
    }
}
