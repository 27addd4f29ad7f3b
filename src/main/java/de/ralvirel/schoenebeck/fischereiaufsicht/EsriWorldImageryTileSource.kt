/*
 * Builds osmdroid tile URLs for Esri World Imagery, with zoom levels 0 to 19, 256-pixel tiles and
 * base URLs taken from the subdomains array.
 */
package de.ralvirel.schoenebeck.fischereiaufsicht

import android.util.Log
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase
import org.osmdroid.util.MapTileIndex

/**
 * Esri World Imagery: Tile-URL im Muster …/{z}/{y}/{x}. Ungültige Tile-Indizes werden nur protokolliert.
 */
internal class EsriWorldImageryTileSource(
    subdomains: Array<String>,
) : OnlineTileSourceBase(
    "EsriWorldImagery_ZYX_v2",
    0,
    19,
    256,
    "",
    subdomains,
) {
    override fun getTileURLString(pMapTileIndex: Long): String {
        val zoom = MapTileIndex.getZoom(pMapTileIndex)
        val x = MapTileIndex.getX(pMapTileIndex)
        val y = MapTileIndex.getY(pMapTileIndex)
        // Highest valid x or y is 2^zoom − 1: at zoom 3 it is 7, so x = 8 is logged but still
        // requested.
        val maxC = (1L shl zoom) - 1L
        if (x < 0L || y < 0L || x > maxC || y > maxC) {
            Log.w("KAV-Tiles", "Invalid osmdroid tile index z=$zoom x=$x y=$y")
        }
        // y comes before x in the path.
        return baseUrl + zoom + "/" + y + "/" + x
    }
}
