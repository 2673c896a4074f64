/* Stand-in for the host framework's provider access: opens the Uri through the context's resolver. */
package com.qihoo360.replugin.loader.p;

import android.content.Context;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;

public class PluginProviderClient {
    public static InputStream openInputStream(Context context, Uri uri) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(uri);
    }
}
