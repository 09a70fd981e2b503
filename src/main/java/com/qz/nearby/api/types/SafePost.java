package com.qz.nearby.api.types;

import java.io.IOException;

// Post whose save silently ignores IO errors
class SafePost extends Post {
    /**
     * No throws clause, so callers of save() on SafePost types need no IOException handling.
     */
    @Override
    public void save() {
        try {
            super.save();
        } catch (IOException e) {
        }
    }
}
