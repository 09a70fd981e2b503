/*
 * Base post that adds a server id and a class-type string to Resource; here save() does nothing
 * and detail() returns null.
 */
package com.qz.nearby.api.types;

import java.io.IOException;
import java.util.Map;

public class Post extends Resource {

    public long id;
    private String mClassType;

    public void setClassType(String classType) {
        mClassType = classType;
    }

    public String getClassType() {
        return mClassType;
    }

    public void save() throws IOException {

    }

    protected Map<String, Object> detail() {
        return null;
    }

}
