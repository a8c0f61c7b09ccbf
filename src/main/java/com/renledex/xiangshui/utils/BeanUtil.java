/*
 * Makes a deep copy by serializing the object into an in-memory byte array and reading it back, so
 * the copy shares no objects with the source.
 */
package com.renledex.xiangshui.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BeanUtil {

    /**
     * 深拷贝: the object must be Serializable. Returns null if it cannot be copied.
     */
    @SuppressWarnings("unchecked")
    public static <T> T cloneTo(T src) {
        if (src == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bos);
            out.writeObject(src);
            out.close();
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray()));
            // The object read back has the same runtime class as src, so the unchecked cast holds.
            // If any object in the graph is not Serializable, the exception is logged and null is
            // returned.
            T dest = (T) in.readObject();
            in.close();
            return dest;
        } catch (Exception e) {
            LogUtil.e("BeanUtil", "cloneTo fail:" + e);
            return null;
        }
    }
}
