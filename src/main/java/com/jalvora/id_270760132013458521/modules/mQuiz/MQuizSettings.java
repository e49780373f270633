package com.jalvora.id_270760132013458521.modules.mQuiz;

import com.jalvora.id_270760132013458521.application.util.APSModuleClasses;
import com.parse.ParseObject;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The quiz's texts for its start screen: the info text above the start button and the button's
 * label. They come from the module JSON's "settings" object or from the module's Parse settings
 * row, under the keys "info_text" and "button_text" in both cases.
 */
public class MQuizSettings {

    private String infoText;
    private String buttonText;

    public MQuizSettings(ParseObject parseObject) {
        this.infoText = parseObject.getString("info_text");
        this.buttonText = parseObject.getString("button_text");
    }

    /**
     * Throws JSONException when the module has no "settings" object or one of the keys is missing.
     */
    public MQuizSettings(APSModuleClasses moduleData) throws JSONException {
        JSONObject settings = moduleData.getModuleData().getJSONObject("settings");
        this.infoText = settings.getString("info_text");
        this.buttonText = settings.getString("button_text");
    }

    public String getInfoText() {
        return infoText;
    }

    public String getButtonText() {
        return buttonText;
    }
}
