/*
 * Renders radar icons by inflating a layout resource into a square bitmap, filling its image and
 * text views from a parameter map, and caching the result under a generated image name.
 * radarParams builds that map from a RadarType's image info, and alertParams adds an alert's name
 * index and speed limit on top. Every rendering path ends in renderLayout, unless render finds no
 * type or image info. renderLayout picks the custom layout or the default one, snapshots it
 * through ViewBinder, and stores the bitmap in a static map that clearCache empties. The drawable
 * and marker wrappers return null whenever rendering yields null.
 */
package com.bridemex.radarbot.data;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.renroren.util.ViewCallback;
import com.renroren.util.ViewSnapshot;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;

import common.util.text.TextFormatter;

import java.util.HashMap;
import java.util.Map;

public class AlertIcons
{
    /**
     * Fills a freshly inflated icon layout from the parameter map: three optional image views take
     * drawables named by filled templates, and the speed text shows the number or, when the speed
     * is zero or absent, the filled no-speed text.
     */
    public static class ViewBinder implements ViewCallback
    {
        /**
         * Shared with the renderLayout call that created the binder, so it already holds the
         * "type" entry that formatTemplate added.
         */
        final Map<String, Object> params;
        public ViewBinder(Map<String, Object> params)
        {
            this.params = params;
        }

        private void setIcon(View parent, int viewId, int resId)
        {
            ImageView view = parent.findViewById(viewId);
            if (view != null) {
                // A resource id of 0 hides the view and clears its image, so layouts without that
                // layer collapse it.
                if (resId != 0) {
                    view.setVisibility(View.VISIBLE);
                    view.setImageResource(resId);
                } else {
                    view.setVisibility(View.GONE);
                    view.setImageBitmap(null);
                }
            }
        }

        private void setText(View parent, int viewId, String text)
        {
            TextView view = parent.findViewById(viewId);
            if (view != null) {
                view.setText(text);
                // A null text hides the view; any non-null string, even an empty one, keeps it
                // visible.
                view.setVisibility(text != null ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        public void accept(View view) {
            // Set up icons
            RadarApp app = RadarApp.getInstance();
            setIcon(view, R.id.icon_background, app.getDrawableId(AlertIcons.resolveTemplate("background_res_name", params)));
            setIcon(view, R.id.icon_foreground, app.getDrawableId(AlertIcons.resolveTemplate("foreground_res_name", params)));
            setIcon(view, R.id.icon_radar, app.getDrawableId(AlertIcons.resolveTemplate("icon_res_name", params)));

            // The cast expects an Integer, as alertParams stores the boxed speed limit; maps built
            // by radarParams alone have no "speed" key and fall back to 0.
            int speed = params.containsKey("speed") ? (Integer)params.get("speed") : 0;

            // Setup texts
            setText(view, R.id.text_speed, speed != 0 ? String.valueOf(speed) : AlertIcons.resolveTemplate("no_speed_text", params));
        }
    }

    /**
     * Writes the size char into params under "type" before filling, so the caller's map is changed
     * and later fills of the same map also see it.
     */
    public static String formatTemplate(char size, String name, Map<String, Object> params)
    {
        params.put("type", size);
        return TextFormatter.fillTemplate(name, params);
    }

    // Creates a drawable icon
    public static BitmapDrawable createDrawable(char size, RadarAlert radar)
    {
        // Builds a fresh parameter map from the alert rather than taking one from the caller.
        return createDrawable(size, radar.getRadarType(), alertParams(radar, null));
    }

    public static void clearCache()
    {
        cache.clear();
    }

    // Creates a drawable icon
    public static BitmapDrawable createDrawable(char size, RadarType radar, Map<String, Object> params)
    {
        Bitmap bitmap = render(size, radar, params);
        if (bitmap != null) {
            return new BitmapDrawable(RadarApp.getAppContext().getResources(), bitmap);
        } else {
            return null;
        }
    }

    /**
     * A null params gets a fresh map; a given map has the type's entries written into it,
     * overwriting those keys.
     */
    public static Bitmap renderById(char size, int id, Map<String, Object> params)
    {
        RadarType radar = RadarDatabase.getInstance().getRadarType(id);
        return render(size, radar, radarParams(radar, params));
    }

    public static BitmapDrawable createDrawableByName(char size, Map<String, Object> params)
    {
        Bitmap bitmap = renderByName(size, params);
        if (bitmap != null) {
            return new BitmapDrawable(RadarApp.getAppContext().getResources(), bitmap);
        } else {
            return null;
        }
    }

    // Render the icon for the given radar alert.
    public static Bitmap render(char size, RadarAlert radar)
    {
        // Resolves the type from the alert's numeric type through the database, while alertParams
        // fetches it again via getRadarType for the parameters.
        return renderById(size, radar.type, alertParams(radar, null));
    }


    // Creates a marker icon based on the properties of the radar alert
    public static BitmapDescriptor createMarkerIcon(char size, RadarAlert radar)
    {
        return createMarkerIcon(size, radar.getRadarType(), alertParams(radar, null));
    }

    // Render the icon for the given radar type.
    public static Bitmap render(char size, RadarType radar, Map<String, Object> params)
    {
        // A missing type or image info gives null instead of an exception; renderLayout itself can
        // still throw when no layout resolves.
        if (radar != null  && radar.imageInfo != null) {
            return renderLayout(size, radar.imageInfo.imageName, params);
        } else {
            return null;
        }
    }

    // Creates a marker icon based on the properties of the radar type
    public static BitmapDescriptor createMarkerIcon(char size, RadarType radar, Map<String, Object> params)
    {
        Bitmap bitmap = render(size, radar, params);

        if (bitmap != null) {
            return BitmapDescriptorFactory.fromBitmap(bitmap);
        } else {
            return null;
        }
    }

    public static Bitmap renderByName(char size, Map<String, Object> params)
    {
        // String.valueOf turns a missing "name" entry into the text "null", which is then used as
        // the template.
        String imageName = String.valueOf(params.get("name"));
        return renderLayout(size, imageName, params);
    }

    private static String resolveTemplate(String key, Map<String, Object> params)
    {
        // Null params give null here instead of failing on the map lookup.
        if (params == null)
            return null;

        String name = (String)params.get(key);
        return TextFormatter.fillTemplate(name, params);
    }

    public static Bitmap renderLayout(char size, String template, Map<String, Object> params)
    {
        // Cache bitmaps by generated image name
        String imageKey = formatTemplate(size, template, params);
        // The key is the image-name template filled with params, including the size char, so two
        // sizes of one image are cached apart, while values the template does not reference do not
        // change the key.
        Bitmap bitmap = cache.get(imageKey);

        // A hit returns the same Bitmap instance to every caller, so changes one caller makes to
        // it show up for all.
        if (bitmap != null)
            return bitmap;

        RadarApp app = RadarApp.getInstance();

        // Layouts are always squared
        int sizeDp = size == 'i' ? 45 : 156;

        // Get requested image or use the default image
        int layout = app.getResourceId(resolveTemplate("custom_layout_name", params), "layout");
        // The custom layout wins; only when it resolves to id 0 is layout_name tried, so a type
        // without a custom layout falls through to its standard one.
        if (layout == 0) {
            layout = app.getResourceId(resolveTemplate("layout_name", params), "layout");
        }

        // Finding neither layout is an error rather than a null result, unlike render's null for a
        // missing type.
        if (layout == 0) {
            throw new IllegalArgumentException("Invalid layout");
        }

        ViewCallback callback = new ViewBinder(params);
        // Size 'i' captures at 45 by 45 dp and any other char at 156 by 156 dp, and the binder is
        // handed in to fill the inflated view.
        bitmap = ViewSnapshot.captureLayoutDp(app, layout, sizeDp, sizeDp, callback);

        // Stored even if the capture returned null, so a later lookup treats that entry as a miss.
        cache.put(imageKey, bitmap);

        return bitmap;
    }

    public static Map<String, Object> alertParams(RadarAlert radar, Map<String, Object> params)
    {
        // Starts from the type's image entries, then adds the alert-specific ones; the same map is
        // returned, created if params was null.
        params = radarParams(radar.getRadarType(), params);
        params.put("alert_type", radar.nameIndex);
        params.put("speed", radar.speedLimit);
        return params;
    }

    public static Map<String, Object> radarParams(RadarType radar, Map<String, Object> params)
    {
        // When a map is passed in, it is filled in place and returned, overwriting any of these
        // keys already present.
        if (params == null) {
            params = new HashMap<String, Object>();
        }

        params.put("radar_type", radar.radarId);
        params.put("name", radar.imageInfo.imageName);
        params.put("layout_name", radar.imageInfo.layout);
        params.put("custom_layout_name", radar.imageInfo.customLayout);
        params.put("background_res_name", radar.imageInfo.background);
        params.put("foreground_res_name", radar.imageInfo.foreground);
        params.put("icon_res_name", radar.imageInfo.icon);
        params.put("no_speed_text", radar.imageInfo.noSpeedText);

        return params;
    }

    /**
     * Static and shared by every render path; entries stay until clearCache is called.
     */
    private static Map<String, Bitmap> cache = new HashMap<>();
}
