package com.fenvidex.businesscardreader;

// One name / value pair: request parameter, header or cookie (RestClient), custom field (CardData).
public class NameValuePair {
    private final String name;
    private final String value;

    /**
     * Both fields are fixed here and have no setters; a null name or value is stored as given.
     */
    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
