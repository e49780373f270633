package com.jalvora.id_270760132013458521.modules.mTopics;

/**
 * A topic the user can subscribe to: its title and description, and the id that names its push
 * channel (a Parse object id or the topic's "id" in the module JSON).
 */
public class MTopicItems {

    private String title;
    private String description;
    private String objectId;

    public MTopicItems(String title, String description, String objectId) {
        this.title = title;
        this.description = description;
        this.objectId = objectId;
    }

    public String getTitle() {
        return title;
    }

    public String getObjectId() {
        return objectId;
    }
}
