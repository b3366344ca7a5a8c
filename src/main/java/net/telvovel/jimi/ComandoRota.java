/*
 * Shows a yes/no dialog for the CAD_MENSAGEM_JIMI row whose NUM_IDEN_MJI equals the "chave" extra.
 * On yes it reads that row and clears its COD_COL_01_RESV_MJI column. It then sends a "drot"
 * message to the row's sender with the third '#' field of NUM_CHVE_MJI, records the message text
 * through Geral.gravaRegAtendRota when the products include "SRM", and calls Geral.statusChange
 * with "S". On no the activity finishes.
 */
package net.telvovel.jimi;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;

public class  ComandoRota extends Activity {
	/**
	 * Stays empty unless the launching intent has extras; it becomes null if extras exist without
	 * "chave".
	 */
	String chave = "";

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		Bundle extras = getIntent().getExtras();
		if (extras != null) 
		{
			chave  = extras.getString("chave");		
		}

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() { 
		@Override 
		public void onClick(DialogInterface dialog, int which) {
			
			// Declared outside the try so the finally block can close the database on every path,
			// including exceptions.
			SQLiteDatabase myDB = null;

			try
			{
				switch (which){
				case DialogInterface.BUTTON_POSITIVE: 
					
					myDB = getApplicationContext().openOrCreateDatabase("JIMI", MODE_PRIVATE, null);
			        
			        String sql = " SELECT * FROM CAD_MENSAGEM_JIMI WHERE  NUM_IDEN_MJI = ?";
			        // String.valueOf turns a null chave into the text "null", so the query binds
			        // that literal instead of failing.
			        Cursor rs = myDB.rawQuery(sql, new String[] { String.valueOf(chave) });
			        		        
			        if(rs != null)
			        {
				        // Only the first matching row is used; when nothing matches, the update
				        // and the follow-up calls are skipped.
				        if(rs.moveToFirst())
						{      		       
				        	String NUM_IDEN_MJI      = rs.getString(rs.getColumnIndex("NUM_IDEN_MJI"));
				        	String NOM_USER_ENV_MJI  = rs.getString(rs.getColumnIndex("NOM_USER_ENV_MJI"));
				        	String NUM_CHVE_MJI      = rs.getString(rs.getColumnIndex("NUM_CHVE_MJI"));
				        	String DES_MENS_MJI      = rs.getString(rs.getColumnIndex("DES_MENS_MJI"));
				        	
				        	// Splits on '#' and takes index 2; e.g. "a#b#c#d" gives "c". A key
				        	// with fewer than three fields throws before the update, and the outer
				        	// catch logs it as err064004.1.
				        	String [] vals = NUM_CHVE_MJI.split("\\#");
				        	String lat = vals[2];

				        	// The row is targeted by the NUM_IDEN_MJI value read back from the row
				        	// itself.
				        	sql = " UPDATE CAD_MENSAGEM_JIMI SET COD_COL_01_RESV_MJI = ''  WHERE  NUM_IDEN_MJI = " + NUM_IDEN_MJI;
				        	myDB.execSQL(sql);
				        	
				        	// The database is closed before the Geral calls; the finally block
				        	// checks isOpen, so it does not close it again.
				        	myDB.close();

							// The sender name from the row is the recipient, and the extracted
							// field plus a trailing '#' is the payload.
							Geral.enviarMsg(ComandoRota.this, "", NOM_USER_ENV_MJI, "", "X", "", "drot", "", "", lat + "#", "", true, false);
				        	
				        	Boolean produtoSRM = SettingsHelper.getProdutos(ComandoRota.this).contains("SRM");
				        	
	                        if(produtoSRM)
	                        {
	  	                        String texto = "Desvio de Rota: " + DES_MENS_MJI;   	               
	  	                        // Caps the text below 2000 characters: a 2500-character text is
	  	                        // cut to its first 1999.
	  	                        if (texto.length() >= 2000) texto = texto.substring(0,1999);          	                         	                                                          
	  	                        Geral.gravaRegAtendRota(ComandoRota.this, Globals.sUsuario, texto); 
	                        }
	                        
	                        Geral.statusChange(ComandoRota.this, "S");    
						}
			        	     
		        	    if(!rs.isClosed())
		        	    {
				    	    myDB.close();
			        	}
			        }
					break;

				case DialogInterface.BUTTON_NEGATIVE: 
					try
					{
						finish();
					}
					catch (Exception e)
					{
						Log.e("JIMI", "err064004.2-" + e.getMessage());
					}
					break;
				
				}
			}
			catch (Exception e)
			{
				Log.e("JIMI", "err064004.1-" + e.getMessage());				
			}
			finally 
			{
				// Runs after either button and after exceptions. The isOpen check skips a database
				// that the positive path has already closed.
				if (myDB != null  &&  myDB.isOpen()) {
					myDB.close();
				}
			}

		}
		};

		// Both buttons share one listener, which tells them apart by the which argument.
		AlertDialog.Builder builder = new AlertDialog.Builder(this); 
		builder.setMessage(getString(R.string.msg_conf_desvia_rota)).setPositiveButton(getString(R.string.txt_sim), dialogClickListener)
		.setNegativeButton(getString(R.string.txt_nao), dialogClickListener).show();		
	}
}
