/*
 * Binds a list of strings to RecyclerView rows and draws each row by mode: one selected string, a
 * multi-select highlighting mode, favourite marks and extra text per name. The type field picks
 * the behaviour. Types 0 and 2 mark the selected row with an image, type 1 shows player and
 * recording state on it plus favourites, and type 2 also shows additional text. The highlight
 * methods and updateList call notifyDataSetChanged, which re-runs onBindViewHolder for visible
 * rows; the other setters take effect on the next bind. Clicks go from each ViewHolder to one
 * static ClickListener.
 */
package alleza.Radroid;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

//Adapter for RecyclerView with additional methods(selected, additional text)
public class _MyAdapter extends RecyclerView.Adapter<_MyAdapter.ViewHolder> {

    /**
     * Static, so one listener serves every adapter instance, and setOnItemClickListener on any
     * adapter replaces it for all. It must be set before the first click, as ViewHolder calls it
     * directly.
     */
    private static ClickListener clickListener;

    /**
     * The constructor and updateList keep the caller's list object, so changes the caller makes
     * appear after the next notify.
     */
    private List<String> strings = new ArrayList<>();
    /**
     * Name to extra text, shown only on type 2 rows.
     */
    private HashMap<String,String> mapAdditions = new HashMap<>();
    /**
     * Strings picked in highlighting mode, matched by equals against row strings; duplicates are
     * allowed.
     */
    private List<String> highlighted_strings = new ArrayList<>();
    private boolean highlighting = false;

    /**
     * Filled in onCreateViewHolder and passed by reference to every ViewHolder, so each holder
     * also sees views collected after it was created.
     */
    private List<TextView> textViews = new ArrayList<>();
    private List<ImageView> imageViews = new ArrayList<>();
    private List<RelativeLayout> otherRelativeLayoutOfBackgrounds = new ArrayList<>();

    /**
     * Name to favourite flag. Once it holds any entry, every row name of a type 1 adapter needs
     * one, because get returns null for a missing name and unboxing it throws
     * NullPointerException.
     */
    private HashMap<String,Boolean> mapFavourites = new HashMap<>();

    /**
     * Resource ids where 0 means no image, as setImageResource(0) clears the view.
     */
    private int drawable = 0;
    private int background = 0;

    private Context c;
    private int type;
    /**
     * Compared by equals with each row string, so the selection follows the value rather than a
     * position across updateList.
     */
    private String selected;

    public _MyAdapter(Context c, List<String> strings, String selected, int type) {
        this.c = c;
        this.strings = strings;
        this.type = type;
        this.selected = selected;
    }

    public void addAdditionalString(String name,String additionalString){
        mapAdditions.put(name,additionalString);
    }
    public void setDrawable(int drawable){
        this.drawable = drawable;
    }
    public void setMap(String name,boolean isIt){
        mapFavourites.put(name,isIt);
    }
    public void setBackground(int background){
        this.background = background;
    }
    /**
     * Clears the picked strings both when entering and when leaving the mode, then redraws every
     * row.
     */
    public void setHighlightingMode(boolean highlighting){
        highlighted_strings.clear();
        this.highlighting = highlighting;
        notifyDataSetChanged();
    }

    public boolean isHighlighted(String toCheckIfHighlighted){
        return highlighted_strings.contains(toCheckIfHighlighted);
    }
    public boolean isInHighlightingMode(){
        return this.highlighting;
    }
    /**
     * Toggles the selection. A list with different contents (compared by toString, so order
     * counts) is adopted by reference; otherwise the current picks are cleared. Example: passing
     * [a, b] selects both, and passing an equal [a, b] again clears them. After adoption, clear
     * and add here also change the caller's list.
     */
    public void highlightAll(List<String> highlighted_strings){
        if ((!this.highlighted_strings.toString().equals(highlighted_strings.toString()))){
            this.highlighted_strings = highlighted_strings;
        }else{
            this.highlighted_strings.clear();
        }
        notifyDataSetChanged();
    }
    /**
     * No duplicate check: adding a twice needs two deleteFromHighlighted calls, since remove drops
     * only the first match.
     */
    public void addToHighlighted(String highlighted_string){
        highlighted_strings.add(highlighted_string);
        notifyDataSetChanged();
    }

    /**
     * Returns the live list held by the adapter.
     */
    public List<String> getHighlighted_strings(){
        return this.highlighted_strings;
    }

    public void deleteFromHighlighted(String highlighted_string){
        highlighted_strings.remove(highlighted_string);
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        //Collect TextViews and ImageViews of the existing rows for the ViewHolder
        View v = LayoutInflater.from(c).inflate(R.layout.model_item, parent, false);

        // Walks the rows currently attached to parent and appends their views. Each child must be
        // a RelativeLayout, or the cast throws ClassCastException.
        for (int i = 0 ; i < parent.getChildCount(); i++) {
            RelativeLayout r = (RelativeLayout) parent.getChildAt(i);

            TextView textView = r.findViewById(R.id.textViewText);
            RelativeLayout relativeLayoutOfBackground = r.findViewById(R.id.relativeLayoutOfBackground);
            ImageView imageViewOfSelection_model = r.findViewById(R.id.imageViewOfSelection_model);

            textViews.add(textView);
            otherRelativeLayoutOfBackgrounds.add(relativeLayoutOfBackground);
            imageViews.add(imageViewOfSelection_model);

        }
         return new ViewHolder(v, this.textViews, this.imageViews, this.otherRelativeLayoutOfBackgrounds, this.selected);
    }

    /**
     * Returns -1 when the selected string is not in the current list, for example after updateList
     * filtered it out.
     */
    public int getSelectedIndex(){
        return this.strings.indexOf(this.selected);
    }

    public String getSelected(){
        return this.selected;
    }

    public void setSelected(String selected){
        this.selected = selected;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        holder.textViewText.setText(this.strings.get(position));

        //Highlight Mode and favorite stations type
        if (!isInHighlightingMode()) {
            // Reset first because RecyclerView reuses holders, so a row can still carry another
            // row's state.
            holder.textViewText.setBackgroundResource(0);
            holder.imageViewOfLike_model.setBackgroundResource(0);
            holder.imageViewOfSelection_model.setBackgroundResource(0);

            if (this.strings.get(position).equals(this.selected)) {
                //Selected item
                if (this.type == 0 || this.type == 2){
                    holder.imageViewOfSelection_model.setImageResource(this.drawable);
                    holder.relativeLayoutOfBackground.setSelected(true);
                }
                holder.textViewText.setTextColor(ContextCompat.getColor(c,R.color.colorPrimaryDark));
                holder.textViewText.setTypeface(Typeface.DEFAULT_BOLD);
                holder.relativeLayout.setBackgroundResource(R.color.colorAccent);
                // Type 1 shows the player state on the selected row. The image tag records which
                // animation is already shown, so a bind does not restart it.
                if (this.type == 1) {
                    if (_Constants.getPlayerState().equals("Playing")) {
                        holder.imageViewOfSelection_model.setImageResource(this.drawable);
                        // The play image replaces any recording mark, so it is put back below.
                        holder.imageViewOfSelection_model.setTag("");
                    } else {
                        if (_Constants.getPlayerState().equals("Preparing")) {
                            //Loading state animated image
                            if (!holder.imageViewOfSelection_model.getTag().equals("load")) {
                                try {
                                    _GifAnimationDrawable gif = new _GifAnimationDrawable(this.c.getResources().openRawResource(R.raw.load));
                                    gif.setOneShot(false);
                                    holder.imageViewOfSelection_model.setImageDrawable(gif);
                                    holder.imageViewOfSelection_model.setTag("load");
                                    gif.setVisible(true, true);
                                } catch (IOException e) {
                                    holder.imageViewOfSelection_model.setImageResource(0);
                                    holder.imageViewOfSelection_model.setTag("0");
                                }
                            } else {
                                holder.imageViewOfSelection_model.setTag("");
                            }
                        } else {
                            //Stop state, no image
                            holder.imageViewOfSelection_model.setImageResource(0);
                        }
                    }

                    //Recording Animated gif or static image
                    if (_Constants.getRecordingState().equals("rec_recording")) {
                        if (!holder.imageViewOfSelection_model.getTag().equals("gifRec")) {
                            try {
                                _GifAnimationDrawable gifRec = new _GifAnimationDrawable(this.c.getResources().openRawResource(R.raw.recording));
                                gifRec.setOneShot(false);
                                holder.imageViewOfSelection_model.setImageDrawable(gifRec);
                                holder.imageViewOfSelection_model.setTag("gifRec");
                                gifRec.setVisible(true, true);
                            } catch (IOException e) {
                                holder.imageViewOfSelection_model.setImageResource(R.drawable.rec);
                                holder.imageViewOfSelection_model.setTag("rec");
                            }
                        }
                    } else {
                        holder.imageViewOfSelection_model.setTag("");
                    }

                }
            } else {
                //Regular item
                holder.imageViewOfSelection_model.setImageResource(0);
                holder.textViewText.setTextColor(ContextCompat.getColor(c,R.color.colorPrimaryDarky));
                holder.textViewText.setTypeface(Typeface.DEFAULT);
                holder.relativeLayout.setBackgroundResource(R.color.colorPrimaryShady);
                // Type 1 leaves the background selection untouched on regular rows.
                if (this.type != 1){
                    holder.imageViewOfSelection_model.setImageResource(0);
                    holder.relativeLayoutOfBackground.setSelected(false);
                }
            }
        } else {
            //Highlighted station
            if (this.highlighted_strings.contains(this.strings.get(position))) {
                holder.relativeLayoutOfBackground.setSelected(true);
            } else {
                holder.relativeLayoutOfBackground.setSelected(false);
            }
            holder.relativeLayout.setBackgroundResource(R.color.colorPrimaryShady2);

        }

        //Favorite stations
        if (!this.mapFavourites.isEmpty()) {
            if (this.type == 1) {
                if (this.mapFavourites.get(this.strings.get(position))) {
                    holder.imageViewOfLike_model.setImageResource(R.drawable.like_filled);
                } else {
                    holder.imageViewOfLike_model.setImageResource(0);
                }
            } else {
                holder.imageViewOfLike_model.setImageResource(0);
            }
        }

        //Additional text for type 2 items
        if (!this.mapAdditions.isEmpty()) {
            if (this.type == 2) {
                if (this.mapAdditions.containsKey(this.strings.get(position))) {
                    holder.textViewAdditionalText.setText(this.mapAdditions.get(this.strings.get(position)));
                    holder.textViewAdditionalText.setVisibility(View.VISIBLE);
                } else {
                    // INVISIBLE keeps the text's space on type 2 rows; other types use GONE, which
                    // takes no space.
                    holder.textViewAdditionalText.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.textViewAdditionalText.setVisibility(View.GONE);
            }
        }

        //Track important variables changes in Recycler View
        holder.drawable = this.drawable;
        holder.background = this.background;

    }

    @Override
    public int getItemCount() {
        return strings.size();
    }

    public void setOnItemClickListener(ClickListener clickListener) {
        _MyAdapter.clickListener = clickListener;
    }

    public interface ClickListener {
        void onItemClick(int position, View relativeLayout, TextView textViewText, List<TextView> textViews, RelativeLayout relativeLayoutOfBackground, List<RelativeLayout> otherRelativeLayoutOfBackgrounds);
        void onItemLongClick(int position, View relativeLayout, TextView textViewText);
    }

    /**
     * Both the whole row and its inner background layout get this holder as click and long-click
     * listener, so the View passed on is whichever of the two was tapped.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener{

        View relativeLayout;
        RelativeLayout relativeLayoutOfBackground;
        TextView textViewText;
        TextView textViewAdditionalText;
        ImageView imageViewOfSelection_model;
        ImageView imageViewOfLike_model;

        List<ImageView> imageViews;
        List<RelativeLayout> otherRelativeLayoutOfBackgrounds = new ArrayList<>();
        List<TextView> textViews;

        int drawable = 0;
        int background = 0;

        public ViewHolder(View itemView,List<TextView> textViews, List<ImageView> imageViews, List<RelativeLayout> otherRelativeLayoutOfBackgrounds, String selected) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            this.relativeLayout = itemView;
            this.relativeLayoutOfBackground = itemView.findViewById(R.id.relativeLayoutOfBackground);
            this.textViewText = itemView.findViewById(R.id.textViewText);
            this.textViewAdditionalText = itemView.findViewById(R.id.textViewAdditionalText);
            this.imageViewOfSelection_model = itemView.findViewById(R.id.imageViewOfSelection_model);
            this.imageViewOfLike_model = itemView.findViewById(R.id.imageViewOfLike_model);

            this.relativeLayoutOfBackground.setOnClickListener(this);
            this.relativeLayoutOfBackground.setOnLongClickListener(this);

            this.imageViews = imageViews;

            this.otherRelativeLayoutOfBackgrounds = otherRelativeLayoutOfBackgrounds;
            this.textViews = textViews;
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) if the item was removed or
            // a data change is not yet laid out, so the listener must handle -1.
            clickListener.onItemClick(getAdapterPosition(), v, this.textViewText,this.textViews,this.relativeLayoutOfBackground,this.otherRelativeLayoutOfBackgrounds);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onItemLongClick(getAdapterPosition(), v, this.textViewText);
            // Returning false leaves the long press unconsumed, so Android also delivers onClick
            // when the finger lifts.
            return false;
        }
    }

    /**
     * Keeps the given list by reference and redraws. Highlights and the selection stay as they are
     * and are matched by value.
     */
    public void updateList(List<String> searchStrings){
        this.strings = searchStrings;
        notifyDataSetChanged();
    }

}
