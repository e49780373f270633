package com.jalvora.id_270760132013458521.modules.mrcap.login;

import com.jalvora.id_270760132013458521.modules.mrcap.serviceprogram.MMrCapServiceProgram;

/**
 * Fragment that lists the Mr Cap offers (title, image, text) and shows a tapped offer in a topic
 * content page. It is the service program list over the module JSON's "offer" array or the Parse
 * rows of the offer class.
 */
public class MMrCapNotRegistered extends MMrCapServiceProgram {

    @Override
    protected String getEntriesKey() {
        return "offer";
    }
}
