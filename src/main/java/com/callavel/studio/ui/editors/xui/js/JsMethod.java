package com.callavel.studio.ui.editors.xui.js;

/**
 * js方法
 *
 */
public class JsMethod {
}
