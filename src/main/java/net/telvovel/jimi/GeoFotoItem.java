package net.telvovel.jimi;

import android.graphics.Bitmap;

// Foto da galeria de geo fotos: imagem, hora ("HH:mm:ss") e caminho do arquivo.
public class GeoFotoItem {

    private final Bitmap image;
    private final String title;
    private final String fileName;

    public GeoFotoItem(Bitmap image, String title, String fileName) {
        this.image = image;
        this.title = title;
        this.fileName = fileName;
    }

    public Bitmap getImage() {
        return image;
    }

    public String getTitle() {
        return title;
    }

    public String getFileName() {
        return fileName;
    }
}
