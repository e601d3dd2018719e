package com.cytatec.myapp;

import android.content.Context;

/**
 * The player's stored source type, kept with the screens' player settings; STREAM until one is
 * stored.
 */
public class PodcastPreferences {
    public static SourceType getSourceType(Context context) {
        String name = context.getSharedPreferences("com.cytatec.myapp.AudioActivity", Context.MODE_PRIVATE)
                .getString("SOURCE_TYPE", SourceType.STREAM.name());
        // A stored name that is no SourceType constant makes valueOf throw
        // IllegalArgumentException.
        return SourceType.valueOf(name);
    }
}
