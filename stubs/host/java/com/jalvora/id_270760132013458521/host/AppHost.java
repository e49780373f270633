package com.jalvora.id_270760132013458521.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The start command's host (run by stubs/start.sh through JUnitCore; not a test, so surefire skips
 * it): starts the app from its launcher activity through AppDriver, then reads commands from
 * standard input, one a line, and prints what each did. The app runs on while input is awaited.
 * Commands: tap TEXT, tap X Y, back, type TEXT, wait MS, texts, png FILE, rotate, push JSON, scan
 * TEXT, location LAT LNG, external. System properties: parse (on/off), newstyle (on/off), layout
 * (slideright/tabs), modules (all/none: the app has its modules or none), tablet (true: a 600 x 960
 * dp tablet, sw600dp), do_screenshots (true: the launch extra).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

    /** Marks the end of input in the queue of lines. */
    private static final String END = new String("end of input");

    @Test
    public void run() throws Exception {
        JSONObject variant = new JSONObject();
        if (System.getProperty("parse") != null) {
            variant.put("parse", "on".equals(System.getProperty("parse")));
        }
        if (System.getProperty("newstyle") != null) {
            variant.put("newstyle", "on".equals(System.getProperty("newstyle")));
        }
        if (System.getProperty("layout") != null) {
            variant.put("layout", System.getProperty("layout"));
        }
        if (System.getProperty("modules") != null) {
            variant.put("modules", !"none".equals(System.getProperty("modules")));
        }
        System.out.println("variant " + AppDriver.variant(variant.toString()));
        if (Boolean.getBoolean("tablet")) {
            RuntimeEnvironment.setQualifiers("+sw600dp-w600dp-h960dp-large");
        }
        Intent launch = new Intent(Intent.ACTION_MAIN);
        if (Boolean.getBoolean("do_screenshots")) {
            launch.putExtra("do_screenshots", "true");
        }

        AppDriver d = new AppDriver();
        Activity shown = d.start(launch, 30000);
        System.out.println("started " + name(shown));

        LinkedBlockingQueue<String> lines = readLines();
        for (String line = next(d, lines); line != END; line = next(d, lines)) {
            if (line.trim().isEmpty()) {
                continue;
            }
            Activity before = d.current();
            try {
                System.out.println(command(d, line.trim()));
            } catch (Exception e) {
                System.out.println("error: " + e);
                e.printStackTrace();
            }
            if (d.current() != before) {
                System.out.println("now " + name(d.current()));
            }
            System.out.flush();
        }
        System.out.println("end of input");
    }

    /** Does one command and returns what it did. */
    private static String command(AppDriver d, String line) throws Exception {
        String[] words = line.split("\\s+", 2);
        String arg = words.length > 1 ? words[1] : "";
        switch (words[0]) {
            case "tap":
                if (arg.matches("\\d+ \\d+")) {
                    String[] xy = arg.split(" ");
                    return d.tap(Integer.parseInt(xy[0]), Integer.parseInt(xy[1])) ? "tapped at " + arg : "no screen";
                }
                return d.tap(arg) ? "tapped " + arg : "not on screen: " + arg;
            case "back":
                d.back();
                return "back";
            case "type":
                EditText field = d.type(arg);
                return field == null ? "no text field on screen" : "typed, the field holds: " + field.getText();
            case "wait":
                d.idle(Long.parseLong(arg));
                return "waited " + arg + " ms";
            case "texts":
                StringBuilder texts = new StringBuilder("texts:");
                for (String text : d.texts()) {
                    texts.append("\n  ").append(text.replace("\n", "\\n"));
                }
                return texts.toString();
            case "png":
                Bitmap bitmap = d.png(new File(arg));
                return "saved " + arg + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")";
            case "rotate":
                return d.rotate() ? "landscape" : "portrait";
            case "push":
                d.push(new JSONObject(arg));
                return "opened notification " + arg;
            case "scan":
                return d.scan(arg) ? "scanned " + arg : "no scan was asked for";
            case "location":
                String[] latLng = arg.split("\\s+");
                d.location(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]));
                return "location " + latLng[0] + " " + latLng[1];
            case "external":
                StringBuilder intents = new StringBuilder("external:");
                for (Intent intent : d.external) {
                    intents.append("\n  ").append(describe(intent));
                }
                return intents.toString();
            default:
                return "unknown command: " + line;
        }
    }

    /** The next input line; the app runs on while there is none yet. */
    private static String next(AppDriver d, LinkedBlockingQueue<String> lines) throws InterruptedException {
        String line;
        while ((line = lines.poll()) == null) {
            d.idle(50);
        }
        return line;
    }

    /** Standard input's lines, read on a thread of their own, then END. */
    private static LinkedBlockingQueue<String> readLines() {
        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
                    for (String line; (line = in.readLine()) != null; ) {
                        lines.add(line);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                lines.add(END);
            }
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        return lines;
    }

    private static String name(Activity activity) {
        return activity == null ? "(no activity)" : activity.getClass().getSimpleName();
    }

    /** An intent's action, data, type, component and extras. */
    private static String describe(Intent intent) {
        StringBuilder s = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getData() != null) {
            s.append(" ").append(intent.getData());
        }
        if (intent.getType() != null) {
            s.append(" type=").append(intent.getType());
        }
        if (intent.getComponent() != null) {
            s.append(" to ").append(intent.getComponent().flattenToShortString());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                s.append(" ").append(key).append("=")
                        .append(value instanceof Object[] ? Arrays.toString((Object[]) value) : String.valueOf(value));
            }
        }
        return s.toString();
    }
}
