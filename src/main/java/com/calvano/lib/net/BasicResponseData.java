package com.calvano.lib.net;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Base of the response entities. Serializable, so entities travel in Intent extras; it has no
 * fields, so ORMLite and fastjson see only the subclass's own.
 */
public class BasicResponseData implements Serializable {

    public BasicResponseData() {
    }

    /**
     * A copy without the null elements; null stays null.
     */
    protected <T> List<T> removeNullElementInList(List<T> list) {
        if (list == null) return null;
        List<T> result = new ArrayList<>(list.size());
        for (T t : list) {
            if (t != null) result.add(t);
        }
        return result;
    }
}
