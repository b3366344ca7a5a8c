/*
 * Shows one photo with its title, taken from the launching intent's title string extra and image
 * bitmap extra, in the layout's text and image views.
 */
package net.telvovel.jimi;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;
import android.widget.TextView;

public class GeoFotoDetalhesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_geo_foto_detalhes);

        String title = getIntent().getStringExtra("title");
        Bitmap image = getIntent().getParcelableExtra("image");

        ((TextView) findViewById(R.id.geo_foto_detalhes_title)).setText(title);
        ((ImageView) findViewById(R.id.geo_foto_detalhes_image)).setImageBitmap(image);
    }
}
