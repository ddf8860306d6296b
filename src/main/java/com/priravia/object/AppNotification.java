/*
 * Holds one in-app notification, with a type code, message text and time, and builds lists of them
 * from a Jackson stream. jsonIn expects a JSON array of flat objects and reads only the
 * actionType, message and dAt fields. setTimestamp turns dAt into epoch milliseconds, which
 * getTimestamp returns so lists can be ordered by date.
 */
package com.priravia.object;

import android.annotation.SuppressLint;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.priravia.utils.Lists;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;

public class AppNotification implements DatetimeComparable {
    private String message;
    private int type;
    private long timestamp;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * Parses "yyyy-MM-dd HH:mm:ss" in the device's default time zone. An empty or unparseable
     * string leaves timestamp unchanged, which is 0 for a new object.
     */
    @SuppressLint("SimpleDateFormat")
    public void setTimestamp(String dateString) {
        if (!dateString.isEmpty()) {
            try {
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = formatter.parse(dateString);
                this.timestamp = date.getTime();
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads the parser up to the closing bracket and then closes it. If the first token is not an
     * array start, it throws JSONException.
     */
    public static ArrayList<AppNotification> jsonIn(JsonParser jp) throws JsonParseException,
            IOException, JSONException {

        if (jp.nextToken() != JsonToken.START_ARRAY) {
            throw new JSONException("Expected data to start with an Array");
        }
        ArrayList<AppNotification> resultList = Lists.newArrayList();
        while (jp.nextToken() != JsonToken.END_ARRAY) {

            // temporary object
            AppNotification result = new AppNotification();

            // Each element is read as name-value pairs until END_OBJECT; fields that are absent
            // keep their defaults.
            while (jp.nextToken() != JsonToken.END_OBJECT) {
                String fieldname = jp.getCurrentName();
                jp.nextToken(); // move to value, or START_OBJECT/START_ARRAY
                if (fieldname.equals("actionType")) {
                    // A value that cannot be read as a number gives 0.
                    result.setType(jp.getValueAsInt(0));
                } else if (fieldname.equals("message")) {
                    result.setMessage(jp.getValueAsString(""));
                } else if (fieldname.equals("dAt")) {
                    result.setTimestamp(jp.getValueAsString(""));
                }
            }
            resultList.add(result);
        }
        jp.close();
        return resultList;
    }

    @Override
    public long getTimestamp() {
        return this.timestamp;
    }

}
