package com.lanterio.pandaclock;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;

/**
 * Detaches the drawables of a view tree and empties its groups. Bitmaps are left alone, since
 * Resources shares them with the next screen that loads the same drawable.
 */
public class RecycleUtils {

  public static void recursiveRecycle(View root) {
    Drawable background = root.getBackground();
    if (background != null) {
      background.setCallback(null);
      root.setBackground(null);
    }

    if (root instanceof ImageView) {
      ImageView imageView = (ImageView) root;
      Drawable image = imageView.getDrawable();
      if (image != null) {
        image.setCallback(null);
        imageView.setImageDrawable(null);
      }
    }

    if (root instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) root;
      for (int i = 0; i < group.getChildCount(); i++) {
        recursiveRecycle(group.getChildAt(i));
      }
      // An AdapterView does not support removeAllViews; its adapter owns the children.
      if (!(root instanceof AdapterView)) {
        group.removeAllViews();
      }
    }
  }
}
