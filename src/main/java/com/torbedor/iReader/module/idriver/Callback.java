/*
 * A single reply hook: a bundle plus any extra values, of whatever types the module chooses.
 */
package com.torbedor.iReader.module.idriver;

import android.os.Bundle;

/**
 * Reply of a module (plugin) to a request.
 */
public interface Callback {
    void onReply(Bundle bundle, Object... args);
}
