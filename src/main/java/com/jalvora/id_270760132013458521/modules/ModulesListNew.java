/*
 * Keeps a second table from the same module type ids to Module objects holding the same classes
 * and, apart from one key, the same entry names as ModulesList. Each Module exposes only its entry
 * name, so callers of this table get no class back. The table is filled once at construction and
 * never changed; lookups return the stored Module or null.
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
public final class ModulesListNew {

    /**
     * Same keys as ModulesList; only the entry name of MMrCapHereWeAre differs.
     */
    private final HashMap<String, Module> modulesList = new HashMap<>();

    /**
     * Holds 19 entries, one per key, matching ModulesList key for key.
     */
    public ModulesListNew() {
        // Two type ids map to MContent, and two to MWeb, as in ModulesList.
        modulesList.put("208476396064867478", new Module(MContent.class, "content"));
        modulesList.put("511429284477273786", new Module(MContent.class, "content"));

        modulesList.put("208476396106810519", new Module(MListView.class, "listitem"));

        modulesList.put("208476396232639642", new Module(MWeb.class, "content"));
        modulesList.put("511438215601718978", new Module(MWeb.class, "content"));

        modulesList.put("208476396299748509", new Module(MGallery.class, "image"));

        modulesList.put("208476396274582684", new Module(MDirections.class, "destination"));

        modulesList.put("208476396207473817", new Module(MQRScanner.class, "qr"));

        modulesList.put("208476396173919384", new Module(MMRCapSays.class, "newsitem"));

        modulesList.put("208476396257805467", new Module(MTopics.class, "topics"));

        modulesList.put("243119060529710743", new Module(MPdfViewer.class, "content"));

        modulesList.put("253318527589549292", new Module(MRSSFeed.class, "content"));

        modulesList.put("310633664285247485", new Module(MQuiz.class, "settings"));

        modulesList.put("537494044066973289", new Module(MForm.class, "forms"));

        // Listed after MForm here but before it in ModulesList; HashMap ignores insertion order,
        // so lookups are unaffected.
        modulesList.put("506958707108611651", new Module(MLocations.class, "marker"));

        // Gives location where ModulesList gives content for the same key, so an entry name read
        // from here differs for this type.
        modulesList.put("208476396392023201", new Module(MMrCapHereWeAre.class,"location"));

        modulesList.put("208476396341691551", new Module(MMrCapServiceProgram.class, "service"));

        modulesList.put("208476396316525726",  new Module(MMRCapSays.class, "newsitem"));

        modulesList.put("208476396366857376",  new Module(MMrCapNotRegistered.class, "offer"));

    }

    /**
     * Returns null for an unknown or null key; every stored value is non-null, so the containsKey
     * check matches a plain get.
     */
    public Module getModuleForKey(String key) {
        if(modulesList.containsKey(key)){
            return modulesList.get(key);
        }else {
            return null;
        }
    }
}
