/*
 * Turns system broadcasts into entries in the app's log via Geral.gravarArquivoLog. It covers GPS
 * provider changes, charger plug and unplug, date change, reboot, shutdown, low battery with its
 * level, low storage, connectivity changes with the Wi-Fi name or mobile operator and network
 * type, and airplane mode. The intent's action selects one branch of a single if-else chain. A
 * KillService action restarts ServiceJimi when Geral reports that it is not running. Every
 * exception is caught and written to Logcat, so none escapes onReceive.
 */
package net.telvovel.jimi;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateFormat;
import android.util.Log;

import java.util.Date;

public class AndroidReceiver extends BroadcastReceiver {
	private boolean enviando = false;
	/**
	 * These flags are static, so they are shared by every receiver instance. Together they log GPS
	 * on or off only when the state changes, not on every PROVIDERS_CHANGED broadcast.
	 */
	private static boolean firstConnectOn = true;
	private static boolean firstConnectOff = true;
	@Override
	public void onReceive(final Context context, final Intent intent) {
		try{
			// matches treats its argument as a regular expression over the whole action string.
			if(intent.getAction().matches("android.location.PROVIDERS_CHANGED"))
			{
				 if(Geral.isLocationEnabledGPS(context))
				 {
					   // Example: GPS turns on with On=true, so it is logged and the flags become
					   // On=false, Off=true. A repeated on event is then skipped. A later off
					   // event is logged and flips both flags back.
					   if(firstConnectOn){
						    Geral.gravarArquivoLog(context, "GPS", "GPS Ligado");
						    firstConnectOn = false;
						    firstConnectOff=true;  
					   }
				  }else{
					  if(firstConnectOff){
						  Geral.gravarArquivoLog(context, "GPS", "GPS Desligado");
						   firstConnectOn = true;
						   firstConnectOff=false;  
					   }
				  }
			}else if (Intent.ACTION_POWER_CONNECTED.equals(intent.getAction())){
				Geral.gravarArquivoLog(context, "USB", "Conectado no carregador.");
			}else if (Intent.ACTION_POWER_DISCONNECTED.equals(intent.getAction())){
				Geral.gravarArquivoLog(context, "USB", "Desconectado do carregador.");
			}else if (Intent.ACTION_DATE_CHANGED.equals(intent.getAction())){
		    	CharSequence data = DateFormat.format("dd/MM/yyyy", new Date());
		    	Geral.gravarArquivoLog(context, "DATA", "A data do aparelho foi alterada para "+data);
	        }else if (Intent.ACTION_REBOOT.equals(intent.getAction())){
	        	DateFormat.format("kk/mm/ss", new Date());
	        	Geral.gravarArquivoLog(context, "REINICIADO", "O aparelho foi reiniciado");
	        }else if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())){
	        	DateFormat.format("kk/mm/ss", new Date());
	        	Geral.gravarArquivoLog(context, "DESLIGADO", "O aparelho foi desligado");
	        }else if (Intent.ACTION_BATTERY_LOW.equals(intent.getAction())){
	            IntentFilter batteryFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
	            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED returns the
	            // last battery intent without subscribing to it.
	            Intent batteryStatus = context.registerReceiver(null, batteryFilter);
	    
	            // The raw EXTRA_LEVEL is logged as it is, and -1 is logged when the extra is
	            // missing.
	            int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
	            String porcentagem = Integer.toString(level);
		    	Geral.gravarArquivoLog(context, "BATERIA", "A bateria do aparelho está acabando, nível:" + porcentagem);
	        }else if (Intent.ACTION_DEVICE_STORAGE_LOW.equals(intent.getAction())){
	        	DateFormat.format("kk/mm/ss", new Date());
	        	Geral.gravarArquivoLog(context, "ARMAZENAMENTO", "A espaço de armazenamento do aparelho está acabando");
	        }else if          (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())){
	        	ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	            NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo(); 
	            // wifi and mobile act as flags (1 and 2) for the active network's type. With no
	            // active network both stay 0, and the no-connection entry is logged.
	            int wifi = 0; int mobile = 0; 
	            if(activeNetInfo != null)
	            { 
	                if(activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI)
	                { 
	                    wifi = 1; 
	                } 
	                if(activeNetInfo.getType() == ConnectivityManager.TYPE_MOBILE)
	                { 
	                    mobile = 2; 
	                } 
	            } 
	            // Wi-Fi is checked first. Any other active type, such as Ethernet, sets neither
	            // flag and falls through to the no-internet message.
	            if (wifi == 1){ 
	            	WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	        		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
	        		String ssid = wifiInfo.getSSID();
	        		// getSSID returns the name wrapped in double quotes when it decodes as UTF-8,
	        		// so the quotes are stripped before logging.
	        		ssid = ssid.replace("\"", "");
	        		Geral.gravarArquivoLog(context, "CONEXAO", "Conectado no Wifi: "+ssid);
	            } else {
	            	if(mobile == 2){ 
	            		TelephonyManager telephonyManager  = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	            		int valor = telephonyManager.getNetworkType();
	            		// tipoConn maps the network type constant to a readable label for the log
	            		// entry.
	            		String msg = tipoConn(valor);						
		            	Geral.gravarArquivoLog(context, "CONEXAO", "Conectado na Internet : "+telephonyManager.getNetworkOperatorName()+" - "+msg);  
	            	}else{
	            		Geral.gravarArquivoLog(context, "CONEXAO", "Sem conexão com a Internet");  
	            	}
	            } 
	            
	        }else if (Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())){
	        	if (isAirplaneModeOn(context)){
	        		Geral.gravarArquivoLog(context, "AVIAO", "O modo avião foi ligado.");
	        	}else{
	        		Geral.gravarArquivoLog(context, "AVIAO", "O modo avião foi desligado.");
	        	}
	        }else if (intent.getAction().matches("net.telvovel.jimi.KillService") && !Geral.isMyServiceRunning(context)){
	        	context.startService(new Intent(context, ServiceJimi.class));
	        	Log.i("JIMI", "Restart Service");
	        	Geral.gravarArquivoLog(context, "SERVICO", "Service DJIMI foi reiniciado após fechamento forçado.");
	        }
		}catch(Exception e){ Log.e("JIMI","err998000-"+e.getMessage());}
		
	}
	
    @SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	private static boolean isAirplaneModeOn(Context context) {
	    // Airplane mode moved from Settings.System to Settings.Global in API 17 (JELLY_BEAN_MR1),
	    // so the value is read from the table the running version uses. A missing value defaults
	    // to 0, meaning off.
	    return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 ?
	        Settings.System.getInt(context.getContentResolver(),
	            Settings.System.AIRPLANE_MODE_ON, 0) != 0 :
	        Settings.Global.getInt(context.getContentResolver(),
	            Settings.Global.AIRPLANE_MODE_ON, 0) != 0;
	
	}
	
	/**
	 * Returns an empty string for any type not listed, so the log line then ends in " - ".
	 */
	private String tipoConn (int valor){
		String msg = "";
		switch(valor){
		    case (TelephonyManager.NETWORK_TYPE_IDEN): msg = "IDEN"; break;
		    case (TelephonyManager.NETWORK_TYPE_GPRS): msg = "GPRS (2G)"; break;
		    case (TelephonyManager.NETWORK_TYPE_EVDO_B): msg = "EVDO B"; break;
		    case (TelephonyManager.NETWORK_TYPE_EDGE): msg = "EDGE (1G)"; break;
		    case (TelephonyManager.NETWORK_TYPE_LTE): msg = "4G"; break;
		    case (TelephonyManager.NETWORK_TYPE_HSPAP): msg = "HSPDA+ (3G)"; break;
		    case (TelephonyManager.NETWORK_TYPE_UMTS): msg = "UTMS (3G)"; break;
		    case (TelephonyManager.NETWORK_TYPE_CDMA): msg = "CDMA"; break;
		    case (TelephonyManager.NETWORK_TYPE_EVDO_0): msg = "EVDO 0"; break;
		    case (TelephonyManager.NETWORK_TYPE_EVDO_A): msg = "EVDO A"; break;
		    case (TelephonyManager.NETWORK_TYPE_1xRTT): msg = "1xRTT"; break;
		    case (TelephonyManager.NETWORK_TYPE_HSDPA): msg = "HSPDA (3G)"; break;
		    case (TelephonyManager.NETWORK_TYPE_HSUPA): msg = "HSUPA (3G)"; break;
		    case (TelephonyManager.NETWORK_TYPE_HSPA): msg = "HSPA (3G)"; break;
		    case (TelephonyManager.NETWORK_TYPE_EHRPD): msg = "EHRPD"; break;
		    case (TelephonyManager.NETWORK_TYPE_UNKNOWN): msg = "Não identificado"; break;
		}
		
		return msg;
	}
}
