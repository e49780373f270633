package com.jalvora.id_270760132013458521.modules.mQRScanner;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.util.APSModuleClasses;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.application.util.ModuleHandler;
import com.jalvora.id_270760132013458521.application.util.Util;
import com.jalvora.id_270760132013458521.modules.MainFragment;
import com.jalvora.id_270760132013458521.modules.ModulesList;
import com.parse.ParseObject;

import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment of the QR scanner module. It asks the phone's scanner app for a code and acts on what
 * it read: a module link (sptevent://module.event?id=...) opens that module, a web address opens in
 * the browser, any other text is shown.
 */
public class MQRScanner extends MainFragment {

    /**
     * The intent of the common scanner apps (ZXing's Barcode Scanner and those compatible with it)
     * and the extra their result comes in.
     */
    private static final String SCAN_ACTION = "com.google.zxing.client.android.SCAN";
    private static final String SCAN_RESULT = "SCAN_RESULT";
    /**
     * The request code ZXing's IntentIntegrator uses.
     */
    private static final int SCAN_REQUEST_CODE = 49374;

    private static final ModulesList modulesList = new ModulesList();

    private JsonHelper.DesignHelper designHelper;
    private View rootView;
    private TextView textViewResult;
    /**
     * Maps the module ids of the module's targets to their mod_type, to open a scanned module link.
     */
    private HashMap<String, String> idContentHM = new HashMap<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        designHelper = getLayoutHelper();
        if (rootView == null) {
            if (!isSwipeTabs()) {
                setRetainInstance(true);
            }
            rootView = inflater.inflate(R.layout.mqrscanner, container, false);
            rootView.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getForeground()));
            textViewResult = (TextView) rootView.findViewById(R.id.mqrscanner_result);
            textViewResult.setTextColor(Color.parseColor(designHelper.getContent().getColors().getText()));
            Button buttonScan = (Button) rootView.findViewById(R.id.mqrscanner_scan);
            buttonScan.setTextColor(Color.parseColor(designHelper.getContent().getColors().getButton_text()));
            buttonScan.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getButton_background()));
            buttonScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    scan();
                }
            });
        } else {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
        }
        super.onCreateView(inflater, container, savedInstanceState);
        return rootView;
    }

    /**
     * Records the module targets of the entries of "qr".
     */
    @Override
    public void onRedrawView(APSModuleClasses moduleClasses) {
        if (moduleClasses == null) {
            return;
        }
        try {
            JSONArray entries = moduleClasses.getModuleClasses().getJSONArray("qr");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject target = entries.getJSONObject(i).optJSONObject("target");
                if (target != null && "module".equalsIgnoreCase(target.optString("type"))) {
                    JSONObject targetValue = target.getJSONObject("value");
                    idContentHM.put(targetValue.getString("id"), targetValue.getString("mod_type"));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        setScreenShotReady();
    }

    /**
     * Records the module targets of the rows.
     */
    @SuppressWarnings("unchecked")
    @Override
    public void onRedrawView(String moduleDataJson, List<ParseObject> parseObjects) {
        if (moduleDataJson == null || parseObjects == null) {
            return;
        }
        for (ParseObject parseObject : parseObjects) {
            HashMap<String, ?> target = (HashMap<String, ?>) parseObject.getMap("target");
            if (target != null && "module".equalsIgnoreCase((String) target.get("type"))
                    && target.get("value") instanceof HashMap) {
                HashMap<String, ?> targetValue = (HashMap<String, ?>) target.get("value");
                idContentHM.put((String) targetValue.get("id"), (String) targetValue.get("mod_type"));
            }
        }
        setScreenShotReady();
    }

    private void scan() {
        try {
            startActivityForResult(new Intent(SCAN_ACTION), SCAN_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), R.string.mqrscanner_no_scanner, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SCAN_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            onCodeRead(data.getStringExtra(SCAN_RESULT));
        }
    }

    private void onCodeRead(String code) {
        if (code == null) {
            return;
        }
        if (code.startsWith("sptevent://")) {
            String modId = code.substring(code.lastIndexOf("=") + 1);
            String modType = getModuleType(modId);
            if (modType != null && modulesList.getModuleForKey(modType) != null) {
                openModule(modId, modType);
                return;
            }
        } else if (code.startsWith("http://") || code.startsWith("https://")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(code)));
            return;
        }
        // Other text, and a link to a module that is not known, is shown as read.
        textViewResult.setText(code);
    }

    /**
     * The mod_type of a module: from the module's targets, else from the stored module.
     */
    private String getModuleType(String modId) {
        if (idContentHM.containsKey(modId)) {
            return idContentHM.get(modId);
        }
        APSModuleClasses module = ModuleHandler.getModule(getActivity(), modId, getAppId());
        return module != null ? module.getModuleTypeID() : null;
    }

    /**
     * Opens the module as MLocations opens a marker's target: a module not stored yet is
     * downloaded, and the switch follows straight away.
     */
    private void openModule(String modId, String modType) {
        if (!Util.getFile(getActivity(), getAppId(), modId).exists()) {
            startModuleDownload(new String[]{modId}, new String[]{modulesList.getModuleForKey(modType).getClassName()});
        }
        switchFragmentInContainer(modId, modType);
    }
}
