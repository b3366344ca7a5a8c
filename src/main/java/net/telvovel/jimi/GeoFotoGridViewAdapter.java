package net.telvovel.jimi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

// Grade de geo fotos (GeoFotoActivity).
public class GeoFotoGridViewAdapter extends ArrayAdapter<GeoFotoItem> {

    private final int layoutId;

    public GeoFotoGridViewAdapter(Context context, int layoutId, ArrayList<GeoFotoItem> itens) {
        super(context, layoutId, itens);
        this.layoutId = layoutId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        GeoFotoItem item = getItem(position);
        ((ImageView) v.findViewById(R.id.geo_foto_itens_image)).setImageBitmap(item.getImage());
        ((TextView) v.findViewById(R.id.geo_foto_itens_text)).setText(item.getTitle());
        return v;
    }
}
