package com.jalvora.id_270760132013458521.application.util;

import com.google.gson.Gson;

import org.junit.Test;

import java.util.Locale;

import static org.junit.Assert.assertEquals;

public class UtilTest {

    /**
     * Colours with no component between 60 and 200 (white, black, #333333) are left out; the
     * others give their highest red, green and blue.
     */
    @Test
    public void dominantColorTakesTheHighestComponentsOfTheMidtoneColours() {
        String design = "{\"content\":{\"colors\":{\"background\":\"#FFFFFF\",\"topbar_background\":\"#1E6B8A\","
                + "\"title\":\"#333333\",\"detail\":\"#808080\",\"foreground\":\"#000000\",\"link\":\"#C0392B\"}},"
                + "\"menu\":{\"colors\":{\"background\":\"#2C3E50\",\"text\":\"#FFFFFF\",\"text_selected\":\"#F39C12\"}}}";
        JsonHelper.DesignHelper designHelper = new Gson().fromJson(design, JsonHelper.DesignHelper.class);

        assertEquals("#f39c8a", Util.findDominantColor(designHelper));
    }

    /**
     * Persian writes its own digits and the Arabic decimal separator: 2000 m gives "\u06f2km",
     * 1500 m "\u06f1\u066b\u06f5km".
     */
    @Test
    public void distanceInKmTakesThePersianDecimalSeparator() {
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.forLanguageTag("fa-IR"));
        try {
            assertEquals("\u06f2km", Util.getDistanceFormatted(2000));
            assertEquals("\u06f1\u066b\u06f5km", Util.getDistanceFormatted(1500));
        } finally {
            Locale.setDefault(before);
        }
    }
}
