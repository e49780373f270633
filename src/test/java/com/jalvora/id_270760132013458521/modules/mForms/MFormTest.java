/*
 * Fills in the contact form module through its labels and option taps, then checks what the server
 * at AppDriver.API recorded for the send. In the API variant the form is checked for required
 * fields and the allowed number of choices, then posted to /forms/post with the module's URL. In
 * the Parse variant it is mailed through /forms/mail, with to, from and subject in the body. The
 * server's /_received list is read before and after each send, so exactly one new request is
 * checked. components() flattens its form array into strings that can be compared.
 */
package com.jalvora.id_270760132013458521.modules.mForms;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.jalvora.id_270760132013458521.R;
import com.jalvora.id_270760132013458521.host.AppDriver;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static com.jalvora.id_270760132013458521.modules.ModuleScreens.await;
import static com.jalvora.id_270760132013458521.modules.ModuleScreens.awaitText;
import static com.jalvora.id_270760132013458521.modules.ModuleScreens.open;
import static com.jalvora.id_270760132013458521.modules.ModuleScreens.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The contact form opened from the menu: the checks before sending, and what the API stand-in
 * receives for each action (the module JSON's button posts, the Parse rows' button mails).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1600dp")
public class MFormTest {

    private static void type(AppDriver d, String label, String text) {
        // Finds the label by its id and text; the input is the forms_input in the same parent, so
        // each label must share a row with its own field.
        TextView labelView = await(d, TextView.class, t -> t.getId() == R.id.forms_label && label.contentEquals(t.getText()));
        ((EditText) ((View) labelView.getParent()).findViewById(R.id.forms_input)).setText(text);
    }

    private static void fillIn(AppDriver d) {
        type(d, "Name", "Ann");
        type(d, "E-mail", "ann@example.org");
        type(d, "Message", "Open on Sunday?");
        // Two options of "Interested in", sent as ["workshop","shop"].
        d.tap("Workshop");
        d.tap("Shop");
    }

    /** Taps the publish button and returns what the API stand-in received for it. */
    private static JSONObject send(AppDriver d, String path) throws Exception {
        // Counted before the tap, so the check sees exactly one more recorded request.
        int before = received().length();
        d.tap("Send");
        // The thank-you text shows only once the send went through; waits up to 10 s.
        assertTrue(awaitText(d, "Thank you, your form has been sent."));
        JSONArray received = received();
        assertEquals(before + 1, received.length());
        JSONObject last = received.getJSONObject(received.length() - 1);
        assertEquals(path, last.getString("path"));
        return last.getJSONObject("body");
    }

    private static JSONArray received() throws Exception {
        return new JSONArray(AppDriver.request("GET", AppDriver.API + "/_received", null));
    }

    /** Each sent component as "<key> <type> <values>", with key "id" or "label". */
    private static List<String> components(JSONObject body, String key) throws Exception {
        List<String> components = new ArrayList<>();
        JSONArray form = body.getJSONArray("form");
        for (int i = 0; i < form.length(); i++) {
            JSONObject c = form.getJSONObject(i);
            // opt gives null for a missing value, which joins as "null", as in "date date null".
            components.add(c.getString(key) + " " + c.getString("type") + " " + c.opt("values"));
        }
        return components;
    }

    @Test
    public void apiPathChecksTheFormThenPostsItWithTheModulesUrl() throws Exception {
        AppDriver d = start("{}");
        open(d, "Contact form");
        assertTrue(awaitText(d, "Send"));

        d.tap("Send");
        // On an empty form the message lists all four required fields in form order.
        assertTrue(d.texts().contains("Please fill in: Name, E-mail, Message, Interested in"));
        d.tap("OK");

        fillIn(d);
        // A third option goes over the limit of two, so the send is refused; tapping Online again
        // below takes it back out.
        d.tap("Online");
        d.tap("Send");
        assertTrue(d.texts().contains("Choose 1 to 2 options for Interested in"));
        d.tap("OK");

        d.tap("Online");
        // Item 1 of the first spinner is what gives branch "south"; contact_by stays null because
        // no contact option is tapped on this path.
        await(d, Spinner.class, s -> true).setSelection(1);
        d.idle(200);
        JSONObject body = send(d, "/forms/post");

        // The body carries the post URL configured in the module JSON.
        assertEquals("http://127.0.0.1:8380/forms/contact", body.getString("url"));
        assertEquals(Arrays.asList(
                "name string Ann",
                "email string ann@example.org",
                "message string Open on Sunday?",
                "interests array [\"workshop\",\"shop\"]",
                "contact_by string null",
                "branch string south",
                "date date null"), components(body, "id"));
    }

    @Test
    public void parsePathMailsTheFormWithTheModulesMailer() throws Exception {
        AppDriver d = start("{\"parse\":true}");
        open(d, "Contact form");
        assertTrue(awaitText(d, "Send"));

        fillIn(d);
        d.tap("Phone");
        JSONObject body = send(d, "/forms/mail");

        // The mail header fields are checked apart from the components.
        assertEquals("office@jalvora.example", body.getString("to"));
        // the field dedicated to "from" fills the header instead of the form
        assertEquals("ann@example.org", body.getString("from"));
        assertEquals("Contact form", body.getString("subject"));
        List<String> components = components(body, "label");
        // Sorting makes the check independent of the order in which the mail lists its components.
        Collections.sort(components);
        assertEquals(Arrays.asList(
                "Branch string north",
                "Contact me by string phone",
                "Interested in array [\"workshop\",\"shop\"]",
                "Message string Open on Sunday?",
                "Name string Ann",
                "Preferred date date null"), components);
    }
}
