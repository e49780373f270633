package com.jalvora.id_270760132013458521.modules.mForms;

import android.text.InputType;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.util.ViewId;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The FormsType class generates all the different available components for the forms module.
 */
public final class FormsType {

    /**
     * Converts the String inputType into a readable Android inputType.
     * @param str The inputType as String
     * @return The inputType as defined by Android
     */
    protected int convertInputType(String str){
        // A null str throws NullPointerException, because a switch on a String calls hashCode on
        // it. Any unknown value falls through to plain text, like "default".
        int toReturn;
        switch (str){
            case "email":
                toReturn = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case "url":
                toReturn = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                break;
            // The decimal flag lets the keyboard accept a decimal point as well as digits.
            case "number":
                toReturn = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                break;
            case "phone_number":
                toReturn = InputType.TYPE_CLASS_PHONE;
                break;
            case "name":
                toReturn = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME;
                break;
            case "default":
            default:
                toReturn = InputType.TYPE_CLASS_TEXT;
                break;
        }
        return toReturn;
    }

    /**
     * Contains all the data of a form component.
     */
    public class FormComponent{
        private int id;
        private String type;
        private String label;
        private String postID;
        private boolean optional;
        private int viewResource;

        /**
         * Starts empty, so getValues is not null unless setValues is given null. Only "array"
         * components send this list; the others send value.
         */
        private ArrayList<String> values;
        private String value;

        public FormComponent(int view_res, int id, String label, String type, boolean optional, String postID){
            this.viewResource = view_res;
            this.id = id;
            this.label = label;
            this.type = type;
            this.postID = postID;
            this.optional = optional;
            values = new ArrayList<>();
        }

        public int getId() {
            return id;
        }

        public String getPostID() {
            return postID;
        }

        public String getLabel() {
            return label;
        }

        public boolean isOptional() {
            return optional;
        }

        public int getViewResource() {
            return viewResource;
        }

        public String getValue() {
            return value;
        }

        public void setValue(String value) {
            this.value = value;
        }

        public ArrayList<String> getValues() {
            return values;
        }

        public void setValues(ArrayList<String> values) {
            this.values = values;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * The Input Field form component type.
     */
    class InputField extends FormComponent{
        private String dedicated;
        private int inputType;

        /**
         * The raw input type string is converted once, here, and only the Android flags are kept.
         */
        public InputField(String label, int id, boolean optional, String dedicated, String inputType, String postID) {
            super(R.layout.forms_input_field, id, label, "string", optional, postID);
            this.dedicated = dedicated;
            this.inputType = convertInputType(inputType);
        }

        public String getDedicated() {
            return dedicated;
        }

        public int getInputType() {
            return inputType;
        }
    }

    /**
     * The Input Text Box for the forms module.
     */
    class InputTextBox extends FormComponent{
        int rows;
        int inputType;

        public InputTextBox(int id, String label, boolean optional, int rows, String inputType, String postID) {
            super(R.layout.forms_input_textbox, id, label, "string", optional, postID);
            this.rows = rows;
            this.inputType = convertInputType(inputType);
        }

        public int getRows() {
            return rows;
        }

        public int getInputType() {
            return inputType;
        }
    }

    /**
     * The Check Boxes component for the forms module.
     */
    class CheckBoxes extends FormComponent{
        private CheckboxData[] data;
        private int min;
        private int max;

        /**
         * Passes -1 instead of a layout resource, unlike InputField, InputTextBox, SelectBox and
         * DatePicker. Its type is "array", so the output sends the values list and not the single
         * value.
         */
        public CheckBoxes(String label, int id, boolean optional, CheckboxData[] data, int min, int max, String postID) {
            super(-1, id, label, "array", optional, postID);
            this.data = data;
            this.min = min;
            this.max = max;
        }

        public CheckboxData[] getData() {
            return data;
        }

        public int getMin() {
            return min;
        }

        public int getMax() {
            return max;
        }
    }

    /**
     * The data of the Check Boxes component.
     */
    public class CheckboxData{
        private String label;
        private String value;
        private int parentID;

        /**
         * parentID is the generated view id of the owning CheckBoxes component, so every entry of
         * one group shares it.
         */
        public CheckboxData(int parentID, String label, String value) {
            this.parentID = parentID;
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }

        public int getParentID(){
            return parentID;
        }
    }

    /**
     * The Radio Buttons component for the forms module.
     */
    class RadioButton extends FormComponent{
        private RadioButtonData[] data;

        public RadioButton(String label, int id, boolean optional, RadioButtonData[] data, String postID) {
            // Like CheckBoxes, passes -1 instead of a layout resource, but its type is "string",
            // so only one value is sent.
            super(-1, id, label, "string", optional, postID);
            this.data = data;
        }

        public RadioButtonData[] getData() {
            return data;
        }
    }

    /**
     * The data of the Radio Buttons component.
     */
    class RadioButtonData{
        private String label;
        private String value;

        public RadioButtonData(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The Select Box component for the forms module.
     */
    class SelectBox extends FormComponent{
        private SelectData[] data;
        private int defaultSelected;

        public SelectBox(String label, int id, boolean optional, SelectData[] data, int defaultSelected, String postID) {
            super(R.layout.forms_spinner, id, label, "string", optional, postID);
            this.data = data;
            this.defaultSelected = defaultSelected;
        }

        public SelectData[] getData() {
            return data;
        }

        public int getDefaultSelected() {
            return defaultSelected;
        }

    }

    /**
     * The data of the Select Box component.
     */
    class SelectData{
        private String label;
        private String value;

        public SelectData(String label, String value) {
            this.label = label;
            this.value = value;
        }

        public String getLabel() {
            return label;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * The Date Picker component for the forms module.
     */
    class DatePicker extends FormComponent{
        private int mode;

        public DatePicker(int mode, int id, String label, boolean optional, String postID) {
            super(R.layout.forms_time_date_button, id, label, "date", optional, postID);
            this.mode = mode;
        }

        public int getMode() {
            return mode;
        }
    }

    /**
     * The Publish Button component for the forms module.
     */
    class PublishButton {
        String text;
        String action;
        String alignment;
        int viewResource = R.layout.forms_post_button;

        public PublishButton(String text, String action, String alignment) {
            this.text = text;
            this.action = action;
            this.alignment = alignment;
        }

        public int getViewResource() {
            return viewResource;
        }

        public String getText() {
            return text;
        }

        public String getAction() {
            return action;
        }

        public String getAlignment() {
            return alignment;
        }
    }

    public FormsType(){

    }

    /**
     * This method takes a JSONObject as parameter and generates the forms component defined by the content of
     * the JSONObject. The parameter should contain a "type" field defining which type of form component
     * the output should be.
     * @param formsData The data of the component in a JSONObject
     * @return The forms component based on the specified type
     * @throws JSONException If the JSONObject doesn't have the correct data
     */
    public FormComponent getForm(JSONObject formsData) throws JSONException {
        // A missing "type" throws JSONException before a view id is generated.
        String type = formsData.getString("type");
        String postID;
        // A missing "id" gives an empty postID here, while the HashMap overload gives null.
        if(formsData.has("id"))
            postID = formsData.getString("id");
        else
            postID = "";
        FormComponent fc;
        // One new view id per call. The component and, for checkboxes, each of its entries all use
        // this id.
        int id = ViewId.generateViewId();
        switch (type){
            case "input_field":
                // "label", "optional", "dedicated" and "input_type" are all required; a missing
                // key throws JSONException.
                fc = new InputField(formsData.getString("label"), id, formsData.getBoolean("optional"), formsData.getString("dedicated"), formsData.getString("input_type"), postID);
                break;
            case "input_textbox":
                fc = new InputTextBox(id, formsData.getString("label"), formsData.getBoolean("optional"), formsData.getInt("rows"), formsData.getString("input_type"), postID);
                break;
            case "checkboxes":
                // The JSON form reads its options from "values", while the HashMap form reads them
                // from "data". An empty array gives an empty, non-null array.
                JSONArray jsCbd = formsData.getJSONArray("values");
                CheckboxData[] cbd = new CheckboxData[jsCbd.length()];
                for(int i = 0; i < jsCbd.length(); i++){
                    cbd[i] = new CheckboxData(id, jsCbd.getJSONObject(i).getString("label"), jsCbd.getJSONObject(i).getString("value"));
                }
                // A missing "optional" makes the checkboxes required (false). Other types throw
                // when the key is absent, and "date" defaults to true.
                fc = new CheckBoxes(formsData.getString("label"), id, (formsData.has("optional") && formsData.getBoolean("optional")), cbd, formsData.getInt("min"), formsData.getInt("max"), postID);
                break;
            case "radio_button":
                JSONArray jsRbs = formsData.getJSONArray("values");
                RadioButtonData[] rbd = new RadioButtonData[jsRbs.length()];
                for(int i = 0; i < jsRbs.length(); i++){
                    rbd[i] = new RadioButtonData(jsRbs.getJSONObject(i).getString("label"), jsRbs.getJSONObject(i).getString("value"));
                }
                fc = new RadioButton(formsData.getString("label"), id, formsData.getBoolean("optional"), rbd, postID);
                break;
            case "select":
                JSONArray jsSelectors = formsData.getJSONArray("values");
                SelectData[] sd = new SelectData[jsSelectors.length()];
                for(int i = 0; i < jsSelectors.length(); i++){
                    sd[i] = new SelectData(jsSelectors.getJSONObject(i).getString("label"), jsSelectors.getJSONObject(i).getString("value"));
                }
                // "default" is read as an int; a missing key throws JSONException.
                fc = new SelectBox(formsData.getString("label"), id, formsData.getBoolean("optional"), sd, formsData.getInt("default"), postID);
                break;
            case "date":
                int mode = formsData.getInt("mode");
                String label = formsData.getString("label");
                // Unlike checkboxes, a date without "optional" counts as optional.
                boolean optional = !formsData.has("optional") || formsData.getBoolean("optional");
                fc = new DatePicker(mode, id, label,optional, postID);
                break;
            default:
                // An unknown type gives null. OutputBuilder skips null entries, so such a
                // component is left out of the output silently.
                fc = null;
        }
        return fc;
    }

    /**
     * This method takes a HashMap as parameter and generates the forms component defined by the content of
     * the HashMap. The parameter should contain a "type" field defining which type of form component
     * the output should be.
     * @param formsData The data of the component in a HashMap
     * @return The forms component based on the specified type
     */
    public FormComponent getForm(HashMap<String, ?> formsData){
        // Nothing is checked before use. A null "type" throws NullPointerException at the switch.
        // A missing Boolean or Integer throws NullPointerException on unboxing, and a value of
        // another class throws ClassCastException.
        String type = (String) formsData.get("type");
        // A missing "id" leaves postID null, not empty as in the JSON overload.
        String postID = (String) formsData.get("id");
        FormComponent fc;
        int id = ViewId.generateViewId();
        switch (type){
            case "input_field":
                fc = new InputField((String) formsData.get("label"), id, (Boolean) formsData.get("optional"), (String) formsData.get("dedicated"), (String) formsData.get("input_type"), postID);
                break;
            case "input_textbox":
                fc = new InputTextBox(id, (String) formsData.get("label"), (Boolean) formsData.get("optional"), (Integer) formsData.get("rows"), (String) formsData.get("input_type"), postID);
                break;
            case "checkboxes":
                // Unchecked cast: the element types are only checked when each entry is read, so a
                // wrong element class fails inside the loop.
                ArrayList<HashMap<String, ?>> jsCbd = (ArrayList<HashMap<String, ?>>) formsData.get("data");
                CheckboxData[] cbd = new CheckboxData[jsCbd.size()];
                for(int i = 0; i < jsCbd.size(); i++){
                    cbd[i] = new CheckboxData(id, (String) jsCbd.get(i).get("label"), (String) jsCbd.get(i).get("value"));
                }
                fc = new CheckBoxes((String) formsData.get("label"), id, (Boolean) formsData.get("optional"), cbd, (Integer) formsData.get("min"), (Integer) formsData.get("max"), postID);
                break;
            case "radio_button":
                ArrayList<HashMap<String,String>> jsRbs = (ArrayList<HashMap<String, String>>) formsData.get("data");
                RadioButtonData[] radio_data = new RadioButtonData[jsRbs.size()];
                for(int i = 0; i < jsRbs.size(); i++){
                    radio_data[i] = new RadioButtonData(jsRbs.get(i).get("label"), jsRbs.get(i).get("value"));
                }
                fc = new RadioButton((String) formsData.get("label"), id, (Boolean) formsData.get("optional"), radio_data, postID);
                break;
            case "select":
                ArrayList<HashMap<String,String>> jsSelectors = (ArrayList<HashMap<String,String>>) formsData.get("data");
                SelectData[] spinner_data = new SelectData[jsSelectors.size()];
                for(int i = 0; i < jsSelectors.size(); i++){
                    spinner_data[i] = new SelectData(jsSelectors.get(i).get("label"), jsSelectors.get(i).get("value"));
                }
                fc = new SelectBox((String) formsData.get("label"), id, (Boolean) formsData.get("optional"), spinner_data, (Integer) formsData.get("default"), postID);
                break;
            case "date":
                int mode = (Integer) formsData.get("mode");
                String label = (String) formsData.get("label");
                // Unlike the JSON overload, a missing "optional" here throws NullPointerException
                // instead of defaulting to true.
                boolean optional = (Boolean) formsData.get("optional");
                fc = new DatePicker(mode, id, label,optional, postID);
                break;
            default:
                fc = null;
        }
        return fc;
    }

    /**
     * This method takes a JSONObject as parameter and generates the forms post button defined by the content of
     * the JSONObject.
     * @param buttonData The data of the post button in a JSONObject
     * @return The forms post button based on the specified type
     * @throws JSONException If the JSONObject doesn't have the correct data
     */
    public PublishButton getPostButton(JSONObject buttonData) throws JSONException {
        return new PublishButton(buttonData.getString("text"), buttonData.getString("action"), buttonData.getString("alignment"));
    }

    /**
     * This method takes a HashMap as parameter and generates the forms post button defined by the content of
     * the HashMap.
     * @param buttonData The data of the post button in a HashMap
     * @return The forms post button based on the specified type
     */
    public PublishButton getPostButton(HashMap<String, ?> buttonData){
        // Missing keys give null fields instead of an exception, unlike the JSON overload.
        return new PublishButton((String)buttonData.get("text"), (String) buttonData.get("action"), (String)buttonData.get("alignment"));
    }
}
