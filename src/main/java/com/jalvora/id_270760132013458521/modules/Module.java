/*
 * Holds a module's class with its entry name; only the entry name can be read back.
 */
package com.jalvora.id_270760132013458521.modules;

public class Module {

    private Class <?> clazz;
    private String entryClass;

    public Module(Class<?> clazz, String entryClass){
        this.clazz = clazz;
        this.entryClass = entryClass;
    }

    public String getEntryClass(){
        return entryClass;
    }

}
