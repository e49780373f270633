/*
 * Builds the menu pane from the ApplicationSpottr data in onCreateView and keeps track of the
 * selected module id. The id comes back in onCreate after recreation and is saved in
 * onSaveInstanceState. MainViewAppSlidingMenu calls setSelectedModule when it opens its first
 * module and after back stack changes. A tap in the list marks the module and then asks the
 * activity to show it. The adapter reads modules, menuColors, appId and selectedModId from the
 * fragment, so rows always reflect the latest selection once notifyDataSetChanged runs.
 */
package com.jalvora.id_270760132013458521.application.navigationmodes.supporting;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.jalvora.id_270760132013458521.ApplicationSpottr;
import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.navigationmodes.MainViewAppSlidingMenu;
import com.jalvora.id_270760132013458521.application.util.APSImageView;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.application.util.ModuleHelper;
import com.jalvora.id_270760132013458521.application.util.Units;
import com.jalvora.id_270760132013458521.application.util.asBmpHandler.ASBMP;
import com.jalvora.id_270760132013458521.application.util.asBmpHandler.ASBmpHandler;
import com.jalvora.id_270760132013458521.font.CustomTextView;

import java.util.List;

/**
 * The sliding menu: the app's logo and its modules (icon and name) in the menu colours over the
 * menu's background image. A tap opens the module through MainViewAppSlidingMenu.
 */
public class SlidingPaneFragment extends Fragment {

    /**
     * Size of a module icon in dp.
     */
    private static final int ICON_SIZE_DP = 32;

    /**
     * These four are set only in onCreateView, so the adapter and the click handler work only once
     * the view exists.
     */
    private List<ModuleHelper.Modules> modules;
    private JsonHelper.Colors menuColors;
    private String appId;
    private ModulesAdapter adapter;
    /**
     * The module shown in the content, drawn in the text_selected colour.
     */
    private String selectedModId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a recreated fragment has a saved id; a new one starts with none, so no row is
        // highlighted.
        if (savedInstanceState != null) {
            selectedModId = savedInstanceState.getString("selected_module");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ApplicationSpottr applicationContext = (ApplicationSpottr) getActivity().getApplication();
        JsonHelper.Menu menu = applicationContext.getDesignHelper().getMenu();
        modules = applicationContext.getModuleHelper();
        menuColors = menu.getColors();
        // The app id goes to every ASBmpHandler.Builder below, along with the image URL.
        appId = applicationContext.getHelper().getId();

        View view = inflater.inflate(R.layout.navigation_sliding_pane, container, false);
        view.setBackgroundColor(Color.parseColor(menuColors.getBackground()));

        // The pane's size in dp is the sidebar width and the screen's Y size, both converted with
        // actualWidthToDP, and it is used as the background's target dimensions.
        int paneWidthDp = Units.actualWidthToDP(getActivity(), Units.getSideBarWidth(getActivity()));
        int paneHeightDp = Units.actualWidthToDP(getActivity(), Units.getScreenSize(getActivity()).getY());
        String backgroundUrl = menu.getBackground_image().getPortrait().getUrl();
        // With no background URL, no load starts and the pane shows only the background colour set
        // above.
        if (!TextUtils.isEmpty(backgroundUrl)) {
            new ASBmpHandler.Builder(getActivity(), appId)
                    .withUrl(backgroundUrl)
                    .withDimensions(paneWidthDp, paneHeightDp)
                    .setImageScaling(ASBMP.FILL_WIDTH_HEIGHT)
                    .intoImageView((APSImageView) view.findViewById(R.id.navigation_pane_background))
                    .build();
        }
        String logoUrl = menu.getLogo().getUrl();
        if (!TextUtils.isEmpty(logoUrl)) {
            // The logo is decoded unscaled; the view fits it into its height.
            new ASBmpHandler.Builder(getActivity(), appId)
                    .withUrl(logoUrl)
                    .intoImageView((APSImageView) view.findViewById(R.id.navigation_pane_logo))
                    .build();
        }

        ListView listView = (ListView) view.findViewById(R.id.navigation_pane_list);
        // Created after modules and menuColors are set, because getCount and getView read them.
        adapter = new ModulesAdapter(getActivity());
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The position indexes modules directly because the adapter shows that list in
                // order.
                ModuleHelper.Modules module = modules.get(position);
                // Marked here before the activity is told, so the tapped row turns text_selected
                // even when the pane closes right away.
                setSelectedModule(module.getId());
                ((MainViewAppSlidingMenu) getActivity()).onModuleSelected(module.getId(), module.getMod_type());
            }
        });
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The id may be null, and then it comes back as null after recreation.
        outState.putString("selected_module", selectedModId);
    }

    /**
     * Marks the module shown in the content.
     */
    public void setSelectedModule(String modId) {
        selectedModId = modId;
        // The adapter is null before onCreateView. A call made before then only stores the id, and
        // the first getView applies it. This happens when the activity selects its first module
        // right after committing this fragment, since commit runs later.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private class ModulesAdapter extends BaseAdapter {

        private final Context context;

        ModulesAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return modules.size();
        }

        @Override
        public Object getItem(int position) {
            return modules.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused, so each field below must be set again for the new
            // position.
            View row = convertView;
            if (row == null) {
                row = LayoutInflater.from(context).inflate(R.layout.navigation_sliding_pane_item, parent, false);
            }
            ModuleHelper.Modules module = modules.get(position);
            CustomTextView name = (CustomTextView) row.findViewById(R.id.navigation_item_name);
            APSImageView icon = (APSImageView) row.findViewById(R.id.navigation_item_icon);

            name.setText(module.getName());
            // A null selectedModId never matches, so all rows use the text colour.
            boolean selected = module.getId().equals(selectedModId);
            name.setTextColor(Color.parseColor(selected ? menuColors.getText_selected() : menuColors.getText()));

            // An empty or null icon URL takes the else branch, so no load starts.
            String iconUrl = module.getIcon().getUrl();
            if (!TextUtils.isEmpty(iconUrl)) {
                // Images are kept on disk once loaded, so a recycled row loads from the file.
                new ASBmpHandler.Builder(context, appId)
                        .withUrl(iconUrl)
                        .withDimensions(ICON_SIZE_DP)
                        .setImageScaling(ASBMP.FILL_WIDTH_HEIGHT)
                        .intoImageView(icon)
                        .build();
            } else {
                // A module without icon keeps the icon's space, so the names stay aligned.
                icon.setTag(null);
                // The image is cleared because a recycled row may still hold another module's
                // icon.
                icon.setImageDrawable(null);
                icon.setVisibility(View.INVISIBLE);
            }
            return row;
        }
    }
}
