package net.telvovel.jimi.pockdata;

// Quadro de dados da impressora P25: 55 66 77 88, tipo (68 = impressão), tamanho (2 bytes, o menos
// significativo primeiro), dados, XOR dos dados.
public class PocketPos {

    public static byte[] FramePack(byte tipo, byte[] dados, int offset, int tamanho) {
        byte[] q = new byte[tamanho + 8];
        q[0] = 0x55;
        q[1] = 0x66;
        q[2] = 0x77;
        q[3] = (byte) 0x88;
        q[4] = tipo;
        q[5] = (byte) tamanho;
        q[6] = (byte) (tamanho >> 8);
        byte xor = 0;
        for (int i = 0; i < tamanho; i++) {
            q[7 + i] = dados[offset + i];
            xor ^= dados[offset + i];
        }
        q[7 + tamanho] = xor;
        return q;
    }
}
