// Stand-in for the Baidu map SDK's Graphic: a geometry drawn with a symbol.
package com.baidu.mapapi.map;

public class Graphic {
    final Geometry mGeometry;
    final Symbol mSymbol;

    public Graphic(Geometry geometry, Symbol symbol) {
        mGeometry = geometry;
        mSymbol = symbol;
    }
}
