/*
 * Settings screen built from R.xml.configura. onCreate fills the summaries of the two SOS message
 * preferences and the SOS contacts preference, using string resources when the stored value is
 * empty. It also makes the contacts and GPS entries open ContatosSosActivity and InfoGpsActivity.
 * While the screen is resumed, each preference change keeps both radius values at 50 or more and
 * refreshes the same summaries. The back key runs Geral.backupUserPrefs before the default
 * handling.
 */
package net.telvovel.jimi;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

public class Configura extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
	//Variáveis globais da classe.
    private Preference txt_cont;
    
    private Preference txt_gps;
    
    private Preference txt_limpar;

    private EditTextPreference txt_dist, txt_dist_sos, txt_msg1, txt_msg2; 
    
    SharedPreferences prefs = null;
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	
		try
		{
			Geral.gravarArquivoLog(this, "TELA", "Entrou na tela de configuração");
			
			addPreferencesFromResource(R.xml.configura);
			
			SettingsHelper.getTipoServ(this);
			
			prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
			txt_dist = (EditTextPreference) getPreferenceScreen().findPreference("pref_raio_cerca");
			
			txt_dist_sos = (EditTextPreference) getPreferenceScreen().findPreference("pref_raio_sos");
			
			txt_msg1 = (EditTextPreference) getPreferenceScreen().findPreference("pref_msg_sos");
			// The default covers only a missing key; a stored empty string is caught by the length
			// check below.
			String msg1 = prefs.getString("pref_msg_sos", getString(R.string.txt_msg_sms_sos)); 

			if(msg1.length()<=0)
		   	{
				msg1 = getString(R.string.txt_msg_sms_sos);
		   	}
		   	
			txt_msg1.setSummary(msg1);
			
			txt_msg2 = (EditTextPreference) getPreferenceScreen().findPreference("pref_msg_sos_pto");
			String msg2 = prefs.getString("pref_msg_sos_pto", getString(R.string.txt_msg_sms_sos_pto)); 

			if(msg2.length()<=0)
		   	{
				msg2 = getString(R.string.txt_msg_sms_sos_pto);
		   	}
			
			txt_msg2.setSummary(msg2);
			
			txt_cont = findPreference("pref_cont_sos");
			
			txt_cont.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
	        	    Intent act = new Intent(Configura.this, ContatosSosActivity.class);
	                startActivity(act);
	 
	        	    return true;
			    }
			});
			
			// An empty contact list shows the cfg_sum_cont_sos resource as the summary instead of
			// a blank line.
			String contatos = prefs.getString("pref_cont_sos", "");
						
			if(contatos.length()<=0)
		   	{
				contatos = getString(R.string.cfg_sum_cont_sos);
		   	}
			
			txt_cont.setSummary(contatos);
			
			txt_gps = findPreference("pref_gps");
			
			txt_gps.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
	        	    Intent act = new Intent(Configura.this, InfoGpsActivity.class);
	                startActivity(act);
	 
	        	    return true;
			    }
			});		    
		}
		catch(Exception e)
		{
			Log.e("JIMI", "err017001-"+e.getMessage());
		}
	}
	
	@Override 
    public void onResume() 
	{ 
			super.onResume();
			
			try 
			{ 
					// Paired with the unregister in onPause, so changes are handled only while
					// this screen is in the foreground.
					getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this); 
			} 
			catch (Exception e) 
			{ 
				Log.e("JIMI", "err017002-"+e.getMessage());
			} 
	} 
	 
	@Override 
	protected void onPause() 
	{ 
			super.onPause(); 

			try 
			{ 
					getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this); 
			} 
			catch (Exception e) 
			{ 
				Log.e("JIMI", "err017003-"+e.getMessage());
			} 
	}
	 
	/**
	 * Runs for any changed key and ignores which one it was, re-checking every value each time.
	 */
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
	{   
		 double dValor;
		 // A missing or non-numeric value counts as 0. Anything below 50 is reset: "30" becomes
		 // "50" with a toast, while "120" is kept. setText stores the new value, which fires this
		 // listener again, and that pass finds 50 and changes nothing.
		 try { dValor = Double.parseDouble(prefs.getString("pref_raio_cerca", "0")); } catch (NumberFormatException e) { dValor = 0; }
		 
		 if(dValor<50)
		 {
			 txt_dist.setText("50"); 
			 Toast.makeText(getApplicationContext(),getString(R.string.msg_min_cerca), Toast.LENGTH_LONG).show();
		 }
		 
		 double dValor2;
		 // Same minimum of 50 for the SOS radius, with the same toast message.
		 try { dValor2 = Double.parseDouble(prefs.getString("pref_raio_sos", "0")); } catch (NumberFormatException e) { dValor2 = 0; }
		 
		 if(dValor2<50)
		 {
			 txt_dist_sos.setText("50"); 
			 Toast.makeText(getApplicationContext(),getString(R.string.msg_min_cerca), Toast.LENGTH_LONG).show();
		 }
		 
		 // Summaries are refreshed here with the same empty-value fallbacks as in onCreate, so an
		 // edited message shows at once.
		 String msg1 = prefs.getString("pref_msg_sos", getString(R.string.txt_msg_sms_sos));
		 
		 if(msg1.length()<=0)
	     {
			 msg1 = getString(R.string.txt_msg_sms_sos);
	     }
	   	
	     txt_msg1.setSummary(msg1);
	     
	     String msg2 = prefs.getString("pref_msg_sos_pto", getString(R.string.txt_msg_sms_sos_pto));
	     
	     if(msg2.length()<=0)
		 {
	    	msg2 = getString(R.string.txt_msg_sms_sos_pto);
		 }
			
		 txt_msg2.setSummary(msg2);
		 
		 String contatos = prefs.getString("pref_cont_sos", "");
		 
		 if(contatos.length()<=0)
		 {
			contatos = getString(R.string.cfg_sum_cont_sos);
		 }
			
		 txt_cont.setSummary(contatos);
 	} 
	
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	
		switch(keyCode)
		{
			// Back key: save the preferences before leaving
			case KeyEvent.KEYCODE_BACK:
			
				// The backup runs before the superclass handles back, so the preferences are saved
				// before the screen closes.
				Geral.backupUserPrefs(this);
			
				return super.onKeyDown(keyCode, event);
		
			default:
			
				return super.onKeyDown(keyCode, event);
				
		}
	}    
}
