/*
 * Pairs a module class with the name that MainFragment joins to a type or module id to form a
 * Parse query class.
 */
package com.jalvora.id_270760132013458521.modules;

public class ValuePair {

    private Class <?> clazz;
    private String className;

    public ValuePair(Class<?> clazz, String className){
        this.clazz = clazz;
        this.className = className;
    }

    public Class<?> getClazz() {
        return clazz;
    }

    public String getClassName(){
        return className;
    }
}
