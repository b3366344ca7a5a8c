package net.telvovel.jimi;

// Aviso de fim do DownloadTrajeto (thread de UI, também após falha).
public interface DownloadTrajetoInterface {
    void onPostDownloadTrajeto();
}
