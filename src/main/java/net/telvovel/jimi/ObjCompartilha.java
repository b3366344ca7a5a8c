package net.telvovel.jimi;

// Contato da lista de compartilhamento (GestaoActivity).
public class ObjCompartilha {

    private final String contato;
    private final String nome;
    private final String imei;
    private final String dir;
    private boolean selected;

    public ObjCompartilha(String contato, String nome, String imei, String dir, String tipo, String s6, String s7, boolean selected) {
        this.contato = contato;
        this.nome = nome;
        this.imei = imei;
        this.dir = dir;
        this.selected = selected;
    }

    public String getContato() {
        return contato;
    }

    public String getNome() {
        return nome;
    }

    public String getImei() {
        return imei;
    }

    public String getDir() {
        return dir;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}
