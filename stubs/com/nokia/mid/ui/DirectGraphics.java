package com.nokia.mid.ui;

// Stand-in for Nokia's UI API (no registry serves it): only the member that
// GameUtil.fillRectPolygon calls.
public interface DirectGraphics {
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor);
}
