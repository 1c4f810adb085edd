/*
 * Lets browser-side script calls reach Java. A class is loaded from a model path, a one-argument
 * public method is found by name, and it is invoked either with a PropertyItem from the current
 * design element or with the whole request map. Results come back as a string: a DataSet uses its
 * own JSON form, a String is passed through in the map branch, and anything else is serialized by
 * JSONUtil. Reflection failures are printed and rethrown unchecked.
 */
package com.callavel.designer.util;

import com.callavel.studio.data.DataSet;
import com.callavel.studio.ui.editors.util.XuiDynJavaManager;
import com.callavel.studio.ui.editors.xui.PropertyItem;
import com.callavel.studio.ui.editors.xui.XuiElement;
import com.callavel.studio.util.JSONUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;

public class JsCallJavaUtil {

    /**
     * Returns the first public method, inherited ones included, that is named methodName and has
     * exactly one parameter; overloads of other arity are passed over, and null means none
     * matched.
     */
    public static Method getMethod(Class cls, String methodName) {
        for (Method m : cls.getMethods()) {
            if (m.getName().equals(methodName)) {
                Class[] paramTypes = m.getParameterTypes();
                if (paramTypes.length == 1) {
                    try {
                        return cls.getMethod(methodName, paramTypes);
                    } catch (SecurityException e) {
                        e.printStackTrace();
                    } catch (NoSuchMethodException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return null;
    }

    public static String executeJavaMethod(String serverPath, String className, String methodName, Map<String, Object> params) {

        try {
            Class cls = XuiDynJavaManager.getModelClass(serverPath, className);
            // For a class whose modifiers include static, no object is built and the Class object
            // itself becomes the invocation target.
            Object instance = cls;
            if (!Modifier.isStatic(cls.getModifiers())){
                instance = cls.newInstance();
            }
            Method m = getMethod(cls, methodName);
            if (m == null) {
                throw new RuntimeException("类" + className + "方法" + methodName + "不存在！");
            } else {
                Class[] paramTypes = m.getParameterTypes();

                // Matched by type name suffix, so any class named PropertyItem in any package
                // selects this branch; paramTypes[0] exists because getMethod only returns
                // one-argument methods.
                if (paramTypes[0].getName().contains(".PropertyItem")) {
                    XuiElement element = (XuiElement) params.get("currentXuiElement");
                    String propertyName = (String) params.get("propertyItem");
                    if (element != null) {
                        // Defaults to the element's first property; a propertyItem name in params
                        // replaces it.
                        PropertyItem propertyItem = (PropertyItem) element.getPropertyList().get(0) ;
                        if(propertyName!=null){
                            propertyItem = element.getPropertyItem(propertyName);
                        }
                        Method executeMethod = cls.getMethod(methodName, paramTypes);
                        Object rtn = executeMethod.invoke(instance, propertyItem);
                        if (rtn instanceof DataSet) {
                            return ((DataSet) rtn).toJsonString();
                        } else {
                            return JSONUtil.serialize(rtn);
                        }
                    }
                    // Without a currentXuiElement entry the method is not invoked at all.
                    return "";

                } else {
                    Method executeMethod = cls.getMethod(methodName, paramTypes);
                    // The map is passed as is, so the callee sees every request key, including
                    // those callers add such as currentXuiElement and xuiDataModel.
                    Object rtn = executeMethod.invoke(instance, params);
                    if (rtn instanceof DataSet) {
                        return ((DataSet) rtn).toJsonString();
                    } else if (rtn instanceof String) {
                        return ((String) rtn);
                    } else {
                        return JSONUtil.serialize(rtn);
                    }
                }
            }
        } catch (InstantiationException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (SecurityException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }
}
