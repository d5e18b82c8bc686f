/*
 * Holds one radar category built by parseRadars: id, type code, limit flag, warning distance, the
 * sorted distinct speeds seen while parsing, and optional image settings; display names are looked
 * up lazily from app resources and cached.
 */
package com.bridemex.radarbot.data;

import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;

import java.util.ArrayList;

import common.util.text.TextFormatter;

public class RadarType {
    public int radarId;
    public String type;
    String name;
    String localizedName;
    public ArrayList<Integer> speeds = new ArrayList<Integer>();
    public boolean hasLimit;
    public int distanceWarning;

    ImageInfo imageInfo;

    /**
     * Uses the resource named radar_name_<id>_0 when it exists, otherwise getName, and caches the
     * result.
     */
    private String getLocalizedName() {
        if (localizedName==null) {
            String nameKey = TextFormatter.format("radar_name_%d_0", radarId);
            int id = RadarApp.getInstance().getResourceId(nameKey,"string");
            localizedName = id!=0 ? RadarApp.getAppContext().getString(id) : getName();
        }
        return localizedName;
    }

    public String getName() {
        if (name==null) {
            // Indexed by radarId into the radar_name string array.
            name=RadarApp.getAppContext().getResources().getStringArray(R.array.radar_name)[radarId];
        }
        return name;
    }

    @Override
    public boolean equals(Object other) {
        // Identity is radarId only.
        return other instanceof RadarType && this.radarId ==((RadarType)other).radarId;
    }

    public String getDisplayName(int nameIndex) {
        // nameIndex 0 picks the localized name; any other value picks the array name.
        return nameIndex==0 ? getLocalizedName() : getName();
    }

    public static class ImageInfo {
        String imageName; // Base del nombre de las imagenes
        String layout; // Layout de la alerta
        String customLayout; // Layout de la alerta en modo custom
        String background;
        String foreground;
        String icon; // Nombre del icono
        String noSpeedText;
    }
}
