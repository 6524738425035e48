/*
 * Shows one row per video folder, with a thumbnail, the folder title and the folder's video count,
 * in a RecyclerView. The list starts empty and is replaced as a whole by
 * updateCollectionVideoList. The caller then has to call notifyDataSetChanged, because the setter
 * does not. Each holder remembers the position it was last bound to. A tap on its root view
 * reports that position to the registered listener, if there is one.
 */
package com.zallalor.timber.fragments.Videos;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brinedor.videoplayer.R;

import java.util.Collections;
import java.util.List;

public class CollectionAdapter extends RecyclerView.Adapter{

    Context context;
    /**
     * Starts as an immutable empty list, so getItemCount returns 0 until the first update arrives.
     */
    List collectionList = Collections.emptyList();
    LayoutInflater layoutInflater;
    private OnRecyclerViewListener onRecyclerViewListener;

    public CollectionAdapter(Context context) {
        this.context = context;
        layoutInflater = LayoutInflater.from(this.context);
    }

    /**
     * Only swaps the reference and does not notify, so the caller must call notifyDataSetChanged
     * afterwards, as CollectionFragment's handler does.
     */
    public void updateCollectionVideoList(List collectionList){
        this.collectionList = collectionList;
    }

    public void setOnRecyclerViewListener(OnRecyclerViewListener onRecyclerViewListener) {
        this.onRecyclerViewListener = onRecyclerViewListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_collection,null);
        // The view was inflated with a null parent, so the layout params from the XML root are
        // dropped. Setting MATCH_PARENT here makes each row span the full width.
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        view.setLayoutParams(lp);
        return new CollectionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        CollectionViewHolder holder = (CollectionViewHolder) viewHolder;
        // Stored so that onClick can report which row was tapped without looking it up again.
        holder.position=i;
        CollectionModel model= (CollectionModel) collectionList.get(i);
        holder.num.setText(Integer.toString(model.totalNum));
        holder.title.setText(model.title);

        // A null thumbnail means the background pass has not reached this row yet or could not
        // decode a frame, so the folder icon is shown instead.
        if(model.thumbnail==null) holder.thumbnail.setImageDrawable(context.getResources().getDrawable(R.drawable.folder100));
        else holder.thumbnail.setImageBitmap(model.thumbnail);
    }

    @Override
    public int getItemCount() {
        return collectionList.size();
    }

    class CollectionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        ImageView thumbnail;
        TextView title;
        TextView num;
        public int position;
        public View rootView;

        public CollectionViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.jy_collection_rootView);
            thumbnail=itemView.findViewById(R.id.jy_collectionThumbnail);
            title=itemView.findViewById(R.id.jy_collectiontitle);
            num=itemView.findViewById(R.id.jy_collection_item_number);

            rootView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // Taps that arrive before a listener is set are ignored.
            if(onRecyclerViewListener!=null){
                onRecyclerViewListener.onItemClick(position);
            }
        }
    }
    interface OnRecyclerViewListener{
        void onItemClick(int position);
    }
}
