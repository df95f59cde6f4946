package com.quadadex.browsertiles;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One site card of the browser's start page, as stored in the JSON of card_datas row 0.
 */
public class CardItem {
    String img_url;
    String href;
    String title;

    public CardItem(String img_url, String href, String title) {
        this.img_url = img_url;
        this.href = href;
        this.title = title;
    }

    public CardItem(JSONObject json) throws JSONException {
        this(json.getString("img_url"), json.getString("href"), json.getString("title"));
    }

    public String getImg_url() {
        return img_url;
    }

    public String getHref() {
        return href;
    }

    public String getTitle() {
        return title;
    }
}
