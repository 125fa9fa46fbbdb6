// Stand-in for the Baidu map SDK's Symbol: the colour and width a line is drawn with.
package com.baidu.mapapi.map;

public class Symbol {
    Color mLineColor;
    int mLineWidth;

    public class Color {
        public int red;
        public int green;
        public int blue;
        public int alpha;

        int toArgb() {
            return android.graphics.Color.argb(alpha, red, green, blue);
        }
    }

    public void setLineSymbol(Color color, int width) {
        mLineColor = color;
        mLineWidth = width;
    }
}
