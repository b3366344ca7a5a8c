/*
 * Stores the app's settings as separate keys in one private SharedPreferences file, named by
 * PREFS_NAME, through pairs of static get and save methods that share no state beyond that file.
 * Each getter returns a default for its key when the key is absent, and returns its own local
 * starting value when the read throws, after logging a numbered error under the "JIMI" tag. Each
 * saver writes one key with commit(), which writes to disk before returning, so the call blocks
 * until the write is done. The address history is the only compound value; it is kept as JSON
 * text.
 */
package net.telvovel.jimi;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Only static members exist, so no instance is needed. Every call looks up the preferences by name
 * through the Context it is given.
 */
public class SettingsHelper {

    /**
     * All methods read or write this one file. Keys are string literals repeated in each getter
     * and saver, so the two methods of a pair must spell the key the same way.
     */
    private static final String PREFS_NAME = "JIMI";

    //APRESENTA
    public static String getApresenta(Context context) {
        // The empty start value is returned only when the read fails; a missing key gives "1".
        // Example: on a fresh install the result is "1", but if APRESENTA holds a non-string
        // value, getString throws ClassCastException and the result is "".
        String apresenta = "";
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            apresenta = prefs.getString("APRESENTA", "1");
        }catch(Exception e){ Log.e("JIMI", "err020001-"+e.getMessage()); }

        return apresenta;
    }

    /**
     * Any exception, including one from a null context, is logged as err020002 and nothing is
     * stored.
     */
    public static void saveApresenta(Context context, final String apresenta) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("APRESENTA", apresenta);
            editor.commit();
        }catch(Exception e){ Log.e("JIMI", "err020002-"+e.getMessage()); }
    }

    //ATIVOU
    public static String getAtivou(Context context){
        // An unset key returns "N"; the empty string comes back only when the read throws.
        String ativou="";
        try{
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            ativou = prefs.getString("ATIVOU", "N");
        }catch(Exception e){ Log.e("JIMI", "err020003-"+e.getMessage()); }
        return ativou;
    }
    /**
     * Passing null to putString removes the key, so getAtivou then falls back to "N".
     */
    public static void saveAtivou(Context context, final String ativou){
        try{
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ATIVOU", ativou);
            editor.commit();
        }catch(Exception e){ Log.e("JIMI", "err020004-"+e.getMessage()); }
    }

    //FILTRO_MSG
    public static String getFiltroMsg(Context context){
        // An unset key returns "T", while a failed read returns "".
        String filtro_msg="";
        try{
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            filtro_msg = prefs.getString("FILTRO_MSG", "T");
        }catch(Exception e){ Log.e("JIMI", "err020005-"+e.getMessage()); }
        return filtro_msg;
    }
    /**
     * Overwrites any earlier FILTRO_MSG value in the shared file.
     */
    public static void saveFiltroMsg(Context context, final String filtroMsg){
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("FILTRO_MSG", filtroMsg);
            editor.commit();
        }catch(Exception e){ Log.e("JIMI", "err020006-"+e.getMessage()); }
    }

    //DATA_VALIDA
    public static String getDataValida(Context context){
        // Here an unset key and a failed read both give "", so a caller cannot tell them apart.
        String dataValida="";
        try {
            // Mode 0 is the value of Context.MODE_PRIVATE, so this opens the same file as the
            // methods that pass the named constant.
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
            dataValida = prefs.getString("DATA_VALIDA", "");
        }catch(Exception e){ Log.e("JIMI", "err020013-"+e.getMessage()); }
        return dataValida;
    }
    /**
     * Mode 0 matches getDataValida and the rest of the class, so the value lands in the same file.
     */
    public static void saveDataValida(Context context, final String dataValida){
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("DATA_VALIDA", dataValida);
            editor.commit();
        }catch(Exception e){ Log.e("JIMI", "err020014-"+e.getMessage()); }
    }

    //TIPO_PRES
    public static String getTipoServ(Context context){
        // Reads the key TIPO_PRES, the same key saveTipoServ writes. Renaming the literal in only
        // one of the two methods would break the pair.
        String tipoPres="";
        try{
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            tipoPres = prefs.getString("TIPO_PRES", "");
        }catch(Exception e){ Log.e("JIMI", "err020019-"+e.getMessage()); }
        return tipoPres;
    }
    /**
     * Stores the value under TIPO_PRES, which is read back by getTipoServ.
     */
    public static void saveTipoServ(Context context, final String tipoServ){
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("TIPO_PRES", tipoServ);
            editor.commit();
        }catch(Exception e){ Log.e("JIMI", "err020020-"+e.getMessage()); }
    }

    //KEYID_GCM
    public static String getIdGCM(Context context){
        // An empty result means either that no id was saved or that the read failed.
        String keyId="";
        try{
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            keyId = prefs.getString("KEYID_GCM", "");
        }catch(Exception e){ Log.e("JIMI", "err020021-"+e.getMessage()); }
        return keyId;
    }
    /**
     * Overwrites the stored id; a null argument removes the key, so the getter returns ""
     * afterwards.
     */
    public static void saveIdGCM(Context context, final String keyId){
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("KEYID_GCM", keyId);
            editor.commit();
        }catch(Exception e){ Log.e("JIMI", "err020022-"+e.getMessage()); }
    }

    //VERSAO_BCO_JIMI
    public static Integer getDatabaseVersion(Context context){
        // Both an unset key and a failed read return 0. A value saved under this key as another
        // type makes getInt throw, which also yields 0.
        Integer versao=0;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            versao = prefs.getInt("VERSAO_BCO_JIMI", 0);
        }catch(Exception e){ Log.e("JIMI", "err020023-"+e.getMessage()); }
        return versao;
    }
    /**
     * versao is unboxed for putInt, so a null argument throws NullPointerException inside the try.
     * It is logged as err020024, and the stored version stays as it was.
     */
    public static void saveDatabaseVersion(Context context, Integer versao) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("VERSAO_BCO_JIMI", versao);
            editor.commit();
        }catch(Exception e){ Log.e("JIMI", "err020024-"+e.getMessage()); }
    }

    //GRAVOU_PERFIL
    public static boolean getGravouPerfil(Context context){
        // false both when the key is unset and when the read fails.
        boolean gravouPerfil=false;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            gravouPerfil = prefs.getBoolean("GRAVOU_PERFIL", false);
        }catch(Exception e){ Log.e("JIMI", "err020025-"+e.getMessage()); }
        return gravouPerfil;
    }
    /**
     * Writes the flag and blocks on commit() until it is on disk.
     */
    public static void saveGravouPerfil(Context context, boolean gravouPerfil) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("GRAVOU_PERFIL", gravouPerfil);
            editor.commit();
        }catch(Exception e){ Log.e("JIMI", "err020026-"+e.getMessage()); }
    }

    //EMPRESA
    public static String getEmpresa(Context context){
        // Returns "" when no value was stored and when the read fails.
        String empresa="";
        try{
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            empresa = prefs.getString("EMPRESA", "");
        }catch(Exception e){ Log.e("JIMI", "err020027-"+e.getMessage()); }
        return empresa;
    }
    /**
     * A null argument removes EMPRESA rather than storing null.
     */
    public static void saveEmpresa(Context context, final String empresa){
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("EMPRESA", empresa);
            editor.commit();
        }catch(Exception e){ Log.e("JIMI", "err020028-"+e.getMessage()); }
    }

    //ATUALIZACAO
    public static boolean getAtualizacao(Context context) {
        // This is a boolean key, separate from the String key ATUALIZADO further down; using the
        // wrong pair of methods reads a different setting.
        boolean atualizacao = false;
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            atualizacao = prefs.getBoolean("ATUALIZACAO", false);
        }catch(Exception e){ Log.e("JIMI", "err020029-"+e.getMessage()); }
        return atualizacao;
    }
    /**
     * Stores the boolean under ATUALIZACAO; it has no link to saveAtualizado.
     */
    public static void saveAtualizacao(Context context, boolean atualizacao) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("ATUALIZACAO", atualizacao);
            editor.commit();
        }catch(Exception e){ Log.e("JIMI", "err020030-"+e.getMessage()); }
    }

    //LIM_MSG_FONE
    public static String getLimiteMsgFone(Context context){
        // The limit is stored as text, so callers parse it themselves. "" means either unset or a
        // failed read.
        String qtdMsgFone="";
        try{
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            qtdMsgFone = prefs.getString("LIM_MSG_FONE", "");
        }catch(Exception e){ Log.e("JIMI", "err020031-"+e.getMessage()); }
        return qtdMsgFone;
    }
    /**
     * Stores whatever text it is given; nothing here checks that the value is numeric.
     */
    public static void saveLimiteMsgFone(Context context, final String qtdMsgFone){
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("LIM_MSG_FONE", qtdMsgFone);
            editor.commit();
        }catch(Exception e){ Log.e("JIMI", "err020032-"+e.getMessage());}
    }

    //TIPO Usuário
    public static String getTipoUsu(Context context){
        // Returns "" when the key is absent or the read fails.
        String tipoUsu="";
        try{
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            tipoUsu = prefs.getString("TIPO_USU", "");
        }catch(Exception e){ Log.e("JIMI", "err020033-"+e.getMessage()); }
        return tipoUsu;
    }
    /**
     * A null argument removes TIPO_USU.
     */
    public static void saveTipoUsu(Context context, final String tipoUsu){
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("TIPO_USU", tipoUsu);
            editor.commit();
        }catch(Exception e){ Log.e("JIMI", "err020034-"+e.getMessage()); }
    }

    //MSG_ENV
    public static boolean getMsgEnv(Context context){
        // Defaults to true both when the key is unset and on failure, unlike GRAVOU_PERFIL,
        // ATUALIZACAO, the validation flag and PAGO, which default to false.
        boolean msgEnv=true;
        try{
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            msgEnv = prefs.getBoolean("MSG_ENV", true);
        }catch(Exception e){ Log.e("JIMI", "err020035-"+e.getMessage()); }
        return msgEnv;
    }
    /**
     * Storing false is the only way to turn this flag off, because an absent key reads as true.
     */
    public static void saveMsgEnv(Context context, boolean msgEnv) {
        try{
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("MSG_ENV", msgEnv);
            editor.commit();
        }catch(Exception e){ Log.e("JIMI", "err020036-"+e.getMessage()); }
    }

    //CODIGO TIPO USUARIO
    public static String getCodTipoUsu(Context context){
        // Returns "" for an unset key or a failed read.
        String codTipoUsu="";
        try{
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            codTipoUsu = prefs.getString("COD_TIPO_USU", "");
        }catch(Exception e){ Log.e("JIMI", "err020037-"+e.getMessage()); }
        return codTipoUsu;
    }
    /**
     * Written separately from TIPO_USU; saving one does not update the other.
     */
    public static void saveCodTipoUsu(Context context, final String codTipoUsu){
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("COD_TIPO_USU", codTipoUsu);
            editor.commit();
        }catch(Exception e){ Log.e("JIMI", "err020038-"+e.getMessage()); }
    }

    //USU_SIS
    public static String getUsuSis(Context context){
        // Returns "" when the key is absent or the read fails.
        String usu_sis="";
        try{
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            usu_sis = prefs.getString("USU_SIS", "");
        }catch(Exception e){ Log.e("JIMI", "err020039-"+e.getMessage()); }
        return usu_sis;
    }
    /**
     * A null argument removes USU_SIS.
     */
    public static void saveUsuSis(Context context, final String usuSis){
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("USU_SIS", usuSis);
            editor.commit();
        }catch(Exception e){ Log.e("JIMI", "err020040-"+e.getMessage()); }
    }

    //USUÁRIO VALIDADO
    public static boolean getUsuValidado(Context context){
        // The flag lives under the literal key used here and in saveUsuValidado, so both must
        // change together. Mode 0 opens the same private file.
        boolean usuValid=false;
        try{
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
            usuValid = prefs.getBoolean("VALID_08122016", false);
        }catch(Exception e){ Log.e("JIMI", "err020041-"+e.getMessage()); }
        return usuValid;
    }
    /**
     * usuValidado is a Boolean unboxed by putBoolean, so null throws inside the try. The error is
     * logged as err020042 and nothing is written.
     */
    public static void saveUsuValidado(Context context, Boolean usuValidado) {
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("VALID_08122016", usuValidado);
            editor.commit();
        }catch(Exception e){ Log.e("JIMI", "err020042-"+e.getMessage()); }
    }

    //LOG_ENV
    public static boolean getLogEnv(Context context) {
        // Defaults to true, like MSG_ENV, so logging counts as on until false is saved.
        boolean logEnv = true;
        try{
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            logEnv = preferences.getBoolean("LOG_ENV", true);
        }catch(Exception e){ Log.e("JIMI", "err020043-"+e.getMessage()); }
        return logEnv;
    }
    /**
     * Saving false is the only way to turn this off, because a missing key reads as true.
     */
    public static void saveLogEnv(Context context, boolean logEnv) {
        try{
            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putBoolean("LOG_ENV", logEnv);
            editor.commit();
        }catch(Exception e){ Log.e("JIMI", "err020044-"+e.getMessage()); }
    }

    //PRODUTOS
    public static String getProdutos(Context context){
        // Returns "" when no value was stored or the read fails.
        String produtos="";
        try{
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            produtos = prefs.getString("PRODUTOS", "");
        }catch(Exception e){ Log.e("JIMI", "err020045-"+e.getMessage()); }
        return produtos;
    }
    /**
     * Replaces the whole stored string; nothing here merges it with the earlier value.
     */
    public static void saveProdutos(Context context, final String produtos){
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("PRODUTOS", produtos);
            editor.commit();
        }catch(Exception e){ Log.e("JIMI", "err020046-"+e.getMessage()); }
    }

    //ENDERECOS
    public static ArrayList getEnderecos(Context context) {
        // Starting at null means any failure returns null. A missing key parses "[]" and returns
        // an empty list, so null and empty mean different things.
        ArrayList enderecos=null;
        try {
            enderecos = new ArrayList();

            SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

            // Each element becomes a HashMap holding ENDERECO, LAT and LNG as strings, in the
            // order they were stored.
            JSONArray arr = new JSONArray(preferences.getString("HISROTA", "[]"));
            for (int i = 0; i < arr.length(); i++) {
                // getString throws JSONException if an element is not an object or lacks one of
                // the three keys, and that abandons the whole list. JSON numbers are returned as
                // text, for example 10.5 becomes "10.5".
                String endereco = arr.getJSONObject(i).getString("ENDERECO");
                String lat = arr.getJSONObject(i).getString("LAT");
                String lng = arr.getJSONObject(i).getString("LNG");
                HashMap<String, String> row = new HashMap<>();
                row.put("ENDERECO", endereco);
                row.put("LAT", lat);
                row.put("LNG", lng);
                enderecos.add(row);
            }
        }catch(Exception e){
            Log.e("JIMI", "err020047-"+e.getMessage());
            // Rows already added are dropped, so callers get null rather than part of the list and
            // must check for it.
            enderecos = null;
        }
        return enderecos;
    }
    /**
     * Replaces the whole history under HISROTA; nothing is appended to what was stored before.
     */
    public static void saveEnderecos(Context context, final ArrayList enderecos){
        try {
            // org.json wraps each Map element as a JSON object, so a list of HashMaps like the one
            // getEnderecos returns can be read back by it.
            JSONArray ja = new JSONArray(enderecos);
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("HISROTA", ja.toString());
            editor.commit();
        }catch(Exception e){ Log.e("JIMI", "err020048-"+e.getMessage()); }
    }

    //MSG INDICA
    public static String getMsgIndica(Context context){
        // Returns "" when the key is absent or the read fails.
        String msgIndica="";
        try{
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            msgIndica = prefs.getString("MSG_INDICA", "");
        }catch(Exception e){ Log.e("JIMI", "err020049-"+e.getMessage()); }
        return msgIndica;
    }
    /**
     * Overwrites MSG_INDICA; a null message removes the key.
     */
    public static void saveMsgIndica(Context context, final String msg){
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("MSG_INDICA", msg);
            editor.commit();
        }catch(Exception e){ Log.e("JIMI", "err020050-"+e.getMessage()); }
    }

    //TEMPO AUDIO
    public static String getTempoAudio(Context context){
        // The duration is kept as text; "" means unset or a failed read.
        String tempoAudio="";
        try{
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            tempoAudio = prefs.getString("TEMPO_AUDIO", "");
        }catch(Exception e){ Log.e("JIMI", "err020049-"+e.getMessage()); }
        return tempoAudio;
    }
    /**
     * Stores the text as given; callers must parse it before using it as a number.
     */
    public static void saveTempoAudio(Context context, final String tempoAudio){
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("TEMPO_AUDIO", tempoAudio);
            editor.commit();
        }catch(Exception e){ Log.e("JIMI", "err020050-"+e.getMessage()); }
    }

    //ATUALIZADO
    public static String getAtualizado(Context context){
        // This is a String key, separate from the boolean ATUALIZACAO above.
        String atualizado="";
        try{
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            atualizado = prefs.getString("ATUALIZADO", "");
        }catch(Exception e){ Log.e("JIMI", "err020051-"+e.getMessage()); }
        return atualizado;
    }
    /**
     * A null argument removes ATUALIZADO, so the getter then returns "".
     */
    public static void saveAtualizado(Context context, final String atualizado){
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ATUALIZADO", atualizado);
            editor.commit();
        }catch(Exception e){ Log.e("JIMI", "err020052-"+e.getMessage()); }
    }

    //VERSÃO PAGA
    public static Boolean getAssinatura(Context context){
        // The return type is a boxed Boolean, but the result is never null, because the primitive
        // local is autoboxed. It is false both when the key is unset and on failure.
        boolean pago = false;
        try{
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
            pago = prefs.getBoolean("PAGO", false);
        }catch(Exception e){ Log.e("JIMI", "err020053-"+e.getMessage()); }
        return pago;
    }
    /**
     * pago is unboxed by putBoolean, so null throws. The error is logged as err020054 and PAGO
     * keeps its previous value.
     */
    public static void saveAssinatura(Context context, final Boolean pago){
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, 0);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("PAGO", pago);
            editor.commit();
        }catch(Exception e){ Log.e("JIMI", "err020054-"+e.getMessage()); }
    }

    //FIREBASE TOKEN
    public static String getFirebaseToken(Context context){
        // Returns "" when no token was saved or the read fails.
        String token = "";
        try{
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            token = prefs.getString("FIREBASE_TOKEN", "");
        }catch(Exception e){ Log.e("JIMI", "err020055-"+e.getMessage()); }
        return token;
    }
    /**
     * Replaces any earlier token; a null argument removes the key.
     */
    public static void saveFirebaseToken(Context context, final String token){
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("FIREBASE_TOKEN", token);
            editor.commit();
        }catch(Exception e){ Log.e("JIMI", "err020056-"+e.getMessage()); }
    }

}
