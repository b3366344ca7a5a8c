package net.telvovel.jimi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

// Base64 (alfabeto padrão, com "=", sem quebras de linha). Opção 2 = GZIP antes de codificar.
public class Base64 {

    private static final char[] ALFABETO =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    public static String encodeBytes(byte[] dados, int opcoes) {
        byte[] src = dados;
        if ((opcoes & 2) != 0) {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                GZIPOutputStream gz = new GZIPOutputStream(bos);
                gz.write(dados);
                gz.close();
                src = bos.toByteArray();
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        StringBuilder sb = new StringBuilder((src.length + 2) / 3 * 4);
        for (int i = 0; i < src.length; i += 3) {
            int n = (src[i] & 0xff) << 16;
            if (i + 1 < src.length) n |= (src[i + 1] & 0xff) << 8;
            if (i + 2 < src.length) n |= src[i + 2] & 0xff;
            sb.append(ALFABETO[(n >> 18) & 63]).append(ALFABETO[(n >> 12) & 63]);
            sb.append(i + 1 < src.length ? ALFABETO[(n >> 6) & 63] : '=');
            sb.append(i + 2 < src.length ? ALFABETO[n & 63] : '=');
        }
        return sb.toString();
    }

    public static byte[] decode(String s) {
        try {
            return decode(s.getBytes("US-ASCII"));
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage());
        }
    }

    public static byte[] decode(byte[] fonte) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(fonte.length * 3 / 4);
        int acum = 0, bits = 0;
        for (byte b : fonte) {
            int v = valor(b);
            if (v == -2) break;          // '='
            if (v == -1) {
                if (b == ' ' || b == '\n' || b == '\r' || b == '\t') continue;
                throw new IOException("Base64 inválido");
            }
            acum = (acum << 6) | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((acum >> bits) & 0xff);
            }
        }
        byte[] res = out.toByteArray();
        if (res.length > 2 && (res[0] & 0xff) == 0x1f && (res[1] & 0xff) == 0x8b) {
            try {
                GZIPInputStream gz = new GZIPInputStream(new ByteArrayInputStream(res));
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                int n;
                while ((n = gz.read(buf)) > 0) bos.write(buf, 0, n);
                gz.close();
                res = bos.toByteArray();
            } catch (IOException e) {
                // não era gzip: devolve os bytes decodificados
            }
        }
        return res;
    }

    public static void decodeToFile(String dados, String arquivo) throws IOException {
        FileOutputStream fos = new FileOutputStream(arquivo);
        try {
            fos.write(decode(dados.getBytes("US-ASCII")));
        } finally {
            fos.close();
        }
    }

    private static int valor(byte b) {
        if (b >= 'A' && b <= 'Z') return b - 'A';
        if (b >= 'a' && b <= 'z') return b - 'a' + 26;
        if (b >= '0' && b <= '9') return b - '0' + 52;
        if (b == '+') return 62;
        if (b == '/') return 63;
        if (b == '=') return -2;
        return -1;
    }
}
