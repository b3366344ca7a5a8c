/*
 * Shows one contact's tracked day as a list of movement intervals and lets the user pick a range
 * of them to open on a map. loadData starts a DownloadTrajeto whose callback runs updateDisplay.
 * That task rebuilds listaRegistros from a per-contact, per-date SQLite database through
 * carregarLista on a background thread, then binds it to the list on the UI thread. A first tap
 * marks the start row, and a second tap on the same or a later row marks the end, after which
 * MapaTrajetoActivity is started and the hosting activity finishes. onCreateView must run before
 * loadData, because it fills rootView and the argument fields that everything else reads.
 */
package net.telvovel.jimi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

public class TrajetosFragment extends Fragment {

	/**
	 * Inflated layout; inicializaFragment finds the list and the progress bar in it, so it must
	 * have been set by onCreateView.
	 */
	View rootView;
	
	ProgressDialog progressDialog;
	private ProgressDialog progressDialog1;
	private ProgressBar prgTrajetos; 
	private ListView lstHoras;
	private SimpleAdapter mHoras;
	/**
	 * Date argument (INFO). loadData starts nothing while it is empty, and carregarLista strips
	 * its slashes to name the database.
	 */
	private String data_traj = "";
	/**
	 * TIPO argument: "R" needs a connection before downloading, "L" downloads without that check,
	 * and any other value starts nothing.
	 */
	private String tipo_traj = "";
	private String comp_traj = "";
	private String horaIni = "";
	private String horaFim = "";
	/**
	 * Tap state for range selection: 0 waits for a start row, 1 waits for the end row.
	 */
	private int clique = 0;
	/**
	 * Number of intervals found by the last carregarLista; when it is 1, a single tap opens the
	 * map.
	 */
	private int tot_coords = 0;
	/**
	 * Adapter position of the chosen start row, -1 before any tap; getView paints that row green
	 * whenever it is redrawn.
	 */
	private int item_pos_ini = -1;
	private int item_pos_fim = 0;
	private boolean timeout = false;
	private boolean offline = false;
	private String contato = "";
	private String nome = "";
	private String dir_contato = "";
	private String imei_contato = "";
	private String origem = "";
	static final int DATE_DIALOG_ID = 0;
	/**
	 * Rows shown in the list. Each map holds INFO (the shown range), INI, FIM, TIPO, COMP and DIF
	 * (the gap to the previous row). It is filled on a background thread and sent whole to the map
	 * screen as "paradas".
	 */
	ArrayList<HashMap<String, String>> listaRegistros = new ArrayList<HashMap<String, String>>();
	HashMap<String,String> map;
	Context mContext;
	private SQLiteDatabase dbRst = null;
	/**
	 * Scan state of carregarLista: primeira_hora and ultima_hora hold the ends of the open
	 * interval, while the _sem_traj pair keep the first and last times of the whole day for the
	 * fallback row.
	 */
	private String ultima_hora = "";
	private String ultima_hora_sem_traj = "";
	private String primeira_hora = "";
	private String primeira_hora_sem_traj = "";

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        try {
	        
	        /*Inicializa o Fragmento*/
	        rootView = inflater.inflate(R.layout.fragment_trajetos, container, false);
	        
	        /*Recupera o contexto do container*/
	    	// Taken from the container, so a null container throws here and leaves every argument
	    	// field at its empty default while rootView is still returned.
	    	mContext = container.getContext();

	        /*Recupera os argumentos passados a este Fragmento*/
	    	Bundle bundle = this.getArguments();
	    	// A missing bundle throws and is only logged; a missing key gives null, which later
	    	// makes loadData or inicializaFragment throw inside their own catch blocks.
	    	data_traj = bundle.getString("INFO");
	    	tipo_traj = bundle.getString("TIPO");
	    	comp_traj = bundle.getString("COMP");
	    	dir_contato = bundle.getString("DIR");
	    	imei_contato = bundle.getString("IMEI");
	    	contato = bundle.getString("CONTATO");
	    	nome = bundle.getString("NOME");
	    	
        } catch (Exception erro) {
        	Log.e("JIMI", "err.1.011001-" + erro.getMessage());
        }
        return rootView;
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	}
	
    private static boolean isViewShown;

	/**
	 * Public entry point that starts the load; it must follow onCreateView. isViewShown is static,
	 * so it reflects the last call made on any instance.
	 */
	public void loadData() {

		try {
	    	if (data_traj.length() > 0) {
				inicializaFragment();
	    		isViewShown = true;
	    	}
	    	else {
	    		isViewShown = false;
	    	}
        } catch (Exception erro) {
        	Log.e("JIMI", "err.1.011002-" + erro.getMessage());
        }
	}

	private void inicializaFragment() {
		
		try {
			/*IMPLEMENTA A CALLBACK*/
			DownloadTrajetoInterface callback = new DownloadTrajetoInterface() {
				 @Override
				 public void onPostDownloadTrajeto() {		    
				 // Once the download reports completion, the list is rebuilt from the local
				 // database.
				 updateDisplay();
		        }
			};

	    	/*Instancia e inicializa a 'lista'*/
	        lstHoras = (ListView) rootView.findViewById(R.id.frag_trajetos_lstHoras); 
	        prgTrajetos = (ProgressBar) rootView.findViewById(R.id.frag_prg_trajetos);

	        /*Envia a solicitação de trajetos*/
	        
	        if (tipo_traj.equals("R")) {
		        // Without a connection the request is skipped entirely, leaving the progress bar
		        // and the list as the layout defines them.
		        if (!Geral.internetConnection(mContext)) {
		        	Toast.makeText(mContext, R.string.txt_msg_semconexao,Toast.LENGTH_LONG).show();
		        	return;
		        } else {
		        	DownloadTrajeto remoteTrajeto = new DownloadTrajeto(mContext);
					remoteTrajeto.setCallback(callback);
					// The arguments are the IMEI, DIR, the date, "000000" and a flag; type "R"
					// always sends "S".
					remoteTrajeto.execute(imei_contato,dir_contato,data_traj,"000000","S");
		        }
	        } else if (tipo_traj.equals("L")) {
	        	// For "L", the flag is "N" only when the contact's IMEI differs from
	        	// Globals.v_IMEI; otherwise it is "S".
	        	if (!imei_contato.equals(Globals.v_IMEI)) {
					DownloadTrajeto remoteTrajeto = new DownloadTrajeto(mContext);
					remoteTrajeto.setCallback(callback);
					remoteTrajeto.execute(imei_contato,dir_contato,data_traj,"000000","N");
	        	} else {
					DownloadTrajeto remoteTrajeto = new DownloadTrajeto(mContext);
					remoteTrajeto.setCallback(callback);
					remoteTrajeto.execute(imei_contato,dir_contato,data_traj,"000000","S");        		
	        	}
	        }
	        
		} catch (Exception erro) {
			Log.e("JIMI", "err.1.011003-" + erro.getMessage());
		}
	}
	
    private void updateDisplay() {
    	
    	// Shows progress and hides the list on the UI thread, reads the database in
    	// doInBackground, then binds the adapter back on the UI thread.
    	new AsyncTask<Void, Object, Void>() { 
		   @Override
	       protected void onPreExecute() {
	        	super.onPreExecute();
	    		prgTrajetos.setVisibility(View.VISIBLE);
	    		lstHoras.setVisibility(View.GONE);
	    		// With the adapter detached, the list does not read listaRegistros while the
	    		// background step clears and refills it.
	    		lstHoras.setAdapter(null);
		   } 

           @Override
           protected Void doInBackground(Void... unused) {
               try {
            	   carregarLista();
               } catch (Exception erro) {
            	   Log.e("JIMI", "err011006.1-"+ erro.getMessage());
               }
               return null;  
           }
           
           @Override
           protected void onPostExecute(Void unused) {
        	   // Binds INFO and DIF of each row to the hour and duration text views; the getView
        	   // override adds the colouring and the tap logic.
        	   try {	      
           		/*Gera o adapter e o linka na lista*/
        		   mHoras = new SimpleAdapter(mContext, listaRegistros,R.layout.fragment_trajetos_itens, new String[] { "INFO","DIF" }, new int[] {R.id.frag_trajetos_itens_txtHora,R.id.frag_trajetos_itens_txtTempo }) {
	       	        	
	          	      	@Override
	                	public View getView(final int position, View convertView, final ViewGroup parent) {
	                	  View view = super.getView(position, convertView, parent);
	                   	  try {
	                		RelativeLayout rLayout = (RelativeLayout) view.findViewById(R.id.frag_trajetos_itens_lnlItens);
	                		TextView txtHora = (TextView) view.findViewById(R.id.frag_trajetos_itens_txtHora);
	                		@SuppressWarnings("unchecked")
							final HashMap<String, String> m = (HashMap<String, String>) lstHoras.getAdapter().getItem(position);
	                 	    // Row views are recycled, so each one is reset to white before the
	                 	    // start row is repainted green; without the reset, a recycled view
	                 	    // would keep an old colour.
	                 	    view.setBackgroundColor(0xffffffff);
	                 	    
                 	    	/*Pinta o início do intervalo de trajeto escolhido*/
	                 	    if (item_pos_ini == position) {
	                     	    view.setBackgroundColor(0xff00ff00);
	                 	    }
	                		
	                		// The click listener reads the row position back from this tag.
	                		rLayout.setTag(position);
	                		
	                		rLayout.setOnClickListener(new View.OnClickListener() {
			        			   public void onClick(View view) {
			        				   try {
		    				        		@SuppressWarnings("unchecked")
											final HashMap<String, String> m = (HashMap<String, String>) lstHoras.getAdapter().getItem(Integer.parseInt(view.getTag().toString()));

											// First tap: marks the start row and takes its INI
											// time.
											if (clique == 0) {
		    					        		item_pos_ini = Integer.parseInt(view.getTag().toString());
		    					        		
		    					        		/*Pinta de completado o início do intervalo de trajeto escolhido*/
		    					        	    view.setBackgroundColor(0xff00ff00);
		    				        		
		    				        		clique = 1;
		    				        		horaIni = m.get("INI");
		    				        		
		    				        		/*Apresenta o mapa*/
			    				            if (tot_coords == 1) {
			    				            	// With exactly one interval there is no second tap,
			    				            	// so the same row's FIM closes the range and the map
			    				            	// opens at once.
			    				            	clique = 0;
			    				        		horaFim = m.get("FIM");
			    			        			Intent intent = new Intent(mContext, MapaTrajetoActivity.class);
												intent.putExtra("origem", origem);
												intent.putExtra("contato", contato);
												intent.putExtra("nome", nome);
												intent.putExtra("data", data_traj);
												intent.putExtra("hora_ini", horaIni);
												intent.putExtra("hora_fim", horaFim);
												intent.putExtra("imei_contato", imei_contato);
												intent.putExtra("dir_contato", dir_contato);
												// All intervals are sent along; the ArrayList of
												// HashMaps goes in as a Serializable extra.
												intent.putExtra("paradas", listaRegistros);
			    					        	startActivity(intent);
			    								// The hosting activity is closed once the map has
			    								// been launched.
			    								getActivity().finish();
			    				            }
		    				        		
		    					        } else {
		    					        	
		    					        	/*Finaliza o intervalo e apresenta o mapa*/
			    					        item_pos_fim = Integer.parseInt(view.getTag().toString());
			    					        
			    				        	// A second tap on the start row or a later row closes
			    				        	// the range. For example, a start row with INI
			    				        	// 08:00:00 and an end row with FIM 12:45:00 open the
			    				        	// map for 08:00:00 to 12:45:00.
			    				        	if (item_pos_fim >= item_pos_ini) {
			    				        		/*Pinta de vermelho o final do intervalo de trajeto escolhido*/
			    				        	    view.setBackgroundColor(0xffff0000);
			    					        	
			    				        		clique = 0;
			    				        		horaFim = m.get("FIM");
			    			        		
			    		        				Intent intent = new Intent(mContext, MapaTrajetoActivity.class);
			    								intent.putExtra("origem", origem);
			    								intent.putExtra("contato", contato);
			    								intent.putExtra("nome", nome);
			    								intent.putExtra("data", data_traj);
			    								intent.putExtra("hora_ini", horaIni);
			    								intent.putExtra("hora_fim", horaFim);
			    								intent.putExtra("imei_contato", imei_contato);
			    								intent.putExtra("dir_contato", dir_contato);
			    								intent.putExtra("paradas", listaRegistros);
				    					        startActivity(intent);
				    							getActivity().finish();

			    				        	} else {
			    			        			/*Limpa a cor de completado do item selecionado caso o mesmo tenha sido preenchido*/
			    				        		View inicio = parent.getChildAt(item_pos_ini - lstHoras.getFirstVisiblePosition());
			    				        		if (inicio != null) inicio.setBackgroundColor(0xffffffff);
		
			    				        		/*Pinta de completado o início do intervalo de trajeto escolhido*/
			    					        	item_pos_ini = Integer.parseInt(view.getTag().toString());
			    				        	    view.setBackgroundColor(0xff00ff00);

			    					            // A tap above the current start does not end the
			    					            // range; the tapped row replaces it as the new
			    					            // start, so clique stays at 1 and still waits for an
			    					            // end row.
			    					            clique = 1;
			    				        		horaIni = m.get("INI");
			    				        		
			    				        		/*Apresenta o mapa*/
				    				            if (tot_coords == 1) {
				    				            	clique = 0;
				    				        		horaFim = m.get("FIM");
				    							    Intent intent = new Intent(mContext, MapaTrajetoActivity.class);
				    								intent.putExtra("origem", origem);
				    								intent.putExtra("contato", contato);
				    								intent.putExtra("nome", nome);
				    								intent.putExtra("data", data_traj);
				    								intent.putExtra("hora_ini", horaIni);
				    								intent.putExtra("hora_fim", horaFim);
				    								intent.putExtra("imei_contato", imei_contato);
				    								intent.putExtra("dir_contato", dir_contato);
				    								intent.putExtra("paradas", listaRegistros);
				    					        	startActivity(intent);
				    								getActivity().finish();
				    					        }
			    				        	}
		    					        	

		    					        }
			        				   } catch (Exception erro4) {
			        				   	 Log.e("JIMI", "err064002.1-" + erro4.getMessage());	
			        				   }
	    				        }
	    				     });
	                        } catch (Exception erro2) {
	               	        	Log.e("JIMI", "err064002-" + erro2.getMessage());
	                        }
	                   	  return view;
	                	}
	          	  };
	                 
	                /*Atualiza a lista*/ 
	                mHoras.notifyDataSetChanged();
	                lstHoras.invalidateViews(); 
	                // The adapter is set only after carregarLista has finished, so the list reads
	                // the complete listaRegistros.
	                lstHoras.setAdapter(mHoras);
            		prgTrajetos.setVisibility(View.GONE);
	        		lstHoras.setVisibility(View.VISIBLE);
	        		
	        		/*Verifica se o timeout foi atingido*/
	        		if (timeout) {
		    			AlertDialog.Builder caixaMensagem = new AlertDialog.Builder(mContext);
		    			caixaMensagem.setTitle(getString(R.string.txt_msg_falha));
		    			caixaMensagem.setNeutralButton("OK", null);
		    			caixaMensagem.show();
	        		} else {
	        			/*Nenhum registro na lista*/
	    		        if (mHoras.getCount() <= 0) {
	    		        	
	    		        	/*Apresenta o popup de informações indisponíveis*/
	    		        	DialogInterface.OnClickListener clique = new DialogInterface.OnClickListener() {
	    				        // Choosing OK opens the activity's date dialog (DATE_DIALOG_ID),
	    				        // so another day can be picked.
	    				        public void onClick(DialogInterface dialog, int which) {
	    				            if (which == DialogInterface.BUTTON_POSITIVE) {
	    				            	/*Abre o diálogo de data*/
	    				            	getActivity().showDialog(DATE_DIALOG_ID);
	    				            } 
	    				        }
	    					};

	    					// The list is empty only when carregarLista threw before adding its
	    					// fallback row, for example when the query returned no rows; offline
	    					// picks which message is shown.
	    					if (!offline) {
	    			        	new AlertDialog.Builder(mContext).setMessage(getString(R.string.txt_msg_sem_info_rst)).setPositiveButton("OK", clique).show();
	    					} else {
	    			        	new AlertDialog.Builder(mContext).setMessage(getString(R.string.txt_msg_sem_info_rst_card)).setPositiveButton("OK", clique).show();
	    					}
	    		        }
	        		}
               } catch (Exception erro) {
               	 Log.e("JIMI", "err011007.1-" + erro.getMessage());
               }
               super.onPostExecute(unused);
           }
       }.execute();
    }
    
 	/**
 	 * Runs on the background thread. It splits the day's position records into movement intervals
 	 * separated by gaps of two whole minutes or more, and adds one row per interval to
 	 * listaRegistros. Any exception stops the scan and is only logged, keeping the rows already
 	 * added.
 	 */
 	private void carregarLista () {   		
         try {
        	 listaRegistros.clear();
        	 String nomeBanco = "";

 	        // One database per contact and day, named from the IMEI and the date without slashes;
 	        // openOrCreateDatabase creates an empty file if none exists yet.
 	        nomeBanco = "RST_" + imei_contato + "_" + data_traj.replace("/", "");
        	dbRst = mContext.openOrCreateDatabase(nomeBanco, Context.MODE_PRIVATE, null);

        	// Takes only records with no NOM_ARQ_HRJ, merges records that are equal in time,
        	// position and speed into one, and orders them by NUM_IDEN_HRJ.
        	Cursor cDados = dbRst.rawQuery(" SELECT DTA_INC_HRJ, NUM_COORD_LAT_HRJ, NUM_COORD_LONG_HRJ, VLR_VELOC_HRJ" +
        			" FROM HIS_COORDENADA_JIMI " +
	        		" WHERE NOM_ARQ_HRJ IS NULL " +
	        		"  GROUP BY DTA_INC_HRJ, NUM_COORD_LAT_HRJ, NUM_COORD_LONG_HRJ, VLR_VELOC_HRJ " +
	        		" ORDER BY NUM_IDEN_HRJ", null);	

         	if (cDados!= null) {
         		cDados.moveToFirst();
         		primeira_hora = "";
		        // With no rows the cursor has no first row, so this getString throws, the outer
		        // catch logs it, and listaRegistros stays empty.
		        String dta_rst = cDados.getString(cDados.getColumnIndex("DTA_INC_HRJ"));
				SimpleDateFormat dF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					try {
						// Time of the first record, used by the fallback row when no interval
						// qualifies.
						primeira_hora_sem_traj = DateFormat.format("kk:mm:ss", dF.parse(dta_rst)).toString();
					} catch (Exception erro) {
						Log.e("JIMI", "err064003.1-" + erro.getMessage());
					}
         		int total = 0;
         		while (true) {
	     	        dta_rst = cDados.getString(cDados.getColumnIndex("DTA_INC_HRJ"));
					dF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					/*Hora do rastro atual no formato de exibição*/
					String hora_rst;
						try {
							hora_rst = DateFormat.format("kk:mm:ss", dF.parse(dta_rst)).toString();
						} catch (Exception erro) {
							Log.e("JIMI", "err064003.2-" + erro.getMessage());
							hora_rst = "";
						}
	
					// Interior rows are compared with both neighbours. The cursor steps forward
					// and back and is returned to the current row each time, so the loop's own
					// moveToNext stays in step.
					if (!cDados.isFirst() && !cDados.isLast()) {
				        String dta_rst_anterior = "";
				        String dta_rst_proximo = "";
				        
         				if (!cDados.isLast()) {
         					cDados.moveToNext();
         					dta_rst_proximo = cDados.getString(cDados.getColumnIndex("DTA_INC_HRJ"));
         					cDados.moveToPrevious();
         				} else {
         					dta_rst_proximo = dta_rst;
         				}

         				if (!cDados.isFirst()) {
         					cDados.moveToPrevious();
				            dta_rst_anterior = cDados.getString(cDados.getColumnIndex("DTA_INC_HRJ"));
				            cDados.moveToNext();
         				} else {
         					dta_rst_anterior = dta_rst;
         				}
	
						Date data_rst_atual = dF.parse(dta_rst);
						Date data_rst_anterior = dF.parse(dta_rst_anterior);
						Date data_rst_proximo = dF.parse(dta_rst_proximo);
						/*Diferenças com a entrada anterior*/
						long diff_rastro = data_rst_atual.getTime()-data_rst_anterior.getTime();
						/*Diferenças com a entrada posterior*/
						long diff_rastro_posterior = data_rst_proximo.getTime()-data_rst_atual.getTime();
								
								// A gap counts as large when it is two whole minutes or more: the
								// hours cover gaps of an hour or longer, and the minute remainder
								// covers the rest. For example, 90 seconds gives 1 minute and 0
								// hours, which is small.
								long diff_min = TimeUnit.MILLISECONDS.toMinutes(diff_rastro) % 60;
								long diff_hrs = TimeUnit.MILLISECONDS.toHours(diff_rastro);
								long diff_min_p = TimeUnit.MILLISECONDS.toMinutes(diff_rastro_posterior) % 60;
								long diff_hrs_p = TimeUnit.MILLISECONDS.toHours(diff_rastro_posterior);
								// Start of an interval is a large gap before and a small gap
								// after; this resets total and ultima_hora and drops any partly
								// built interval. End of an interval is a small gap before and a
								// large gap after.
								if ((diff_min >= 2 || diff_hrs > 0) && (diff_min_p < 2 && diff_hrs_p <= 0)) {
			         				/*Início do trajeto encontrado*/
									primeira_hora = hora_rst;
			         				total = 0;
									ultima_hora = "";
								} else if ((diff_min_p >= 2 || diff_hrs_p > 0) && (diff_min < 2 && diff_hrs <= 0)) {
			         				/*Fim do trajeto encontrado*/
		        					ultima_hora = hora_rst;
								}

							// Counts interior rows since the last start; the first and last rows
							// are never counted.
							total = total + 1;
	
					} else {
						// The first row always opens an interval, and the last row closes whatever
						// is open. With a single record only the isFirst branch runs, so
						// ultima_hora_sem_traj keeps its earlier value.
						if (cDados.isFirst()) {
							primeira_hora = hora_rst;
							primeira_hora_sem_traj = hora_rst;
							ultima_hora = "";
	         				total = 0;
						} else if (cDados.isLast()) {
		        			ultima_hora = hora_rst;
		        			ultima_hora_sem_traj = hora_rst;
						}
					}
         			
         			/*Preenchimento já foi encontrado*/
         			if (total >=4 && primeira_hora.length() > 0 && ultima_hora.length() > 0) {
         		    	// An interval is kept only when at least four interior rows were counted
         		    	// and both ends are known. Trace: records at 08:00, 08:01, 08:02, 08:03,
         		    	// 08:04, 08:30 and 08:31 reach total 4 with ultima_hora 08:04:00 at the
         		    	// fifth record, so "08:00:00 - 08:04:00" is added, and 08:30:00 then
         		    	// starts the next interval.
         		    	this.map = new HashMap<String, String>();
         		     	this.map.put("INFO", primeira_hora + " - " + ultima_hora);
         		     	
         		     	this.map.put("INI", primeira_hora);
         		     	this.map.put("FIM", ultima_hora);
         		     	this.map.put("TIPO", "L");
         		    	this.map.put("COMP", "S");
         		    	// DIF starts at zero and is filled in below for every row except the
         		    	// first.
         		    	this.map.put("DIF", "00:00:00h");
         				listaRegistros.add(this.map);
	
         				ultima_hora = "";
        				primeira_hora = "";
         				total = 0;
         			}
         			
         			/*Última linha*/
					if (!cDados.moveToNext()) {
						// moveToNext returns false after the last row, which ends the scan.
						break;
					}
         		};
         		
         		Set<String> uniqueVals = new HashSet<String>();
         		for (HashMap<String, String> d : listaRegistros)
         		    uniqueVals.addAll(d.values());
         		
         		
         		// INI and FIM hold only a time of day, so they are parsed with this pattern and
         		// compared as times on the same day.
         		SimpleDateFormat sDF = new SimpleDateFormat("HH:mm:ss");
         		
         		/*Calcula a diferença de tempo entre os rastros*/
         		if (listaRegistros.size() > 1) {
         			// DIF of each row is the pause since the previous interval ended: a previous
         			// FIM of 08:04:00 and this INI of 08:30:00 give 26 minutes, shown as
         			// "00:26:00h".
         			for (int cont = 1; cont < listaRegistros.size(); cont++) {
	         			String dta_inicio = "";
							HashMap <String, String> mapa_atual = new HashMap<String, String>();
							mapa_atual = listaRegistros.get(cont);
         					dta_inicio = mapa_atual.get("INI");
         					HashMap <String, String> mapa_atual_anterior = new HashMap<String, String>();
         					mapa_atual_anterior = listaRegistros.get(cont-1);
					        String dta_anterior_fim = mapa_atual_anterior.get("FIM");
				        		Date data_rst_anterior = sDF.parse(dta_anterior_fim);
				        		Date data_rst_atual = sDF.parse(dta_inicio);
				        		
				        		long diff_rastro = data_rst_atual.getTime()-data_rst_anterior.getTime();
				        		long diff_hrs = TimeUnit.MILLISECONDS.toHours(diff_rastro);
				        		long diff_min = TimeUnit.MILLISECONDS.toMinutes(diff_rastro) % 60;
				        		long diff_seconds = (TimeUnit.MILLISECONDS.toSeconds(diff_rastro) % 60) % 60;
				        		
				        		String tempo = String.format("%02d", diff_hrs) + ":" + String.format("%02d", diff_min) + ":" +  String.format("%02d", diff_seconds) + "h";
				        		
				        		mapa_atual.put("DIF", tempo);
				        		listaRegistros.set(cont, mapa_atual);
         			}
         		}		

         		// Read by the tap handler to decide whether a single tap opens the map.
         		tot_coords = listaRegistros.size();
         		
         	}
         	
         	/*Fecha o cursor*/
         	if (!cDados.isClosed()) {
         		cDados.close();
         	}
         	
         	// When no interval qualified, one row spanning the first to the last record of the day
         	// is shown instead, so a day with records still lists a row.
         	if (listaRegistros.size() <= 0) {
		    	this.map = new HashMap<String, String>();
		     	this.map.put("INFO", primeira_hora_sem_traj + " - " + ultima_hora_sem_traj);
		     	
		     	this.map.put("INI", primeira_hora_sem_traj);
		     	this.map.put("FIM", ultima_hora_sem_traj);
		     	this.map.put("TIPO", "L");
		    	this.map.put("COMP", "S");
		    	this.map.put("DIF", "00:00:00h");
				listaRegistros.add(this.map);         		
         	}
        } catch (Exception erro) {
        	Log.e("JIMI", "err064003-" + erro.getMessage());
        } finally {
        	if (dbRst != null) dbRst.close();
        }
 	}
 	
}
