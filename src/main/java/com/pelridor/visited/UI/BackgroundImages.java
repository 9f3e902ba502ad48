/*
 * Sets an ImageView's picture from a drawable resource id.
 */
package com.pelridor.visited.UI;

import android.widget.ImageView;

public final class BackgroundImages {
    public static void setBackground(int resource, ImageView imageView) {
        imageView.setImageResource(resource);
    }
}
