package com.obdelio.guiutil;

import com.obdelio.util.SystemUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

public final class AWTUtil
{
    private AWTUtil()
    {
    }

    //Current display scaling, a percentage (100 = no scaling).
    //0 means not set yet. A value < -100 means that the system itself
    //scales the display (e.g., -200 for 2x).
    private static int displayScaling;

    //Sets the current display scaling according to the given preference,
    //after checking it with checkDisplayScaling().
    public static int setDisplayScaling(int displayScaling)
    {
		displayScaling = checkDisplayScaling(displayScaling);

		// Only positive scaling above 100 means this code scales pixels itself, so JavaFX must not
		// scale a second time.
		if( displayScaling > 100 )
		{
			//Disable JavaFX's own HiDPI support.
			System.setProperty("prism.allowhidpi", "false");
		}

		AWTUtil.displayScaling = displayScaling;
		return AWTUtil.displayScaling;
    }

    //Check displayScaling value against the system display scaling and
    //the 100%..400% range.
    //@return
    //the system display scaling if the system itself scales the display or if
    //the given value is out of range; otherwise the given value, made positive.
    public static int checkDisplayScaling(int displayScaling)
    {
        // Reads the system value first, so a display the system already scales (below -100)
        // overrides any preference passed in.
        int systemDisplayScaling = getSystemDisplayScaling();

		if( systemDisplayScaling < -100 )
		{
			//A HiDPI display: better use the system displayScaling value
			//as such.
			return systemDisplayScaling;
		}

		// -100 means 1x scaled by the system, which is the same as no scaling, so it is folded
		// into the positive range.
		if( displayScaling == -100 )
		{
			displayScaling = 100;
		}

		if( 100 <= displayScaling && displayScaling <= 400 )
		{
			return displayScaling;
		}
		else if( displayScaling < -100 && displayScaling >= -400 )
		{
			return -displayScaling;
		}
		else
		{
			return systemDisplayScaling;
		}
    }


    //Returns the system display scaling as a percentage: 100 = no scaling.
    //A negative value (e.g., -200 for 2x) means that the system itself
    //scales the display.
    public static int getSystemDisplayScaling()
    {
		if( GraphicsEnvironment.isHeadless() )
		{
			return 100;
		}

		int displayScaling = 100;

		Toolkit toolkit = Toolkit.getDefaultToolkit();

		// From Java 9 on, the default transform carries the scale the system applies, e.g. scaleX
		// 2.0 gives -200.
		if( SystemUtil.javaVersionNumber().compareTo(SystemUtil.JAVA_9_0_0) >= 0 )
		{
			//Java 9 or later.
			GraphicsConfiguration gc = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getDefaultConfiguration();
			AffineTransform at = gc.getDefaultTransform();

			//The cast to int discards the fraction.
			displayScaling = (int)(at.getScaleX() * - 100);
			if( displayScaling == -100 )
			{
				displayScaling = 100;
			}
		}
		else if( SystemUtil.IS_MAC_OS )
		{
			Object value = toolkit.getDesktopProperty("apple.awt.contentScaleFactor");
			// The instanceof test also rejects null, so the null check is redundant but harmless.
			if( value != null && value instanceof Float )
			{
				displayScaling = (int)(((Float) value).floatValue() * -100);
				if( displayScaling == -100 )
				{
					displayScaling = 100;
				}
			}
			else
			{
				//Fall back to the private "scale" field of the screen device.
				GraphicsDevice gd = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

				try
				{
					// Reflection failures of any kind leave displayScaling at 100.
					Field scaleField = gd.getClass().getDeclaredField("scale");
					if( scaleField != null )
					{
						scaleField.setAccessible(true);
						value = scaleField.get(gd);

						if( value != null && value instanceof Integer )
						{
							// An Integer scale of 2 gives -200.
							displayScaling = ((Integer) value).intValue() *  - 100;
							if( displayScaling == -100 )
							{
								displayScaling = 100;
							}
						}
					}
				}
				catch( Exception ignored )
				{
				}
			}
		}
		else if( SystemUtil.IS_WINDOWS )
		{
			// On Windows before Java 9, the scale is derived from DPI relative to 96, e.g. 144 DPI
			// gives 100*144/96 = 150, a positive value that this code applies itself.
			int resolution = toolkit.getScreenResolution();
			if( resolution > 96 )
			{
				displayScaling = 100 * resolution / 96;
			}
		}

		// Only reached when no scaling was detected, so a detected system scaling is never
		// overridden by the screen height heuristic.
		if( displayScaling == 100 )
		{
			//Very tall screen: assume a HiDPI display.
			if( toolkit.getScreenSize().height >= 2000 )
			{
				displayScaling = 150;
			}
		}

		return displayScaling;
    }

    public static int getDisplayScaling()
    {
		// Lazy initialisation: 0 means not computed yet, and setDisplayScaling() never stores 0
		// because checkDisplayScaling() never returns it.
		if( displayScaling == 0 )
		{
			//setDisplayScaling() calls checkDisplayScaling() internally.
			setDisplayScaling(-1);
		}

		return displayScaling;
    }

    //Get scaled value of an int pixel measurement.
    public static int px(int value)
    {
		int displayScaling = getDisplayScaling();
		// Negative (system-scaled) values and 100 leave the value unchanged, since the system
		// already scales or no scaling is needed.
		if( displayScaling > 100 )
		{
			// Integer division truncates, e.g. 3 px at 150 gives 4, not 4.5.
			value = (value * displayScaling) / 100;
		}

		return value;
    }

    //Get scaled value of a float pixel measurement.
    public static float px(float value)
    {
		int displayScaling = getDisplayScaling();
		if( displayScaling > 100 )
		{
			value = (value * displayScaling) / 100f;
		}

		return value;
    }

    //Get scaled value of a double pixel measurement.
    public static double px(double value)
    {
		int displayScaling = getDisplayScaling();
		if( displayScaling > 100 )
		{
			value = (value * displayScaling) / 100.0;
		}

		return value;
    }

    //'virtual' px: Convert an int scaled pixel measurement back to an
    //unscaled one.
    public static int vpx(int value)
    {
		int displayScaling = getDisplayScaling();
		if( displayScaling > 100 )
		{
			// Truncation means vpx(px(v)) may differ from v, e.g. px(3)=4 at 150, and vpx(4)=2.
			value = (value * 100) / displayScaling;
		}

		return value;
    }

    //'virtual' px: Convert a double scaled pixel measurement back to an
    //unscaled one.
    public static double vpx(double value)
    {
		int displayScaling = getDisplayScaling();
		if( displayScaling > 100 )
		{
			value = (value * 100) / displayScaling;
		}

		return value;
    }

    //Like Font.deriveFont() and adapted to HiDPI display.
    public static Font pxDeriveFont(Font font, int style, int sizeIncrement)
    {
		return font.deriveFont(style, (float)derivedFontSize(font, sizeIncrement));
    }

    private static double derivedFontSize(Font font, int sizeIncrement)
    {
		double originalSize = font.getSize();

		double derivedSize = originalSize;
		if( sizeIncrement != 0 )
		{
			int displayScaling = getDisplayScaling();

			if( displayScaling > 100 )
			{
				//sizeIncrement is expressed in unscaled pixels.
				derivedSize = px(vpx(originalSize) + sizeIncrement);
			}
			else
			{
				derivedSize = originalSize + sizeIncrement;
			}
		}

		// A non-positive result keeps the original size, so a large negative increment never
		// yields an empty font.
		return (derivedSize > 0.0)? derivedSize: originalSize;
    }

    //result in px
    public static int pxFontSize(Font font, int sizeIncrement)
    {
		return (int)Math.rint(derivedFontSize(font, sizeIncrement));
    }

    //--------------------------------------------------------------------------

    //@return true if drawing thin rectangles is affected by a bug
    //of the underlying Java graphics.
    public static boolean hasDrawThinRectBug()
    {
        // The flag is set before detection, so detection runs at most once even if it throws;
        // there is no synchronisation.
        if( !bugsDetected )
        {
            bugsDetected = true;
            detectBugs();
        }

        return drawThinRectBug;
    }

    //@return true if drawing unscaled images is affected by a bug
    //of the underlying Java graphics.
    public static boolean hasDrawUnscaledImageBug()
    {
        if( !bugsDetected )
        {
            bugsDetected = true;
            detectBugs();
        }

        return drawUnscaledImageBug;
    }

    private static void detectBugs()
    {
        // Both bugs apply only when the system itself scales the display (a value below -100).
        boolean hidpi = (getDisplayScaling() < -100);

        drawThinRectBug = (!SystemUtil.IS_APPLE_JAVA && hidpi);
        drawUnscaledImageBug = (!SystemUtil.IS_MAC_OS && hidpi);
    }

    private static boolean bugsDetected = false;
    private static boolean drawThinRectBug = false;
    private static boolean drawUnscaledImageBug = false;



    //Text rendering hints used with Graphics2D.

    private static final Object FRACTIONALMETRICS_FLAG =
        RenderingHints.VALUE_FRACTIONALMETRICS_OFF;

    private static final Object TEXT_ANTIALIAS_FLAG;
    static
    {
        //default:
        Object aa = RenderingHints.VALUE_TEXT_ANTIALIAS_ON;
        //use the desktop's text antialiasing hint, unless it is off:
        Map<?,?> map = (Map<?,?>)Toolkit.getDefaultToolkit()
            .getDesktopProperty("awt.font.desktophints");
        // The desktop hint is only used when it turns antialiasing on in some form; a missing or
        // off hint keeps VALUE_TEXT_ANTIALIAS_ON.
        if( map != null )
        {
            Object valueProp = map.get(RenderingHints.KEY_TEXT_ANTIALIASING);
            if( valueProp != null &&
            	valueProp != RenderingHints.VALUE_TEXT_ANTIALIAS_OFF )
            {
                aa = valueProp;
            }
        }
        TEXT_ANTIALIAS_FLAG = aa;
    }

    //--------------------------------------------------------------------------

    public static final String[] GENERIC_FONT_FAMILIES = new String[] {
        "Monospaced", "SansSerif", "Serif"
    };

    public static void setTextAntialiasing(Graphics graphics)
    {
        ((Graphics2D)graphics).setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
            TEXT_ANTIALIAS_FLAG);
        ((Graphics2D)graphics).setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS,
            FRACTIONALMETRICS_FLAG);
    }

    public static void setLineAntialiasing(Graphics graphics, boolean on)
    {
		((Graphics2D)graphics).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
			on? RenderingHints.VALUE_ANTIALIAS_ON:
				RenderingHints.VALUE_ANTIALIAS_OFF);
    }

    //--------------------------------------------------------------------------

    public static void union(Rectangle dest, Rectangle other)
    {
        // An empty other rectangle is ignored, and an empty dest is replaced by other rather than
        // merged, so a degenerate origin point never widens the union.
        if( other.width <= 0 || other.height <= 0 )
        {
            return;
        }

        if( dest.width <= 0 || dest.height <= 0 )
        {
            dest.x      = other.x;
            dest.y      = other.y;
            dest.width  = other.width;
            dest.height = other.height;
        }
        else
        {
            int x0 = Math.min(dest.x, other.x);
            int x1 = Math.max(dest.x + dest.width, other.x + other.width);

            int y0 = Math.min(dest.y, other.y);
            int y1 = Math.max(dest.y + dest.height, other.y + other.height);

            dest.x      = x0;
            dest.y      = y0;
            dest.width  = x1 - x0;
            dest.height = y1 - y0;
        }
    }

    public static Image getScaledImage(Image image,
		int width, int height, boolean smooth)
    {
        int origWidth  = image.getWidth(null);
        int origHeight = image.getHeight(null);

        // Unknown sizes (-1 while an image loads), non-positive targets and an unchanged size
        // return the input itself, not a copy.
        if( width <= 0 || height <= 0 ||
            origWidth <= 0 || origHeight <= 0 ||
            (width == origWidth && height == origHeight) )
        {
            return image;
        }

        BufferedImage scaled =
			new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);

		double sx = (double)width/origWidth;
		double sy = (double)height/origHeight;

        AffineTransform rt1 = AffineTransform.getScaleInstance(sx, sy);

        Graphics2D g = scaled.createGraphics();
        try
        {
			Object flag;
			if( smooth )
			{
				// Bicubic is used when either axis is enlarged, and bilinear only when both
				// shrink.
				if( sx >= 1.0 || sy >= 1.0 )
				{
					flag = RenderingHints.VALUE_INTERPOLATION_BICUBIC;
				}
				else
				{
					flag = RenderingHints.VALUE_INTERPOLATION_BILINEAR;
				}
			}
			else
			{
				flag = RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR;
			}

			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, flag);

            if( image instanceof RenderedImage )
            {
                g.drawRenderedImage((RenderedImage)image, rt1);
            }
            else
            {
                g.drawImage(image, rt1, null);
            }
        }
        finally
        {
            g.dispose();
        }

        return scaled;
    }

    public static BufferedImage toBufferedImage(Image image)
    {
        return toBufferedImage(image, BufferedImage.TYPE_INT_ARGB);
    }

    public static BufferedImage toBufferedImage(Image image, int imageType)
    {
        int width = image.getWidth(null);
        int height = image.getHeight(null);

        BufferedImage bufferedImage = new BufferedImage(width, height, imageType);

        Graphics graphics = bufferedImage.createGraphics();
        try
        {
            // Opaque image types cannot hold transparency, so they are filled with white first;
            // otherwise transparent areas would end up black.
            if( bufferedImage.getColorModel().getTransparency() ==
                Transparency.OPAQUE )
            {
                graphics.setColor(Color.WHITE);
                graphics.fillRect(0, 0, width, height);
            }
            graphics.drawImage(image, 0, 0, null);
        }
        finally
        {
            graphics.dispose();
        }

        return bufferedImage;
    }

    //--------------------------------------------------------------------------

    public static void setFocusable(Component component, boolean on)
    {
        component.setFocusable(on);

        // Applies recursively to the whole component tree.
        if( component instanceof Container )
        {
            Container container = (Container)component;
            int count = container.getComponentCount();

            for(int i = 0; i < count; ++i)
            {
                setFocusable(container.getComponent(i), on);
            }
        }
    }

    //--------------------------------------------------------------------------

    //Get this system's font families.
    //Returned list is sorted ascending.
    public static String[] getFontFamilies()
    {
        // Cached after the first call; the returned array is shared, so callers must not modify
        // it.
        if( fontFamilies == null )
        {
            try
            {
                fontFamilies = GraphicsEnvironment.getLocalGraphicsEnvironment()
                    .getAvailableFontFamilyNames();
                if( fontFamilies.length > 1 )
                {
                    Arrays.sort(fontFamilies);
                }
            }
            catch( Exception ignored )
            {
                // If querying fonts fails, the cache holds the three generic logical families.
                fontFamilies = GENERIC_FONT_FAMILIES;
            }
        }

        return fontFamilies;
    }

    private static String[] fontFamilies;

    //--------------------------------------------------------------------------

    public static String toHexString(Color color)
    {
        StringBuilder buffer = new StringBuilder();
        buffer.append('#');

        String s = Integer.toHexString(color.getRed()).toUpperCase();
        // Pads single digits so each component is always two hex digits, e.g. 10 gives "0A".
        if( s.length() < 2 )
        {
            buffer.append('0');
        }
        buffer.append(s);

        s = Integer.toHexString(color.getGreen()).toUpperCase();
        if( s.length() < 2 )
        {
            buffer.append('0');
        }
        buffer.append(s);

        s = Integer.toHexString(color.getBlue()).toUpperCase();
        if( s.length() < 2 )
        {
            buffer.append('0');
        }
        buffer.append(s);

        return buffer.toString();
    }

    public static Color fromHexString(String value)
    {
        if( value != null )
        {
            value = value.trim();

            // Only the exact form "#RRGGBB" after trimming is accepted; the first character is not
            // checked. Anything else returns null.
            if( value.length() == 7 )
            {
                try
                {
                    int r = Integer.parseInt(value.substring(1, 3), 16);
                    int g = Integer.parseInt(value.substring(3, 5), 16);
                    int b = Integer.parseInt(value.substring(5, 7), 16);

                    return new Color(r, g, b);
                }
                catch( NumberFormatException e )
                {
                }
            }
        }

        return null;
    }

    //--------------------------------------------------------------------------

    public static Color changeBrightness(Color fromColor, float deltaBrightness)
    {
        // HSB is a shared static buffer, so this method and convertToGray() are not safe to call
        // from several threads at once.
        Color.RGBtoHSB(fromColor.getRed(), fromColor.getGreen(), fromColor.getBlue(),
            HSB);

        // Brightness is clamped to [0, 1]; hue and saturation are kept.
        HSB[2] += deltaBrightness;

        if( HSB[2] < 0f )
        {
            HSB[2] = 0f;
        }
        else if( HSB[2] > 1f )
        {
            HSB[2] = 1f;
        }

        return Color.getHSBColor(HSB[0], HSB[1], HSB[2]);
    }

    public static Color toHighlightColor(Color shadow)
    {
        return changeBrightness(shadow, 0.03F);
    }

    public static Color toShadowColor(Color color)
    {
        return changeBrightness(color, -0.03F);
    }

    public static Color toDarkShadowColor(Color color)
    {
        return changeBrightness(color, -0.06F);
    }

    public static Color toBorderColor(Color shadow)
    {
        return changeBrightness(shadow, -0.2F);
    }

    public static Color toSeparatorColor(Color color)
    {
        return changeBrightness(color, -0.2F);
    }

    private static final float[] HSB = new float[3];

    //--------------------------------------------------------------------------

    //Returns a gray whose brightness is the brightness of fromColor
    //plus deltaBrightness, clamped to [0, 1].
    //Discards initial color's hue and saturation.
    public static Color convertToGray(Color fromColor, float deltaBrightness)
    {
        Color.RGBtoHSB(fromColor.getRed(), fromColor.getGreen(), fromColor.getBlue(),
        HSB);

        float brightness = HSB[2];

        if( deltaBrightness != 0f )
        {
            brightness += deltaBrightness;
            if( brightness < 0f )
            {
                brightness = 0f;
            }
            else if( brightness > 1f )
            {
                brightness = 1f;
            }
        }

        return Color.getHSBColor(0f, 0f, brightness);
    }

	//--------------------------------------------------------------------------

	/**
	 * Returns fromColor with its hue set to hueDegrees (-1 keeps it) and
	 * deltaSaturation and deltaBrightness added to its saturation and
	 * brightness, clamped to [0, 1]. If reverseOnDark is true and fromColor is
	 * dark (brightness below 0.5), deltaBrightness is reversed, so that the
	 * result still contrasts with fromColor.
	 */
	public static Color editHSB(Color fromColor, int hueDegrees,
		float deltaSaturation, float deltaBrightness, boolean reverseOnDark)
	{
		float[] hsb = Color.RGBtoHSB(fromColor.getRed(), fromColor.getGreen(),
			fromColor.getBlue(), null);

		if( hueDegrees >= 0 )
		{
			hsb[0] = (hueDegrees % 360) / 360f;
		}
		if( reverseOnDark && hsb[2] < 0.5f )
		{
			deltaBrightness = -deltaBrightness;
		}

		hsb[1] = Math.max(0f, Math.min(1f, hsb[1] + deltaSaturation));
		hsb[2] = Math.max(0f, Math.min(1f, hsb[2] + deltaBrightness));

		return Color.getHSBColor(hsb[0], hsb[1], hsb[2]);
	}
}
