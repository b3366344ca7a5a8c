/*
 * Home-screen widget with three buttons: an SOS point toggle, an SOS siren toggle and a shortcut
 * to the configuration screen. onUpdate builds the full layout and binds each button to a
 * broadcast aimed back at this provider. It also sets the icons from Globals.sosAtivo and
 * Geral.verPontoSOS and shows the sent-message counter. onReceive handles those broadcasts by
 * changing shared state in Geral and Globals (timers, flags, counters). It then pushes only the
 * changed views to every instance as a partial update, and finally passes the intent to the
 * superclass so the standard widget broadcasts still reach onUpdate.
 */
package net.telvovel.jimi;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

public class JimiWidget extends AppWidgetProvider {
    /**
     * Names this provider class. Updates go through it, so they reach every placed instance of the
     * widget rather than individual ids.
     */
    private ComponentName watchWidget;

    /**
     * RECEIVER1 is bound to the point button and RECEIVER2 to the siren button in onUpdate, and
     * onReceive handles them in that same pairing.
     */
    public static String ACTION_WIDGET_RECEIVER1 = "ActionReceiverWidget_btnSOS";
    public static String ACTION_WIDGET_RECEIVER2 = "ActionReceiverWidget_btnPONTO";
    public static String ACTION_WIDGET_RECEIVER3 = "ActionReceiverWidget_btnCONFIG";

    /**
     * Rebuilds the whole widget: click bindings, both state icons and the message count. It passes
     * through the ComponentName, so the appWidgetIds argument is not consulted.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        try {
            RemoteViews remoteViews;
            remoteViews = new RemoteViews(context.getPackageName(),
                    R.layout.widget);
            watchWidget = new ComponentName(context, JimiWidget.class);


            // Each intent targets this provider, so clicks come back to onReceive. All three share
            // request code 0, but their different actions keep the PendingIntents distinct instead
            // of replacing one another.
            Intent intent1 = new Intent(context, JimiWidget.class);
            intent1.setAction(ACTION_WIDGET_RECEIVER1);
            PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, 0,
                    intent1, 0);
            remoteViews.setOnClickPendingIntent(R.id.widget_sos_btnponto, pendingIntent1);

            Intent intent2 = new Intent(context, JimiWidget.class);
            intent2.setAction(ACTION_WIDGET_RECEIVER2);
            PendingIntent pendingIntent2 = PendingIntent.getBroadcast(context, 0,
                    intent2, 0);
            remoteViews.setOnClickPendingIntent(R.id.widget_sos_btnsos, pendingIntent2);

            Intent intent3 = new Intent(context, JimiWidget.class);
            intent3.setAction(ACTION_WIDGET_RECEIVER3);
            PendingIntent pendingIntent3 = PendingIntent.getBroadcast(context, 0,
                    intent3, 0);
            remoteViews.setOnClickPendingIntent(R.id.widget_sos_btnconfig, pendingIntent3);

            // Icons mirror the current state: the "at" drawables when active, the "in" drawables
            // when not.
            if (!Globals.sosAtivo)
                remoteViews.setImageViewResource(R.id.widget_sos_btnsos, R.drawable.ic_sirene_in);
            else
                remoteViews.setImageViewResource(R.id.widget_sos_btnsos, R.drawable.ic_sirene_at);

            if (!Geral.verPontoSOS(context))
                remoteViews.setImageViewResource(R.id.widget_sos_btnponto, R.drawable.ic_cerca_sos_in);
            else
                remoteViews.setImageViewResource(R.id.widget_sos_btnponto, R.drawable.ic_cerca_sos_at);

            // #QTD# in the string resource is replaced with Globals.totEnvioMSG.
            remoteViews.setTextViewText(R.id.widget_sos_txt_msg, context.getString(R.string.txt_qtd_msg).replace("#QTD#", Integer.toString(Globals.totEnvioMSG)));
            appWidgetManager.updateAppWidget(watchWidget, remoteViews);

        }
        catch(Exception e) {
            Log.e("JIMI", "err00001-" + e.getMessage());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new RemoteViews is built from the layout on every click and holds only the views
        // changed below. It is applied to every widget instance at the end as a partial update,
        // so the click handlers and the other views stay as they were.
        RemoteViews updateViews;
        try {
            updateViews = new RemoteViews(context.getPackageName(),R.layout.widget);

            if ((intent.getAction().equals(ACTION_WIDGET_RECEIVER1))) {
                if (Geral.verPontoSOS(context)) {
                    // Clearing the point must succeed before the fence timer is cancelled and the
                    // counters are zeroed. If it fails, neither the widget nor the state changes.
                    if (Geral.pontoSOS(context, false)) {
                        Toast.makeText(context, context.getString(R.string.txt_msg_pto_sos_in), Toast.LENGTH_LONG).show();

                        if (Globals.tmEnvioSosCerca != null) {
                            Globals.tmEnvioSosCerca.cancel();
                        }
                        Globals.sosCercaAtivo = false;
                        Globals.contEnvioCerca = 0;
                        Globals.totEnvioMSG = 0;

                        updateViews.setTextViewText(R.id.widget_sos_txt_msg, context.getString(R.string.txt_qtd_msg).replace("#QTD#", Integer.toString(Globals.totEnvioMSG)));
                        updateViews.setImageViewResource(R.id.widget_sos_btnponto, R.drawable.ic_cerca_sos_in);
                    }
                } else {
                    // When no point is set, one is created, and the icon turns active only if
                    // Geral.pontoSOS reports success.
                    if (Geral.pontoSOS(context, true)) {
                        Toast.makeText(context, context.getString(R.string.txt_msg_pto_sos_at), Toast.LENGTH_LONG).show();
                        updateViews.setImageViewResource(R.id.widget_sos_btnponto, R.drawable.ic_cerca_sos_at);
                    }
                }
            } else {
                if ((intent.getAction().equals(ACTION_WIDGET_RECEIVER2))) {
                    // A siren already running is stopped by cancelling its timer and zeroing the
                    // send counters. The widget text then shows 0.
                    if (Globals.sosAtivo) {
                        if (Globals.tmEnvioSOS != null) {
                            Globals.tmEnvioSOS.cancel();
                        }
                        Globals.sosAtivo = false;
                        Globals.contEnvioSos = 0;
                        Globals.totEnvioMSG = 0;

                        updateViews.setTextViewText(R.id.widget_sos_txt_msg, context.getString(R.string.txt_qtd_msg).replace("#QTD#", Integer.toString(Globals.totEnvioMSG)));
                        updateViews.setImageViewResource(R.id.widget_sos_btnsos, R.drawable.ic_sirene_in);
                    } else {
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
                        boolean sos = pref.getBoolean("pref_ativa_sos", false);
                        // Starting is refused when SOS is off in settings. The early return skips
                        // both the widget update and super.onReceive.
                        if (!sos) {
                            Toast.makeText(context, context.getString(R.string.txt_msg_sem_sos), Toast.LENGTH_LONG).show();
                            return;
                        } else {
                            // The icon turns active only if Geral.enviarSOS reports success.
                            if (Geral.enviarSOS(context, 1)) {
                                updateViews.setImageViewResource(R.id.widget_sos_btnsos, R.drawable.ic_sirene_at);
                            }
                        }
                    }
                } else {
                    if ((intent.getAction().equals(ACTION_WIDGET_RECEIVER3))) {
                        Intent configuraIntent = new Intent(context, Configura.class);
                        // A broadcast receiver has no activity to launch from, so the new-task
                        // flag is needed to start an activity.
                        configuraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        configuraIntent.putExtra("expressa", true);
                        context.startActivity(configuraIntent);
                    }
                }
            }

            watchWidget = new ComponentName(context, JimiWidget.class);

            // For actions handled by none of the branches, such as the framework update broadcast,
            // updateViews carries no changes.
            AppWidgetManager.getInstance(context).partiallyUpdateAppWidget(AppWidgetManager.getInstance(context).getAppWidgetIds(watchWidget), updateViews);
        } catch (Exception e) {
            Log.e("JIMI", "err00002-" + e.getMessage());
        }
        // AppWidgetProvider's onReceive dispatches APPWIDGET_UPDATE and the other standard
        // actions, which is how onUpdate is reached.
        super.onReceive(context, intent);
    }

}
