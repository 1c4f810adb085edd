/*
 * Offers a run method that yields null, producing no result object.
 */
package com.callavel.studio.ui.exjface;

public class CommonDlgOpenAction {

    public Object run() {
        return null;
    }

}
