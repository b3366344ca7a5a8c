package net.telvovel.jimi.util;

import java.nio.charset.Charset;

// Comandos ESC/POS de texto para a impressora P25.
public class Printer {

    private static final byte ESC = 0x1B;

    // fonte: modo de impressão (ESC !), alinhamento: ESC a ('0' esq., '1' centro, '2' dir.),
    // espacoLinha: ESC 3 (pontos), idioma: conjunto de caracteres (ESC R)
    public static byte[] printfont(String texto, byte fonte, byte alinhamento, byte espacoLinha, byte idioma) {
        byte[] txt = texto.getBytes(Charset.forName("ISO-8859-1"));
        byte[] cmd = {ESC, 0x33, espacoLinha, ESC, 0x61, alinhamento, ESC, 0x21, fonte, ESC, 0x52, idioma};
        byte[] saida = new byte[cmd.length + txt.length];
        System.arraycopy(cmd, 0, saida, 0, cmd.length);
        System.arraycopy(txt, 0, saida, cmd.length, txt.length);
        return saida;
    }
}
