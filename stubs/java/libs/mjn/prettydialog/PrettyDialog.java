// Stand-in for the pretty-dialog library: a code-built Dialog with an icon, title, message
// and buttons; written from the app's calls only. Colours are colour resource ids.
package libs.mjn.prettydialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PrettyDialog extends Dialog {
    private final ImageView icon;
    private final TextView title, message;
    private final LinearLayout buttons;
    private final int pad;

    public PrettyDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(0xFFFFFFFF);
        icon = new ImageView(context);
        icon.setVisibility(View.GONE);
        title = text(context, 20);
        message = text(context, 16);
        buttons = new LinearLayout(context);
        buttons.setOrientation(LinearLayout.VERTICAL);
        root.addView(icon, new LinearLayout.LayoutParams(pad * 6, pad * 6));
        root.addView(title);
        root.addView(message);
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        setContentView(root);
        getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    private TextView text(Context context, int sp) {
        TextView t = new TextView(context);
        t.setTextSize(sp);
        t.setTextColor(0xFF000000);
        t.setGravity(Gravity.CENTER);
        t.setPadding(0, pad / 2, 0, pad / 2);
        t.setVisibility(View.GONE);
        return t;
    }

    @SuppressWarnings("deprecation")
    private int color(int id) {
        return getContext().getResources().getColor(id);
    }

    public PrettyDialog setTitle(String text) {
        title.setText(text);
        title.setVisibility(View.VISIBLE);
        return this;
    }

    public PrettyDialog setMessage(String text) {
        message.setText(text);
        message.setVisibility(View.VISIBLE);
        return this;
    }

    public PrettyDialog setIcon(int drawableId) {
        icon.setImageResource(drawableId);
        icon.setVisibility(View.VISIBLE);
        return this;
    }

    public PrettyDialog setIconTint(Integer colorId) {
        if (colorId == null) icon.clearColorFilter();
        else icon.setColorFilter(color(colorId), PorterDuff.Mode.SRC_IN);
        return this;
    }

    public PrettyDialog addButton(String text, Integer textColorId, Integer bgColorId,
            final PrettyDialogCallback callback) {
        Button b = new Button(getContext());
        b.setText(text);
        if (textColorId != null) b.setTextColor(color(textColorId));
        if (bgColorId != null) b.setBackgroundColor(color(bgColorId));
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) callback.onClick();
            }
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = pad / 2;
        buttons.addView(b, lp);
        return this;
    }
}
