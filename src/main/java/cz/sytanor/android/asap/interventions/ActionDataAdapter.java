/*
 * RecyclerView adapter that shows ActionData records, one row each, over the list given to its
 * constructor, which it uses directly. Each row shows a car label, the creation time and the
 * target address, a stop or play icon chosen by car state, and a VIP marker. A row click stores
 * selectedPosition and forwards the record to itemClickListener. setState later toggles the active
 * or paused state of that same remembered row.
 */
package cz.sytanor.android.asap.interventions;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cz.sytanor.android.asap.R;
import cz.sytanor.android.asap.db.ActionData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;

public class ActionDataAdapter extends RecyclerView.Adapter<ActionDataAdapter.ViewHolder> {
    private static final String TAG = "ActionDataAdapter";
    private ArrayList<ActionData> interventionArrayList;
    private Context context;
    /**
     * Must be set before any row is clicked, because the holder calls it without a null check.
     */
    public OnItemClickListener itemClickListener;
    /**
     * Index of the last clicked row; 0 until the first click.
     */
    private int selectedPosition;

    /**
     * The passed record's state picks the new state, but the change is made to the row at
     * selectedPosition: paused becomes active, and anything else becomes paused. No notify call is
     * made here.
     */
    public void setState(ActionData actionData){
        if(actionData.getActionState() == ActionData.ACTION_STATE_PAUSED){
            interventionArrayList.get(selectedPosition).setActionState(ActionData.ACTION_STATE_ACTIVE);
        }else{
            interventionArrayList.get(selectedPosition).setActionState(ActionData.ACTION_STATE_PAUSED);
        }
    }

    interface OnItemClickListener {
        void onItemClick(View view, int position,ActionData actionData);
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.itemClickListener = onItemClickListener;
    }

    public ActionDataAdapter(Context context, ArrayList<ActionData> interventionData) {
        this.context = context;
        this.interventionArrayList = interventionData;
    }

    public void remove(int position){
        interventionArrayList.remove(position);
        notifyItemRemoved(position);
        // Rows after the removed one get new positions. Removing row 1 of 4 leaves 3 rows and
        // refreshes 2 rows starting at position 1.
        notifyItemRangeChanged(position,interventionArrayList.size()-position);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.action_data_row_item, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        String[] desc = Arrays.copyOf(interventionArrayList.get(position).getCarDesc().split(";"), 8); // fields may be missing

        // Spaces and hyphens are stripped from field 0, so "AB-12" becomes "AB12"; missing fields
        // print as "null".
        viewHolder.text1.setText(desc[0].replace("-","").replace(" ", "") + " " + desc[1] + " - " + desc[3]);
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(interventionArrayList.get(position).getCreated());
        // Local hour and minute of the creation millis, e.g. "14:05".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
        String timeString = sdf.format(cal.getTime());
        viewHolder.text2.setText(timeString + " - " + interventionArrayList.get(position).getTargetAddress().replace(";", ""));
        // Up to 3 shows the stop icon and above 3 the play icon; the two branches cover every int.
        if(interventionArrayList.get(position).getCarState() <= 3){
            viewHolder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_stop_orange_24dp));
        }else if(interventionArrayList.get(position).getCarState() > 3){
            viewHolder.icon.setImageDrawable(context.getDrawable(R.drawable.ic_play_arrow_orange_24dp));
        }
        // Visibility is set both ways because a recycled holder keeps the state of its previous
        // row.
        if(interventionArrayList.get(position).isVipClient()){
            viewHolder.vip.setVisibility(View.VISIBLE);
        }else{
            viewHolder.vip.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return interventionArrayList.size();
    }

    /**
     * An inner class, so its click listener can reach selectedPosition, the listener and the list.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView text1;
        private final TextView text2;
        private final ImageView icon;
        private final TextView vip;

        public ViewHolder(View v) {
            super(v);
            text1 = (TextView) v.findViewById(R.id.nameTv);
            text2 = (TextView) v.findViewById(R.id.addressTv);
            icon = (ImageView) v.findViewById(R.id.playIcon);
            vip = (TextView) v.findViewById(R.id.vipTv);
            // Define click listener for the ViewHolder's View.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) { // being removed or rebound
                        return;
                    }
                    // Stored before the callback so a later setState call acts on the clicked row.
                    selectedPosition = getAdapterPosition();
                    itemClickListener.onItemClick(v, getAdapterPosition(), interventionArrayList.get(getAdapterPosition()));
                }
            });

        }
    }
}
