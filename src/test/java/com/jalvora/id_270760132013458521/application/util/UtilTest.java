package com.jalvora.id_270760132013458521.application.util;

import com.google.gson.Gson;

import org.junit.Test;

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
}
