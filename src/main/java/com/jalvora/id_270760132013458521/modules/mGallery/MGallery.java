/*
 * Builds, on the first view creation only, a frame holding a three-column grid of thumbnails and a
 * hidden full-size overlay above it. Both redraw paths, from module JSON "image" entries or from
 * Parse rows, collect URL strings and pass them to setImages, which installs a fresh
 * ThumbnailAdapter and marks the screen ready for a screenshot. Tapping a cell reads its URL back
 * from the adapter and shows the overlay while ASBmpHandler loads the image; back hides the
 * overlay before deferring to MainFragment. onCreateView must run before any redraw, since
 * setImages uses gridView.
 */
package com.jalvora.id_270760132013458521.modules.mGallery;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.jalvora.id_270760132013458521.application.util.APSImageView;
import com.jalvora.id_270760132013458521.application.util.APSModuleClasses;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.application.util.Units;
import com.jalvora.id_270760132013458521.application.util.asBmpHandler.ASBMP;
import com.jalvora.id_270760132013458521.application.util.asBmpHandler.ASBmpHandler;
import com.jalvora.id_270760132013458521.modules.MainFragment;
import com.parse.ParseObject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Fragment of the gallery module: the module's images as a grid of thumbnails. A tap shows that
 * image whole over the grid; back returns to the grid.
 */
public class MGallery extends MainFragment {

    /**
     * Sets both the grid's column count and the thumbnail side; on a screen 1080 px wide, each
     * thumbnail is 1080 / 3 = 360 px square.
     */
    private static final int COLUMNS = 3;

    private JsonHelper.DesignHelper designHelper;
    private FrameLayout flContainer;
    private GridView gridView;
    /**
     * The whole image sits in its own container, because ASBmpHandler makes the image view itself
     * visible when its bitmap arrives.
     */
    private FrameLayout flWholeImage;
    private APSImageView imageViewWhole;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        designHelper = getLayoutHelper();
        // flContainer is null only on the first call, and the views built here are kept across
        // later calls; the else branch detaches the kept frame, because a view with a parent
        // cannot be added to a new container (Android throws IllegalStateException).
        if (flContainer == null) {
            if (!isSwipeTabs()) {
                setRetainInstance(true);
            }
            // The overlay uses the same foreground colour as the frame, so while it is shown it
            // hides the grid completely; parseColor throws if the setting is not a valid colour
            // string.
            int background = Color.parseColor(designHelper.getContent().getColors().getForeground());
            flContainer = new FrameLayout(getActivity());
            flContainer.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            flContainer.setBackgroundColor(background);

            gridView = new GridView(getActivity());
            gridView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            gridView.setNumColumns(COLUMNS);
            // Stretching spreads any width left over after the three fixed-size thumbnails across
            // the columns.
            gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
            gridView.setOnItemClickListener(onThumbnailClick);
            flContainer.addView(gridView);

            flWholeImage = new FrameLayout(getActivity());
            flWholeImage.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            flWholeImage.setBackgroundColor(background);
            // Taps on the whole image must not reach the grid below.
            flWholeImage.setClickable(true);
            flWholeImage.setVisibility(View.GONE);
            imageViewWhole = new APSImageView(getActivity());
            imageViewWhole.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            imageViewWhole.setScaleType(ImageView.ScaleType.FIT_CENTER);
            flWholeImage.addView(imageViewWhole);
            // Added after the grid, so FrameLayout draws the overlay on top of it.
            flContainer.addView(flWholeImage);
        } else {
            ViewGroup parent = (ViewGroup) flContainer.getParent();
            if (parent != null) {
                parent.removeView(flContainer);
            }
        }
        super.onCreateView(inflater, container, savedInstanceState);
        return flContainer;
    }

    /**
     * Shows the "url" of every entry of "image".
     */
    @Override
    public void onRedrawView(APSModuleClasses moduleClasses) {
        if (moduleClasses == null) {
            return;
        }
        ArrayList<String> imageUrls = new ArrayList<>();
        try {
            // Any missing "image" array, or one entry without "url", throws JSONException; the
            // whole list is then dropped and the grid keeps its previous adapter.
            JSONArray images = moduleClasses.getModuleClasses().getJSONArray("image");
            for (int i = 0; i < images.length(); i++) {
                imageUrls.add(images.getJSONObject(i).getString("url"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        setImages(imageUrls);
    }

    /**
     * Shows the "url" of every row.
     */
    @Override
    public void onRedrawView(String moduleDataJson, List<ParseObject> parseObjects) {
        // An empty row list still reaches setImages, leaving the grid with no cells.
        if (moduleDataJson == null || parseObjects == null) {
            return;
        }
        ArrayList<String> imageUrls = new ArrayList<>();
        for (ParseObject parseObject : parseObjects) {
            imageUrls.add(parseObject.getString("url"));
        }
        setImages(imageUrls);
    }

    private void setImages(ArrayList<String> imageUrls) {
        // Each redraw replaces the adapter, and with it the whole list, rather than adding to it.
        gridView.setAdapter(new ThumbnailAdapter(getActivity(), imageUrls));
        setScreenShotReady();
    }

    AdapterView.OnItemClickListener onThumbnailClick = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The item is the URL string itself, because the adapter holds the list of URLs.
            showWholeImage((String) parent.getAdapter().getItem(position));
        }
    };

    /**
     * Loads the image unscaled; the view fits it in whole.
     */
    private void showWholeImage(String url) {
        // Clears the last whole image, so the overlay is blank until the new bitmap arrives
        // instead of showing the previous picture.
        imageViewWhole.setImageDrawable(null);
        flWholeImage.setVisibility(View.VISIBLE);
        new ASBmpHandler.Builder(getActivity(), getAppId())
                .withUrl(url)
                .intoImageView(imageViewWhole)
                .build();
    }

    /**
     * Back first closes the whole image.
     */
    @Override
    public boolean onBackPressed() {
        // The null check covers a back press that comes before onCreateView has built the overlay.
        if (flWholeImage != null && flWholeImage.getVisibility() == View.VISIBLE) {
            flWholeImage.setVisibility(View.GONE);
            return true;
        }
        return super.onBackPressed();
    }

    /**
     * Square thumbnails, a third of the screen wide, cropped to fill.
     */
    private class ThumbnailAdapter extends ArrayAdapter<String> {
        private final int sizePx;

        private ThumbnailAdapter(Context context, ArrayList<String> imageUrls) {
            // Thumbnails are built in getView, so no layout resource is given.
            super(context, -1, -1, imageUrls);
            // Computed once per adapter with integer division, so any remainder pixels are left
            // for the stretch mode to fill.
            sizePx = Units.getScreenSize(context).getX() / COLUMNS;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The cast holds because getView only ever returns APSImageView instances for the grid
            // to recycle.
            APSImageView imageView = (APSImageView) convertView;
            if (imageView == null) {
                imageView = new APSImageView(getContext());
                imageView.setLayoutParams(new AbsListView.LayoutParams(sizePx, sizePx));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            }
            // A recycled view still shows the previous image until the new one arrives.
            imageView.setImageDrawable(null);
            // The requested size is the thumbnail width in dp, rather than the image's full size,
            // and the handler puts the bitmap into this same view, which may be recycled for
            // another position.
            new ASBmpHandler.Builder(getContext(), getAppId())
                    .withUrl(getItem(position))
                    .withDimensions(Units.actualWidthToDP(getContext(), sizePx))
                    .setImageScaling(ASBMP.FILL_WIDTH_HEIGHT)
                    .intoImageView(imageView)
                    .build();
            return imageView;
        }
    }
}
