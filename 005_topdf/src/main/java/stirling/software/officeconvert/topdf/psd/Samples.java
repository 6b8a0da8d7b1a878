/*
 * Converts one row held as per-channel planes, where planes[ch] carries that channel's bytes, into
 * a channel-interleaved scanline in dst, and removes a matte color from samples in place.
 * Inversion is an XOR with 0xff on every byte, which maps v to 255 - v for 8-bit samples and to
 * 65535 - v for 16-bit ones. Float samples go out as 16-bit values through Colors. The methods
 * hold no state and write only into the arrays passed in.
 */
package stirling.software.officeconvert.topdf.psd;

/**
 * The conversions out of the PSD sample representations: planar rows to interleaved scanlines,
 * IEEE 32 bit samples to encoded 16 bit, and unmatting.
 */
// Planes indexed as [channel][byte index]
final class Samples {

    private Samples() {}

    /** Gathers the channel planes into interleaved rows, with an optional inversion. */
    static void interleave8(byte[][] planes, int channels, int columns, boolean inverted, byte[] dst) {
        // XOR with 0xff gives 255 - v: 0x20 becomes 0xDF.
        int flip = inverted ? 0xff : 0x00;
        // The 1, 3 and 4 channel cases are unrolled; they match the general loop below, and dst
        // must hold channels * columns bytes.
        if (channels == 1) {
            byte[] c = planes[0];
            for (int x = 0; x < columns; ++x) dst[x] = (byte) (c[x] ^ flip);
        } else if (channels == 3) {
            byte[] r = planes[0], g = planes[1], b = planes[2];
            for (int x = 0, o = 0; x < columns; ++x, o += 3) {
                dst[o] = (byte) (r[x] ^ flip);
                dst[o + 1] = (byte) (g[x] ^ flip);
                dst[o + 2] = (byte) (b[x] ^ flip);
            }
        } else if (channels == 4) {
            byte[] c = planes[0], m = planes[1], y = planes[2], k = planes[3];
            for (int x = 0, o = 0; x < columns; ++x, o += 4) {
                dst[o] = (byte) (c[x] ^ flip);
                dst[o + 1] = (byte) (m[x] ^ flip);
                dst[o + 2] = (byte) (y[x] ^ flip);
                dst[o + 3] = (byte) (k[x] ^ flip);
            }
        } else {
            for (int ch = 0; ch < channels; ++ch) {
                byte[] p = planes[ch];
                for (int x = 0, o = ch; x < columns; ++x, o += channels) dst[o] = (byte) (p[x] ^ flip);
            }
        }
    }

    /** 16-bit sample planes to big-endian 16-bit interleaved rows. */
    static void interleave16(byte[][] planes, int channels, int columns, boolean inverted, byte[] dst) {
        int flip = inverted ? 0xff : 0x00;
        for (int ch = 0; ch < channels; ++ch) {
            byte[] p = planes[ch];
            // Each sample is two bytes, starting at 2 * ch with a stride of 2 * channels: with 3
            // channels, channel 1 of pixel 0 lands in bytes 2 and 3, and of pixel 1 in bytes 8 and
            // 9.
            for (int x = 0, o = 2 * ch; x < columns; ++x, o += 2 * channels) {
                dst[o] = (byte) (p[2 * x] ^ flip);
                dst[o + 1] = (byte) (p[2 * x + 1] ^ flip);
            }
        }
    }

    static float float32(byte[] plane, int x) {
        // Assembles the big-endian float at byte 4 * x.
        int bits = ((plane[4 * x] & 0xff) << 24) | ((plane[4 * x + 1] & 0xff) << 16)
                | ((plane[4 * x + 2] & 0xff) << 8) | (plane[4 * x + 3] & 0xff);
        return Float.intBitsToFloat(bits);
    }

    /** IEEE float32 sample planes encoded to big-endian 16-bit sample interleaved rows. */
    static void interleave32(byte[][] planes, int channels, int columns, boolean inverted, byte[] dst) {
        for (int ch = 0; ch < channels; ++ch) {
            byte[] p = planes[ch];
            for (int x = 0, o = 2 * ch; x < columns; ++x, o += 2 * channels) {
                float raw = float32(p, x);
                float v;
                // NaN becomes 0 before either conversion, so no NaN reaches the rounding below.
                if (inverted) {
                    v = Colors.encode(Float.isNaN(raw) ? 0.0 : raw);
                } else {
                    v = Colors.clamp(Float.isNaN(raw) ? 0 : raw);
                }
                // Scales to 16 bits, high byte first: 1.0 gives 65535, and 0.5 gives 32767.5,
                // which rounds to 32768.
                int value = Math.round(v * 65535f);
                dst[o] = (byte) (value >> 8);
                dst[o + 1] = (byte) value;
            }
        }
    }

    /** Removes the matte from 8-bit samples, saturating at [0,1]. */
    static void unmatte8(byte[][] planes, int channels, byte[] alpha, int columns, int[] matte) {
        for (int x = 0; x < columns; ++x) {
            int a = alpha[x] & 0xff;
            // Fully opaque pixels need no change, and fully transparent ones take the matte value
            // itself.
            if (a == 255) continue;
            for (int ch = 0; ch < channels; ++ch) {
                int m = matte[ch];
                if (a == 0) {
                    planes[ch][x] = (byte) m;
                } else {
                    // In 0..255 units, c = (s - (1 - a) * m) / a: with s = 160, a = 128, m = 255,
                    // the matte term is 127, so (160 - 127) * 255 / 128 = 65.7, stored as 66.
                    float v = ((float) (planes[ch][x] & 0xff) - (float) ((255 - a) * m) / 255) * 255 / a;
                    int r = Math.round(v);
                    planes[ch][x] = (byte) (r < 0 ? 0 : (r > 255 ? 255 : r));
                }
            }
        }
    }

    /** Removes the matte from 16-bit samples, saturating at [0,1]. */
    static void unmatte16(byte[][] planes, int channels, byte[] alpha, int columns, int[] matte) {
        for (int x = 0; x < columns; ++x) {
            // Alpha is a big-endian 16-bit sample.
            int a = ((alpha[2 * x] & 0xff) << 8) | (alpha[2 * x + 1] & 0xff);
            if (a == 65535) continue;
            for (int ch = 0; ch < channels; ++ch) {
                // A matte of 128 maps to the 16-bit midpoint 0x8000
                int m16 = matte[ch] == 128 ? 0x8000 : matte[ch] * 257;
                int v;
                if (a == 0) {
                    v = m16;
                } else {
                    float c = ((planes[ch][2 * x] & 0xff) << 8) | (planes[ch][2 * x + 1] & 0xff);
                    // The same formula as unmatte8 in 0..65535 units, clamped before the two bytes
                    // are written back.
                    float r = (c - (float) ((65535 - a) * (m16 / 65535.0f))) * 65535 / a;
                    int ri = Math.round(r);
                    v = ri < 0 ? 0 : (ri > 65535 ? 65535 : ri);
                }
                planes[ch][2 * x] = (byte) (v >> 8);
                planes[ch][2 * x + 1] = (byte) v;
            }
        }
    }

    /** Removes the matte from IEEE float32 samples, without saturating overbrights. */
    static void unmatte32(byte[][] planes, int channels, byte[] alpha, int columns, int[] matte) {
        for (int x = 0; x < columns; ++x) {
            // The test below skips alpha of 1 or more as well as NaN, since every comparison with
            // NaN is false.
            float a = float32(alpha, x);
            // NaN alpha leaves the pixel untouched
            if (!(a < 1)) continue;
            for (int ch = 0; ch < channels; ++ch) {
                float m = matte[ch] / 255f;
                float v;
                // Zero or negative alpha sets the pixel to the matte scaled to 0..1.
                if (a <= 0) {
                    v = m;
                } else {
                    // No clamping, so results above 1 survive and are written back as raw float
                    // bits, big-endian.
                    v = (float32(planes[ch], x) - (1 - a) * m) / a;
                }
                int b = Float.floatToRawIntBits(v);
                planes[ch][4 * x] = (byte) (b >> 24);
                planes[ch][4 * x + 1] = (byte) (b >> 16);
                planes[ch][4 * x + 2] = (byte) (b >> 8);
                planes[ch][4 * x + 3] = (byte) b;
            }
        }
    }
}
