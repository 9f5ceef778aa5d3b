/*
 * Bundles what one web request needs as mutable fields filled through setters: the URL, a JSON
 * body, optional file bytes and the HTTP method.
 */
package com.garrolor.cloud.android.business.service;

import org.json.JSONObject;

/**
 * One web request: its URL, the JSON it posts, a file it may post, and its method.
 */
public class RequestPackage {

    private String url;
    private JSONObject post;
    private byte[] postFile;
    /**
     * The method is "POST" unless setMethod is called, and nothing checks that a value set later
     * is a valid HTTP method.
     */
    private String method = "POST";

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public JSONObject getPost() {
        return post;
    }

    public void setPost(JSONObject post) {
        this.post = post;
    }

    public byte[] getPostFile() {
        return postFile;
    }

    public void setPostFile(byte[] postFile) {
        this.postFile = postFile;
    }

    public String getMethod() {
        return method;
    }

    public void setMethod(String method) {
        this.method = method;
    }
}
