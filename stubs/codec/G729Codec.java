/*
 * Stand-in for the G.729 (Annex A/B) speech codec the app's AudioInterface uses, which no package served
 * here provides. It keeps G.729's framing only: a 10-byte frame carries 80 samples (10 ms at 8 kHz), and a
 * 2-byte frame (a G.729B silence descriptor) decodes to 80 samples of silence. The coding is not G.729:
 * each byte is the top 8 bits of the mean of 8 samples, decoded by holding that value for the 8 samples,
 * so an all-zero frame is silence and a switch speaking real G.729 will not understand it.
 */
package codec;

public final class G729Codec {

    public static final int FRAME_SAMPLES = 80;
    public static final int FRAME_BYTES = 10;
    public static final int SID_BYTES = 2;

    private static final int SAMPLES_PER_BYTE = FRAME_SAMPLES / FRAME_BYTES;

    private G729Codec() {
    }

    /**
     * Encodes FRAME_SAMPLES samples from pcm[pcmOffset] into FRAME_BYTES bytes at out[outOffset] and
     * returns FRAME_BYTES.
     */
    public static int encode(short[] pcm, int pcmOffset, byte[] out, int outOffset) {
        for (int i = 0; i < FRAME_BYTES; i++) {
            int sum = 0;
            for (int j = 0; j < SAMPLES_PER_BYTE; j++) {
                sum += pcm[pcmOffset + i * SAMPLES_PER_BYTE + j];
            }
            out[outOffset + i] = (byte) ((sum / SAMPLES_PER_BYTE) >> 8);
        }
        return FRAME_BYTES;
    }

    /**
     * Decodes one frame of len bytes (FRAME_BYTES, or SID_BYTES for silence) from in[inOffset] into
     * FRAME_SAMPLES samples at pcm[pcmOffset].
     */
    public static void decode(byte[] in, int inOffset, int len, short[] pcm, int pcmOffset) {
        for (int i = 0; i < FRAME_BYTES; i++) {
            // Any len below FRAME_BYTES, not only SID_BYTES, gives zeros in this stub, whereas a
            // G.729 Annex B decoder synthesizes comfort noise from a SID frame.
            short value = len < FRAME_BYTES ? 0 : (short) (in[inOffset + i] << 8);
            for (int j = 0; j < SAMPLES_PER_BYTE; j++) {
                pcm[pcmOffset + i * SAMPLES_PER_BYTE + j] = value;
            }
        }
    }
}
