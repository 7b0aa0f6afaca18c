package com.dravevo.core.model;

/**
 * A host object added to every tab's web view under the given JavaScript name.
 */
public class XCloudJsModel {
    private Object object;
    private String objName;

    public XCloudJsModel(Object object, String objName) {
        this.object = object;
        this.objName = objName;
    }

    public Object getObject() {
        return object;
    }

    public String getObjName() {
        return objName;
    }
}
