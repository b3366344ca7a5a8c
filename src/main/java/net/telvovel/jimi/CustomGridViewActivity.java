/*
 * Adapter for a grid in which each label in gridViewString is paired with the image resource at
 * the same index in gridViewImageId. It inflates gridview_layout for each new cell and reuses
 * cells through a ViewHolder stored in the view's tag.
 */
package net.telvovel.jimi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class CustomGridViewActivity extends BaseAdapter {
    private Context mContext;
    private final CharSequence[] gridViewString;
    private final Integer[] gridViewImageId;

    public CustomGridViewActivity(Context context, CharSequence[] gridViewString, Integer[] gridViewImageId) {

        mContext = context;
        this.gridViewImageId = gridViewImageId;
        this.gridViewString = gridViewString;
    }

    @Override
    public int getCount() {

        // The count comes from the labels only; if the image array is shorter, getView fails at
        // the extra positions.
        return gridViewString.length;
    }

    @Override
    public Object getItem(int position) {

        // Returns null, and getItemId returns 0 for every position, so callers can identify a cell
        // only by its position.
        return null;
    }

    @Override
    public long getItemId(int position) {

        return 0;
    }

    // Guarda a view do item e as referências aos seus componentes
    private static class ViewHolder {
        /**
         * v keeps the cell view itself so getView can return it from the holder in both branches.
         */
        View v;
        TextView textViewAndroid;
        ImageView imageViewAndroid;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // This new holder is kept only when a cell is inflated. For a reused cell it is replaced
        // by the holder in the tag, which points at that same cell.
        ViewHolder holder = new ViewHolder();

        //faz as validações iniciais de criação da tela
        if(convertView==null){
            holder.v = inflater.inflate(R.layout.gridview_layout, parent, false);
            // O método findViewById esta pegando o valor dos componentes da tela
            // referente ao componente definido na variavel holder
            holder.textViewAndroid = (TextView) holder.v.findViewById(R.id.android_gridview_text);
            holder.imageViewAndroid = (ImageView) holder.v.findViewById(R.id.android_gridview_image);
            // O setTag grava os valores dos componentes dentro dessa variavel
            holder.v.setTag(holder);
        } else { //caso a view já exista, reaproveita o holder
            holder = (ViewHolder) convertView.getTag();
        }

        holder.textViewAndroid.setText(gridViewString[position].toString());
        holder.imageViewAndroid.setImageResource(gridViewImageId[position]);

        // For a reused cell, holder.v is the convertView passed in, because the holder was stored
        // on that view when it was inflated.
        return holder.v;
    }
}
