/*
 * Shows a help page in a WebView. onCreate reads an optional "doc" extra, loads either a welcome
 * page or the named document from the help site, and wires up two buttons. The close button
 * finishes the activity. The previous button steps back through the WebView history. HelpClient2
 * enables the previous button after each page load only when there is history to return to.
 */
package net.telvovel.jimi;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

public class AjudaActivity extends AppCompatActivity {
	/**
	 * Name of the help document to open, taken from the "doc" extra; empty means the welcome page.
	 */
	private String doc = "";
	/**
	 * Step counter, decremented on back presses while the welcome page is shown.
	 */
	private int passo = 1;
	private WebView webView;
	/**
	 * Gold-to-orange vertical gradient built from four RGB stops.
	 */
	GradientDrawable gradColor = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,new int[] {Color.rgb(255,215,0),Color.rgb(255,165,0),Color.rgb(238,133,0),Color.rgb(255,165,0)});
	
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	@SuppressWarnings("deprecation")
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ajuda);
		
		try {
			Geral.gravarArquivoLog(this, "TELA", "Entrou na tela de ajuda");
			Bundle params = getIntent().getExtras();
			// getString with a default keeps doc non-null even when the extra is absent.
			if (params != null) doc =  params.getString("doc", "");
			
			final Button buttonContinuar = (Button) findViewById(R.id.btnFechar);
			final Button buttonAnterior = (Button) findViewById(R.id.btnAnterior);
			
			buttonContinuar.setEnabled(true);
			
	        webView=(WebView)findViewById(R.id.webview);  
	        
	           
			webView.getSettings().setJavaScriptEnabled(true);
	        // LOAD_NO_CACHE makes each load fetch the page from the network instead of reusing a
	        // cached copy.
	        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
	        
	        if (doc.equals("")){
	        	webView.loadUrl("https://www.docs-host.example/doc/djimi/bemvindo.php?p1=YOUR_DOC_KEY");
	        	buttonContinuar.setText(getString(R.string.txt_fechar));
	        }else {
	        	// The doc value is inserted into the path unchanged before the query string, so it
	        	// must be a path relative to the help folder.
	        	webView.loadUrl("https://www.docs-host.example/doc/djimi/"+doc+"?p1=YOUR_DOC_KEY");
	        	buttonContinuar.setText(getString(R.string.txt_fechar));
	        }
			webView.setWebViewClient(new HelpClient2());	
				
			buttonContinuar.setOnClickListener(new View.OnClickListener() {  
                @Override  
                public void onClick(View arg0) {  
                   try{
                	   finish();
                   }catch(Exception e){ Log.e("JIMI", "err004001.1-"+e.getMessage());}
                }  
            });
			buttonAnterior.setOnClickListener(new View.OnClickListener() {  
                @Override  
                public void onClick(View arg0) {  
                   try{
                	   if (doc.equals("")){
                		   buttonContinuar.setEnabled(true);
                		   buttonContinuar.setText(getString(R.string.txt_fechar));
                		   passo --;
                	   }
                	   webView.goBack(); 
                	   
                   }catch(Exception e){ Log.e("JIMI", "err004001.2-"+e.getMessage());}
                }  
            });
			
		}catch(Exception e){ Log.e("JIMI", "err004001-"+e.getMessage());}
	}
	
	final class HelpClient2 extends WebViewClient {
        
        private HelpClient2() {}

        @Override
        public void onPageFinished(WebView view, String url){
        	// enables the back button only when there is history to go back to
        	Button buttonAnterior = (Button) findViewById(R.id.btnAnterior);
        	buttonAnterior.setEnabled(view.canGoBack());
        	 
        }
    }
	
}
