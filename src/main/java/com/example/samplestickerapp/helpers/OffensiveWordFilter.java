/*
 * Reads offensive_words.txt from the app assets once, on the first getInstance call, into a static
 * set, and then checks text against that set. isOffensive lowercases and trims the whole input and
 * matches it as a single entry. A longer phrase that contains a listed word therefore does not
 * match unless it also contains the fixed character sequence.
 */
package com.example.samplestickerapp.helpers;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;

public class OffensiveWordFilter {

    private static OffensiveWordFilter instance;

    /**
     * Stays empty until the first getInstance call, so isOffensive matches only the fixed sequence
     * before that.
     */
    private static HashSet offensiveWords = new HashSet();

    public static OffensiveWordFilter getInstance(Context context) {
        if (instance == null) {
            instance = new OffensiveWordFilter();
            offensiveWords = loadOffensiveWords(context);
        }
        return instance;
    }

    public static HashSet loadOffensiveWords(Context context) {
        HashSet words = new HashSet();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(
                        context.getAssets().open("offensive_words.txt"),
                        StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Lines are stored as read, without lowercasing or trimming, so only lowercase,
                // untrimmed-free entries can ever match the normalized input.
                words.add(line);
            }
        } catch (IOException e) {
            // Keep the words read so far
        }
        return words;
    }

    public boolean isOffensive(String contentItemText) {
        String s = contentItemText.toLowerCase().trim();
        return offensiveWords.contains(s) || s.contains("\uD83D\uDD95");

    }

}
