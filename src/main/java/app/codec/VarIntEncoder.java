package app.codec;

/**
 * {@code VarIntEncoder} defines an integer in a variable length format.
 * <p>Each byte in a varint, except the last byte, has the most significant bit
 * (msb) set. The lower 7 bits of each byte are used to store the
 * integer in groups of 7 bits.
 * The most significant group of 7 bits is stored in the first byte and
 * the least significant group in the last byte. The last
 * byte of the varint has the msb cleared. At most 4 groups
 * (28 bits) are kept; the higher order bits are
 * discarded.</p>
 */
public class VarIntEncoder {
    private int length;
    private byte[] bytes;
    private int value;

    /**
     * Constructor VarIntEncoder(int pValue)
     * @param pValue -> The value for the varint.
     */
    public VarIntEncoder(int pValue) {
        setValue(pValue);
    }

    /**
     * Defines the varint and calculate the byte array.
     */

    private void encode() {
        // Zero is handled apart because the loop below would stop at once and leave length 0.
        if (this.value == 0) {
            this.bytes = new byte[1];
            this.bytes[0] = (byte)0;
            this.length = 1;
        } else {
            this.length = 0;
            int[] temp = new int[4];
            int auxpValue = this.value;
            int i;
            // A negative value fails auxpValue > 0 immediately, leaving length 0 and an empty
            // array. Values above 28 bits lose their high groups.
            while (this.length < 4 && auxpValue > 0) {
                temp[this.length++] = auxpValue & 0x7F;
                auxpValue >>= 7;
            }
            // temp[0] is the least significant group and becomes the last byte, so it is the only
            // one left with the msb clear. For 300: temp = {0x2C, 0x02|0x80}, giving bytes 82 2C.
            for (i = 1; i < this.length; i++) {
                temp[i] |= 0x80;
            }
            this.bytes = new byte[this.length];
            for (i = 0; i < this.length; i++) {
                this.bytes[i] = (byte)temp[this.length - i - 1];
            }
        }
    }

    public int getLength() {
        return this.length;
    }

    public byte[] getBytes() {
        return this.bytes;
    }

    public int getValue() {
        return this.value;
    }

    /**
     * The bytes and length are recomputed on every set, so getters always match the current value.
     */
    public void setValue(int pValue) {
        this.value = pValue;
        encode();
    }

    public String toString() {
        return HexUtil.bytesToHex(this.bytes) + " ("+value+")";
    }
}
