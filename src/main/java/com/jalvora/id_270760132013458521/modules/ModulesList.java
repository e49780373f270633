/*
 * Maps module type id strings to a ValuePair of fragment class and name part; MainFragment builds
 * one per initializeFragment call and looks up the mod_type value to get the prefix of its Parse
 * query class. The table is filled once in the constructor and has no setter, so it does not
 * change afterwards. Lookups hand out the stored ValuePair itself and return null for unknown
 * keys.
 */
package com.jalvora.id_270760132013458521.modules;

import com.jalvora.id_270760132013458521.modules.mContent.MContent;
import com.jalvora.id_270760132013458521.modules.mDirections.MDirections;
import com.jalvora.id_270760132013458521.modules.mForms.MForm;
import com.jalvora.id_270760132013458521.modules.mGallery.MGallery;
import com.jalvora.id_270760132013458521.modules.mListview.MListView;
import com.jalvora.id_270760132013458521.modules.mLocation.MLocations;
import com.jalvora.id_270760132013458521.modules.mPdfViewer.MPdfViewer;
import com.jalvora.id_270760132013458521.modules.mQRScanner.MQRScanner;
import com.jalvora.id_270760132013458521.modules.mQuiz.MQuiz;
import com.jalvora.id_270760132013458521.modules.mRSSFeed.MRSSFeed;
import com.jalvora.id_270760132013458521.modules.mTopics.MTopics;
import com.jalvora.id_270760132013458521.modules.mWeb.MWeb;
import com.jalvora.id_270760132013458521.modules.mrcap.hereweare.MMrCapHereWeAre;
import com.jalvora.id_270760132013458521.modules.mrcap.login.MMrCapNotRegistered;
import com.jalvora.id_270760132013458521.modules.mrcap.says.MMRCapSays;
import com.jalvora.id_270760132013458521.modules.mrcap.serviceprogram.MMrCapServiceProgram;

import java.util.HashMap;

/**
 * This handler stores the Modules and the corresponding class names
 */
public final class ModulesList {

    /**
     * Keys are compared as exact strings, so a type id with extra spaces or a different format is
     * not found.
     */
    private final HashMap<String, ValuePair> modulesList = new HashMap<>();

    public ModulesList() {
        // Both keys map to MContent with content, so either type gives the same query prefix.
        // Example: in new style, mod_type 511429284477273786 gives class
        // content_511429284477273786.
        modulesList.put("208476396064867478", new ValuePair(MContent.class, "content"));
        modulesList.put("511429284477273786", new ValuePair(MContent.class, "content"));

        modulesList.put("208476396106810519", new ValuePair(MListView.class, "listitem"));

        modulesList.put("208476396232639642", new ValuePair(MWeb.class, "content"));
        modulesList.put("511438215601718978", new ValuePair(MWeb.class, "content"));

        modulesList.put("208476396299748509", new ValuePair(MGallery.class, "image"));

        modulesList.put("208476396274582684", new ValuePair(MDirections.class, "destination"));

        modulesList.put("208476396207473817", new ValuePair(MQRScanner.class, "qr"));

        // This key and 208476396316525726 both map to MMRCapSays with newsitem.
        modulesList.put("208476396173919384", new ValuePair(MMRCapSays.class, "newsitem"));

        modulesList.put("208476396257805467", new ValuePair(MTopics.class, "topics"));

        modulesList.put("243119060529710743", new ValuePair(MPdfViewer.class, "content"));

        modulesList.put("253318527589549292", new ValuePair(MRSSFeed.class, "content"));

        modulesList.put("310633664285247485", new ValuePair(MQuiz.class, "settings"));

        modulesList.put("506958707108611651", new ValuePair(MLocations.class, "marker"));

        modulesList.put("537494044066973289", new ValuePair(MForm.class, "forms"));

        // Here the name is content; ModulesListNew gives this key location, so the two tables
        // build different class names for it.
        modulesList.put("208476396392023201", new ValuePair(MMrCapHereWeAre.class,"content"));

        modulesList.put("208476396341691551", new ValuePair(MMrCapServiceProgram.class, "service"));

        modulesList.put("208476396316525726",  new ValuePair(MMRCapSays.class, "newsitem"));

        modulesList.put("208476396366857376",  new ValuePair(MMrCapNotRegistered.class, "offer"));

    }

    /**
     * Returns null for unknown keys, including a null key; since no stored value is null, the
     * containsKey check gives the same result as a plain get.
     */
    public ValuePair getModuleForKey(String key) {
        if(modulesList.containsKey(key)){
            return modulesList.get(key);
        }else {
            return null;
        }
    }
}
