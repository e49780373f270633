/*
 * Builds form components through FormsType.getForm, fills in their values, and checks the JSON
 * that OutputBuilder makes from them, once for a POST address and once for a mail header. setUp
 * runs before each test: it first stores the app JSON, then fills the shared components map with
 * four answered components. The tests pass that map to buildPOSTOutput or buildMailOutPut and find
 * entries in the returned "form" array with componentWith. One test adds a fifth component built
 * from a HashMap row before it builds the output.
 */
package com.jalvora.id_270760132013458521.modules.mForms;

import android.content.Context;

import com.jalvora.id_270760132013458521.application.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The JSON that a form sends, built from components that FormsType makes of the module's data.
 */
@RunWith(RobolectricTestRunner.class)
public class OutputBuilderTest {

    private static final String APP_ID = "270760132013458521";
    /** The app id as OutputBuilder encodes it: each group of three digits becomes three characters. */
    private static final String ENCODED_APP_ID = "4Z8nU81FO05WGP_PAG";

    private Context context;
    private final FormsType formsType = new FormsType();
    /**
     * Keyed by getId(), so a component with a repeated id replaces the earlier one; JUnit makes a
     * new instance for each test, so every test starts with the same four components from setUp.
     */
    private final HashMap<Integer, FormsType.FormComponent> components = new HashMap<>();

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // the cached app JSON, where ApplicationSpottr reads the app id from
        Util.saveJson(context, APP_ID, APP_ID, "{\"id\":\"" + APP_ID + "\",\"name\":\"Jalvora\"}");

        // The "dedicated" values from and subject mark the fields that the mail output moves out
        // of the form array and into its header.
        add(new JSONObject("{\"type\":\"input_field\",\"id\":\"email\",\"label\":\"E-mail\",\"optional\":false,\"dedicated\":\"from\",\"input_type\":\"email\"}"), "ann@example.org");
        add(new JSONObject("{\"type\":\"input_field\",\"id\":\"topic\",\"label\":\"Topic\",\"optional\":true,\"dedicated\":\"subject\",\"input_type\":\"default\"}"), "Opening hours");
        add(new JSONObject("{\"type\":\"input_textbox\",\"id\":\"message\",\"label\":\"Message\",\"optional\":false,\"rows\":4,\"input_type\":\"default\"}"), "Open on Sunday?");
        // Built here rather than through add, because checkboxes take a list through setValues
        // instead of the single string that add sets.
        FormsType.FormComponent days = formsType.getForm(new JSONObject("{\"type\":\"checkboxes\",\"id\":\"days\",\"label\":\"Days\",\"min\":1,\"max\":2,"
                + "\"values\":[{\"label\":\"Saturday\",\"value\":\"sat\"},{\"label\":\"Sunday\",\"value\":\"sun\"}]}"));
        // Two values, which is the "max" of 2 set in the data above.
        days.setValues(new ArrayList<>(Arrays.asList("sat", "sun")));
        components.put(days.getId(), days);
    }

    /**
     * Builds a component from its JSON, gives it one answer and stores it under its id.
     */
    private void add(JSONObject data, String value) throws Exception {
        FormsType.FormComponent component = formsType.getForm(data);
        component.setValue(value);
        components.put(component.getId(), component);
    }

    /**
     * Returns the first entry whose key equals value; optString gives "" for an absent key, so
     * entries without the key never match a non-empty value.
     */
    private JSONObject componentWith(JSONArray form, String key, String value) throws Exception {
        for (int i = 0; i < form.length(); i++) {
            if (value.equals(form.getJSONObject(i).optString(key))) {
                return form.getJSONObject(i);
            }
        }
        // Fails the test and shows the whole array, so an entry that is missing or renamed is easy
        // to spot.
        throw new AssertionError("no component with " + key + " " + value + " in " + form);
    }

    @Test
    public void postOutputSendsEveryComponentByItsPostId() throws Exception {
        JSONObject output = OutputBuilder.buildPOSTOutput(context, "http://127.0.0.1/forms", components);

        assertEquals(ENCODED_APP_ID, output.getString("app_id"));
        assertEquals("http://127.0.0.1/forms", output.getString("url"));
        JSONArray form = output.getJSONArray("form");
        // The POST output keeps all four components, including the two with "dedicated" set.
        assertEquals(4, form.length());
        assertEquals("ann@example.org", componentWith(form, "id", "email").getString("values"));
        // A single-value component is typed "string" and carries its value as a string, while
        // checkboxes are typed "array" with a JSON array of the chosen values.
        assertEquals("string", componentWith(form, "id", "message").getString("type"));
        JSONObject days = componentWith(form, "id", "days");
        assertEquals("array", days.getString("type"));
        assertEquals("[\"sat\",\"sun\"]", days.getJSONArray("values").toString());
    }

    @Test
    public void mailOutputMovesDedicatedFieldsIntoTheHeader() throws Exception {
        Mailer mailer = new Mailer("office@example.org", "form@example.org", "A form was sent");

        JSONObject output = OutputBuilder.buildMailOutPut(context, mailer, components);

        assertEquals(ENCODED_APP_ID, output.getString("app_id"));
        assertEquals("office@example.org", output.getString("to"));
        assertEquals("ann@example.org", output.getString("from"));
        assertEquals("Opening hours", output.getString("subject"));
        JSONArray form = output.getJSONArray("form");
        // Four components, minus the from and subject fields moved into the header, leaves two:
        // the message and the days.
        assertEquals(2, form.length());
        assertEquals("Open on Sunday?", componentWith(form, "label", "Message").getString("values"));
        assertEquals(2, componentWith(form, "label", "Days").getJSONArray("values").length());
        // The sender's address appears only in the header and nowhere inside the form array.
        assertFalse(form.toString().contains("ann@example.org"));
    }

    /** A field of a Parse row (the HashMap getForm) without "dedicated" goes into the form array. */
    @Test
    public void mailOutputListsAFieldWithoutDedicated() throws Exception {
        HashMap<String, Object> row = new HashMap<>();
        row.put("type", "input_field");
        row.put("id", "phone");
        row.put("label", "Phone");
        row.put("optional", true);
        row.put("input_type", "phone");
        // Uses the HashMap overload of getForm, which reads the same keys as the JSON one; this
        // row has no "dedicated" key.
        FormsType.FormComponent phone = formsType.getForm(row);
        phone.setValue("555 0100");
        components.put(phone.getId(), phone);

        JSONObject output = OutputBuilder.buildMailOutPut(context, new Mailer("office@example.org", "form@example.org", "Form"), components);

        // The phone field carries no "dedicated" key, so it stays in the form array.
        assertEquals("555 0100", componentWith(output.getJSONArray("form"), "label", "Phone").getString("values"));
    }
}
