/*
 * Binds a list of image URLs or paths to a RecyclerView grid, loading each one with Glide into the
 * ImageView of an item_grid row and passing taps to an Onclick callback. The owner builds the
 * adapter with the list and then registers a listener through setOnclick. Each bound image reports
 * its view and the position it was bound at.
 */
package com.rallavo.zhengwu.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.rallavo.zhengwu.app.R;

import java.util.ArrayList;

public class GridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Receives taps on a grid image, with the tapped view and the adapter position captured when
     * that cell was bound.
     */
    public interface Onclick {
         void setOnclick(View view , int position);
    }

    Context context;
    ArrayList<String> list = new ArrayList<>();
     Onclick onclick ;

    public GridAdapter(Context context, ArrayList<String> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view= LayoutInflater.from(context).inflate(R.layout.item_grid,parent,false);
        return new GridViewHodler(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
        GridViewHodler gridHolder = (GridViewHodler) holder;
        // centerCrop scales the image to cover the ImageView and crops whatever overflows.
        Glide.with(context).load(list.get(position)).centerCrop().into(gridHolder.image);
        gridHolder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The listener is read when the tap happens, so setOnclick must have been called
                // by then; position is the value captured at bind time.
                onclick.setOnclick(view , position );
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }




    public static  class GridViewHodler extends RecyclerView.ViewHolder {
        ImageView image ;


        public GridViewHodler(@NonNull View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.image);
        }
    }
    public void setOnclick(Onclick onclick){
        this.onclick = onclick ;
    }

}
