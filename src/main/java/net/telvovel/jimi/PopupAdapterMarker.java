/*
 * Builds the inside of a map marker's info window. The marker title is shown as is unless it is a
 * "#"-separated attachment key whose first field is "I" or "A"; such a key becomes "Foto" or
 * "Áudio" followed by its third field. The snippet line below the title is hidden when the marker
 * has none.
 */
package net.telvovel.jimi;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

// Janela do marcador: título e texto em várias linhas. Anexos ("I#imei#data#lat#lng" / "A#...") mostram tipo e data.
public class PopupAdapterMarker implements GoogleMap.InfoWindowAdapter {

    private final LayoutInflater inflater;

    public PopupAdapterMarker(Activity activity, LayoutInflater inflater) {
        this.inflater = inflater;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null keeps the map's default window frame, so the map calls getInfoContents
        // for the inside.
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        View v = inflater.inflate(R.layout.popup_marker, null);
        String titulo = Geral.nullEmpty(marker.getTitle());
        String[] p = titulo.split("#");
        // At least three fields are required, so a title such as "A#x#y" becomes "Áudio - y" while
        // "A#x" stays unchanged.
        if (p.length >= 3 && (p[0].equals("I") || p[0].equals("A")))
            titulo = (p[0].equals("I") ? "Foto" : "Áudio") + " - " + p[2];
        ((TextView) v.findViewById(R.id.popup_marker_titulo)).setText(titulo);
        TextView snippet = (TextView) v.findViewById(R.id.popup_marker_snippet);
        snippet.setText(marker.getSnippet());
        // GONE rather than INVISIBLE, so a marker without a snippet gets a window only as tall as
        // its title.
        snippet.setVisibility(marker.getSnippet() == null ? View.GONE : View.VISIBLE);
        return v;
    }
}
