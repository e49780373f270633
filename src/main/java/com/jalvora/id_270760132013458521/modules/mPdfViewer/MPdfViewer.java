package com.jalvora.id_270760132013458521.modules.mPdfViewer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.util.asBmpHandler.ASBmpHandler;
import com.jalvora.id_270760132013458521.application.util.APSModuleClasses;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.application.util.Units;
import com.jalvora.id_270760132013458521.application.util.ViewId;
import com.jalvora.id_270760132013458521.graphics.LoadingView;
import com.jalvora.id_270760132013458521.modules.MainFragment;
import com.parse.ParseObject;
import com.pnikosis.materialishprogress.ProgressWheel;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Fragment that downloads the module's PDF ("content"[0].url in the module JSON, "url" in the
 * Parse row) to files/pdf/&lt;module id&gt;.pdf and shows its pages one below the other. Where the
 * host cannot render PDFs the file is handed to a PDF viewer app instead.
 */
public class MPdfViewer extends MainFragment {

    /**
     * The FileProvider's authority is the package name plus this suffix. The manifest declares it
     * with res/xml/mpdfviewer_paths.xml, which shares files/pdf.
     */
    private static final String FILE_PROVIDER_SUFFIX = ".fileprovider";

    JsonHelper.DesignHelper designHelper;
    FrameLayout flContainer;
    ListView mListView;
    ProgressWheel progressBarLoading;
    PdfRenderer pdfRenderer;
    ParcelFileDescriptor fileDescriptor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        designHelper = super.getLayoutHelper();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The views are built once; a later call detaches the kept container from its old parent.
        if (flContainer == null) {
            if (!isSwipeTabs()) {
                setRetainInstance(true);
            }
            flContainer = new FrameLayout(getActivity());
            flContainer.setId(ViewId.generateViewId());
            flContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            flContainer.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getBackground()));

            mListView = new ListView(getActivity());
            mListView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mListView.setDivider(null);
            flContainer.addView(mListView);

            progressBarLoading = LoadingView.getLoadingView(getActivity(), Color.parseColor(designHelper.getContent().getColors().getTopbar_background()));
            progressBarLoading.setVisibility(View.GONE);
            flContainer.addView(progressBarLoading);
        } else {
            ViewGroup parent = (ViewGroup) flContainer.getParent();
            if (parent != null) {
                parent.removeView(flContainer);
            }
        }
        super.onCreateView(inflater, container, savedInstanceState);
        return flContainer;
    }

    @Override
    public void onRedrawView(APSModuleClasses moduleData) {
        try {
            loadPdf(moduleData.getModuleID(), moduleData.getModuleClasses().getJSONArray("content").getJSONObject(0).getString("url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the PDF URL from the first row. Nothing happens without rows.
     */
    @Override
    public void onRedrawView(String moduleDataJson, List<ParseObject> parseObjects) {
        if (moduleDataJson == null || parseObjects == null || parseObjects.isEmpty()) {
            return;
        }
        try {
            loadPdf(new JSONObject(moduleDataJson).getString("id"), parseObjects.get(0).getString("url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the PDF into the app's files, replacing an earlier copy, then shows it.
     */
    private void loadPdf(String modID, String url) {
        if (url == null || url.isEmpty()) {
            return;
        }
        File directory = new File(getActivity().getFilesDir(), "pdf");
        directory.mkdirs();
        progressBarLoading.setVisibility(View.VISIBLE);
        new PdfDownloadTask(new File(directory, modID + ".pdf")).execute(url);
    }

    /**
     * Writes the answer of a GET request to the file; the result is false when it fails.
     */
    private class PdfDownloadTask extends AsyncTask<String, Void, Boolean> {
        private final File file;

        PdfDownloadTask(File file) {
            this.file = file;
        }

        @Override
        protected Boolean doInBackground(String... urls) {
            return ASBmpHandler.download(urls[0], file);
        }

        @Override
        protected void onPostExecute(Boolean success) {
            // The fragment may have left its activity meanwhile.
            if (getActivity() == null) {
                return;
            }
            progressBarLoading.setVisibility(View.GONE);
            if (success) {
                showPdf(file);
            } else {
                Toast.makeText(getActivity(), getString(R.string.mpdfviewer_load_failed), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shows the pages with PdfRenderer (API 21 and up). When the renderer cannot open the file or
     * finds no page, the file goes to a PDF viewer app.
     */
    private void showPdf(File file) {
        closeRenderer();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            try {
                fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                pdfRenderer = new PdfRenderer(fileDescriptor);
                if (pdfRenderer.getPageCount() > 0) {
                    mListView.setAdapter(new PdfPageAdapter());
                    setScreenShotReady();
                    return;
                }
            } catch (IOException | RuntimeException | LinkageError e) {
                // A host without the native PDF library fails here.
                e.printStackTrace();
            }
            closeRenderer();
        }
        openInViewer(file);
    }

    /**
     * Hands the file to an app that views PDFs, through the FileProvider.
     */
    private void openInViewer(File file) {
        Uri uri = FileProvider.getUriForFile(getActivity(), getActivity().getPackageName() + FILE_PROVIDER_SUFFIX, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/pdf");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), String.format(getString(R.string.intent_fail), file.getName()), Toast.LENGTH_LONG).show();
        }
        setScreenShotReady();
    }

    private void closeRenderer() {
        if (pdfRenderer != null) {
            pdfRenderer.close();
            pdfRenderer = null;
        }
        if (fileDescriptor != null) {
            try {
                fileDescriptor.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            fileDescriptor = null;
        }
    }

    @Override
    public void onDestroy() {
        closeRenderer();
        super.onDestroy();
    }

    /**
     * One row per page. A page is rendered when its row is shown, as wide as the screen and as
     * high as its aspect ratio asks.
     */
    private class PdfPageAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return pdfRenderer == null ? 0 : pdfRenderer.getPageCount();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(getActivity());
                imageView.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
                imageView.setAdjustViewBounds(true);
                int padding = Units.dpToPx(getActivity(), 5);
                imageView.setPadding(0, padding, 0, padding);
            }
            // PdfRenderer keeps one page open at a time, so each page is closed after rendering.
            PdfRenderer.Page page = pdfRenderer.openPage(position);
            int width = Units.getScreenSize(getActivity()).getX();
            int height = Math.max(1, width * page.getHeight() / Math.max(1, page.getWidth()));
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(Color.WHITE);
            page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
            page.close();
            imageView.setImageBitmap(bitmap);
            return imageView;
        }
    }
}
