/*
 * Binds a list of LastNightWinnersModel rows into a RecyclerView. onCreateViewHolder inflates
 * item_last_night_winner and sets the app font once for each created row. The ViewHolder caches
 * the row's four TextViews, and onBindViewHolder fills them from the model at each position. The
 * list is kept as given, not copied, and getItemCount reads its size on every call.
 */
package marathon.marathon.Adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import marathon.marathon.FontChangeCrawler;
import marathon.marathon.Models.LastNightWinnersModel;
import marathon.marathon.R;

/**
 * Last night's winners, one row each: rank, name, award and remaining diamonds.
 */
public class LastNightWinnersAdapter extends RecyclerView.Adapter<LastNightWinnersAdapter.ViewHolder> {

    Context context;
    List<LastNightWinnersModel> list;

    public LastNightWinnersAdapter(Context context, List<LastNightWinnersModel> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed only so
        // the layout params of item_last_night_winner are applied.
        View view = LayoutInflater.from(context).inflate(R.layout.item_last_night_winner, parent, false);
        // Fonts are set at creation, not at bind, so a recycled row keeps its font and the crawl
        // runs once per row view. The cast needs the item layout's root to be a ViewGroup.
        new FontChangeCrawler(context.getAssets()).replaceFonts((ViewGroup) view);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        LastNightWinnersModel model = list.get(position);
        // The rank prefix is followed by getNumOfRow as is, so a row number of 3 shows the prefix
        // and 3.
        holder.txtRank.setText("رتبه " + model.getNumOfRow());
        // First and last name are joined by one space; string concatenation prints a null part as
        // "null".
        holder.txtName.setText(model.getName() + " " + model.getLastName());
        holder.txtAward.setText("جایزه: " + model.getAward() + " تومان");
        holder.txtRemainDiamonds.setText("الماس باقی مانده: " + model.getRemainDiamonds());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtRank, txtName, txtAward, txtRemainDiamonds;

        ViewHolder(View itemView) {
            super(itemView);
            txtRank = itemView.findViewById(R.id.txtRank);
            txtName = itemView.findViewById(R.id.txtName);
            txtAward = itemView.findViewById(R.id.txtAward);
            txtRemainDiamonds = itemView.findViewById(R.id.txtRemainDiamonds);
        }
    }
}
