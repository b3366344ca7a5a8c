package net.telvovel.jimi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// Extrai um arquivo zip na pasta de destino (terminada em "/").
public class Decompress {

    private final String arquivoZip;
    private final String pastaDestino;

    public Decompress(String arquivoZip, String pastaDestino) {
        this.arquivoZip = arquivoZip;
        this.pastaDestino = pastaDestino;
    }

    public void unzip() throws IOException {
        File destino = new File(pastaDestino).getCanonicalFile();
        ZipInputStream zin = new ZipInputStream(new FileInputStream(arquivoZip));
        try {
            byte[] buf = new byte[8192];
            ZipEntry e;
            while ((e = zin.getNextEntry()) != null) {
                File f = new File(destino, e.getName()).getCanonicalFile();
                if (!f.getPath().startsWith(destino.getPath() + File.separator))
                    throw new IOException("Entrada fora da pasta: " + e.getName());
                if (e.isDirectory()) {
                    f.mkdirs();
                    continue;
                }
                f.getParentFile().mkdirs();
                OutputStream out = new FileOutputStream(f);
                try {
                    int n;
                    while ((n = zin.read(buf)) > 0) out.write(buf, 0, n);
                } finally {
                    out.close();
                }
            }
        } finally {
            zin.close();
        }
    }
}
