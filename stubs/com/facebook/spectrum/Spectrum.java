// Stand-in for Spectrum: transcode reads the source image, crops it and encodes it in the requirement's
// format and quality with javax.imageio.
package com.facebook.spectrum;

import com.facebook.spectrum.logging.SpectrumLogcatLogger;
import com.facebook.spectrum.options.TranscodeOptions;
import com.facebook.spectrum.requirements.EncodeRequirement;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Iterator;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

public class Spectrum {
  private Spectrum() {
  }

  /**
   * The logger and plugins are ignored in this stub, unlike Spectrum, which builds its codecs from
   * the plugins.
   */
  public static Spectrum make(SpectrumLogcatLogger logger, Object[] plugins) {
    return new Spectrum();
  }

  /**
   * The caller context is ignored here, unlike Spectrum, which passes it on to its logging.
   */
  public void transcode(EncodedImageSource source, EncodedImageSink sink, TranscodeOptions options, Object callerContext)
      throws IOException {
    BufferedImage image = ImageIO.read(source.file);
    if (image == null) {
      throw new IOException("Unsupported image " + source.file);
    }

    if (options.crop != null) {
      image = image.getSubimage(options.crop.x, options.crop.y, options.crop.width, options.crop.height);
    }

    EncodeRequirement requirement = options.encodeRequirement;
    Iterator<ImageWriter> writers = ImageIO.getImageWritersByFormatName(requirement.format.name());
    if (!writers.hasNext()) {
      throw new IOException("No encoder for " + requirement.format);
    }
    ImageWriter writer = writers.next();

    // JPEG has no alpha channel
    BufferedImage output = new BufferedImage(image.getWidth(), image.getHeight(),
        requirement.format.name().equals("JPEG") ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
    output.getGraphics().drawImage(image, 0, 0, null);

    ImageWriteParam param = writer.getDefaultWriteParam();
    if (param.canWriteCompressed()) {
      param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
      param.setCompressionQuality(requirement.quality / 100f);
    }

    try (ImageOutputStream out = ImageIO.createImageOutputStream(sink.file)) {
      writer.setOutput(out);
      writer.write(null, new IIOImage(output, null, null), param);
    } finally {
      writer.dispose();
    }
  }
}
