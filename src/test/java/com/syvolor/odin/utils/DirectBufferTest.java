/*
 * Checks that DirectBuffer.arraycopy copies float and int arrays into direct buffers unchanged: it
 * loads AndroidApp first, allocates byte buffers viewed as float and int buffers, copies, rewinds,
 * reads every element back and compares with the source arrays.
 */
package com.syvolor.odin.utils;

import static org.junit.Assert.assertArrayEquals;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.syvolor.odin.android.AndroidApp;

@RunWith(RobolectricTestRunner.class)
public class DirectBufferTest {

    @Test
    public void copiesFloatsAndIntsIntoDirectBuffers() throws Exception {
        // The game loads the native library in AndroidApp's static initialiser.
        Class.forName(AndroidApp.class.getName());
        // As SpriteBatch.render fills its vertex and colour buffers.
        FloatBuffer vb = DirectBuffer.allocateBuffer(6 * 4).asFloatBuffer();
        // allocateBuffer takes a byte count, so 3 ints of 4 bytes need 12, as 6 floats need 24.
        IntBuffer cb = DirectBuffer.allocateBuffer(3 * 4).asIntBuffer();
        float[] va = { 1.5f, -2f, 3f, 4f, 5f, 6.25f };
        // 0xFF0000FF is negative as an int, so a lost sign bit would show.
        int[] ca = { 0xFF0000FF, 0x80FFFFFF, 7 };

        DirectBuffer.arraycopy(va, 0, vb, 0, va.length);
        DirectBuffer.arraycopy(ca, 0, cb, 0, ca.length);
        // Rewinding sets the position to 0, so each bulk get starts at the first element.
        vb.rewind();
        cb.rewind();

        float[] floats = new float[6];
        int[] ints = new int[3];
        vb.get(floats);
        cb.get(ints);
        // A delta of 0f demands exact float equality.
        assertArrayEquals(va, floats, 0f);
        assertArrayEquals(ca, ints);
    }
}
