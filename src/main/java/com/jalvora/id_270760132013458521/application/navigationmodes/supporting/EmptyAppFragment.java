package com.jalvora.id_270760132013458521.application.navigationmodes.supporting;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jalvora.id_270760132013458521.ApplicationSpottr;
import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;

/**
 * Shown in place of the modules when the app has none.
 */
public class EmptyAppFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.navigation_empty_app_fragment, container, false);
        // The message is drawn in the content's text colour over the content background.
        JsonHelper.DesignHelper designHelper = ((ApplicationSpottr) getActivity().getApplication()).getDesignHelper();
        TextView message = (TextView) view.findViewById(R.id.empty_app_fragment_message);
        message.setTextColor(Color.parseColor(designHelper.getContent().getColors().getText()));
        return view;
    }
}
