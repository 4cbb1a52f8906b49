package com.calrolin.bdarenaconnector.exception;

import java.util.TreeMap;

/**
 * An error reported to the connector's listeners: a domain, a code (for example 801 "No ad
 * available") and named details such as "description".
 */
public class BDArenaError {

    private String domain;
    private int code;
    private TreeMap<String, Object> params = new TreeMap<String, Object>();

    public BDArenaError(String domain, int code) {
        this.domain = domain;
        this.code = code;
    }

    public void addParam(String key, Object value) {
        params.put(key, value);
    }

    public int getCode() {
        return code;
    }
}
