package com.jalvora.id_270760132013458521.application.util;

/**
 * Lets an adapter tell its owner that something changed in a row, e.g. MTopicsArrayAdapter after
 * a topic subscription was toggled.
 */
public interface GenericAdapterCallBack {

    void genericAdapterCallBack();
}
