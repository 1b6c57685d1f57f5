/*
 * Shows a grid of specialities, each with a title and an image, and starts
 * QuestionMakerInfoActivity when a cell is tapped. onBindViewHolder builds the image path from the
 * model's image name, loads the URL that Server returns through Picasso, and installs a click
 * listener. The listener copies the row's id, title, image name and mode into the intent. Each
 * created row gets the app font once in onCreateViewHolder.
 */
package marathon.marathon.Adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import marathon.marathon.FontChangeCrawler;
import marathon.marathon.Models.SpecialitiesModel;
import marathon.marathon.QuestionMakerInfoActivity;
import marathon.marathon.R;
import marathon.marathon.Server.Server;

/**
 * Speciality grid cells: title and image. A tap opens QuestionMakerInfoActivity for that group in
 * the item's mode ("Five" or "Marathon", set by the fragment that built the list).
 */
public class SpecialitiesAdapter extends RecyclerView.Adapter<SpecialitiesAdapter.ViewHolder> {

    Context context;
    List<SpecialitiesModel> list;

    public SpecialitiesAdapter(Context context, List<SpecialitiesModel> list) {
        this.context = context;
        this.list = list;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the cell itself.
        View view = LayoutInflater.from(context).inflate(R.layout.item_speciality, parent, false);
        new FontChangeCrawler(context.getAssets()).replaceFonts((ViewGroup) view);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // This is final so the click listener below can capture it. A new listener is set on every
        // bind, so a recycled cell always opens the item it currently shows.
        final SpecialitiesModel model = list.get(position);
        holder.txtTitle.setText(model.getTitle());

        Server server = new Server();
        // Only the relative path images/groups/ plus the model's image name is given; the full
        // address comes from getUrl on the next line.
        server.setUrl("images/groups/" + model.getImage());
        // Picasso loads the image asynchronously into this row's ImageView.
        Picasso.with(context).load(server.getUrl()).into(holder.imgSpeciality);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras come from the model captured at bind time, so the new screen gets
                // this cell's id, title, image name and mode.
                Intent intent = new Intent(context, QuestionMakerInfoActivity.class);
                intent.putExtra("group_id", model.getId());
                intent.putExtra("title", model.getTitle());
                intent.putExtra("image", model.getImage());
                intent.putExtra("mode", model.getMode());
                context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView txtTitle;
        ImageView imgSpeciality;

        ViewHolder(View itemView) {
            super(itemView);
            txtTitle = itemView.findViewById(R.id.txtTitle);
            imgSpeciality = itemView.findViewById(R.id.imgSpeciality);
        }
    }
}
