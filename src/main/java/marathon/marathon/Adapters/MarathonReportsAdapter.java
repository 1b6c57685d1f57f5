/*
 * Binds the user's list of MarathonReportsModel rows into a RecyclerView. onCreateViewHolder
 * inflates item_marathon_report and sets the app font once for each created row. onBindViewHolder
 * writes six labelled values from the model at each position into the TextViews that the
 * ViewHolder cached. The list is kept as given, and its size is read again on every getItemCount
 * call.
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
import marathon.marathon.Models.MarathonReportsModel;
import marathon.marathon.R;

/**
 * The user's past marathons, one row each: day, rank, record, award, number of winners and
 * remaining diamonds.
 */
public class MarathonReportsAdapter extends RecyclerView.Adapter<MarathonReportsAdapter.ViewHolder> {

    Context context;
    List<MarathonReportsModel> list;

    public MarathonReportsAdapter(Context context, List<MarathonReportsModel> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row; parent only supplies the
        // layout params.
        View view = LayoutInflater.from(context).inflate(R.layout.item_marathon_report, parent, false);
        // The font is applied once per created row, so recycled rows are not crawled again on
        // bind. The cast needs the layout root to be a ViewGroup.
        new FontChangeCrawler(context.getAssets()).replaceFonts((ViewGroup) view);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each value is concatenated after a fixed label, so it shows exactly as the model returns
        // it, with no number formatting.
        MarathonReportsModel model = list.get(position);
        holder.txtMarathonDay.setText("ماراتن " + model.getMarathonDay());
        holder.txtRank.setText("رتبه: " + model.getRank());
        holder.txtRecord.setText("رکورد: " + model.getRecord());
        // The amount sits between a label and a currency suffix with no thousands grouping, so
        // 50000 shows as 50000.
        holder.txtAward.setText("جایزه: " + model.getAwardAmount() + " تومان");
        holder.txtNumOfWinners.setText("تعداد برندگان: " + model.getNumOfWinners());
        // The remaining-diamond count is appended raw; a value of 0 shows as 0, not as an empty
        // label.
        holder.txtRemainDiamonds.setText("الماس باقی مانده: " + model.getRemainDiamonds());
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtMarathonDay, txtRank, txtRecord, txtAward, txtNumOfWinners, txtRemainDiamonds;

        ViewHolder(View itemView) {
            super(itemView);
            txtMarathonDay = itemView.findViewById(R.id.txtMarathonDay);
            txtRank = itemView.findViewById(R.id.txtRank);
            txtRecord = itemView.findViewById(R.id.txtRecord);
            txtAward = itemView.findViewById(R.id.txtAward);
            txtNumOfWinners = itemView.findViewById(R.id.txtNumOfWinners);
            txtRemainDiamonds = itemView.findViewById(R.id.txtRemainDiamonds);
        }
    }
}
