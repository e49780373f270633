package com.jalvora.id_270760132013458521.modules.mForms;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.application.util.APSModuleClasses;
import com.jalvora.id_270760132013458521.application.util.JsonHelper;
import com.jalvora.id_270760132013458521.application.util.Response;
import com.jalvora.id_270760132013458521.application.util.Units;
import com.jalvora.id_270760132013458521.application.util.ViewId;
import com.jalvora.id_270760132013458521.modules.MainFragment;
import com.parse.ParseObject;

import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment of the forms module. It shows the module's form components, each in its forms_* layout
 * (checkboxes and radio buttons, which have no layout, are built in code), and the publish button.
 * Every component keeps its value as the person edits it. Publishing checks the components and
 * sends the form through the activity: as a POST to the module's url or as a mail.
 */
public class MForm extends MainFragment {

    /**
     * The entry type that describes the publish button instead of a form component.
     */
    private static final String TYPE_BUTTON = "button";

    /**
     * Modes of a date component: only the time, only the date, or both.
     */
    private static final int MODE_TIME = 0;
    private static final int MODE_DATE_AND_TIME = 2;

    private JsonHelper.DesignHelper designHelper;
    private ScrollView scrollViewContainer;
    private LinearLayout llForm;

    /**
     * The shown components by their view id. A LinkedHashMap keeps the on-screen order, so the
     * check messages and the output list the components in that order.
     */
    private LinkedHashMap<Integer, FormsType.FormComponent> formComponents = new LinkedHashMap<>();
    private FormsType.PublishButton publishButton;

    /**
     * Where a POST form goes and the header of a mailed form, both from the module's settings.
     */
    private String postUrl;
    private Mailer mailer;
    /**
     * The data the shown form was drawn from.
     */
    private String drawnFrom;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        designHelper = getLayoutHelper();
        // The container is built once and reused, so the entered values survive a new view.
        if (scrollViewContainer == null) {
            if (!isSwipeTabs()) {
                setRetainInstance(true);
            }
            scrollViewContainer = new ScrollView(getActivity());
            scrollViewContainer.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
            scrollViewContainer.setFillViewport(true);
            scrollViewContainer.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getForeground()));

            llForm = new LinearLayout(getActivity());
            llForm.setOrientation(LinearLayout.VERTICAL);
            int padding = Units.dpToPx(getActivity(), 15);
            llForm.setPadding(padding, padding, padding, padding);
            scrollViewContainer.addView(llForm, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
        } else {
            ViewGroup parent = (ViewGroup) scrollViewContainer.getParent();
            if (parent != null) {
                parent.removeView(scrollViewContainer);
            }
        }
        // The views must exist before this call, because it can redraw right away.
        super.onCreateView(inflater, container, savedInstanceState);
        return scrollViewContainer;
    }

    /**
     * Redraws from the module JSON: the components are the entries of "forms", the entry of type
     * "button" is the publish button.
     */
    @Override
    public void onRedrawView(APSModuleClasses moduleClasses) {
        if (moduleClasses == null) {
            return;
        }
        FormsType formsType = new FormsType();
        ArrayList<FormsType.FormComponent> components = new ArrayList<>();
        FormsType.PublishButton button = null;
        try {
            JSONArray entries = moduleClasses.getModuleClasses().getJSONArray("forms");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                if (TYPE_BUTTON.equals(entry.getString("type"))) {
                    button = formsType.getPostButton(entry);
                } else {
                    components.add(formsType.getForm(entry));
                }
            }
        } catch (JSONException e) {
            // A malformed entry leaves the current form unchanged.
            e.printStackTrace();
            return;
        }
        readSettings(moduleClasses.getModuleData());
        drawForm(moduleClasses.getModuleData().toString(), components, button);
    }

    /**
     * Redraws from the Parse rows, one row per component or button, with the same fields as the
     * JSON entries (the options of checkboxes, radio buttons and selects under "data").
     */
    @Override
    public void onRedrawView(String moduleDataJson, List<ParseObject> parseObjects) {
        if (moduleDataJson == null || parseObjects == null) {
            return;
        }
        FormsType formsType = new FormsType();
        ArrayList<FormsType.FormComponent> components = new ArrayList<>();
        FormsType.PublishButton button = null;
        String source = moduleDataJson;
        for (ParseObject parseObject : parseObjects) {
            // FormsType reads HashMaps, so the row's fields are copied into one.
            HashMap<String, Object> entry = new HashMap<>();
            for (String key : parseObject.keySet()) {
                entry.put(key, parseObject.get(key));
            }
            source += entry;
            if (TYPE_BUTTON.equals(entry.get("type"))) {
                button = formsType.getPostButton(entry);
            } else {
                components.add(formsType.getForm(entry));
            }
        }
        try {
            readSettings(new JSONObject(moduleDataJson));
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        drawForm(source, components, button);
    }

    /**
     * Reads the POST url and the mail header from the module's "settings"; missing values are "".
     */
    private void readSettings(JSONObject module) {
        JSONObject settings = module.optJSONObject("settings");
        if (settings == null) {
            settings = new JSONObject();
        }
        postUrl = settings.optString("url");
        mailer = new Mailer(settings.optString("to"), settings.optString("from"), settings.optString("subject"));
    }

    /**
     * Replaces the shown form, unless it was drawn from the same data: a redraw with unchanged data
     * keeps what the person has entered. Components of an unknown type (null) are left out.
     */
    private void drawForm(String source, List<FormsType.FormComponent> components, FormsType.PublishButton button) {
        if (source.equals(drawnFrom)) {
            return;
        }
        drawnFrom = source;
        designHelper = getLayoutHelper();
        llForm.removeAllViews();
        formComponents = new LinkedHashMap<>();
        publishButton = button;
        LayoutInflater inflater = LayoutInflater.from(getActivity());

        for (FormsType.FormComponent fc : components) {
            if (fc == null) {
                continue;
            }
            formComponents.put(fc.getId(), fc);
            View componentView = getComponentView(inflater, fc);
            componentView.setId(fc.getId());
            llForm.addView(componentView);
        }

        if (publishButton != null) {
            Button buttonPublish = (Button) inflater.inflate(publishButton.getViewResource(), llForm, false);
            buttonPublish.setText(publishButton.getText());
            buttonPublish.setTextColor(Color.parseColor(designHelper.getContent().getColors().getButton_text()));
            buttonPublish.setBackgroundColor(Color.parseColor(designHelper.getContent().getColors().getButton_background()));
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) buttonPublish.getLayoutParams();
            params.gravity = getGravity(publishButton.getAlignment());
            buttonPublish.setOnClickListener(onPublishClick);
            llForm.addView(buttonPublish);
        }
        setScreenShotReady();
    }

    /**
     * "left" and "right" align the publish button to that side, anything else centres it.
     */
    private int getGravity(String alignment) {
        if ("left".equals(alignment)) {
            return Gravity.LEFT;
        } else if ("right".equals(alignment)) {
            return Gravity.RIGHT;
        }
        return Gravity.CENTER_HORIZONTAL;
    }

    private View getComponentView(LayoutInflater inflater, final FormsType.FormComponent fc) {
        // These two have no layout resource (-1).
        if (fc instanceof FormsType.CheckBoxes) {
            return getCheckBoxesView((FormsType.CheckBoxes) fc);
        }
        if (fc instanceof FormsType.RadioButton) {
            return getRadioButtonView((FormsType.RadioButton) fc);
        }

        View view = inflater.inflate(fc.getViewResource(), llForm, false);
        TextView textViewLabel = (TextView) view.findViewById(R.id.forms_label);
        textViewLabel.setText(fc.getLabel());
        textViewLabel.setTextColor(Color.parseColor(designHelper.getContent().getColors().getText()));

        if (fc instanceof FormsType.InputField) {
            EditText editText = (EditText) view.findViewById(R.id.forms_input);
            editText.setInputType(((FormsType.InputField) fc).getInputType());
            editText.setTextColor(Color.parseColor(designHelper.getContent().getColors().getText()));
            editText.addTextChangedListener(new ValueWatcher(fc));
        } else if (fc instanceof FormsType.InputTextBox) {
            FormsType.InputTextBox textBox = (FormsType.InputTextBox) fc;
            EditText editText = (EditText) view.findViewById(R.id.forms_input);
            editText.setInputType(textBox.getInputType() | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setMinLines(textBox.getRows());
            editText.setTextColor(Color.parseColor(designHelper.getContent().getColors().getText()));
            editText.addTextChangedListener(new ValueWatcher(fc));
        } else if (fc instanceof FormsType.SelectBox) {
            setUpSpinner((Spinner) view.findViewById(R.id.forms_spinner), (FormsType.SelectBox) fc);
        } else if (fc instanceof FormsType.DatePicker) {
            final Button buttonDate = (Button) view.findViewById(R.id.forms_date_button);
            buttonDate.setText(R.string.mforms_choose);
            buttonDate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pickDate((FormsType.DatePicker) fc, buttonDate);
                }
            });
        }
        return view;
    }

    /**
     * The select box shows the labels and keeps the value of the chosen one, at first the
     * "default" entry (or the first when that index is out of range).
     */
    private void setUpSpinner(Spinner spinner, final FormsType.SelectBox selectBox) {
        final FormsType.SelectData[] data = selectBox.getData();
        ArrayList<String> labels = new ArrayList<>();
        for (FormsType.SelectData selectData : data) {
            labels.add(selectData.getLabel());
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, labels);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if (data.length > 0) {
            int selected = selectBox.getDefaultSelected();
            if (selected < 0 || selected >= data.length) {
                selected = 0;
            }
            spinner.setSelection(selected);
            selectBox.setValue(data[selected].getValue());
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                selectBox.setValue(data[position].getValue());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                selectBox.setValue(null);
            }
        });
    }

    /**
     * A label and one CheckBox per entry. The entries find their component through their parent
     * id and add or remove their value in its values list.
     */
    private View getCheckBoxesView(FormsType.CheckBoxes checkBoxes) {
        LinearLayout llCheckBoxes = getLabeledLayout(checkBoxes.getLabel());
        for (final FormsType.CheckboxData checkboxData : checkBoxes.getData()) {
            CheckBox checkBox = new CheckBox(getActivity());
            checkBox.setText(checkboxData.getLabel());
            checkBox.setTextColor(Color.parseColor(designHelper.getContent().getColors().getText()));
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    FormsType.FormComponent parent = formComponents.get(checkboxData.getParentID());
                    if (parent == null) {
                        return;
                    }
                    if (isChecked) {
                        parent.getValues().add(checkboxData.getValue());
                    } else {
                        parent.getValues().remove(checkboxData.getValue());
                    }
                }
            });
            llCheckBoxes.addView(checkBox);
        }
        return llCheckBoxes;
    }

    /**
     * A label and a RadioGroup; the checked button's value becomes the component's value.
     */
    private View getRadioButtonView(final FormsType.RadioButton radioButton) {
        LinearLayout llRadio = getLabeledLayout(radioButton.getLabel());
        RadioGroup radioGroup = new RadioGroup(getActivity());
        for (FormsType.RadioButtonData radioButtonData : radioButton.getData()) {
            android.widget.RadioButton button = new android.widget.RadioButton(getActivity());
            button.setId(ViewId.generateViewId());
            button.setText(radioButtonData.getLabel());
            button.setTextColor(Color.parseColor(designHelper.getContent().getColors().getText()));
            button.setTag(radioButtonData.getValue());
            radioGroup.addView(button);
        }
        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View checked = group.findViewById(checkedId);
                radioButton.setValue(checked == null ? null : (String) checked.getTag());
            }
        });
        llRadio.addView(radioGroup);
        return llRadio;
    }

    private LinearLayout getLabeledLayout(String label) {
        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        TextView textViewLabel = new TextView(getActivity());
        textViewLabel.setText(label);
        textViewLabel.setTextColor(Color.parseColor(designHelper.getContent().getColors().getText()));
        linearLayout.addView(textViewLabel);
        return linearLayout;
    }

    /**
     * Mode 0 asks for a time, mode 2 for a date and then a time, any other mode for a date. The
     * value is "HH:mm", "yyyy-MM-dd HH:mm" or "yyyy-MM-dd".
     */
    private void pickDate(final FormsType.DatePicker datePicker, final Button buttonDate) {
        final Calendar calendar = Calendar.getInstance();
        if (datePicker.getMode() == MODE_TIME) {
            pickTime(datePicker, buttonDate, calendar, "HH:mm");
            return;
        }
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(android.widget.DatePicker view, int year, int month, int dayOfMonth) {
                calendar.set(year, month, dayOfMonth);
                if (datePicker.getMode() == MODE_DATE_AND_TIME) {
                    pickTime(datePicker, buttonDate, calendar, "yyyy-MM-dd HH:mm");
                } else {
                    setDateValue(datePicker, buttonDate, calendar, "yyyy-MM-dd");
                }
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void pickTime(final FormsType.DatePicker datePicker, final Button buttonDate, final Calendar calendar, final String pattern) {
        new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                calendar.set(Calendar.MINUTE, minute);
                setDateValue(datePicker, buttonDate, calendar, pattern);
            }
        }, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), DateFormat.is24HourFormat(getActivity())).show();
    }

    private void setDateValue(FormsType.DatePicker datePicker, Button buttonDate, Calendar calendar, String pattern) {
        String value = new SimpleDateFormat(pattern, Locale.US).format(calendar.getTime());
        datePicker.setValue(value);
        buttonDate.setText(value);
    }

    /**
     * Keeps a text component's value equal to its field.
     */
    private class ValueWatcher implements TextWatcher {
        private final FormsType.FormComponent formComponent;

        private ValueWatcher(FormsType.FormComponent formComponent) {
            this.formComponent = formComponent;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            formComponent.setValue(s.toString());
        }
    }

    View.OnClickListener onPublishClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            publish();
        }
    };

    /**
     * Sends the form when every component is in order, otherwise tells the person what is
     * missing. A "mail" button mails the form, any other action posts it to the module's url.
     */
    private void publish() {
        String problems = getProblems();
        if (problems != null) {
            showMessage(problems);
            return;
        }
        JSONObject output;
        String url;
        try {
            if ("mail".equals(publishButton.getAction())) {
                output = OutputBuilder.buildMailOutPut(getActivity(), mailer, formComponents);
                url = getString(R.string.api_base_url) + getString(R.string.mforms_api_mail_url);
            } else {
                output = OutputBuilder.buildPOSTOutput(getActivity(), postUrl, formComponents);
                url = getString(R.string.api_base_url) + getString(R.string.mforms_api_post_url);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            showMessage(getString(R.string.mforms_failed));
            return;
        }
        ContentValues headers = new ContentValues();
        headers.put("Content-Type", "application/json");
        // The answer comes back to simplePostCallBack through this fragment's tag.
        startSimplePostRequest(url, headers, getTag(), output, true);
    }

    /**
     * Lists what keeps the form from being sent, or returns null when nothing does: components that
     * are not optional and have no value (checkboxes: none chosen), and checkboxes with some chosen
     * but fewer than min or more than max.
     */
    private String getProblems() {
        ArrayList<String> missing = new ArrayList<>();
        ArrayList<String> problems = new ArrayList<>();
        for (FormsType.FormComponent fc : formComponents.values()) {
            if (fc instanceof FormsType.CheckBoxes) {
                FormsType.CheckBoxes checkBoxes = (FormsType.CheckBoxes) fc;
                int count = checkBoxes.getValues().size();
                if (count == 0) {
                    if (!checkBoxes.isOptional()) {
                        missing.add(fc.getLabel());
                    }
                } else if (count < checkBoxes.getMin() || count > checkBoxes.getMax()) {
                    problems.add(getString(R.string.mforms_choose_range, checkBoxes.getMin(), checkBoxes.getMax(), fc.getLabel()));
                }
            } else if (!fc.isOptional() && (fc.getValue() == null || fc.getValue().trim().isEmpty())) {
                missing.add(fc.getLabel());
            }
        }
        if (!missing.isEmpty()) {
            problems.add(0, getString(R.string.mforms_missing, TextUtils.join(", ", missing)));
        }
        return problems.isEmpty() ? null : TextUtils.join("\n", problems);
    }

    private void showMessage(String message) {
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }

    /**
     * Tells the person whether the form was sent (answer 200) or not.
     */
    @Override
    public void simplePostCallBack(Response response) {
        if (getActivity() == null) {
            return;
        }
        if (response != null && response.getResponseCode() == HttpURLConnection.HTTP_OK) {
            showMessage(getString(R.string.mforms_sent));
        } else {
            showMessage(getString(R.string.mforms_failed));
        }
    }
}
