/*
 * Clears the memory cache held by a given Picasso instance through its cache field.
 */
package com.squareup.picasso;

public class PicassoCache {

  public static void invalidatePicassoCache(Picasso picasso) {
    picasso.cache.clear();
  }

}
