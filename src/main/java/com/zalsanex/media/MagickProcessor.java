/*
 * Converts image files with the JMagick bindings in two ways: it splits multi-frame files such as
 * PDFs into numbered per-page images, and it scales an image to a requested size, optionally
 * cropping it, after undoing its EXIF orientation. The Camel entry points pdf2jpeg and convert
 * read the directory, source, target and size from message headers, resolve each file name against
 * the resource directory with resolveInside, and then call split or bestFit. convertImage serves
 * ImageConverter callers directly. Each intermediate MagickImage is destroyed once its successor
 * exists, and the inner bestFit guards each destroy so it does not free the image it was given.
 */
package com.zalsanex.media;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import magick.ImageInfo;
import magick.MagickException;
import magick.MagickImage;

import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.Processor;
import org.apache.log4j.Logger;
import org.objectml.store.ImageConverter;

public class MagickProcessor implements Processor, ImageConverter {
  static Logger logger = Logger.getLogger(MagickProcessor.class);
  /**
   * Maps each mirrored EXIF orientation to the orientation left after flopImage. bestFit then
   * rotates by orientationRot, e.g. 5 becomes 8 and is rotated 270 degrees.
   */
  private static final HashMap<Integer, Integer> orientationFlipMap = new HashMap<Integer, Integer>() {
    {
      put(2, 1);
      put(4, 3);
      put(5, 8);
      put(7, 6);
    }
  };
  /**
   * Degrees of rotation for each orientation that only needs turning. Orientation 1, and any value
   * without an entry, is left unrotated.
   */
  private static final HashMap<Integer, Integer> orientationRot = new HashMap<Integer, Integer>() {
    {
      put(3, 180);
      put(6, 90);
      put(8, 270);
    }
  };
  /**
   * Edge lengths for named sizes. A name becomes a square box of that side, so medium gives 400 by
   * 400.
   */
  public static HashMap<String, Integer> namedSizes = new HashMap<String, Integer>() {
    {
      put("large", 800);
      put("medium", 400);
      put("small", 96);
    }
  };

  /**
   * Splits every frame, starting with the first.
   */
  public boolean split(File pdfFile, File jpegDirectory, String pathFormat
      ) throws MagickException {
    return split(pdfFile, jpegDirectory, pathFormat, 0, -1);
  }

  /**
   * Writes frames start to end minus one, counted from zero, each to a file named by formatting
   * pathFormat with the frame number counted from one. For example, start 0, end 2 and page%d.jpg
   * give page1.jpg and page2.jpg. It returns false if any write fails.
   */
  public boolean split(File pdfFile, File jpegDirectory, String pathFormat, int start, int end
      ) throws MagickException {
    ImageInfo sourceInfo = new ImageInfo(pdfFile.getAbsolutePath());
    MagickImage image = new MagickImage(sourceInfo);
    MagickImage[] frames =  image.breakFrames();
    
    int realStart = start;
    // A negative end means all frames, and an end past the frame count is clamped, so end -1 on a
    // 5-page file gives realEnd 5.
    int realEnd = (end < 0) ? frames.length 
        : (end < frames.length) ? end : frames.length;
    boolean result = true;
    
    for (int i = realStart; i < realEnd ; i++)  {
      MagickImage target = frames[i];
      target.setCompression(5);
      String targetFileName = String.format(pathFormat, i + 1);
      // resolveInside rejects a pattern whose formatted name would point outside jpegDirectory.
      target.setFileName(resolveInside(jpegDirectory, targetFileName).getAbsolutePath());
      // The &= makes one failure stick while the later frames are still written.
      result &= target.writeImage(sourceInfo);
    }
    
    // free all frames, not only the written ones
    for (int i = 0; i < frames.length ; i++)  {
      frames[i].destroyImages();
    }
    
    image.destroyImages();
    return result;
  }

  public void process(Exchange exchange) throws Exception {
    pdf2jpeg(exchange);
  }

  /**
   * start and end are unboxed when passed to split, so both the convert.frame.start and
   * convert.frame.end headers must be present.
   */
  public void pdf2jpeg(Exchange exchange) throws MagickException {
    Message in = exchange.getIn();
    String  targetDirStr = in.getHeader("resource.directory", String.class);
    String  pdfFile = in.getHeader("convert.source", String.class);
    String  pattern = in.getHeader("convert.pattern", String.class);
    Integer  start = in.getHeader("convert.frame.start", Integer.class);
    Integer  end = in.getHeader("convert.frame.end", Integer.class);
    
    // By default the source is preview.pdf in the resource directory, and the pages are written
    // beside it as page1.jpg, page2.jpg and so on.
    if (pdfFile == null) {
      pdfFile = "preview.pdf";
    }
    
    if (pattern == null) {
      pattern = "page%d.jpg";
    }

    File targetDir = new File(targetDirStr); 
    split(resolveInside(targetDir, pdfFile), targetDir, 
        pattern, start, end);
  }

  /**
   * Scales without cropping, so the shorter side matches the requested size and the longer side is
   * left larger.
   */
  public void convert(Exchange exchange) throws MagickException {
    Message in = exchange.getIn();

    String resourceLoc = in.getHeader("resource.directory", String.class);
    String source = in.getHeader("convert.source", String.class);
    String target = in.getHeader("convert.target", String.class);
    String dimensions = in.getHeader("convert.dimensions", String.class);

    File resourceDir = new File(resourceLoc); 
    File sourceFile = resolveInside(resourceDir, source); 
    File targetFile = resolveInside(resourceDir, target);

    // dimensions takes the form WxH or a key of namedSizes.
    Dimension targetDim = parseDimensions(dimensions);
    bestFit(sourceFile, targetFile, targetDim, false);
  }

  /**
   * Both paths are normalised to absolute form, so .. segments are resolved before the comparison.
   * For example, dir /res with name ../etc/x becomes /etc/x, which does not start with /res and is
   * rejected. Path.startsWith compares whole name elements, so /res2 does not count as inside
   * /res.
   */
  private static File resolveInside(File dir, String name) {
    File file = new File(dir, name);
    Path base = dir.toPath().toAbsolutePath().normalize();
    if (!file.toPath().toAbsolutePath().normalize().startsWith(base)) {
      throw new IllegalArgumentException("Path outside of directory " + dir + ": " + name);
    }
    return file;
  }
  
  final static Pattern dimensionPattern = Pattern.compile("([0-9]*)x([0-9]*)");
  
  /**
   * The WxH form is tried before names: 800x600 gives 800 by 600, small gives 96 by 96, and
   * anything else gives null.
   */
  private static Dimension parseDimensions(String dimensions) {
    Dimension dim = null;
    Matcher matcher = dimensionPattern.matcher(dimensions);
    if (matcher.matches()) {
      int w = Integer.parseInt(matcher.group(1));
      int h = Integer.parseInt(matcher.group(2));
      dim = new Dimension(w,h);
    } else {
      Integer d = namedSizes.get(dimensions);
      if (d != null) {
        dim = new Dimension(d, d);
      }
    } 
    return dim;
  }

  
  public boolean convertImage(File origFile, File targetFile, Dimension wantedDimension)
      throws MagickException {
    return bestFit(origFile, targetFile, wantedDimension, true);
  }

  /**
   * Looks up the square edge for the name and scales without cropping.
   */
  public boolean convertImage(File origFile, File targetFile, String namedSize)
      throws MagickException {
    Integer size = namedSizes.get(namedSize);
    Dimension dim = new Dimension(size, size);
    return bestFit(origFile, targetFile, dim, false);
  }

  /**
   * Loads the file, delegates to the inner bestFit, and then frees the loaded image, because the
   * inner method leaves its source alone.
   */
  public boolean bestFit(File origFile, File targetFile, Dimension wantedDimension, boolean crop)
      throws MagickException {
    
    ImageInfo sourceInfo = new ImageInfo(origFile.getAbsolutePath());
    MagickImage image = new MagickImage(sourceInfo);
    ImageInfo targetInfo = new ImageInfo(targetFile.getAbsolutePath());
    boolean result = bestFit(image, targetInfo, targetFile, wantedDimension, crop);
    image.destroyImages();
    return result;
  }
  
  boolean bestFit(MagickImage source, ImageInfo targetInfo, File targetFile,
      Dimension wantedDimension, boolean crop) throws MagickException {

    MagickImage target = source;
    int orient = 1;
    try {
      // A missing or unparsable orientation stays at 1, which means no correction, and a parse
      // failure is only logged.
      String orientString = source.getImageAttribute("exif:Orientation");
      if (orientString != null) {
        orient = Integer.parseInt(orientString);
      }
    } catch (Exception e) {
      logger.warn("Error parsing exif:Orientation.", e);
    }
    
    // Mirrored orientations are flopped first, which turns them into a plain rotation case, so at
    // most one flop and one rotation are applied.
    if(orientationFlipMap.containsKey(orient)) {
      MagickImage saved = target;
      target = saved.flopImage();
      if (saved != source) {
        saved.destroyImages();
      }
      orient = orientationFlipMap.get(orient);
    }
    Integer rotate = orientationRot.get(orient);
    if (rotate != null) {
      MagickImage saved = target;
      target = saved.rotateImage(rotate);
      if (saved != source) {
        saved.destroyImages();
      }
    }

    // The size is read after rotation, so a 90 or 270 degree turn swaps width and height before
    // scaling.
    Dimension origDim = target.getDimension();
    double origW = origDim.getWidth();
    double origH = origDim.getHeight();

    double targetW = wantedDimension.getWidth();
    double targetH = wantedDimension.getHeight();

    // compute scaled dimension
    double x = 0, y = 0;
    double  nw, nh;

    // Scales so that the shorter side matches the box. For a 1600x1200 landscape into 400x400, nh
    // is 400, nw is 533.3, and x is 66.7, the left offset that centres the crop. Square and
    // portrait images fix the width instead and are centred vertically with y.
    if (origW > origH) {
      nh = targetH; 
      nw = (origW * nh) / origH;
      x = (nw - targetW) / 2;
    } else {
      nw = targetW; 
      nh = (origH * nw) / origW;
      y = (nh - targetH) / 2;
    }

    MagickImage scaled = target.scaleImage(
        (int) Math.round(nw), (int) Math.round(nh));
    if (target != source) {
      target.destroyImages();
    }
    
    if (crop) {
      // The offsets are truncated toward zero, so the crop can sit a fraction of a pixel off
      // centre.
      target = scaled.cropImage(new Rectangle((int) x, (int) y, 
        (int) targetW, (int) targetH));
      scaled.destroyImages();
    } else {
      target = scaled;
    }
    
    target.setCompression(5);
    target.setFileName(targetFile.getAbsolutePath());
    // The pixels are now upright, so the tag is reset to 1. Otherwise viewers would rotate the
    // image a second time.
    target.setImageAttribute("exif:Orientation", "1");
    boolean result = target.writeImage(targetInfo);
    target.destroyImages();
    
    return result;
  }
}
