/*
 * Reads the installed theme once, at construction: its folder under the app's files directory, its
 * version and its home page URL. themeVersion stays the empty string when version.txt is absent or
 * empty. homepage stays null unless index.html exists as a regular file.
 */
package com.brivilio.lib.updater;

import android.app.Activity;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * The theme installed in the app's own files: theme/index.html is its home page, theme/version.txt its version.
 */
public class ThemeManager {
    public String themePath;
    public String themeVersion = "";
    public String homepage;

    public ThemeManager(Activity activity) {
        File theme = new File(activity.getFilesDir(), "theme");
        themePath = theme.getAbsolutePath();

        try (BufferedReader reader = new BufferedReader(new FileReader(new File(theme, "version.txt")))) {
            String line = reader.readLine();
            if (line != null) {
                // Only the first line counts, and trimming drops spaces around the version.
                themeVersion = line.trim();
            }
        } catch (IOException e) {
            // no theme installed
        }

        File index = new File(theme, "index.html");
        if (index.isFile()) {
            homepage = Uri.fromFile(index).toString();
        }
    }
}
