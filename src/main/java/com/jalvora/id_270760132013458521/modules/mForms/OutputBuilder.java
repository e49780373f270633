package com.jalvora.id_270760132013458521.modules.mForms;

import android.content.Context;

import com.jalvora.id_270760132013458521.ApplicationSpottr;
import com.jalvora.id_270760132013458521.application.util.Util;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The OutputBuilder can generate JSONObject outputs for POST or EMAIL actions on the forms module.
 * The JSONObject for POST has the following form:
 * {
 *     app_id: "",
 *     url: "",
 *     form: [
 *         {
 *             type: "string | array | date",
 *             id: "",
 *             values: "" or [] (depending on type)
 *         }
 *     ]
 * }
 *
 * And the JSONObject for Email form:
 * {
 *     app_id: "",
 *     to: "",
 *     from: "",
 *     subject: "",
 *     form: [
 *         {
 *             label: "",
 *             type: "string | array | date",
 *             values: "" or [] (depending on type)
 *         }
 *     ]
 * }
 */
public class OutputBuilder {


    // Characters used by obfuscateID to encode the digits of the app id.
    private final static char[] chars =
            "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz!@#$%^&*()_+?:;[]{},".toCharArray();

    /**
     * This method builds the JSONObject for the Email forms component based on the given parameters.
     * For the structure see the JavaDoc of the OutPutBuilder class.
     * @param context The context of the component, needed for obtaining the applicationID
     * @param mailer The Mailer object containing the to/ from / subject data
     * @param formComponentHashMap The finished form components of the form (map order is random)
     * @return The JSONObject for the Email component
     * @throws JSONException
     */
    public static JSONObject buildMailOutPut(Context context, Mailer mailer, HashMap<Integer, FormsType.FormComponent> formComponentHashMap) throws JSONException {
        // The application context must be an ApplicationSpottr, or this cast throws
        // ClassCastException.
        ApplicationSpottr applicationCxt = (ApplicationSpottr) context.getApplicationContext();
        JSONObject toReturn = new JSONObject();
        String appID = obfuscateID(applicationCxt.getHelper().getId());
        toReturn.put("app_id", appID);
        // The mailer values are put first so that a dedicated input field found in the loop can
        // overwrite "from" or "subject".
        toReturn.put("to", mailer.getTo());
        toReturn.put("from", mailer.getFrom());
        toReturn.put("subject", mailer.getSubject());

        JSONArray arrComponents = new JSONArray();

        // HashMap iteration order is unspecified, so the order of the form array may differ from
        // the on-screen order. If two fields are dedicated to the same key, the one met last wins.
        for(FormsType.FormComponent fc : formComponentHashMap.values()){
            if(fc != null){
                if(fc instanceof FormsType.InputField){
                    FormsType.InputField inputField = (FormsType.InputField)fc;
                    // The HashMap overload of getForm can give a null dedicated, which matches
                    // neither key, so the field goes into the form array.
                    if("from".equals(inputField.getDedicated())) {
                        toReturn.put("from", inputField.getValue());
                        // Fields dedicated to "from" or "subject" fill the header and are left out
                        // of the form array.
                        continue;
                    }
                    else if("subject".equals(inputField.getDedicated())){
                        toReturn.put("subject", inputField.getValue());
                        continue;
                    }
                }

                JSONObject component = new JSONObject();
                component.put("label", fc.getLabel());
                component.put("type", fc.getType());
                // A type other than the three listed adds no "values" key. A null value given to
                // JSONObject.put removes the key, so the component is sent without "values".
                switch (fc.getType()){
                    case "array":
                        component.put("values", new JSONArray(fc.getValues()));
                        break;
                    case "string":
                    case "date":
                        component.put("values", fc.getValue());
                        break;
                }
                arrComponents.put(component);
            }
        }

        toReturn.put("form", arrComponents);
        return toReturn;
    }

    /**
     * This method builds the JSONObject for the POST forms component based on the given parameters.
     * For the structure see the JavaDoc of the OutPutBuilder class.
     * @param context The context of the component, needed for obtaining the applicationID
     * @param url The POST url defined in the component properties
     * @param formComponentHashMap The finished form components of the form (map order is random)
     * @return The JSONObject for the POST component
     * @throws JSONException
     */
    public static JSONObject buildPOSTOutput(Context context, String url, HashMap<Integer, FormsType.FormComponent> formComponentHashMap) throws JSONException {

        ApplicationSpottr applicationContext = (ApplicationSpottr) context.getApplicationContext();
        JSONObject toReturn = new JSONObject();
        String appID = obfuscateID(applicationContext.getHelper().getId());
        toReturn.put("app_id", appID);
        toReturn.put("url",url);

        JSONArray arrComponents = new JSONArray();

        for(FormsType.FormComponent fc : formComponentHashMap.values()){
            if(fc != null){
                JSONObject component = new JSONObject();
                component.put("type", fc.getType());
                // A null postID removes the key, so the component is sent without "id"; the JSON
                // getForm gives "" instead.
                component.put("id", fc.getPostID());
                switch (fc.getType()){
                    case "array":
                        component.put("values", new JSONArray(fc.getValues()));
                        break;
                    case "string":
                    case "date":
                        component.put("values", fc.getValue());
                        break;
                }
                arrComponents.put(component);
            }
        }
        toReturn.put("form", arrComponents);
        return toReturn;
    }

    // Maps each digit of the app id, in groups of three, to a character of the chars array.
    private static String obfuscateID(String appID){
        String finalString = "";
        String[] arrAppID = Util.splitStringEvery(appID, 3);
        for(String currentGroup : arrAppID) {
            char[] groupChars = currentGroup.toCharArray();
            for(int i = 0; i < groupChars.length; i++){
                // Every character must be a decimal digit, otherwise Integer.valueOf throws
                // NumberFormatException.
                int n = Integer.valueOf(String.valueOf(groupChars[i]));
                // The index ranges stay inside chars, which has 82 entries (0..81). Position 0:
                // n*n is 0..81. Position 1: n*5 is 0..45. Position 2: (n+1)*8 is 8..80. Example:
                // the group "123" gives indexes 1, 10 and 32, which is "1AW".
                switch (i){
                    case 0:
                        n *= n;
                        break;
                    case 1:
                        n = n*5;
                        break;
                    case 2:
                        n = (n+1)*8;
                        break;
                }

                finalString += chars[n];
            }
        }

        return finalString;
    }
}
