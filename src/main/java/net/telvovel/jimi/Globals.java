/*
 * Holds the app's shared mutable state as public static fields that any class in the package reads
 * and writes directly, with no accessors and no synchronization. Each field starts at an empty
 * string, zero, false, null or an empty list when the class loads, and nothing here saves it, so
 * values last only as long as the process. Fields are grouped by concern: account identity, last
 * position, selected point, coordinate reply, SOS timers and counters, messaging and contact
 * screens, and printer.
 */
package net.telvovel.jimi;

import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;

// Estado compartilhado entre telas, serviço e receptores.
public class Globals {

    // Raiz do armazenamento externo, terminada em "/".
    public static String _path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";

    // Conta, diretório no servidor e IMEI do aparelho (CAD_JIMI)
    public static String sUsuario = "";
    public static String v_dirServidor = "";
    public static String v_IMEI = "";
    public static String v_dir_contato = "";

    // Última posição (GPS e rede)
    public static String v_latitude = "";
    public static String v_longitude = "";
    public static String v_latitude_net = "";
    public static String v_longitude_net = "";
    /**
     * Speed is a float, altitude and accuracy are doubles and the fix time is a long; all start at
     * zero, so before the first fix a reader cannot tell a real zero from no reading.
     */
    public static float v_veloc = 0;
    public static double v_alti = 0;
    public static double v_precisao = 0;
    public static long v_data_gps = 0;
    public static boolean permiteRastreio = true;

    // Ponto / cerca selecionado
    public static String v_latitude_sel = "";
    public static String v_longitude_sel = "";
    public static String v_cod_ponto = "";
    public static String v_imei_pto = "";
    public static String v_imei_sol_pto = "";
    public static boolean v_novo = false;
    public static String v_dist = "";

    // Resposta do pedido de coordenada ("crd")
    public static String v_res_cont_atu = "";
    public static String v_lat_cont_atu = "";
    public static String v_lng_cont_atu = "";
    public static float v_veloc_cont_atu = 0;

    // SOS
    public static boolean sosAtivo = false;
    public static boolean sosCercaAtivo = false;
    /**
     * Both SOS timers start as null and stay null until some class assigns them, so any cancel or
     * reuse must check for null first.
     */
    public static Timer tmEnvioSOS = null;
    public static Timer tmEnvioSosCerca = null;
    public static int totEnvioMSG = 0;
    public static int contEnvioSos = 0;
    public static int contEnvioCerca = 0;

    // Mensagens e contatos
    public static boolean sNotif = false;
    public static String sVMsgTipo = "";
    public static String sVMsgApel = "";
    public static Bitmap imgAmigo = null;
    public static Bitmap bitmapAmigo = null;
    public static String sContatoPerfil = "";
    public static int indexOfAmigo = 0;
    public static Parcelable stateLstAmigos = null;
    public static Parcelable stateLstCerca = null;
    /**
     * Created once at class load, so it is never null and every class shares the same list
     * instance, seeing each other's changes.
     */
    public static ArrayList<HashMap<String, String>> listaCoordContatos = new ArrayList<HashMap<String, String>>();
    public static String sDistAmg = "";
    public static String sPrevisaoAmg = "";
    public static String sEnvioApel = "";
    public static String sEnvioMsg = "";
    public static boolean bEnvioEnc = false;

    // Impressora
    public static P25Connector mConnector = null;
    public static boolean printError = false;
    /**
     * Print counters start at zero and keep their values across screens until something resets
     * them.
     */
    public static int totRec = 0;
    public static int totImp = 0;
}
