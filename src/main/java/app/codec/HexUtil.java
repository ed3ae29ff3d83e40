package app.codec;

/**
 * <p>
 * Nombre de la clase: HexUtil.java
 * </p>
 * <p>
 * Descripción: Provee métodos para convertir bytes a hexadecimal y para
 * codificar un valor entero en una cadena de bytes.
 * </p>
 * ENTRADAS: Valores necesarios en cada caso.
 * SALIDAS: Cadenas hexadecimales y arreglos de bytes codificados.
 */
public class HexUtil {

    /**
     * Método byteToHex(byte bt) Convierte un byte a hexadecimal.
     *
     * @param bt -> Es el byte a codificar
     * @return data -> Contiene un valor hexadecimal en string.
     */

    public static String byteToHex(byte bt) {
        // The loop body runs exactly once because ar always holds a single byte.
        String data = "";
        String sbin = "0123456789ABCDEF";
        byte[] ar = new byte[1];
        ar[0] = bt;
        for (int i = 0; i < ar.length; i++) {
            // Masking before the shift avoids sign extension of negative bytes, so (byte)-1 gives
            // "FF", not an index out of range. Two digits are always produced, so 0x05 gives "05".
            data = data + "" + sbin.charAt((bt & 0xF0) >> 4) + sbin.charAt((bt & 0x0F));
        }
        return data;
    }

    /**
     * bytesToHex(byte[] varios) Convierte una secuencia de n bytes a
     * hexadecimal, cada byte seguido de un espacio.
     *
     * @param varios -> Arreglo con los bytes a codificar
     * @return temporal -> Contiene los bytes codificados.
     */
    public static String bytesToHex(byte[] varios) {
        // Every byte is followed by a space, trailing one included: {0x0A, 0xFF} gives "0A FF ".
        // An empty array gives "".
        StringBuilder temporal = new StringBuilder();
        for (int i = 0; i < varios.length; i++) {
            temporal.append(byteToHex(varios[i]));
            temporal.append(" ");
        }
        return temporal.toString();
    }

    /**
     * intToBytes(int numOri, int pTotal)
     * Convierte un valor en n bytes (big-endian).
     *
     * @param numOri-> Número decimal a codificar
     * @param pTotal -> tamaño del arreglo.
     * @return bytes -> Contiene los bytes codificados.
     */
    public static byte[] intToBytes(int numOri, int pTotal) {
        int ax = 0;
        byte[] bytes = new byte[pTotal];
        int[] partes = new int[pTotal];

        // Bytes are written from the end of the array, so 258 with pTotal 3 gives 00 01 02.
        // Positions not reached stay zero. If pTotal is too small, the high bytes are dropped.
        for (ax = 0; ax < pTotal; ax++) {
            partes[ax] = (numOri & 0xFF);
            bytes[pTotal - ax - 1] = (byte) partes[ax];
            // The shift is arithmetic, so a negative value never reaches zero and every position
            // is filled: -1 with pTotal 2 gives FF FF.
            numOri = numOri >> 8;
            if (numOri == 0) {
                break;
            }
        }
        return bytes;
    }

}
