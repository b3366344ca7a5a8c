/*
 * Receives Firebase data messages and routes them by their tipo field. Only payloads whose data
 * map text contains chv=ICOMSG are handled. Their fields are read from a JSONObject built from the
 * map, desc is decoded into the message text, and the first matching tipo branch broadcasts,
 * prints or refreshes user data, then returns. Messages that match no branch go to
 * Geral.recebeMensagens. Every exception, including a missing field, is caught and logged under
 * the JIMI tag, so a failed message is dropped.
 */
package net.telvovel.jimi;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.firebase.messaging.RemoteMessage;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.RequestBody;

import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {

    /**
     * Reset from getBaseContext at the start of each message and used by the branches below.
     */
    private Context mContext;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // Cria contexto
            mContext = getBaseContext();

            // Obtem mensagem
            if (remoteMessage.getData().size() > 0) {

                // Map.toString renders entries as key=value, so the check below matches an entry
                // such as chv=ICOMSG1: a key ending in chv whose value begins with ICOMSG.
                String conteudo = remoteMessage.getData().toString();

                if (conteudo.length() > 0) {

                    // Processar a mensagem
                    if (conteudo.contains("chv=ICOMSG")) {
                        Map<String, String> data = remoteMessage.getData();
                        // getString throws JSONException for any absent key, so every field read
                        // below must be present, or the outer catch drops the whole message.
                        JSONObject json = new JSONObject(data);

                        // Recuperar os parâmetros de mensagens para processar
                        String original = json.getString("orig");
                        String tipo = json.getString("tipo");
                        String dataEnvio = json.getString("data");
                        String anexo = json.getString("anexo");
                        String latitude = json.getString("lat");
                        String longitude = json.getString("lng");
                        String mensagem;
                        try {
                            // If the package's Base64 helper throws UnsupportedEncodingException,
                            // the raw desc text is used as the message instead.
                            mensagem = new String(Base64.decode(json.getString("desc").getBytes()));
                        } catch (UnsupportedEncodingException e) {
                            mensagem = json.getString("desc");
                        }
                        String chave = json.getString("chve");
                        String modelo = json.getString("gcmid");
                        String motivo = json.getString("idmo");
                        String lang = Locale.getDefault().getLanguage();
                        // Processar a mensagem de Atendimento de Servico
                        if (tipo.equals("BSRV")) {
                            // Indicar que existe uma mensagem de serviço
                            Intent intent = new Intent();
                            // This broadcast has no package set, so any receiver registered for
                            // the action gets the decoded message in the chave extra.
                            intent.setAction("net.telvovel.ReceiverAtendimento");
                            intent.putExtra("chave", mensagem);
                            sendBroadcast(intent);
                            // Cerca da ordem de serviço (CercaReceiver): chve = ação (INSERT / DELETE), desc = JSON
                            sendBroadcast(new Intent("net.telvovel.jimi.ReceiverCerca").setPackage(getPackageName())
                                    .putExtra("tipo", tipo).putExtra("acao", chave).putExtra("json", mensagem));
                            return;
                        }

                        // Processar a mensagem de Gerenciamento de Servico
                        if (tipo.equals("MSRV")) {
                            // Iniciar servico
                            Intent intentMsg = new Intent();
                            intentMsg.setAction("net.telvovel.servico.ReceiverMsg");
                            intentMsg.putExtra("command", "SEND_MSG");
                            intentMsg.putExtra("action", "SERVICO");
                            intentMsg.putExtra("data", mensagem);
                            intentMsg.putExtra("chve", chave);
                            intentMsg.putExtra("appexec", "net.telvovel.jimi");
                            // The account, company and app version go with the message so the
                            // receiving service knows who sent it.
                            intentMsg.putExtra("conta", Globals.sUsuario);
                            intentMsg.putExtra("empresa", SettingsHelper.getEmpresa(mContext));
                            intentMsg.putExtra("versao", Geral.verificaApp(mContext, getPackageName()));
                            // User type D sends producao false; any other stored type sends true.
                            if (SettingsHelper.getTipoUsu(mContext).equals("D")) {
                                intentMsg.putExtra("producao", false);
                            } else {
                                intentMsg.putExtra("producao", true);
                            }
                            mContext.sendBroadcast(intentMsg);
                            return;
                        }

                        // Processar a mensagem de Dados(Monitoramento)
                        if (tipo.equals("DMED")) {
                            // Iniciar servico
                            Intent intentMsg = new Intent();
                            intentMsg.setAction("net.telvovel.medicao.ReceiverMsg");
                            intentMsg.putExtra("command", "SEND_DATA");
                            intentMsg.putExtra("action", "MEDICAO");
                            intentMsg.putExtra("data", mensagem);
                            mContext.sendBroadcast(intentMsg);
                            return;
                        }

                        // Processar a mensagem de Atendimento de Legistas
                        if (tipo.equals("MIUR")) {
                            // Iniciar servico
                            Intent intentMsg = new Intent();
                            intentMsg.setAction("br.com.telvovel.iuris.ReceiverMsg");
                            intentMsg.putExtra("command", "SEND_MSG");
                            intentMsg.putExtra("action", "IURIS");
                            intentMsg.putExtra("data", mensagem);
                            if (SettingsHelper.getTipoUsu(mContext).equals("D")) {
                                intentMsg.putExtra("producao", false);
                            } else {
                                intentMsg.putExtra("producao", true);
                            }
                            mContext.sendBroadcast(intentMsg);
                            return;
                        }

                        // Processar a mensagem de PluginView
                        if (tipo.equals("MPLV")) {
                            // Iniciar servico
                            Intent intentMsg = new Intent();
                            intentMsg.setAction("br.com.telvovel.plugview.ReceiverMsg");
                            intentMsg.putExtra("command", "SEND_MSG");
                            intentMsg.putExtra("action", "PLUGVIEW");
                            intentMsg.putExtra("data", mensagem);
                            // PluginView messages always go as production, unlike the MSRV and
                            // MIUR branches, which depend on the user type.
                            intentMsg.putExtra("producao", true);
                            mContext.sendBroadcast(intentMsg);
                            return;
                        }

                        // Processar mensagem de impressão
                        if (tipo.equals("IMR")) {
                            // Conta mensagens recebidas
                            Globals.totRec = Globals.totRec + 1;

                            // Dispara mensagem de status
                            Intent broadcast = new Intent("net.telvovel.JIMI.action.STATUS_PRINT");
                            broadcast.putExtra("net.telvovel.JIMI.PRINT", true);
                            mContext.sendBroadcast(broadcast);


                            // Unlike the other branches, desc is decoded here with
                            // android.util.Base64 into raw bytes, which go to Geral.sendDataPrint
                            // along with the sender orig.
                            byte[] buffer = android.util.Base64.decode(json.getString("desc").getBytes(), android.util.Base64.DEFAULT);

                            Geral.sendDataPrint(mContext, buffer, original);
                            return;
                        }

                        // Processar a mensagem de atualiza de dados do usuario
                        if (tipo.equals("CMD") && chave.split("\\#")[0].equals("UALT")) {
                            // Runs first and synchronously; if it throws, the status broadcast and
                            // the POST below are skipped and the outer catch logs the error.
                            atualizaDadosUsu();

                            // Dispara mensagem de status
                            Intent broadcast = new Intent("net.telvovel.JIMI.action.STATUS_MAIN");
                            broadcast.putExtra("net.telvovel.JIMI.MAIN", "APL");
                            mContext.sendBroadcast(broadcast);

                            // Executa processo ANDROID para atualizar dados do usuario do SIS
                            FormEncodingBuilder formBuilder = new FormEncodingBuilder();
                            // The single form field sent is CHAVE, with the value LBR# followed by
                            // the current user, e.g. LBR#joao for user joao.
                            formBuilder.add("CHAVE", "LBR#" + Globals.sUsuario);
                            // Finaliza parâmetros para envio via POST
                            RequestBody requestBody = formBuilder.build();
                            // Enviar solicitação ao servidor web para atualizar os usuários do SIS
                            Geral.execPHP(mContext,
                                    "https://www.service-host.example/servweb/android/djimi/",
                                    "atualiza_usuario_sis.php",
                                    requestBody).toString();
                            return;
                        } else if (tipo.equals("CMD")) {
                            // Comando ao aparelho (ComandoJimi): chve = comando#ação
                            String[] cmd = (chave + "#").split("\\#", -1);
                            sendBroadcast(new Intent("net.telvovel.jimi.COMANDO").setPackage(getPackageName())
                                    .putExtra("command", cmd[0]).putExtra("action", cmd[1]));
                            return;
                        }

                        // Processar mensagem do GSA
                        if (tipo.equals("GSA")) {
                            // Dispara mensagem para o gerenciador do GSA
                            Intent broadcast = new Intent("br.com.telvovel.gsa.COMANDO");
                            // Unlike the COMANDO broadcast above, this one sets no package, so any
                            // receiver of the action gets it.
                            broadcast.putExtra("tipo", "GSA");
                            broadcast.putExtra("command", chave);
                            sendBroadcast(broadcast);
                            return;
                        }

                        // Processar mensagem de GGS
                        if (tipo.equals("GGS")) {
                            // Dispara mensagem para o gerenciador do GSA
                            Intent broadcast = new Intent("br.com.telvovel.gsa.COMANDO");
                            // GGS uses the same action as GSA and differs only in the tipo extra;
                            // chve is again the command.
                            broadcast.putExtra("tipo", "GGS");
                            broadcast.putExtra("command", chave);
                            sendBroadcast(broadcast);
                            return;
                        }

                        // Processar mensagem de Configuração dos dados do serviço
                        if (SettingsHelper.getProdutos(mContext).contains("GSA") &&
                                (mensagem.toLowerCase().contains("http") || mensagem.toLowerCase().equals("local"))) {
                            // Dispara mensagem para o gerenciador do GSA
                            Intent broadcast = new Intent("br.com.telvovel.gsa.COMANDO");
                            broadcast.putExtra("tipo", "CFG");
                            broadcast.putExtra("command", mensagem);
                            sendBroadcast(broadcast);
                            return;
                        }


                        // Rotina de negocio para processar a mensagem
                        Geral.recebeMensagens(mContext, original, tipo, dataEnvio, anexo, latitude, longitude, mensagem, chave, modelo);
                    }
                }
            }
        } catch (Exception ex) {
            Log.e("JIMI","err025001-" + ex.getMessage());
        }
    }

    /**
     * POSTs chave=LBR and usu to ver_usuario_sis.php for the current Globals.sUsuario. On an OK
     * reply it stores the returned user data through SettingsHelper and backs up the preferences.
     */
    private void atualizaDadosUsu() {
        // Cria parâmetros para envio via POST
        FormEncodingBuilder data01 = new FormEncodingBuilder();
        data01.add("chave", "LBR");
        data01.add("usu", Globals.sUsuario);

        // Finaliza parâmetros para envio via POST
        RequestBody requestBody = data01.build();

        // Enviar solicitação ao servidor web
        String retPar = Geral.execPHP(getBaseContext(),
                "https://www.service-host.example/servweb/android/djimi/",
                "ver_usuario_sis.php",
                requestBody).toString();
        // Expects a reply such as OK#usuario#empresa#tipo#cod#x#produtos, and field 5 is not read.
        // A reply with fewer than seven fields throws ArrayIndexOutOfBoundsException to the
        // caller, and any first field other than OK leaves the settings unchanged.
        String[] parCampos = retPar.split("\\#");

        if (parCampos[0].equals("OK")) {
            String usuario = parCampos[1];
            String empresa = parCampos[2];
            String tip_usu = parCampos[3];
            String cod_tip = parCampos[4];
            String produtos = parCampos[6];

            SettingsHelper.saveEmpresa(getBaseContext(), empresa);
            SettingsHelper.saveTipoUsu(getBaseContext(), tip_usu);
            SettingsHelper.saveCodTipoUsu(getBaseContext(), cod_tip);
            SettingsHelper.saveUsuSis(getBaseContext(), usuario);
            SettingsHelper.saveProdutos(getBaseContext(), produtos);
            // The user is marked validated only after all five values are saved.
            SettingsHelper.saveUsuValidado(getBaseContext(),true);

            // Runs after every save, so the backup includes the new values.
            Geral.backupUserPrefs(getBaseContext());
        }
    }
}
