/*
 * Shows a single message, passed in the fragment's arguments under the "message" key, in a text
 * view set to the bundled vazir font before the whole view's fonts are replaced.
 */
package marathon.marathon;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class FiveMessageFragment extends Fragment {

    TextView txtMessage;

    public FiveMessageFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view=inflater.inflate(R.layout.fragment_five_message, container, false);

        txtMessage=view.findViewById(R.id.txtMessage);

        // Requires arguments to have been set before the fragment is shown. With none,
        // getArguments returns null and the next line throws.
        Bundle bundle=getArguments();
        String message=bundle.getString("message");

        txtMessage.setText(message);
        Typeface typeface=Typeface.createFromAsset(getActivity().getAssets(),"font/vazir.ttf");
        txtMessage.setTypeface(typeface);


        FontChangeCrawler fontChanger=new FontChangeCrawler(getActivity().getAssets());
        fontChanger.replaceFonts((ViewGroup)view);

        return view;
    }
}
