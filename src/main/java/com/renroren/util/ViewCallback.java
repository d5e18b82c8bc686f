package com.renroren.util;

import android.view.View;

/**
 * Receives a view, e.g. to fill it in
 */
public interface ViewCallback {
    void accept(View view);
}
