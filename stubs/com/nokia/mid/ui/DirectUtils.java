/*
 * Small replacement for the Nokia UI API's DirectUtils (no registry serves the Nokia UI API):
 * its DirectGraphics draws through MIDP 2.0 Graphics. Nokia rotations are counter-clockwise,
 * MIDP's Sprite transforms clockwise.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {

            public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
                int transform = Sprite.TRANS_NONE;
                // Only a single manipulation value is mapped. A flip combined with a rotation
                // matches no case here and is drawn untransformed, whereas Nokia's DirectGraphics
                // applies such combinations.
                switch (manipulation) {
                    case FLIP_HORIZONTAL:
                        transform = Sprite.TRANS_MIRROR;
                        break;
                    case FLIP_VERTICAL:
                        transform = Sprite.TRANS_MIRROR_ROT180;
                        break;
                    case ROTATE_90:
                        transform = Sprite.TRANS_ROT270;
                        break;
                    case ROTATE_180:
                        transform = Sprite.TRANS_ROT180;
                        break;
                    case ROTATE_270:
                        transform = Sprite.TRANS_ROT90;
                        break;
                }
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                        anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
            }

            public void drawPixels(short[] pixels, boolean transparency, int offset, int scanlength,
                    int x, int y, int width, int height, int manipulation, int format) {
                // The manipulation and format arguments are ignored here: pixels are always read
                // as 4444 ARGB and drawn unrotated, whereas Nokia's drawPixels honours both.
                int[] rgb = new int[width * height];
                for (int row = 0; row < height; row++) {
                    for (int col = 0; col < width; col++) {
                        int p = pixels[offset + row * scanlength + col] & 0xffff;
                        int a = transparency ? (p >> 12 & 0xf) * 17 : 255;
                        rgb[row * width + col] = a << 24 | (p >> 8 & 0xf) * 0x110000
                                | (p >> 4 & 0xf) * 0x1100 | (p & 0xf) * 0x11;
                    }
                }
                g.drawRGB(rgb, 0, width, x, y, width, height, true);
            }
        };
    }
}
