/*
 * Data model for a Firebase Realtime Database post. It is read with
 * DataSnapshot.getValue(Post.class), which needs the public no-argument constructor, and written
 * through toMap. @IgnoreExtraProperties makes the reader skip stored fields that have no matching
 * member.
 */
package com.sf.ms;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;

@IgnoreExtraProperties
public class Post {

    public String fecha;
    public String author;
    public String body;
    public String clienteTipo;
    public String comentarios;
    public int starCount = 0;
    public Map<String, Boolean> stars = new HashMap<>();

    public Post() {
        // Default constructor required for calls to DataSnapshot.getValue(Post.class)
    }

    public Post(String author,String fecha, String body, String clienteTipo, String comentarios) {
        this.fecha = fecha;
        this.author = author;
        this.body = body;
        this.clienteTipo = clienteTipo;
        this.comentarios = comentarios;
    }

    @Exclude
    public Map<String, Object> toMap() {
        // Only the five string fields go into the map; starCount and stars are left out, so
        // writing this map leaves them untouched.
        HashMap<String, Object> result = new HashMap<>();
        result.put("fecha", fecha);
        result.put("author", author);
        result.put("body", body);
        result.put("clienteTipo", clienteTipo);
        result.put("comentarios", comentarios);

        return result;
    }

}
