/*
 * Reads the whole stream into b, checks the signature, then lets decode walk the blocks through
 * the shared cursor pos. The helpers u16, colorTable and skipSubBlocks all read at pos and move it
 * forward, so they must be called in the order the bytes appear. Each image block is unpacked by
 * lzw and drawn onto one canvas that persists between frames, in the row order rowOrder gives. The
 * canvas is then copied into a frame and disposed as the preceding control extension asked. b is
 * dropped after decoding, so the decode helpers only work inside the constructor.
 */
package alleza.Radroid;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes every frame of a GIF (87a or 89a) into a full-size bitmap and plays them with their
 * own delays. The stream is read to the end and closed.
 */
class _GifAnimationDrawable extends AnimationDrawable {
    /**
     * The whole file while decoding; set to null once the frames are built.
     */
    private byte[] b;
    /**
     * Read cursor into b shared by every decode helper; each leaves it on the first byte it did
     * not consume.
     */
    private int pos;

    public _GifAnimationDrawable(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            b = out.toByteArray();
        } finally {
            in.close();
        }
        // 13 bytes is the 6-byte header plus the 7-byte screen descriptor, the least decode reads
        // before its first block.
        if (b.length < 13 || b[0] != 'G' || b[1] != 'I' || b[2] != 'F') {
            throw new IOException("Not a GIF");
        }
        try {
            // decode indexes b without bounds checks, so a cut-off file surfaces here as a
            // RuntimeException such as an out-of-bounds index.
            decode();
        } catch (RuntimeException e) {
            // A truncated file keeps the frames read so far.
            if (getNumberOfFrames() == 0) {
                throw new IOException("Broken GIF", e);
            }
        }
        b = null;
        if (getNumberOfFrames() == 0) {
            throw new IOException("GIF without frames");
        }
        // setVisible(true, true) restarts from frame 0 but only runs the frames once start() was
        // called, so the animation is armed here.
        start();
    }

    private void decode() {
        // Skips the 6-byte signature and version; the logical screen descriptor follows.
        pos = 6;
        int width = u16(), height = u16(), flags = b[pos++] & 0xFF;
        // Skips the background colour index and the pixel aspect ratio bytes.
        pos += 2;
        // Bit 0x80 of the screen flags means a global colour table follows at once, so it is read
        // before the block loop.
        int[] globalTable = (flags & 0x80) != 0 ? colorTable(flags) : null;
        // Screen-size ARGB pixels carried from frame to frame, so a frame covering part of the
        // screen shows the earlier ones beneath it; pixels never drawn stay 0, fully transparent.
        int[] canvas = new int[width * height];
        // These control values apply only to the next image and are reset after it.
        int delay = 0, transparent = -1, disposal = 0;
        while (pos < b.length) {
            int block = b[pos++] & 0xFF;
            if (block == 0x21) {
                // Graphic control extension: disposal, delay in 1/100 s, transparent index.
                if ((b[pos++] & 0xFF) == 0xF9) {
                    // b[pos] is the block size byte, so the packed field lies one byte further on.
                    int packed = b[pos + 1] & 0xFF;
                    disposal = (packed >> 2) & 7;
                    pos += 2;
                    // Hundredths of a second to milliseconds: a stored 5 becomes 50.
                    delay = u16() * 10;
                    transparent = (packed & 1) != 0 ? b[pos] & 0xFF : -1;
                    pos += 1;
                }
                // Consumes the zero terminator left after the transparent index; an extension with
                // any other label is skipped whole by the same call.
                skipSubBlocks();
            } else if (block == 0x2C) {
                // Image descriptor: frame position and size within the screen, then flags where
                // 0x80 marks a local colour table and 0x40 interlacing.
                int x0 = u16(), y0 = u16(), w = u16(), h = u16(), packed = b[pos++] & 0xFF;
                int[] table = (packed & 0x80) != 0 ? colorTable(packed) : globalTable;
                int minCodeSize = b[pos++] & 0xFF;
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                // Joins the image's data sub-blocks, each led by its length byte, up to the
                // zero-length terminator.
                for (int size; (size = b[pos++] & 0xFF) > 0; pos += size) {
                    data.write(b, pos, size);
                }
                // Exactly w*h indices are asked for, so the loops below can index r*w+c without
                // checks.
                int[] indices = lzw(data.toByteArray(), minCodeSize, w * h);
                // Disposal 3 restores the canvas as it was before this frame, so it is copied
                // before drawing.
                int[] saved = disposal == 3 ? canvas.clone() : null;
                int[] rows = rowOrder(h, (packed & 0x40) != 0);
                // rows[r] maps the r-th stored row to its screen row; for h = 10 interlaced that
                // is 0, 8, 4, 2, 6, 1, 3, 5, 7, 9.
                for (int r = 0; r < h; r++) {
                    int y = y0 + rows[r];
                    for (int c = 0; c < w && y < height; c++) {
                        int x = x0 + c, index = indices[r * w + c];
                        // A transparent index leaves the earlier canvas pixel showing; pixels past
                        // the screen edge and indices beyond the table are skipped.
                        if (x < width && index != transparent && table != null && index < table.length) {
                            canvas[y * width + x] = table[index];
                        }
                    }
                }
                // Each frame is a full-screen snapshot of the canvas, so AnimationDrawable plays
                // them without compositing.
                Bitmap bitmap = Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
                // Browsers show delays under 20 ms as 100 ms.
                addFrame(new BitmapDrawable(Resources.getSystem(), bitmap), delay < 20 ? 100 : delay);
                // Disposal 2 clears only this frame's rectangle before the next one; disposal 0 or
                // 1 keeps the canvas as drawn.
                if (disposal == 2) {
                    for (int y = y0; y < Math.min(y0 + h, height); y++) {
                        for (int x = x0; x < Math.min(x0 + w, width); x++) {
                            canvas[y * width + x] = 0;
                        }
                    }
                } else if (saved != null) {
                    canvas = saved;
                }
                delay = 0;
                transparent = -1;
                disposal = 0;
            } else {
                // 0x3B is the trailer; anything else is not understood either.
                break;
            }
        }
    }

    private int u16() {
        // Little-endian: the bytes 0x40 0x01 give 320.
        int value = (b[pos] & 0xFF) | (b[pos + 1] & 0xFF) << 8;
        pos += 2;
        return value;
    }

    private int[] colorTable(int flags) {
        // Low three flag bits n give 2 to the power n+1 entries, so 7 gives 256, each three bytes
        // of red, green, blue made opaque.
        int[] table = new int[2 << (flags & 7)];
        for (int i = 0; i < table.length; i++, pos += 3) {
            table[i] = 0xFF000000 | (b[pos] & 0xFF) << 16 | (b[pos + 1] & 0xFF) << 8 | (b[pos + 2] & 0xFF);
        }
        return table;
    }

    private void skipSubBlocks() {
        // A zero length ends the chain and is consumed with it.
        for (int size; (size = b[pos++] & 0xFF) > 0; ) {
            pos += size;
        }
    }

    /**
     * Interlaced images come in four passes: every 8th row from 0, every 8th from 4, every 4th
     * from 2 and every 2nd from 1.
     */
    private static int[] rowOrder(int h, boolean interlaced) {
        int[] rows = new int[h];
        int r = 0;
        int[][] passes = interlaced ? new int[][]{{0, 8}, {4, 8}, {2, 4}, {1, 2}} : new int[][]{{0, 1}};
        for (int[] pass : passes) {
            for (int y = pass[0]; y < h; y += pass[1]) {
                rows[r++] = y;
            }
        }
        return rows;
    }

    /**
     * Variable-length LZW as GIF uses it. Missing pixels stay index 0.
     */
    private static int[] lzw(byte[] data, int minCodeSize, int count) {
        // For minCodeSize 8, clear is 256, end is 257 and new codes start at 258.
        int clear = 1 << minCodeSize, end = clear + 1;
        int[] out = new int[count];
        // Each table entry is a prefix code plus its last pixel; a string is rebuilt backwards
        // through prefix into stack, then popped in pixel order.
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096], stack = new byte[4097];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        // Codes start one bit wider than the minimum code size; mask keeps that many low bits.
        int size = minCodeSize + 1, mask = (1 << size) - 1, available = clear + 2;
        int old = -1, first = 0, datum = 0, bits = 0, n = 0;
        for (int i = 0; i < data.length && n < count; i++) {
            // Bits are packed least significant first, so each byte lands above the bits still
            // pending.
            datum |= (data[i] & 0xFF) << bits;
            bits += 8;
            while (bits >= size && n < count) {
                int code = datum & mask;
                datum >>>= size;
                bits -= size;
                if (code == clear) {
                    size = minCodeSize + 1;
                    mask = (1 << size) - 1;
                    available = clear + 2;
                    old = -1;
                    continue;
                } else if (code == end || code > available) {
                    // The end code, or a broken stream.
                    return out;
                } else if (old == -1) {
                    // The first code after a clear is a single pixel and adds no table entry.
                    out[n++] = suffix[code] & 0xFF;
                    old = first = code;
                    continue;
                }
                int in = code, top = 0;
                if (code == available) {
                    // Code not in the table yet: the previous string plus its own first pixel.
                    stack[top++] = (byte) first;
                    code = old;
                }
                // Walks back through prefixes to a root code, pushing each last pixel on the way.
                while (code >= clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xFF;
                stack[top++] = (byte) first;
                // The table stops growing at 4096 entries; later codes only reuse it.
                if (available < 4096) {
                    prefix[available] = (short) old;
                    suffix[available] = (byte) first;
                    available++;
                    // When available reaches the next power of two the width grows: at size 9,
                    // available hitting 512 gives size 10 and mask 511 + 512 = 1023.
                    if ((available & mask) == 0 && available < 4096) {
                        size++;
                        mask += available;
                    }
                }
                // The code as read, not its expansion, becomes the prefix of the next entry.
                old = in;
                // The count check drops pixels past the end of the frame.
                while (top > 0 && n < count) {
                    out[n++] = stack[--top] & 0xFF;
                }
            }
        }
        return out;
    }
}
