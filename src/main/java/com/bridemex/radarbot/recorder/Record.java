/*
 * Describes a saved recording on disk by its file name, title and start time, and supplies the
 * shared naming rules. Files live in a records folder under the app's files directory, and each
 * file name is the start time plus a .rec suffix. A display label is the formatted date followed
 * by the title. Reading a file pulls only the leading header fields, so listing records never
 * loads the points written after them.
 */
package com.bridemex.radarbot.recorder;

import com.bridemex.radarbot.R;
import com.bridemex.radarbot.RadarApp;

import common.util.text.TextFormatter;

import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Record implements Comparable<Record>
{
    /**
     * Both formats are created lazily on first use and then reused for the life of the process;
     * the display pattern comes from a string resource.
     */
    private static SimpleDateFormat displayFormat;
    private static SimpleDateFormat fileNameFormat;

    public static SimpleDateFormat getDisplayFormat()
    {
        if (displayFormat == null) {
            String formatString = RadarApp.getAppContext().getString(R.string.date_format);
            displayFormat = new SimpleDateFormat(formatString, Locale.US);
        }

        return displayFormat;
    }

    public static SimpleDateFormat getFileNameFormat()
    {
        if (fileNameFormat == null) {
            fileNameFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss", Locale.US);
        }

        return fileNameFormat;
    }

    public static String getDirectory() {
        return String.format("%s/records", RadarApp.getAppContext().getFilesDir().toString());
    }

    public static String pathFor(String fileName) {
        return String.format("%s/%s", Record.getDirectory(), fileName);
    }

    public static String fileNameFor(Date startTime) {
        String fileName = Record.getFileNameFormat().format(startTime);
        return fileName + ".rec";
    }

    /**
     * Returns null when either part is missing; callers use that null to mean the record could not
     * be read.
     */
    public static String buildName(String title, Date startTime)
    {
        String label = null;

        if (title != null && startTime != null) {
            String dateString = getDisplayFormat().format(startTime);
            label = TextFormatter.format("%s %s", dateString, title);
        }

        return label;
    }

    public String fileName;
    private String title;
    private Date date;

    /**
     * Skips the header byte, then reads the start time and title in the order saveRecord writes
     * them. On any IOException the fields not yet read stay null, so getLabel returns null and
     * loadRecords drops the entry.
     */
    public Record(String fileName)
    {
        String filePath = Record.pathFor(fileName);
        try (DataInputStream stream = new DataInputStream(new FileInputStream(filePath))) {
            this.fileName = fileName;
            stream.read();
            date = new Date(stream.readLong());
            title = stream.readUTF();
        } catch (IOException e) {

        }
    }

    public Record(String title, Date date)
    {
        this.fileName = fileNameFor(date);
        this.title = title;
        this.date = date;
    }

    /**
     * Orders records by start time, oldest first; both records must have a date.
     */
    @Override
    public int compareTo(Record another) {
        return date.compareTo(another.date);
    }

    public String getFilePath() { return pathFor(fileName); }

    public String getLabel() {
        return buildName(title, date);
    }
}
