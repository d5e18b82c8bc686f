/*
 * Builds a spoken phrase in two parallel forms: display text with the pieces joined by single
 * spaces, and a list of raw sound clips whose resource names come from the same pieces. Each
 * append adds its text and then looks up a raw resource by name. A RawSoundSource is added only
 * when that lookup finds a resource, so the sound list can be shorter than the number of appends.
 * Callers chain the appends, then read getText and getSounds.
 */
package com.bridemex.radarbot.sound;

import android.content.Context;

import java.util.ArrayList;
import java.util.Locale;

public class PhraseBuilder
{
    private final Context context;
    private StringBuilder text = new StringBuilder();
    private ArrayList<SoundHook> sounds;

    public PhraseBuilder( Context context, Locale locale )
    {
        this.context = context.getApplicationContext();
        this.sounds = new ArrayList<>();
    }

    public PhraseBuilder appendResource(int resourceId) {
        String str = context.getString(resourceId);
        appendText(str);
        addSoundFile(getResourceName(resourceId));
        return this;
    }

    public String getText() {
        return text.toString( );
    }

    public PhraseBuilder appendPeriod()
    {
        text.append('.');
        return this;
    }

    @Override public String toString()
    {
        return getText( );
    }

    private void addSoundFile( String resName )
    {
        // Raw resource names cannot start with a digit
        if( Character.isDigit( resName.charAt( 0 ) ) ){
            // For example, the name "120" is looked up as "_120". An empty name throws at
            // charAt(0) before any lookup.
            resName = "_" + resName;
        }
        int rawId = context.getResources( ).getIdentifier( resName, "raw", context.getPackageName( ) );
        // getIdentifier returns 0 when no raw resource has that name, so the text is kept but no
        // sound is queued.
        if( rawId != 0 ) {
            sounds.add( new RawSoundSource( context, rawId ) );
        }
    }

    private void appendText(String str)
    {
        // A space goes only between pieces, never at the start. appendPeriod adds no space, so the
        // sequence "a", period, "b" gives "a. b".
        if (text.length() != 0) text.append(' ');
        text.append(str);
    }

    public PhraseBuilder appendString( String str)
    {
        appendText(str);
        addSoundFile(str);
        return this;
    }

    private String getResourceName(int resourceId) {
        return context.getResources().getResourceEntryName(resourceId);
    }

    /**
     * Joins mixed fragments into one piece of text and one sound name. A String is used as it is
     * for both. An Integer is a resource id: its string is used for display and its entry name for
     * the sound. For example, "in" plus the id of entry "radar" looks up raw "in_radar". Any other
     * type throws IllegalArgumentException.
     */
    public PhraseBuilder appendMixed(Object... fragments)
    {
        String str;
        StringBuilder sb = new StringBuilder(  );
        StringBuilder res = new StringBuilder(  );
        for (Object fragment : fragments)
        {
            if (sb.length() != 0) sb.append(' ');
            if (res.length() != 0) res.append('_');

            if (fragment instanceof String)
            {
                str = (String) fragment;
                sb.append(str);
                res.append(str);
            }
            else if (fragment instanceof Integer)
            {
                int resourceId = (int) fragment;
                str = context.getString(resourceId);
                sb.append(str);
                res.append(getResourceName(resourceId));
            }
            else
            {
                throw new IllegalArgumentException("Invalid text: " + fragment);
            }
        }
        appendText(sb.toString());
        addSoundFile(res.toString( ));
        return this;
    }

    public SoundHook[] getSounds( )
    {
        return sounds.toArray( new SoundHook[0] );
    }
}
