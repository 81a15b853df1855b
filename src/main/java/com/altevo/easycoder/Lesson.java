package com.altevo.easycoder;

/**
 * One lesson of a module, as LevelManager.parseData reads it from the lesson data asset.
 */
public class Lesson {
    String title;
    String description;
    int id;
    boolean completed;
    /** video, program, project or challenge */
    String type;
    /** the video name or the program, project or challenge id */
    String content;
    String metadata;
}
