package net.telvovel.jimi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

//Displays the google map with a marker to represent the location of a Jimi
public class MapaRastreioActivity extends FragmentActivity implements
		OnMapReadyCallback {
	private int modo_mapa = 0;
	private String contato = "";
	private String dir = "";
	private String imei = "";
	private Timer tmAtualiza = null;
	private String ult_atu = "";
	private String _path = "";
	private String aux = "";
	private boolean buscando_posicao = false;
	private String data_atu = "";
	private String veloc = "";
	private String altitude = "";
	private String bateria = "";
	private Bitmap bitmap;
	private GoogleMap vMap; // Set in onMapReady
	private String tipo_coord = "";
	private float previousZoomLevel = 18;
	LatLng pos_atu;
	ProgressDialog progressDialog;
	private String nome_rota = "";
	private String duracao_rota_txt = "";
	private String dist_rota_txt = "";
	int dist_rota = 0;
	private PolylineOptions v_polyline_route = null;
	String lat_os_exec = ""; // Latitude of the route destination
	String lng_os_exec = ""; // Longitude of the route destination

	String lat_os_exec_aux = ""; // Latitude of a service in execution
	String lng_os_exec_aux = ""; // Longitude of a service in execution

	@Override
	// Called on when the activity is created. It sets up the map and the
	// buttons, then validates the contact before retrieving the location of
	// the Jimi.
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_mapa_rastreio);

			Geral.gravarArquivoLog(this, "TELA",
					"Entrou na tela de rastreamento");

			final ImageButton btnConcluir = (ImageButton) findViewById(R.id.mapa_rastreio_btnConcluir);
			final ImageButton btnModoMapa = (ImageButton) findViewById(R.id.mapa_rastreio_btnModoMapa);
			final ImageButton btnAtualizar = (ImageButton) findViewById(R.id.mapa_rastreio_btnAtualizar);

			SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.mapa_rastreio_mapa);
			mapFragment.getMapAsync(this);

			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				contato = extras.getString("contato");
				dir = extras.getString("dir");
				imei = extras.getString("imei");
			}

			// Adds a listener to the finish button
			btnConcluir.setOnClickListener(new View.OnClickListener() {
				@Override
				// When finish button is clicked, it shuts off the activity
				public void onClick(View v) {
					try {
						if (tmAtualiza != null) {
							// Stops attempting to retrieve the current position
							tmAtualiza.cancel();
							tmAtualiza.purge();
						}

						finish();
					} catch (Exception e) {
						Log.e("JIMI", "err052001.1-" + e.getMessage()); //$NON-NLS-1$
					}
				}
			});

			// Adds a listener to the change map mode button
			btnModoMapa.setOnClickListener(new View.OnClickListener() {
				@Override
				// When the button is pressed, the map changes between satellite
				// and normal mode
				public void onClick(View view) {
					try {
						// Changes the map type
						ImageButton btnModoMapa = (ImageButton) findViewById(R.id.mapa_rastreio_btnModoMapa);
						if (modo_mapa == 0) {
							// Towards satellite
							modo_mapa = 1;
							vMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
							btnModoMapa.setImageDrawable(getResources()
									.getDrawable(R.drawable.mapa_at));
						} else {
							// Towards normal
							modo_mapa = 0;
							vMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
							btnModoMapa.setImageDrawable(getResources()
									.getDrawable(R.drawable.mapa));
						}
					} catch (Exception e) {
						Log.e("JIMI", "err052001.2-" + e.getMessage()); //$NON-NLS-1$
					}
				}
			});

			// Adds a listener to the refresh button
			btnAtualizar.setOnClickListener(new View.OnClickListener() {
				@Override
				// When the button is pressed, the current location of the Jimi
				// is retrieved
				public void onClick(View view) {
					try {
						if (buscando_posicao == false) {
							// Initialise the location async task
							new posicaoAtual().execute(dir);
						}
					} catch (Exception e) {
						Log.e("JIMI", "err052001.3-" + e.getMessage()); //$NON-NLS-1$
					}
				}
			});

			validaContato(contato);
		} catch (Exception e) {
			Log.e("JIMI", "err052001-" + e.getMessage()); //$NON-NLS-1$
		}
	}

	@Override
	// Suspends updating the Jimi's location on activity pause
	protected void onPause() {
		super.onPause();

		if (tmAtualiza != null) {
			// Stops attempting to retrieve the current location of the Jimi
			tmAtualiza.cancel();
			tmAtualiza.purge();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (tmAtualiza != null) {
				// Stops attempting to retrieve the current location of the
				// Jimi
				tmAtualiza.cancel();
				tmAtualiza.purge();
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	// Moves the camera to the current coordinate (ult) and displays a marker
	// made from the bitmap image of the Jimi's user on that location. Each
	// service in the response (u, from index 2 on) is also shown as a marker,
	// then the saved points are drawn. When a service is in execution, the
	// route to it is searched.
	//
	// Passed parameters: ult - Type: LatLng - Last current coordinate
	// u - Type: String[] - Parts of the location response
	private void updateUI(LatLng ult, String[] u) {
		try {
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(ult);
			vMap.moveCamera(cameraUpdate);
			CameraPosition cameraPosition = new CameraPosition.Builder()
					.target(ult).zoom(previousZoomLevel).build();
			vMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(cameraPosition));

			// Performs a check to determine if the user has any image. _path is
			// .telvovel/jimi/+contato
			vMap.clear();
			// The path ends with "/" because the file name returned by verificaImg is appended to
			// it directly; "N" from verificaImg means there is no image, and the logo64 resource
			// is used instead.
			_path = Globals._path + ".telvovel/jimi/" + contato + "/";
			String v = Geral.verificaImg(_path, contato);
			// Retrieves the user image as a map marker
			Bitmap bmImg;
			if (!v.equals("N"))
				bmImg = BitmapFactory.decodeFile(_path + v);
			else
				bmImg = BitmapFactory.decodeResource(getResources(),
						R.drawable.logo64);

			bmImg = getMarkerBitmap(bmImg, 160, 160);
			vMap.addMarker(new MarkerOptions()
					.position(ult)
					.title(this.getString(R.string.txt_local_atu))
					.icon(BitmapDescriptorFactory.fromBitmap(bmImg)));

			// The destination and the service in execution are reset on every update, so a route is
			// only searched again when this response or the saved points supply a new destination.
			lat_os_exec = "";
			lng_os_exec = "";
			lat_os_exec_aux = "";
			lng_os_exec_aux = "";

			// Adds a marker for each service in the response
			if (u.length >= 2) {
				for (int i = 2; i < u.length; i++) {
					String[] coordenada = u[i].split("\\|");
					String codigo = coordenada[0];
					String lat = coordenada[1];
					String lng = coordenada[2];
					String vBairro = coordenada[3];
					String vNumero = coordenada[4];
					String vRua = coordenada[5];
					String vCep = coordenada[6];
					String vDt = coordenada[7];
					String vLos = coordenada[8];
					String vServ = coordenada[9];
					String vSit = coordenada[10];
					String titulo = "LOS: " + vLos + "\n" + "Servi\u00e7o: "
							+ vServ + "\n" + "Endere\u00e7o: " + vRua + ", "
							+ vNumero + "\nCEP: " + vCep + "\n" + "Data: "
							+ vDt;

					LatLng vCoord = new LatLng(Double.parseDouble(lat),
							Double.parseDouble(lng));

					// Color of marker on the google map, by service status
					float cor = BitmapDescriptorFactory.HUE_ORANGE;// default
					if (vSit.equals("R")) {
						cor = BitmapDescriptorFactory.HUE_YELLOW;
					} else if (vSit.equals("E")) {
						cor = BitmapDescriptorFactory.HUE_GREEN;
						// Only the last service with status "E" in this response is kept.
						lat_os_exec_aux = lat;
						lng_os_exec_aux = lng;
					} else if (vSit.equals("S")) {
						cor = BitmapDescriptorFactory.HUE_RED;
					} else if (vSit.equals("B")) {
						cor = BitmapDescriptorFactory.HUE_BLUE;
					}

					vMap.addMarker(new MarkerOptions()//
							.position(vCoord).title(titulo)//
							.icon(BitmapDescriptorFactory.defaultMarker(cor)));
				}
			}

			// desenharCercas runs before the fallback below, so a "ROT_NV" point claims
			// lat_os_exec first and the service in execution is only used when no such point
			// exists. This keeps at most one BuscaRotas per update.
			desenharCercas();

			if (lat_os_exec.length() <= 0 && lng_os_exec.length() <= 0
					&& lat_os_exec_aux.length() > 0
					&& lng_os_exec_aux.length() > 0) {
				lat_os_exec = lat_os_exec_aux;
				lng_os_exec = lng_os_exec_aux;
				new BuscaRotas().execute("");
			}
		} catch (Exception e) {
			Log.e("JIMI", "err005002.2-" + e.getMessage()); //$NON-NLS-1$
		}
	}

	/**
	 * The source is drawn with SRC_IN over a white circle, so only the pixels inside the circle
	 * survive. Example for 160x160: the circle is centred at (80,80) with radius 40, and the
	 * source rect runs from (16,16) to (160,160).
	 */
	private Bitmap getRoundedBitmap(Bitmap bmp, int w, int h) {
		Bitmap output = null;
		try {
			// rounded icon bitmap to be used in map marker
			output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			Paint paint = new Paint();
			// these coordinates are used to gracefully fit the icon into marker
			// tadpole
			int marginX = (int) Math.round(w * 0.1d);
			int marginY = (int) Math.round(h * 0.1d);
			Rect rect = new Rect(marginX, marginY, w, h);

			paint.setAntiAlias(true);
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(w / 2, h / 2, w / 4, paint);

			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bmp, rect, rect, paint);

			// release
			bmp.recycle();
		} catch (Exception e) {
			Log.e("JIMI", "err005004-" + e.getMessage()); //$NON-NLS-1$
			return null;
		}
		return output;
	}

	/**
	 * The marker frame is drawn first, then the rounded image on top, shifted up 28 px so it sits
	 * in the head of the marker. The frame is orange_marker_no_conn when the last position came by
	 * "SMS". Returns null on any failure.
	 */
	public Bitmap getMarkerBitmap(Bitmap bmp, int w, int h) {
		try {
			Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

			Canvas canvas = new Canvas(bm);

			Resources resources = getResources();
			
			Bitmap markerResource = null;
			if (tipo_coord.equals("SMS")) {
				markerResource = BitmapFactory.decodeResource(resources,
						R.drawable.orange_marker_no_conn);
			}
			else {
				markerResource = BitmapFactory.decodeResource(resources,
						R.drawable.orange_marker);
			}

			Drawable d1 = new BitmapDrawable(markerResource);

			// call method to get round bitmap with gracefully fitted icon into
			// circle
			Drawable d2 = new BitmapDrawable(getRoundedBitmap(bmp, w, h));

			d1.setBounds(0, 0, w, h);
			// The offset is a fixed 28 px whatever w and h are, so changing the 160x160 size used
			// in updateUI also moves the image relative to the frame.
			d2.setBounds(0, 0 - 28, w, h - 28);

			d1.draw(canvas);
			d2.draw(canvas);

			// release
			markerResource.recycle();
			return bm;
		} catch (Exception e) {
			Log.e("JIMI", "err005003-" + e.getMessage()); //$NON-NLS-1$
		}

		return null;
	}

	// Draws the active points saved in the local database for the tracked
	// Jimi: route points with a small circle and a marker, other points as
	// an area with the registered radius.
	private void desenharCercas() {
		Context v_ctx = this.getApplicationContext();
		SQLiteDatabase db = v_ctx.openOrCreateDatabase("JIMI",
				Context.MODE_PRIVATE, null);
		Cursor rs = null;
		try {
			rs = db.rawQuery(//
					" SELECT NOM_PTO_PJI, " + //
							" DESC_PTO_PJI, " + //
							" COD_COORD_LAT_PJI, " + //
							" COD_COORD_LONG_PJI, " + //
							" VLR_DSTC_PJI, " + //
							" COD_TIPO_PJI " + //
							" FROM HIS_PONTO_CONTATO_JIMI A " + //
							" WHERE COD_IMEI_PJI = ?" //
							+ " AND STA_ATV_PJI = 'S' " + //
							" AND COD_IMEI_SOL_PJI = ?", //
					new String[] { String.valueOf(imei),
							String.valueOf(Globals.v_IMEI) });

			if (rs != null) {
				while (!rs.isAfterLast()) {
					// rawQuery returns a cursor at position -1, so the first pass moves it to the
					// first row. With no rows, moveToFirst leaves the cursor after the last row
					// and the loop ends.
					if (rs.getPosition() == -1)
						rs.moveToFirst();

					String vNome = rs.getString(rs
							.getColumnIndex("NOM_PTO_PJI"));
					String vLat = rs.getString(rs
							.getColumnIndex("COD_COORD_LAT_PJI"));
					String vLng = rs.getString(rs
							.getColumnIndex("COD_COORD_LONG_PJI"));
					double vDist = rs.getDouble(rs
							.getColumnIndex("VLR_DSTC_PJI"));
					String vTipo = rs.getString(rs
							.getColumnIndex("COD_TIPO_PJI"));
					String vDescricao = rs.getString(rs
							.getColumnIndex("DESC_PTO_PJI"));

					// The coordinates are stored as text; one unparsable row throws and stops
					// drawing all the rows after it.
					LatLng coord = new LatLng(Double.parseDouble(vLat),
							Double.parseDouble(vLng));

					if (vTipo.equals("ROT_AG")) {
						double raio = 20d;
						int strokeColor = 0xff0000ff; // Color.BLUE
						int shadeColor = 0x20000fff;
						vMap.addCircle(new CircleOptions()
								.radius(raio).strokeColor(strokeColor)
								.strokeWidth(0.0f).fillColor(shadeColor)
								.center(coord));

						vMap.addMarker(new MarkerOptions()//
								.position(coord).title(vNome)//
								.snippet(vDescricao)//
								.icon(BitmapDescriptorFactory
										.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)));
					} else if (vTipo.equals("ROT_NV")) {
						double raio = 20d;
						int strokeColor = 0xff00ff00; // Color.GREEN
						int shadeColor = 0x200fff00;
						vMap.addCircle(new CircleOptions()
								.radius(raio).strokeColor(strokeColor)
								.strokeWidth(0.0f).fillColor(shadeColor)
								.center(coord));

						vMap.addMarker(new MarkerOptions()//
								.position(coord).title(vNome)//
								.snippet(vDescricao)//
								.icon(BitmapDescriptorFactory
										.defaultMarker(BitmapDescriptorFactory.HUE_GREEN)));

						// Only the first "ROT_NV" point with no destination yet starts a route
						// search; later ones just get their marker.
						if (lat_os_exec.length() <= 0
								&& lng_os_exec.length() <= 0) {
							lat_os_exec = Double.toString(coord.latitude);
							lng_os_exec = Double.toString(coord.longitude);
							new BuscaRotas().execute("");
						}
					} else {
						int strokeColor = 0xffff0000; // Color.RED
						int shadeColor = 0xbfd8d8df;

						// Other point types use their stored VLR_DSTC_PJI as the circle radius in
						// metres, unlike the fixed 20 m used for route points.
						double raio = vDist;

						vMap.addCircle(new CircleOptions()
								.radius(raio)//
								.strokeColor(strokeColor)//
								.strokeWidth(0.0f)//
								.fillColor(shadeColor)//
								.center(coord));
						vMap.addMarker(new MarkerOptions()//
								.position(coord)//
								.title(vNome)//
								.anchor(Float.parseFloat("0.5"),
										Float.parseFloat("0.5"))// anchored at the center
								.icon(BitmapDescriptorFactory
										.fromResource(R.drawable.marca_c)));
					}

					rs.moveToNext();
				}
			}
		} catch (Exception e) {
			Log.e("JIMI", "err005005-" + e.getMessage()); //$NON-NLS-1$
		} finally {
			if (rs != null && !rs.isClosed()) {
				rs.close();
			}
			db.close();
		}
	}

	// Formats the string representing the date and time and returns it
	//
	// Passed parameter: datahora - Date - Time
	private String formataDataHora(String datahora) {
		try {
			String sData = datahora.substring(0, 2) + "/"
					+ datahora.substring(2, 4) + "/"
					+ datahora.substring(4, 8) + " "
					+ datahora.substring(8, 10) + ":"
					+ datahora.substring(10, 12);
			sData += ":" + datahora.substring(12, 14);

			return sData;
		} catch (Exception e) {
			Log.e("JIMI", "err005006-" + e.getMessage()); //$NON-NLS-1$
		}
		return "00:00";
	}

	// Validates a contact on the server for the currently logged in user
	//
	// Passed parameter: apelido - Type: String - Represents the device user
	// nickname
	private void validaContato(final String apelido) {
		try {
			new AsyncTask<Void, Object, String[]>() {

				@Override
				// Displays a progress dialog while processing
				protected void onPreExecute() {
					try {
						progressDialog = ProgressDialog
								.show(MapaRastreioActivity.this,
										"",
										getString(R.string.txt_processando),
										false);
					} catch (Exception e) {
						Log.e("JIMI", "err052007.1-" + e.getMessage()); //$NON-NLS-1$
					}

					super.onPreExecute();
				}

				@Override
				// Checks the contact's permission on the server
				protected String[] doInBackground(Void... params) {
					try {
						String param = ""; //$NON-NLS-1$
						String v_tipo_usu = SettingsHelper
								.getTipoUsu(MapaRastreioActivity.this);
						String v_cod_tipo_usu = SettingsHelper
								.getCodTipoUsu(MapaRastreioActivity.this);

						// Sets up the request parameters
						param = "LBR#" + Globals.v_dirServidor + "#" //$NON-NLS-1$ //$NON-NLS-2$
								+ Globals.sUsuario + "#" //$NON-NLS-1$
								+ dir.toString() + "#" //$NON-NLS-1$
								+ apelido + "#" + v_tipo_usu + "#" //$NON-NLS-1$ //$NON-NLS-2$
								+ v_cod_tipo_usu;
						RequestBody formBody = new FormEncodingBuilder().add(
								"param", param).build(); //$NON-NLS-1$

						// Sends the request to the server
						Object oRet = Geral
								.execPHP(
										MapaRastreioActivity.this,
										"https://www.tracker.example/servweb/android/djimi/", "ver_aut.php", formBody); //$NON-NLS-1$ //$NON-NLS-2$
						String sRetorno = oRet.toString();

						// Parses through the returned string and splits it into
						// parts
						String[] partes = sRetorno.split("\\#"); //$NON-NLS-1$

						// The permission flag is stored for this nickname before the UI reacts, so
						// it is recorded even if the activity is gone when onPostExecute runs.
						if (partes[1].equals("S")) { //$NON-NLS-1$
							Geral.setStatusPermiss(MapaRastreioActivity.this,
									apelido, true);
						} else {
							Geral.setStatusPermiss(MapaRastreioActivity.this,
									apelido, false);
						}

						return partes;
					} catch (Exception e) {
						Log.e("JIMI", "err005007-" + e.getMessage()); //$NON-NLS-1$
						return "#".split("\\#", -1);
					}
				}

				@Override
				// Retrieves the location when allowed, otherwise shows a
				// message and closes the activity
				protected void onPostExecute(String[] sRetorno) {
					try {
						progressDialog.dismiss();

						// The location is only fetched once permission is confirmed, and not while
						// another search is still running.
						if (sRetorno[1].equals("S")) {
							if (!buscando_posicao) {
								// Initialise the location async task
								new posicaoAtual().execute(dir);
							}
						} else if (sRetorno[1].equals("N")) {
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								//When "ok" button is pressed, close the activity
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							};

							AlertDialog dialog = new AlertDialog.Builder(
									MapaRastreioActivity.this)
									.setMessage(
											getString(R.string.txt_msg_sem_convite))
									.setTitle(R.string.txt_informacao)
									.setCancelable(false)
									.setPositiveButton("OK", listener).show();
						} else {
							DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
								//When "ok" button is pressed, close the activity
								public void onClick(DialogInterface dialog,
										int which) {
									finish();
								}
							};

							AlertDialog dialog = new AlertDialog.Builder(
									MapaRastreioActivity.this)
									.setMessage(
											getString(R.string.txt_msg_falha))
									.setTitle(R.string.txt_informacao)
									.setCancelable(false)
									.setPositiveButton("OK", listener).show();
						}
					} catch (Exception e) {
						Log.e("JIMI", "err052007.2-" + e.getMessage()); //$NON-NLS-1$
					}

					super.onPostExecute(sRetorno);
				}

			}.execute();
		} catch (Exception e) {
			Log.e("JIMI", "err052007-" + e.getMessage()); //$NON-NLS-1$
		}
	}

	@Override
	// Configures the google map, by default in normal mode.
	// This method adds listeners to the map display
	public void onMapReady(GoogleMap map) {
		try {
			vMap = map;

			vMap.setInfoWindowAdapter(new PopupAdapterMarker(this,
					getLayoutInflater()));
			vMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);// Default
			vMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				// Keeps a reference to the zoom level of the map based upon the
				// changed occurred
				public void onCameraChange(CameraPosition position) {
					previousZoomLevel = position.zoom;
				}
			});
			vMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
				@Override
				// Clicks on the map itself are ignored
				public void onMapClick(LatLng arg0) {
				}
			});

			vMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
				// When a user clicks on one of the markers, they will be
				// displayed a windows containing detailed information
				@Override
				public boolean onMarkerClick(Marker marker) {
					try {
						String desc = "";

						if (marker.getSnippet() != null
								&& marker.getSnippet().trim().length() > 0)
							desc = marker.getSnippet().trim();

						// The length is always >= 0, so any snippet without "Local de destino" is
						// dropped and the address is looked up again.
						if (desc.length() >= 0) {
							if (!desc.contains("Local de destino"))
								desc = "";
						}

						// Service markers, whose titles contain "LOS:", keep their own title text
						// and skip both the geocoder lookup and the snippet update below.
						if (desc.length() <= 0  && !marker.getTitle().contains("LOS:")) {
							// The Geocoder call blocks the UI thread while the address is
							// resolved.
							List<Address> addresses = new Geocoder(
									MapaRastreioActivity.this).getFromLocation(
									marker.getPosition().latitude,
									marker.getPosition().longitude, 1);
							if (addresses != null && addresses.size() > 0) {
								Address address = addresses.get(0);

								desc = String.format(
										"%s, %s, %s",
										// If there's a street address, add it
										address.getMaxAddressLineIndex() >= 0 ? address
												.getAddressLine(0) : "",
										// Locality is usually a city
										address.getLocality(),
										// The country of the address
										address.getCountryName());
							}
						}

						String v_veloc = "";
						try
						{
							String v_unidade_medida = PreferenceManager.getDefaultSharedPreferences(MapaRastreioActivity.this).getString("lst_medida_vel", "KMH");
							DecimalFormat decimalFormat = new DecimalFormat("#.##");
							decimalFormat.setMinimumFractionDigits(2);
							decimalFormat.setMaximumFractionDigits(2);
							
							// veloc is taken as m/s: x3.6 gives km/h and x2.23693629 gives mph.
							// Example: "10" gives "36.00 Km/h". An unparsable value is shown
							// unchanged.
							if (v_unidade_medida.equals("KMH"))
								v_veloc = decimalFormat.format((Double.parseDouble(veloc) * 3.6) )+ " Km/h";
							else if (v_unidade_medida.equals("MS"))								
								v_veloc = decimalFormat.format(Double.parseDouble(veloc)) + " m/s";
							else if (v_unidade_medida.equals("MPH"))	
								v_veloc = decimalFormat.format((Double.parseDouble(veloc) * 2.23693629)) + " Mph";
						}
						catch(Exception e)
						{
							v_veloc = veloc;  
						}	
												
						String texto = "Em " + formataDataHora(data_atu) + "\n\n" +
								getString(R.string.txt_velocidade) + ": " + v_veloc + "\n" +  
								getString(R.string.txt_altitude) + ": " + altitude + "m\n"
								+ getString(R.string.txt_bateria) + ": "
								+ bateria + "%\n\n"
								+ getString(R.string.txt_local) + ": " + desc;

						if (tipo_coord.equals("SMS"))
							texto += "\n\nSEM CONEX\u00c3O DE DADOS";

						if (!marker.getTitle().contains("LOS:"))
							marker.setSnippet(texto);

					} catch (Exception e) {
						Log.e("JIMI", "err052002.1-" + e.getMessage()); //$NON-NLS-1$
					}

					// Returning false keeps the default behaviour, so the info window shows the
					// snippet set above.
					return false;
				}
			});

			vMap.animateCamera(CameraUpdateFactory
					.newCameraPosition(new CameraPosition.Builder()
							.target(new LatLng(0, 0)).zoom(previousZoomLevel)
							.build()));

			// The map starts empty; real content comes from updateUI after the location response.
			vMap.clear();

		} catch (Exception e) {
			Log.e("JIMI", "err052005-" + e.getMessage()); //$NON-NLS-1$
		}
	}

	// Async Task that retrieves the current location of the Jimi
	private class posicaoAtual extends AsyncTask<String, Void, String> {

		@Override
		// Executes before doInBackground, displays a progress dialog while
		// the current location is retrieved
		protected void onPreExecute() {
			try {
				progressDialog = ProgressDialog
						.show(MapaRastreioActivity.this,
								"",
								getString(R.string.txt_buscando_local), false);
				progressDialog.setCancelable(true);
				buscando_posicao = true;
			} catch (Exception e) {
				Log.e("JIMI", "err052003.0-" + e.getMessage()); //$NON-NLS-1$
			}
		}

		@Override
		// Attempts to retrieve the location of a Jimi
		// Passed parameter: params[0] - the contact's directory
		protected String doInBackground(String... params) {
			String sRetorno = null;
			try {
				// Sets up the request parameters
				sRetorno = "TIMEOUT";
				String vTipo_Usu = SettingsHelper
						.getTipoUsu(MapaRastreioActivity.this);

				// The payload is "LBR#" + dir without slashes + "|" + dir + "|" + user type + "|"
				// + contato, Base64-encoded with option 2.
				String param = "#" + //$NON-NLS-1$
						params[0].replace("/", "") + "|" + params[0] + "|"
						+ vTipo_Usu + "|" + contato; //$NON-NLS-1$ //$NON-NLS-2$

				String paramEncode = "LBR" + param;
				paramEncode = Base64.encodeBytes(paramEncode.getBytes(), 2);

				RequestBody formBody = new FormEncodingBuilder().add("params",
						Geral.nullEmpty(paramEncode)).build();//$NON-NLS-1$
				Object oRet = Geral
						.execPHP(MapaRastreioActivity.this.getBaseContext(),
								"https://www.tracker.example/servweb/android/djimi/", "coord_atual_os.php", formBody); //$NON-NLS-1$ //$NON-NLS-2$
				String oRetorno = oRet.toString();

				String[] sRet = oRetorno.split("\\#"); //$NON-NLS-1$

				// The server replies "STATUS#payload". Only "OK" carries a Base64 payload; "SEM"
				// means there is no information, and other statuses become "", which onPostExecute
				// ignores.
				if (!sRet[0].equals("TIMEOUT")) {
					if (sRet[0].equals("OK")) {
						sRetorno = new String(Base64.decode(sRet[1]));
					} else if (sRet[0].equals("SEM")) {
						sRetorno = "SEM";
					} else {
						sRetorno = "";
					}
				} else {
					sRetorno = "TIMEOUT";
				}
				return sRetorno;
			} catch (Exception e) {
				Log.e("JIMI", "err052003-" + e.getMessage()); //$NON-NLS-1$
				// A null result means an exception, and onPostExecute shows nothing for it.
				return null;
			}
		}

		@Override
		// After download is completed the first element is parsed
		protected void onPostExecute(String sRetorno) {
			try {
				buscando_posicao = false;
				progressDialog.dismiss();

				if (sRetorno != null) {
					if (sRetorno.equals("TIMEOUT")) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								MapaRastreioActivity.this);
						dialog.setTitle(R.string.txt_aviso);
						dialog.setMessage(R.string.txt_msg_semconexao);
						dialog.setNeutralButton("Ok", null);
						dialog.show();
					} else if (sRetorno.equals("SEM")) {
						AlertDialog.Builder dialog = new AlertDialog.Builder(
								MapaRastreioActivity.this);
						dialog.setTitle(R.string.txt_aviso);
						dialog.setMessage(R.string.txt_msg_sem_info);
						dialog.setNeutralButton("Ok", null);
						dialog.show();
					} else {
						String[] u = sRetorno.split("\\#");
						if (u.length > 1) {
							String aut = u[0];
							if (aut.equals("OK")) {
								// The fields of u[1] are split on "|": 1 is the date, 2 and 3 are
								// the latitude and longitude, 4 is the speed, 5 is the battery, 7
								// is the altitude, and 13, when present, is the coordinate type.
								String[] pc = u[1].split("\\|");
								data_atu = pc[1];
								String lat = pc[2];
								String lng = pc[3];
								veloc = pc[4];
								bateria = pc[5];
								altitude = pc[7];
								ult_atu = pc[2] + "," + pc[3];
								tipo_coord = "";
								if (pc.length >= 14)
									tipo_coord = pc[13];

								// Current position from lat and lng
								pos_atu = new LatLng(Double.parseDouble(lat),
										Double.parseDouble(lng));

								// Uses the coordinates to update the geomap to
								// display position
								updateUI(pos_atu, u);
							}
						}
					}
				}
			} catch (Exception e) {
				Log.e("JIMI", "err052003.1-" + e.getMessage()); //$NON-NLS-1$
			}

			super.onPostExecute(sRetorno);
		}

	}

	// Async Task that searches the route from the current position to the
	// destination and draws it on the map
	private class BuscaRotas extends AsyncTask<String, Void, String> {
		String lat_ini_trajeto = "";
		String lng_ini_trajeto = "";
		String lat_fim_trajeto = "";
		String lnl_fim_trajeto = "";

		@Override
		protected void onPreExecute() {
			progressDialog = ProgressDialog.show(MapaRastreioActivity.this, "",
					getString(R.string.txt_buscando_rota), false);
			progressDialog.setCancelable(true);

			lat_ini_trajeto = Double.toString(pos_atu.latitude);
			lng_ini_trajeto = Double.toString(pos_atu.longitude);

			lat_fim_trajeto = lat_os_exec;
			lnl_fim_trajeto = lng_os_exec;

			nome_rota = "";
			duracao_rota_txt = "";
			dist_rota_txt = "";
			dist_rota = 0;
		}

		@Override
		protected String doInBackground(String... params) {
			try {
				// A fresh PolylineOptions is started for each search; every step of every route is
				// appended to the same line.
				v_polyline_route = new PolylineOptions();

				String v_url = "https://www.tracker.example/servweb/android/djimi/buscar_rota.php?chave=YOUR_API_KEY&origin="
						+ lat_ini_trajeto
						+ ","
						+ lng_ini_trajeto
						+ "&destination="
						+ lat_fim_trajeto
						+ ","
						+ lnl_fim_trajeto + "&mode=driving&language=pt-BR";

				OkHttpClient okClient = new OkHttpClient();
				Request.Builder builder = new Request.Builder();
				builder.url(v_url);
				Request request = builder.build();
				Response response = okClient.newCall(request).execute();
				String responseContent = response.body().string();

				if (responseContent == null)
					return null;

				if (responseContent.length() <= 0)
					return null;

				JSONObject jsonRootObject = new JSONObject(responseContent);

				String v_status = jsonRootObject.getString("status");

				if (!v_status.equals("OK"))
					return null;

				JSONArray jsonArray = jsonRootObject.getJSONArray("routes");

				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject routeObject = jsonArray.getJSONObject(i);
					JSONObject bounds = routeObject.getJSONObject("bounds");
					JSONObject northeast = bounds.getJSONObject("northeast");
					JSONObject southwest = bounds.getJSONObject("southwest");

					JSONArray legsArray = routeObject.getJSONArray("legs");
					// Only the first leg of each route is read, so waypoints beyond it are not
					// drawn. When several routes come back, the last one sets the name, duration
					// and distance.
					JSONObject routeLegs = legsArray.getJSONObject(0);

					JSONArray stepsArray = routeLegs.getJSONArray("steps");
					int t_coord = stepsArray.length();

					nome_rota = routeLegs.getString("start_address") + " "
							+ getString(R.string.txt_ate) + " "
							+ routeLegs.getString("end_address");
					duracao_rota_txt = routeLegs.getJSONObject("duration")
							.getString("text");
					dist_rota_txt = routeLegs.getJSONObject("distance")
							.getString("text");
					dist_rota = routeLegs.getJSONObject("distance").getInt(
							"value");

					// The warning is read but not used; with an empty array, isNull(0) is true, so
					// nothing is read.
					if (!routeObject.getJSONArray("warnings").isNull(0)) {
						String v_aviso = routeObject.getJSONArray("warnings")
								.getString(0);
					}

					for (int a = 0; a < t_coord; a++) {
						JSONObject legs = stepsArray.getJSONObject(a);
						JSONObject start_location_legs = legs
								.getJSONObject("start_location");

						LatLng coord = new LatLng(
								start_location_legs.getDouble("lat"),
								start_location_legs.getDouble("lng"));

						String points_polyline = legs
								.getJSONObject("polyline").getString("points");
						List<LatLng> decodePoly = Geral
								.decodePolyLine(points_polyline);
						v_polyline_route.addAll(decodePoly).width(8)
								.color(Color.BLUE);
					}
				}

			} catch (Exception e) {
				Log.e("JIMI", "err052004-" + e.getMessage()); //$NON-NLS-1$
				return null;
			}

			return "OK";
		}

		@Override
		protected void onPostExecute(String sRetorno) {
			progressDialog.dismiss();

			if (sRetorno == null)
				Toast.makeText(MapaRastreioActivity.this,
						getString(R.string.msg_falha_rota), Toast.LENGTH_LONG)
						.show();
			else if (sRetorno.equals("OK")) {
				// The route is added after the markers from updateUI, but a later updateUI clears
				// it again.
				if (v_polyline_route != null)
					vMap.addPolyline(v_polyline_route);
			}

			super.onPostExecute(sRetorno);
		}
	}

}
