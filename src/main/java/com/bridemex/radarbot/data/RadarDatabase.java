/*
 * Keeps one shared database of radar points for the current country, loaded from a per-country
 * file under the app files directory, with default copies taken from assets when the local file is
 * missing or cannot be parsed. getInstance creates the instance, sets the country from AppSettings
 * and calls reload, which pauses GPS, runs loadDatabase (copy assets, read info.json, shift the
 * file's bytes back, parse it), broadcasts DatabaseLoadedMessage and resumes GPS. The file's
 * header line names a units language whose JSON supplies unit factors and strings, radar types,
 * warning distances and AppSettings value arrays. After loading, callers narrow pois by position
 * with filterPois and pass in valid and final alert lists; updateFilteredPois merges these into
 * radialPois. Country, directory and start coordinates are static state in ThemeUtils that several
 * methods here read and write.
 */
package com.bridemex.radarbot.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.bridemex.radarbot.AppSettings;
import com.bridemex.radarbot.CrashLog;
import com.bridemex.radarbot.GPSTracker;
import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;
import com.bridemex.radarbot.ThemeUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import common.util.text.TextFormatter;
import shared.util.io.IoUtils;

public class RadarDatabase {
    /**
     * Accepted values of RadarAlert.nameIndex: setValidPois and setFinalAlertPois keep an alert
     * only when its nameIndex appears in this array.
     */
    public static final int[] validTypes = new int[]{0, 1, 2, 3, 5, 6, 7};
    public final static int warningIntervals[] = new int[] {Integer.MAX_VALUE, 3*60, 2*60, 60};

    /**
     * Speed keys of the units JSON "distance_warning" array, in JSON order; null until parseRadars
     * has run once.
     */
    public static int speedLevels[] = null;

    /**
     * Filled with the country code and the extension "db", so "es" gives "radars_es.db".
     */
    private static String fileNameFormat = "radars_%s.%s";
    /**
     * Created lazily by getInstance; reload and the cleanup in setCountry skip their work while it
     * is null.
     */
    public static RadarDatabase instance = null;
    /**
     * Static, so all callers share one list; parseRadars clears and refills it every time units
     * load, and lookups go by radarId or by type string.
     */
    public static ArrayList<RadarType> radarTypes = new ArrayList<RadarType>();
    /**
     * Key in the default SharedPreferences that getSavedDbVersion reads; nothing in this class
     * writes it.
     */
    public static String dbVersionPrefKey = "DB_VERSION_PREF_KEY";

    /**
     * Every database point whose type resolved, rebuilt on each loadDatabase.
     */
    public ArrayList<RadarAlert> pois = new ArrayList<RadarAlert>();

    /**
     * The displayed set: radiusPois, plus validPois when type 11 is enabled in settings.
     */
    public ArrayList<RadarAlert> radialPois = new ArrayList<RadarAlert>();
    // Conjunto de pois dentro del radio activo
    private ArrayList<RadarAlert> radiusPois = new ArrayList<RadarAlert>();
    /**
     * Alerts passed to setValidPois that have an accepted nameIndex.
     */
    private ArrayList<RadarAlert> validPois = new ArrayList<RadarAlert>();
    /**
     * Alerts passed to setFinalAlertPois that have an accepted nameIndex; isFinalAlert searches
     * this list.
     */
    private ArrayList<RadarAlert> finalAlertPois = new ArrayList<RadarAlert>();

    /**
     * False while loadAndNotify runs and after a load with no country, so getInstance keeps
     * retrying until a country loads.
     */
    private boolean loaded;
    public int version;
    public String country;
    /**
     * Set to today's date at load time, not to the date written in the file header.
     */
    public String lastUpdate;
    public int radarCount;

    String langCode;
    double distanceFactor;
    double subunitDistanceFactor;
    float speedFactor;
    String standardSpeedUnit;
    String distanceUnit;
    String subunitDistanceUnit;
    String speedUnit;


    /**
     * Speed limit to warning distance, from the units JSON; entries are added or overwritten per
     * speed and cleared only on a country change.
     */
    HashMap<Integer,Integer> distanceWarnings;

    // Constructor
    private RadarDatabase() {
        // Runs before any loading, because it may delete the whole db directory.
        clearOldFormat();
        distanceWarnings = new HashMap<Integer,Integer>();
        // Default units, so factors and unit strings exist before a database header selects
        // another language.
        loadUnits("si");
    }

    /**
     * Copies assets db/<country>/<fileName> into dbDirectory; without overwrite an existing local
     * file is kept, and a missing asset or write error is ignored.
     */
    private static void copyAssetFile(String fileName, boolean overwrite) {
        if (ThemeUtils.country==null) {
            return;
        }
        File file = new File(ThemeUtils.dbDirectory + fileName);
        if (overwrite || !file.exists()) {
            try {
                Context context = RadarApp.getAppContext();
                InputStream inputStream = context.getAssets().open(String.format("db/%s/%s", ThemeUtils.country, fileName));
                if (inputStream != null) {
                    Log.d("DB","Copy file from assets: " + fileName);
                    // The per-country directory may not exist yet on first use.
                    file.getParentFile().mkdirs();
                    IoUtils.copy(inputStream, new FileOutputStream(file), true);
                }
            } catch (IOException err) {
            }
        }
    }

    public static boolean hasDatabase(String countryCode) {
        return countryCode!=null && new File(getFilePath(countryCode)).exists();
    }
    public static String getFileName(String country) {
        return String.format(fileNameFormat,country,"db");
    }
    public static String getFilePath(String country) {
        return ThemeUtils.dbDirectory + getFileName(country);
    }

    /**
     * Reads assets units/units_<lang>.json; any failure is printed and leaves earlier values,
     * possibly partly replaced because the three parse steps run in sequence.
     */
    private void loadUnits(String unitsLangCode) {
        try {

            langCode = unitsLangCode.toLowerCase();
            String languageFileName = String.format("units/units_%s.json", langCode);
            String languageData = IoUtils.readAsset(RadarApp.getAppContext(), languageFileName);
            JSONObject jsonObj = new JSONObject(languageData);
            // parseRadars depends on langCode having been set above to pick resource strings.
            parseUnits(jsonObj);
            parseRadars(jsonObj);
            parseSettings(jsonObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Las unidades se leen en parseRadars
    private void parseUnits(JSONObject json) {
    }

    /**
     * Null is ignored. The change broadcast and cache cleanup happen only when a different country
     * was already set, so the first assignment sends nothing; no reload happens here.
     */
    public static void setCountry(String countryCode) {
        if (countryCode == null) {
            return;
        }
        if (ThemeUtils.country!=null && !ThemeUtils.country.equals(countryCode)) {
            if (instance != null) {
                AlertIcons.clearCache();
                instance.distanceWarnings.clear();
            }
            Log.d("EVENT", "CountryChangedMessage");
            LocalBroadcastManager.getInstance(RadarApp.getAppContext()).sendBroadcast(new Intent("CountryChangedMessage"));
        }
        ThemeUtils.country = countryCode;
        // For example "<filesDir>/db/es/"; the trailing slash matters because file names are
        // appended directly.
        ThemeUtils.dbDirectory=String.format("%s/db/%s/", RadarApp.getAppContext().getFilesDir().toString(), ThemeUtils.country);
        Log.d("DB","country = " + ThemeUtils.country);
        Log.d("DB","BDpathSD = " + ThemeUtils.dbDirectory);
        CrashLog.logString("db.country", countryCode);
    }

    public static String getSavedDbVersion() {
        // Without a stored preference, falls back to the instance's lastUpdate, or "" when no
        // instance exists.
        String defaultVersion =  instance!=null ? instance.lastUpdate : "";
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RadarApp.getAppContext());
        return prefs.getString(dbVersionPrefKey,defaultVersion);
    }
    // Borra las BD del formato anterior.
    private static void clearOldFormat() {
        // Comprobamos si cambio el formato de BD
        SharedPreferences prefs = RadarApp.getAppContext().getSharedPreferences("radar_db", Context.MODE_PRIVATE);
        // Any stored format other than 2, including the missing default 0, deletes the files/db
        // tree once and records 2 so later constructions skip it.
        if (prefs.getInt("DatabaseFormatVersionKey",0) != 2) {
            File oldDbDir = new File(RadarApp.getAppContext().getFilesDir(), "db");
            Log.d("DB","New format version. Deleting old databases -> " + oldDbDir);
            IoUtils.delete(oldDbDir);
            prefs.edit().putInt("DatabaseFormatVersionKey", 2).apply();
        }

    }
    // Lee la version de la BD sin parsearla completamente.
    public static int readFileVersion() {
        int dbVersion = 0;
        BufferedReader reader = null;
        try {

            String fileName = currentFileName();
            File dbFile = new File(ThemeUtils.dbDirectory + fileName);
            if (dbFile.exists()) {
                reader = new BufferedReader(new FileReader(dbFile));
            }
            else {
                Context context = RadarApp.getAppContext();
                InputStream inputStream = context.getAssets().open(String.format("db/%s/%s", ThemeUtils.country,fileName));
                reader = new BufferedReader(new InputStreamReader(inputStream));
            }
            StringBuilder line = new StringBuilder();
            int raw;
            int ch;
            // Each stored char is 16 above its real value, as in openDbStream; a stored 26 becomes
            // 10 (LF) and ends the line, as does 13 (CR).
            while( (raw=reader.read())!=-1 && (ch=raw-16)!=13 && ch!=10) {
                line.append((char) ch);
            }
            String[] fields = line.toString().split(";");
            dbVersion = Integer.valueOf(fields[1]);
        } catch (Exception e) {

        } finally {
            if (reader!=null) {
                try { reader.close(); } catch (Exception e) {}
            }
        }

        return dbVersion;
    }
    public static boolean hasCountryDatabase() {
            return hasDatabase(ThemeUtils.country);
    }

    public static String currentFileName() {
        return getFileName(ThemeUtils.country);
    }

    public static String currentDateString() {
        return formatDate(new Date());
    }

    /**
     * While loaded is false, each call re-reads the map country from AppSettings and reloads.
     */
    public static RadarDatabase getInstance() {
        if (instance==null) {
            instance = new RadarDatabase();
        }
        if (!instance.loaded) {
            setCountry(AppSettings.getMapCountry());
            reload();
        }
        return instance;
    }

    // Carga el fichero de base de datos.
    private boolean loadDatabase() {
        // Copies only files that are missing locally.
        copyDbFiles(false);
        country=ThemeUtils.country;
        version = 0;
        lastUpdate = currentDateString();
        radarCount = 0;
        pois.clear();
        radialPois.clear();
        radiusPois.clear();
        // Start coordinates are zeroed so that info.json, or failing that the first parsed point,
        // can supply them.
        ThemeUtils.startLongitude = 0;
        ThemeUtils.startLatitude = 0;
        // Runs before parsing, so coordinates from info.json take precedence; parseDatabase fills
        // them only while one is still zero.
        loadInfo();
        InputStream stream = null;
        Log.d("DB","load database");
        long ini = System.currentTimeMillis();
        try {
            stream = openDbStream(false);
            parseDatabase(stream);
        }
        catch (Exception e) {
            Log.d("DB","*** FICHERO CORRUPTO");
            return false;
        }
        finally {
            if (stream!=null) {
                try { stream.close(); } catch (Exception e) {}
            }
        }
        Log.d("DB", "FICHERO DE RADARES PROCESADO EN  " + (System.currentTimeMillis()-ini)/1000f );
        return true;
    }
    // Carga información adicional de la base de datos.
    private void loadInfo() {
        ThemeUtils.hasCameras = false;
        ThemeUtils.gasStationsUrl = null;
        String infoFileName = String.format("db/%s/info.json", ThemeUtils.country);
        try {
            String infoData = IoUtils.readAsset(RadarApp.getAppContext(), infoFileName);
            JSONObject root = new JSONObject(infoData);
            JSONObject globals = root.getJSONObject("Globals");
            ThemeUtils.startLatitude = globals.optDouble("start_lat", 0);
            ThemeUtils.startLongitude = globals.optDouble("start_long", 0);
            ThemeUtils.hasCameras = globals.optBoolean("has_cameras");
            ThemeUtils.gasStationsUrl = globals.optString("gas_stations_url",null);
        }
        catch (IOException err) {}
        catch (JSONException err) {}
    }

    /**
     * copyDefault is true, so a local file that fails to parse is replaced by the asset copy and
     * parsed again.
     */
    public static void reload() {
        if (instance!=null) {
            instance.loadAndNotify(true);
        }
    }
    // Determina que alertas se muestran en función de los filtros seleccionados.
    private void updateFilteredPois() {
        radialPois.clear();
        radialPois.addAll(radiusPois);
        AppSettings settings = AppSettings.getInstance();
        if (settings.isTypeEnabled(11)) {
            radialPois.addAll(validPois);
        }
    }

    public String getSubunitDistanceUnit() {
        return subunitDistanceUnit;
    }

    public String getSpeedUnit() {
        return speedUnit;
    }

    public String getDbVersion() {
        return getSavedDbVersion();
    }

    public ArrayList<RadarAlert> getValidPois() {
        return validPois;
    }

    public String getVersionText() {
        Context context = RadarApp.getAppContext();
        String lastUpdate = getDbVersion();
        return context.getString(R.string.db_version_fmt, context.getString(R.string.last_update),lastUpdate);
    }

    // Genera una base de datos de prueba con radares de cada tipo para depuracion
    String buildTestData() {
        float results[] = new float[2];
        Location.distanceBetween(ThemeUtils.startLatitude,ThemeUtils.startLongitude,ThemeUtils.startLatitude+1, ThemeUtils.startLongitude+1,results);
        final float magicFactor = 2000.0f;
        float interval = magicFactor/results[0];
        double lat = ThemeUtils.startLatitude + interval;
        double lon = ThemeUtils.startLongitude;

        Object speeds[] = distanceWarnings.keySet().toArray();
        Arrays.sort(speeds);

        int count =0;
        StringBuilder builder = new StringBuilder();
        for(RadarType type : radarTypes) {
            if (type.hasLimit) {
                // Types with a limit get one point per known warning speed, in ascending order;
                // other types get one point with speed 0.
                for (Object s : speeds) {
                    count++;
                    builder.append(String.format(Locale.ENGLISH, "\n%.6f;%.6f;%s;%d;Address test %d", lat, lon, type.type, s, count));

                    lat += interval;
                }

            }
            else {
                count++;
                builder.append(String.format(Locale.ENGLISH, "\n%.6f;%.6f;%s;%d;Address test %d", lat, lon, type.type, 0, count));
                lat += interval;
            }

        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        // The header is prepended after counting; %S uppercases the country code.
        builder.insert(0, String.format(Locale.ENGLISH,"%S;1;%s;%d",ThemeUtils.country,dateFormat.format(new Date()),count));
        return builder.toString();
    }
    String getTestData() {
        return buildTestData();
    }

    /**
     * Copies the three per-country files; overwrite decides whether existing local copies are
     * replaced.
     */
    public static void copyDbFiles(boolean overwrite) {
        copyAssetFile("info.json", overwrite);
        copyAssetFile(RadarDatabase.currentFileName(), overwrite);
        copyAssetFile("road_cameras_v1.db", overwrite);
    }

    // Obtiene un recurso de cadena por su nombre. Si no lo encuentra devuelve null
    private String getResourceString(String name) {
        Context context = RadarApp.getAppContext();
        int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : null;
    }

    public String getDistanceUnit() {
        return distanceUnit;
    }

    public double getSpeedFactor() {
        return speedFactor;
    }

    // Obtiene el stream con la información de la base de datos sea del fichero local o de datos autogenerados (depuracion).
    private InputStream openDbStream(boolean useTestData) throws IOException {
        ByteArrayInputStream inputStream = null;

        if (useTestData) {
            String testData = getTestData();
            inputStream = new ByteArrayInputStream(testData.getBytes("UTF-8"));
        }
        else {
            String fileName = ThemeUtils.dbDirectory + RadarDatabase.currentFileName();
            RandomAccessFile file = new RandomAccessFile(fileName, "r");
            byte buffer[];
            buffer = new byte[(int) file.length()];
            file.read(buffer);
            file.close();

            for (int i = 0, z = buffer.length; i < z; i++) {
                buffer[i] -= 0x10;
            }
            inputStream = new ByteArrayInputStream(buffer);
        }
        return inputStream;
    }

    public double getSubUnitDistanceFactor() {
        return subunitDistanceFactor;
    }

    // Convierte la velocidad a la unidad de velocidad seleccionada
    public float convertSpeed(float currentSpeed) {
        // Zero or negative speeds give 0; with a factor of 3.6, an input of 10 gives 36.
        return currentSpeed > 0 ? speedFactor * currentSpeed : 0;
    }

    /**
     * Null empties the list; radialPois is refreshed afterwards either way.
     */
    public void setValidPois(ArrayList<RadarAlert> pois) {
        validPois.clear();
        if (pois!=null) {
            for (RadarAlert a : pois) {
                for (int i = 0; i < validTypes.length; i++) {
                    if (a.nameIndex == validTypes[i]) {
                        validPois.add(a);
                        break;
                    }
                }
            }
        }

        updateFilteredPois();
    }
    // Carga la base de datos y dispara el evento DatabaseLoadedMessage
    public void loadAndNotify(boolean copyDefault) {
        // GPS is paused during the load and resumed at the end; the tracker is read again
        // afterwards rather than reusing this reference.
        final GPSTracker tracker = GPSTracker.instance;
        if (tracker!=null) {
            tracker.pauseGps(true);
        }
        loaded=false;
        // Without a country nothing loads, loaded stays false and no broadcast is sent.
        if (ThemeUtils.country!=null) {
            // On failure with copyDefault, assets overwrite the local files and one more attempt
            // is made; its result is not checked and loaded still becomes true.
            if (!loadDatabase() && copyDefault) {
                copyDbFiles(true);
                loadDatabase();
            }
            loaded=true;
            Log.d("EVENT", "DatabaseLoadedMessage");
            CrashLog.CrashlyticsLog.log("DB", "Database loaded (" + country + ")");
            LocalBroadcastManager.getInstance(RadarApp.getAppContext()).sendBroadcast(new Intent("DatabaseLoadedMessage"));

        }
        final GPSTracker currentTracker = GPSTracker.instance;
        if (currentTracker!=null) {
            currentTracker.resumeGps();
        }
    }

    public ArrayList<RadarAlert> getAlertPois() {
        return finalAlertPois;
    }

    /**
     * Unit strings come from resources suffixed with langCode; missing factors default to 0. An id
     * outside the radar_name array throws, leaving radarTypes partly filled, and loadUnits catches
     * the exception.
     */
    private void parseRadars(JSONObject root) throws JSONException {
        JSONObject dbObject = root.getJSONObject("RadarDB");

        JSONObject unitsObject = dbObject.getJSONObject("units");

        this.standardSpeedUnit = getResourceString("std_unit_speed_" + this.langCode);
        this.distanceUnit = getResourceString("unit_distance_" + this.langCode);
        this.subunitDistanceUnit = getResourceString("subunit_distance_" + this.langCode);
        this.speedUnit = getResourceString("unit_speed_" + this.langCode);

        this.distanceFactor = unitsObject.optDouble("unit_distance_factor",0);
        this.subunitDistanceFactor = unitsObject.optDouble("subunit_distance_factor",0);
        this.speedFactor = (float) unitsObject.optDouble("unit_speed_factor",0);

        JSONArray distanceWArr = dbObject.getJSONArray("distance_warning");
        speedLevels = new int[distanceWArr.length()];
        for (int i=0;i<distanceWArr.length(); i++) {
            JSONObject obj = distanceWArr.getJSONObject(i);
            int speedLimit = obj.optInt("speed");
            int speedDistance = obj.optInt("distance");
            distanceWarnings.put(speedLimit, speedDistance);
            speedLevels[i] = speedLimit;
        }
        JSONArray radarArray = dbObject.getJSONArray("radars");
        String typesArray[] = RadarApp.getAppContext().getResources().getStringArray(R.array.radar_name);

        radarTypes.clear();
        for (int i=0;i<radarArray.length(); i++) {
            JSONObject radarObj = radarArray.getJSONObject(i);
            RadarType radarType = new RadarType();
            radarType.radarId = radarObj.optInt("id");
            radarType.type = radarObj.optString("type",null);
            radarType.name = typesArray[radarType.radarId];
            // Types are treated as having a speed limit unless the JSON says otherwise.
            radarType.hasLimit = radarObj.optBoolean("has_limit",true);
            radarType.distanceWarning = radarObj.optInt("distance_warning");
            if (radarObj.has("image_info")) {
                JSONObject imageObj = radarObj.getJSONObject("image_info");
                radarType.imageInfo = new RadarType.ImageInfo();
                radarType.imageInfo.imageName = imageObj.optString("name",null);
                radarType.imageInfo.layout = imageObj.optString("layout",null);
                radarType.imageInfo.customLayout = imageObj.optString("custom_layout",null);
                radarType.imageInfo.background = imageObj.optString("background",null);
                radarType.imageInfo.foreground = imageObj.optString("foreground",null);
                radarType.imageInfo.icon = imageObj.optString("icon",null);
                radarType.imageInfo.noSpeedText = imageObj.optString("no_speed_text",null);
            }
            radarTypes.add(radarType);
        }
    }

    /**
     * Replaces the three AppSettings value arrays; a missing key or a non-numeric element throws
     * to loadUnits.
     */
    private void parseSettings(JSONObject root) throws JSONException {
        JSONObject rootObj = root.getJSONObject("AppSettings");

        JSONArray jsonArray = rootObj.getJSONArray("Distancias_Aviso_Inicial");
        AppSettings.distanceValues = new int[jsonArray.length()];
        for (int i=0;i<jsonArray.length(); i++) {
            AppSettings.distanceValues[i] = jsonArray.getInt(i);
        }
        jsonArray = rootObj.getJSONArray("Distancias_Aviso_Final");
        AppSettings.timeValues = new int[jsonArray.length()];
        for (int i=0;i<jsonArray.length(); i++) {
            AppSettings.timeValues[i] = jsonArray.getInt(i);
        }

        jsonArray = rootObj.getJSONArray("user_speed_limit");
        AppSettings.speedValues = new int[jsonArray.length()];
        for (int i=0;i<jsonArray.length(); i++) {
            AppSettings.speedValues[i] = jsonArray.getInt(i);
        }

    }

    public String getStandardSpeedUnit() {
        return standardSpeedUnit;
    }

    public void setFinalAlertPois(ArrayList<RadarAlert> pois) {
        this.finalAlertPois.clear();

        if (pois!=null) {
            for (RadarAlert a : pois) {
                for (int i = 0; i < validTypes.length; i++) {
                    if (a.nameIndex == validTypes[i]) {
                        this.finalAlertPois.add(a);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Only alerts of type 11 can be final; they match by alertId against finalAlertPois.
     */
    public boolean isFinalAlert(RadarAlert alert) {
        if (alert!=null && alert.type==11) {
            for (RadarAlert a : finalAlertPois) {
                if (a.alertId==alert.alertId) {
                    return true;
                }
            }
        }
        return false;
    }

    // Obtiene la distancia a la cual comenzar a avisar sobre el evento.
    public int getWarningDistance(RadarAlert alert) {
        int warningDistance;
        int selectedWarningDistance = AppSettings.getInstance().initialWarningDistance;
        if (selectedWarningDistance == 0) {
            if (alert.getRadarType().distanceWarning!=0) {
                warningDistance=alert.getRadarType().distanceWarning;
            }
            else {
                Integer warningDistanceObj = distanceWarnings.get(alert.speedLimit);
                warningDistance = warningDistanceObj != null ? warningDistanceObj : 0;
            }
        }
        else {
            warningDistance = AppSettings.distanceValues[selectedWarningDistance];
        }
        // Convertir a unidades del sistema
        return (int)(warningDistance/getSubUnitDistanceFactor());
    }

    /**
     * Below one whole unit the value is shown in rounded subunits: with factors 0.001 and 1, 850
     * gives "850" plus the subunit and 2300 gives "2.3" plus the unit.
     */
    public String formatDistance(double distance) {
        double distanceInUnits = distance * this.distanceFactor;
        return distanceInUnits < 1 ? TextFormatter.format("%d %s", (int)Math.round(distance * this.subunitDistanceFactor),this.subunitDistanceUnit)
                : TextFormatter.format("%.1f %s",distanceInUnits,this.distanceUnit);
    }

    public String formatSpeed(float speedInUnits) {
        return formatSpeed(speedInUnits,false);
    }
    public String formatSpeed(float speedInUnits, boolean truncateFraction) {
        return formatSpeed(speedInUnits,truncateFraction, this.speedUnit);
    }
    /**
     * Converts with convertSpeed first; truncateFraction rounds to the nearest integer, so 13.9 at
     * factor 3.6 (50.04) shows as "50" or "50.0".
     */
    public String formatSpeed(float speedInMs, boolean truncateFraction, String unit) {
        float speed = convertSpeed(speedInMs);
        return truncateFraction ? TextFormatter.format("%d %s", Math.round(speed), unit)
                : TextFormatter.format("%.1f %s",speed, unit);
    }


    @SuppressLint("SimpleDateFormat")
    public static String formatDate(Date date) {
        // The date pattern comes from the app's string resources.
        SimpleDateFormat sdf = new SimpleDateFormat(RadarApp.getAppContext().getString(R.string.date_format));
        return sdf.format(date);
    }

    // Determina que alertas estan dentro del radio de consulta (generalmente 10km)
    public void filterPois(Location p, float radius) {
        AppSettings settings = AppSettings.getInstance();
        radiusPois.clear();
        Log.d("+++ FILTER POIS", "Radio 10km");
        for (int i = 0; i < pois.size(); i++) {
            RadarAlert poi = pois.get(i);
            if (settings.isFilterEnabled(poi) && p.distanceTo(poi.location) <= radius) {
                radiusPois.add(poi);
            }
        }
        updateFilteredPois();
        Log.d("DB", "NUM POIS RADIAL:= " + radialPois.size());
    }

    /**
     * Returns -1 for an unknown type string, which makes parseDatabase skip that row.
     */
    public int getRadarIdByType(String type) {
        for(RadarType radarType : radarTypes) {
            if (type.equals(radarType.type)) {
                return radarType.radarId;
            }
        }
        Log.d("DB",">>> ERROR: Radar tipo " + type +  " no encontrado");
        return -1;
    }

    public RadarType getRadarType(int index) {
        for(RadarType radarType : radarTypes) {
            if (index == radarType.radarId) {
                return radarType;
            }
        }
        Log.d("DB",">>> ERROR: Radar tipo " + index +  " no encontrado");
        return null;
    }

    // Obtiene punto de la base de datos. Devuelve el total de puntos leidos.
    private int parseDatabase(InputStream stream) throws IOException {
        radarCount=0;
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        String line = reader.readLine();
        boolean isHeader = true;
        while (line != null) {
            String[] fields = line.split(";");
            if (isHeader) {
                country = fields[0];
                version = Integer.parseInt(fields[1]);
                lastUpdate = currentDateString();

                // El total pudiera no coincidir con todos los puntos leidos
                radarCount = Integer.parseInt(fields[3]);
                // La siguiente cadena es el código de idioma de las unidades
                loadUnits(fields[4]);

                Log.d("DB","Version: " + version);
                Log.d("DB","Date: " + lastUpdate);
                Log.d("DB","Num Radars: " + radarCount);
                isHeader = false;
            }
            else {
                int id = Integer.parseInt(fields[0]);
                double latitude = Double.parseDouble(fields[1]);
                double longitude = Double.parseDouble(fields[2]);
                //Obtenemos el identificador del tipo de radar
                int typeId = getRadarIdByType(fields[3]);
                //Obtenemos la velocidad maxima.
                int speedLimit = Integer.parseInt(fields[4]);
                //Obtenemos la direccion
                String address = fields[5];
                //Obtenemos el tipo de carretera. Si esta vacio depende del tipo de radar
                int roadType = fields[6].equals("") ? (typeId == 1 ? 0 : 4) : Integer.parseInt(fields[6]);
                //Obtenemos el radio de cada radar.
                int range = Integer.parseInt(fields[7]);
                //Obtenemos su polaridad
                int polarity = Integer.parseInt(fields[8]);
                // Prioridad
                int priority = Integer.parseInt(fields[9]);
                // Rows of unknown type are still fully parsed, so a malformed one still aborts the
                // load.
                if (typeId != -1) {
                    RadarAlert newPoi = new RadarAlert(id, latitude, longitude, typeId, speedLimit, address, roadType, range, polarity, priority);
                    pois.add(newPoi);

                    RadarType radarType = getRadarType(typeId);

                    // Collects each type's distinct speed limits in ascending order.
                    if (!radarType.speeds.contains(speedLimit)) {
                        radarType.speeds.add(speedLimit);
                        Collections.sort(radarType.speeds);
                    }
                }
                // The first row, even one with an unknown type, sets the start point while either
                // coordinate is still zero.
                if ( ThemeUtils.startLatitude == 0 || ThemeUtils.startLongitude == 0) {
                    ThemeUtils.startLatitude = latitude;
                    ThemeUtils.startLongitude = longitude;
                }
            }
            // Ir por la siguiente linea
            line = reader.readLine();
        }

        return pois.size();
    }

}
