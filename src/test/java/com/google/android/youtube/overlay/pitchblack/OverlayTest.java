/*
 * Robolectric tests that load the built resource-only overlay APK through the framework and check
 * it as a whole: no code, the right target package, a signed manifest, R ids that match lookups by
 * name, and colours, themes, styles and drawables that follow dark-theme rules. Each test lists
 * R's static int fields with fields(), reads each id with getInt(null), and resolves it through
 * the shared resources object or through a fresh theme from theme(). The helpers brightest and
 * assertLight turn packed ARGB ints into per-channel checks.
 */
package com.google.android.youtube.overlay.pitchblack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.TypedValue;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Loads the APK that the build made, as Android would, and checks each job of the overlay through R. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {
  /**
   * Taken from R's own package, so the tests follow wherever R is generated; the expected target
   * below is this name with ".overlay.pitchblack" removed, so a.b.overlay.pitchblack expects a.b.
   */
  private static final String PACKAGE = R.class.getPackage().getName();
  private final Resources resources = RuntimeEnvironment.getApplication().getResources();

  @Test
  public void apkIsASignedOverlayOfTheTargetWithNoCode() throws Exception {
    PackageInfo info = RuntimeEnvironment.getApplication().getPackageManager().getPackageInfo(PACKAGE, 0);
    assertEquals(0, info.applicationInfo.flags & ApplicationInfo.FLAG_HAS_CODE);
    assertEquals(PACKAGE.replace(".overlay.pitchblack", ""), info.overlayTarget);
    Properties config = new Properties();
    // The build's test config supplies the path of the APK file, which is opened directly to look
    // at its entries.
    try (InputStream in = getClass().getResourceAsStream("/com/android/tools/test_config.properties")) {
      config.load(in);
    }
    try (JarFile apk = new JarFile(config.getProperty("android_resource_apk"), true)) {
      assertNull(apk.getEntry("classes.dex"));
      JarEntry manifest = apk.getJarEntry("AndroidManifest.xml");
      // JarFile, opened with verify set to true, checks an entry's signature only after its bytes
      // have been read to the end, so getCodeSigners would return null without this read.
      apk.getInputStream(manifest).readAllBytes();
      assertNotNull("unsigned", manifest.getCodeSigners());
    }
  }

  @Test
  public void everyFieldOfRNamesItsResourceUnderThatId() throws Exception {
    for (Class<?> type : R.class.getClasses()) {
      for (Field field : fields(type)) {
        // Style names use dots, but R stores them with underscores, so Platform_AppCompat_Light is
        // looked up as Platform.AppCompat.Light.
        String name = type == R.style.class ? field.getName().replace('_', '.') : field.getName();
        assertEquals(type.getSimpleName() + "/" + name, field.getInt(null),
            resources.getIdentifier(name, type.getSimpleName(), PACKAGE));
      }
    }
  }

  @Test
  public void coloursAreBlackSurfacesLightTextAndVisibleAccents() throws Exception {
    for (Field field : fields(R.color.class)) {
      String name = field.getName();
      int colour = resources.getColor(field.getInt(null), null);
      // The branches are tried in order and the first match wins, so a name matching both text and
      // background is held to the text rule; names matching no pattern are not checked.
      if (name.equals("full_transparent")) {
        assertEquals(name, 0, Color.alpha(colour));
      } else if (name.matches(".*(text|font|foreground|label|controls).*")) {
        assertLight(name, colour);
      } else if (name.matches(".*(pressed|selected).*")) {
        // Pressed and selected colours must be opaque, not pure black and dark, with no channel at
        // 0x60 or above: 0xFF202020 passes and 0xFF606060 fails.
        assertTrue(name, colour != Color.BLACK && Color.alpha(colour) == 0xff && brightest(colour) < 0x60);
      } else if (name.matches(".*(background|bg|window|dialog|panel|app_bar|color_primary|primary_material"
          + "|primary_dark_material|material_blue_grey|quantum_black_100|video_trim_view_container_bottom).*")) {
        assertEquals(name, Color.BLACK, colour);
      } else if (name.matches(".*(accent|link|glow|red|teal|cursor).*")) {
        // Accents must be opaque with at least one strong channel: 0xFFFF0000 passes on red alone.
        assertTrue(name, Color.alpha(colour) == 0xff && brightest(colour) >= 0x80);
      }
    }
  }

  @Test
  public void settingsThemeSetsEveryAttrFromTheOverlaysColoursOnABlackWindow() throws Exception {
    Resources.Theme theme = theme(R.style.Theme_YouTube_Settings);
    TypedValue value = new TypedValue();
    for (Field field : fields(R.attr.class)) {
      String name = field.getName();
      // With resolveRefs true, references are followed, so value.resourceId names the colour that
      // finally supplied value.data, and it must come from this package.
      assertTrue(name, theme.resolveAttribute(field.getInt(null), value, true));
      assertEquals(name, "color", resources.getResourceTypeName(value.resourceId));
      assertEquals(name, PACKAGE, resources.getResourcePackageName(value.resourceId));
      if (name.equals("colorAccent")) {
        assertTrue(name, value.data != Color.BLACK && Color.alpha(value.data) == 0xff);
      } else {
        assertEquals(name, Color.BLACK, value.data);
      }
    }
    assertEquals(Color.BLACK, resolve(theme, android.R.attr.windowBackground));
  }

  @Test
  public void baseLightThemeGivesABlackWindowAndLightText() {
    Resources.Theme theme = theme(R.style.Platform_AppCompat_Light);
    assertEquals(Color.BLACK, resolve(theme, android.R.attr.windowBackground));
    assertLight("textColorPrimary", resolve(theme, android.R.attr.textColorPrimary));
  }

  @Test
  public void mediaRouteChooserTextIsLightOnBlack() throws Exception {
    List<Field> styles = fields(R.style.class);
    styles.removeIf(field -> !field.getName().startsWith("Widget_MediaRouter_ChooserText"));
    // Pinning the count makes the test fail if one of these styles is renamed or dropped rather
    // than silently skipped.
    assertEquals(7, styles.size());
    for (Field field : styles) {
      TypedArray attrs = theme(field.getInt(null)).obtainStyledAttributes(new int[] {android.R.attr.textColor});
      // The default of black fails assertLight, so a style that sets no textColor fails here too.
      assertLight(field.getName(), attrs.getColor(0, Color.BLACK));
      attrs.recycle();
    }
  }

  @Test
  public void everyDrawableLoadsAsABlankPlaceholder() throws Exception {
    for (Field field : fields(R.drawable.class)) {
      // The cast throws if any drawable is not a bitmap; only the top-left pixel is checked for
      // full transparency.
      Bitmap bitmap = ((BitmapDrawable) resources.getDrawable(field.getInt(null), null)).getBitmap();
      assertEquals(field.getName(), 0, Color.alpha(bitmap.getPixel(0, 0)));
    }
  }

  private Resources.Theme theme(int style) {
    Resources.Theme theme = resources.newTheme();
    // Forcing the style lets its values replace anything already in the new theme.
    theme.applyStyle(style, true);
    return theme;
  }

  private static int resolve(Resources.Theme theme, int attr) {
    TypedValue value = new TypedValue();
    // Fails the test when the attribute is unset; for a colour, data holds the packed ARGB value.
    assertTrue(theme.resolveAttribute(attr, value, true));
    return value.data;
  }

  private static int brightest(int colour) {
    return Math.max(Color.red(colour), Math.max(Color.green(colour), Color.blue(colour)));
  }

  private static void assertLight(String name, int colour) {
    // Alpha and all three channels must be at least 0x80: 0xFFE0E0E0 passes, while 0xFFFF8000
    // fails because its blue is 0.
    int dimmest = Math.min(Color.red(colour), Math.min(Color.green(colour), Color.blue(colour)));
    assertTrue(name + " is not light: " + Integer.toHexString(colour), Color.alpha(colour) >= 0x80 && dimmest >= 0x80);
  }

  private static List<Field> fields(Class<?> type) {
    List<Field> fields = new ArrayList<>();
    for (Field field : type.getFields()) {
      // Keeps only static int ids, which leaves out int[] arrays and any field of another type.
      if (Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
        fields.add(field);
      }
    }
    return fields;
  }
}
