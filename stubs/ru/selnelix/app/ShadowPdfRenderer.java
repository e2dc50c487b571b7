/*
 * Stand-in for Android's native PdfRenderer, which cannot run under Robolectric (its constructor
 * needs the device's PDF library). A Robolectric shadow of PdfRenderer and its Page, used by the
 * tests through @Config(shadows = …): it reads the page count and each page's MediaBox size from
 * the PDF itself, and render leaves the bitmap as the caller filled it.
 */
package ru.selnelix.app;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
  private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
  private static final Pattern BOX = Pattern.compile(
      "/MediaBox\\s*\\[\\s*([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s+([-\\d.]+)\\s*\\]");

  @RealObject private PdfRenderer real;
  private final List<int[]> sizes = new ArrayList<>();

  @Implementation
  protected void __constructor__(ParcelFileDescriptor input) throws IOException {
    // The descriptor stays open: its owner closes it.
    String text = new String(new FileInputStream(input.getFileDescriptor()).readAllBytes(), StandardCharsets.ISO_8859_1);
    if (!text.startsWith("%PDF-")) throw new IOException("Not a PDF");
    Matcher inherited = BOX.matcher(text);
    int[] fallback = inherited.find() ? size(inherited) : new int[]{612, 792};
    for (String object : text.split("endobj")) {
      if (!PAGE.matcher(object).find()) continue;
      Matcher box = BOX.matcher(object);
      sizes.add(box.find() ? size(box) : fallback);
    }
    if (sizes.isEmpty()) throw new IOException("No pages");
  }

  private static int[] size(Matcher box) {
    return new int[]{
        (int) (Double.parseDouble(box.group(3)) - Double.parseDouble(box.group(1))),
        (int) (Double.parseDouble(box.group(4)) - Double.parseDouble(box.group(2)))};
  }

  @Implementation
  protected int getPageCount() {
    return sizes.size();
  }

  @Implementation
  protected PdfRenderer.Page openPage(int index) {
    if (index < 0 || index >= sizes.size()) throw new IllegalArgumentException("Invalid page index");
    return Shadow.newInstance(PdfRenderer.Page.class, new Class<?>[]{PdfRenderer.class, int.class}, new Object[]{real, index});
  }

  @Implementation
  protected void close() { }

  @Implements(PdfRenderer.Page.class)
  public static class ShadowPage {
    private int[] size;

    @Implementation
    protected void __constructor__(PdfRenderer renderer, int index) {
      size = ((ShadowPdfRenderer) Shadow.extract(renderer)).sizes.get(index);
    }

    @Implementation
    protected int getWidth() {
      return size[0];
    }

    @Implementation
    protected int getHeight() {
      return size[1];
    }

    @Implementation
    protected void render(Bitmap destination, Rect clip, Matrix transform, int mode) { }

    @Implementation
    protected void close() { }
  }
}
