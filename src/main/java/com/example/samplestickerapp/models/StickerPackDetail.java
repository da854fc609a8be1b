package com.example.samplestickerapp.models;

import java.util.ArrayList;

/** A store pack as the store list describes it, before it is downloaded. */
public class StickerPackDetail {

    public String identifier;
    public String name;
    public String shareUrl;
    public ArrayList<String> previewImages;
    public String downloadUrl;
    public boolean premium;

    public boolean isPremium() {
        return premium;
    }
}
