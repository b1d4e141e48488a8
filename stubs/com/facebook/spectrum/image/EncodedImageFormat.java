// Stand-in for Spectrum's image formats; the name is the javax.imageio format that writes it.
package com.facebook.spectrum.image;

public enum EncodedImageFormat {
  JPEG, PNG, WEBP, AVIF, GIF, HEIF
}
