/*
 * Holds one GPS sample (speed in metres per second, a timestamp and a position) and serialises it
 * as a fixed 28-byte entry: time as a long, speed as a float, then latitude and longitude as
 * doubles.
 */
package com.bridemex.radarbot.recorder;

import android.location.Location;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;

public class RecordPoint
{
    float speed;
    Date time;
    Location location;

    public void write(DataOutputStream stream) throws IOException
    {
        stream.writeLong(time.getTime());
        stream.writeFloat(speed);
        stream.writeDouble(location.getLatitude());
        stream.writeDouble(location.getLongitude());
    }

    public RecordPoint(float speed, Date time, Location location)
    {
        this.speed = speed;
        this.time = time;
        this.location = location;
    }

    /**
     * Reads fields in the same order that write emits them; the rebuilt Location carries only
     * latitude and longitude, while speed and time live in this object's own fields.
     */
    public RecordPoint(DataInputStream stream) throws IOException
    {
        time = new Date(stream.readLong());
        speed = stream.readFloat();
        location = new Location("");
        location.setLatitude(stream.readDouble());
        location.setLongitude(stream.readDouble());
    }
}
