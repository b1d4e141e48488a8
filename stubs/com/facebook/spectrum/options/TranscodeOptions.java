// Stand-in for Spectrum's transcode options: the encode requirement and an optional crop rectangle in the
// origin's pixels.
package com.facebook.spectrum.options;

import com.facebook.spectrum.requirements.EncodeRequirement;

import java.awt.Rectangle;

public class TranscodeOptions {
  public final EncodeRequirement encodeRequirement;
  public final Rectangle crop;

  private TranscodeOptions(Builder builder) {
    encodeRequirement = builder.encodeRequirement;
    crop = builder.crop;
  }

  public static Builder Builder(EncodeRequirement encodeRequirement) {
    return new Builder(encodeRequirement);
  }

  public static class Builder {
    private final EncodeRequirement encodeRequirement;
    private Rectangle crop;

    private Builder(EncodeRequirement encodeRequirement) {
      this.encodeRequirement = encodeRequirement;
    }

    /**
     * The mustBeExact flag is ignored in this stub, so the crop is always exact.
     */
    public Builder cropAbsoluteToOrigin(int left, int top, int right, int bottom, boolean mustBeExact) {
      crop = new Rectangle(left, top, right - left, bottom - top);
      return this;
    }

    public TranscodeOptions build() {
      return new TranscodeOptions(this);
    }
  }
}
