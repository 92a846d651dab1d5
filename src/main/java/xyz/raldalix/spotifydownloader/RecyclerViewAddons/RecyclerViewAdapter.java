/*
 * Binds a list of song entries to RecyclerView rows, each showing the title, the description and a
 * round badge with the title's first character. Row views are inflated once per view holder and
 * reused, and onBindViewHolder refills them by position from the shared list. Call
 * setOnItemClickListener before rows are created, because each holder keeps the listener it was
 * given when it was built and never sees a later one.
 */
package xyz.raldalix.spotifydownloader.RecyclerViewAddons;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;

import java.util.List;

import xyz.raldalix.spotifydownloader.R;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>{

    /**
     * Kept by reference, not copied; after the caller changes this list, the rows update only once
     * the adapter is notified.
     */
    private List<MusicDataModel> musicDataModels;

    private OnItemClickListener mListener;

    public interface OnItemClickListener{
        void onItemClick(int position);
    }

    /**
     * Affects only holders created after this call, since onCreateViewHolder passes the current
     * value into each new holder.
     */
    public void setOnItemClickListener(OnItemClickListener listener){
        this.mListener = listener;
    }

    public RecyclerViewAdapter(List<MusicDataModel> musicDataModels){
        this.musicDataModels = musicDataModels;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent is still
        // passed so the layout's own layout params are applied.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.music_layout_item, viewGroup, false);
        return new ViewHolder(view, mListener);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        // Each field is set on every bind, since a recycled holder still shows the last song it
        // was bound to.
        MusicDataModel musicDataModel = musicDataModels.get(i);

        viewHolder.Title.setText(musicDataModel.getTitle());
        viewHolder.Desc.setText(musicDataModel.getTextDesc());
        ColorGenerator generator = ColorGenerator.MATERIAL;
        // Draws a 50x50 px circle with the title's first character. Its colour comes from that
        // character, so titles with the same initial share a colour. A null or empty title throws
        // here, and then the image is cleared so a recycled row does not keep another song's.
        try {
            TextDrawable drawable = TextDrawable.builder()
                    .beginConfig()
                    .width(50)  // width in px
                    .height(50) // height in px
                    .endConfig()
                    .buildRound(musicDataModel.getTitle().substring(0, 1), generator.getColor(musicDataModel.getTitle().substring(0, 1)));
            viewHolder.CharacterImage.setImageDrawable(drawable);
        }catch (Exception e){
            viewHolder.CharacterImage.setImageDrawable(null);
        }
    }

    @Override
    public int getItemCount() {
        // Row count follows the list size, so an empty list shows no rows.
        return musicDataModels.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder{

        ImageView CharacterImage;
        TextView Title;
        TextView Desc;

        ViewHolder(@NonNull View itemView, final OnItemClickListener listener) {
            super(itemView);
            CharacterImage = itemView.findViewById(R.id.character_view);
            Title = itemView.findViewById(R.id.SongTitle);
            Desc = itemView.findViewById(R.id.SongDesc);

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null){
                        // The position is read at click time, so it matches the row's current
                        // place in the list rather than its place when it was bound. NO_POSITION
                        // occurs while the row is being removed or the data has changed but not
                        // yet been laid out, and such clicks are dropped.
                        int position = getAdapterPosition();
                        if (position != RecyclerView.NO_POSITION){
                            listener.onItemClick(position);
                        }
                    }
                }
            });
        }
    }
}
