package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

// Stand-in for Nokia's UI API (no registry serves it): getDirectGraphics hands
// back a DirectGraphics that draws for real through the MIDP Graphics.
public final class DirectUtils {
    private DirectUtils() {
    }

    public static DirectGraphics getDirectGraphics(final Graphics g) {
        return new DirectGraphics() {
            // fills the polygon as a fan of triangles (alpha is not drawn)
            public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
                int color = g.getColor();
                g.setColor(argbColor & 0xFFFFFF);
                // A fan fills only convex polygons, unlike Nokia's fillPolygon.
                for (int i = 2; i < nPoints; i++) {
                    g.fillTriangle(xPoints[xOffset], yPoints[yOffset],
                            xPoints[xOffset + i - 1], yPoints[yOffset + i - 1],
                            xPoints[xOffset + i], yPoints[yOffset + i]);
                }
                g.setColor(color);
            }
        };
    }
}
